/*
 * Holds one parental rating level, which must meet or exceed a programme's level for playback.
 */
package android.jiuzhou.dtv.prc;

public class PrcParentRateLevelParams {
	
	int ParentRateLevel;//父母级别 该值需要大于等于当前该节目级别值, 才能播放
	
	

	public int getParentRateLevel() {
		return ParentRateLevel;
	}
	public void setParentRateLevel(int parentRateLevel) {
		ParentRateLevel = parentRateLevel;
	}
}
