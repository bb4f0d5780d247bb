package com.torvotec.speechrecognition;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects what the module sends to one JavaScript callback; invoke marks the last payload.
 */
final class RecordingCallback implements UniJSCallback {
    final List<JSONObject> payloads = new ArrayList<>();
    boolean finished;

    @Override
    public void invoke(Object data) {
        payloads.add((JSONObject) data);
        finished = true;
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        payloads.add((JSONObject) data);
    }

    JSONObject last() {
        return payloads.get(payloads.size() - 1);
    }

    JSONObject await() throws InterruptedException {
        return awaitEvent(null, 30_000);
    }

    /** Runs the main looper for about this long, the Android clock kept in step with the real one. */
    static void runMainLooperFor(long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            runMainLooperOnce();
        }
    }

    private static void runMainLooperOnce() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Thread.sleep(10);
    }

    /** Runs the main looper until an event of this type (or, for null, the last payload) arrives. */
    JSONObject awaitEvent(String eventType, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            runMainLooperOnce();
            for (JSONObject payload : payloads) {
                if (eventType != null && eventType.equals(payload.getString("eventType"))) {
                    return payload;
                }
            }
            if (eventType == null && finished) {
                return last();
            }
        }
        throw new AssertionError("no " + (eventType == null ? "final payload" : eventType) + " in " + payloads);
    }
}
