/*
 * Runs recognition end to end through SpeechRecognitionModule against a local IatServer that each
 * test starts and closes. The speech file is made once per class by two external commands. Each
 * test drives the module through fileIdentify or record, then RecordingCallback runs the main
 * looper until the final payload arrives. Most tests compare the final wordStr with the last
 * transcript the server recorded. The rest check stopping, canceling, refusing a second session
 * and failing credentials or audio.
 */
package com.torvotec.speechrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;
import com.torvotec.speechrecognition.example.ExampleHost;
import com.torvotec.speechrecognition.example.FileMicrophone;

import iat.IatServer;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Recognition through the module, as the runtime joins it, against the IAT stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {

    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    private static File speech;

    private IatServer server;
    private Activity activity;
    private SpeechRecognitionModule module;

    @BeforeClass
    public static void makeSpeech() throws Exception {
        speech = speak("please open the door and turn on the light");
    }

    /** Speech made now by espeak-ng, as a 16 kHz 16-bit mono wav by sox. */
    static File speak(String text) throws Exception {
        // voice.wav is the raw output and is overwritten on every call. The final name comes from
        // the text, so "please open the door" gives please_open_the_door.wav and different
        // sentences do not collide.
        File voice = new File(folder.getRoot(), "voice.wav");
        File wav = new File(folder.getRoot(), text.replace(' ', '_') + ".wav");
        run("espeak-ng", "-w", voice.getPath(), text);
        // The raw voice is resampled to 16000 Hz, 1 channel and 16 bits, the format that
        // FileMicrophone and fileIdentify are fed with here.
        run("sox", voice.getPath(), "-r", "16000", "-c", "1", "-b", "16", wav.getPath());
        return wav;
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        // A missing tool or a failing conversion gives a nonzero exit code, which fails the test
        // with the command line as the message.
        assertEquals(String.join(" ", command), 0, process.waitFor());
    }

    /** The stand-in starts inside the test, where Robolectric's security provider is in place. */
    @Before
    public void setUp() throws Exception {
        // These credentials match account(), so only tests that override appId or apiSecret fail
        // the handshake.
        server = new IatServer("app", "key", "secret");
        server.start(0);
        server.trustInThisJvm();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new SpeechRecognitionModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        // host() is read after start, so the module connects to wherever this server listens.
        // createUtility stores the options on the module for the later calls, and its own answer
        // is not checked.
        JSONObject options = SpeechRecognitionModuleTest.account();
        options.put("host", server.host());
        options.put("language", "en_us");
        module.createUtility(options, new RecordingCallback());
    }

    @After
    public void stopStandIn() throws Exception {
        // Closing after each test means the next test's server starts with its own transcript
        // list.
        server.close();
    }

    private RecordingCallback fileIdentify(JSONObject options) {
        RecordingCallback callback = new RecordingCallback();
        module.fileIdentify(options, callback);
        return callback;
    }

    private static JSONObject file(File wav) {
        JSONObject options = new JSONObject();
        options.put("path", wav.getPath());
        return options;
    }

    private static List<String> eventTypes(RecordingCallback callback) {
        return callback.payloads.stream().map(payload -> payload.getString("eventType")).collect(Collectors.toList());
    }

    private void assertCompletedWithLastTranscript(JSONObject end) {
        assertEquals(end.toJSONString(), "onCompleted", end.getString("eventType"));
        assertTrue(end.toJSONString(), end.getBooleanValue("status"));
        // At least one transcript must have been recorded, because the last one is read by index
        // size minus one.
        List<String> transcripts = server.transcripts();
        assertEquals(transcripts.get(transcripts.size() - 1), end.getString("wordStr"));
    }

    @Test
    public void fileIdentifyEndsWithTheTranscriptTheServiceSent() throws Exception {
        RecordingCallback callback = fileIdentify(file(speech));
        assertCompletedWithLastTranscript(callback.await());
        assertFalse(callback.last().getString("wordStr").isEmpty());
        List<String> events = eventTypes(callback);
        // The first payload acknowledges the start of file recognition before any service event
        // arrives.
        assertEquals("startFileRecognize", events.get(0));
        assertTrue(events.toString(), events.indexOf("onBeginOfSpeech") < events.indexOf("onResults"));
    }

    @Test
    public void recordAsksForTheMicrophoneThenRecognizesUntilStopped() throws Exception {
        // The source is set before record, so the AudioRecord the module creates hears the speech
        // file from its start.
        FileMicrophone.play(speech);
        RecordingCallback callback = new RecordingCallback();
        module.record(new JSONObject(), callback);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The user's answer is played as the runtime would deliver it: the permission is granted
        // on the application, then the result with the request's own code goes to the module.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        callback.awaitEvent("onBeginOfSpeech", 10_000);
        // About three seconds of audio reach the service before the session is stopped.
        ExampleHost.runMainLooperFor(3_000);
        RecordingCallback stopped = new RecordingCallback();
        module.stopRecord(stopped);
        // stopRecord answers its own callback during the call, and the recognition callback then
        // ends with onCompleted.
        assertTrue(stopped.last().getBooleanValue("status"));

        assertCompletedWithLastTranscript(callback.await());
        assertFalse(callback.last().getString("wordStr").isEmpty());
        List<String> events = eventTypes(callback);
        assertEquals("startListening", events.get(0));
        assertTrue(events.toString(), events.indexOf("onBeginOfSpeech") < events.indexOf("onVolumeChanged")
                && events.indexOf("onVolumeChanged") < events.indexOf("onResults"));
    }

    @Test
    public void stopRecordDuringFileIdentifyCompletesWithTheAudioSentSoFar() throws Exception {
        // A longer sentence keeps the file running past the one-second wait, so the stop lands
        // mid-file. The second fileIdentify on the same module shows that the stopped session no
        // longer blocks a new one.
        RecordingCallback callback = fileIdentify(file(speak("the quick brown fox jumps over the lazy dog")));
        callback.awaitEvent("onBeginOfSpeech", 10_000);
        ExampleHost.runMainLooperFor(1_000);
        module.stopRecord(new RecordingCallback());
        assertCompletedWithLastTranscript(callback.await());

        RecordingCallback next = fileIdentify(file(speech));
        assertCompletedWithLastTranscript(next.await());
    }

    @Test
    public void cancelRecordSendsOneOnCancelAndNothingAfter() throws Exception {
        RecordingCallback callback = fileIdentify(file(speech));
        callback.awaitEvent("onBeginOfSpeech", 10_000);
        RecordingCallback canceled = new RecordingCallback();
        module.cancelRecord(canceled);
        // cancelRecord answers its own callback at once with eventType cancelRecord. The session's
        // callback gets onCancel only once the looper has run.
        assertEquals("cancelRecord", canceled.last().getString("eventType"));

        ExampleHost.runMainLooperFor(3_000);
        assertEquals("onCancel", callback.last().getString("eventType"));
        // The looper runs for three seconds first, so a late event after onCancel would be caught
        // both here and by the last() check above.
        assertEquals(1, eventTypes(callback).stream().filter("onCancel"::equals).count());
    }

    @Test
    public void aSecondSessionIsRefusedWhileOneRuns() throws Exception {
        // The first session's callback is dropped; only the refusals of the two later calls
        // matter.
        fileIdentify(file(speech));
        RecordingCallback record = new RecordingCallback();
        module.record(new JSONObject(), record);
        // The test expects -5202, given at once, for both kinds of session while the file session
        // is still running.
        assertEquals(-5202, record.last().getIntValue("errCode"));
        assertEquals(-5202, fileIdentify(file(speech)).last().getIntValue("errCode"));
        // Canceling ends the running session before the server is closed in @After.
        module.cancelRecord(new RecordingCallback());
    }

    @Test
    public void dynamicCorrectionFollowsTheReplacementsWithoutDoubling() throws Exception {
        JSONObject options = file(speech);
        options.put("dynamicCorrection", true);
        RecordingCallback callback = fileIdentify(options);
        assertCompletedWithLastTranscript(callback.await());
        // With dynamicCorrection on, at least one payload must carry pgs rpl, and the final text
        // must still equal the server's last transcript.
        assertTrue(callback.payloads.stream().anyMatch(payload -> "rpl".equals(payload.getString("pgs"))));
    }

    @Test
    public void aWrongSecretFailsTheHandshake() throws Exception {
        JSONObject options = file(speech);
        options.put("apiSecret", "wrong-secret");
        RecordingCallback callback = fileIdentify(options);
        JSONObject end = callback.await();
        assertFalse(end.getBooleanValue("status"));
        // A secret that differs from the server's makes the test expect status false and -5304.
        assertEquals(-5304, end.getIntValue("errCode"));
    }

    @Test
    public void aWrongAppIdEndsWithTheServiceCode() throws Exception {
        JSONObject options = file(speech);
        options.put("appId", "other-app");
        RecordingCallback callback = fileIdentify(options);
        JSONObject end = callback.await();
        assertEquals(-5305, end.getIntValue("errCode"));
        // The module reports -5305 and also passes on the server's own code, which must equal
        // IatServer.CODE_APP_ID_MISMATCH.
        assertEquals(IatServer.CODE_APP_ID_MISMATCH, end.getIntValue("xfyunCode"));
    }

    @Test
    public void aWavWithoutAudioEndsWithEmptyAudio() throws Exception {
        File empty = folder.newFile("empty.wav");
        // Only the first 44 bytes of the speech wav are kept, giving a header with no samples
        // after it, and the test expects -5306.
        Files.write(empty.toPath(), Arrays.copyOf(Files.readAllBytes(speech.toPath()), 44));
        RecordingCallback callback = fileIdentify(file(empty));
        assertEquals(-5306, callback.await().getIntValue("errCode"));
    }
}
