/*
 * Lazily created help-desk singleton whose init, show and updateUserInfo overloads all return an
 * empty string without doing anything else. onAIHelpInitialized is empty. The only state is the
 * flag that setIsWeb stores.
 */
package com.garletia.aihelp;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

public class AIHelpSDK {

    private static final String TAG = AIHelpSDK.class.getName();
    private static AIHelpSDK mInstance = null;

    public static AIHelpSDK get() {
        if (mInstance == null) {
            mInstance = new AIHelpSDK();
        }
        return mInstance;
    }

    private boolean mIsWeb = false;

    public AIHelpSDK() {
    }

    /**
     * Returns "" for any input; the request object is not read.
     */
    public String init(final Context context, JSONObject jsonObject) {
        return "";
    }

    public String init(final Context context,
                       final String appId,
                       final String appKey,
                       final String domainName,
                       final String language) {
        return "";
    }

    public void setIsWeb(boolean isWeb) {
        this.mIsWeb = isWeb;
    }

    public String show(JSONObject jsonObject) {
        return "";
    }

    public String show(final String language) {
        return "";
    }

    public String show(final String language, String conversationTitle) {
        return "";
    }

    public String updateUserInfo(JSONObject jsonObject) {
        return "";
    }

    public void onAIHelpInitialized() {
    }
}
