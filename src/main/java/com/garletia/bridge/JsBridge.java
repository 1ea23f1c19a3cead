/*
 * Delivers native results into a WebView held in the static gWebView and registers Java objects as
 * JavaScript interfaces on it. gWebView must be assigned before either method runs:
 * registerJsHandler dereferences it directly, while callJavaScript logs and drops the call when it
 * is null.
 */
package com.garletia.bridge;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;

public class JsBridge {

    private static final String TAG = JsBridge.class.getName();

    public static WebView gWebView = null;

    public static void registerJsHandler(String handlerName, Object handlerObject) {
        WebSettings setting = gWebView.getSettings();
        setting.setJavaScriptEnabled(true);
        gWebView.addJavascriptInterface(handlerObject, handlerName);
    }

    public static void callJavaScript(final String callbackId, final String command, final String params) {
        Log.d(TAG, "funcName = " + command + ", data = " + params);
        if (gWebView == null) {
            Log.e(TAG, "WebView is null.");
            return;
        }
        if (TextUtils.isEmpty(command)) {
            Log.e(TAG, "Param command cannot be empty.");
            return;
        }
        // post moves loadUrl onto the WebView's thread, since replies may come from any thread;
        // command is checked above but not passed into the script call.
        gWebView.post(() -> {
            String jsCommand = "javascript:onAndroidApiCallback(" + quote(callbackId) + ", " + quote(params) + ")";
            gWebView.loadUrl(jsCommand);
        });
    }

    // 转成带转义的JS字符串字面量，防止数据中的引号破坏脚本
    private static String quote(String value) {
        // fastjson writes the value as an escaped JSON string, e.g. a"b becomes "a\"b", and a null
        // value becomes the quoted text "null".
        return JSON.toJSONString(String.valueOf(value));
    }
}
