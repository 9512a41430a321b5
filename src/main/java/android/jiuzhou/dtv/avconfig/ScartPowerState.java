package android.jiuzhou.dtv.avconfig;

/**
 * OFF is first, so its ordinal is 0.
 */
public enum ScartPowerState{    
	JZ_SCART_POWER_OFF,   ///<power off state
	JZ_SCART_POWER_ON     ///<power on state
}
