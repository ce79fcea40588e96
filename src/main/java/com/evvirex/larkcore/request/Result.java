/*
 * Holds the server's reply envelope of code, message and result, built from JSON. Absent keys
 * become code 0 and empty strings, so only text that does not parse raises JSONException.
 */
package com.evvirex.larkcore.request;

import org.json.JSONException;
import org.json.JSONObject;

public final class Result {

    /**
     * The code that the request classes compare against to accept a reply as successful.
     */
    public static int RESPONSE_OK = 1000;

    public final int code;
    public final String message;
    public final String result;
    public static Result fromJsonString(String ret) throws JSONException {
        JSONObject jsonObject = new JSONObject(ret);
        return new Result(jsonObject.optInt("code", 0),
                jsonObject.optString("message", ""),
                jsonObject.optString("result", ""));
    }

    public Result(int code, String message, String result) {
        this.code = code;
        this.message = message;
        this.result = result;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getResult() {
        return result;
    }
}
