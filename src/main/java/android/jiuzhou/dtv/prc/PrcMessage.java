package android.jiuzhou.dtv.prc;

/**
 * Event codes 700 to 712; JZ_PRC_MESSAGE_END (713) marks one past the last, so add new codes below
 * it.
 */
public class PrcMessage {
	//Signal检测锁定正常信号的消息 (应用层显示正常)
	public static final int JZ_PRC_MESSAGE_SIGNAL_LOCKED =700;
	//Signal检测NoSignal信号的消息  (应用层显示无讯号)
	public static final int JZ_PRC_MESSAGE_SIGNAL_UNLOCK = 701;
	//视频和音频数据丢失, 是能听到声音, 但是看不到视频,音频为解码出现信号, 可能是分辨率和帧率错误 (应用层根据通知 去查询DecoderGetInfo, 视频\音频\加扰状态等信息)
	public static final int JZ_PRC_MESSAGE_DATA_LOST = 702;
	//文件或者实况 通知应用视频参数有变化, 应用层需要重新获取信息 (应用层根据通知 去查询DecoderGetInfo, 视频\音频\加扰状态等信息)
	public static final int JZ_PRC_MESSAGE_UPDATE_VIDEO_INFO = 703;
	//文件或者实况 通知应用音频参数有变化, 应用层需要重新获取音频信息 (应用层根据通知 去查询DecoderGetInfo, 视频\音频\加扰状态等信息)
	public static final int JZ_PRC_MESSAGE_UPDATE_AUDIO_INFO = 704;
	//PMT信息更新消息， 应用需要通过GetServiceInfo函数获取最新的Service信息。
	public static final int JZ_PRC_MESSAGE_UPDATE_PMT  =705;
	//加扰消息
	public static final int JZ_PRC_MESSAGE_SCRAMBLED = 706;
	//父母分级
	public static final int JZ_PRC_MESSAGE_PARENT_RATE_UPDATE = 707;
	//通知应用播放结束
	public static final int JZ_PRC_MESSAGE_PLAYBACK_END = 708;
	//播放开始消息
	public static final int JZ_PRC_MESSAGE_PLAYBACK_START = 709;
	//录像剩余空间不足消息
	public static final int JZ_PRC_MESSAGE_DISK_SPACE_LOW = 710;
	//录像超出文件大小消息
	public static final int JZ_PRC_MESSAGE_DISK_FULL  = 711;
	//文件系统写错误消息      (可能磁盘写错误 也可能是外界原因造成)
	public static final int JZ_PRC_MESSAGE_RECORD_WRITE_ERROR = 712;
	
	//系统的最大消息
	public static final int JZ_PRC_MESSAGE_END =713;
}
