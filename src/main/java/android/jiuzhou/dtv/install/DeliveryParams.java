/*
 * Holds the transmission settings for one tuning target, with one slot each for cable, satellite
 * and terrestrial values and a type code fixed when the object is built. The constructor sets the
 * type to 0, so only the cable slot is filled. The cable and terrestrial getters create their
 * object on first call if the slot is null. The satellite getter returns the stored reference as
 * is, which is null until setmSatelliteDeliveryParam is called.
 */
package android.jiuzhou.dtv.install;

public class DeliveryParams {
	
	/**
	 * 频率模式
	 * 0: cable 搜索
	 * 1: 卫星 搜索
	 * 2：地面 搜索
	 */
	public final int nDeliveryType;
	
    private CableDeliveryParam mCableDeliveryParam;
    private SatelliteDeliveryParam mSatelliteDeliveryParam;
    private TDeliveryParam mTerrestrialDeliveryParam;
    
    public static final String TAG = "DeliveryParam";
    
    public DeliveryParams(){
    	//设置默认参数  cable
    	this.nDeliveryType = 0;
    	mCableDeliveryParam = null;
    	mSatelliteDeliveryParam = null;
    	mTerrestrialDeliveryParam = null;
    	// With nDeliveryType set to 0 just above, the switch takes the cable branch and leaves the
    	// satellite and terrestrial slots null.
    	switch(this.nDeliveryType){
    		case 0: mCableDeliveryParam = new CableDeliveryParam();break;
    		case 1: mSatelliteDeliveryParam = new SatelliteDeliveryParam();break;
    		case 2: mTerrestrialDeliveryParam = new TDeliveryParam();break;
    		default:break;
    	}

    }

	/**
	 * If the setter stored null, this builds a fresh cable object, so callers always get a
	 * non-null result.
	 */
	public CableDeliveryParam getmCableDeliveryParam() {
		if(mCableDeliveryParam==null)
			mCableDeliveryParam = new CableDeliveryParam();
		return mCableDeliveryParam;
	}

	public void setmCableDeliveryParam(CableDeliveryParam mCableDeliveryParam) {
		this.mCableDeliveryParam = mCableDeliveryParam;
	}

	public SatelliteDeliveryParam getmSatelliteDeliveryParam() {
		return mSatelliteDeliveryParam;
	}

	public void setmSatelliteDeliveryParam(SatelliteDeliveryParam mSatelliteDeliveryParam) {
		this.mSatelliteDeliveryParam = mSatelliteDeliveryParam;
	}

	public TDeliveryParam getmTerrestrialDeliveryParam() {
		if(null == mTerrestrialDeliveryParam) {
			mTerrestrialDeliveryParam = new TDeliveryParam();
		}
		return mTerrestrialDeliveryParam;
	}

	public void setmTerrestrialDeliveryParam(TDeliveryParam mTerrestrialDeliveryParam) {
		this.mTerrestrialDeliveryParam = mTerrestrialDeliveryParam;
	}
}
