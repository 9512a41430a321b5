package android.jiuzhou.dtv.avconfig;

/// definition: digital audio output mode
public enum AoutDigitalMode{
	/**
	 * Keep this order: the native layer receives each mode as its ordinal.
	 */
	JzAoutDIGITAL_MODE_PCM,			/// decoded PCM output
	JzAoutDIGITAL_MODE_RAW,			/// compressed stream passed through
	JzAoutDIGITAL_MODE_END,
}
