/*
 * Bundles what a channel search needs: a tuner index, a search mode code, delivery settings and
 * optional LNB settings.
 */
package android.jiuzhou.dtv.install;

public class SearchStartParams {
	private int nTunerIndex;
    /**
     * 0: 自动搜索
     * 1: 频率搜索(单频点搜索)
     */
	
    private int searchMode;
    private DeliveryParams mDeliveryParam;
    private LnbParams mLnbParam;
    
    public SearchStartParams(){
    	nTunerIndex = 0;
    	// Defaults to 1, a single-frequency search, so an automatic search must be asked for
    	// explicitly with 0.
    	searchMode = 1;
    	mDeliveryParam = new DeliveryParams();
    	// Stays null until setmLnbParam is called, so getmLnbParam can return null.
    	mLnbParam = null;
    }
    
	public int getnTunerIndex() {
		return nTunerIndex;
	}
	public void setnTunerIndex(int nTunerIndex) {
		this.nTunerIndex = nTunerIndex;
	}
	public int getSearchMode() {
		return searchMode;
	}
	public void setSearchMode(int searchMode) {
		this.searchMode = searchMode;
	}
	public DeliveryParams getDeliveryparam() {
		return mDeliveryParam;
	}
	public void setDeliveryparam(DeliveryParams deliveryparam) {
		this.mDeliveryParam = deliveryparam;
	}
	public LnbParams getmLnbParam() {
		return mLnbParam;
	}
	public void setmLnbParam(LnbParams mLnbParam) {
		this.mLnbParam = mLnbParam;
	}
}
