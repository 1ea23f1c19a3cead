package com.garletia.common;

import com.alibaba.fastjson.JSONObject;

/**
 * The answer the page gets: {"code": ..., "data": ..., "msg": ...}.
 */
public class NativeEntity {

    public static String createResp(int code, Object data, String msg) {
        JSONObject resp = new JSONObject(true);
        resp.put("code", code);
        resp.put("data", data);
        resp.put("msg", msg);
        return resp.toJSONString();
    }
}
