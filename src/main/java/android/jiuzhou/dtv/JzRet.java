/*
 * A plain mutable pair of an int result code and a message; until the setters run, the code is 0
 * and the message is null.
 */
package android.jiuzhou.dtv;

public class JzRet {
    private int nRetCode;
    private String strRetMsg;

    public int getnRetCode() {
        return nRetCode;
    }

    public void setnRetCode(int nRetCode) {
        this.nRetCode = nRetCode;
    }

    public String getStrRetMsg() {
        return strRetMsg;
    }

    public void setStrRetMsg(String strRetMsg) {
        this.strRetMsg = strRetMsg;
    }

}
