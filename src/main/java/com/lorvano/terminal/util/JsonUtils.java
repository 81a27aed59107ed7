package com.lorvano.terminal.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * org.json helpers that fall back to empty values or defaults instead of throwing.
 */
public final class JsonUtils {

    private JsonUtils() {}

    /** The parsed object; an empty one for null or text that is not a JSON object. */
    public static JSONObject parseOrEmpty(String text) {
        if (text == null) return new JSONObject();
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** The parsed array; an empty one for null or text that is not a JSON array. */
    public static JSONArray parseArrayOrEmpty(String text) {
        if (text == null) return new JSONArray();
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** The value as a string; def when the key is missing or null. */
    public static String getStr(JSONObject o, String key, String def) {
        return o.isNull(key) ? def : o.optString(key, def);
    }

    /** The value as a boolean (true/false or "true"/"false"); def otherwise. */
    public static boolean getBool(JSONObject o, String key, boolean def) {
        return o.optBoolean(key, def);
    }

    /** The value as a long (numbers and numeric strings); def otherwise. */
    public static long getLong(JSONObject o, String key, long def) {
        return o.optLong(key, def);
    }

    /** Every element as a string; empty for a null array. */
    public static List<String> strList(JSONArray arr) {
        List<String> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) out.add(arr.optString(i));
        return out;
    }

    public static JSONArray fromList(List<String> list) {
        return new JSONArray(list);
    }
}
