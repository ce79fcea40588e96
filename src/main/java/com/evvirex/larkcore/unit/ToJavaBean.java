package com.evvirex.larkcore.unit;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONException;

/**
 * Fills a bean's public fields, nested beans and lists included, from a JSON object.
 */
public class ToJavaBean {

    /**
     * Malformed or empty JSON throws JSONException, as org.json does.
     */
    public static <T> T toJavaBean(String json, Class<T> c) throws JSONException {
        T bean;
        try {
            bean = new Gson().fromJson(json, c);
        } catch (JsonParseException e) {
            throw new JSONException(e.getMessage());
        }
        if (bean == null) {
            throw new JSONException("no JSON object in: " + json);
        }
        return bean;
    }
}
