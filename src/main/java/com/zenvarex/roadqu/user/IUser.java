/*
 * Declares three user lookups that each return a UserVO and may throw IOException or
 * JSONException; loginVerify also takes a URL and an isNet flag, the others a Handler and
 * parameter map.
 */
package com.zenvarex.roadqu.user;

import android.os.Handler;

import com.zenvarex.roadqu.vo.UserVO;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

public interface IUser {
    public UserVO loginVerify(Handler handler, String urlString,
            HashMap<String, String> map, boolean isNet) throws IOException,
            JSONException;

    public UserVO getUserInfoById(Handler handler,
            HashMap<String, String> param) throws IOException, JSONException;

    public UserVO getUserInfoByNickName(Handler handler,
            HashMap<String, String> param) throws IOException, JSONException;
}
