/*
 * Opens Android share sheets for text and images, using ACTION_SEND intents wrapped in a chooser
 * and started from the activity held by SDKWrapper. shareTextToSystem and shareImgToSystem pin the
 * intent to one package with setPackage and add FLAG_ACTIVITY_NEW_TASK; shareText and shareImage
 * leave the choice of app to the user. The JSONObject overloads read their arguments from params
 * and report status 0 or -1 through NativeEntity.createResp. Status 0 only means the chooser was
 * started, not that anything was shared.
 */
package com.garletia.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.cocos.service.SDKWrapper;
import com.garletia.common.NativeEntity;

import java.io.File;

public class SystemShareUtils {

    public static void shareTextToSystem(String content, String packageName) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Limits the target to packageName; a null packageName leaves the intent unrestricted.
        intent.setPackage(packageName);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.setType("text/plain");
        SDKWrapper.shared().getActivity().startActivity(Intent.createChooser(intent, "share"));
    }

    /**
     * Reads "text" and "packageName"; any exception, including a failed startActivity, gives
     * status -1.
     */
    public static String shareTextToSystem(JSONObject params) {
        try {
            String content = params.getString("text");
            String packageName = params.getString("packageName");
            shareTextToSystem(content, packageName);
            return NativeEntity.createResp(0, "", "share success");
        } catch (Exception e) {
            e.printStackTrace();
            return NativeEntity.createResp(-1, "", "share failed");
        }
    }

    public static void shareImgToSystem(Activity activity, String picturePath, String content, String packageName) {

        try {
            File f = new File(picturePath);
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(SDKWrapper.shared().getActivity(), SDKWrapper.shared().getActivity().getPackageName() + ".FileProvider", f);
            } else {
                uri = Uri.fromFile(f);
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            if (!TextUtils.isEmpty(content)) {
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_TEXT, content);
            } else {
                intent.setType("image/*");
            }
            // The URI grants let the receiving app open the content URI without holding storage
            // permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setPackage(packageName);
            SDKWrapper.shared().getActivity().startActivity(Intent.createChooser(intent, "share"));
        } catch (Exception e) {
            // Errors are only printed; this method returns nothing either way.
            e.printStackTrace();
        }
    }

    /**
     * Rejects null or empty text with status -1 before any intent is built.
     */
    public static String shareText(String text) {
        if(TextUtils.isEmpty(text)) {
            return NativeEntity.createResp(-1, "", "Param text cannnot be empty.");
        }

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("text/plain");
            SDKWrapper.shared().getActivity().startActivity(Intent.createChooser(intent, "Select"));
            return  NativeEntity.createResp(0, "", "Share text succeed.");
        } catch (Exception e) {
            e.printStackTrace();
            return NativeEntity.createResp(-1, "", "Share text failed.");
        }
    }

    public static String shareText(JSONObject params) {
        try {
            String text = params.getString("text");
            return shareText(text);
        } catch (Exception e) {
            e.printStackTrace();
            return NativeEntity.createResp(-1, "", "Share text failed.");
        }
    }

    public static String shareImage(String path, String content) {

        try {
            File f = new File(path);
            Uri uri = null;
            // Same URI choice as in shareImgToSystem; a path outside the FileProvider's configured
            // roots makes getUriForFile throw, which gives status -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(SDKWrapper.shared().getActivity(), SDKWrapper.shared().getActivity().getPackageName() + ".FileProvider", f);
            } else {
                uri = Uri.fromFile(f);
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            if (!TextUtils.isEmpty(content)) {
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_TEXT, content);
            } else {
                intent.setType("image/*");
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            SDKWrapper.shared().getActivity().startActivity(Intent.createChooser(intent, "Select"));
            return NativeEntity.createResp(0, "", "Share image succeed.");
        } catch (Exception e) {
            e.printStackTrace();
            return NativeEntity.createResp(-1, "", "Share image failed.");
        }

    }

    /**
     * Reads "path" and "desc"; with fastjson a missing "desc" reads as null, so the image is
     * shared without extra text.
     */
    public static String shareImage(JSONObject params) {
        try {
            String path = params.getString("path");
            String content = params.getString("desc");
            return shareImage(path, content);
        }catch (Exception e) {
            return NativeEntity.createResp(-1, "", "Share image failed.");
        }
    }

}
