/*
 * Tests module methods that answer without a recognition service: configuration and locale
 * reporting, the microphone permission flow through the Activity result, argument checks, and the
 * record HUD dialog. Each test builds a fresh Activity and hands it to the module through
 * UniSDKInstance, as the runtime does. The answer helper calls a method and requires the final
 * payload to arrive before the call returns.
 */
package com.torvotec.speechrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The module's jobs that need no recognition service, on an Activity handed in as the runtime does. */
@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionModuleTest {

    /**
     * This is a per-test folder, so the files each test creates are removed after that test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<Activity> controller;
    private SpeechRecognitionModule module;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        module = new SpeechRecognitionModule();
        module.mUniSDKInstance = new UniSDKInstance(controller.get());
    }

    /**
     * RecognitionTest uses these values too, and they equal the credentials its local IatServer is
     * built with.
     */
    static JSONObject account() {
        JSONObject options = new JSONObject();
        options.put("appId", "app");
        options.put("apiKey", "key");
        options.put("apiSecret", "secret");
        return options;
    }

    /**
     * finished is set only by invoke, not by invokeAndKeepAlive, so this asserts that the method
     * gave its final answer synchronously.
     */
    private static JSONObject answer(Consumer<RecordingCallback> call) {
        RecordingCallback callback = new RecordingCallback();
        call.accept(callback);
        assertTrue("answered", callback.finished);
        return callback.last();
    }

    @Test
    public void createUtilityReportsConfigurationAndLocale() {
        JSONObject partial = new JSONObject();
        partial.put("appId", "app");
        // With only appId set, configReady is false.
        assertFalse(answer(c -> module.createUtility(partial, c)).getBooleanValue("configReady"));

        JSONObject full = account();
        full.put("locale", "zh-HK");
        JSONObject ready = answer(c -> module.createUtility(full, c));
        assertTrue(ready.getBooleanValue("configReady"));
        // Locale zh-HK is reported as language zh_cn with accent cantonese.
        assertEquals("zh_cn", ready.getString("language"));
        assertEquals("cantonese", ready.getString("accent"));

        JSONObject english = new JSONObject();
        english.put("locale", "en-US");
        JSONObject reported = answer(c -> module.createUtility(english, c));
        assertEquals("en_us", reported.getString("language"));
        // en-US maps to en_us with no accent. configReady stays true although this call passes
        // only a locale, because the keys from the previous call are kept on the module.
        assertNull(reported.get("accent"));
        assertTrue("defaults are kept", reported.getBooleanValue("configReady"));
    }

    @Test
    public void checkPermissionReportsMicrophoneAndConfiguration() {
        // Before createUtility and without a grant, the microphone status is notDetermined and
        // both flags are false.
        JSONObject before = answer(module::checkPermission);
        assertEquals("notDetermined", before.getString("recordStatus"));
        assertFalse(before.getBooleanValue("configReady"));
        assertFalse(before.getBooleanValue("authorized"));

        answer(c -> module.createUtility(account(), c));
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        JSONObject after = answer(module::checkPermission);
        assertEquals("authorized", after.getString("recordStatus"));
        // authorized turns true only after both a configuration and the RECORD_AUDIO grant are in
        // place.
        assertEquals("configured", after.getString("speechStatus"));
        assertTrue(after.getBooleanValue("authorized"));
    }

    private JSONObject requestPermissionAnswered(int grantResult) {
        RecordingCallback callback = new RecordingCallback();
        module.requestPermission(callback);
        // requestPermission must not answer until the Activity's result is forwarded, which is why
        // finished is checked before and after.
        assertFalse(callback.finished);
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // The result is forwarded with the request's own code; the grant value is the only thing
        // that changes between the two callers.
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grantResult});
        assertTrue(callback.finished);
        return callback.last();
    }

    @Test
    public void requestPermissionGrantedThroughTheActivityResult() {
        // createUtility runs first, so the granted case can report authorized true. The denied
        // case skips it, and authorized is false either way.
        answer(c -> module.createUtility(account(), c));
        JSONObject granted = requestPermissionAnswered(PackageManager.PERMISSION_GRANTED);
        assertEquals("authorized", granted.getString("recordStatus"));
        assertTrue(granted.getBooleanValue("microphoneAuthorized"));
        assertTrue(granted.getBooleanValue("authorized"));
    }

    @Test
    public void requestPermissionDeniedThroughTheActivityResult() {
        JSONObject denied = requestPermissionAnswered(PackageManager.PERMISSION_DENIED);
        assertEquals("denied", denied.getString("recordStatus"));
        assertFalse(denied.getBooleanValue("microphoneAuthorized"));
        assertFalse(denied.getBooleanValue("authorized"));
    }

    @Test
    public void recordWithoutPermissionAsksFirstAndFailsWhenDenied() {
        RecordingCallback callback = new RecordingCallback();
        module.record(account(), callback);
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // Without the permission, record asks first and gives no answer until the result arrives.
        // A denial then ends it with -5203.
        assertFalse(callback.finished);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(-5203, callback.last().getIntValue("errCode"));
    }

    @Test
    public void recognitionIsRefusedWhenAKeyIsMissing() throws Exception {
        JSONObject options = account();
        options.remove("apiSecret");
        // The file exists, so the missing apiSecret is the only fault, and both record and
        // fileIdentify answer at once with -5204. For record, that answer comes without a
        // permission prompt.
        options.put("path", folder.newFile("a.wav").getPath());
        assertEquals(-5204, answer(c -> module.record(options, c)).getIntValue("errCode"));
        assertEquals(-5204, answer(c -> module.fileIdentify(options, c)).getIntValue("errCode"));
    }

    @Test
    public void fileIdentifyRefusesAMissingOrUnsupportedFile() throws Exception {
        answer(c -> module.createUtility(account(), c));
        // createUtility runs first, so the keys are present and only the file is at fault. With no
        // path key, the answer has status false and -5205.
        JSONObject noPath = answer(c -> module.fileIdentify(new JSONObject(), c));
        assertFalse(noPath.getBooleanValue("status"));
        assertEquals(-5205, noPath.getIntValue("errCode"));

        JSONObject missing = new JSONObject();
        missing.put("audioPath", new File(folder.getRoot(), "gone.pcm").getPath());
        // The test uses the key audioPath for a file that does not exist and expects -5205.
        assertEquals(-5205, answer(c -> module.fileIdentify(missing, c)).getIntValue("errCode"));

        JSONObject mp3 = new JSONObject();
        mp3.put("filePath", folder.newFile("speech.mp3").getPath());
        // The file exists under filePath but has an mp3 extension, and the test expects -5206.
        assertEquals(-5206, answer(c -> module.fileIdentify(mp3, c)).getIntValue("errCode"));
    }

    private static TextView findText(View view, String text) {
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The first match is returned, cast to TextView, or null when no view matches the text.
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    @Test
    public void hudShowsItsTitleAndHides() {
        JSONObject options = new JSONObject();
        options.put("title", "Speak now");
        assertTrue(answer(c -> module.addRecordHUD(options, c)).getBooleanValue("status"));
        assertTrue(answer(module::showRecordHUD).getBooleanValue("status"));
        // getLatestDialog is the dialog that showRecordHUD just showed, and hideRecordHUD must
        // hide that same dialog.
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());
        assertNotNull(findText(hud.getWindow().getDecorView(), "Speak now"));

        answer(module::hideRecordHUD);
        assertFalse(hud.isShowing());
    }

    @Test
    public void activityDestroyDismissesTheHud() {
        answer(c -> module.addRecordHUD(new JSONObject(), c));
        answer(module::showRecordHUD);
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());
        // onActivityDestroy alone, without hideRecordHUD, must leave the dialog no longer showing.
        module.onActivityDestroy();
        assertFalse(hud.isShowing());
    }
}
