package android.jiuzhou.dtv.avconfig;

/**
 * Order sets the ordinal: 16:9 is 0.
 */
public enum ScartAspectRatio{
	JZ_SCART_ASPECT_RATIO_16TO9,	///< aspect ratio 16 to 9
	JZ_SCART_ASPECT_RATIO_4TO3	///< aspect ratio 4 to 3
}
