package android.jiuzhou.dtv.avconfig;

/// definition: video output colour space
public enum VoutColorSpace{
	/**
	 * Keep this order: the native layer receives each colour space as its ordinal.
	 */
	JzVoutCOLOR_SPACE_RGB,			/// RGB
	JzVoutCOLOR_SPACE_YUV,			/// YUV
	JzVoutCOLOR_SPACE_END,
}
