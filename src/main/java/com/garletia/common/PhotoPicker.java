/*
 * Lets the page pick a picture through the system's content picker and upload a file. Both answer
 * asynchronously with a NativeEntity JSON string, sent through JsBridge or NativeBridge as
 * Constants.IS_WEB_VIEW selects. selectPicture records the page's task id and starts the picker.
 * Once the activity's result is passed to onActivityResult, it copies the image into the cache
 * folder and answers under that id. uploadPicture posts a file as multipart form data and answers
 * from OkHttp's callback.
 */
package com.garletia.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.alibaba.fastjson.JSONObject;
import com.cocos.service.SDKWrapper;
import com.garletia.Constants;
import com.garletia.bridge.JsBridge;
import com.garletia.bridge.NativeBridge;
import com.garletia.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PhotoPicker {

    private static final int REQUEST_CODE_SELECT_PICTURE = 0x5E1;

    private static PhotoPicker mInstance = null;

    /**
     * Only one selection is tracked: a second selectPicture before the first result arrives
     * replaces this id, so only the latest task gets the answer.
     */
    private String mSelectTaskId = null;

    public static PhotoPicker get() {
        if (mInstance == null) {
            mInstance = new PhotoPicker();
        }
        return mInstance;
    }

    private static void answer(String taskId, String command, int code, Object data, String msg) {
        String result = NativeEntity.createResp(code, data, msg);
        if (Constants.IS_WEB_VIEW) {
            JsBridge.callJavaScript(taskId, command, result);
        } else {
            NativeBridge.callJavaScript(taskId, command, result);
        }
    }

    public void selectPicture(JSONObject params) {
        mSelectTaskId = params.getString("task_id");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        SDKWrapper.shared().getActivity().startActivityForResult(intent, REQUEST_CODE_SELECT_PICTURE);
    }

    /**
     * Takes the picker's result: copies the picked image into the cache folder and answers with its path.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes belong to other callers and are left alone.
        if (requestCode != REQUEST_CODE_SELECT_PICTURE) {
            return;
        }
        // If the picker is cancelled, or its result carries no URI, the pending task gets code -1.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            answer(mSelectTaskId, "selectPicture", -1, "", "Select picture cancelled.");
            return;
        }
        Activity activity = SDKWrapper.shared().getActivity();
        Uri uri = data.getData();
        try (InputStream inputStream = activity.getContentResolver().openInputStream(uri)) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(activity.getContentResolver().getType(uri));
            // The extension comes from the content type, e.g. image/png gives
            // picture_<millis>.png; an unknown type leaves the name without an extension.
            String name = "picture_" + System.currentTimeMillis() + (extension == null ? "" : "." + extension);
            File file = IOUtils.inputStream2File(inputStream, new File(activity.getCacheDir(), name), false);
            JSONObject result = new JSONObject();
            result.put("path", file.getAbsolutePath());
            answer(mSelectTaskId, "selectPicture", 0, result, "Select picture succeed.");
        } catch (Exception e) {
            e.printStackTrace();
            answer(mSelectTaskId, "selectPicture", -1, "", "Select picture failed.");
        }
    }

    public void uploadPicture(JSONObject params) {
        final String taskId = params.getString("task_id");
        String url = params.getString("url");
        String filePath = params.getString("file_path");
        File file = filePath == null ? null : new File(filePath);
        // A missing file_path, or a path that is not a regular file, answers -1 at once and sends
        // no request.
        if (file == null || !file.isFile()) {
            answer(taskId, "uploadPicture", -1, "", "File not exists: " + filePath);
            return;
        }
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/*"), file))
                .build();
        Request request;
        try {
            // Request.Builder.url throws IllegalArgumentException for a null or malformed URL; it
            // is caught here and answered rather than thrown to the caller.
            request = new Request.Builder().url(url).post(body).build();
        } catch (Exception e) {
            answer(taskId, "uploadPicture", -1, "", "Upload picture failed: " + e.getMessage());
            return;
        }
        // The callbacks run on OkHttp's worker thread, not the caller's, so the answer reaches the
        // bridge from that thread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answer(taskId, "uploadPicture", -1, "", "Upload picture failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The server's body text is returned as data both on success and on an HTTP error,
                // e.g. a 500 answers -1 with the body and "HTTP 500".
                String reply = response.body() == null ? "" : response.body().string();
                if (response.isSuccessful()) {
                    answer(taskId, "uploadPicture", 0, reply, "Upload picture succeed.");
                } else {
                    answer(taskId, "uploadPicture", -1, reply, "Upload picture failed: HTTP " + response.code());
                }
            }
        });
    }
}
