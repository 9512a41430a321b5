package android.jiuzhou.dtv.dtvimpl;

import android.jiuzhou.dtv.avconfig.VolumeInfo;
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

/**
 * JNI wrapper for playback, recording, timeshift and volume. Handles are plain ints from
 * JzPrcOpenPlayer or JzPrcOpenRecorder and are passed through without checks.
 */
public class DtvPlayRecorder {

    
    public static final String MSG_DTVSERVER_PRC_MESSAGE = "MSGDTVSERVERPRCMESSAGE";
    public static final String MSG_CP_PRC_MESSAGE = "MSGCPPRCMESSAGE";
    
    //播放录像相关
    private final native int native_JzPrcGetStatus(int hPrc, PrcRecAndPlayStatus prcRecAndPlayStatus);
    /**
     * Plays a recorded file on an existing player handle; the file name must include its full
     * path.
     */
    private final native int native_JzPrcStartPlayRecordFile(int hPlayer, String strFileName);
    private final native int native_JzPrcStopPlayRecordFile(int hPlayer);
    private native int native_JzPrcRemoveRecordFile(String strFilePathName);
    
    /**
     * JzPrcGetStatus 获取PRC模块播放状态
     * 
     * @param hPrc 播放器句柄
     * @param prcRecAndPlayStatus 播放状态
     * @return 返回值
     */
    public int JzPrcGetStatus(int hPrc,PrcRecAndPlayStatus prcRecAndPlayStatus) {
        return native_JzPrcGetStatus(hPrc, prcRecAndPlayStatus);
    }
    
    /**
     * @Title: JzPrcStartPlayRecordFile
     * @Description: 启动指定录像文件的播放操作
     * @param:@param hPlayer：PRC播放器的句柄
     * @param:@param strFileName：准备播放的完整的录像文件名（包含路径）
     * @param:@return
     * @return:int
     * @throws
     */
    public int JzPrcStartPlayRecordFile(int hPlayer,String strFileName)
    {
        return native_JzPrcStartPlayRecordFile(hPlayer,strFileName);
    }
    
    /**
     * @Title: JzPrcStopPlayRecordFile
     * @Description: 停止指定录像文件的播放操作
     * @param:@param hPlayer：PRC播放器的句柄
     * @param:@return
     * @return:int
     * @throws
     */
    public int JzPrcStopPlayRecordFile(int hPlayer)
    {
        return native_JzPrcStopPlayRecordFile(hPlayer);
    }
    
    /**
     * @Title: JzPrcRemoveRecordFile
     * @Description: 删除指定的录像文件
     * @param:@param strFileFullPath：录像文件的完整路径
     * @param:@return
     * @return:int
     * @throws
     */
    public int JzPrcRemoveRecordFile(String strFileFullPath)
    {
        return native_JzPrcRemoveRecordFile(strFileFullPath);
    }
    
    
    private native int native_JzPrcMute(int hPrc);
    private native int native_JzPrcUnmute(int hPrc);
    private native int native_JzPrcGetVolumeInfo(int hPrc,VolumeInfo volumeInfo);
    private native int native_JzPrcSetVolume(int hPrc ,int nVolValue);
    /**
     * nVolMode is a channel mode code, not a volume level; its values are defined only on the
     * native side.
     */
    private native int native_JzPrcSetVolumeLR(int hPrc,int nVolMode);
    private native int native_JzPrcGetVolumeLR(int hPrc);
    
    /**
     * @Title: JzPrcMute
     * @Description: 使PRC模块处于静音状态
     * @param:@param hPrc：
     * @param:@return
     * @return:int
     * @throws
     */
    public int JzPrcMute(int hPrc)
    {
        return native_JzPrcMute(hPrc);
    }
    
    /**
     * @Title: JzPrcUnmute
     * @Description:  去掉PRC模块的静音状态
     * @param:@param hPrc：
     * @param:@return
     * @return:int
     * @throws
     */
    public int JzPrcUnmute(int hPrc)
    {
        return native_JzPrcUnmute(hPrc);
    }
    
    /**
     * @Title: JzPrcGetVolumeInfo
     * @Description: 获取当前系统的音量信息
     * @param:@param hPrc：
     * @param:@param volumeInfo：音量信息
     * @param:@return
     * @return:int
     * @throws
     */
    public int JzPrcGetVolumeInfo(int hPrc,VolumeInfo volumeInfo)
    {
        return native_JzPrcGetVolumeInfo(hPrc, volumeInfo);
    }
    
    /**
     * @Title: JzPrcSetVolume
     * @Description: 设置PAL输出音频的音量值
     * @param:@param hPrc：
     * @param:@param nVolValue：音量值
     * @param:@return
     * @return:int
     * @throws
     */
    public int JzPrcSetVolume(int hPrc , int nVolValue)
    {
        return native_JzPrcSetVolume( hPrc ,  nVolValue);
    }
    
    /**
     * @Title: JzPrcSetVolumeLR
     * @Description: 设置PAL输出左右声道的音量模式
     * @param:@param hPrc：
     * @param:@param nVolMode：声道模式
     * @param:@return
     * @return:int
     * @throws
     */
    public int JzPrcSetVolumeLR( int hPrc , int nVolMode)
    {
        return native_JzPrcSetVolumeLR( hPrc , nVolMode);
    }
    
    /**
     * @Title: JzPrcGetVolumeLR
     * @Description: 获取PAL输出左右声道的音量模式
     * @param:@param hPrc：
     * @param:@return：声道模式
     * @return:int
     * @throws
     */
    public int JzPrcGetVolumeLR( int hPrc )
    {
        return native_JzPrcGetVolumeLR( hPrc );
    }
    
    
    
    
    /**
     * @Title: JzPrcOpenPlayer
     * @Description: 创建PRC模块代表的一个播放器实例。
     * @param:@param playOpenParam： 播放节目的相关信息
     * @param:@return
     * @return:int
     * @throws
     */
    private final native int native_JzPrcOpenPlayer(PrcPlayOpenParams playOpenParam );
    
    /**
     * Returns the new player handle, which the other player calls take; close it with
     * JzPrcClosePlayer.
     */
    public int JzPrcOpenPlayer(PrcPlayOpenParams playOpenParam )
    {
        return native_JzPrcOpenPlayer(playOpenParam );
    }
    
    /**
     * @Title: JzPrcClosePlayer
     * @Description: 关闭PRC模块代表的一个播放器实例。
     * @param:@param hPlayer：播放器句柄
     * @param:@return
     * @return:int
     * @throws
     */
    private final native int native_JzPrcClosePlayer( int hPlayer );
    public int JzPrcClosePlayer( int hPlayer )
    {
        return native_JzPrcClosePlayer(hPlayer);
    }

    
    /*
     * @Title: JzPrcOpenRecorder 
     * @Description:
     * 			创建PRC模块代表的一个录制器实例。 
     * @param:@param recordOpenParam：录制节目的相关信息 
     * @param:@return
     * @return:int
     * @throws
    */    
    private final native int native_JzPrcOpenRecorder(PrcRecordOpenParams recordOpenParam);
    /**
     * Returns a recorder handle for JzPrcRecordStart, JzPrcRecordStop and JzPrcCloseRecorder.
     */
    public int JzPrcOpenRecorder(PrcRecordOpenParams recordOpenParam)
    {
        return native_JzPrcOpenRecorder(recordOpenParam);
    }
    
    /**
     * @Title: JzPrcCloseRecorder
     * @Description: 关闭PRC模块代表的一个录制器实例。
     * @param:@param hRecorder：录制器句柄
     * @param:@return
     * @return:int
     * @throws
     */
    private final native int native_JzPrcCloseRecorder(int hRecorder);
    public int JzPrcCloseRecorder(int hRecorder)
    {
        return native_JzPrcCloseRecorder(hRecorder);
    }
    
    private final native int native_JzPrcGetServiceInfo(int hPrc,PrcServiceAndDecoderInfo prcServiceAndDecoderInfo);
    public int JzPrcGetServiceInfo(int hPrc,PrcServiceAndDecoderInfo prcServiceAndDecoderInfo)
    {
        return native_JzPrcGetServiceInfo(hPrc , prcServiceAndDecoderInfo);
    }
    
    /*
     * @Title: JzPrcPlayService
     * @Description:
     *           开始播放由hPlayer代表的播放器实例。
     * @param:@param hPlayer
     * @param:@param sPlayServiceParams：播放器初始化配置数据。
     * @param:@return
     * @return:int
     * @throws
     */
    private final native int native_JzPrcPlayService(int hPlayer,PrcPlayServiceParams sPlayServiceParams);
    public int JzPrcPlayService(int hPlayer,PrcPlayServiceParams sPlayServiceParams)
    {
        return native_JzPrcPlayService(hPlayer,sPlayServiceParams);
    }
    
    /*
     * @Title: JzPrcPlayStop
     * @Description:
     *          停止播放由hPrc代表的播放器实例。
     * @param:@param hPrc
     * @param:@param sPlayServiceParams：停止播放的参数。
     * @param:@return
     * @return:int
     * @throws
     */
    private final native int native_JzPrcPlayStop(int hPrc,PrcPlayStopServiceParams sPlayServiceParams);
    public int JzPrcPlayStop(int hPrc,PrcPlayStopServiceParams sPlayServiceParams)
    {
        return native_JzPrcPlayStop(hPrc,sPlayServiceParams);
    }
    
    /**
     * @Title: JzPrcPlayIFrame
     * @Description: 在Hid输出上播放ts文件中的第一个I帧
     * @param:@param hPrc：播放I帧的Prc句柄（通过JzPrcOpenPlayer接口获得）
     * @param:@param path：ts文件的路径
     * @param:@param nLength：ts文件的长度
     * @param:@return
     * @return:int
     * @throws
     */
    private final native int native_JzPrcPlayIFrame(int hPrc , String path , int nLength);
    /**
     * nLength is the length of the ts file, passed with the path so the native side knows how much
     * to read.
     */
    public int JzPrcPlayIFrame(int hPrc , String path , int nLength)
    {
        return native_JzPrcPlayIFrame( hPrc ,  path ,  nLength);
    }
    
    /**
     * @Title: JzPrcPlayStopIFrame
     * @Description: 停止在Hid输出上播放ts文件中的第一个I帧
     * @param:@param hPrc：播放I帧的Prc句柄（通过JzPrcOpenPlayer接口获得）
     * @param:@return
     * @return:int
     * @throws
     */
    private final native int native_JzPrcPlayStopIFrame(int hPrc );
    public int JzPrcPlayStopIFrame(int hPrc )
    {
        return native_JzPrcPlayStopIFrame(hPrc);
    }
    
    private final native int native_JzPrcPlayChangeAudio( int hPrc  , int nAudioPid,int nAudioStreamtype);
    /**
     * 切换到指定PID和流类型的音轨。
     **/
    public int JzPrcPlayChangeAudio( int hPrc  , int nAudioPid,int nAudioStreamtype)
    {
        return native_JzPrcPlayChangeAudio(hPrc , nAudioPid , nAudioStreamtype);
    }
    
    private final native int native_JzPrcOpenAudioDescription(int hPrc , int nAudioPid,int nAudioStreamtype);
    /**
     * Audio description runs alongside the main track and is stopped with
     * JzPrcCloseAudioDescription on the same handle.
     */
    public int JzPrcOpenAudioDescription(int hPrc,int nAudioPid,int nAudioStreamtype)
    {
        return native_JzPrcOpenAudioDescription( hPrc , nAudioPid , nAudioStreamtype);
    } 
    
    private final native int native_JzPrcCloseAudioDescription(int hPrc);
    public int JzPrcCloseAudioDescription(int hPrc)
    {
        return native_JzPrcCloseAudioDescription( hPrc );
    }
    
    
    private final native int native_JzPrcPlayPause( int hPrc );
    
    /**
     * @Title: JzPrcPlayPause
     * @Description: 暂停播放由hPrc代表的实例。
     * @param:@param hPrc：播放器实例。
     * @param:@return
     * @return:int
     * @throws
     */
    public int JzPrcPlayPause( int hPrc )
    {
        return native_JzPrcPlayPause( hPrc );
    }
    
    /**
     * @Title: JzPrcPlayPauseRecord
     * @Description: 在暂停时移同时，进行一个节目录制
     * @param:@param hPlay：播放器句柄
     * @param:@param hRecord：录制器句柄 
     * @param:@param recordStartParams：开始录制时，所需要的参数
     * @param:@return
     * @return:int
     * @throws
     */
    public int JzPrcPlayPauseRecord( int hPlay , int hRecord , PrcRecordStartParams recordStartParams )
    {
        return native_JzPrcStartTimeshift( hPlay , hRecord ,recordStartParams);
    }
    
    private final native int native_JzPrcStartTimeshift( int hPlay , int hRecord , PrcRecordStartParams recordStartParams);
    
    /**
     * @Title: JzPrcTimeshiftStop
     * @Description: 停止暂停时移操作
     * @param:@param hPrc
     * @param:@return
     * @return:int
     * @throws
     */
    public int JzPrcTimeshiftStop( int hPrc )
    {
        return native_JzPrcStopTimeshift( hPrc );
    }
    private final native int native_JzPrcStopTimeshift( int hPrc );
    
    private final native int native_JzPrcPlayResume(int hPrc);
    /**
     * @Title: JzPrcPlayResume
     * @Description: 恢复播放由hPrc代表的已暂停的播放器实例。
     * @param:@param hPrc：播放器句柄
     * @param:@return
     * @return:int
     * @throws
     */
    public int JzPrcPlayResume(int hPrc)
    {
        return native_JzPrcPlayResume(hPrc);
    }
    
    private final native int native_JzPrcPlayGetSpeed(int hPrc);
    /**
     * @Title: JzPrcPlayGetSpeed
     * @Description: 获取由hPrc代表的播放器实例的快进/快退速度
     * @param:@param hPrc：播放器句柄
     * @param:@return：播放速度
     * @return:int
     * @throws
     */
    public int JzPrcPlayGetSpeed(int hPrc)
    {
        return native_JzPrcPlayGetSpeed(hPrc);
    }

    private final native int native_JzPrcPlaySetSpeed(int hPrc,int nSpeed);
    /**
     * @Title: JzPrcPlaySetSpeed
     * @Description: 设置由hPrc代表的播放器实例的快进/快退速度
     * @param:@param hPrc：播放器句柄
     * @param:@param nSpeed：快进/快退速度
     * @param:@return
     * @return:int
     * @throws
     */
    public int JzPrcPlaySetSpeed(int hPrc,int nSpeed)
    {
        return native_JzPrcPlaySetSpeed(hPrc, nSpeed);
    }
    
    private final native int native_JzPrcSeekAndPlay(int hPrc,int nSeekInSecond);
    /**
     * @Title: JzPrcSeekAndPlay
     * @Description: 调整播放器当前播放位置
     * @param:@param hPrc
     * @param:@param nSeekInSecond
     * @param:@return
     * @return:int
     * @throws
     */
    public int JzPrcSeekAndPlay(int hPrc,int nSeekInSecond)
    {
        return native_JzPrcSeekAndPlay(hPrc , nSeekInSecond);
    }
    
    private final native int native_JzPrcRecordStart(int hRecorder , PrcRecordStartParams sRecordStartParams);
    /**
     * @Title: JzPrcRecordStart
     * @Description: 开始录制
     * @param:@param hRecorder：录制器句柄
     * @param:@param sRecordStartParams：录制参数
     * @param:@return
     * @return:int
     * @throws
     */
    public int JzPrcRecordStart( int hRecorder, PrcRecordStartParams sRecordStartParams )
    {
        return native_JzPrcRecordStart( hRecorder ,  sRecordStartParams);
    }
    
    private final native int native_JzPrcRecordStop(int hRecorder,PrcRecordStopParams sRecordStopParams);
    
    /**
     * @Title: JzPrcRecordStop
     * @Description: 停止录制
     * @param:@param hRecorder
     * @param:@param sRecordStopParams
     * @param:@return
     * @return:int
     * @throws
     */
    public int JzPrcRecordStop(int hRecorder,PrcRecordStopParams sRecordStopParams)
    {
        return  native_JzPrcRecordStop( hRecorder , sRecordStopParams);
    }
    
    private final native int native_JzPrcRecordGetTime(int hRecorder , PrcRecordTimeInfo prcRecordTimeInfo);
    
    /**
     * @Title: JzPrcRecordGetTime
     * @Description: 获取录制开始时间及录制时长
     * @param:@param hRecorder:录像的句柄
     * @param:@param prcRecordTimeInfo：录制时间信息
     * @param:@return
     * @return:int
     * @throws
     */
    public int JzPrcRecordGetTime(int hRecorder , PrcRecordTimeInfo prcRecordTimeInfo )
    {
        return native_JzPrcRecordGetTime( hRecorder , prcRecordTimeInfo );
    }
    
    private final native int native_JzPrcPlayGetTime(int hPrc,PrcTimeshiftTimeInfo prcTimeshiftInfo);
    public int JzPrcPlayGetTime(int hPrc,PrcTimeshiftTimeInfo prcTimeshiftInfo)
    {
        return native_JzPrcPlayGetTime(hPrc,prcTimeshiftInfo);
    }
    
    
    /**
     * @Title: JzPrcGetFileInfo
     * @Description: 根据录像文件的路径，获取该节目相关信息
     * @param:@param strFilePath：录像文件的路径信息
     * @param:@param prcFileInfo：录像节目的相关信息
     * @param:@return
     * @return:int
     * @throws
     */
    private final native int native_JzPrcGetFileInfo(String strFilePath,PrcFileInfo prcFileInfo);
    /**
     * Reads metadata stored for a recorded file into the caller's PrcFileInfo.
     */
    public int JzPrcGetFileInfo(String strFilePath,PrcFileInfo prcFileInfo)
    {
        return native_JzPrcGetFileInfo(strFilePath ,prcFileInfo);
    }
    
    /**
     * @Title: JzPrcSetFileInfo
     * @Description: 设置录像文件的相关信息
     * @param:@param prcFileInfo：需要设置的录像文件相关信息
     * @param:@param strFilePath：录像文件的路径
     * @param:@return
     * @return:int
     * @throws
     */
    private final native int native_JzPrcSetFileInfo(PrcFileInfo prcFileInfo,String strFilePath);
    /**
     * Argument order is info first, then path, the reverse of JzPrcGetFileInfo.
     */
    public int JzPrcSetFileInfo(PrcFileInfo prcFileInfo,String strFilePath)
    {
        return native_JzPrcSetFileInfo(prcFileInfo , strFilePath);
    }
    
    //URL流媒体的时移播放
    public native int JZ_PRC_StartTimeshiftUrl(String strUrl);
    public native int JZ_PRC_StopTimeshiftUrl();
    public native int JZ_PRC_SeekTimeshiftUrl(String strPosition);
    /**
     * Returns the play duration of the URL stream as an int; the unit is set by the native side.
     */
    public native int JZ_PRC_GetTimeshiftUrlPlayDutation();
    public native int JZ_PRC_PauseTimeshiftUrl();
    public native int JZ_PRC_ResumeTimeshiftUrl();
    
}
