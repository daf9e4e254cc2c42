/*
 * Parses a response that has a string message and an integer errorCode, and keeps the raw JSON
 * alongside them. getResult throws JSONException when the text is not an object or either key is
 * missing or cannot be read as its type, so callers never get a partly filled Result.
 */
package com.garveto.upg;

import org.json.JSONException;
import org.json.JSONObject;

public class Result {

    public String message;

    public int errorCode;

    public String jsonStr;

    public static Result getResult(String jsonStr) throws JSONException {
        Result result = new Result();
        try {
            result.jsonStr = jsonStr;
            JSONObject root = new JSONObject(jsonStr);
            result.message = root.getString("message");
            result.errorCode = root.getInt("errorCode");
            return result;
        } catch (JSONException e) {
            throw e;
        }
    }
}
