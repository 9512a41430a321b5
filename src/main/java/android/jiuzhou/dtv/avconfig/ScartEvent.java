package android.jiuzhou.dtv.avconfig;

/// definition: scart event
public enum ScartEvent{
	JZ_SCART_EVT_VCR_POWER_OFF, 	///< scart TV set VCR to power off
	JZ_SCART_EVT_VCR_POWER_ON       	///< scart TV set VCR to power on
}
