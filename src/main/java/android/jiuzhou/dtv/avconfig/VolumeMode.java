/*
 * Names three modes, STEREO, LEFT and RIGHT, with ordinals 0 to 2.
 */
package android.jiuzhou.dtv.avconfig;

public enum VolumeMode {
    STEREO,
    LEFT,
    RIGHT
}
