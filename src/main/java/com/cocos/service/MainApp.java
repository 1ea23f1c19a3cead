/*
 * Records itself as a process-wide singleton once its base context is attached, then on creation
 * initializes the native bridge and Adjust and registers Adjust activity lifecycle callbacks.
 */
package com.cocos.service;

import android.app.Application;
import android.content.Context;

import com.garletia.adjust.AdjustLifecycleCallbacks;
import com.garletia.adjust.AdjustSDK;
import com.garletia.bridge.NativeBridge;

public class MainApp extends Application {

    private static final String TAG = MainApp.class.getName();
    private static MainApp mInstance = null;

    public static MainApp get() {
        return mInstance;
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // attachBaseContext runs before onCreate, so get() already returns this instance during
        // onCreate.
        mInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        NativeBridge.init();

        AdjustSDK.get()
                .init(getApplicationContext(), "YOUR_ADJUST_APP_TOKEN", "production");
        AdjustSDK.get().getGAID();

        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }
}
