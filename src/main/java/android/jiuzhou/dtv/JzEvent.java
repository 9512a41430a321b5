/*
 * Holds int event codes grouped by subsystem under the comments; the values run from 600 to 611,
 * each distinct and consecutive.
 */
package android.jiuzhou.dtv;

public class JzEvent {
    // install event
    public static final int JZ_EVENT_SINGLE_TP_SEARCH = 600;
    public static final int JZ_EVENT_NIT_SEARCH = 601;
    // epg event
    public static final int JZ_EVENT_EPG_EVENT = 602;
    /**
     * Sits one above the other EPG code, so handlers must compare exact values.
     */
    public static final int JZ_EVENT_EPG_EVENT_PF = 603;
    // play recorder event
    public static final int JZ_EVENT_SERVICE_INFO = 604;
    public static final int JZ_EVENT_TUNER_INFO = 605;
    // avconfig event
    public static final int JZ_EVENT_ASPECT_RATIO = 606;
    public static final int JZ_EVENT_TIMMING_MODE = 607;
    public static final int JZ_EVENT_DENC_MODE = 608;
    public static final int JZ_EVNET_COLOR_SPACE = 609;
    public static final int JZ_EVENT_DIGITAL_MODE = 610;
    // audio event
    public static final int JZ_EVENT_VOLUME_INFO = 611;

}
