package android.jiuzhou.dtv.prc;

/**
 * Timeshift play times; filled in place by the native layer.
 */
public class PrcTimeshiftTimeInfo {
}
