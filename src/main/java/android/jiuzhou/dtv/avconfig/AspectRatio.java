package android.jiuzhou.dtv.avconfig;

/// definition: video output aspect ratio
public enum AspectRatio{
	/**
	 * Keep this order: the native layer receives each ratio as its ordinal.
	 */
	JzVoutASPECT_RATIO_4TO3,		/// 4:3
	JzVoutASPECT_RATIO_16TO9,		/// 16:9
	JzVoutASPECT_RATIO_END,
}
