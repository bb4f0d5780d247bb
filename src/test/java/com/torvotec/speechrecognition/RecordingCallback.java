package com.torvotec.speechrecognition;

import com.alibaba.fastjson.JSONObject;
import com.torvotec.speechrecognition.example.ExampleHost;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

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

    /** Runs the main looper until an event of this type (or, for null, the last payload) arrives. */
    JSONObject awaitEvent(String eventType, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            ExampleHost.runMainLooperFor(10);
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
