/*
 * Runs small device actions for the page on the activity held by SDKWrapper: opening settings or
 * URLs, checking installed packages, the clipboard, vibration, toasts, dialogs and locale queries.
 * gotoAppSetting and isAppInstalled return a NativeEntity JSON string with code 0, or -1 when they
 * catch an exception. The rest return plain values or nothing and let exceptions reach the caller.
 */
package com.garletia.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.cocos.service.SDKWrapper;

import java.util.Locale;

public class NativeCommon {

    public static String gotoAppSetting() {
        try {
            Activity activity = SDKWrapper.shared().getActivity();
            // The data URI is package:<this app's package>, which tells the details screen which
            // app to show; if startActivity throws, for example because no activity handles the
            // intent, code -1 is returned.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return NativeEntity.createResp(0, "", "Open app setting succeed.");
        } catch (Exception e) {
            e.printStackTrace();
            return NativeEntity.createResp(-1, "", "Open app setting failed.");
        }
    }

    public static String isAppInstalled(JSONObject params) {
        try {
            String packageName = params.getString("packageName");
            boolean installed;
            try {
                // A NameNotFoundException means the package is not installed; any other failure,
                // such as a null activity, falls to the outer catch.
                SDKWrapper.shared().getActivity().getPackageManager().getPackageInfo(packageName, 0);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
            // The result is written into the caller's params object, and that object becomes the
            // reply data, e.g. {"packageName":"x"} becomes
            // {"packageName":"x","is_installed":false}.
            params.put("is_installed", installed);
            return NativeEntity.createResp(0, params, "Check app installed succeed.");
        } catch (Exception e) {
            e.printStackTrace();
            return NativeEntity.createResp(-1, params, "Check app installed failed.");
        }
    }

    public static void openURL(JSONObject params) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(params.getString("url")));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SDKWrapper.shared().getActivity().startActivity(intent);
    }

    private static ClipboardManager clipboard() {
        return (ClipboardManager) SDKWrapper.shared().getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static void setClipboard(String content) {
        clipboard().setPrimaryClip(ClipData.newPlainText("content", content));
    }

    public static String getClipboard() {
        ClipData clip = clipboard().getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        // coerceToText also turns URI or intent items into text, so clips that are not text still
        // yield a string; an empty or missing clip gives "".
        return clip.getItemAt(0).coerceToText(SDKWrapper.shared().getActivity()).toString();
    }

    public static void vibrate(int milliseconds) {
        Vibrator vibrator = (Vibrator) SDKWrapper.shared().getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // createOneShot needs a positive duration and throws IllegalArgumentException for zero or
        // less; VibrationEffect requires API 26.
        vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    public static void showToast(String content, int duration) {
        Activity activity = SDKWrapper.shared().getActivity();
        // Posting to the UI thread lets callers on any thread show a toast; duration is a Toast
        // length constant such as Toast.LENGTH_SHORT.
        activity.runOnUiThread(() -> Toast.makeText(activity, content, duration).show());
    }

    public static void showDialog(String title, String content, String okText, String cancelText) {
        Activity activity = SDKWrapper.shared().getActivity();
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(okText, (dialog, which) -> dialog.dismiss())
                .setNegativeButton(cancelText, (dialog, which) -> dialog.dismiss())
                .show());
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }
}
