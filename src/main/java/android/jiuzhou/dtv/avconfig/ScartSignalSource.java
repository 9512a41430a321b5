package android.jiuzhou.dtv.avconfig;

/**
 * Order sets the ordinal: VCR is 0.
 */
public enum ScartSignalSource{    
	JZ_SCART_SIGNAL_SOURCE_VCR,              ///<VCR signal source
	JZ_SCART_SIGNAL_SOURCE_ENCODER,          ///<encoder signal source
	JZ_SCART_SIGNAL_SOURCE_AUX               ///<AUX signal source
}
