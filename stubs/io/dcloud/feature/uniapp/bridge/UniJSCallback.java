package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's callback into JavaScript. invoke delivers the last payload;
 * invokeAndKeepAlive delivers one and keeps the callback for more.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
