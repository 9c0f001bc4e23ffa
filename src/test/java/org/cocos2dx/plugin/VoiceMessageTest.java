/*
 * Tests the voice-message plugin under Robolectric. CustomMediaRecorder is tested for recording,
 * volume, playback and pruning old files. VoiceMessageClient is tested for uploads and downloads
 * against a VoiceServer backed by a fresh temp directory. Results reach the JS side as log lines
 * under the bridge tag, and jsEvent reads them back by event name. Playback completion is driven
 * by advancing the main looper past durations registered with ShadowMediaPlayer.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import standin.Servers;
import standin.VoiceServer;

@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest {
    /**
     * Arbitrary bytes: the media shadows never decode audio, so any content works, and the tests
     * compare stored files against these bytes or their zlib deflate.
     */
    private static final byte[] CLIP = "pretend AAC audio of a voice clip".getBytes(StandardCharsets.UTF_8);

    private VoiceServer server;
    private CustomMediaRecorder recorder;
    /**
     * JUnit 4 builds a new test instance per test method, so each test gets its own client.
     */
    private final VoiceMessageClient client = new VoiceMessageClient();

    @Before
    public void setUp() throws Exception {
        // A new temp directory per test keeps server files such as voice_1.m4a from one test out
        // of another.
        server = new VoiceServer(Files.createTempDirectory("voice-server").toFile());
        recorder = new CustomMediaRecorder(RuntimeEnvironment.getApplication().getFilesDir().getPath());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private File tempClip() {
        // The recorder's temp record file; tests write CLIP here to act as a finished recording.
        return new File(recorder.getFullFileName(CustomMediaRecorder.TEMP_FILE_RECORD));
    }

    /** The event the JS got under this name, once it has arrived. */
    private String jsEvent(String name) {
        // A one-element array because the lambda cannot assign a local. The wait polls until a
        // bridge log starts with the name plus a space, and the payload is the rest, so
        // "fr.voiceMessage.onUploadFileCompletion {...}" gives "{...}".
        String[] found = new String[1];
        Servers.await(() -> ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).stream()
                .filter(log -> log.msg.startsWith(name + " ")).findFirst()
                .map(log -> found[0] = log.msg.substring(name.length() + 1)).isPresent());
        return found[0];
    }

    /** What the device knows of a clip: its duration. */
    private static void deviceKnows(File clip, int durationMs) {
        // The second MediaInfo argument is the preparation delay, so prepare completes at once and
        // completion is due once the looper passes durationMs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** A microphone another app holds: prepare fails, and a recorder that failed stays failed. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        /**
         * Static, so one flag is shared by every shadowed MediaRecorder; each test sets it as it
         * needs.
         */
        static boolean busy;
        private boolean failed;

        @Implementation
        @Override
        protected void prepare() {
            // The |= makes failure sticky per shadow. A recorder that once prepared while busy
            // keeps throwing after busy is cleared, and only a new MediaRecorder starts with
            // failed false.
            failed |= busy;
            if (failed) {
                throw new IllegalStateException("microphone busy");
            }
            super.prepare();
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void recordStopAndRefuseWhileUploading() throws Exception {
        BusyMicrophone.busy = true;
        assertEquals(CustomMediaRecorder.RECORD_ERROR_EXCEPTION, recorder.startAudioRecording(5000, false));
        BusyMicrophone.busy = false;
        assertEquals(CustomMediaRecorder.RECORD_ERROR_SUCCESS, recorder.startAudioRecording(5000, false));
        recorder.stopAudioRecording();

        // Volume is -1 when nothing is recording and at least 0 while recording.
        assertEquals(-1, recorder.getVolumeRecording());
        assertEquals(CustomMediaRecorder.RECORD_ERROR_SUCCESS, recorder.startAudioRecording(5000, false));
        assertTrue(recorder.getVolumeRecording() >= 0);
        assertEquals(1, recorder.stopAudioRecording());
        assertEquals(-1, recorder.getVolumeRecording());

        // A temp clip on disk plus the uploading flag makes start refuse with
        // RECORD_ERROR_IN_UPLOADING. The same call without the flag succeeds.
        Files.write(tempClip().toPath(), CLIP);
        assertEquals(CustomMediaRecorder.RECORD_ERROR_IN_UPLOADING, recorder.startAudioRecording(5000, true));
        assertEquals(CustomMediaRecorder.RECORD_ERROR_SUCCESS, recorder.startAudioRecording(5000, false));
        recorder.stopAudioRecording();
    }

    @Test
    public void uploadStoresDeflatedClipAndRenamesIt() throws Exception {
        Files.write(tempClip().toPath(), CLIP);
        // On success the server stores the deflated bytes as voice_1.m4a, and the client moves the
        // temp clip, inflated back to CLIP, to the recorder's "voice_1" name.
        client.uploadVoiceHttp(server.url(), tempClip().getPath(), "u1", "key", "app", recorder, "g1", "android", "vn");
        assertEquals("{\"success\": true, \"filename\": \"voice_1.m4a\"}", jsEvent("fr.voiceMessage.onUploadFileCompletion"));
        assertArrayEquals(CustomCompress.zlibDeflate(CLIP), Files.readAllBytes(server.file("voice_1.m4a").toPath()));
        assertFalse(tempClip().exists());
        assertArrayEquals(CLIP, Files.readAllBytes(new File(recorder.getFullFileName("voice_1")).toPath()));
        assertFalse(client.checkIsUploading());
    }

    @Test
    public void refusedUploadDeletesTheClip() throws Exception {
        Files.write(tempClip().toPath(), CLIP);
        // An empty user id makes the server refuse; the completion reports false with an empty
        // filename, and the temp clip is still deleted.
        client.uploadVoiceHttp(server.url(), tempClip().getPath(), "", "key", "app", recorder, "g1", "android", "vn");
        assertEquals("{\"success\": false, \"filename\": \"\"}", jsEvent("fr.voiceMessage.onUploadFileCompletion"));
        assertFalse(tempClip().exists());
    }

    @Test
    public void downloadInflatesSavesAndPlays() throws Exception {
        // The server holds deflated bytes, so the file saved by the download must have been
        // inflated to match CLIP.
        Files.write(server.file("clip.m4a").toPath(), CustomCompress.zlibDeflate(CLIP));
        File saved = new File(recorder.getStorageLocation(), "clip.m4a");
        deviceKnows(saved, 1200);
        client.downloadVoiceHttp(server.url(), recorder.getStorageLocation(), "clip.m4a", "u1", recorder, true, "g1", "android", "vn");
        assertEquals("{\"success\": true, \"filename\": \"" + saved.getPath() + "\"}", jsEvent("fr.voiceMessage.onDownloadFileCompletion"));
        assertArrayEquals(CLIP, Files.readAllBytes(saved.toPath()));
        // 1300 ms passes the registered 1200 ms duration, so the completion event fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(saved.getPath(), jsEvent("fr.voiceMessage.onAudioPlayCompletion"));

        File second = new File(recorder.getStorageLocation(), "copy.m4a");
        // No JS event is awaited for this call, so the test polls for the file instead.
        client.downloadVoiceFromURL(server.url() + "?name=clip.m4a", recorder.getStorageLocation(), "copy.m4a", recorder, false);
        Servers.await(second::exists);
        // Clearing the log keeps jsEvent from returning the earlier successful completion.
        ShadowLog.clear();
        client.downloadVoiceHttp(server.url(), recorder.getStorageLocation(), "missing.m4a", "u1", recorder, false, "g1", "android", "vn");
        assertEquals("{\"success\": false, \"filename\": \"\"}", jsEvent("fr.voiceMessage.onDownloadFileCompletion"));
        // The failed download of a missing name leaves the earlier copy intact.
        assertArrayEquals(CLIP, Files.readAllBytes(second.toPath()));

        ShadowLog.clear();
        client.downloadVoiceHttp(server.url(), recorder.getStorageLocation(), "clip.m4a", "", recorder, false, "g1", "android", "vn");
        assertEquals("{\"success\": false, \"filename\": \"\"}", jsEvent("fr.voiceMessage.onDownloadFileCompletion"));
    }

    @Test
    public void playbackReturnsDurationAndReportsCompletion() throws Exception {
        // A record and stop cycle first, so playLastStoredVoice has a last voice to play.
        recorder.startAudioRecording(5000, false);
        recorder.stopAudioRecording();
        Files.write(tempClip().toPath(), CLIP);
        deviceKnows(tempClip(), 800);
        assertEquals(800, recorder.playLastStoredVoice());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(tempClip().getPath(), jsEvent("fr.voiceMessage.onAudioPlayCompletion"));

        File missing = new File(recorder.getStorageLocation(), "gone.m4a");
        // The registered exception makes setDataSource throw, and playAudioFile answers -1.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing.getPath()), new FileNotFoundException(missing.getPath()));
        assertEquals(-1, recorder.playAudioFile(missing.getPath()));

        ShadowLog.clear();
        File first = new File(recorder.getStorageLocation(), "voice_1.m4a");
        File second = new File(recorder.getStorageLocation(), "voice_2.m4a");
        deviceKnows(first, 1600);
        deviceKnows(second, 2400);
        recorder.playAudioFile(first.getPath());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2400, recorder.playAudioFile(second.getPath()));
        // The clear before this block means jsEvent sees only newer completions. Finding the
        // second path also shows that the first clip, replaced 500 ms into its 1600, logged none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(second.getPath(), jsEvent("fr.voiceMessage.onAudioPlayCompletion"));
    }

    @Test
    public void deleteFileBeforeRemovesOnlyOlderFiles() throws Exception {
        File old = new File(recorder.getStorageLocation(), "old.m4a");
        File fresh = new File(recorder.getStorageLocation(), "fresh.m4a");
        Files.write(old.toPath(), CLIP);
        Files.write(fresh.toPath(), CLIP);
        long nowSeconds = System.currentTimeMillis() / 1000;
        // Example: now 1,000,000 s gives old an mtime of 992,800 s against a cutoff of 996,400 s.
        // Fresh keeps its current mtime, so one file is deleted.
        old.setLastModified((nowSeconds - 7200) * 1000);
        assertEquals(1, recorder.deleteFileBefore((int) (nowSeconds - 3600)));
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
