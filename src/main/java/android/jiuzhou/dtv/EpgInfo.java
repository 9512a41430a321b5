package android.jiuzhou.dtv;

/**
 * One EPG event; the native layer creates and fills these in the caller's list.
 */
public class EpgInfo {
}
