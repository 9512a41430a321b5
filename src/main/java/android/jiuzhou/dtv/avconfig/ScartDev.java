package android.jiuzhou.dtv.avconfig;

/**
 * Order sets the ordinal: TV is 0.
 */
public enum ScartDev{
	JZ_SCART_TV,		///< tv
	JZ_SCART_VCR		///< vcr
}
