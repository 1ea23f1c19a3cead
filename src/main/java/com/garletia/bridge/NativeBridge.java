/*
 * Links to the Cocos script bridge: init registers a NativeCallback to receive script messages,
 * and callJavaScript sends replies back tagged with their command.
 */
package com.garletia.bridge;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.cocos.lib.JsbBridge;

public class NativeBridge {
    private static final String TAG = NativeBridge.class.getName();

    public static void init() {
        JsbBridge.setCallback(new NativeCallback());
    }

    public static void callJavaScript(String callbackId, String command, String params) {
        Log.d(TAG, "funcId = " + callbackId + ", funcName = " + command + ", data = " + params);
        // An empty payload becomes {} so there is an object to tag.
        if (TextUtils.isEmpty(params)) {
            params = "{}";
        }
        try {
            // The payload must parse as a JSON object for func_name to be added; a failure is
            // caught and printed and nothing is sent.
            JSONObject json = JSONObject.parseObject(params);
            json.put("func_name", command);
            JsbBridge.sendToScript(callbackId, json.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
