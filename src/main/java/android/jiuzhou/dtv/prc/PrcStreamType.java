/*
 * Integer codes for the four stream kinds. JZ_PRC_STREAMTYPE_END equals their count, so valid
 * codes are 0 to END-1.
 */
package android.jiuzhou.dtv.prc;

public class PrcStreamType {
	public static final int JZ_PRC_STREAMTYPE_VIDEO = 0;			//视频
	public static final int JZ_PRC_STREAMTYPE_AUDIO = 1;			//音频
	public static final int JZ_PRC_STREAMTYPE_SUBTITLE = 2;		//字幕
	public static final int JZ_PRC_STREAMTYPE_TELETEXT = 3;		//文本
	public static final int JZ_PRC_STREAMTYPE_END = 4;
}
