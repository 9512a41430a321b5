/*
 * Pairs a service ID with its channel number; both fields are private and have no accessors.
 */
package android.jiuzhou.dtv.install;

public class LcnInfo {
    private int nServiceID;
    
    /**
    * 编号
    */
    private int nLcn;
    
}
