package com.zenvarex.roadqu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.vo.UserVO;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.Callable;

import roadqu.stub.StubServer;

/** Starts the replacement server once for the test run and points the app at it. */
final class TestSupport {
    static final String PASSWORD = "secret_1";
    private static int users;

    static void startServer() {
        if (System.getProperty("roadqu.server") == null) {
            System.setProperty("roadqu.server", StubServer.start(0).base());
        }
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Registers a new user through the app's own register call and returns its email. */
    static String newUser(String nicknamePrefix) throws Exception {
        String email = "u" + System.nanoTime() % 100000000 + "x" + (++users) + "@example.com";
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("email", URLEncoder.encode(email, "UTF-8"));
        map.put("nickname", URLEncoder.encode(nicknamePrefix + users + System.nanoTime() % 10000, "UTF-8"));
        map.put("password", PASSWORD);
        map.put("srctype", "4");
        UserVO vo = RoadQuManager.buildUserImpl().loginVerify(new Handler(Looper.getMainLooper()),
                "http://www.travelapp.example/api/mobile/base/register", map, true);
        if (vo == null || !vo.isLoginState()) {
            fail("register: " + (vo == null ? "no answer" : vo.getMsgs()));
        }
        return email;
    }

    /** Logs in through the app's own login call, as SignActivity does, and keeps the token. */
    static UserVO login(String email) throws Exception {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("username", email);
        map.put("password", PASSWORD);
        map.put("srctype", "4");
        UserVO vo = RoadQuManager.buildUserImpl().loginVerify(new Handler(Looper.getMainLooper()),
                "http://www.app.example/api/mobile/base/login", map, true);
        return vo;
    }
}
