/*
 * Holds one zapping-effect code for stopping a recording; the default 0 stops and shows a blue
 * screen.
 */
package android.jiuzhou.dtv.prc;

public class PrcRecordStopParams {
	/*JZ_PRC_RECORD_STOPEFFECT stopeffect 停止播放的特效
	0：直接停止播放，显示蓝屏
	1：当前画面冻结继续（保留最后一个画面）*/
	private int nZappingEffect;

	
	public int getnZappingEffect() {
		return nZappingEffect;
	}

	
	public void setnZappingEffect(int nZappingEffect) {
		this.nZappingEffect = nZappingEffect;
	}
	
}
