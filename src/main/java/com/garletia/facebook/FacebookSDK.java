/*
 * Wraps Facebook login and link sharing for the page. init must run first: it stores the activity
 * that login and shareLinkContent use and registers the login callback. That callback answers
 * under the fixed loginFacebook id, through JsBridge after setIsWeb(true) and through NativeBridge
 * otherwise. The token queries read the SDK's current access token directly.
 */
package com.garletia.facebook;

import android.app.Activity;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.garletia.bridge.JsBridge;
import com.garletia.bridge.NativeBridge;
import com.garletia.common.NativeEntity;

import java.util.Collections;

public class FacebookSDK {

    private static final String TAG = FacebookSDK.class.getName();
    // The page's loginFacebook call carries no callback id: the login result answers under this one.
    private static final String LOGIN_CALLBACK_ID = "loginFacebook";
    private static FacebookSDK mInstance = null;

    /**
     * Starts false, so login answers go through NativeBridge until setIsWeb(true) is called.
     */
    private boolean mIsWeb = false;
    private Activity mActivity = null;
    /**
     * Activity results must be passed to this manager for the registered login callback to run.
     */
    private CallbackManager mCallbackManager = null;

    public static FacebookSDK get() {
        if (mInstance == null) {
            mInstance = new FacebookSDK();
        }
        return mInstance;
    }

    public void setIsWeb(boolean isWeb) {
        this.mIsWeb = isWeb;
    }

    public void init(Activity activity) {
        mActivity = activity;
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                JSONObject data = new JSONObject();
                data.put("token", loginResult.getAccessToken().getToken());
                data.put("user_id", loginResult.getAccessToken().getUserId());
                // On success the data holds the access token string under "token" and the Facebook
                // user id under "user_id".
                answerLogin(NativeEntity.createResp(0, data, "Login succeed."));
            }

            @Override
            public void onCancel() {
                answerLogin(NativeEntity.createResp(-1, "", "Login cancelled."));
            }

            @Override
            public void onError(FacebookException error) {
                answerLogin(NativeEntity.createResp(-1, "", "Login failed: " + error.getMessage()));
            }
        });
    }

    private void answerLogin(String result) {
        if (mIsWeb) {
            JsBridge.callJavaScript(LOGIN_CALLBACK_ID, "loginFacebook", result);
        } else {
            NativeBridge.callJavaScript(LOGIN_CALLBACK_ID, "loginFacebook", result);
        }
    }

    public CallbackManager getCallbackManager() {
        return mCallbackManager;
    }

    public void login() {
        // Asks only for the public_profile permission; the outcome arrives later through the
        // callback set up in init.
        LoginManager.getInstance().logInWithReadPermissions(mActivity, Collections.singletonList("public_profile"));
    }

    public void shareLinkContent(JSONObject params) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(params.getString("url")))
                .build();
        // Shares a link built from the url in params; nothing is reported back to the page.
        new ShareDialog(mActivity).show(content);
    }

    public String getToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Returns the token string even when the token has expired; isLoggedIn is the check that
        // also rejects expired tokens.
        return token == null ? "" : token.getToken();
    }

    public String getUserId() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? "" : token.getUserId();
    }

    public boolean isLoggedIn() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && !token.isExpired();
    }
}
