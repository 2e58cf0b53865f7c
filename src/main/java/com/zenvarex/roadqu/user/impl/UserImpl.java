/*
 * Calls account and area endpoints through HttpClient, parses each JSON reply with Parser, and
 * copies the fields into a UserVO, an AddressVO or a result string. Every method follows the same
 * path: send the parameter map, treat a reply equal to "Connection refused" or "timeout" as a
 * failure, read the top-level success flag and the data field, then copy fields out of data.
 * Failures are reported to the caller's Handler as a Message whose what is 55. loginVerify also
 * writes the raw login reply to a cache file, can replay it when isNet is false, and fills the
 * static BLOG_TYPE_ICON_MAP that all instances share.
 */
package com.zenvarex.roadqu.user.impl;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenvarex.roadqu.R;
import com.zenvarex.roadqu.core.HttpClient;
import com.zenvarex.roadqu.core.Parser;
import com.zenvarex.roadqu.user.IUser;
import com.zenvarex.roadqu.utils.CString;
import com.zenvarex.roadqu.utils.FileUtil;
import com.zenvarex.roadqu.vo.AddressVO;
import com.zenvarex.roadqu.vo.DataVO;
import com.zenvarex.roadqu.vo.UserVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserImpl implements IUser {

    private static final String TAG = "UserImpl";

    private static final String KEY_DATA = "data";

    public static final String KEY_COUNT = "count";

    /**
     * Top-level reply flag read only by the subscribe and unsubscribe calls; when true, it makes a
     * reply whose success is false still count as "true".
     */
    private static final String KEY_SUBSCRIPTED = "subscripted";

    public static final String KEY_SUCCESS = "success";

    /**
     * 博客类别
     */
    public static final int KEY_NORMAL_WEI_BO = 1;// 普通微博
    public static final int KEY_FORWARD = 2;// 转发微博
    public static final int KEY_TUSHUO = 3;// 图说
    public static final int KEY_WEIQUN = 100; // 卫群
    public static final int KEY_LUKUAN = 200; // 路款
    public static final int KEY_ACTIVITY = 300; // 活动
    public static final int KEY_ASK = 400; // 提问
    public static final int KEY_SHARE_CAR = 500; // 拼车
    public static final int KEY_ZHUJI = 600;

    /**
     * Maps a category id to a drawable resource. Within this class it is filled only by
     * loginVerify and is never cleared, so entries from earlier logins remain. Ids without their
     * own case are all stored under key 0.
     */
    public static final HashMap<Integer, Integer> BLOG_TYPE_ICON_MAP = new HashMap<Integer, Integer>();

    /**
     * With isNet true, fetches urlString and caches the reply; otherwise it parses the last cached
     * reply. It returns null when the reply is a failure string. It returns a UserVO with
     * loginState false and the data text as msgs when success is false. Otherwise the UserVO
     * carries the token, profile fields and three category lists.
     */
    public UserVO loginVerify(Handler handler, String urlString,
            HashMap<String, String> map, boolean isNet)
            throws IOException, JSONException {

        String jsonStr = "";
        if (isNet) {
            Log.d(TAG, "loginVerify>>>>" + urlString);
            jsonStr = HttpClient.httpRequest(urlString, map);

            // The reply is cached before anything checks it, so a failure string or an
            // unsuccessful reply is cached too and is replayed on the next offline call.
            FileUtil.writeFileUseWriter("/data/data/com.zenvarex.roadqu/cache/", "userInfo",
                    jsonStr);
        } else {
            jsonStr = FileUtil.readFileFromJson("/data/data/com.zenvarex.roadqu/cache/",
                    "userInfo");
        }
        UserVO vo = null;
        // A failure string leaves vo null and only posts message 55, so callers must handle a null
        // result.
        if (!jsonStr.equals("Connection refused")
                && !jsonStr.equals("timeout")) {

            vo = new UserVO();

            // Any other reply that is not valid JSON throws JSONException out of this method
            // rather than posting a message.
            JSONObject jsonObj = new JSONObject(jsonStr);
            boolean sucState = Parser.getBoolean(KEY_SUCCESS, jsonObj);
            String data = Parser.getRawString(KEY_DATA, jsonObj);

            // On success, data is an object holding "token" and "user"; on failure, its raw text
            // is returned as the message.
            if (sucState) {
                jsonObj = Parser.asJSONObject(data);
                vo.setTokenKey(Parser.getRawString("token", jsonObj));
                String temp = Parser.getRawString("user", jsonObj);
                // From here on, jsonObj is the nested "user" object, so the three category lists
                // below are read from it, not from data.
                jsonObj = Parser.asJSONObject(temp);
                vo.setAvatar(Parser.getRawString("avatar", jsonObj));
                vo.setSex(Parser.getInt("sex", jsonObj));
                vo.setUid(Parser.getRawString("uid", jsonObj));
                vo.setUsername(Parser.getRawString("username", jsonObj));
                vo.setNickname(Parser.getRawString("nickname", jsonObj));
                vo.setLoginState(sucState);
            } else {
                vo.setMsgs(data);
                vo.setLoginState(false);
                return vo;
            }

            // Kept because the loops below reuse jsonObj for each array element.
            JSONObject userJson = jsonObj;
            // 解析blogtype数据
            String blogTypeStr = Parser.getRawString("blogtype", userJson);
            // Stays null when the field is missing or empty, so callers can get null rather than
            // an empty list.
            ArrayList blogTypeList = null;
            if (!CString.isNullOrEmpty(blogTypeStr)) {
                blogTypeList = new ArrayList();
                JSONArray jArray = Parser.asJSONArray(blogTypeStr);
                for (int i = 0; i < jArray.length(); i++) {
                    jsonObj = jArray.getJSONObject(i);
                    DataVO customField = new DataVO();
                    customField.setId(Parser.getInt("id", jsonObj));
                    customField.setName(Parser.getRawString("name", jsonObj));
                    blogTypeList.add(customField);
                }
            }
            vo.setBlogTypeVOList(blogTypeList);

            // 解析askcatetory数据
            String askCategory = Parser.getRawString("askcatetory", userJson);
            ArrayList askQuestionList = null;
            if (!CString.isNullOrEmpty(askCategory)) {
                askQuestionList = new ArrayList();
                JSONArray jArray = Parser.asJSONArray(askCategory);
                for (int i = 0; i < jArray.length(); i++) {
                    jsonObj = jArray.getJSONObject(i);
                    DataVO customField = new DataVO();
                    customField.setId(Parser.getInt("id", jsonObj));

                    // For example, id 400 maps to ask and id 300 to wang. Id 2 (KEY_FORWARD) has
                    // no case, so it falls to default and writes key 0 with say. Re-running
                    // loginVerify overwrites the same keys.
                    switch (customField.getId()) {
                        case KEY_NORMAL_WEI_BO:
                            BLOG_TYPE_ICON_MAP
                                    .put(KEY_NORMAL_WEI_BO, R.drawable.say);
                            break;

                        case KEY_TUSHUO:
                            BLOG_TYPE_ICON_MAP.put(KEY_TUSHUO, R.drawable.say);
                            break;

                        case KEY_SHARE_CAR:
                            BLOG_TYPE_ICON_MAP.put(KEY_SHARE_CAR,
                                    R.drawable.ping);
                            break;

                        case KEY_ASK:
                            BLOG_TYPE_ICON_MAP.put(KEY_ASK, R.drawable.ask);
                            break;

                        case KEY_ACTIVITY:
                            BLOG_TYPE_ICON_MAP.put(KEY_ACTIVITY,
                                    R.drawable.wang);
                            break;

                        default:
                            BLOG_TYPE_ICON_MAP.put(0, R.drawable.say);
                            break;
                    }
                    customField.setName(Parser.getRawString("name", jsonObj));
                    askQuestionList.add(customField);
                }
            }
            vo.setAskCategoryVOList(askQuestionList);

            // 解析cityvolist数据
            String city = Parser.getRawString("city", userJson);
            ArrayList cityListVO = null;
            if (!CString.isNullOrEmpty(city)) {
                cityListVO = new ArrayList();
                JSONArray jArray = Parser.asJSONArray(city);
                for (int i = 0; i < jArray.length(); i++) {
                    jsonObj = jArray.getJSONObject(i);
                    DataVO customField = new DataVO();
                    customField.setId(Parser.getInt("id", jsonObj));
                    customField.setName(Parser.getRawString("name", jsonObj));
                    cityListVO.add(customField);
                }
            }
            vo.setCityVOList(cityListVO);
        } else {
            // what 55 is the same value every method here uses to signal failure.
            Message msg = new Message();
            msg.what = 55;
            handler.sendMessage(msg);
        }
        return vo;
    }

    /**
     * Returns null, plus message 55, on a failure string. When success is false it also posts 55
     * but returns an empty, non-null UserVO. Only when success is true are the profile and counter
     * fields filled from data.
     */
    public UserVO getUserInfoById(Handler handler, HashMap<String, String> param)
            throws IOException, JSONException {

        String urlString = "https://www.api-server.example/api/mobile/account/infos";

        UserVO vo = null;

        Log.d(TAG, "getUserInfoById>>>>" + urlString + " params:" + param);

        String jsonStr = HttpClient.httpRequest(urlString, param);

        Message msg = new Message();
        if (!jsonStr.equals("Connection refused")
                && !jsonStr.equals("timeout")) {

            vo = new UserVO();

            JSONObject jsonObj = new JSONObject(jsonStr);
            String data = Parser.getRawString(KEY_DATA, jsonObj);
            boolean sucState = Parser.getBoolean(KEY_SUCCESS, jsonObj);
            // data is parsed as an object before success is checked, so a failure reply whose data
            // is not an object can throw here.
            jsonObj = Parser.asJSONObject(data);
            if (sucState) {
                vo.setSex(Parser.getInt("sex", jsonObj));
                vo.setUid(Parser.getRawString("uid", jsonObj));
                vo.setNickname(Parser.getRawString("nickname", jsonObj));
                vo.setAvatar(Parser.getRawString("avatar", jsonObj));
                vo.setSubscribes(Parser.getRawString("subscribes", jsonObj));
                vo.setFuns(Parser.getRawString("funs", jsonObj));
                vo.setManager(Parser.getInt("manager", jsonObj));
                vo.setCode(Parser.getInt("code", jsonObj));
                vo.setOwnerPois(Parser.getInt("ownerpois", jsonObj));
                vo.setPicture(Parser.getInt("picture", jsonObj));
                vo.setBlog(Parser.getInt("blog", jsonObj));
                vo.setEvent(Parser.getInt("event", jsonObj));
                vo.setCarshare(Parser.getInt("carshare", jsonObj));
                vo.setAsk(Parser.getInt("ask", jsonObj));
                vo.setMentions(Parser.getInt("mentions", jsonObj));
                vo.setMessages(Parser.getInt("messages", jsonObj));
                vo.setIssubscribled(Parser.getBoolean("issubscribled", jsonObj));
            } else {
                msg.what = 55;
                handler.sendMessage(msg);
            }
        } else {
            msg.what = 55;
            handler.sendMessage(msg);
        }
        return vo;
    }

    /**
     * Sends the same request to the same endpoint as getUserInfoById and parses the reply the same
     * way; only the caller's parameter map differs.
     */
    public UserVO getUserInfoByNickName(Handler handler,
            HashMap<String, String> param) throws IOException, JSONException {

        String urlString = "https://www.api-server.example/api/mobile/account/infos";

        UserVO vo = null;

        Log.d(TAG, "getUserInfoById>>>>" + urlString + " params:" + param);

        String jsonStr = HttpClient.httpRequest(urlString, param);

        Message msg = new Message();
        if (!jsonStr.equals("Connection refused")
                && !jsonStr.equals("timeout")) {

            vo = new UserVO();

            JSONObject jsonObj = new JSONObject(jsonStr);
            String data = Parser.getRawString(KEY_DATA, jsonObj);
            boolean sucState = Parser.getBoolean(KEY_SUCCESS, jsonObj);
            jsonObj = Parser.asJSONObject(data);
            if (sucState) {
                vo.setSex(Parser.getInt("sex", jsonObj));
                vo.setUid(Parser.getRawString("uid", jsonObj));
                vo.setNickname(Parser.getRawString("nickname", jsonObj));
                vo.setAvatar(Parser.getRawString("avatar", jsonObj));
                vo.setSubscribes(Parser.getRawString("subscribes", jsonObj));
                vo.setFuns(Parser.getRawString("funs", jsonObj));
                vo.setManager(Parser.getInt("manager", jsonObj));
                vo.setCode(Parser.getInt("code", jsonObj));
                vo.setOwnerPois(Parser.getInt("ownerpois", jsonObj));
                vo.setPicture(Parser.getInt("picture", jsonObj));
                vo.setBlog(Parser.getInt("blog", jsonObj));
                vo.setEvent(Parser.getInt("event", jsonObj));
                vo.setCarshare(Parser.getInt("carshare", jsonObj));
                vo.setAsk(Parser.getInt("ask", jsonObj));
                vo.setMentions(Parser.getInt("mentions", jsonObj));
                vo.setMessages(Parser.getInt("messages", jsonObj));
                vo.setIssubscribled(Parser.getBoolean("issubscribled", jsonObj));
            } else {
                msg.what = 55;
                handler.sendMessage(msg);
            }
        } else {
            msg.what = 55;
            handler.sendMessage(msg);
        }
        return vo;
    }

    /**
     * Returns "true" when success is true, or when success is false but subscripted is true.
     * Otherwise it returns the raw data text, for example a server message. It returns "" after
     * posting message 55 on a failure string. An unsuccessful reply does not post a message.
     */
    public String setAttentionUser(Handler handler, HashMap<String, String> param)
            throws IOException,
            JSONException {

        String result = "";
        String urlString = "https://www.api-server.example/api/mobile/account/subscrible";

        Log.d(TAG, "setAttentionUser>>>>" + urlString + " params:" + param);

        String jsonStr = HttpClient.httpRequest(urlString, param);

        Message msg = new Message();
        if (!jsonStr.equals("Connection refused")
                && !jsonStr.equals("timeout")) {

            JSONObject jsonObj = new JSONObject(jsonStr);
            String data = Parser.getRawString(KEY_DATA, jsonObj);
            boolean subscripted = Parser.getBoolean(KEY_SUBSCRIPTED, jsonObj);
            boolean sucState = Parser.getBoolean(KEY_SUCCESS, jsonObj);
            // The parsed object is not read afterwards, but this call still runs before the
            // success check.
            jsonObj = Parser.asJSONObject(data);
            if (sucState) {
                result = "true";
            } else {
                if (subscripted) {
                    result = "true";
                } else {
                    result = data;
                }
            }
        } else {
            msg.what = 55;
            handler.sendMessage(msg);
        }
        return result;
    }

    /**
     * Same decision as setAttentionUser against the unsubscribe endpoint: success or a true
     * subscripted flag gives "true", anything else gives the data text, and a failure string gives
     * "".
     */
    public String cancelAttentionUser(Handler handler,
            HashMap<String, String> param) throws IOException,
            JSONException {

        String result = "";
        String urlString = "https://www.api-server.example/api/mobile/account/unsubscrible";

        Log.d(TAG, "cancelAttentionUser>>>>" + urlString + " params:" + param);

        String jsonStr = HttpClient.httpRequest(urlString, param);

        Message msg = new Message();
        if (!jsonStr.equals("Connection refused")
                && !jsonStr.equals("timeout")) {

            JSONObject jsonObj = new JSONObject(jsonStr);
            String data = Parser.getRawString(KEY_DATA, jsonObj);
            boolean subscripted = Parser.getBoolean(KEY_SUBSCRIPTED, jsonObj);
            boolean sucState = Parser.getBoolean(KEY_SUCCESS, jsonObj);
            jsonObj = Parser.asJSONObject(data);
            if (sucState) {
                result = "true";
            } else {
                if (subscripted) {
                    result = "true";
                } else {
                    result = data;
                }
            }
        } else {
            msg.what = 55;
            handler.sendMessage(msg);
        }
        return result;
    }

    /**
     * Always returns a non-null AddressVO; on either kind of failure it posts message 55 and the
     * fields keep their defaults.
     */
    public AddressVO getLocationInfoById(Handler handler,
            HashMap<String, String> param) throws IOException, JSONException {

        String urlString = "https://www.api-server.example/api/mobile/area/poidetail";

        AddressVO vo = new AddressVO();

        Log.d(TAG, "getLocationInfoById>>>>" + urlString + " params:" + param);

        String jsonStr = HttpClient.httpRequest(urlString, param);

        Message msg = new Message();
        if (!jsonStr.equals("Connection refused")
                && !jsonStr.equals("timeout")) {

            JSONObject jsonObj = new JSONObject(jsonStr);
            String data = Parser.getRawString(KEY_DATA, jsonObj);
            boolean sucState = Parser.getBoolean(KEY_SUCCESS, jsonObj);
            jsonObj = Parser.asJSONObject(data);
            if (sucState) {
                // The location id comes from the request's "id" parameter, not from the reply; a
                // missing or non-numeric value throws NumberFormatException.
                vo.setLid(Integer.parseInt(param.get("id")));
                vo.setName(Parser.getRawString("name", jsonObj));
                vo.setAvatar(Parser.getRawString("avatar", jsonObj));
                vo.setLat(Parser.getDouble("lat", jsonObj));
                vo.setLng(Parser.getDouble("lng", jsonObj));
                vo.setDesc(Parser.getRawString("description", jsonObj));

                // The owner is a nested object, and only its nickname is kept.
                String owner = Parser.getRawString("owner", jsonObj);
                JSONObject ownerObj = Parser.asJSONObject(owner);
                vo.setOwnerNickName(Parser.getRawString("nickname", ownerObj));

                vo.setBlog(Parser.getInt("blog", jsonObj));

                vo.setPicture(Parser.getInt("picture", jsonObj));
            } else {
                msg.what = 55;
                handler.sendMessage(msg);
            }
        } else {
            msg.what = 55;
            handler.sendMessage(msg);
        }
        return vo;
    }
}
