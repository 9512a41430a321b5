/*
 * Holds a single TtxMode value, which stays null until setTtxMode is called; the enum has four
 * constants.
 */
package android.jiuzhou.dtv.subtext;

public class TtxInitParams {
	private TtxMode ttxMode;
	
	public TtxMode getTtxMode() {
		return ttxMode;
	}

	public void setTtxMode(TtxMode ttxMode) {
		this.ttxMode = ttxMode;
	}

	public static enum TtxMode {
		JZ_TTX_MODE_VBI_ONLY,
	    JZ_TTX_MODE_OSD_ONLY,
	    JZ_TTX_MODE_VBI_OSD,
	    JZ_TTX_MODE_END;
	}
}
