/*
 * Forwards electronic programme guide queries for a tuner and service to native code. The caller
 * owns the ArrayList, which is passed through so native code can add EpgInfo entries to it. The
 * two public methods differ only in that the day query adds nDay, and both return the native int
 * status unchanged.
 */
package android.jiuzhou.dtv.dtvimpl;

import android.jiuzhou.dtv.EpgInfo;
import android.jiuzhou.dtv.ServiceInfo;

import java.util.ArrayList;

public class DtvEpg {
    /**
     * Message names come in two pairs, present/following and schedule updates: one pair is tagged
     * for the server and one for the content provider. Nothing in this class sends them.
     */
    public static final String MSG_DTVSERVER_EPG_EVENT_PF_UPDATE = "MSGDTVSERVEREpgPFEventUpdate";
    public static final String MSG_DTVSERVER_EPG_EVENT_SCHEDULE_UPDATE = "MSGDTVSERVEREpgScheduleEventUpdate";
    
    public static final String MSG_DTVCP_EPG_EVENT_PF_UPDATE= "MSGDTVContentProviderEpgPFEventUpdate";
    public static final String MSG_DTVCP_EPG_EVENT_SCHEDULE_UPDATE = "MSGDTVContentProviderEpgScheduleEventUpdate";
    
    //EPG
    private final native int native_JzEpgGetEventPf( int nTunerId, ServiceInfo info, ArrayList<EpgInfo> arrEpgInfoList );
    private final native int native_JzEpgGetEvent( int nTunerId, ServiceInfo info, int nDay, ArrayList<EpgInfo> arrEpgInfoList);
    
    /**
     * @Title: JzEpgGetEventPf
     * @Description: 获取Present/Following信息的EPG接口
     * @param:@param nTunerId:
     * @param:@param info: 节目的业务信息
     * @param:@param arrEpgInfoList：EPG信息的集合
     * @param:@return：接口返回值
     * @return:int
     * @throws
     */
    public int JzEpgGetEventPf( int nTunerId ,  ServiceInfo info,  ArrayList<EpgInfo> arrEpgInfoList)
    {
    	return native_JzEpgGetEventPf( nTunerId , info , arrEpgInfoList);
    }
    
    /**
     * @Title: JzEpgGetEvent
     * @Description: 获取日事件EPG接口
     * @param:@param nTunerId:
     * @param:@param info：节目的业务信息
     * @param:@param nDay：获取第几天的EPG信息
     * @param:@param arrEpgInfoList：EPG信息的集合
     * @param:@return：接口返回值
     * @return:int
     * @throws
     */
    public int JzEpgGetEvent( int nTunerId ,  ServiceInfo info ,  int nDay , ArrayList<EpgInfo> arrEpgInfoList)
    {
    	// nDay is forwarded without any range check.
    	return native_JzEpgGetEvent( nTunerId , info , nDay , arrEpgInfoList);
    }
}
