/*
 * Sends GET and POST requests built from JSON strings and logs the responses. fields turns a JSON
 * object string into a map, and withHeaders copies that map onto the request headers. Each method
 * sends its request asynchronously on a new OkHttpClient and writes the outcome only to the log,
 * so callers get nothing back.
 */
package com.garletia.utils;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtils {

    private static final String TAG = HttpUtils.class.getName();

    // data and headerData are JSON objects: the query or form fields, and the request headers
    private static Map<String, Object> fields(String json) {
        // A null or empty string gives an empty map, so no headers or fields are added.
        return TextUtils.isEmpty(json) ? Collections.emptyMap() : JSONObject.parseObject(json).getInnerMap();
    }

    private static Request.Builder withHeaders(Request.Builder builder, String headerData) {
        for (Map.Entry<String, Object> header : fields(headerData).entrySet()) {
            // header() replaces any earlier value with the same name; null values become empty
            // strings.
            builder.header(header.getKey(), Objects.toString(header.getValue(), ""));
        }
        return builder;
    }

    public static void doGet(String url, String data, String headerData) {
        // HttpUrl.get throws IllegalArgumentException for a malformed URL, before any request is
        // made.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, Object> field : fields(data).entrySet()) {
            // Each field becomes a query parameter encoded by HttpUrl; for example, {"a":1,"b":"x
            // y"} appends a=1 and b=x%20y.
            urlBuilder.addQueryParameter(field.getKey(), Objects.toString(field.getValue(), ""));
        }
        Request request = withHeaders(new Request.Builder(), headerData)
                .url(urlBuilder.build())
                .get()
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "doGet onFailure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read as a string and only logged.
                Log.d(TAG, "doGet onResponse = " + response.body().string());

            }
        });
    }

    public static void doPost(String url, String data, String headerData) {
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder formBodyBuilder = new FormBody.Builder();

        // In doPost a JSON parse failure is printed and no request is sent; in doGet the same
        // failure propagates to the caller.
        try {
            Map<String, Object> map = fields(data);
            for (String key : map.keySet()) {
                // Fields are sent as form-urlencoded text, with null values as empty strings.
                formBodyBuilder.add(key, Objects.toString(map.get(key), ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        FormBody requestBody = formBodyBuilder.build(); 
        Request request = withHeaders(new Request.Builder(), headerData)
        .url(url)
        .post(requestBody)
        .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "doPost onFailure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "doPost onResponse = " + response.body().string());

            }
        });
    }
}
