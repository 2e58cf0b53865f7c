/*
 * Exercises the post detail screen, and the lists that lead to it, against a test server that is
 * started again before each test. Posts, comments and favourites are created through the API with
 * users' tokens. The screen under test is reached either by tapping a list row or by placing a
 * post in BlogVO's static detail slot and building the activity directly. Assertions read texts
 * from the rendered views or adapters, and wait on child counts and toasts because loading happens
 * off the main thread. Static state in BlogVO and RoadQuContext is set right before the activity
 * that reads it is created.
 */
package com.zenvarex.roadqu;

import static com.zenvarex.roadqu.TestSupport.post;
import static com.zenvarex.roadqu.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvarex.roadqu.core.FormFile;
import com.zenvarex.roadqu.core.HttpClient;
import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.utils.LinearLayoutForListView;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.vo.BlogVO;
import com.zenvarex.roadqu.vo.UserVO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The post detail screen, its comments, favourite, forward, links and pictures; a user's posts. */
@RunWith(RobolectricTestRunner.class)
public class PostDetailTest {
    @Before
    public void setUp() {
        TestSupport.startServer();
        // The device is given fixed coordinates before any screen opens, so every test starts from
        // the same position.
        TestSupport.deviceAt(30.2741, 120.1551);
    }

    private static void comment(String token, String bid, String text) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", bid);
        // The comment text is URL-encoded before it is placed in the params, so characters such as
        // ':' and '[' reach the server inside an encoded value.
        params.put("content", URLEncoder.encode(text, "UTF-8"));
        params.put("token", token);
        HttpClient.httpRequest("https://www.tripshare.example/api/mobile/blog/comment", params);
    }

    /** A real JPEG file, as a phone's camera leaves one. */
    static File jpeg() throws Exception {
        File f = File.createTempFile("photo", ".jpg");
        // A blank 40 by 30 RGB image is written as a real JPEG, so the upload and the viewer deal
        // with actual image bytes; the temp file is left behind.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    /** Signs in and taps the first post of the timeline. */
    private static WeiboDetailListActivity openFirstPost(String email) throws Exception {
        ListView list = (ListView) TestSupport.signIn(email).findViewById(R.id.weiboListView);
        // The timeline loads asynchronously, so the tap waits until at least one row exists. It
        // then clicks position 0 with no view, as only the position is used.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        return TestSupport.next(WeiboDetailListActivity.class);
    }

    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // The comment list loads its next page on a touch rather than on a scroll, so a down event
        // and an up event at the same point and time are enough to trigger it.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void aPostShowsItsCommentsAndATouchOnThemLoadsTheNextPage() throws Exception {
        String email = TestSupport.newUser("dt");
        String token = TestSupport.login(email).getTokenKey();
        String bid = post(token, "walk by the lake");
        for (int i = 1; i <= 12; i++) {
            // Only the twelfth comment carries bracket and colon characters, to check that they
            // come back as plain text, unchanged.
            comment(token, bid, "c" + i + (i == 12 ? " :] [x]" : ""));
        }
        WeiboDetailListActivity detail = openFirstPost(email);
        assertEquals("walk by the lake", text(detail.getWindow().getDecorView(), R.id.lblContent));
        LinearLayoutForListView comments = (LinearLayoutForListView) detail.findViewById(R.id.detailListView);
        TestSupport.waitUntil(() -> comments.getChildCount() == 10);
        // Comments are newest first, so c12 sits at index 0 of the first ten.
        assertEquals("c12 :] [x]", text(comments.getChildAt(0), R.id.lblContent));
        // every row by the same writer gets the avatar, not only the first
        TestSupport.waitUntil(() -> {
            for (int i = 0; i < 10; i++) {
                ImageView avatar = (ImageView) comments.getChildAt(i).findViewById(R.id.userImageIcon);
                // An avatar still showing the loading drawable has not been filled yet; the wait
                // only ends when all ten rows have their picture.
                if (shadowOf(avatar.getDrawable()).getCreatedFromResId() == R.drawable.loading) {
                    return false;
                }
            }
            return true;
        });

        touch(comments);
        TestSupport.waitUntil(() -> comments.getChildCount() == 12);
        // The touch appends the last two, so the oldest comment, c1, ends up at index 11.
        assertEquals("c1", text(comments.getChildAt(11), R.id.lblContent));
    }

    @Test
    public void tappingACommentAddressesItsWriterAndTheReplyIsSentButNotAnEmptyOne() throws Exception {
        String author = TestSupport.newUser("au");
        String friend = TestSupport.newUser("fr");
        String nick = TestSupport.login(friend).getNickname();
        String bid = post(TestSupport.login(author).getTokenKey(), "sunrise");
        comment(TestSupport.login(friend).getTokenKey(), bid, "so early");
        WeiboDetailListActivity detail = openFirstPost(author);
        LinearLayoutForListView comments = (LinearLayoutForListView) detail.findViewById(R.id.detailListView);
        TestSupport.waitUntil(() -> comments.getChildCount() == 1);
        EditText input = (EditText) detail.findViewById(R.id.txtPostComment);

        input.requestFocus();
        detail.findViewById(R.id.btnPostSend).performClick();
        TestSupport.waitUntil(() -> detail.getString(R.string.menuCantEmpty).equals(ShadowToast.getTextOfLatestToast()));
        // 141 characters is one past the 140-character limit for a comment; the field is cleared
        // afterwards so the reply starts empty.
        input.setText(new String(new char[141]).replace('\0', 'x'));
        detail.findViewById(R.id.btnPostSend).performClick();
        TestSupport.waitUntil(() -> detail.getString(R.string.main_menu_post_tooLong).equals(ShadowToast.getTextOfLatestToast()));
        input.setText("");

        comments.getChildAt(0).performClick();
        // Tapping a comment fills the input with "@", the writer's nickname and a space, ready for
        // the reply text.
        assertEquals("@" + nick + " ", input.getText().toString());
        input.append("yes");
        detail.findViewById(R.id.btnPostSend).performClick();
        TestSupport.waitUntil(() -> comments.getChildCount() == 2);
        // The sent reply is shown first in the list, and the input is emptied once it is sent.
        assertEquals("@" + nick + " yes", text(comments.getChildAt(0), R.id.lblContent));
        assertEquals("", input.getText().toString());
    }

    @Test
    public void aCommentAndAFavouriteFromTheMentionsShowWhoDidWhat() throws Exception {
        String author = TestSupport.newUser("ma");
        UserVO fan = TestSupport.login(TestSupport.newUser("mf"));
        String bid = post(TestSupport.login(author).getTokenKey(), "misty hills");
        comment(fan.getTokenKey(), bid, "lovely");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", bid);
        params.put("token", fan.getTokenKey());
        IBlog blog = RoadQuManager.buildBlogImpl();
        Handler handler = new Handler(Looper.getMainLooper());
        // The favourite is sent through the blog implementation with a main-looper handler, the
        // same way the app itself does it.
        blog.onFavoriteWeibo(handler, "https://www.tripshare.example/api/mobile/blog/favorite", params);

        String token = TestSupport.signIn(author).getToken();
        params = new HashMap<String, String>();
        params.put("token", token);
        params.put("startpos", "0");
        params.put("eachpage", "10");
        ArrayList<BlogVO> mentions = blog.getMentionMeWeiBoList(handler,
                "https://www.travelhub.example/api/mobile/blog/mentionlist", params, 2, "MentionMeBlog");
        // The author's mention list holds one entry for the comment and one for the favourite.
        assertEquals(2, mentions.size());
        for (BlogVO vo : mentions) {
            // The detail screen reads the static detail post when it is built, so each entry has
            // to be set before its activity is created.
            BlogVO.setDetailblog(vo);
            WeiboDetailListActivity detail = Robolectric.buildActivity(WeiboDetailListActivity.class).setup().get();
            View screen = detail.getWindow().getDecorView();
            assertEquals(fan.getNickname(), text(screen, R.id.lblUserTitle));
            assertTrue(text(screen, R.id.lblForwardContentDetail).endsWith(":misty hills"));
            // Type 2, the comment, shows its label, the comment text and a one-row comment list;
            // type 3, the favourite, gets a different label and hides both the comment list and
            // the favourite button.
            if (vo.getMention_type() == 2) {
                assertEquals(" 点评：", text(screen, R.id.lblCurrentLocation));
                assertEquals("lovely", text(screen, R.id.lblContent));
                LinearLayoutForListView comments = (LinearLayoutForListView) detail.findViewById(R.id.detailListView);
                TestSupport.waitUntil(() -> comments.getChildCount() == 1);
            } else {
                assertEquals(3, vo.getMention_type());
                assertEquals("赞了你一个", text(screen, R.id.lblCurrentLocation));
                assertEquals(View.GONE, detail.findViewById(R.id.detailListView).getVisibility());
                assertEquals(View.GONE, detail.findViewById(R.id.btn_fovorited).getVisibility());
            }
        }
    }

    @Test
    public void favouriteAddsThePostAndASecondTapTakesItOut() throws Exception {
        String email = TestSupport.newUser("fav");
        post(TestSupport.login(email).getTokenKey(), "a quiet lane");
        WeiboDetailListActivity detail = openFirstPost(email);
        detail.findViewById(R.id.btn_fovorited).performClick();
        TestSupport.waitUntil(() -> detail.getString(R.string.menuFavoriteSuc).equals(ShadowToast.getTextOfLatestToast()));
        detail.findViewById(R.id.btn_fovorited).performClick();
        // A second tap on the same post must give the menuFavoriteed toast instead of the success
        // one.
        TestSupport.waitUntil(() -> detail.getString(R.string.menuFavoriteed).equals(ShadowToast.getTextOfLatestToast()));

        // with no post to show the screen stays empty, and a tap on its favourite or forward does nothing
        BlogVO.setDetailblog(null);
        WeiboDetailListActivity empty = Robolectric.buildActivity(WeiboDetailListActivity.class).setup().get();
        AtomicReference<Throwable> crash = new AtomicReference<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The clicks may fail on a background thread, where JUnit would not see it, so the default
        // handler records any uncaught exception. The half-second sleep gives such threads time to
        // run, and the old handler is restored even if a click throws.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            empty.findViewById(R.id.btn_fovorited).performClick();
            empty.findViewById(R.id.btn_forword).performClick();
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(crash.get());
    }

    @Test
    public void forwardPostsTheOriginalWithAWordAndTheTimelineShowsIt() throws Exception {
        String email = TestSupport.newUser("fw");
        post(TestSupport.login(email).getTokenKey(), "old bridge");
        WeiboDetailListActivity detail = openFirstPost(email);
        detail.findViewById(R.id.btn_forword).performClick();
        PostWeiboActivity compose = TestSupport.next(PostWeiboActivity.class);
        ((EditText) compose.findViewById(R.id.et_mblog)).setText("again");
        // The right title-bar button sends the post, and the app then returns to the timeline.
        compose.findViewById(R.id.title_bar_btn_right).performClick();

        ListView list = (ListView) TestSupport.next(MainBlogActivity.class).findViewById(R.id.weiboListView);
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("again", text(row, R.id.lblContent));
        // The forward comes first with its own word, and it shows the original text after a colon.
        assertTrue(text(row, R.id.lblForwardContent).endsWith(":old bridge"));
    }

    @Test
    public void aTopicLinkOpensThatTopicsPostsAndPublishesOnIt() throws Exception {
        String other = TestSupport.newUser("tp");
        post(TestSupport.login(other).getTokenKey(), "#lake# rain");
        String email = TestSupport.newUser("tq");
        post(TestSupport.login(email).getTokenKey(), "#lake# sun");
        WeiboDetailListActivity detail = openFirstPost(email);
        TextView content = (TextView) detail.findViewById(R.id.lblContent);
        Spanned spanned = (Spanned) content.getText();
        // The first clickable span in the content is the #lake# topic link.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(content);

        LinkBlogActivity link = TestSupport.next(LinkBlogActivity.class);
        assertEquals("lake", ((TextView) link.findViewById(R.id.titleText)).getText().toString());
        ListView list = (ListView) link.findViewById(R.id.weiboListView);
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Both topic posts are listed newest first, so the other user's older post is at index 1.
        assertEquals("#lake# rain", text(list.getAdapter().getView(1, null, list), R.id.lblContent));

        link.findViewById(R.id.btn_PublicBlog).performClick();
        PostWeiboActivity compose = TestSupport.next(PostWeiboActivity.class);
        // Publishing from the topic screen opens the composer already holding the topic in hashes.
        assertEquals("#lake#", ((EditText) compose.findViewById(R.id.et_mblog)).getText().toString());
    }

    @Test
    public void aPicturePostOpensInTheViewer() throws Exception {
        String email = TestSupport.newUser("pic");
        // The picture is sent under the pic_file form field, which is what makes the detail screen
        // show the gallery.
        post(TestSupport.login(email).getTokenKey(), "sunset", new FormFile(jpeg().getPath(), "pic_file"));
        WeiboDetailListActivity detail = openFirstPost(email);
        Gallery gallery = (Gallery) detail.findViewById(R.id.tweet_upload_pic1);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        gallery.performItemClick(null, 0, 0);

        ShowImageActivity viewer = TestSupport.next(ShowImageActivity.class);
        LinearLayout image = (LinearLayout) viewer.findViewById(R.id.imageLinear);
        // The viewer adds a ViewScroll only after the image has loaded; with one picture, next
        // reports that it is already the last one.
        TestSupport.waitUntil(() -> image.getChildCount() == 1 && image.getChildAt(0) instanceof ViewScroll);
        viewer.findViewById(R.id.next).performClick();
        assertEquals(viewer.getString(R.string.image_last_one), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aUsersPostsListOpensTheTappedPost() throws Exception {
        String email = TestSupport.newUser("ub");
        String token = TestSupport.login(email).getTokenKey();
        post(token, "first day");
        post(token, "second day");
        TestSupport.signIn(TestSupport.newUser("viewer"));
        // UserBlogActivity reads the user to list from these static fields, so they are set after
        // signing in as the viewer and before the activity is built.
        RoadQuContext.otherUId = TestSupport.login(email).getUid();
        RoadQuContext.otherUNickName = TestSupport.login(email).getNickname();
        UserBlogActivity posts = Robolectric.buildActivity(UserBlogActivity.class).setup().get();
        ListView list = (ListView) posts.findViewById(R.id.weiboListView);
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());

        // Position 1 is the older of the two posts, "first day", because the list is newest first.
        list.performItemClick(null, 1, 1);
        WeiboDetailListActivity detail = TestSupport.next(WeiboDetailListActivity.class);
        assertEquals("first day", text(detail.getWindow().getDecorView(), R.id.lblContent));
    }
}
