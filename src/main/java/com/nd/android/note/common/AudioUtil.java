/*
 * Wraps one MediaRecorder for AMR voice capture and two MediaPlayers, one for playback and one
 * used only to read file lengths, behind a single shared instance. Starting a recording stops
 * playback first, and starting playback stops any recording; each stop of playback tells the
 * OnStopListener why. While recording, a background thread polls the recorder's peak amplitude
 * every SAMPLING_INTERVAL ms and posts it to a Handler, which passes it to RecordAmplitudeListener
 * on the Handler's thread. The volatile isRecording flag is what ends that thread. The instance
 * also listens to the proximity sensor and switches the audio mode when something is close.
 */
package com.nd.android.note.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.UUID;

public class AudioUtil implements SensorEventListener{
    /** 录音声音幅度最大值 */
    public static final int MAX_SAMPLING_VOLUME = 32767;
    /** 播放停止原因，录音中 */
    public final static int STOP_REASON_RECORDING = 0;
    /** 播放停止原因，被其他活动打断 */
    public final static int STOP_REASON_OTHER = 1;
    /** TAG */
    private static final String TAG = "AudioUtil";
    /** 录音声音幅度更新消息 */
    private static final int RECORD_AMPLITUDE = 0;
    /** 声音取样时间间隔 */
    private static final int SAMPLING_INTERVAL = 100;
    /** 音频录制器 */
    private MediaRecorder mRecorder;
    /** 音频播放器 */
    private MediaPlayer mPlayer;
    /** 用于获取音频时长的播放器 */
    private MediaPlayer mDurationPlayer;
    /** 文件地址 */
    private String mFilePath;
    /** 录音记录时间戳 */
    private long mRecordTimeStamp;
    /**
     * Used only in the constructor to reach the audio and sensor services; the instance keeps
     * whichever context first reached getInstance.
     */
    private Context mContext;
    /** 文件播放完事件监听 */
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    /** 停止事件监听 */
    private OnStopListener mOnStopListener;
    /**
     * Receives amplitudes forwarded by handler; while null, samples are taken but dropped.
     */
    private RecordAmplitudeListener mRecordAmplitudeListener;
    /** 声音取样线程 */
    private VolumeSampleThread mVSThread = null;
    /** 当前实例 */
    private static AudioUtil mInstance;
    private SensorManager mSensorManager;
    private Sensor mProximitySensor;
    private AudioManager mAudioManager;

    /**
     * Written by the caller's thread and read in VolumeSampleThread's loop, hence volatile; set
     * true only after the recorder starts, and cleared at the start of stopRecording.
     */
    private volatile boolean isRecording = false;
    /** 声音幅度变更listener*/
    public interface RecordAmplitudeListener {
        /**
         * volume is a raw peak from getMaxAmplitude, from 0 up to MAX_SAMPLING_VOLUME; for example
         * 16383 is about half of full scale.
         */
        public abstract void onMessage(int volume);
    }
    /** 停止播放listener */
    public interface OnStopListener {
        /**
         * reason is STOP_REASON_RECORDING when starting a recording interrupted playback, and
         * STOP_REASON_OTHER otherwise.
         */
        public abstract void onStop(int reason);
    }

    private AudioUtil(Context context) {
        mContext = context;
        // The three media objects are created once here and reused for every file rather than
        // rebuilt per call.
        mPlayer = new MediaPlayer();
        mDurationPlayer = new MediaPlayer();
        mRecorder = new MediaRecorder();
        mRecordTimeStamp = 0;
        
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE); 
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        
        // Registered with this object as the listener, so onSensorChanged can switch the audio
        // mode while audio plays.
        mSensorManager.registerListener(this, 
                mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
    /**
     * 外部获取实例的唯一方法
     * @param context
     * @return 本实例
     */
    public static AudioUtil getInstance (Context context) {
        // The context matters only on the first call; later calls return the existing instance
        // whatever context they pass.
        if (mInstance == null) {
            mInstance = new AudioUtil(context);
        }
        return mInstance;
    }
    /**
     * 设置音频文件播放结束listener
     * @param l listener
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }
    /**
     * 设置播放状态结束listener
     * @param l listener
     */
    public void setOnStopListener(OnStopListener l) {
        mOnStopListener = l;
    }
    /**
     * 设置录音音量变化listener
     * @param l listener
     */
    public void setRecordAmplitudeListener(RecordAmplitudeListener l) {
        mRecordAmplitudeListener = l;
    }
    /**
     * 获得音频文件时长
     * @param fileName 文件路径以及文件名，如/mnt/sdcard/root/a.amr
     * @return 时长，单位为ms
     * @throws IllegalStateException 播放无效
     * @throws IOException IO异常
     */
    public long getAudioDuration(String fileName) throws IOException {
        long duration = 0;
        if (mDurationPlayer != null) {
            try{
                // reset returns the player to its idle state so a new data source can be set after
                // an earlier prepare; using a separate player means a duration query never
                // interrupts mPlayer.
                mDurationPlayer.reset();
                mDurationPlayer.setDataSource(fileName);
                mDurationPlayer.prepare();
                duration = mDurationPlayer.getDuration();
                mDurationPlayer.stop();
            } catch (IOException e) {
                Log.e(TAG, "IOException:" + e.getMessage());
                // Errors are logged and rethrown, so the caller sees the failure instead of a
                // duration of 0.
                throw e;
            } catch (IllegalStateException e) {
                Log.e(TAG, "getAudioDuration start playing IllegalStateException");
                throw e;
            }
        }
        return duration;
    }
    /**
     * 暂停播放，进行录音
     * @throws IllegalStateException 
     * @throws IOException IO错误
     */
    public void startRecord() throws IllegalStateException, IOException, Exception {
        // Playback is stopped with STOP_REASON_RECORDING so the stop listener can tell this
        // interruption from others.
        if (mPlayer.isPlaying()) {
            stopPlaying(STOP_REASON_RECORDING);
        }
        // An unfinished recording is stopped first; its file remains, and mFilePath is overwritten
        // once startRecording builds the new path.
        if(isRecording ){
         stopRecording();   
        }
            // The status code from startRecording is discarded; if no temporary path is obtained,
            // nothing records and isRecording stays false.
            startRecording();
    }
    /**
     * 停止录音
     * @return 录音文件名
     * @throws IllegalStateException 录音无效
     */
    public String stopRecord() throws IllegalStateException{
        // Returns null when nothing was recording or the recorder failed to stop; otherwise
        // returns the path of the file just written.
        String newFilePath = null;
        if (isRecording) {
            stopRecording();
            long durationTimeStamp = Calendar.getInstance().getTimeInMillis() - mRecordTimeStamp;
            newFilePath = mFilePath;
        }
        return newFilePath;
    }
    /**
     * 当前是否正在录音
     * @return true正在录音
     */
    public synchronized boolean isRecording() {
        return isRecording;
    }
    /**
     * 播放音频文件
     * @param fileName 文件名
     * @throws IllegalStateException 开始播放无效
     * @throws IOException IO错误
     */
    public void startPlay(String fileName) throws IllegalStateException, IOException{
        if (fileName == null) {
            Log.e(TAG, "file name is null");
        } else {
            // Playback always stops a running recording first; the no-argument stopPlaying reports
            // STOP_REASON_OTHER.
            if(isRecording)
                stopRecording();
            if (mPlayer.isPlaying()) {
                stopPlaying();
            }
            startPlaying(fileName);
        }
    }
    /**
     * 停止播放
     * @throws IllegalStateException 停止播放无效
     */
    public void stopPlay() throws IllegalStateException {
        // Calling this while nothing plays does nothing and sends no onStop.
        if (mPlayer.isPlaying()) {
            stopPlaying();
        }
    }
    /**
     * 当前是否正在播放音频
     * @return 正在播放音频返回true
     */
    public synchronized boolean isPlaying() {
        return mPlayer.isPlaying();
    }
    /**
     * 释放所有录音与播放功能
     */
    public void release() {
        // After release both fields are null, and the private helpers check for null and skip
        // their work.
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
    
    /**
     * 开始播放音频文件
     * @param fileName 文件名
     * @throws IllegalStateException 播放无效
     * @throws IOException IO错误
     */
    private void startPlaying(String fileName) throws IllegalStateException, IOException{
        if (mPlayer != null){
            try {
                // reset lets the same player take a new file whether the last one finished or was
                // stopped; prepare is synchronous, so start runs only once the file is ready.
                mPlayer.reset();
                mPlayer.setDataSource(fileName);
                mPlayer.prepare();
                mPlayer.start();
                Log.i(TAG, "start play");
                // Attached only when one is set; with none set, a listener attached on an earlier
                // play stays on the player.
                if (mOnCompletionListener != null) {
                    mPlayer.setOnCompletionListener(mOnCompletionListener);
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException");
                throw e;
            } catch (IllegalStateException e) {
                Log.e(TAG, "start playing IllegalStateException");
                throw e;
            }
        }
    }
    /**
     * 停止播放
     * @throws IllegalStateException 停止播放无效
     */
    private void stopPlaying() throws IllegalStateException {
        stopPlaying(STOP_REASON_OTHER);
    }
    /**
     * 停止播放
     * @param reason 停止原因
     * @throws IllegalStateException 停止播放无效
     */
    private void stopPlaying(int reason) throws IllegalStateException {
        if (mPlayer != null) {
            try {
                Log.i(TAG, "_stop play");
                // onStop is called only after stop succeeds; an IllegalStateException skips the
                // listener and propagates.
                mPlayer.stop();
                if (mOnStopListener != null) {
                    mOnStopListener.onStop(reason);
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "stop playing IllegalStateException");
                throw e;
            }
        }
    }

    /**
     * 开始录音
     * @throws IllegalStateException 录音动作无效
     * @throws IOException IO错误
     */
    private int startRecording() throws IllegalStateException, IOException,Exception{
        int ireturn = 0;
        if (mRecorder != null){
            StringBuilder sFilePath = new StringBuilder();
            // The UUID and AMR extension are appended to whatever getTempPath wrote, giving each
            // recording its own name; the path is used only when getTempPath returned 0.
            ireturn = PubFunction.getTempPath(sFilePath);
            sFilePath.append(UUID.randomUUID()).append(".").append(Const.FILE_EXT.AMR);
            
            if(ireturn == 0){
                mFilePath = sFilePath.toString();
                Log.i(TAG, "file path:" + mFilePath);
                try {
                    // Source, output format, encoder and output file are set in the order
                    // MediaRecorder requires before prepare; the AMR_NB format is paired with the
                    // AMR_NB encoder.
                    mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    mRecorder.setOutputFile(mFilePath);
                    mRecorder.prepare();
                    mRecorder.start();
                    
                    // Taken after start succeeds; stopRecord measures elapsed time from this
                    // stamp.
                    mRecordTimeStamp = Calendar.getInstance().getTimeInMillis();
                    mVSThread = new VolumeSampleThread();
                    mVSThread.start();
                    
                    Log.i(TAG, "_start record");
                } catch (IOException e) {   
                    Log.e(TAG, "IOException");
                    // Each failure resets the recorder so the next attempt can configure it from
                    // the beginning, and the exception skips the line that sets isRecording, so it
                    // stays false.
                    mRecorder.reset();
                    throw e;
                } catch (IllegalStateException e) {
                    Log.e(TAG, "start recording IllegalStateException");
                    mRecorder.reset();
                    throw e;
                } catch(Exception e){
                   mRecorder.reset();
                   throw e; 
                }
                isRecording = true;
            }
        }
        return ireturn;
    }
    
    /**
     * 停止录音
     * @throws IllegalStateException 停止录音无效
     */
    private void stopRecording() throws IllegalStateException {
        if (mRecorder != null) {
            try {
                Log.i(TAG, "_stop record");
                // The flag is cleared before join so VolumeSampleThread leaves its loop, and the
                // join comes before stop so getMaxAmplitude is not called on a stopped recorder;
                // the join may wait about SAMPLING_INTERVAL, 100 ms, while the thread finishes its
                // sleep.
                isRecording = false;
                if (mVSThread != null) {
                    mVSThread.join();
                }
                mRecorder.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "stop recording IllegalStateException");
                throw e;
            } catch (InterruptedException e) {
                Log.e(TAG, "stop recording join InterruptedException ");
            } catch (Exception e){
                Log.e(TAG, "exception:" + e.getMessage());
                mRecorder.reset();
                mFilePath = null;
            }
        }
    }
    /**
     * 对应音量幅度采样并发送消息的线程
     */
    private class VolumeSampleThread extends Thread {
        @Override
        public void run() {
            synchronized (this){
                while(isRecording){
                    try {
                        // getMaxAmplitude reports the peak since its previous call, so each
                        // message covers roughly the last SAMPLING_INTERVAL ms.
                        int volume = mRecorder.getMaxAmplitude();
                        Message msg = handler.obtainMessage();
                        msg.what = RECORD_AMPLITUDE;
                        msg.arg1 = volume;
                        handler.sendMessage(msg);
                        sleep(SAMPLING_INTERVAL);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "InterruptedException");
                    }catch(IllegalStateException e){
                        Log.e(TAG, "IllegalStateException");
                    }
                }
            }
        }
    }
    /**
     * 接收音量幅度的handler
     */
    private Handler handler = new Handler(){
        // Created when the field is initialised, so the Handler uses the Looper of the thread that
        // first called getInstance, and onMessage runs on that thread.
        @Override
        public void dispatchMessage(Message msg){
            switch(msg.what){
            case RECORD_AMPLITUDE:
                if (mRecordAmplitudeListener != null) {
                    mRecordAmplitudeListener.onMessage(msg.arg1);
                }
                break;
            }
        }
    };
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    @Override
    public void onSensorChanged(SensorEvent event) {
        
        // values[0] is the proximity distance, usually in centimetres; a reading below 1.0
        // switches the mode to MODE_IN_CALL, and any other reading switches it back to
        // MODE_NORMAL.
        float distance = event.values[0];
        if(distance<1.0) {
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        } else {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }
}
