/*
 * Wraps org.json to turn response text into a JSONArray or JSONObject and to read typed fields
 * from an object. Parse failures are logged and give null. Each typed getter reads the field as
 * text through getRawString and converts it. A getter falls back to a fixed default when the
 * object, name or value is missing, null or empty. A value that fails numeric parsing throws
 * NumberFormatException to the caller.
 */
package com.zenvarex.roadqu.core;

import com.zenvarex.roadqu.utils.CString;
import com.zenvarex.roadqu.utils.DateTime;
import com.zenvarex.roadqu.utils.Tools;

import android.util.Log;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * @desc Json
 */
public final class Parser {
    private final static String TAG = "Parser";
    private static final int DEFAULT_RETURN_VALUE = -1;

    public static JSONArray asJSONArray(String text) {
        JSONArray result = null;
        try {
            result = new JSONArray(new JSONTokener(text));
        } catch (JSONException ex) {
            Tools.printLog(Log.ERROR, TAG, "Parser-asJSONArray", ex);
        }
        return result;
    }

    public static JSONObject asJSONObject(String text) {
        JSONObject result = null;
        try {
            // Text containing "Undefined index" gives null without any parse attempt.
            if (text.indexOf("Undefined index") == -1) {
                result = new JSONObject(new JSONTokener(text));
            }
        } catch (JSONException ex) {
            Tools.printLog(Log.ERROR, TAG, "Parser-asJSONObject", ex);
        }
        return result;
    }

    /**
     * Returns "" when the object or name is null or empty, or the key is absent or JSON null.
     * Otherwise getString gives the value as text, so the number 12 becomes "12".
     */
    public static String getRawString(String name, JSONObject jsonObject) {
        String result = "";
        if (jsonObject != null && !CString.isNullOrEmpty(name)) {
            if (!jsonObject.isNull(name)) {
                try {
                    result = jsonObject.getString(name);
                } catch (JSONException ex) {
                    Tools.printLog(Log.ERROR, TAG, "Parser-getRawString", ex);
                }
            }
        }
        return result;
    }

    public static int getInt(String name, JSONObject jsonObj) {
        String str = getRawString(name, jsonObj);
        // A missing value gives -1. For example, {"n":"12"} gives 12, while {"n":1.5} yields
        // "1.5", which makes parseInt throw.
        return CString.isNullOrEmpty(str) ? DEFAULT_RETURN_VALUE : Integer.parseInt(str);
    }

    public static Date getDate(String name, JSONObject jsonObj) {
        String value = getRawString(name, jsonObj);
        Date result = null;
        if (!CString.isNullOrEmpty(value)) {
            // Default pattern for this form; the three-argument overload takes the pattern from
            // the caller.
            result = DateTime.getDate(value, "yyyy-MM-dd HH:mm:ss");
        }
        return result;
    }

    public static Date getDate(String name, JSONObject jsonObject, String format) {
        String value = getRawString(name, jsonObject);
        Date result = null;
        if (!CString.isNullOrEmpty(value)) {
            result = DateTime.getDate(value, format);
        }
        return result;
    }

    public static boolean getBoolean(String name, JSONObject jsonObj) {
        String value = getRawString(name, jsonObj);
        boolean result = false;
        if (!CString.isNullOrEmpty(value)) {
            // Only "true", in any letter case, gives true; any other text and missing values give
            // false.
            result = Boolean.parseBoolean(value);
        }
        return result;
    }

    public static Long getLong(String name, JSONObject jsonObj) {
        String value = getRawString(name, jsonObj);
        long d = 0L;
        if (!CString.isNullOrEmpty(value)) {
            d = Long.parseLong(value);
        }
        return d;
    }

    public static double getDouble(String name, JSONObject jsonObj) {
        String value = getRawString(name, jsonObj);
        double d = 0;
        if (!CString.isNullOrEmpty(value)) {
            d = Double.parseDouble(value);
        }
        return d;
    }

    public static double getFloat(String name, JSONObject jsonObj) {
        String value = getRawString(name, jsonObj);
        // A missing value gives 1, unlike getDouble's 0, and the float is widened to the double
        // return type.
        float d = 1;
        if (!CString.isNullOrEmpty(value)) {
            d = Float.parseFloat(value);
        }
        return d;
    }
}
