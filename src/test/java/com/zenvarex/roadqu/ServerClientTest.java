/*
 * Calls the app's client layer (the blog and user implementations built by RoadQuManager, and
 * HttpClient) directly against the test server, with no screens involved. Two helpers send a post
 * and read a timeline page with fixed parameters. The tests check login and register answers,
 * paging order, pictures, forwards in every list call, a refused call, the list cache and
 * HttpClient's failure strings. Some tests point the roadqu.server system property at port 1 on
 * loopback and restore it in finally, so that later tests reach the server again.
 */
package com.zenvarex.roadqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.zenvarex.roadqu.core.FormFile;
import com.zenvarex.roadqu.core.HttpClient;
import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.vo.BlogVO;
import com.zenvarex.roadqu.vo.UserVO;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The app's own client code (UserImpl, BlogImpl, HttpClient) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {
    private static final String BLOG_LIST = "https://www.travelhub.example/api/mobile/blog/bloglist";
    /**
     * Bound to the main looper and handed to each client call that takes a handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IBlog blog = RoadQuManager.buildBlogImpl();

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    /**
     * Sends a post at a fixed position with lid "0" and returns the raw reply body. A null photo
     * sends no file part; otherwise the file goes up in the pic_file field.
     */
    private String post(String token, String content, String photo) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("content", content);
        params.put("lat", "30.25");
        params.put("lng", "120.15");
        params.put("lid", "0");
        params.put("token", token);
        FormFile[] files = photo == null ? new FormFile[0] : new FormFile[] { new FormFile(photo, "pic_file") };
        return HttpClient.postData("https://www.tripnote.example/api/mobile/blog/sendblog", params, files);
    }

    /**
     * Reads one page of the main timeline: startpos is the index of the first item and eachpage
     * the page size. The paging test shows this with pages (0,2) and (2,2).
     */
    private ArrayList<BlogVO> timeline(String token, int startpos, int eachpage) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("startpos", String.valueOf(startpos));
        params.put("eachpage", String.valueOf(eachpage));
        return blog.getWeiBoList(handler, BLOG_LIST, params, 2, "mainBlog");
    }

    @Test
    public void loginChecksThePasswordAndRegisterRefusesATakenEmail() throws Exception {
        String email = TestSupport.newUser("reg");
        UserVO me = TestSupport.login(email);
        // login gives a signed-in UserVO that carries a token and has the email as its username.
        assertTrue(me.isLoginState());
        assertFalse(me.getTokenKey().isEmpty());
        assertEquals(email, me.getUsername());

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("username", email);
        map.put("password", "wrong_1");
        map.put("srctype", "4");
        // The same email with a wrong password comes back signed out, with a message to show.
        UserVO refused = RoadQuManager.buildUserImpl().loginVerify(handler,
                "https://www.app.example/api/mobile/base/login", map, true);
        assertFalse(refused.isLoginState());
        assertFalse(refused.getMsgs().isEmpty());

        // Adding email and nickname makes the same map a register request, which is refused
        // because the email already has an account.
        map.put("email", email);
        map.put("nickname", "someone" + System.nanoTime() % 100000);
        assertFalse(RoadQuManager.buildUserImpl().loginVerify(handler,
                "https://www.travelapp.example/api/mobile/base/register", map, true).isLoginState());
    }

    @Test
    public void timelineIsNewestFirstAndPages() throws Exception {
        String token = TestSupport.login(TestSupport.newUser("page")).getTokenKey();
        // A new account's timeline is empty. Three posts then split into pages of two, newest
        // first: items 3 and 2, then item 1. The first item's getCount reports 3.
        assertEquals(0, timeline(token, 0, 2).size());
        for (int i = 1; i <= 3; i++) {
            assertTrue(post(token, "第" + i + "条", null).contains("\"success\":true"));
        }
        ArrayList<BlogVO> first = timeline(token, 0, 2);
        assertEquals(2, first.size());
        assertEquals(3, first.get(0).getCount());
        assertEquals("第3条", first.get(0).getContent());
        ArrayList<BlogVO> second = timeline(token, 2, 2);
        assertEquals(1, second.size());
        assertEquals("第1条", second.get(0).getContent());
    }

    @Test
    public void pictureAndForwardReachTheirFields() throws Exception {
        String token = TestSupport.login(TestSupport.newUser("pic")).getTokenKey();
        File photo = File.createTempFile("snap", ".jpg");
        // A few bytes in a .jpg file are enough here; the test checks only that the post is marked
        // as a picture and that its URL ends in .jpg.
        Files.write(photo.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 });
        post(token, "西湖边", photo.getPath());
        BlogVO original = timeline(token, 0, 10).get(0);
        assertTrue(original.isIspic());
        assertTrue(original.getPictrues().get(0).getUrl_pic().endsWith(".jpg"));

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("id", String.valueOf(original.getBid()));
        // The content is URL-encoded before it goes to transimit and reads back decoded. The
        // forward tops the timeline with the original, and its one picture, nested inside it.
        params.put("content", URLEncoder.encode("转发", "UTF-8"));
        assertEquals("ok", blog.transimit("https://www.tripnote.example/api/mobile/blog/transimit", params));
        BlogVO forward = timeline(token, 0, 10).get(0);
        assertEquals("转发", forward.getContent());
        assertNotNull(forward.getTransimitblog());
        assertEquals("西湖边", forward.getTransimitblog().getContent());
        assertEquals(1, forward.getTransimitblog().getPictrues().size());
    }

    @Test
    public void everyPostListKeepsTheOriginalOfAForward() throws Exception {
        UserVO me = TestSupport.login(TestSupport.newUser("own"));
        UserVO fan = TestSupport.login(TestSupport.newUser("fwd"));
        // A nanoTime word makes the tag and the search match only this forward, so it comes first
        // in those lists.
        String word = "w" + System.nanoTime();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", fan.getTokenKey());
        // me writes the original, and fan forwards it at place 1001 with the word as a tag.
        params.put("id", TestSupport.post(me.getTokenKey(), "古桥"));
        params.put("lid", "1001");
        params.put("content", URLEncoder.encode("#" + word + "# 再看", "UTF-8"));
        assertEquals("ok", blog.transimit("https://www.tripnote.example/api/mobile/blog/transimit", params));

        String api = "https://www.blogsite.example/api/mobile/";
        // One map serves every list call, and each call reads the keys it needs. id changes from
        // fan's uid to the place id only for the location list, which is why that call runs last.
        params = new HashMap<String, String>();
        params.put("token", me.getTokenKey());
        params.put("id", fan.getUid());
        params.put("name", word);
        ArrayList<ArrayList<BlogVO>> lists = new ArrayList<ArrayList<BlogVO>>();
        lists.add(blog.getBlogListByUId(handler, api + "account/myblogs", params));
        lists.add(blog.getMentionMeWeiBoList(handler, api + "blog/mentionlist", params, 2, "MentionMeBlog"));
        lists.add(blog.getWeiBoListByThemeName(handler, api + "tag/bloglist", params));
        lists.add(blog.searchBlog(handler, api + "search/searchblog", params));
        params.put("id", "1001");
        lists.add(blog.getWeiBoListByLocation(handler, api + "area/poibloglist", params));
        // Each list must carry the forwarded original with its content, not only the forward
        // itself.
        for (ArrayList<BlogVO> list : lists) {
            assertEquals("古桥", list.get(0).getTransimitblog().getContent());
        }
    }

    @Test
    public void aRefusedCallGivesTheServersReason() throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", "no-such-token");
        params.put("nickname", "nobody");
        params.put("content", "hi");
        // With an unknown token, the message call returns the server's reason, which is non-empty
        // and not "true". The timeline comes back empty rather than null.
        String answer = blog.sendMessage(handler, "https://www.travelhub.example/api/mobile/message/send", params);
        assertFalse(answer.isEmpty());
        assertFalse(answer.equals("true"));
        assertEquals(0, timeline("no-such-token", 0, 10).size());
    }

    @Test
    public void aCachedListKeepsNoFailureAndSurvivesAFailedRefresh() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", TestSupport.login(TestSupport.newUser("cache")).getTokenKey());
        // A fresh cache name per run, deleted in finally, keeps an earlier run's file from
        // answering these calls.
        String cache = "failedList" + System.nanoTime();
        String server = System.getProperty("roadqu.server");
        try {
            System.setProperty("roadqu.server", "http://127.0.0.1:1");
            // Trace: unreachable with 0 gives null; reachable with 0 gives a list; unreachable
            // with 1 gives null; unreachable with 0 again gives a list. So the list stored by the
            // successful call outlived the failed call with 1.
            assertNull(blog.getWeiBoList(handler, BLOG_LIST, params, 0, cache));
            System.setProperty("roadqu.server", server);
            assertNotNull(blog.getWeiBoList(handler, BLOG_LIST, params, 0, cache));
            System.setProperty("roadqu.server", "http://127.0.0.1:1");
            assertNull(blog.getWeiBoList(handler, BLOG_LIST, params, 1, cache));
            assertNotNull(blog.getWeiBoList(handler, BLOG_LIST, params, 0, cache));
        } finally {
            // Restoring the property here keeps later tests on the server even when an assertion
            // fails.
            System.setProperty("roadqu.server", server);
            new File("/data/data/com.zenvarex.roadqu/cache/" + cache).delete();
        }
    }

    @Test
    public void httpClientNamesItsFailures() throws Exception {
        // An unknown host makes httpRequest return "Connection refused" and postData an empty
        // string, while the unreachable loopback port makes both return "timeout".
        assertEquals("Connection refused", HttpClient.httpRequest("http://x.example/no/such/page", null));
        assertEquals("", HttpClient.postData("http://x.example/no/such/page", new HashMap<String, String>(), null));
        String server = System.getProperty("roadqu.server");
        System.setProperty("roadqu.server", "http://127.0.0.1:1");
        try {
            assertEquals("timeout", HttpClient.httpRequest(BLOG_LIST, null));
            assertEquals("timeout", HttpClient.postData(BLOG_LIST, new HashMap<String, String>(), null));
        } finally {
            System.setProperty("roadqu.server", server);
        }
    }
}
