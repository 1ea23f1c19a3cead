/*
 * Sends text or an image to WhatsApp through an ACTION_SEND intent aimed at the "com.whatsapp"
 * package and started from the activity held by SDKWrapper. Each JSON overload reads its fields
 * and delegates to the matching string overload. Every path returns a NativeEntity response
 * string: code 0 once the activity is started, -1 for empty input or any exception. A launch
 * failure also shows an "Install WhatsApp first" toast.
 */
package com.garletia.whatsapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.cocos.service.SDKWrapper;
import com.garletia.common.NativeEntity;

import java.io.File;

public class WhatsAppSDK {

    private final static String TAG = WhatsAppSDK.class.getName();
    private final static String WHATSAPP = "com.whatsapp";

    public static String shareText(String text) {
        // Null or empty text is rejected before any intent is built.
        if (TextUtils.isEmpty(text)) {
            return NativeEntity.createResp(-1, "", "Param text cannot be empty.");
        }

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("text/plain");
            // Restricting the intent to one package means startActivity throws when WhatsApp is
            // missing, which sends control to the catch and its toast.
            intent.setPackage(WHATSAPP);
            SDKWrapper.shared().getActivity().startActivity(intent);
            // Success only means the WhatsApp activity was launched; whether the user actually
            // sends the message is not known here.
            return NativeEntity.createResp(0, "", "Share text succeed.");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(SDKWrapper.shared().getActivity().getApplication(), "Install WhatsApp first", Toast.LENGTH_SHORT).show();
        }

        return NativeEntity.createResp(-1, "", "Share text failed.");
    }

    public static String shareText(JSONObject jsonObject) {
        try {
            // fastjson's getString gives null for a missing key, so the string overload then
            // returns the empty-text error.
            String text = jsonObject.getString("text");
            return shareText(text);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return NativeEntity.createResp(-1, "", "Share text failed.");
    }

    public static String shareImage(String path, String text) {
        if (TextUtils.isEmpty(path)) {
            return NativeEntity.createResp(-1, "", "Param path cannot be empty.");
        }

        try {
            File imageFile = new File(path);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(SDKWrapper.shared().getActivity(), SDKWrapper.shared().getActivity().getPackageName() + ".FileProvider", imageFile);
            } else {
                uri = Uri.fromFile(imageFile);
            }

            // Grants read and write access on the URI directly to the WhatsApp package, in
            // addition to the grant flags set on the intent below.
            SDKWrapper.shared().getActivity().grantUriPermission(WHATSAPP,
                    uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // With a caption, the text is attached and the combined MIME type is used; without
            // one, only the image stream is sent.
            if (!TextUtils.isEmpty(text)) {
                shareIntent.setType("image/*,text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
                shareIntent.setType("image/*");
            }

            shareIntent.setPackage(WHATSAPP);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            SDKWrapper.shared().getActivity().startActivity(shareIntent);
            return NativeEntity.createResp(0, "{}", "Share image succeed.");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(SDKWrapper.shared().getActivity().getApplication(), "Install WhatsApp first", Toast.LENGTH_SHORT).show();
        }

        return NativeEntity.createResp(-1, "", "Share image failed.");
    }

    public static String shareImage(JSONObject jsonObject) {
        try {
            String path = jsonObject.getString("path");
            // The caption comes from "desc"; when it is missing the value is null and only the
            // image is shared.
            String text = jsonObject.getString("desc");
            return shareImage(path, text);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return NativeEntity.createResp(-1, "", "Share image failed.");
    }
}
