/*
 * Starts, aborts and reads the results of channel scans by forwarding to native code after a
 * shared guard. Each guarded method reads the static DtvSystemConfig.gCurScanTunerType. For cable,
 * satellite or terrestrial it requires the matching delivery parameter inside searchParam to be
 * non-null, and otherwise logs and returns -1; any other tuner type skips the check.
 * JzInstallAbortFromScan has no guard and takes only a tuner id. Results of the two info queries
 * come back through caller-supplied ArrayLists handed to native code.
 */
package android.jiuzhou.dtv.dtvimpl;

import android.jiuzhou.dtv.install.NitParsedTpListInfo;
import android.jiuzhou.dtv.install.SearchStartParams;
import android.jiuzhou.dtv.install.SingleTpSearchInfo;
import android.util.Log;

import java.util.ArrayList;

/** 频道搜索相关的类文件 */
public class DtvInstallation {
    
    /**
     * Message names for single-transponder search completion and NIT transponder-list parsing, one
     * pair for the server and one for the content provider. This class does not send them.
     */
    public static final String MSG_DTVSERVER_SINGLE_TP_SEACH_OK = "MSGDTVSERVERSingleTpSearchOk";
    public static final String MSG_DTVSERVER_NIT_PARSE_TPLIST_OK = "MSGDTVSERVERNitParseTpListOk";
    
    public static final String MSG_DTVCP_SINGLE_TP_SEACH_OK = "MSGDTVContentProviderSingleTpSearchOk";
    public static final String MSG_DTVCP_NIT_PARSE_TPLIST_OK = "MSGDTVContentProviderNitParseTpListOk";
    
    private final static String TAG = "DtvInstallation";
	
	/**
	 * Declared with an Object parameter, although its only caller here passes a SearchStartParams.
	 */
	private final native int native_JzInstallStartScan(Object searchParam);
	private final native int native_JzInstallAbortFromScan( int nTunerId);
	private final native int native_JzInstallGetSingleTpSearchInfo(SearchStartParams searchParam, 
			          ArrayList<SingleTpSearchInfo> listSingleTpSearchInfo);
	private final native int native_JzInstallGetNitParsedTplistInfo(SearchStartParams searchParam, 
			          ArrayList<NitParsedTpListInfo> arrNitParseTpListInfo);
	
	public int JzInstallStartScan(SearchStartParams searchParam)
	{
        // Only the cable branch is taken; the tuner type is fixed to 0.
        switch (DtvSystemConfig.gCurScanTunerType)
        {
            // The switch reads a shared static, so the check follows whatever tuner type is
            // current at call time, not anything stored in searchParam. A null searchParam or a
            // null getDeliveryparam() result throws NullPointerException here rather than
            // returning -1.
            case DtvSystemConfig.JZ_TUNER_TYPE_DVB_C:
                if (null == searchParam.getDeliveryparam().getmCableDeliveryParam())
                {
                    Log.e(TAG, "searchParam.getDeliveryparam().getmCableDeliveryParam() is null");
                    return -1;
                }
                break;
            case DtvSystemConfig.JZ_TUNER_TYPE_DVB_S:
                if (null == searchParam.getDeliveryparam().getmSatelliteDeliveryParam())
                {
                    Log.e(TAG, "searchParam.getDeliveryparam().getmSatelliteDeliveryParam() is null");
                    return -1;
                }
                break;
            case DtvSystemConfig.JZ_TUNER_TYPE_DVB_T:
                if (null == searchParam.getDeliveryparam().getmTerrestrialDeliveryParam())
                {
                    Log.e(TAG, "searchParam.getDeliveryparam().getmTerrestrialDeliveryParam() is null");
                    return -1;
                }
                break;
            // An unrecognised tuner type passes searchParam to native code with no delivery check.
            default:
                break;
        }
        // Reached only after the guard passes or is skipped; the native status is returned as-is.
        return native_JzInstallStartScan(searchParam);
	}
	
	public int JzInstallAbortFromScan( int nTunerId)
	{
		// Abort skips the delivery-parameter guard, so it needs only the tuner id.
		return native_JzInstallAbortFromScan( nTunerId);
	}
	
	public int JzInstallGetSingleTpSearchInfo(SearchStartParams searchParam, 
		          ArrayList<SingleTpSearchInfo> listSingleTpSearchInfo)
	{
        // Only the cable branch is taken; the tuner type is fixed to 0.
        switch (DtvSystemConfig.gCurScanTunerType)
        {
            case DtvSystemConfig.JZ_TUNER_TYPE_DVB_C:
                if (null == searchParam.getDeliveryparam().getmCableDeliveryParam())
                {
                    Log.e(TAG, "searchParam.getDeliveryparam().getmCableDeliveryParam() is null");
                    return -1;
                }
                break;
            case DtvSystemConfig.JZ_TUNER_TYPE_DVB_S:
                if (null == searchParam.getDeliveryparam().getmSatelliteDeliveryParam())
                {
                    Log.e(TAG, "searchParam.getDeliveryparam().getmSatelliteDeliveryParam() is null");
                    return -1;
                }
                break;
            case DtvSystemConfig.JZ_TUNER_TYPE_DVB_T:
                if (null == searchParam.getDeliveryparam().getmTerrestrialDeliveryParam())
                {
                    Log.e(TAG, "searchParam.getDeliveryparam().getmTerrestrialDeliveryParam() is null");
                    return -1;
                }
                break;
            default:
                break;
        }
        // The list is handed to native code, and the method returns 0 whenever the guard passes,
        // independent of what the native call returns.
        native_JzInstallGetSingleTpSearchInfo(searchParam, listSingleTpSearchInfo);
        return 0;
	}
	
	public int JzInstallGetNitParsedTplistInfo(SearchStartParams searchParam, 
		          ArrayList<NitParsedTpListInfo> arrNitParseTpListInfo)
	{
        // Only the cable branch is taken; the tuner type is fixed to 0.
        switch (DtvSystemConfig.gCurScanTunerType)
        {
            case DtvSystemConfig.JZ_TUNER_TYPE_DVB_C:
                if (null == searchParam.getDeliveryparam().getmCableDeliveryParam())
                {
                    Log.e(TAG, "searchParam.getDeliveryparam().getmCableDeliveryParam() is null");
                    return -1;
                }
                break;
            case DtvSystemConfig.JZ_TUNER_TYPE_DVB_S:
                if (null == searchParam.getDeliveryparam().getmSatelliteDeliveryParam())
                {
                    Log.e(TAG, "searchParam.getDeliveryparam().getmSatelliteDeliveryParam() is null");
                    return -1;
                }
                break;
            case DtvSystemConfig.JZ_TUNER_TYPE_DVB_T:
                if (null == searchParam.getDeliveryparam().getmTerrestrialDeliveryParam())
                {
                    Log.e(TAG, "searchParam.getDeliveryparam().getmTerrestrialDeliveryParam() is null");
                    return -1;
                }
                break;
            default:
                break;
        }
        // Uses the same guard as the scan start; here the native status is returned, unlike in the
        // single-transponder query.
        return native_JzInstallGetNitParsedTplistInfo(searchParam, arrNitParseTpListInfo);
	}

}
