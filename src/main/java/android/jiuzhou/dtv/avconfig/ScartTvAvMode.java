package android.jiuzhou.dtv.avconfig;

/// definition: scart tv av mode
public enum ScartTvAvMode{
	JZ_SCART_MODE_AV,	///< av mode
	JZ_SCART_MODE_TV	///< tv mode
}
