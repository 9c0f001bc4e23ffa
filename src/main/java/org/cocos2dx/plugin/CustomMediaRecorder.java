/*
 * Records short voice messages to a fixed temporary .m4a file in a voices folder under the given
 * data path. It also plays files back with a loudness boost and deletes old files. A recording
 * starts with startAudioRecording and ends with stopAudioRecording, or with the info listener when
 * the maximum duration is reached, which also emits a timeout event. onUploadDone then renames or
 * deletes the temporary file. While that file exists, startAudioRecording refuses to overwrite it
 * when the caller passes isUploading. Results reach script code as custom events queued on the GL
 * thread.
 */
package org.cocos2dx.plugin;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.LoudnessEnhancer;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class CustomMediaRecorder {


    public static final String TAG_VOICE_MESSAGE = "Plugin Voice Message";
    public static final String FILE_VOICE_EXTEND = ".m4a";
    public static final String TEMP_FILE_RECORD = "tmp_record";

    /**
     * startAudioRecording returns SUCCESS, INITIAL_FAILURE, IN_UPLOADING or EXCEPTION from this
     * set.
     */
    public static final int RECORD_ERROR_SUCCESS = 0;
    public static final int RECORD_ERROR_INITIAL_FAILURE = 1;
    public static final int RECORD_ERROR_IN_UPLOADING = 2;
    public static final int RECORD_ERROR_EXCEPTION = 3;
    public static final int RECORD_ERROR_PERMISSION = 4;
    public static final int RECORD_ERROR_PARAMETER = 5;

    private MediaRecorder mediaRecorder;
    private MediaPlayer mediaPlayer;
    private LoudnessEnhancer loudnessEnhancer;
    private String externalDataPath = "";
    private String voiceStoragePath;
    /**
     * Set only by startAudioRecording, always to the temporary file's base name, so
     * playLastStoredVoice replays the temporary recording.
     */
    private String lastFileRecord;
    private String uid;

    public CustomMediaRecorder(String externalDataPath) {
        this.externalDataPath = externalDataPath;
        //voice storage directory
        voiceStoragePath = this.externalDataPath + File.separator + "voices";
        File folder_voice_dir = new File(voiceStoragePath);
        if (!folder_voice_dir.exists()) {
            // mkdirs also creates any missing parent folders of the voices path.
            folder_voice_dir.mkdirs();
        }
    }

    public void prepareAudioSetting() {

    }

    public boolean initializeMediaRecord() {
        boolean success = true;
        if (mediaRecorder == null)
            mediaRecorder = new MediaRecorder();

        try {
            // MediaRecorder requires this order: audio source before output format, and output
            // format before encoder and encoder settings. A call in the wrong state throws
            // IllegalStateException, which is caught below and turned into a false return.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 8000 Hz mono at 12000 bps keeps voice files small.
            mediaRecorder.setAudioSamplingRate(8000);
            mediaRecorder.setAudioEncodingBitRate(12000);
            mediaRecorder.setAudioChannels(1);
            mediaRecorder.setOnInfoListener(infoListener);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    public String getStorageLocation() {
        return voiceStoragePath;
    }

    public int startAudioRecording(int maxDurationMs, boolean isUploading) {
        // Every recording writes the same path, voices/tmp_record.m4a, so a new recording replaces
        // the previous temporary file.
        lastFileRecord = TEMP_FILE_RECORD;
        String intermediateFilePath =
                voiceStoragePath + File.separator + TEMP_FILE_RECORD + FILE_VOICE_EXTEND;
        File file = new File(intermediateFilePath);
        // The guard triggers only when the temporary file exists and the caller passes
        // isUploading, so a file still being uploaded is kept and the method returns 2.
        if(file.exists() && isUploading) {
            Log.e(TAG_VOICE_MESSAGE, "startAudioRecording Error: isUploading");
            return RECORD_ERROR_IN_UPLOADING;
        }

        // stopAudioRecording and a failed start null the recorder, so each recording after the
        // first sets it up again here.
        if(mediaRecorder == null) {
            if (!initializeMediaRecord()) {
                return RECORD_ERROR_INITIAL_FAILURE;
            }
        }

        try {
            // The output file and the maximum duration must be set before prepare(). Reaching the
            // duration later fires infoListener.
            mediaRecorder.setOutputFile(intermediateFilePath);
            mediaRecorder.setMaxDuration(maxDurationMs);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG_VOICE_MESSAGE, "startAudioRecording Error:" + e.getMessage());
            // A failed recorder stays in its error state, so it is released and the next recording
            // sets up a new one.
            mediaRecorder.release();
            mediaRecorder = null;
            return RECORD_ERROR_EXCEPTION;
        }

        return RECORD_ERROR_SUCCESS;
    }

    public int stopAudioRecording() {
        if(mediaRecorder != null) {
            try {
                // stop() throws a RuntimeException when no valid audio was captured, for example
                // when it is called right after start().
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
            } catch (RuntimeException stopException) {
                // stop() failed: delete the incomplete file and release the recorder
                String fileNeedDelete = voiceStoragePath +
                        File.separator + TEMP_FILE_RECORD + FILE_VOICE_EXTEND;
                Log.d(TAG_VOICE_MESSAGE, "delete failed file: " +  new File(fileNeedDelete).delete());
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }

        // Always returns 1, whether or not stop succeeded or a recorder existed.
        return 1;
    }

    public int playLastStoredVoice() {
        String fileNeedPlay = voiceStoragePath +
                File.separator + lastFileRecord + FILE_VOICE_EXTEND;
        return playAudioFile(fileNeedPlay);
    }

    public int playAudioFile(final String filename) {
        // A new player and effect are created on each call; any earlier ones are stopped and
        // released first.
        stopAudioPlay();
        mediaPlayer = new MediaPlayer();
        // When playback ends on its own, the player is released first and script code is told
        // which file finished.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopAudioPlay();
                onPlayCompletion(filename);
            }
        });

        try {
            loudnessEnhancer = new LoudnessEnhancer(mediaPlayer.getAudioSessionId());
            loudnessEnhancer.setTargetGain(1500); // + 15 dB
            loudnessEnhancer.setEnabled(true);

            mediaPlayer.setDataSource(filename);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // Returns -1 when the file cannot be read; on success it returns the clip length in
            // milliseconds, read after prepare().
            return -1; //indicator error
        }

        int durationMillis = mediaPlayer.getDuration();
        mediaPlayer.start();
        return durationMillis;
    }

    //stops the player if it is still playing
    public void mediaPlayerPlaying() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                stopAudioPlay();
            }
        }
    }

    public int stopAudioPlay() {
        if (mediaPlayer != null) {
            // Returns 1 whether or not anything was playing; the effect is released with the
            // player because it is bound to that player's audio session.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (loudnessEnhancer != null) {
            loudnessEnhancer.release();
            loudnessEnhancer = null;
        }
        return 1;
    }

    public void onPlayCompletion(final String filename) {
        // queueEvent runs the dispatch on the GL thread, where the script bridge is called.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.dispatchCustomEvent(
                        "fr.voiceMessage.onAudioPlayCompletion", filename);
            }
        });
    }

    /**
     * Frees the recorder and player; because both fields become null, the next recording or
     * playback builds new ones.
     */
    public void release() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if(mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    //filename just only name of them without .m4a
    public String getFullFileName(String filename) {
        // The name is given without extension, for example "abc" gives voices/abc.m4a.
        return voiceStoragePath + File.separator + filename + FILE_VOICE_EXTEND;
    }

    public int getVolumeRecording() {
        if(mediaRecorder != null) {
            // Returns the peak amplitude since the previous call; -1 means no recorder exists.
            return mediaRecorder.getMaxAmplitude();
        }
        return -1;
    }

    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            // On timeout, script code is notified first and then the recording is stopped, which
            // finalizes the temporary file.
            if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.dispatchCustomEvent(
                                "fr.voiceMessage.onRecorderTimeout", "");
                    }
                });
                stopAudioRecording();
            }
        }
    };

    //------------------
    //for cleaning
    //------------------
    public int deleteFileBefore(int timeSeconds) {
        int garbageFiles = 0;
        File folder = new File(voiceStoragePath);
        File[] listOfFiles;

        if(folder.exists()) {
            listOfFiles = folder.listFiles();
            for(int i = 0; i < listOfFiles.length; i++) {
                File file = listOfFiles[i];
                if(file.isDirectory() == false) {
                    // File times are compared in whole seconds since the epoch, for example a
                    // lastModified of 5999 ms becomes 5, so the file is deleted when timeSeconds
                    // is 6 or more; directories are skipped and the count covers only successful
                    // deletions.
                    long lastModify = file.lastModified() / 1000;
                    if(lastModify < timeSeconds) {
                        if(file.delete()) {
                            garbageFiles++;
                        }
                    }
                }
            }
        }

        return garbageFiles;
    }

    //------------------
    //upload & download
    //------------------
    public void onUploadDone(final String filename, final boolean isSuccess) {
        File tmpFile = new File(voiceStoragePath, TEMP_FILE_RECORD + FILE_VOICE_EXTEND);
        // Unlike getFullFileName, no extension is appended here, so filename must already carry
        // one.
        File newFile = new File(voiceStoragePath, filename);
        Log.d(TAG_VOICE_MESSAGE, "upload done: " + filename);
        // Success keeps the recording under its final name, which also frees the temporary path;
        // failure discards it, so either way the upload guard in startAudioRecording no longer
        // blocks.
        if(isSuccess) {
            if(tmpFile.exists()) {
                tmpFile.renameTo(newFile);
            }
        }
        else {
            if(tmpFile.exists()) {
                tmpFile.delete();
            }
        }

        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {

                String qualIsSuccess =String.valueOf(isSuccess);
                String jsToCall = "fr.voiceMessage.onUploadFileCompletion(\"" + filename + "\"," + qualIsSuccess  + ")";
                Log.d(TAG_VOICE_MESSAGE, "callJS: " + jsToCall);

                // The payload is {"success":true|false,"filename":"..."} with the name inserted
                // unescaped.
                Cocos2dxJavascriptJavaBridge.dispatchCustomEvent("fr.voiceMessage.onUploadFileCompletion",
                        String.format("{\"success\": %b, \"filename\": \"%s\"}", isSuccess, filename));
            }
        });
    }

    public void onDownloadDone(final String fullName, boolean playAfterDownload, final boolean isSuccess) {
        Log.d(TAG_VOICE_MESSAGE, "download done " + fullName);
        // Playback starts on the calling thread before the completion event is queued.
        if(playAfterDownload) {
            playAudioFile(fullName);
        }

        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {

                String qualIsSuccess =String.valueOf(isSuccess);
                String jsToCall = "fr.voiceMessage.onDownloadFileCompletion(\"" + fullName + "\"," + qualIsSuccess  + ")";
                Log.d(TAG_VOICE_MESSAGE, "callJS: " + jsToCall);

                Cocos2dxJavascriptJavaBridge.dispatchCustomEvent("fr.voiceMessage.onDownloadFileCompletion",
                        String.format("{\"success\": %b, \"filename\": \"%s\"}", isSuccess, fullName));
            }
        });

    }
}
