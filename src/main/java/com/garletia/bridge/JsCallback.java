/*
 * WebView variant of NativeCallback: page script calls onScript, the parent class dispatches the
 * command, and replies go through JsBridge instead of the Cocos bridge.
 */
package com.garletia.bridge;

import android.util.Log;
import android.webkit.JavascriptInterface;

public class JsCallback extends NativeCallback {

    private static final String TAG = JsCallback.class.getName();

    /**
     * JavaScript to Java
     */
    @JavascriptInterface
    @Override
    public void onScript(String callbackId, String params) {
        // The override exists to carry @JavascriptInterface, which WebView requires before script
        // can call the method.
        super.onScript(callbackId, params);
    }

    @Override
    public void callJavaScript(String callbackId, String command, String params) {
        Log.d(TAG, "funcId = "+callbackId+", funcName = "+command+", callbackData = "+params);
        JsBridge.callJavaScript(callbackId, command, params);
    }
}
