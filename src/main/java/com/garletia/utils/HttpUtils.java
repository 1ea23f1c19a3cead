package com.garletia.utils;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtils {

    private static final String TAG = HttpUtils.class.getName();

    public static void doGet(String url, String data, String headerData) {
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "doGet onFailure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "doGet onResponse = " + response.body().toString());

            }
        });
    }

    public static void doPost(String url, String data, String headerData) {
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder formBodyBuilder = new FormBody.Builder();

        try {
            JSONObject jsonObject = JSONObject.parseObject(data);
            Map<String, Object> map = jsonObject.getInnerMap();            
            for (String key : map.keySet()) {
                formBodyBuilder.add(key, map.get(key).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        FormBody requestBody = formBodyBuilder.build(); 
        Request request = new Request.Builder()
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
                Log.d(TAG, "doPost onResponse = " + response.body().toString());

            }
        });
    }
}
