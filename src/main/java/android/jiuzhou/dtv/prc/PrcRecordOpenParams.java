/*
 * Holds one reserved package-private int, which is zero by default as required.
 */
package android.jiuzhou.dtv.prc;

public class PrcRecordOpenParams {
	/**
	 * 结构体里面的成员保留将来扩充；
	 * 
	 * 需初始化为 0
	 * */
	int     nReservedForFutureUse;
}
