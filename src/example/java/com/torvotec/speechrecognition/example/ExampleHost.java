package com.torvotec.speechrecognition.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import iat.IatServer;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Example host, not a test: it plays the uni-app runtime's part for the modules that
 * assets/dcloud_uniplugins.json registers, under Robolectric (the Android host here), with the
 * IAT stand-in from stubs/ (settings iat.port, iat.appId, iat.apiKey, iat.apiSecret) in place of
 * the recognition service. It runs a script, a JSON array of steps, each with one of
 * <ul>
 * <li>"call": a @UniJSMethod method, with "options" and "module" (default: the first registered),
 * called on the main thread; every payload of its callback is printed as one JSON line;</li>
 * <li>"permission": "grant" or "deny", the user's answer to the pending permission prompt;</li>
 * <li>"microphone": a 16 kHz 16-bit mono wav that the microphone hears from now on;</li>
 * <li>"destroy": true, which destroys the Activity;</li>
 * </ul>
 * and, with any of them or alone, "wait": milliseconds to run the main looper afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private static final long FINAL_EVENT_TIMEOUT_MS = 60_000L;

    private final Map<String, UniModule> modules = new LinkedHashMap<>();
    private final List<PrintingCallback> callbacks = new ArrayList<>();
    private ActivityController<Activity> activity;
    private ShadowActivity.PermissionsRequest answeredRequest;

    public static void main(String[] args) {
        System.setProperty("example.script", args[0]);
        Result result = new JUnitCore().run(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the main looper for about this long, the Android clock kept in step with the real one. */
    public static void runMainLooperFor(long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < deadline);
    }

    @Test
    public void host() throws Exception {
        try (IatServer server = IatServer.startFromSettings()) {
            server.trustInThisJvm();
            System.err.println("IAT stand-in at host " + server.host());
            activity = Robolectric.buildActivity(Activity.class).setup();
            registerModules();

            JSONArray steps = JSON.parseArray(new String(Files.readAllBytes(Paths.get(System.getProperty("example.script"))),
                    StandardCharsets.UTF_8));
            for (int index = 0; index < steps.size(); index += 1) {
                run(steps.getJSONObject(index));
            }

            // A session that is still running gets a bounded time to send its final event.
            long deadline = System.currentTimeMillis() + FINAL_EVENT_TIMEOUT_MS;
            while (callbacks.stream().anyMatch(PrintingCallback::running) && System.currentTimeMillis() < deadline) {
                runMainLooperFor(10);
            }
        }
    }

    /** Creates each module that the app registers, by its class name, as the runtime does. */
    private void registerModules() throws Exception {
        JSONObject registry;
        try (InputStream input = activity.get().getAssets().open("dcloud_uniplugins.json")) {
            registry = JSON.parseObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (Object group : registry.getJSONArray("nativePlugins")) {
            for (Object entry : ((JSONObject) group).getJSONArray("plugins")) {
                JSONObject plugin = (JSONObject) entry;
                if ("module".equals(plugin.getString("type"))) {
                    UniModule module = (UniModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
                    module.mUniSDKInstance = new UniSDKInstance(activity.get());
                    modules.put(plugin.getString("name"), module);
                }
            }
        }
    }

    private void run(JSONObject step) throws Exception {
        if (step.containsKey("call")) {
            String name = step.getString("module");
            call(name == null ? modules.values().iterator().next() : modules.get(name), step.getString("call"), step.getJSONObject("options"));
        }
        if (step.containsKey("permission")) {
            answerPermission("grant".equals(step.getString("permission")));
        }
        if (step.containsKey("microphone")) {
            FileMicrophone.play(new File(step.getString("microphone")));
        }
        if (step.getBooleanValue("destroy")) {
            activity.pause().stop().destroy();
            printHostEvent("onActivityDestroy");
            for (UniModule module : modules.values()) {
                module.onActivityDestroy();
            }
        }
        runMainLooperFor(step.getLongValue("wait"));
    }

    private void call(UniModule module, String name, JSONObject options) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                PrintingCallback callback = new PrintingCallback(name);
                callbacks.add(callback);
                method.invoke(module, method.getParameterCount() == 2
                        ? new Object[]{options == null ? new JSONObject() : options, callback}
                        : new Object[]{callback});
                return;
            }
        }
        throw new IllegalArgumentException("no @UniJSMethod named " + name);
    }

    /** The user answers the prompt; the Activity's result is forwarded to every module. */
    private void answerPermission(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity.get()).getLastRequestedPermission();
        if (request == null || request == answeredRequest) {
            System.err.println("no permission prompt is pending");
            return;
        }
        answeredRequest = request;
        if (grant) {
            shadowOf(activity.get().getApplication()).grantPermissions(request.requestedPermissions);
        }
        printHostEvent(grant ? "onRequestPermissionsResult: granted" : "onRequestPermissionsResult: denied");
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        for (UniModule module : modules.values()) {
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /** What the host forwards from the Activity is printed as one JSON line too. */
    private static void printHostEvent(String event) {
        JSONObject line = new JSONObject(true);
        line.put("host", event);
        System.out.println(line.toJSONString());
    }

    /** Prints each payload as one JSON line: the method, whether the callback stays alive, and the data. */
    private static final class PrintingCallback implements UniJSCallback {
        private final String method;
        private boolean keptAlive;
        private boolean finished;

        PrintingCallback(String method) {
            this.method = method;
        }

        boolean running() {
            return keptAlive && !finished;
        }

        @Override
        public void invoke(Object data) {
            finished = true;
            print(data, false);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            keptAlive = true;
            print(data, true);
        }

        private void print(Object data, boolean keepAlive) {
            JSONObject line = new JSONObject(true);
            line.put("method", method);
            line.put("keepAlive", keepAlive);
            line.put("data", data);
            System.out.println(line.toJSONString());
        }
    }
}
