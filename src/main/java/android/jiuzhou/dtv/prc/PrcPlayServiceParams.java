package android.jiuzhou.dtv.prc;

import android.jiuzhou.dtv.ServiceInfo;
import android.jiuzhou.dtv.install.DeliveryParams;
import android.jiuzhou.dtv.install.LnbParams;

public class PrcPlayServiceParams {
	
	/**
	 * Live play and recording share at most one tuner.
	 */
	private int nTunerId;//所在 Tuner 本实况同录像最多只会占用一个 tuner
    
	private ServiceInfo sServiceInfo;
	
	private DeliveryParams deliveryparam;
	
	//PRC_ENABLE = 0x01，会分配 dmx video 为当前 service 的视频 vpid,
	//否则，则 dmx video 的 sub-channel 会关闭，需要做 PRC 时，由系统初始化为会自动启动 VPID 为全局最大
	private int VideoEnable;
	
	//PRC_DISABLE = 0x02，会分配 dmx audio 为当前 service 的音频 apid,
	//否则，则 dmx audio 的 sub-channel 会关闭，需要做 PRC 时，由系统初始化为会自动启动 APID 为全局最大
	private int AudioEnable;
	
	//0：通知系统正常播放
    //1：特技模式的快速,2：2倍速,4：4倍速,8：8倍速 快进
	//-1/-2/-4/-8：倒放，快退
    //0xff/0xfe/0xfd/0xfc:1/2，1/4，1/8，1/16 慢进
    //0xfb： 慢放
	private int FastMode;
	
	//开始播放特效， 0：以当前画面开始播放（保持上一个 service 画面到正常画面），
    //摆脱切换过程中的锁相回锁画面状态；
    //1：以黑页开始播放，屏蔽切换的锁相回锁画面；
	private int Starteffect;

	private LnbParams mLnbParam;
	
	/**
	 * Defaults: tuner 0, video and audio enabled, normal speed, start from the current picture, no
	 * LNB settings.
	 */
	public PrcPlayServiceParams(){
		nTunerId = 0;
		sServiceInfo = new ServiceInfo();
		deliveryparam = new DeliveryParams();
		VideoEnable = 1;
		AudioEnable = 1;
		FastMode = 0;
		Starteffect = 0;
		mLnbParam = null;
	}
	
	public int getnTunerId() {
		return nTunerId;
	}
	public void setnTunerId(int nTunerId) {
		this.nTunerId = nTunerId;
	}
	public ServiceInfo getsServiceInfo() {
		return sServiceInfo;
	}
	public void setsServiceInfo(ServiceInfo sServiceInfo) {
		this.sServiceInfo = sServiceInfo;
	}
	/**
	 * Returns the full DeliveryParams despite the cable-only name.
	 */
	public DeliveryParams getCabledeliveryparam() {
		return deliveryparam;
	}
	public void setCabledeliveryparam(DeliveryParams cabledeliveryparam) {
		this.deliveryparam = cabledeliveryparam;
	}
	public int getVideoEnable() {
		return VideoEnable;
	}
	public void setVideoEnable(int videoEnable) {
		VideoEnable = videoEnable;
	}
	public int getAudioEnable() {
		return AudioEnable;
	}
	public void setAudioEnable(int audioEnable) {
		AudioEnable = audioEnable;
	}
	public int getFastMode() {
		return FastMode;
	}
	/**
	 * Stores the enum ordinal, so the PrcSpeed constant order decides the code; negative and
	 * 0xff-style codes in the field comment cannot come from an ordinal.
	 */
	public void setFastMode(PrcSpeed jzPlayNormal) {
		FastMode = jzPlayNormal.ordinal();
	}
	public int getStarteffect() {
		return Starteffect;
	}
	public void setStarteffect(int starteffect) {
		Starteffect = starteffect;
	}

	public LnbParams getmLnbParam() {
		return mLnbParam;
	}

	public void setmLnbParam(LnbParams mLnbParam) {
		this.mLnbParam = mLnbParam;
	}
}
