/*
 * Collects device facts as plain values: battery, network type, IDs, build fields, language and
 * SIM details, mostly from system services of the MainApp context. The only value it stores is the
 * identifier, which it keeps in shared preferences.
 */
package com.garletia.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.cocos.service.MainApp;
import com.garletia.adjust.AdjustSDK;
import com.garletia.utils.SharedPreferencesUtils;

import java.util.UUID;

public class DeviceInfo {

    private static final String IDENTIFIER_KEY = "identifier";

    public static int getBatteryLevel() {
        BatteryManager batteryManager = (BatteryManager) MainApp.get().getSystemService(Context.BATTERY_SERVICE);
        // BATTERY_PROPERTY_CAPACITY is the remaining charge as a percentage, for example 57.
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    public static String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) MainApp.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, both give "none"; any type other
        // than the three listed gives "other", for example Bluetooth.
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            default:
                return "other";
        }
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(MainApp.get().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getGAID() {
        return AdjustSDK.get().getGAID();
    }

    /**
     * A random UUID is generated on the first call and saved under "identifier", so later calls
     * return the same value; an empty stored string counts as missing and is replaced.
     */
    public static String getIdentifier() {
        String identifier = SharedPreferencesUtils.getString(MainApp.get(), IDENTIFIER_KEY, "");
        if (TextUtils.isEmpty(identifier)) {
            identifier = UUID.randomUUID().toString();
            SharedPreferencesUtils.setString(MainApp.get(), IDENTIFIER_KEY, identifier);
        }
        return identifier;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static int getDeviceSDK() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDeviceAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceDefaultLanguage() {
        // Reads the first locale of the system resources, which follows the device setting rather
        // than any locale the app sets for itself, for example "en" for English.
        return Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
    }

    public static String getSimInfo(Activity activity) {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Passing true makes fastjson keep insertion order, so the string always begins with
        // sim_state, then operator, operator_name and country.
        JSONObject info = new JSONObject(true);
        info.put("sim_state", tm.getSimState());
        info.put("operator", tm.getSimOperator());
        info.put("operator_name", tm.getSimOperatorName());
        info.put("country", tm.getSimCountryIso());
        return info.toJSONString();
    }
}
