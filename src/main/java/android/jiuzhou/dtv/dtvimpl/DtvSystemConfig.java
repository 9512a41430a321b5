/*
 * Holds integer constants shared by the DTV layer: playback source kinds and states, remote key
 * codes, the channel-name length limit, cable QAM modulation codes, scan modes and tuner types.
 * All are static final, so their values are compiled into the code that uses them.
 */
package android.jiuzhou.dtv.dtvimpl;

public class DtvSystemConfig {

	/**
	 * Source kinds use 0 to 3 and playback states use 100 to 103, so the two groups never share a
	 * value.
	 */
	public static final int JZ_PRC_LIVE = 0;
	public static final int JZ_PRC_PVR = 1; /*录播节目*/
	public static final int JZ_PRC_TIMESHIFT = 2; /*时移节目*/
	public static final int JZ_PRC_PVR_TIMESHIFT = 3; /*播放已经录制的节目的同时又在录制当前节目*/
	
	public static final int JZ_PRC_PAUSE = 100;
	public static final int JZ_PRC_PLAYING = 101;
	public static final int JZ_PRC_FASTFORWARD = 102;
	public static final int JZ_PRC_FASTBACKWARD = 103;
	
	//keycode
	public static final int JZ_KEYCODE_F1 = 111;
	public static final int JZ_KEYCODE_F2 = 112;
	public static final int JZ_KEYCODE_F3 = 113;
	public static final int JZ_KEYCODE_F4 = 114;
	public static final int JZ_KEYCODE_RED = 115;
	public static final int JZ_KEYCODE_YELLOW = 116;
	public static final int JZ_KEYCODE_BLUE = 117;
	public static final int JZ_KEYCODE_GREEN = 118;
	public static final int JZ_KEYCODE_LANGUAGE = 119;
	public static final int JZ_KEYCODE_RECORD = 120;
	public static final int JZ_KEYCODE_INPUT = 121;
	public static final int JZ_KEYCODE_TRACK = 122;

	
	
	/*频道名称的最大字符数*/
	public static final int CHANNEL_MAX_NAME_LEN = 30 ;
	/**
	 * Modulation codes rise with QAM size, from 1 for 16QAM to 5 for 256QAM, with 0 meaning not
	 * defined and 6 reserved.
	 */
	public static final int JZ_SEARCH_MODULATION_NOTDEFINED  =	0;
	public static final int JZ_SEARCH_MODULATION_CABLE_16QAM  = 1 ; 
	public static final int JZ_SEARCH_MODULATION_CABLE_32QAM   = 2 ;
	public static final int JZ_SEARCH_MODULATION_CABLE_64QAM   = 3 ;
	public static final int JZ_SEARCH_MODULATION_CABLE_128QAM   = 4 ;
	public static final int JZ_SEARCH_MODULATION_CABLE_256QAM   = 5 ;
	public static final int JZ_SEARCH_MODULATION_RESERVED  = 6 ;
	
	//节目搜索类型：
	public static final int  JZ_SCAN_MODE_ONE_TP = 1;     		//根据TP列表搜索
	public static final int JZ_SCAN_MODE_NIT = 2;        		 //根据NIT搜索
	public static final int JZ_SCAN_MODE_END = 3;    //结束搜索             
	
	public static final int JZ_TUNER_TYPE_DVB_C =   0x00;
	public static final int JZ_TUNER_TYPE_DVB_S =  0x01;
	public static final int JZ_TUNER_TYPE_DVB_T  =   0x02;
	
	/**
	 * Its value 0 equals JZ_TUNER_TYPE_DVB_C, and being final it stays that value for the whole
	 * run.
	 */
	public static final int gCurScanTunerType = 0;
}
