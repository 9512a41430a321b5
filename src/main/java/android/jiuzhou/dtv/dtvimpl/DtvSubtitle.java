package android.jiuzhou.dtv.dtvimpl;

import android.jiuzhou.dtv.subtext.SubStartParams;
import android.jiuzhou.dtv.subtext.SubStopParams;

/**
 * Subtitle wrapper: JzSubtStart begins subtitle decoding, and the hSubt passed to JzSubtStop
 * identifies that session.
 */
public class DtvSubtitle {

    private native int native_JzSubtStart(SubStartParams sStartParams);
    private native int native_JzSubtStop(int hSubt, SubStopParams sStopParams);
    
    /*
     * @Title: JzSubtStart 
     * @Description:
     * 			字幕显示的启动。 
     * @param:@param sStartParams：字幕解码参数
     * @param:@return 
     * @return:int 
     * @throws
    */    
    public int JzSubtStart(SubStartParams sStartParams)
    {
        return native_JzSubtStart(sStartParams);
    }
    
    /*
     * @Title: JzSubtStop 
     * @Description:
     * 			字幕显示的停止。
     * @param:@param hSubt
     * @param:@param sStopParams
     * @param:@return 
     * @return:int 
     * @throws
    */    
    public int JzSubtStop(int hSubt, SubStopParams sStopParams)
    {
        return native_JzSubtStop(hSubt, sStopParams);
    }
}
