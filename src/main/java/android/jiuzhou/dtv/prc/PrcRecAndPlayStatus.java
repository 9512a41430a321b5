package android.jiuzhou.dtv.prc;

/**
 * Play and timeshift states passed down to the PVR layer.
 */
public class PrcRecAndPlayStatus {
	/**
	 * 定义以下结构，以便于从managedrecord/echoserver层更新播放与录像的状态到prc_pvr
	 * 状态说明： 播放状态(opened 后返回),  录像状态(opened 返回), 时移状态，
	 * */
	int 	mJzPrcPlayStatus;	//value: PlayStatus
	int		mJzPrcPvrTimeshiftStatus; //value: Status
}
