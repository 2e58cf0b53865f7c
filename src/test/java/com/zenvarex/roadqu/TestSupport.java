package com.zenvarex.roadqu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvarex.roadqu.core.FormFile;
import com.zenvarex.roadqu.core.HttpClient;
import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.vo.UserVO;

import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicReference;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    /** The device has its location providers on and a fix at this point, as a phone would. */
    static void deviceAt(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    /** Waits for the next screen that the app starts, and opens it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Class<T> screen) throws Exception {
        AtomicReference<Intent> started = new AtomicReference<Intent>();
        waitUntil(() -> {
            Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (it != null && it.getComponent() != null
                    && it.getComponent().getClassName().equals(screen.getName())) {
                started.set(it);
            }
            return started.get() != null;
        });
        return Robolectric.buildActivity(screen, started.get()).setup().get();
    }

    /** Signs in on the sign-in screen, as a user would, and returns the timeline it opens. */
    static MainBlogActivity signIn(String email) throws Exception {
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        ((EditText) sign.findViewById(R.id.sign_username)).setText(email);
        ((EditText) sign.findViewById(R.id.sign_pswd)).setText(PASSWORD);
        sign.findViewById(R.id.btnSign).performClick();
        return next(MainBlogActivity.class);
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
                "https://www.travelapp.example/api/mobile/base/register", map, true);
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
                "https://www.app.example/api/mobile/base/login", map, true);
        return vo;
    }

    /** Posts as the compose screen does (optionally with a picture) and returns the post's id. */
    static String post(String token, String content, FormFile... files) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("content", content);
        params.put("token", token);
        String reply = HttpClient.postData("https://www.tripnote.example/api/mobile/blog/sendblog", params, files);
        return String.valueOf(new JSONObject(reply).getJSONObject("data").getInt("bid"));
    }

    /** Scrolls a list to its last row (its loading footer, if it has one) and lets it settle, as a finger would. */
    static void scrollToEnd(ListView list) {
        int rows = list.getAdapter().getCount();
        shadowOf(list).getOnScrollListener().onScroll(list, 0, rows, rows);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The text a view under v shows. */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
