package android.jiuzhou.dtv.avconfig;

/// definition: audio output device
public enum AoutDev{
	JzAoutDEV_ANALOG, 	           /// analog audio output
	JzAoutDEV_SPDIF,                /// spdif audio output
	JzAoutDEV_HDMI,	           /// hdmi audio output
	JzAoutDEV_END,
}
