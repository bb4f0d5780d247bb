package com.torvotec.speechrecognition;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class SpeechRecognitionModule extends UniModule {

    /**
     * Host and path of the recognition endpoint; resolveHost and resolvePath fall back to these
     * when options carry none, and destroyActiveSession restores them after each session.
     */
    private static final String DEFAULT_HOST = "iat-api.xfyun.cn";
    private static final String DEFAULT_PATH = "/v2/iat";
    private static final String DEFAULT_DOMAIN = "iat";
    private static final String DEFAULT_LANGUAGE = "zh_cn";
    private static final String DEFAULT_ACCENT = "mandarin";
    /**
     * Sent as data.encoding on every audio frame and on the final frame, alongside the audio/L16
     * format string built by currentAudioFormat.
     */
    private static final String DEFAULT_ENCODING = "raw";
    /**
     * Only 8000 and 16000 are ever used as rates: resolveSampleRate and readWavSampleRate turn any
     * other value into this one.
     */
    private static final int DEFAULT_SAMPLE_RATE = 16000;
    /**
     * vad_eos business parameter sent when the options give neither vad_eos nor vadEos.
     */
    private static final int DEFAULT_VAD_EOS = 1800;
    /**
     * Sleep between file frames; it equals the 40 ms of audio that resolveFrameBytes packs into
     * one frame, so files stream at about real-time speed.
     */
    private static final long FRAME_INTERVAL_MS = 40L;
    /**
     * Minimum gap between onVolumeChanged events; emitVolumeFromPcm drops chunks that arrive
     * sooner than this after the last emitted one.
     */
    private static final long MIN_VOLUME_INTERVAL_MS = 120L;
    /**
     * Upper bound of the reported volume; SpeechHudDialog.updateVolume divides by 6, so 30 lights
     * all five bars.
     */
    private static final int MAX_VOLUME = 30;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 61231;

    /**
     * Values of currentSessionMode: nothing running, microphone capture, or file streaming.
     */
    private static final int SESSION_MODE_NONE = 0;
    private static final int SESSION_MODE_RECORD = 1;
    private static final int SESSION_MODE_FILE = 2;

    /**
     * Error codes returned to JS as errCode inside errorPayload results.
     */
    private static final int ERROR_SESSION_RUNNING = -5202;
    private static final int ERROR_PERMISSION_DENIED = -5203;
    private static final int ERROR_CONFIG_MISSING = -5204;
    private static final int ERROR_FILE_NOT_FOUND = -5205;
    private static final int ERROR_FILE_UNSUPPORTED = -5206;
    private static final int ERROR_SIGN_URL_FAILED = -5207;

    /**
     * Codes raised from a running session through emitTerminalError, which delivers them as an
     * onCompleted event with status false.
     */
    private static final int ERROR_AUDIO_INIT_FAILED = -5301;
    private static final int ERROR_SOCKET_SEND_FAILED = -5303;
    private static final int ERROR_SOCKET_FAILED = -5304;
    private static final int ERROR_XFYUN_FAILED = -5305;
    private static final int ERROR_EMPTY_AUDIO = -5306;
    private static final int ERROR_SOCKET_CLOSED = -5307;

    /**
     * Used to post callbacks and HUD updates to the main looper when they are raised on the sender
     * thread or an OkHttp listener thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards the session fields written by openWebApiSession and destroyActiveSession and the
     * segment map; listener and loop code on other threads takes it before swapping or clearing
     * them.
     */
    private final Object sessionLock = new Object();
    /**
     * Transcript pieces keyed by the result sn; the TreeMap keeps keys sorted, so joining the
     * values yields the text in sn order, and replace results remove ranges of keys.
     */
    private final TreeMap<Integer, String> resultSegments = new TreeMap<>();
    /**
     * Options saved by createUtility; each call adds or overwrites keys and none are ever removed,
     * and mergeWithDefaultOptions lays per-call options on top of them.
     */
    private final JSONObject defaultOptions = new JSONObject();

    /**
     * Created by addRecordHUD; while it is null every HUD update is skipped.
     */
    private SpeechHudDialog hudDialog;
    /**
     * Callback of a plain requestPermission call waiting for the system result; while set, another
     * permission request or a record that needs one is refused.
     */
    private UniJSCallback permissionCallback;
    /**
     * Set when record had to ask for the microphone first; onRequestPermissionsResult starts the
     * session with pendingRecordOptions once permission is granted.
     */
    private UniJSCallback pendingRecordCallback;
    /**
     * Keep-alive callback of the running session; cleared after the terminal event and by
     * destroyActiveSession.
     */
    private UniJSCallback recognitionCallback;
    private JSONObject pendingRecordOptions;

    private JSONObject activeOptions;
    private RecognitionFileSource activeFileSource;
    private WebSocket webSocket;
    private AudioRecord audioRecord;
    private Thread senderThread;
    private OkHttpClient okHttpClient;

    /**
     * Title shown on the HUD; createUtility or addRecordHUD replace it with a title or hudTitle
     * option.
     */
    private String pendingHudTitle = "请开始说话";
    private String lastTranscript = "";
    private String currentSid = "";
    private String currentHost = DEFAULT_HOST;
    private String currentPath = DEFAULT_PATH;
    private int currentSampleRate = DEFAULT_SAMPLE_RATE;
    /**
     * Byte size of one 40 ms frame for the current sample rate, 1280 at 16000 Hz.
     */
    private int currentFrameBytes = resolveFrameBytes(DEFAULT_SAMPLE_RATE);
    /**
     * 0 until the first frame is sent, then 1; it is the data.status of the next audio frame, and
     * a status 0 frame also carries the common and business blocks.
     */
    private int currentFrameStatus = 0;
    private int currentSessionMode = SESSION_MODE_NONE;
    /**
     * Grows by one for every opened session and is never reset, so a new session does not reuse
     * the number of the one before it; activeSessionId is 0 while nothing runs.
     */
    private int sessionCounter = 0;
    private int activeSessionId = 0;
    private long lastVolumeEmitTime = 0L;

    /**
     * Shared between the JS thread, the sender thread and OkHttp threads, hence volatile; a cancel
     * ends streaming with no final frame, while a stop lets the loop send the final frame.
     */
    private volatile boolean cancelRequested = false;
    private volatile boolean stopRequested = false;
    private volatile boolean finalFrameSent = false;
    /**
     * Set by the first ending of a session; emitCompleted, emitTerminalError, onClosed and
     * cancelRecord check it so JS sees only one ending.
     */
    private volatile boolean terminalEventSent = false;
    private volatile boolean didEmitBeginSpeech = false;

    @UniJSMethod(uiThread = true)
    public void createUtility(JSONObject options, final UniJSCallback callback) {
        // Options are stored before the config below is read, so the payload reflects keys from
        // this call and every earlier one.
        if (options != null) {
            defaultOptions.putAll(options);
            String hudTitle = stringForKeys(options, null, "title", "hudTitle");
            if (!TextUtils.isEmpty(hudTitle)) {
                pendingHudTitle = hudTitle;
            }
        }

        // The payload reports only whether each credential is set, never its value; configReady
        // needs all three of appId, apiKey and apiSecret.
        JSONObject config = mergeWithDefaultOptions(null);
        String language = resolveLanguage(config);
        JSONObject payload = new JSONObject();
        payload.put("status", true);
        payload.put("eventType", "createUtility");
        payload.put("engine", "iflytek-webapi");
        payload.put("host", resolveHost(config));
        payload.put("path", resolvePath(config));
        payload.put("language", language);
        payload.put("accent", resolveAccent(config, language));
        payload.put("supportsFileIdentify", Boolean.TRUE);
        payload.put("configReady", hasRequiredConfiguration(config));
        payload.put("appIdConfigured", !TextUtils.isEmpty(resolveAppId(config)));
        payload.put("apiKeyConfigured", !TextUtils.isEmpty(resolveApiKey(config)));
        payload.put("apiSecretConfigured", !TextUtils.isEmpty(resolveApiSecret(config)));
        emitCallback(callback, payload, false);
    }

    @UniJSMethod(uiThread = true)
    public void checkPermission(final UniJSCallback callback) {
        // Reads the current state only and never shows a prompt.
        emitCallback(callback, permissionPayload("checkPermission"), false);
    }

    @UniJSMethod(uiThread = true)
    public void requestPermission(final UniJSCallback callback) {
        // Already granted: the answer comes at once without a prompt, but authorized still needs
        // configReady, so a granted microphone with missing credentials reports false.
        if (hasRecordPermission()) {
            JSONObject payload = permissionPayload("requestPermission");
            payload.put("recordStatus", "authorized");
            payload.put("microphoneAuthorized", Boolean.TRUE);
            payload.put("authorized", payload.getBooleanValue("configReady"));
            emitCallback(callback, payload, false);
            return;
        }

        Activity activity = requireActivity(callback, "requestPermission");
        if (activity == null) {
            return;
        }

        // Only one system request at a time: a pending requestPermission or record prompt makes
        // this call fail with ERROR_PERMISSION_DENIED instead of replacing the stored callback.
        if (permissionCallback != null || pendingRecordCallback != null) {
            emitCallback(callback, errorPayload("requestPermission", ERROR_PERMISSION_DENIED, "permission request is already running"), false);
            return;
        }

        // The callback is answered later, in onRequestPermissionsResult.
        permissionCallback = callback;
        activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
    }

    @UniJSMethod(uiThread = true)
    public void record(JSONObject options, final UniJSCallback callback) {
        // Refuses while a session number is active, a mode is set, or the previous session still
        // holds its callback.
        if (isSessionRunning()) {
            emitCallback(callback, errorPayload("record", ERROR_SESSION_RUNNING, "recognition session is already running"), false);
            return;
        }

        // Per-call options override the createUtility defaults; this merged object is what the
        // session and its first frame use.
        JSONObject config = mergeWithDefaultOptions(options);
        if (!hasRequiredConfiguration(config)) {
            emitCallback(callback, errorPayload("record", ERROR_CONFIG_MISSING, "appId, apiKey and apiSecret are required"), false);
            return;
        }

        // With permission the session opens directly; otherwise the merged config waits in
        // pendingRecordOptions until the prompt returns.
        if (hasRecordPermission()) {
            startLiveRecognition(config, callback);
            return;
        }

        Activity activity = requireActivity(callback, "record");
        if (activity == null) {
            return;
        }

        if (permissionCallback != null || pendingRecordCallback != null) {
            emitCallback(callback, errorPayload("record", ERROR_PERMISSION_DENIED, "permission request is already running"), false);
            return;
        }

        pendingRecordOptions = config;
        pendingRecordCallback = callback;
        activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
    }

    @UniJSMethod(uiThread = true)
    public void stopRecord(final UniJSCallback callback) {
        // Only asks the streaming loop to finish; the final frame and the onCompleted event come
        // later through the record or fileIdentify callback, and this call reports success even
        // when no session runs.
        requestStopStreaming();
        JSONObject payload = new JSONObject();
        payload.put("status", true);
        payload.put("eventType", "stopRecord");
        emitCallback(callback, payload, false);
    }

    @UniJSMethod(uiThread = true)
    public void cancelRecord(final UniJSCallback callback) {
        int sessionId;
        // onCancel goes to the session callback before teardown, and setting terminalEventSent
        // keeps a later completion or error from the socket or loop from following it.
        synchronized (sessionLock) {
            sessionId = activeSessionId;
            if (sessionId != 0 && !terminalEventSent) {
                terminalEventSent = true;
                JSONObject canceled = new JSONObject();
                canceled.put("status", true);
                canceled.put("eventType", "onCancel");
                canceled.put("wordStr", lastTranscript == null ? "" : lastTranscript);
                emitRecognitionPayload(canceled, false);
            }
            // Set even with no session; in that case it stays set until the next openWebApiSession
            // resets it.
            cancelRequested = true;
        }

        // The socket is cancelled instead of waiting for the service's last result.
        destroyActiveSession(sessionId, true);
        JSONObject payload = new JSONObject();
        payload.put("status", true);
        payload.put("eventType", "cancelRecord");
        emitCallback(callback, payload, false);
    }

    @UniJSMethod(uiThread = true)
    public void fileIdentify(JSONObject options, final UniJSCallback callback) {
        if (isSessionRunning()) {
            emitCallback(callback, errorPayload("fileIdentify", ERROR_SESSION_RUNNING, "recognition session is already running"), false);
            return;
        }

        JSONObject config = mergeWithDefaultOptions(options);
        if (!hasRequiredConfiguration(config)) {
            emitCallback(callback, errorPayload("fileIdentify", ERROR_CONFIG_MISSING, "appId, apiKey and apiSecret are required"), false);
            return;
        }

        // resolveRecognitionFileSource reports problems as IllegalArgumentException and the
        // message text picks the code: a message mentioning pcm or wav maps to
        // ERROR_FILE_UNSUPPORTED, while an empty, invalid or missing path maps to
        // ERROR_FILE_NOT_FOUND.
        try {
            RecognitionFileSource source = resolveRecognitionFileSource(config);
            startFileRecognition(config, callback, source);
        } catch (IllegalArgumentException error) {
            emitCallback(callback, errorPayload("fileIdentify",
                    error.getMessage() != null && error.getMessage().contains("pcm or wav") ? ERROR_FILE_UNSUPPORTED : ERROR_FILE_NOT_FOUND,
                    error.getMessage()), false);
        }
    }

    @UniJSMethod(uiThread = true)
    public void addRecordHUD(JSONObject options, final UniJSCallback callback) {
        Activity activity = requireActivity(callback, "addRecordHUD");
        if (activity == null) {
            return;
        }

        // The dialog is built once, on the first Activity seen; later calls dismiss and reuse it,
        // so it has to be shown again with showRecordHUD.
        if (hudDialog == null) {
            hudDialog = new SpeechHudDialog(activity);
        } else {
            hudDialog.dismissSafely();
        }

        String title = stringForKeys(options, null, "title", "hudTitle");
        if (!TextUtils.isEmpty(title)) {
            pendingHudTitle = title;
        }

        // Resets the HUD to the current title, an empty transcript and no lit bars.
        hudDialog.updateTitle(pendingHudTitle);
        hudDialog.updateSubtitle("");
        hudDialog.updateVolume(0);

        JSONObject payload = new JSONObject();
        payload.put("status", true);
        payload.put("eventType", "addRecordHUD");
        emitCallback(callback, payload, false);
    }

    @UniJSMethod(uiThread = true)
    public void showRecordHUD(final UniJSCallback callback) {
        Activity activity = requireActivity(callback, "showRecordHUD");
        if (activity == null) {
            return;
        }

        // Without an earlier addRecordHUD nothing is shown, yet success is still reported.
        if (hudDialog != null) {
            hudDialog.showSafely(activity);
        }

        JSONObject payload = new JSONObject();
        payload.put("status", true);
        payload.put("eventType", "showRecordHUD");
        emitCallback(callback, payload, false);
    }

    @UniJSMethod(uiThread = true)
    public void hideRecordHUD(final UniJSCallback callback) {
        dismissHud();
        JSONObject payload = new JSONObject();
        payload.put("status", true);
        payload.put("eventType", "hideRecordHUD");
        emitCallback(callback, payload, false);
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Drops any waiting permission callbacks, tears down the session with its socket
        // cancelled, and closes the HUD along with the Activity.
        clearPendingPermissionState();
        destroyActiveSession(activeSessionId, true);
        dismissHud();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_RECORD_AUDIO_PERMISSION) {
            return;
        }

        // Only the first result is read, since exactly one permission is requested.
        boolean granted = grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // The callbacks are copied out and the pending state cleared before answering, so a record
        // started below, or a new request from JS, is not blocked by the old entries.
        UniJSCallback permissionResultCallback = permissionCallback;
        UniJSCallback pendingRecordResultCallback = pendingRecordCallback;
        JSONObject pendingRecordResultOptions = pendingRecordOptions;
        clearPendingPermissionState();

        if (permissionResultCallback != null) {
            JSONObject payload = permissionPayload("requestPermission");
            payload.put("recordStatus", granted ? "authorized" : "denied");
            payload.put("microphoneAuthorized", granted);
            // As in requestPermission, authorized needs both the microphone and the credentials.
            payload.put("authorized", granted && payload.getBooleanValue("configReady"));
            emitCallback(permissionResultCallback, payload, false);
        }

        if (pendingRecordResultCallback != null) {
            if (!granted) {
                emitCallback(pendingRecordResultCallback,
                        errorPayload("record", ERROR_PERMISSION_DENIED, "microphone permission denied"), false);
                return;
            }
            // Starts with the config merged when record was called, not with the defaults as they
            // stand now.
            startLiveRecognition(pendingRecordResultOptions, pendingRecordResultCallback);
        }
    }

    private void clearPendingPermissionState() {
        permissionCallback = null;
        pendingRecordCallback = null;
        pendingRecordOptions = null;
    }

    private void startLiveRecognition(JSONObject options, UniJSCallback callback) {
        openWebApiSession(options, callback, SESSION_MODE_RECORD, null);
    }

    private void startFileRecognition(JSONObject options, UniJSCallback callback, RecognitionFileSource fileSource) {
        openWebApiSession(options, callback, SESSION_MODE_FILE, fileSource);
    }

    private void openWebApiSession(JSONObject options, UniJSCallback callback, int sessionMode, RecognitionFileSource fileSource) {
        String url;
        // Signing runs before any session state changes, so a failure here leaves the idle state
        // untouched and answers the caller with ERROR_SIGN_URL_FAILED.
        try {
            url = buildWebSocketUrl(options);
        } catch (Exception error) {
            emitCallback(callback, errorPayload(sessionMode == SESSION_MODE_FILE ? "fileIdentify" : "record",
                    ERROR_SIGN_URL_FAILED, error.getMessage()), false);
            return;
        }

        final int sessionId;
        synchronized (sessionLock) {
            // The listener below captures this sessionId; each callback compares it with
            // activeSessionId, so events from a replaced or destroyed session are dropped.
            sessionCounter += 1;
            sessionId = sessionCounter;
            activeSessionId = sessionId;
            // A shallow copy of the options, so later changes to the caller's object do not reach
            // the running session.
            activeOptions = new JSONObject();
            if (options != null) {
                activeOptions.putAll(options);
            }
            activeFileSource = fileSource;
            recognitionCallback = callback;
            currentSessionMode = sessionMode;
            currentHost = resolveHost(options);
            currentPath = resolvePath(options);
            // A file session takes the rate found by resolveRecognitionFileSource, a live session
            // the rate option.
            currentSampleRate = fileSource != null ? fileSource.sampleRate : resolveSampleRate(options);
            currentFrameBytes = resolveFrameBytes(currentSampleRate);
            // Every per-session flag and the transcript restart here; destroyActiveSession applies
            // the same resets on teardown.
            currentFrameStatus = 0;
            cancelRequested = false;
            stopRequested = false;
            finalFrameSent = false;
            terminalEventSent = false;
            didEmitBeginSpeech = false;
            lastVolumeEmitTime = 0L;
            lastTranscript = "";
            currentSid = "";
            resultSegments.clear();
            resetHudState();
        }

        Request request = new Request.Builder()
                .url(url)
                .build();

        WebSocketListener listener = new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                // If the session was destroyed or replaced while connecting, the late socket is
                // cancelled and never adopted.
                synchronized (sessionLock) {
                    if (!isActiveSession(sessionId)) {
                        socket.cancel();
                        return;
                    }
                    webSocket = socket;
                }

                JSONObject readyPayload = new JSONObject();
                readyPayload.put("status", true);
                // The ready event tells JS which mode started; for a file it also carries the
                // resolved absolute path.
                readyPayload.put("eventType", currentSessionMode == SESSION_MODE_FILE ? "startFileRecognize" : "startListening");
                readyPayload.put("engine", "iflytek-webapi");
                readyPayload.put("host", currentHost);
                readyPayload.put("language", resolveLanguage(activeOptions));
                if (activeFileSource != null && activeFileSource.file != null) {
                    readyPayload.put("path", activeFileSource.file.getAbsolutePath());
                }
                emitRecognitionPayload(readyPayload, true);

                // startAudioStreaming opens the recorder on this listener thread before handing
                // the read loop to its own thread; startFileStreaming only starts the thread.
                if (currentSessionMode == SESSION_MODE_FILE) {
                    startFileStreaming(sessionId, activeOptions, activeFileSource);
                } else {
                    startAudioStreaming(sessionId, activeOptions);
                }
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                handleWebSocketMessage(sessionId, text);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                // A close with no ending sent yet is reported here: with some text received it
                // counts as completion, otherwise as ERROR_SOCKET_CLOSED.
                if (!isActiveSession(sessionId)) {
                    return;
                }
                if (!cancelRequested && !terminalEventSent) {
                    if (!TextUtils.isEmpty(lastTranscript)) {
                        emitCompleted(sessionId);
                    } else {
                        emitTerminalError(sessionId, ERROR_SOCKET_CLOSED, Integer.MIN_VALUE, "speech connection closed unexpectedly");
                    }
                }
                // The socket has already closed, so it is not cancelled again.
                destroyActiveSession(sessionId, false);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                if (!isActiveSession(sessionId)) {
                    return;
                }
                // A failure that follows a cancel is torn down without an error event.
                if (cancelRequested) {
                    destroyActiveSession(sessionId, true);
                    return;
                }
                emitTerminalError(sessionId, ERROR_SOCKET_FAILED, Integer.MIN_VALUE, t.getMessage());
                destroyActiveSession(sessionId, true);
            }
        };

        getOkHttpClient().newWebSocket(request, listener);
    }

    private void startAudioStreaming(final int sessionId, final JSONObject options) {
        final int sampleRate = currentSampleRate;
        // A non-positive minimum buffer size means the device rejects this rate and format
        // combination.
        int minBufferSize = AudioRecord.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        );
        if (minBufferSize <= 0) {
            emitTerminalError(sessionId, ERROR_AUDIO_INIT_FAILED, Integer.MIN_VALUE, "failed to initialize AudioRecord");
            destroyActiveSession(sessionId, true);
            return;
        }

        // Twice the device minimum, but never smaller than one frame; at 16000 Hz a frame is 1280
        // bytes.
        final int recorderBufferSize = Math.max(minBufferSize * 2, currentFrameBytes);
        final AudioRecord localAudioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                recorderBufferSize
        );

        // A recorder that failed to initialize still has to be released.
        if (localAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            releaseAudioRecord(localAudioRecord);
            emitTerminalError(sessionId, ERROR_AUDIO_INIT_FAILED, Integer.MIN_VALUE, "AudioRecord is unavailable");
            destroyActiveSession(sessionId, true);
            return;
        }

        try {
            localAudioRecord.startRecording();
        } catch (Throwable error) {
            releaseAudioRecord(localAudioRecord);
            emitTerminalError(sessionId, ERROR_AUDIO_INIT_FAILED, Integer.MIN_VALUE, error.getMessage());
            destroyActiveSession(sessionId, true);
            return;
        }

        // Checked again after the setup, since the session may have been cancelled meanwhile; the
        // recorder is then released here because destroyActiveSession never saw it.
        synchronized (sessionLock) {
            if (!isActiveSession(sessionId)) {
                releaseAudioRecord(localAudioRecord);
                return;
            }
            audioRecord = localAudioRecord;
        }

        // The blocking read loop runs on its own thread so the listener thread is not held by it.
        Thread localThread = new Thread(() -> runMicrophoneLoop(sessionId, options, localAudioRecord), "iflytek-iat-record");
        // Stored so destroyActiveSession and requestStopStreaming can reach it.
        synchronized (sessionLock) {
            senderThread = localThread;
        }
        localThread.start();
    }

    private void runMicrophoneLoop(int sessionId, JSONObject options, AudioRecord localAudioRecord) {
        // Each read asks for at least 2048 bytes, which is more than one frame at both supported
        // rates; 2048 bytes are 1024 samples, 64 ms at 16000 Hz or 128 ms at 8000 Hz.
        byte[] buffer = new byte[Math.max(currentFrameBytes, 2048)];
        boolean sentAudio = false;
        try {
            while (isActiveSession(sessionId) && !cancelRequested) {
                int readCount = localAudioRecord.read(buffer, 0, buffer.length);
                // After requestStopStreaming stops the recorder, a non-positive count just ends
                // capture; without a stop it counts as a capture failure.
                if (readCount <= 0) {
                    if (!stopRequested) {
                        emitTerminalError(sessionId, ERROR_AUDIO_INIT_FAILED, Integer.MIN_VALUE, "failed to read microphone audio");
                        destroyActiveSession(sessionId, true);
                    }
                    break;
                }

                // A copy sized to the bytes actually read, since the buffer is reused on the next
                // read.
                byte[] chunk = Arrays.copyOf(buffer, readCount);
                emitBeginOfSpeechIfNeeded(sessionId);
                emitVolumeFromPcm(sessionId, chunk);
                // A false result means the session is gone or sending failed, and sendAudioFrame
                // has already reported and torn down any failure, so the loop just leaves.
                if (!sendAudioFrame(sessionId, chunk, currentFrameStatus, options)) {
                    return;
                }
                currentFrameStatus = 1;
                sentAudio = true;

                // The chunk read just before a stop is still sent; the loop then moves on to the
                // final frame.
                if (stopRequested) {
                    break;
                }
            }

            // A cancel or teardown ends the loop without a final frame.
            if (!isActiveSession(sessionId) || cancelRequested) {
                return;
            }

            // A stop before any audio was read is reported as ERROR_EMPTY_AUDIO instead of sending
            // a bare final frame.
            if (!sentAudio || currentFrameStatus == 0) {
                emitTerminalError(sessionId, ERROR_EMPTY_AUDIO, Integer.MIN_VALUE, "no audio data captured");
                destroyActiveSession(sessionId, true);
                return;
            }

            sendFinalFrame(sessionId);
        } catch (Throwable error) {
            // An interrupt coming from stop, cancel or teardown is expected and stays silent; an
            // unexpected interrupt or any other failure produces an error event.
            if (!(error instanceof InterruptedException)) {
                emitTerminalError(sessionId, ERROR_SOCKET_FAILED, Integer.MIN_VALUE, error.getMessage());
                destroyActiveSession(sessionId, true);
                return;
            }
            Thread.currentThread().interrupt();
            if (isActiveSession(sessionId) && !cancelRequested && !stopRequested) {
                emitTerminalError(sessionId, ERROR_SOCKET_FAILED, Integer.MIN_VALUE, "audio streaming interrupted unexpectedly");
                destroyActiveSession(sessionId, true);
            }
        } finally {
            // Runs on every exit; releaseAudioRecord swallows failures from a recorder that
            // teardown has already released.
            releaseAudioRecord(localAudioRecord);
        }
    }


    private void startFileStreaming(final int sessionId, final JSONObject options, final RecognitionFileSource fileSource) {
        Thread localThread = new Thread(() -> runFileLoop(sessionId, options, fileSource), "iflytek-iat-file");
        synchronized (sessionLock) {
            senderThread = localThread;
        }
        localThread.start();
    }

    private void runFileLoop(int sessionId, JSONObject options, RecognitionFileSource fileSource) {
        // Exactly one 40 ms frame per read, so with the sleep below a file streams at about its
        // own playback speed; one second of 16000 Hz audio gives 32000 bytes, that is 25 frames of
        // 1280.
        byte[] buffer = new byte[currentFrameBytes];
        boolean audioSent = false;

        try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(fileSource.file))) {
            // Skips the 44-byte wav header, or nothing for pcm, so only sample data is framed.
            skipBytes(inputStream, fileSource.headerBytes);
            int readCount;
            // A read of -1 at end of file leaves the loop and falls through to the final frame.
            while (isActiveSession(sessionId) && !cancelRequested && (readCount = inputStream.read(buffer)) != -1) {
                if (readCount == 0) {
                    continue;
                }
                byte[] chunk = Arrays.copyOf(buffer, readCount);
                emitBeginOfSpeechIfNeeded(sessionId);
                emitVolumeFromPcm(sessionId, chunk);
                if (!sendAudioFrame(sessionId, chunk, currentFrameStatus, options)) {
                    return;
                }
                currentFrameStatus = 1;
                audioSent = true;

                if (stopRequested) {
                    break;
                }
                // Pace file frames roughly at real-time speed.
                Thread.sleep(FRAME_INTERVAL_MS);
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            if (isActiveSession(sessionId) && !cancelRequested && !stopRequested) {
                emitTerminalError(sessionId, ERROR_SOCKET_FAILED, Integer.MIN_VALUE, "audio streaming interrupted unexpectedly");
                destroyActiveSession(sessionId, true);
            }
            // A stop falls through to the final frame below; any other interrupt ends here.
            if (!stopRequested) {
                return;
            }
        } catch (Throwable error) {
            // Any other failure, such as the file becoming unreadable, is reported as
            // ERROR_FILE_NOT_FOUND.
            emitTerminalError(sessionId, ERROR_FILE_NOT_FOUND, Integer.MIN_VALUE, error.getMessage());
            destroyActiveSession(sessionId, true);
            return;
        }

        if (!isActiveSession(sessionId) || cancelRequested) {
            return;
        }

        // A file with no sample data after its header fails with ERROR_EMPTY_AUDIO.
        if (!audioSent) {
            emitTerminalError(sessionId, ERROR_EMPTY_AUDIO, Integer.MIN_VALUE, "audio file is empty");
            destroyActiveSession(sessionId, true);
            return;
        }

        sendFinalFrame(sessionId);
    }
    private void handleWebSocketMessage(int sessionId, String text) {
        if (!isActiveSession(sessionId) || TextUtils.isEmpty(text)) {
            return;
        }

        JSONObject response;
        // Unparseable text and a null parse both end the session with ERROR_XFYUN_FAILED.
        try {
            response = JSON.parseObject(text);
        } catch (Throwable ignored) {
            emitTerminalError(sessionId, ERROR_XFYUN_FAILED, Integer.MIN_VALUE, "empty response from iflytek");
            destroyActiveSession(sessionId, true);
            return;
        }

        if (response == null) {
            emitTerminalError(sessionId, ERROR_XFYUN_FAILED, Integer.MIN_VALUE, "empty response from iflytek");
            destroyActiveSession(sessionId, true);
            return;
        }

        // The sid of the latest response is kept so the terminal events can report it.
        currentSid = response.getString("sid");
        int code = response.getIntValue("code");
        // A nonzero service code ends the session; the raw code goes out as xfyunCode next to
        // ERROR_XFYUN_FAILED.
        if (code != 0) {
            emitTerminalError(sessionId, ERROR_XFYUN_FAILED, code, response.getString("message"));
            destroyActiveSession(sessionId, true);
            return;
        }

        JSONObject data = response.getJSONObject("data");
        // A response without data has nothing to merge and is ignored.
        if (data == null) {
            return;
        }

        JSONObject result = data.getJSONObject("result");
        if (result != null) {
            // cancelRecord and teardown clear the segments under sessionLock on other threads.
            synchronized (sessionLock) {
                mergeRecognitionResult(result);
            }

            JSONObject payload = new JSONObject();
            payload.put("status", true);
            payload.put("eventType", "onResults");
            // wordStr is the whole transcript so far, not just this piece.
            payload.put("wordStr", lastTranscript);
            payload.put("sid", currentSid);
            payload.put("sn", result.getInteger("sn"));
            payload.put("pgs", result.getString("pgs"));
            // isFinal is true when the response status is 2 or the result sets ls.
            payload.put("isFinal", data.getIntValue("status") == 2 || result.getBooleanValue("ls"));
            emitRecognitionPayload(payload, true);
        }

        // The last response ends the session as completed; the socket is not cancelled here, and
        // its later close event is dropped as stale by onClosed.
        if (data.getIntValue("status") == 2 || (result != null && result.getBooleanValue("ls"))) {
            emitCompleted(sessionId);
            destroyActiveSession(sessionId, false);
        }
    }

    private void mergeRecognitionResult(JSONObject result) {
        int sn = result.getIntValue("sn");
        String pgs = result.getString("pgs");
        JSONArray replaceRange = result.getJSONArray("rg");

        // "rpl" replaces the previously received segments in the range rg[0]..rg[1].
        if ("rpl".equalsIgnoreCase(pgs) && replaceRange != null && replaceRange.size() >= 2) {
            int start = replaceRange.getIntValue(0);
            int end = replaceRange.getIntValue(1);
            // The range is inclusive: with segments 1, 2 and 3 holding A, B and C, a rpl result
            // with sn 4, rg [2,3] and text BC removes keys 2 and 3, stores key 4, and the
            // transcript becomes ABC.
            for (int index = start; index <= end; index += 1) {
                resultSegments.remove(index);
            }
        }

        // A result that is not a rpl simply adds or overwrites its own sn.
        resultSegments.put(sn, extractRecognizedText(result.getJSONArray("ws")));

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Integer, String> entry : resultSegments.entrySet()) {
            if (!TextUtils.isEmpty(entry.getValue())) {
                builder.append(entry.getValue());
            }
        }
        // After each result the transcript is rebuilt from every stored segment in sn order.
        lastTranscript = builder.toString();

        // The HUD subtitle follows the transcript on the main thread.
        if (hudDialog != null) {
            runOnMainThread(() -> hudDialog.updateSubtitle(lastTranscript));
        }
    }

    private String extractRecognizedText(JSONArray words) {
        if (words == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        // Each ws entry contributes the w of its first cw candidate; null entries, missing
        // candidates and empty words are skipped.
        for (int index = 0; index < words.size(); index += 1) {
            JSONObject word = words.getJSONObject(index);
            if (word == null) {
                continue;
            }
            JSONArray candidates = word.getJSONArray("cw");
            if (candidates == null || candidates.isEmpty()) {
                continue;
            }
            JSONObject candidate = candidates.getJSONObject(0);
            if (candidate == null) {
                continue;
            }
            String text = candidate.getString("w");
            if (!TextUtils.isEmpty(text)) {
                builder.append(text);
            }
        }
        return builder.toString();
    }

    private boolean sendAudioFrame(int sessionId, byte[] audio, int status, JSONObject options) {
        // The socket is read before the checks; a null socket during a live session counts as a
        // send failure, not a silent skip.
        WebSocket socket = webSocket;
        // An empty chunk sends nothing and returns false, which also makes the calling loop stop.
        if (!isActiveSession(sessionId) || audio == null || audio.length == 0) {
            return false;
        }
        if (socket == null) {
            emitTerminalError(sessionId, ERROR_SOCKET_SEND_FAILED, Integer.MIN_VALUE, "speech websocket is unavailable");
            destroyActiveSession(sessionId, true);
            return false;
        }

        JSONObject payload = new JSONObject();
        // Only the first frame carries the common and business parameters.
        if (status == 0) {
            payload.put("common", createCommonPayload(options));
            payload.put("business", createBusinessPayload(options));
        }

        JSONObject data = new JSONObject();
        data.put("status", status);
        // The format comes from currentSampleRate, for example audio/L16;rate=16000.
        data.put("format", currentAudioFormat());
        data.put("encoding", DEFAULT_ENCODING);
        // NO_WRAP keeps line breaks out of the base64 text inside the JSON string.
        data.put("audio", Base64.encodeToString(audio, Base64.NO_WRAP));
        payload.put("data", data);

        // OkHttp's send returns false when the message cannot be queued, for example once the
        // socket is closing.
        boolean success = socket.send(payload.toJSONString());
        if (!success) {
            emitTerminalError(sessionId, ERROR_SOCKET_SEND_FAILED, Integer.MIN_VALUE, "failed to send audio frame");
            destroyActiveSession(sessionId, true);
        }
        return success;
    }

    private void sendFinalFrame(int sessionId) {
        // finalFrameSent keeps a second status 2 frame from going out for the same session.
        if (!isActiveSession(sessionId) || finalFrameSent) {
            return;
        }
        finalFrameSent = true;

        WebSocket socket = webSocket;
        if (socket == null) {
            emitTerminalError(sessionId, ERROR_SOCKET_SEND_FAILED, Integer.MIN_VALUE, "speech websocket is unavailable");
            destroyActiveSession(sessionId, true);
            return;
        }

        // The final frame has status 2 and no audio; the session then ends when a response with
        // status 2 or ls arrives, or when the socket closes.
        JSONObject data = new JSONObject();
        data.put("status", 2);
        data.put("format", currentAudioFormat());
        data.put("encoding", DEFAULT_ENCODING);
        data.put("audio", "");

        JSONObject payload = new JSONObject();
        payload.put("data", data);
        boolean success = socket.send(payload.toJSONString());
        if (!success) {
            emitTerminalError(sessionId, ERROR_SOCKET_SEND_FAILED, Integer.MIN_VALUE, "failed to send final audio frame");
            destroyActiveSession(sessionId, true);
        }
    }

    private JSONObject createCommonPayload(JSONObject options) {
        JSONObject common = new JSONObject();
        common.put("app_id", resolveAppId(options));
        return common;
    }

    private JSONObject createBusinessPayload(JSONObject options) {
        JSONObject business = new JSONObject();
        String language = resolveLanguage(options);
        String accent = resolveAccent(options, language);
        // A dwa option set directly wins; otherwise a true dynamicCorrection option sends dwa as
        // wpgs.
        String dwa = stringForKeys(options, null, "dwa");

        business.put("domain", stringForKeys(options, DEFAULT_DOMAIN, "domain"));
        business.put("language", language);
        // The accent is left out when resolveAccent returns null, which happens for a language
        // other than zh_cn with no accent option and no zh-hk locale.
        if (!TextUtils.isEmpty(accent)) {
            business.put("accent", accent);
        }
        business.put("vad_eos", intForKeys(options, DEFAULT_VAD_EOS, "vad_eos", "vadEos"));

        if (TextUtils.isEmpty(dwa) && booleanForKeys(options, false, "dynamicCorrection")) {
            dwa = "wpgs";
        }
        putIfNotEmpty(business, "dwa", dwa);

        // These flags are sent only when their key is present, as 1 or 0; a value booleanForKeys
        // cannot read falls back to the default given here, true for ptt and false for nunum and
        // vinfo.
        if (containsAnyKey(options, "ptt")) {
            business.put("ptt", booleanForKeys(options, true, "ptt") ? 1 : 0);
        }
        if (containsAnyKey(options, "nunum")) {
            business.put("nunum", booleanForKeys(options, false, "nunum") ? 1 : 0);
        }
        if (containsAnyKey(options, "vinfo")) {
            business.put("vinfo", booleanForKeys(options, false, "vinfo") ? 1 : 0);
        }
        // nbest and wbest go through intForKeys, so a present but non-numeric value sends 0.
        if (containsAnyKey(options, "nbest")) {
            business.put("nbest", intForKeys(options, 0, "nbest"));
        }
        if (containsAnyKey(options, "wbest")) {
            business.put("wbest", intForKeys(options, 0, "wbest"));
        }
        // pd and rlang pass through as strings, and only when set.
        putIfNotEmpty(business, "pd", stringForKeys(options, null, "pd"));
        putIfNotEmpty(business, "rlang", stringForKeys(options, null, "rlang"));
        return business;
    }

    private void emitBeginOfSpeechIfNeeded(int sessionId) {
        // Fires once per session, just before the first audio frame is sent, and refreshes the HUD
        // title.
        if (!isActiveSession(sessionId) || didEmitBeginSpeech) {
            return;
        }
        didEmitBeginSpeech = true;
        if (hudDialog != null) {
            runOnMainThread(() -> hudDialog.updateTitle(pendingHudTitle));
        }
        JSONObject payload = new JSONObject();
        payload.put("status", true);
        payload.put("eventType", "onBeginOfSpeech");
        emitRecognitionPayload(payload, true);
    }

    private void emitVolumeFromPcm(int sessionId, byte[] audio) {
        if (!isActiveSession(sessionId) || audio == null || audio.length < 2) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        // lastVolumeEmitTime starts at 0 each session, so the first chunk passes this check.
        if (now - lastVolumeEmitTime < MIN_VOLUME_INTERVAL_MS) {
            return;
        }
        lastVolumeEmitTime = now;

        // RMS of 16-bit little-endian PCM, scaled to 0..MAX_VOLUME.
        int sampleCount = audio.length / 2;
        double sum = 0D;
        for (int index = 0; index < sampleCount; index += 1) {
            // The low byte is masked and the high byte sign-extended by the shift, then narrowed
            // to short; bytes 0x00 and 0x80 give -32768, which normalizes to -1.0.
            short sample = (short) ((audio[index * 2] & 0xFF) | (audio[index * 2 + 1] << 8));
            double normalized = sample / 32768D;
            sum += normalized * normalized;
        }

        double rms = Math.sqrt(sum / Math.max(1, sampleCount));
        // An RMS of 0.05 gives round(13.0) = 13; from about 0.114 upward the value clamps to
        // MAX_VOLUME, 30.
        int volume = (int) Math.min(MAX_VOLUME, Math.max(0, Math.round(rms * 260D)));
        if (hudDialog != null) {
            runOnMainThread(() -> hudDialog.updateVolume(volume));
        }

        JSONObject payload = new JSONObject();
        payload.put("status", true);
        payload.put("eventType", "onVolumeChanged");
        payload.put("volume", volume);
        emitRecognitionPayload(payload, true);
    }

    private void emitCompleted(int sessionId) {
        // Skipped once another ending went out; the non-keep-alive emit below releases the session
        // callback.
        if (!isActiveSession(sessionId) || terminalEventSent) {
            return;
        }
        terminalEventSent = true;

        JSONObject payload = new JSONObject();
        payload.put("status", true);
        payload.put("eventType", "onCompleted");
        payload.put("wordStr", lastTranscript == null ? "" : lastTranscript);
        if (!TextUtils.isEmpty(currentSid)) {
            payload.put("sid", currentSid);
        }
        emitRecognitionPayload(payload, false);
    }

    private void emitTerminalError(int sessionId, int errCode, int xfyunCode, String errMsg) {
        if (!isActiveSession(sessionId) || terminalEventSent) {
            return;
        }
        terminalEventSent = true;

        // Errors reuse the onCompleted event type with status false and carry any sid and partial
        // transcript.
        JSONObject payload = errorPayload("onCompleted", errCode, TextUtils.isEmpty(errMsg) ? "speech recognition failed" : errMsg);
        // Integer.MIN_VALUE means there is no service code, so xfyunCode is added only for a real
        // one.
        if (xfyunCode != Integer.MIN_VALUE) {
            payload.put("xfyunCode", xfyunCode);
        }
        if (!TextUtils.isEmpty(currentSid)) {
            payload.put("sid", currentSid);
        }
        if (!TextUtils.isEmpty(lastTranscript)) {
            payload.put("wordStr", lastTranscript);
        }
        emitRecognitionPayload(payload, false);
    }

    private void requestStopStreaming() {
        // With no session this does nothing.
        if (activeSessionId == 0) {
            return;
        }
        stopRequested = true;

        // The microphone loop treats a non-positive read after this as the end of capture; errors
        // from stop are ignored because the loop also checks stopRequested after each frame.
        AudioRecord localAudioRecord = audioRecord;
        if (localAudioRecord != null && localAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            try {
                localAudioRecord.stop();
            } catch (Throwable ignored) {
            }
        }

        Thread localThread = senderThread;
        // The file thread may be sleeping between frames, so it is interrupted and runFileLoop
        // treats that as a stop; the current-thread check keeps a thread from interrupting itself.
        if (currentSessionMode == SESSION_MODE_FILE && localThread != null && localThread != Thread.currentThread()) {
            localThread.interrupt();
        }
    }

    private void destroyActiveSession(int sessionId, boolean cancelSocket) {
        WebSocket socketToClose;
        AudioRecord audioToRelease;
        Thread threadToStop;

        synchronized (sessionLock) {
            // A zero or stale sessionId is ignored, so repeated or late teardown calls from the
            // loop, the listener and JS do nothing.
            if (sessionId == 0 || sessionId != activeSessionId) {
                return;
            }

            // Resources are taken and every field reset under the lock, while interrupting,
            // releasing and cancelling happen after the lock is released.
            socketToClose = webSocket;
            audioToRelease = audioRecord;
            threadToStop = senderThread;
            webSocket = null;
            audioRecord = null;
            senderThread = null;
            // Clearing the callback, the session number and the mode lets isSessionRunning report
            // idle, so a new session can start.
            recognitionCallback = null;
            activeOptions = null;
            activeFileSource = null;
            activeSessionId = 0;
            currentSessionMode = SESSION_MODE_NONE;
            currentHost = DEFAULT_HOST;
            currentPath = DEFAULT_PATH;
            currentSid = "";
            currentSampleRate = DEFAULT_SAMPLE_RATE;
            currentFrameBytes = resolveFrameBytes(DEFAULT_SAMPLE_RATE);
            currentFrameStatus = 0;
            cancelRequested = false;
            stopRequested = false;
            finalFrameSent = false;
            terminalEventSent = false;
            didEmitBeginSpeech = false;
            lastVolumeEmitTime = 0L;
            lastTranscript = "";
            resultSegments.clear();
            resetHudState();
        }

        // Teardown started from the sender thread itself skips the interrupt.
        if (threadToStop != null && threadToStop != Thread.currentThread()) {
            threadToStop.interrupt();
        }
        if (audioToRelease != null) {
            releaseAudioRecord(audioToRelease);
        }
        // cancelSocket is false when the socket has already closed or the service sent its last
        // response.
        if (cancelSocket && socketToClose != null) {
            socketToClose.cancel();
        }
    }

    private void releaseAudioRecord(AudioRecord localAudioRecord) {
        if (localAudioRecord == null) {
            return;
        }
        // Stop and release failures are swallowed separately so release is still tried after a
        // failed stop.
        try {
            if (localAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                localAudioRecord.stop();
            }
        } catch (Throwable ignored) {
        }
        try {
            localAudioRecord.release();
        } catch (Throwable ignored) {
        }
    }

    private void dismissHud() {
        if (hudDialog != null) {
            hudDialog.dismissSafely();
        }
    }

    private void resetHudState() {
        if (hudDialog != null) {
            // Posted to the main thread, since callers may be holding sessionLock on a background
            // thread.
            runOnMainThread(() -> {
                hudDialog.updateSubtitle("");
                hudDialog.updateVolume(0);
            });
        }
    }

    private JSONObject mergeWithDefaultOptions(JSONObject options) {
        // A new object on each call, so per-call keys never reach defaultOptions.
        JSONObject merged = new JSONObject();
        merged.putAll(defaultOptions);
        if (options != null) {
            merged.putAll(options);
        }
        return merged;
    }

    private boolean isSessionRunning() {
        // Busy while a session number is active, a mode is set, or a callback is still held.
        return activeSessionId != 0 || currentSessionMode != SESSION_MODE_NONE || recognitionCallback != null;
    }

    private boolean isActiveSession(int sessionId) {
        // Zero never matches, so checks made after teardown fail even though activeSessionId is
        // then 0.
        return sessionId != 0 && sessionId == activeSessionId;
    }

    private boolean hasRequiredConfiguration(JSONObject config) {
        return !TextUtils.isEmpty(resolveAppId(config))
                && !TextUtils.isEmpty(resolveApiKey(config))
                && !TextUtils.isEmpty(resolveApiSecret(config));
    }

    private JSONObject permissionPayload(String eventType) {
        JSONObject config = mergeWithDefaultOptions(null);
        boolean microphoneAuthorized = hasRecordPermission();
        boolean configReady = hasRequiredConfiguration(config);
        JSONObject payload = new JSONObject();
        payload.put("status", true);
        payload.put("eventType", eventType);
        // Called with hasAskedBefore false, so the status rests on the permission and the
        // rationale flag.
        payload.put("recordStatus", currentRecordStatus(false));
        payload.put("microphoneAuthorized", microphoneAuthorized);
        // speechAuthorized reflects only whether the credentials are configured.
        payload.put("speechStatus", configReady ? "configured" : "notConfigured");
        payload.put("speechAuthorized", configReady);
        payload.put("authorized", microphoneAuthorized && configReady);
        payload.put("configReady", configReady);
        payload.put("appIdConfigured", !TextUtils.isEmpty(resolveAppId(config)));
        payload.put("apiKeyConfigured", !TextUtils.isEmpty(resolveApiKey(config)));
        payload.put("apiSecretConfigured", !TextUtils.isEmpty(resolveApiSecret(config)));
        return payload;
    }

    private JSONObject errorPayload(String eventType, int errCode, String errMsg) {
        JSONObject payload = new JSONObject();
        payload.put("status", false);
        payload.put("eventType", eventType);
        payload.put("errCode", errCode);
        payload.put("errMsg", TextUtils.isEmpty(errMsg) ? "unknown error" : errMsg);
        return payload;
    }

    private void emitRecognitionPayload(JSONObject payload, boolean keepAlive) {
        emitCallback(recognitionCallback, payload, keepAlive);
        // A non-keep-alive payload is the last for this callback, so the reference is dropped and
        // later events are skipped by emitCallback's null check.
        if (!keepAlive) {
            recognitionCallback = null;
        }
    }

    private void emitCallback(final UniJSCallback callback, final JSONObject payload, final boolean keepAlive) {
        if (callback == null) {
            return;
        }
        // The JS callback runs on the main thread with the payload object captured as is, so a
        // payload must not change after it is emitted.
        runOnMainThread(() -> {
            if (keepAlive) {
                callback.invokeAndKeepAlive(payload);
            } else {
                callback.invoke(payload);
            }
        });
    }

    private void runOnMainThread(Runnable runnable) {
        // Runs inline when already on the main thread, keeping order with the caller; from any
        // other thread the work is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private Activity requireActivity(UniJSCallback callback, String eventType) {
        // A missing instance and a non-Activity context both fail with ERROR_PERMISSION_DENIED
        // under the given event type.
        Context context = mUniSDKInstance == null ? null : mUniSDKInstance.getContext();
        if (context instanceof Activity) {
            return (Activity) context;
        }
        emitCallback(callback, errorPayload(eventType, ERROR_PERMISSION_DENIED, "current context is not an Activity"), false);
        return null;
    }

    private boolean hasRecordPermission() {
        Context context = mUniSDKInstance == null ? null : mUniSDKInstance.getContext();
        // No context counts as not granted.
        if (context == null) {
            return false;
        }
        // Before Android 6.0 permissions are granted at install time, so there is no runtime
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private String currentRecordStatus(boolean hasAskedBefore) {
        Context context = mUniSDKInstance == null ? null : mUniSDKInstance.getContext();
        if (context == null) {
            return "notDetermined";
        }
        if (hasRecordPermission()) {
            return "authorized";
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return "denied";
        }
        if (!(context instanceof Activity)) {
            return "denied";
        }
        Activity activity = (Activity) context;
        // The rationale flag maps to denied; when it is false and hasAskedBefore is false the
        // state is reported as notDetermined.
        return activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) || hasAskedBefore
                ? "denied"
                : "notDetermined";
    }

    private OkHttpClient getOkHttpClient() {
        // Built once and reused by later sessions; a read timeout of 0 disables it, so a socket
        // waiting between results is not closed for being idle.
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.MILLISECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
        }
        return okHttpClient;
    }

    // Builds the HMAC-SHA256 signed handshake URL expected by the iFlytek WebAPI.
    private String buildWebSocketUrl(JSONObject options) throws Exception {
        String host = resolveHost(options);
        String path = resolvePath(options);
        String apiKey = resolveApiKey(options);
        String apiSecret = resolveApiSecret(options);
        // The same date string goes into the signed text and the query, just as host and path
        // match the URL being opened.
        String date = formatRfc1123Date(new Date());
        String requestLine = "GET " + path + " HTTP/1.1";
        // The signed text is three lines joined by newlines, host, date and request line, in the
        // order named by headers in the authorization string below.
        String signatureOrigin = "host: " + host + "\n"
                + "date: " + date + "\n"
                + requestLine;
        byte[] signatureBytes = hmacSha256(signatureOrigin, apiSecret);
        String signature = Base64.encodeToString(signatureBytes, Base64.NO_WRAP);
        String authorizationOrigin = "api_key=\"" + apiKey
                + "\", algorithm=\"hmac-sha256\", headers=\"host date request-line\", signature=\""
                + signature + "\"";
        // The authorization string is base64-encoded and then URL-encoded, since base64 output may
        // contain plus, slash and equals signs.
        String authorization = Base64.encodeToString(authorizationOrigin.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return "wss://" + host + path
                + "?authorization=" + urlEncode(authorization)
                + "&date=" + urlEncode(date)
                + "&host=" + urlEncode(host);
    }

    private byte[] hmacSha256(String text, String secret) throws GeneralSecurityException {
        // Keyed with the UTF-8 bytes of apiSecret over the UTF-8 text; the caller base64-encodes
        // the 32-byte result.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private String formatRfc1123Date(Date date) {
        // Locale.US keeps the day and month names in English, and the GMT zone matches the literal
        // suffix in the pattern.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private String urlEncode(String value) throws Exception {
        // Form-style encoding, so the spaces in the date become plus signs and its comma becomes
        // %2C.
        return URLEncoder.encode(value, "UTF-8");
    }

    private String resolveAppId(JSONObject options) {
        // The first non-empty value among these key spellings wins, in the order listed.
        return stringForKeys(options, null, "appId", "appid", "APPID", "AppID");
    }

    private String resolveApiKey(JSONObject options) {
        return stringForKeys(options, null, "apiKey", "APIKey");
    }

    private String resolveApiSecret(JSONObject options) {
        return stringForKeys(options, null, "apiSecret", "APISecret");
    }

    private String resolveHost(JSONObject options) {
        // Scheme prefixes are stripped and everything from the first slash is dropped, so a full
        // ws URL given as host reduces to its host; an empty result falls back to the default.
        String host = stringForKeys(options, DEFAULT_HOST, "host")
                .replace("wss://", "")
                .replace("ws://", "")
                .replace("https://", "")
                .replace("http://", "");
        int slashIndex = host.indexOf('/');
        if (slashIndex >= 0) {
            host = host.substring(0, slashIndex);
        }
        return TextUtils.isEmpty(host) ? DEFAULT_HOST : host;
    }

    private String resolvePath(JSONObject options) {
        // The path comes from apiPath, wsPath or pathName, never from path, which fileIdentify
        // uses for the audio file.
        String path = stringForKeys(options, DEFAULT_PATH, "apiPath", "wsPath", "pathName");
        if (TextUtils.isEmpty(path)) {
            return DEFAULT_PATH;
        }
        // A leading slash is added when missing, so abc becomes /abc.
        return path.startsWith("/") ? path : ("/" + path);
    }

    private String resolveLanguage(JSONObject options) {
        // An explicit language wins and is only lowercased; a locale is mapped only when no
        // language is given.
        String language = stringForKeys(options, null, "language");
        if (!TextUtils.isEmpty(language)) {
            return language.toLowerCase(Locale.ROOT);
        }

        String locale = stringForKeys(options, null, "locale");
        if (TextUtils.isEmpty(locale)) {
            return DEFAULT_LANGUAGE;
        }

        String normalizedLocale = locale.toLowerCase(Locale.ROOT);
        switch (normalizedLocale) {
            case "zh-cn":
            case "zh_cn":
            // zh-hk maps to the zh_cn language, while resolveAccent turns the same locale into
            // cantonese.
            case "zh-hk":
            case "zh_hk":
                return "zh_cn";
            case "en-us":
            case "en_us":
                return "en_us";
            default:
                // Other locales are lowercased with hyphens turned into underscores, so fr-FR
                // becomes fr_fr.
                return normalizedLocale.replace('-', '_');
        }
    }

    private String resolveAccent(JSONObject options, String language) {
        String accent = stringForKeys(options, null, "accent");
        if (!TextUtils.isEmpty(accent)) {
            return accent.toLowerCase(Locale.ROOT);
        }

        String locale = stringForKeys(options, null, "locale");
        if (!TextUtils.isEmpty(locale)) {
            String normalizedLocale = locale.toLowerCase(Locale.ROOT);
            if ("zh-hk".equals(normalizedLocale) || "zh_hk".equals(normalizedLocale)) {
                return "cantonese";
            }
        }

        // mandarin is the fallback only for zh_cn; any other language gets no accent, and
        // createBusinessPayload then leaves the field out.
        return DEFAULT_LANGUAGE.equals(language) ? DEFAULT_ACCENT : null;
    }

    private int resolveSampleRate(JSONObject options) {
        int sampleRate = intForKeys(options, DEFAULT_SAMPLE_RATE, "sampleRate", "sample_rate", "rate");
        // Only 8000 is kept; any other value, such as 44100, becomes 16000.
        return sampleRate == 8000 ? 8000 : DEFAULT_SAMPLE_RATE;
    }

    // Bytes of 16-bit mono PCM in one 40 ms frame.
    private static int resolveFrameBytes(int sampleRate) {
        // 16000 * 2 / 25 = 1280 bytes, and 8000 gives 640.
        return sampleRate * 2 / 25;
    }

    private RecognitionFileSource resolveRecognitionFileSource(JSONObject options) {
        // Keys are tried in the order path, audioPath, filePath.
        String rawPath = stringForKeys(options, null, "path", "audioPath", "filePath");
        if (TextUtils.isEmpty(rawPath)) {
            throw new IllegalArgumentException("path is required");
        }

        File file = resolveLocalFilePath(rawPath);
        if (file == null) {
            throw new IllegalArgumentException("audio path is invalid");
        }
        if (!file.exists()) {
            throw new IllegalArgumentException("audio file not found");
        }

        // The type is picked by extension alone, in any case; the only content read is the wav
        // sample rate.
        String lowerName = file.getName().toLowerCase(Locale.ROOT);
        if (lowerName.endsWith(".pcm")) {
            return new RecognitionFileSource(file, 0, resolveSampleRate(options));
        }
        if (lowerName.endsWith(".wav")) {
            // A wav is taken to have a 44-byte header before its samples, and the rate read from
            // that header overrides the option when the header can be read.
            return new RecognitionFileSource(file, 44, readWavSampleRate(file, resolveSampleRate(options)));
        }
        throw new IllegalArgumentException("Android fileIdentify currently supports only pcm or wav files");
    }

    private File resolveLocalFilePath(String rawPath) {
        if (TextUtils.isEmpty(rawPath)) {
            return null;
        }
        if (rawPath.startsWith("file://")) {
            Uri uri = Uri.parse(rawPath);
            String path = uri.getPath();
            return TextUtils.isEmpty(path) ? null : new File(path);
        }
        return new File(rawPath);
    }

    // The sample rate is stored little-endian at byte offset 24 of a canonical WAV header.
    private int readWavSampleRate(File file, int fallbackSampleRate) {
        try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
            byte[] header = new byte[28];
            int readCount = inputStream.read(header);
            // A file shorter than 28 bytes falls back to the rate from the options.
            if (readCount < header.length) {
                return fallbackSampleRate;
            }

            // Little-endian assembly: bytes 0x40, 0x1F, 0x00, 0x00 give 0x1F40, which is 8000.
            int sampleRate = (header[24] & 0xFF)
                    | ((header[25] & 0xFF) << 8)
                    | ((header[26] & 0xFF) << 16)
                    | ((header[27] & 0xFF) << 24);
            // As in resolveSampleRate, anything but 8000 becomes 16000, so a header rate of 44100
            // yields 16000.
            return sampleRate == 8000 ? 8000 : DEFAULT_SAMPLE_RATE;
        } catch (IOException ignored) {
            return fallbackSampleRate;
        }
    }

    private void skipBytes(BufferedInputStream inputStream, int byteCount) throws IOException {
        long remaining = byteCount;
        while (remaining > 0) {
            // skip may move fewer bytes than asked, so it loops; a non-positive return, for
            // example at end of file, stops early and reading starts wherever the stream is.
            long skipped = inputStream.skip(remaining);
            if (skipped <= 0) {
                break;
            }
            remaining -= skipped;
        }
    }

    private String currentAudioFormat() {
        return String.format(Locale.US, "audio/L16;rate=%d", currentSampleRate);
    }

    private String stringForKeys(JSONObject options, String defaultValue, String... keys) {
        if (options == null) {
            return defaultValue;
        }
        for (String key : keys) {
            Object value = options.get(key);
            if (value != null) {
                // Non-string values are turned into text, so the number 123 gives 123; an empty
                // text moves on to the next key.
                String text = String.valueOf(value);
                if (!TextUtils.isEmpty(text)) {
                    return text;
                }
            }
        }
        return defaultValue;
    }

    private int intForKeys(JSONObject options, int defaultValue, String... keys) {
        if (options == null) {
            return defaultValue;
        }
        for (String key : keys) {
            Object value = options.get(key);
            // Numbers are truncated by intValue, so 12.9 gives 12; numeric strings are parsed, and
            // unparseable ones move on to the next key.
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            if (value instanceof String && !TextUtils.isEmpty((String) value)) {
                try {
                    return Integer.parseInt((String) value);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return defaultValue;
    }

    private boolean booleanForKeys(JSONObject options, boolean defaultValue, String... keys) {
        if (options == null) {
            return defaultValue;
        }
        for (String key : keys) {
            Object value = options.get(key);
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            if (value instanceof String) {
                // Strings match true, false, 1 or 0 in any case; anything else, such as yes, moves
                // on to the next key and finally to the default.
                String text = ((String) value).toLowerCase(Locale.ROOT);
                if ("true".equals(text) || "1".equals(text)) {
                    return true;
                }
                if ("false".equals(text) || "0".equals(text)) {
                    return false;
                }
            }
        }
        return defaultValue;
    }

    private boolean containsAnyKey(JSONObject options, String... keys) {
        if (options == null) {
            return false;
        }
        for (String key : keys) {
            // Checks presence only, so a key holding null still counts.
            if (options.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    private void putIfNotEmpty(JSONObject target, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            target.put(key, value);
        }
    }

    /**
     * A non-cancelable dialog built in code from a title, five volume bars and a two-line
     * transcript; its methods touch views, so the module calls them on the main thread.
     */
    private static final class SpeechHudDialog {

        private final AlertDialog dialog;
        private final TextView titleView;
        private final TextView subtitleView;
        private final View[] bars;

        SpeechHudDialog(Context context) {
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER_HORIZONTAL);
            // Sizes are given in dp and converted by dp(), so at a density of 2 the 18 dp padding
            // becomes 36 px.
            int padding = dp(context, 18);
            root.setPadding(padding, dp(context, 16), padding, dp(context, 16));
            root.setBackgroundColor(Color.parseColor("#D1000000"));

            titleView = new TextView(context);
            titleView.setTextColor(Color.WHITE);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            titleView.setGravity(Gravity.CENTER);
            titleView.setText("请开始说话");
            root.addView(titleView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            LinearLayout barsRow = new LinearLayout(context);
            barsRow.setOrientation(LinearLayout.HORIZONTAL);
            barsRow.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = dp(context, 22);
            rowParams.bottomMargin = dp(context, 18);
            root.addView(barsRow, rowParams);

            // The bars keep these heights; updateVolume only recolours them.
            int[] barHeights = new int[]{24, 34, 50, 34, 24};
            bars = new View[barHeights.length];
            for (int index = 0; index < barHeights.length; index += 1) {
                View bar = new View(context);
                LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                        dp(context, 12),
                        dp(context, barHeights[index]));
                if (index > 0) {
                    barParams.leftMargin = dp(context, 10);
                }
                bar.setBackgroundColor(Color.parseColor("#40FFFFFF"));
                barsRow.addView(bar, barParams);
                bars[index] = bar;
            }

            subtitleView = new TextView(context);
            subtitleView.setTextColor(Color.parseColor("#EBFFFFFF"));
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            subtitleView.setGravity(Gravity.CENTER);
            subtitleView.setMaxLines(2);
            root.addView(subtitleView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            dialog = new AlertDialog.Builder(context)
                    .setView(root)
                    .create();
            // Neither an outside touch nor the back key dismisses it; dismissSafely is the only
            // place it is closed.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            if (window != null) {
                // Nothing behind the HUD is dimmed.
                window.setDimAmount(0f);
                window.setGravity(Gravity.CENTER);
            }
            // Starts with every bar in the inactive colour.
            updateVolume(0);
        }

        void showSafely(Activity activity) {
            // A finishing or destroyed Activity gets no dialog.
            if (activity.isFinishing()) {
                return;
            }
            if (activity.isDestroyed()) {
                return;
            }
            // Further show calls do nothing while it is visible.
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }

        void dismissSafely() {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        void updateTitle(String title) {
            titleView.setText(TextUtils.isEmpty(title) ? "请开始说话" : title);
        }

        void updateSubtitle(String subtitle) {
            subtitleView.setText(subtitle == null ? "" : subtitle);
        }

        void updateVolume(int volume) {
            // round(volume / 6) bars light from the left, clamped to 0..5: a volume of 13 lights
            // 2, 3 lights 1, and 30 lights all 5.
            int activeCount = Math.min(bars.length, Math.max(0, Math.round(volume / 6F)));
            for (int index = 0; index < bars.length; index += 1) {
                int color = index < activeCount
                        ? Color.parseColor("#3BD178")
                        : Color.parseColor("#40FFFFFF");
                bars[index].setBackgroundColor(color);
            }
        }

        private static int dp(Context context, int value) {
            return Math.round(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    value,
                    context.getResources().getDisplayMetrics()));
        }
    }

    /**
     * Describes the audio a file session reads: headerBytes to skip before the samples (0 for pcm,
     * 44 for wav), and the rate used for the format string and the frame size.
     */
    private static final class RecognitionFileSource {
        final File file;
        final int headerBytes;
        final int sampleRate;

        RecognitionFileSource(File file, int headerBytes, int sampleRate) {
            this.file = file;
            this.headerBytes = headerBytes;
            this.sampleRate = sampleRate;
        }
    }
}
