/*
 * Keeps one lazily created instance that holds the activity given to init; getActivity returns
 * null until init runs, and each later init replaces the activity.
 */
package com.cocos.service;

import android.app.Activity;

public class SDKWrapper {

    private static SDKWrapper mInstance = null;

    private Activity mActivity = null;

    public static SDKWrapper shared() {
        if (mInstance == null) {
            mInstance = new SDKWrapper();
        }
        return mInstance;
    }

    public void init(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }
}
