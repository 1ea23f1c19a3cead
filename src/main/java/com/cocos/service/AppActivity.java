/*
 * Forwards each lifecycle, state, configuration, result and back-press event of the activity to
 * the CocosView singleton, always after the framework's own handling in super.
 */
package com.cocos.service;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.garletia.CocosView;

public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is registered with SDKWrapper before CocosView's init, so code that reads
        // it back through SDKWrapper.shared().getActivity() during that init gets this activity
        // rather than null.
        SDKWrapper.shared().init(this);
        CocosView.get().init(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        CocosView.get().onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        CocosView.get().onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CocosView.get().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CocosView.get().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        CocosView.get().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CocosView.get().onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // No Bundle is passed on, so CocosView cannot write into the saved state, and on restore
        // it gets none to read.
        CocosView.get().onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        CocosView.get().onRestoreInstanceState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CocosView.get().onConfigurationChanged();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        CocosView.get().onLowMemory();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on with their request code unchanged, so the receiver can tell which
        // request, such as the picture picker's, they answer.
        CocosView.get().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        CocosView.get().onBackPressed();
    }
}
