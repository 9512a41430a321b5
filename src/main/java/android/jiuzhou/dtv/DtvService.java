/*
 * Gives one facade over the DTV native layer. Loading the class loads the dtv_jni library and runs
 * native_init, and each new service registers itself with native code through native_setup. Every
 * public Jz call is forwarded unchanged to one of nine helpers: installation, tuner, play/record,
 * EPG, system, front panel, teletext, subtitle and AV config. The helper's int or String result is
 * returned as is. Each helper is built lazily by its getter on first use and then reused, so all
 * calls on one service share it, and every helper except installation has a setter that lets a
 * caller swap in its own.
 */
package android.jiuzhou.dtv;

import android.jiuzhou.dtv.avconfig.AoutDev;
import android.jiuzhou.dtv.avconfig.AoutDigitalMode;
import android.jiuzhou.dtv.avconfig.AspectRatioAndConversion;
import android.jiuzhou.dtv.avconfig.TimingMode;
import android.jiuzhou.dtv.avconfig.VolumeInfo;
import android.jiuzhou.dtv.avconfig.VoutColorSpace;
import android.jiuzhou.dtv.avconfig.VoutDencMode;
import android.jiuzhou.dtv.avconfig.VoutDev;
import android.jiuzhou.dtv.dtvimpl.DtvAvconfig;
import android.jiuzhou.dtv.dtvimpl.DtvEpg;
import android.jiuzhou.dtv.dtvimpl.DtvFrontPanel;
import android.jiuzhou.dtv.dtvimpl.DtvInstallation;
import android.jiuzhou.dtv.dtvimpl.DtvPlayRecorder;
import android.jiuzhou.dtv.dtvimpl.DtvSubtitle;
import android.jiuzhou.dtv.dtvimpl.DtvSystem;
import android.jiuzhou.dtv.dtvimpl.DtvTeletext;
import android.jiuzhou.dtv.dtvimpl.DtvTuner;
import android.jiuzhou.dtv.install.DeliveryParams;
import android.jiuzhou.dtv.install.LnbParams;
import android.jiuzhou.dtv.install.NitParsedTpListInfo;
import android.jiuzhou.dtv.install.SearchStartParams;
import android.jiuzhou.dtv.install.SingleTpSearchInfo;
import android.jiuzhou.dtv.prc.PrcFileInfo;
import android.jiuzhou.dtv.prc.PrcPlayOpenParams;
import android.jiuzhou.dtv.prc.PrcPlayServiceParams;
import android.jiuzhou.dtv.prc.PrcPlayStopServiceParams;
import android.jiuzhou.dtv.prc.PrcRecAndPlayStatus;
import android.jiuzhou.dtv.prc.PrcRecordOpenParams;
import android.jiuzhou.dtv.prc.PrcRecordStartParams;
import android.jiuzhou.dtv.prc.PrcRecordStopParams;
import android.jiuzhou.dtv.prc.PrcRecordTimeInfo;
import android.jiuzhou.dtv.prc.PrcServiceAndDecoderInfo;
import android.jiuzhou.dtv.prc.PrcTimeshiftTimeInfo;
import android.jiuzhou.dtv.subtext.SubStartParams;
import android.jiuzhou.dtv.subtext.SubStopParams;
import android.jiuzhou.dtv.subtext.TtxControlParams;
import android.jiuzhou.dtv.subtext.TtxInitParams;
import android.jiuzhou.dtv.subtext.TtxStartParams;
import android.jiuzhou.dtv.subtext.TtxStopParams;
import android.text.format.Time;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DtvService {
    public static final String TAG = "DtvService";

    static {
        // The library must be loaded before native_init, because a native method can only run once
        // the library that implements it is loaded. Both steps run once per class load, before any
        // instance exists.
        System.loadLibrary("dtv_jni");
        native_init();
    }
    private int mNativeContext = 0;
    /**
     * One helper delegate per subsystem; each stays null until its getter first runs or its setter
     * is called.
     */
    private DtvInstallation InstallInstance = null;
    private DtvTuner dtvTunerInstance = null;
    private DtvPlayRecorder playRecorderInstance = null;
    private DtvEpg dtvEpgInstance = null;
    private DtvSystem dtvSystemInstance = null;
    private DtvFrontPanel dtvFrontPanelInstance = null;
    private DtvTeletext dtvTeletextInstance = null;
    private DtvSubtitle dtvSubtitleInstance = null;
    private DtvAvconfig  dtvAvconfigInstance = null;

    public DtvService() {
        // Gives native code a weak reference instead of this, so whatever native_setup keeps does
        // not by itself stop the service from being garbage-collected.
        native_setup(new WeakReference<DtvService>(this));
    }

    // Installation
    public DtvInstallation getInstallationInstance() {
        // Builds the installation helper on the first call and returns that same object on every
        // later call. It has no setter, so this getter is the only place the field is filled.
        if (InstallInstance == null) {
            InstallInstance = new DtvInstallation();
            if (InstallInstance == null) {
                Log.e(TAG, "OOM, InstallInstance is NULL!");
                throw new NullPointerException();
            }
        }
        return InstallInstance;
    }

    /**
     * Returns the installation helper's int unchanged; the tuner and search settings come only
     * from the caller's SearchStartParams.
     */
    public int JzInstallStartScan(SearchStartParams searchParam) {
        return getInstallationInstance().JzInstallStartScan(searchParam);
    }

    /**
     * Takes only a tuner id, so an abort is addressed per tuner rather than per search-parameter
     * object.
     */
    public int JzInstallAbortFromScan(int nTunerId) {
        return getInstallationInstance().JzInstallAbortFromScan(nTunerId);
    }

    /**
     * The caller's own list object is passed by reference, so entries the helper adds to it remain
     * there after this returns; the service keeps no copy.
     */
    public int JzInstallGetSingleTpSearchInfo(SearchStartParams searchParam,
            ArrayList<SingleTpSearchInfo> listSingleTpSearchInfo) {
        return getInstallationInstance().JzInstallGetSingleTpSearchInfo(searchParam,
                listSingleTpSearchInfo);
    }

    /**
     * Uses the same out-list pattern as the previous method, and takes the same SearchStartParams
     * type as the scan start.
     */
    public int JzInstallGetNitParsedTplistInfo(SearchStartParams searchParam,
            ArrayList<NitParsedTpListInfo> arrNitParseTpListInfo) {
        return getInstallationInstance().JzInstallGetNitParsedTplistInfo(searchParam,
                arrNitParseTpListInfo);
    }

    // Tuner
    public int JzTunerLock(int nTunerId, DeliveryParams deliveryParam, LnbParams lnbParam) {
        // Passes the delivery and LNB parameters together in one call; if no tuner helper was set,
        // this first call creates it.
        return getDtvTunerInstance().JzTunerLock(nTunerId, deliveryParam, lnbParam);
    }

    /**
     * The caller's TunerInfo object is handed over as is, so any fields the helper sets on it are
     * visible to the caller afterwards.
     */
    public int JzTunerGetInfo(int nTunerId, TunerInfo tunerInfo) {
        return getDtvTunerInstance().JzTunerGetInfo(nTunerId, tunerInfo);
    }

    /**
     * Replaces the tuner helper used by every later tuner call; passing null makes the next getter
     * build a fresh default DtvTuner.
     */
    public void setDtvTunerInstance(DtvTuner dtvTunerInstance) {
        this.dtvTunerInstance = dtvTunerInstance;
    }

    public DtvTuner getDtvTunerInstance() {
        // Follows the same lazy pattern as the installation getter: build once, then keep
        // returning that object.
        if (dtvTunerInstance == null) {
            dtvTunerInstance = new DtvTuner();
            if (dtvTunerInstance == null) {
                Log.e(TAG, "OOM, dtvTunerInstance is NULL!");
                throw new NullPointerException();
            }
        }
        return dtvTunerInstance;
    }

    // Play
    public DtvPlayRecorder getPlayRecorderInstance() {
        // All the player, recorder, timeshift and volume wrappers below go through this one helper
        // object.
        if (playRecorderInstance == null) {
            playRecorderInstance = new DtvPlayRecorder();
            if (playRecorderInstance == null) {
                Log.e(TAG, "OOM, playRecorderInstance is NULL!");
                throw new NullPointerException();
            }
        }
        return playRecorderInstance;
    }

    /**
     * After a swap, later calls reach the new helper; this class holds no handles, so nothing from
     * the old helper is carried over.
     */
    public void setPlayRecorderInstance(DtvPlayRecorder playRecorderInstance) {
        this.playRecorderInstance = playRecorderInstance;
    }

    /**
     * Returns the helper's int unchanged. The h-prefixed parameters in the calls below are ints
     * that the caller passes in, and this class neither stores nor checks them.
     */
    public int JzPrcOpenPlayer(PrcPlayOpenParams playOpenParam) {
        return getPlayRecorderInstance().JzPrcOpenPlayer(playOpenParam);
    }

    public int JzPrcClosePlayer(int hPlayer) {
        return getPlayRecorderInstance().JzPrcClosePlayer(hPlayer);
    }

    public int JzPrcOpenRecorder(PrcRecordOpenParams recordOpenParam) {
        return getPlayRecorderInstance().JzPrcOpenRecorder(recordOpenParam);
    }

    public int JzPrcCloseRecorder(int hRecorder) {
        return getPlayRecorderInstance().JzPrcCloseRecorder(hRecorder);
    }

    public int JzPrcGetServiceInfo(int hPrc, PrcServiceAndDecoderInfo prcServiceAndDecoderInfo) {
        return getPlayRecorderInstance().JzPrcGetServiceInfo(hPrc, prcServiceAndDecoderInfo);
    }

    public int JzPrcPlayService(int hPlayer, PrcPlayServiceParams sPlayServiceParams) {
        return getPlayRecorderInstance().JzPrcPlayService(hPlayer, sPlayServiceParams);
    }

    public int JzPrcPlayStop(int hPrc, PrcPlayStopServiceParams sPlayServiceParams) {
        return getPlayRecorderInstance().JzPrcPlayStop(hPrc, sPlayServiceParams);
    }

    /**
     * The caller supplies the length alongside the path; nothing here derives it from the path.
     */
    public int JzPrcPlayIFrame(int hPrc, String path, int nLength) {
        return getPlayRecorderInstance().JzPrcPlayIFrame(hPrc, path, nLength);
    }

    public int JzPrcPlayStopIFrame(int hPrc) {
        return getPlayRecorderInstance().JzPrcPlayStopIFrame(hPrc);
    }

    public int JzPrcPlayChangeAudio(int hPrc, int nAudioPid, int nAudioStreamtype) {
        return getPlayRecorderInstance()
                .JzPrcPlayChangeAudio(hPrc, nAudioPid, nAudioStreamtype);
    }

    public int JzPrcOpenAudioDescription(int hPrc, int nAudioPid, int nAudioStreamtype) {
        return getPlayRecorderInstance().JzPrcOpenAudioDescription(hPrc, nAudioPid,
                nAudioStreamtype);
    }

    public int JzPrcCloseAudioDescription(int hPrc) {
        return getPlayRecorderInstance().JzPrcCloseAudioDescription(hPrc);
    }

    public int JzPrcPlayPause(int hPrc) {
        return getPlayRecorderInstance().JzPrcPlayPause(hPrc);
    }

    /**
     * Forwards two handles plus the record start parameters, in the same order the caller gives
     * them.
     */
    public int JzPrcPlayPauseRecord(int hPlay, int hRecord, PrcRecordStartParams recordStartParams) {
        return getPlayRecorderInstance().JzPrcPlayPauseRecord(hPlay, hRecord, recordStartParams);
    }

    public int JzPrcPlayResume(int hPrc) {
        return getPlayRecorderInstance().JzPrcPlayResume(hPrc);
    }

    public int JzPrcPlayGetSpeed(int hPrc) {
        return getPlayRecorderInstance().JzPrcPlayGetSpeed(hPrc);
    }

    /**
     * nSpeed is forwarded without any range check here.
     */
    public int JzPrcPlaySetSpeed(int hPrc, int nSpeed) {
        return getPlayRecorderInstance().JzPrcPlaySetSpeed(hPrc, nSpeed);
    }

    public int JzPrcRecordStart(int hRecorder, PrcRecordStartParams sRecordStartParams) {
        return getPlayRecorderInstance().JzPrcRecordStart(hRecorder, sRecordStartParams);
    }

    public int JzPrcRecordStop(int hPrc, PrcRecordStopParams sRecordStopParams) {
        return getPlayRecorderInstance().JzPrcRecordStop(hPrc, sRecordStopParams);
    }

    public int JzPrcRecordGetTime(int hPrc, PrcRecordTimeInfo prcRecordTimeInfo) {
        return getPlayRecorderInstance().JzPrcRecordGetTime(hPrc, prcRecordTimeInfo);
    }

    public int JzPrcPlayGetTime(int hPrc, PrcTimeshiftTimeInfo prcTimeshiftInfo) {
        return getPlayRecorderInstance().JzPrcPlayGetTime(hPrc, prcTimeshiftInfo);
    }

    /**
     * nSeekInSecond is passed through with no unit conversion.
     */
    public int JzPrcSeekAndPlay(int hPrc, int nSeekInSecond) {
        return getPlayRecorderInstance().JzPrcSeekAndPlay(hPrc, nSeekInSecond);
    }

    /**
     * The argument order differs between get and set: the path comes first for get, and the info
     * object first for set. Each wrapper forwards its arguments in the order it receives them.
     */
    public int JzPrcGetFileInfo(String strFilePath, PrcFileInfo prcFileInfo) {
        return getPlayRecorderInstance().JzPrcGetFileInfo(strFilePath, prcFileInfo);
    }

    public int JzPrcSetFileInfo(PrcFileInfo prcFileInfo, String strFilePath) {
        return getPlayRecorderInstance().JzPrcSetFileInfo(prcFileInfo, strFilePath);
    }

    public int JzPrcTimeshiftStop(int hPrc) {
        return getPlayRecorderInstance().JzPrcTimeshiftStop(hPrc);
    }

    public int JzPrcGetStatus(int hPrc, PrcRecAndPlayStatus prcRecAndPlayStatus) {
        return getPlayRecorderInstance().JzPrcGetStatus(hPrc, prcRecAndPlayStatus);
    }

    public int JzPrcStartPlayRecordFile(int hPlayer, String strFileName) {
        return getPlayRecorderInstance().JzPrcStartPlayRecordFile(hPlayer, strFileName);
    }

    public int JzPrcStopPlayRecordFile(int hPlayer) {
        return getPlayRecorderInstance().JzPrcStopPlayRecordFile(hPlayer);
    }

    /**
     * Takes a full path and no handle argument.
     */
    public int JzPrcRemoveRecordFile(String strFileFullPath) {
        return getPlayRecorderInstance().JzPrcRemoveRecordFile(strFileFullPath);
    }

    /**
     * Mute and unmute take only a handle; the level itself goes through the separate volume setter
     * below.
     */
    public int JzPrcMute(int hPrc) {
        return getPlayRecorderInstance().JzPrcMute(hPrc);
    }

    public int JzPrcUnmute(int hPrc) {
        return getPlayRecorderInstance().JzPrcUnmute(hPrc);
    }

    /**
     * The caller's VolumeInfo object is passed to the helper unchanged.
     */
    public int JzPrcGetVolumeInfo(int hPrc, VolumeInfo volumeInfo) {
        return getPlayRecorderInstance().JzPrcGetVolumeInfo(hPrc, volumeInfo);
    }

    public int JzPrcSetVolume(int hPrc, int nVolValue) {
        return getPlayRecorderInstance().JzPrcSetVolume(hPrc, nVolValue);
    }

    /**
     * The set call takes a mode int and the get call returns an int; this class maps neither to
     * named values.
     */
    public int JzPrcSetVolumeLR(int hPrc, int nVolMode) {
        return getPlayRecorderInstance().JzPrcSetVolumeLR(hPrc, nVolMode);
    }

    public int JzPrcGetVolumeLR(int hPrc) {
        return getPlayRecorderInstance().JzPrcGetVolumeLR(hPrc);
    }

    // Epg
    public void setDtvEpgInstance(DtvEpg dtvEpgInstance) {
        // Replaces the EPG helper for later calls; null makes the next getter build a new one.
        this.dtvEpgInstance = dtvEpgInstance;
    }

    public DtvEpg getDtvEpgInstance() {
        if (dtvEpgInstance == null) {
            dtvEpgInstance = new DtvEpg();
            if (dtvEpgInstance == null) {
                Log.e(TAG, "OOM, dtvEpgInstance is NULL!");
                throw new NullPointerException();
            }
        }
        return dtvEpgInstance;
    }

    /**
     * Both EPG queries pass the caller's ArrayList by reference; JzEpgGetEvent adds an nDay
     * argument, also forwarded unchanged.
     */
    public int JzEpgGetEventPf(int nTunerId, ServiceInfo info, ArrayList<EpgInfo> arrEpgInfoList) {
        return getDtvEpgInstance().JzEpgGetEventPf(nTunerId, info, arrEpgInfoList);
    }

    public int JzEpgGetEvent(int nTunerId, ServiceInfo info, int nDay,
            ArrayList<EpgInfo> arrEpgInfoList) {
        return getDtvEpgInstance().JzEpgGetEvent(nTunerId, info, nDay, arrEpgInfoList);
    }

    // System
    public void setDtvSystemInstance(DtvSystem dtvSystemInstance) {
        // Replaces the system helper for later calls; null makes the next getter build a new one.
        this.dtvSystemInstance = dtvSystemInstance;
    }

    public DtvSystem getDtvSystemInstance() {
        if (dtvSystemInstance == null) {
            dtvSystemInstance = new DtvSystem();
            if (dtvSystemInstance == null) {
                Log.e(TAG, "OOM, dtvSystemInstance is NULL!");
                throw new NullPointerException();
            }
        }
        return dtvSystemInstance;
    }

    public int JzSysReboot() {
        return getDtvSystemInstance().JzSysReboot();
    }

    /**
     * Forwards the standby mode, display mode and display string in that order.
     */
    public int JzSysStandby(int nStandbyMode, int nDisplayMode, String strDisplay) {
        return getDtvSystemInstance().JzSysStandby(nStandbyMode, nDisplayMode, strDisplay);
    }

    public int JzSysResetFactoryDefault() {
        return getDtvSystemInstance().JzSysResetFactoryDefault();
    }

    /**
     * The caller's Time object is handed to the helper, so values written into it are seen after
     * return.
     */
    public int JzSysGetLocalTime(int nTunerId, int nTimeZone, Time time) {
        return getDtvSystemInstance().JzSysGetLocalTime(nTunerId, nTimeZone, time);
    }

    public int JzSysSetPreference(SysPreferenceInfo sSysPreferenceInfo) {
        return getDtvSystemInstance().JzSysSetPreference(sSysPreferenceInfo);
    }

    /**
     * Save and get form a pair; this class caches nothing, so every get goes back to the helper.
     */
    public int JzSysSaveUpdateURL(String strURL) {
        return getDtvSystemInstance().JzSysSaveUpdateURL(strURL);
    }

    public String JzSysGetUpdateURL() {
        return getDtvSystemInstance().JzSysGetUpdateURL();
    }

    public int JzSysSaveUpdateFlag(int nFlag) {
        return getDtvSystemInstance().JzSysSaveUpdateFlag(nFlag);
    }

    public int JzSysUpdateOrNot(String strFileName) {
        return getDtvSystemInstance().JzSysUpdateOrNot(strFileName);
    }

    /**
     * No state is kept here about which side holds the pipeline; each of these two calls only
     * forwards, and any order between them is left to the caller.
     */
    public int JzFreePipelineForAndroid() {
        return getDtvSystemInstance().JzFreePipelineForAndroid();
    }

    public int JzAcquirePipelineForDvb() {
        return getDtvSystemInstance().JzAcquirePipelineForDvb();
    }

    // FrontPanel
    public void setDtvFrontPanelInstance(DtvFrontPanel dtvFrontPanelInstance) {
        // Replaces the front panel helper for later calls; null makes the next getter build a new
        // one.
        this.dtvFrontPanelInstance = dtvFrontPanelInstance;
    }

    public DtvFrontPanel getDtvFrontPanelInstance() {
        if (dtvFrontPanelInstance == null) {
            dtvFrontPanelInstance = new DtvFrontPanel();
            if (dtvFrontPanelInstance == null) {
                Log.e(TAG, "OOM, dtvFrontPanelInstance is NULL!");
                throw new NullPointerException();
            }
        }
        return dtvFrontPanelInstance;
    }

    public int JzFpDisplayText(String strUTF8) {
        return getDtvFrontPanelInstance().JzFpDisplayText(strUTF8);
    }

    public int JzFpDisplayTime(Time time) {
        return getDtvFrontPanelInstance().JzFpDisplayTime(time);
    }

    /**
     * The caller's short array is forwarded as the same array object.
     */
    public int JzFpDisplaySpecialCharacters(short[] buff) {
        return getDtvFrontPanelInstance().JzFpDisplaySpecialCharacters(buff);
    }

    public int JzFpSetTime(Time time) {
        return getDtvFrontPanelInstance().JzFpSetTime(time);
    }

    /**
     * Takes two Time values, current time first and start time second, forwarded in that order.
     */
    public int JzFpSetAutoStart(Time sCurTime, Time sStartTime) {
        return getDtvFrontPanelInstance().JzFpSetAutoStart(sCurTime, sStartTime);
    }

    /**
     * lumina is forwarded without any range check here.
     */
    public int JzFpSetLumina(int lumina) {
        return getDtvFrontPanelInstance().JzFpSetLumina(lumina);
    }

    // DtvTeletext
    public DtvTeletext getDtvTeletextInstance() {
        // Builds the teletext helper on the first call and keeps returning that object.
        if (dtvTeletextInstance == null) {
            dtvTeletextInstance = new DtvTeletext();
            if (dtvTeletextInstance == null) {
                Log.e(TAG, "OOM, dtvTeletextInstance is NULL!");
                throw new NullPointerException();
            }
        }
        return dtvTeletextInstance;
    }

    public void setDtvTeletextInstance(DtvTeletext dtvTeletextInstance) {
        this.dtvTeletextInstance = dtvTeletextInstance;
    }

    /**
     * Start takes both start and init parameters; stop and control each take their own parameter
     * object, and control also forwards a key code.
     */
    public int JzTtxStart(TtxStartParams startParam, TtxInitParams initParam) {
        return getDtvTeletextInstance().JzTtxStart(startParam, initParam);
    }

    public int JzTtxStop(TtxStopParams stopParam) {
        return getDtvTeletextInstance().JzTtxStop(stopParam);
    }

    public int JzTtxControl(TtxControlParams controlParam, int nKeyCode) {
        return getDtvTeletextInstance().JzTtxControl(controlParam, nKeyCode);
    }

    // Subtitle
    public void setDtvSubtitleInstance(DtvSubtitle dtvSubtitleInstance) {
        // Replaces the subtitle helper for later calls; null makes the next getter build a new
        // one.
        this.dtvSubtitleInstance = dtvSubtitleInstance;
    }

    public DtvSubtitle getDtvSubtitleInstance() {
        if (dtvSubtitleInstance == null) {
            dtvSubtitleInstance = new DtvSubtitle();
            if (dtvSubtitleInstance == null) {
                Log.e(TAG, "OOM, dtvSubtitleInstance is NULL!");
                throw new NullPointerException();
            }
        }
        return dtvSubtitleInstance;
    }

    /**
     * Start takes only parameters, while stop takes a handle plus parameters; this class does not
     * keep the handle between the two calls.
     */
    public int JzSubtStart(SubStartParams sStartParams) {
        return getDtvSubtitleInstance().JzSubtStart(sStartParams);
    }

    public int JzSubtStop(int hSubt, SubStopParams sStopParams) {
        return getDtvSubtitleInstance().JzSubtStop(hSubt, sStopParams);
    }

    // Avconfig
    public void setDtvAvconfigInstance(DtvAvconfig dtvAvconfigInstance) {
        // Replaces the AV config helper for later calls; null makes the next getter build a new
        // one.
        this.dtvAvconfigInstance = dtvAvconfigInstance;
    }

    public DtvAvconfig getDtvAvconfigInstance() {
        if (dtvAvconfigInstance == null) {
            dtvAvconfigInstance = new DtvAvconfig();
            if (dtvAvconfigInstance == null) {
                Log.e(TAG, "OOM, dtvAvconfigInstance is NULL!");
                throw new NullPointerException();
            }
        }
        return dtvAvconfigInstance;
    }

    /**
     * The caller's AspectRatioAndConversion object is handed to the helper; the method itself
     * returns only the helper's int.
     */
    public int JzVoutGetAspectRatio(VoutDev dev, AspectRatioAndConversion aspectRatioConversion) {
        return getDtvAvconfigInstance().JzVoutGetAspectRatio(dev, aspectRatioConversion);
    }

    /**
     * The setter takes a TimingMode object but the getter returns a plain int; no conversion
     * between the two happens here.
     */
    public int JzVoutSetTimingMode(VoutDev dev, TimingMode timingMode) {
        return getDtvAvconfigInstance().JzVoutSetTimingMode(dev, timingMode);
    }

    public int JzVoutGetTimingMode(VoutDev dev) {
        return getDtvAvconfigInstance().JzVoutGetTimingMode(dev);
    }

    /**
     * The DENC setter takes a VoutDencMode, while its getter returns an int and takes no device
     * argument.
     */
    public int JzVoutSetDencMode(VoutDencMode mode) {
        return getDtvAvconfigInstance().JzVoutSetDencMode(mode);
    }

    public int JzVoutGetDencMode() {
        return getDtvAvconfigInstance().JzVoutGetDencMode();
    }

    /**
     * The colour space setter and getter both take a VoutDev, and the getter returns an int rather
     * than a VoutColorSpace.
     */
    public int JzVideoSetColorSpace(VoutDev dev, VoutColorSpace colorSpace) {
        return getDtvAvconfigInstance().JzVideoSetColorSpace(dev, colorSpace);
    }

    public int JzVideoGetColorSpace(VoutDev dev) {
        return getDtvAvconfigInstance().JzVideoGetColorSpace(dev);
    }

    /**
     * The digital mode setter and getter follow the same pattern: both take the device, and the
     * getter returns an int.
     */
    public int JzAoutSetDigitalMode(AoutDev dev, AoutDigitalMode mode) {
        return getDtvAvconfigInstance().JzAoutSetDigitalMode(dev, mode);
    }

    public int JzAoutGetDigitalMode(AoutDev dev) {
        return getDtvAvconfigInstance().JzAoutGetDigitalMode(dev);
    }

    // Native method
    private final native void native_setup(Object serviceRef);

    /**
     * Static, so the class initializer can call it without an instance; native_setup, by contrast,
     * runs once per constructed service.
     */
    private static final native void native_init();
}
