package com.zenvarex.roadqu.core;

import com.zenvarex.roadqu.utils.CString;
import com.zenvarex.roadqu.utils.DateTime;
import com.zenvarex.roadqu.utils.Tools;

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
    private static final int DEFAULT_RETURE_VALUE = -1;

    /**
     * Returns null when the text is not a JSON array.
     */
    public static JSONArray asJSONArray(String paramString) {
        JSONArray localJSONArray = null;
        try {
            JSONTokener localJSONTokener = new JSONTokener(paramString);
            localJSONArray = new JSONArray(localJSONTokener);
        } catch (JSONException ex) {
            Tools.printLog(6, TAG, "Parser-asJSONArray", ex);
        }
        return localJSONArray;
    }

    public static JSONObject asJSONObject(String paramString) {
        JSONObject localJSONObject = null;
        try {
            // Text containing "Undefined index" yields null without parsing. A null argument
            // throws NullPointerException, which is not caught here.
            if (paramString.indexOf("Undefined index") == -1) {
                JSONTokener localJSONTokener = new JSONTokener(paramString);
                localJSONObject = new JSONObject(localJSONTokener);
            }
        } catch (JSONException ex) {
            Tools.printLog(6, TAG, "Parser-asJSONObject", ex);
        }
        return localJSONObject;
    }

    /**
     * Returns "" when the object is null, the name is empty, the key is absent or its value is
     * JSON null.
     */
    public static String getRawString(String name, JSONObject jsonObject) {
        String result = "";
        if (jsonObject != null && !CString.isNullOrEmpty(name)) {
            boolean bool = jsonObject.isNull(name);
            if (bool == false) {
                try {
                    result = jsonObject.getString(name);
                } catch (JSONException ex) {
                    Tools.printLog(6, TAG, "Parser-getRawString", ex);
                }
            }
        }
        return result;
    }

    public static int getInt(String name, JSONObject jsonObj) {
        String str = getRawString(name, jsonObj);
        // A missing value gives -1. Non-numeric text throws NumberFormatException.
        return CString.isNullOrEmpty(str) ? DEFAULT_RETURE_VALUE : Integer.parseInt(str);
    }

    public static Date getDate(String name, JSONObject jsonObj) {
        String localString = getRawString(name, jsonObj);
        Date localDate = null;
        if (!CString.isNullOrEmpty(localString)) {
            localDate = DateTime.getDate(localString, "yyyy-MM-dd HH:mm:ss");
        }
        return localDate;
    }

    public static Date getDate(String name, JSONObject jsonObject, String format) {
        String localString = getRawString(name, jsonObject);
        Date localDate = null;
        if (!CString.isNullOrEmpty(localString)) {
            localDate = DateTime.getDate(localString, format);
        }
        return localDate;
    }

    /**
     * Only "true", ignoring case, gives true. A missing value gives false.
     */
    public static boolean getBoolean(String name, JSONObject jsonObj) {
        String localString = getRawString(name, jsonObj);
        boolean result = false;
        if (!CString.isNullOrEmpty(localString)) {
            result = Boolean.parseBoolean(localString);
        }
        return result;
    }

    /**
     * A missing value gives 0. Non-numeric text throws NumberFormatException.
     */
    public static Long getLong(String name, JSONObject jsonObj) {
        String localString = getRawString(name, jsonObj);
        long d = 0L;
        if (!CString.isNullOrEmpty(localString)) {
            d = Long.parseLong(localString);
        }
        return d;
    }

    public static double getDouble(String name, JSONObject jsonObj) {
        String localString = getRawString(name, jsonObj);
        double d = 0;
        if (!CString.isNullOrEmpty(localString)) {
            d = Double.parseDouble(localString);
        }
        return d;
    }

    /**
     * A missing value gives 1, not 0, and the float is widened to double.
     */
    public static double getFloat(String name, JSONObject jsonObj) {
        String localString = getRawString(name, jsonObj);
        float d = 1;
        if (!CString.isNullOrEmpty(localString)) {
            d = Float.parseFloat(localString);
        }
        return d;
    }
}
