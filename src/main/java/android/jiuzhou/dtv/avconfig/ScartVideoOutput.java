package android.jiuzhou.dtv.avconfig;

/**
 * Order sets the ordinal: CVBS is 0.
 */
public enum ScartVideoOutput{    
	JZ_SCART_VIDEO_OUTPUT_CVBS,            ///<CVBS output format
	JZ_SCART_VIDEO_OUTPUT_RGB              ///<RGB output format
}
