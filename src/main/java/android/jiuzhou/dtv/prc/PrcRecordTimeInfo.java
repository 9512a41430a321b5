package android.jiuzhou.dtv.prc;

/**
 * Recording start time and length; filled in place by the native layer.
 */
public class PrcRecordTimeInfo {
}
