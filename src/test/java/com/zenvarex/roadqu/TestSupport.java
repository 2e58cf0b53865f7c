/*
 * Helpers for Robolectric tests that drive the app's screens against a local replacement server.
 * startServer puts the server's address in the roadqu.server system property once per run. For one
 * test, a Relay then takes that property over until it is closed: it records each request and
 * passes it on, or it replaces, holds or fails the reply. waitUntil runs the main looper while
 * other threads work, and next, signIn and the scroll helpers wait through it. The account and
 * posting helpers set up data through the app's own network classes, and the failure helpers pair
 * a Relay with the toast a screen shows.
 */
package com.zenvarex.roadqu;

import static org.junit.Assert.assertEquals;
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

import com.sun.net.httpserver.HttpServer;
import com.zenvarex.roadqu.core.FormFile;
import com.zenvarex.roadqu.core.HttpClient;
import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.vo.UserVO;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import roadqu.stub.StubServer;

/** Starts the replacement server once for the test run and points the app at it. */
final class TestSupport {
    /**
     * Every user that newUser registers gets this password, so signIn and login work for any email
     * those helpers returned.
     */
    static final String PASSWORD = "secret_1";
    /**
     * Counts newUser calls; the count goes into both the email and the nickname, so two users made
     * close together still differ.
     */
    private static int users;

    static void startServer() {
        // Only the first call starts a StubServer; later calls find the property set and keep what
        // it names, and while a Relay is open that is the relay.
        if (System.getProperty("roadqu.server") == null) {
            System.setProperty("roadqu.server", StubServer.start(0).base());
        }
    }

    /** Runs the steps with every request of the app answered by a server that replies with this text. */
    static void answering(String reply, Steps steps) throws Exception {
        // Closing the relay, also when the steps throw, puts the property back to the address it
        // held before.
        try (Relay relay = new Relay()) {
            // Every request made during the steps now gets this text with status 200 instead of
            // the stub server's answer.
            relay.reply = reply;
            steps.run();
        }
    }

    interface Steps {
        void run() throws Exception;
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls for up to 15 seconds, at about 20 ms a round (so at most about 750 rounds), then
        // fails with an AssertionError.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs main-thread work queued so far, such as handler posts from the
            // app's worker threads, so the condition sees what they did.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The condition runs on the test thread; the sleep gives the worker threads time
            // between rounds.
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** The device has its location providers on and a fix at this point, as a phone would. */
    static void deviceAt(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The global location switch and both providers are turned on before the location is
        // given, so a screen that checks them finds them enabled.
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
        // The lambda cannot assign a local, so the matching intent is kept here; once set it
        // stays, and the wait ends.
        AtomicReference<Intent> started = new AtomicReference<Intent>();
        waitUntil(() -> {
            // getNextStartedActivity takes intents off the queue, so intents for other screens are
            // dropped while waiting and cannot be waited for later.
            Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (it != null && it.getComponent() != null
                    && it.getComponent().getClassName().equals(screen.getName())) {
                started.set(it);
            }
            return started.get() != null;
        });
        // Built from the captured intent so its extras reach the screen; setup takes the screen
        // through create, start and resume to visible.
        return Robolectric.buildActivity(screen, started.get()).setup().get();
    }

    /** Signs in on the sign-in screen, as a user would, and returns the timeline it opens. */
    static MainBlogActivity signIn(String email) throws Exception {
        // A fresh sign-in screen on each call: the fields are filled, the button is clicked, and
        // the wait is for the timeline screen's intent.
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
        // For prefix "bob", the third call and nanoTime ending in 0042, the nickname is "bob342".
        map.put("nickname", URLEncoder.encode(nicknamePrefix + users + System.nanoTime() % 10000, "UTF-8"));
        map.put("password", PASSWORD);
        // The replacement server records a user who signs in with srctype "4" as writing from the
        // Android client.
        map.put("srctype", "4");
        UserVO vo = RoadQuManager.buildUserImpl().loginVerify(new Handler(Looper.getMainLooper()),
                "https://www.travelapp.example/api/mobile/base/register", map, true);
        // A missing answer, or one whose login state is off, fails the test with the answer's
        // message.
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
        // Returned as is: it may be null or not signed in, so the caller has to check.
        return vo;
    }

    /** Posts as the compose screen does (optionally with a picture) and returns the post's id. */
    static String post(String token, String content, FormFile... files) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("content", content);
        params.put("token", token);
        String reply = HttpClient.postData("https://www.tripnote.example/api/mobile/blog/sendblog", params, files);
        // The reply must be JSON with an int at data.bid; a failure reply, whose data is a string,
        // makes getJSONObject throw a JSONException instead of a readable failure.
        return String.valueOf(new JSONObject(reply).getJSONObject("data").getInt("bid"));
    }

    /** Follows or unfollows as the follow buttons do. */
    static void follow(String token, UserVO whom, boolean on) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("touid", whom.getUid());
        // on asks ".../subscrible" and off asks ".../unsubscrible"; the reply is not read, so a
        // refused call does not fail the test.
        HttpClient.httpRequest("https://www.tripnote.example/api/mobile/account/" + (on ? "" : "un") + "subscrible", params);
    }

    /** The rows a list shows, without its footer. */
    static int rows(ListView list) {
        // getCount of a list with footers counts the footers too: 21 items with one footer give 20
        // rows; a list with no adapter gives 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** Scrolls a list to its last row (its loading footer, if it has one) and lets it settle, as a finger would. */
    static void scrollToEnd(ListView list) {
        int rows = list.getAdapter().getCount();
        // The listener is called directly with first row 0 and every row visible, so the last
        // visible row equals the total; the list must already have an adapter and a scroll
        // listener.
        shadowOf(list).getOnScrollListener().onScroll(list, 0, rows, rows);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The text a view under v shows. */
    static String text(View v, int id) {
        // The id must name a TextView, or a subclass, under v.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** A list reply that the app's parsers cannot read (its item is no object). */
    static final String UNREADABLE = "{\"success\":true,\"count\":1,\"data\":[0]}";

    /**
     * A server between the app and the stub server for one test. It keeps the path and query of
     * each request and passes it on; while reply is set it answers that instead, while down is
     * set it fails the request (HTTP 503), and it holds a request that contains slow for a second.
     */
    static final class Relay implements AutoCloseable {
        /**
         * A request goes into asked as it arrives, before any hold, and into answered only after
         * its reply is closed; the gap shows a request still in flight. Both lists take writes
         * from server threads while the test thread reads them.
         */
        final List<String> asked = new CopyOnWriteArrayList<String>();
        final List<String> answered = new CopyOnWriteArrayList<String>();
        /**
         * reply, slow and down are set by the test thread and read by the relay's threads.
         */
        volatile String reply;
        volatile String slow;
        volatile boolean down;
        /**
         * The address when this relay is made: where requests go on to, and what close restores.
         * startServer must have run first; a relay made inside another forwards to and restores
         * that other one.
         */
        private final String stub = System.getProperty("roadqu.server");
        private final HttpServer http;
        /**
         * A cached pool, so that a request held by slow does not keep other requests waiting.
         */
        private final ExecutorService threads = Executors.newCachedThreadPool();

        Relay() throws IOException {
            // Loopback only; port 0 lets the system pick a free port, and a backlog of 0 means the
            // system default.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.setExecutor(threads);
            http.createContext("/", ex -> {
                URI uri = ex.getRequestURI();
                // The raw, still percent-encoded path and query, e.g.
                // "/api/mobile/blog/bloglist?token=ab&startpos=20".
                String request = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
                asked.add(request);
                // reply is read before the hold but down after it, so for a held request changing
                // reply has no effect while setting down still fails it.
                String answer = reply;
                try {
                    // slow is matched against the path and query as text: "startpos=20" holds only
                    // requests for that page.
                    Thread.sleep(slow != null && request.contains(slow) ? 1000 : 0);
                } catch (InterruptedException e) {
                    // An interrupted hold sends no reply, and the request never reaches answered.
                    throw new IOException(e);
                }
                if (down) {
                    // A length of -1 sends the 503 with no body.
                    ex.sendResponseHeaders(503, -1);
                } else {
                    // Forwarding is a plain GET of the same path and query on the stub server;
                    // headers and any request body stay behind. If the stub cannot be reached,
                    // openStream throws and the request is not counted as answered.
                    byte[] body = answer != null ? answer.getBytes(StandardCharsets.UTF_8)
                            : new URL(stub + request).openStream().readAllBytes();
                    // The body is complete, so its exact length is sent and the reply has a fixed
                    // length.
                    ex.sendResponseHeaders(200, body.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(body);
                    }
                }
                ex.close();
                // Added after close, so answered holds only requests whose reply was sent in full.
                answered.add(request);
            });
            http.start();
            // From here until close, the property names this relay.
            System.setProperty("roadqu.server", "http://127.0.0.1:" + http.getAddress().getPort());
        }

        /** The startpos of each request to this API (the path's end), in the order they came. */
        List<String> starts(String api) {
            List<String> starts = new ArrayList<String>();
            for (String request : asked) {
                if (request.contains(api + "?")) {
                    // "/api/mobile/blog/bloglist?token=t&startpos=40&eachpage=20" gives "40"; a
                    // request with no startpos does not match, so the whole request string is kept
                    // as it is.
                    starts.add(request.replaceAll(".*[?&]startpos=(\\d+).*", "$1"));
                }
            }
            return starts;
        }

        @Override
        public void close() {
            // Restores the address held at construction, so nested relays have to be closed inner
            // first.
            System.setProperty("roadqu.server", stub);
            // A delay of 0 stops the server at once, without waiting for exchanges still running.
            http.stop(0);
            threads.shutdown();
        }
    }

    /**
     * Scrolls the list to its end and stops there twice, through the listener the list holds (a
     * screen may take it off while a page loads), until one more page of api is asked for.
     */
    static void scrollToEndUntilAsked(ListView list, Relay relay, String api) throws Exception {
        // Counted before any scrolling, so any new request of this api ends the wait, including
        // one the scroll did not cause.
        int before = relay.starts(api).size();
        waitUntil(() -> {
            if (relay.starts(api).size() > before) {
                return true;
            }
            for (int i = 0; i < 2; i++) {
                // The listener is fetched again on each round because the screen may remove or
                // replace it between scrolls; while it is removed, the round does nothing.
                AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
                if (scroll != null) {
                    int rows = list.getAdapter().getCount() - list.getFooterViewsCount();
                    // Rows without the footer, plus one so that the footer counts as visible: 20
                    // rows and a footer give onScroll(list, 0, 21, 21).
                    scroll.onScroll(list, 0, rows + 1, rows + 1);
                    scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                }
            }
            return false;
        });
    }

    /** Waits until the screen says that the network failed. */
    static void toldNetFail(Activity screen) throws Exception {
        // Matches only the latest toast against the string resource. The reset afterwards makes
        // the next call wait for a new toast instead of finding this one.
        waitUntil(() -> screen.getString(R.string.menuNetFail).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /**
     * The next page of the list (api, from start) fails, as an unreadable reply and then with the
     * server down; each failure is told, and the next scroll asks for that page again, one
     * request at a time.
     */
    static void aFailedPageIsAskedForAgain(Activity screen, ListView list, Relay relay, String api, String start)
            throws Exception {
        // Only the requests made from here on are checked at the end.
        int from = relay.starts(api).size();
        ShadowToast.reset();
        relay.reply = UNREADABLE;
        scrollToEndUntilAsked(list, relay, api);
        toldNetFail(screen);
        // With reply cleared, the failure below comes from down alone, and once down is off the
        // third request goes on to the stub server.
        relay.reply = null;
        relay.down = true;
        scrollToEndUntilAsked(list, relay, api);
        toldNetFail(screen);
        relay.down = false;
        scrollToEndUntilAsked(list, relay, api);
        List<String> starts = relay.starts(api);
        // With start "20", the new requests must be exactly "20", "20", "20": an extra request or
        // a different offset fails the test.
        assertEquals(List.of(start, start, start), starts.subList(from, starts.size()));
    }

    /**
     * The refresh button gets an unreadable reply, then finds the server down: each time the
     * refresh indicator goes off and the failure is told, and the rows shown stay the list's own.
     */
    static void aFailedRefreshIsTold(Activity screen, Relay relay) throws Exception {
        ShadowToast.reset();
        for (int i = 0; i < 2; i++) {
            // Round 0 gives an unreadable 200 reply with the server up; round 1 gives no set reply
            // and the server down.
            relay.reply = i == 0 ? UNREADABLE : null;
            relay.down = i == 1;
            screen.findViewById(R.id.btn_refresh).performClick();
            toldNetFail(screen);
            // After each failure the refresh indicator must be gone.
            assertEquals(View.GONE, screen.findViewById(R.id.refresh_layout).getVisibility());
        }
        // reply is already null after the second round, so the relay passes requests on again.
        relay.down = false;
    }
}
