/*
 * Holds one stop-effect code; the default 0 selects the blue-screen stop.
 */
package android.jiuzhou.dtv.prc;

public class PrcPlayStopServiceParams {
     

	/*JZ_PLAY_STOPEFFECT stopeffect 停止播放的特效
	0：直接停止播放，显示蓝屏
	1：当前画面冻结继续（保留最后一个画面）*/
	private int Stopffect;

	public int getStopffect() {
		return Stopffect;
	}

	public void setStopffect(int stopffect) {
		Stopffect = stopffect;
	}
	
}
