/*
 * Wraps Adjust attribution and event tracking in a lazily created singleton with two modes, picked
 * on every call by whether a file named AdjustAttributionJson exists in the app's files directory.
 * Without the file, init starts Adjust with this object as every listener, and the other methods
 * query or feed the SDK. With it, Adjust is never started, events are dropped, and attribution and
 * GAID come from that file. init must run first because each mode check reads mContext. startCheck
 * polls getAttribution once a second and reports through an AdjustCheckListener until a tick
 * counter passes ten.
 */
package com.garletia.adjust;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.adjust.sdk.OnDeviceIdsRead;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.alibaba.fastjson.JSONObject;
import com.garletia.utils.IOUtils;

import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class AdjustSDK implements OnAttributionChangedListener, OnSessionTrackingFailedListener, OnSessionTrackingSucceededListener, OnEventTrackingFailedListener, OnEventTrackingSucceededListener, OnDeeplinkResponseListener {

    private static final String TAG = AdjustSDK.class.getName();
    /**
     * Created on the first get() and kept for the process; mContext is set only by init.
     */
    private static AdjustSDK mInstance = null;
    private Context mContext;

    /**
     * Written by the Adjust ad-id callback and read by getGAID on the caller's thread, hence
     * volatile; an empty string means not known yet.
     */
    private volatile String mGAID = "";

    public static AdjustSDK get() {
        if (mInstance == null) {
            mInstance = new AdjustSDK();
        }
        return mInstance;
    }

    /**
     * Checked again on every call, so creating or deleting the file switches modes without running
     * init again; it needs mContext from init.
     */
    public boolean isVirtualApp() {
        File file = new File(mContext.getFilesDir(), "AdjustAttributionJson");

        // 判断缓存文件是否存在，存在虚拟包，不存在正式包
        return file.isFile() && file.exists();
    }

    public void init(Context context, String appToken, String environment) {
        mContext = context;

        // 虚拟包模式
        if (isVirtualApp()) {
            Log.i(TAG, "加载虚拟包配置");
            loadAttributionVirtual();
            return;
        }

        AdjustConfig config = new AdjustConfig(context, appToken, environment);
        config.setLogLevel(LogLevel.VERBOSE);

        config.setUrlStrategy(AdjustConfig.URL_STRATEGY_INDIA);
        config.setOnAttributionChangedListener(this);
        config.setOnSessionTrackingFailedListener(this);
        config.setOnSessionTrackingSucceededListener(this);
        config.setOnEventTrackingFailedListener(this);
        config.setOnEventTrackingSucceededListener(this);
        config.setOnDeeplinkResponseListener(this);

        config.setSendInBackground(true);

        Adjust.onCreate(config);
    }

    /**
     * 事件上报
     */
    public void trackEvent(String eventToken,
                           double amount,
                           String currency,
                           String orderId,
                           Map<String, Object> callbackParams,
                           Map<String, Object> partnerParams,
                           String callbackId) {
        // 虚拟包不在本地上报
        if (isVirtualApp()) {
            Log.e(TAG, "虚拟包不支持本地上报事件");
            return;
        }
        AdjustEvent event = new AdjustEvent(eventToken);
        // Revenue is attached only for a positive amount; 0 (also what the JSON overload passes
        // when amount is missing) or a negative value sends the event without revenue.
        if (amount > 0) {
            event.setRevenue(amount, currency);
        }
        if (orderId != null) {
            event.setOrderId(orderId);
        }
        if (callbackParams != null) {
            for (String key : callbackParams.keySet()) {
                // Each value is turned into a string; a null value is passed on as null, not as
                // the text "null".
                event.addCallbackParameter(key, Objects.toString(callbackParams.get(key), null));
            }
        }
        if (partnerParams != null) {
            for (String key : partnerParams.keySet()) {
                event.addPartnerParameter(key, Objects.toString(partnerParams.get(key), null));
            }
        }
        // A null or empty callbackId leaves the event without one.
        if (!TextUtils.isEmpty(callbackId)) {
            event.setCallbackId(callbackId);
        }
        Adjust.trackEvent(event);
    }

    public void trackEvent(JSONObject jsonObject) {
        // 虚拟包不在本地上报
        if (isVirtualApp()) {
            Log.e(TAG, "虚拟包不支持本地上报事件");
            return;
        }
        if (jsonObject == null) {
            Log.e(TAG, "adjust_track_event1 jsonObject is null.");
            return;
        }
        String eventName = jsonObject.getString("event_name");
        // fastjson's getFloatValue gives 0 when amount is absent, which the overload above treats
        // as no revenue; the float is widened to double in the call below.
        float value = jsonObject.getFloatValue("amount");
        String currencyCode = jsonObject.getString("currency");
        String orderId = jsonObject.getString("order_id");
        String callbackParamsJson = jsonObject.getString("callback_params");
        String partnerParamsJson = jsonObject.getString("partner_params");
        String callbackId = jsonObject.getString("callback_id");
        JSONObject callbackParamsJsonObj = null;
        // callback_params and partner_params arrive as JSON text inside the request, e.g. the
        // string {"level":5}, which becomes a map whose value 5 is later sent as "5"; empty text
        // means no parameters.
        if (!TextUtils.isEmpty(callbackParamsJson)) {
            callbackParamsJsonObj = JSONObject.parseObject(callbackParamsJson);
        }
        JSONObject partnerParamsJsonObj = null;
        if (!TextUtils.isEmpty(partnerParamsJson)) {
            partnerParamsJsonObj = JSONObject.parseObject(partnerParamsJson);
        }
        trackEvent(
                eventName,
                value,
                currencyCode,
                orderId,
                callbackParamsJsonObj == null ? null : callbackParamsJsonObj.getInnerMap(),
                partnerParamsJsonObj == null ? null : partnerParamsJsonObj.getInnerMap(),
                callbackId
        );
    }

    public String getAttribution() {
        // 虚拟包使用缓存归因
        if (isVirtualApp()) {
            Log.i(TAG, "虚拟包使用缓存归因");
            return getAttributionVirtual();
        }

        AdjustAttribution attribution = Adjust.getAttribution();
        // Missing attribution is reported as "{}", which startCheck treats as still waiting.
        if (attribution == null) {
            return "{}";
        }
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("adid", attribution.adid);
        jsonObj.put("adgroup", attribution.adgroup);
        jsonObj.put("campaign", attribution.campaign);
        jsonObj.put("clickLabel", attribution.clickLabel);
        jsonObj.put("costAmount", attribution.costAmount);
        jsonObj.put("costCurrency", attribution.costCurrency);
        jsonObj.put("costType", attribution.costType);
        jsonObj.put("creative", attribution.creative);
        jsonObj.put("network", attribution.network);
        jsonObj.put("trackerName", attribution.trackerName);
        jsonObj.put("trackerToken", attribution.trackerToken);
        return jsonObj.toString();
    }

    /**
     * Values from the cache file's attribution, gaid and adid keys; they stay null until a load
     * succeeds.
     */
    private String mVirtualAttributionString = null;
    private String mVirtualGAID = null;
    private String mVirtualADID = null;

    private void loadAttributionVirtual() {
        File file = new File(mContext.getFilesDir(), "AdjustAttributionJson");
        if (!file.exists()) {
            return;
        }

        try {
            // A read or parse failure is printed and leaves the fields as they were, so the
            // getters fall back to "{}" or null.
            String jsonStr = IOUtils.readAllString(file);
            JSONObject jsonObject = JSONObject.parseObject(jsonStr);
            mVirtualAttributionString = jsonObject.getString("attribution");
            mVirtualGAID = jsonObject.getString("gaid");
            mVirtualADID = jsonObject.getString("adid");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getAttributionVirtual() {
        try {
            // Reloads lazily when the load in init failed.
            if(mVirtualAttributionString == null){
                loadAttributionVirtual();
            }
            return mVirtualAttributionString != null ? mVirtualAttributionString : "{}";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "{}";
    }

    @Override
    public void onAttributionChanged(AdjustAttribution attribution) {
        Log.i(TAG, "onAttributionChanged attribution = " + attribution.toString());
    }

    @Override
    public void onFinishedSessionTrackingFailed(AdjustSessionFailure sessionFailure) {
        Log.i(TAG, "onFinishedSessionTrackingFailed");
    }

    @Override
    public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccess) {
        Log.i(TAG, "onFinishedSessionTrackingSucceeded");
    }

    @Override
    public void onFinishedEventTrackingFailed(AdjustEventFailure eventFailure) {
        Log.i(TAG, "onFinishedEventTrackingFailed");
    }

    @Override
    public void onFinishedEventTrackingSucceeded(AdjustEventSuccess eventSuccess) {
        Log.i(TAG, "onFinishedEventTrackingSucceeded");
    }

    @Override
    public boolean launchReceivedDeeplink(Uri uri) {
        // Returning false tells Adjust not to open a deferred deep link itself.
        return false;
    }

    public String getGAID() {
        // 虚拟包缓存GAID
        if (isVirtualApp()) {
            if(mVirtualGAID == null){
                loadAttributionVirtual();
            }
            return mVirtualGAID;
        }

        // A non-empty cached id is returned without asking Adjust again.
        if (!TextUtils.isEmpty(mGAID)) {
            return mGAID;
        }

        // The callback stores the id when Adjust delivers it; this call returns whatever mGAID
        // holds at that moment, often still empty, and a later call picks up the stored value.
        Adjust.getGoogleAdId(mContext, new OnDeviceIdsRead() {
            @Override
            public void onGoogleAdIdRead(String googleAdId) {
                mGAID = googleAdId;
            }
        });
        return mGAID;
    }

    /**
     * startCheck replaces mListener each time; mCheckCount is shared by the empty and non-empty
     * paths of the timer task.
     */
    public AdjustCheckListener mListener = null;
    private Timer mCheckTimer = null;
    private static final int TOTAL_CHECK_COUNT = 10;
    private int mCheckCount = 0;

    public void startCheck(AdjustCheckListener listener) {
        // Cancels any running poll first, so only one timer drives the shared counter and
        // listener.
        stopCheck();
        mListener = listener;
        mCheckCount = 0;
        mCheckTimer = new Timer();
        mCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                String attribution = getAttribution();
                // With empty or "{}" attribution, counts 0 through 10 return silently; with no
                // attribution at all, the 12th tick (about 12 s in) moves the count from 11 to 12
                // and falls through to finish.
                if (attribution == null || TextUtils.isEmpty(attribution) || attribution.equals("{}")) {
                    // an attribution that never comes still ends the check once the count runs out
                    if (mCheckCount++ <= TOTAL_CHECK_COUNT) {
                        return;
                    }
                }
                // Finishing stops the timer and reports finished=true with whatever getAttribution
                // returns then, which may be "{}".
                if (mCheckCount > TOTAL_CHECK_COUNT) {
                    stopCheck();
                    if (mListener != null) {
                        mListener.onResult(getAttribution(), true);
                    }
                    return;
                } else if (mListener != null) {
                    // A non-empty attribution before the limit is reported with finished=false on
                    // every tick; if it is there from the start, that gives 11 such calls (counts
                    // 0 to 10), and the 12th tick finishes with true.
                    mListener.onResult(getAttribution(), false);
                }
                mCheckCount++;
            }
        }, 1000, 1000);
    }

    public void stopCheck() {
        // The timer is dropped after cancel because a cancelled java.util.Timer cannot schedule
        // again, so startCheck always builds a fresh one.
        if (mCheckTimer != null) {
            mCheckTimer.cancel();
            mCheckTimer = null;
        }
    }
}
