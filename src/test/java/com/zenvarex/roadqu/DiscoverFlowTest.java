/*
 * Tests the Discover area against the server setUp starts: the tile grid, search, nearby posts,
 * sights and people, the hot lists, and the place picker's new-place dialog. Each test makes new
 * users and posts through HttpClient.postData. It then opens a screen with open, which stores the
 * token and user on RoadApplication as the sign-in screen does, and reads rows through the adapter
 * with rows and texts. Paging is driven by calling the screen's own scroll listener through
 * stopAtBottom. Failures come from pointing the roadqu.server property at a closed local port
 * (offline) or from TestSupport.Relay. Taps are checked on the started intent and on static fields
 * such as RoadQuContext.sightId and BlogVO.getDetailblog().
 */
package com.zenvarex.roadqu;

import static com.zenvarex.roadqu.TestSupport.follow;
import static com.zenvarex.roadqu.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvarex.roadqu.core.FormFile;
import com.zenvarex.roadqu.core.HttpClient;
import com.zenvarex.roadqu.nearby.impl.AlbumsAdapter;
import com.zenvarex.roadqu.live.impl.UserAdapter;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.vo.AddressVO;
import com.zenvarex.roadqu.vo.BlogVO;
import com.zenvarex.roadqu.vo.UserVO;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Discover: its tiles, search, posts, sights and people nearby, and the hot lists. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverFlowTest {
    /**
     * Base path of the sendblog requests that post and the photo test send directly.
     */
    private static final String API = "https://www.tripnote.example/api/mobile/";

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.deviceAt(30.2741, 120.1551);
    }

    @Test
    public void eachTileAndTheSearchBoxOpenTheirScreens() throws Exception {
        TestSupport.signIn(TestSupport.newUser("tile")).findViewById(R.id.main_tab_near).performClick();
        DiscoverActivity discover = TestSupport.next(DiscoverActivity.class);
        GridView grid = (GridView) discover.findViewById(R.id.gridView);
        // Tiles in grid order. The ninth tile starts no screen, so null is expected for it.
        Class<?>[] screens = { NearBlogActivity.class, NearSightActivity.class, NearFriendActivity.class,
                HotSightActivity.class, HotFriendActivity.class, ProvinceCiceroniActivity.class,
                ThemeCiceroniActivity.class, HotThemeActivity.class, null };
        for (int i = 0; i < screens.length; i++) {
            click(grid, i);
            Intent it = shadowOf(discover).getNextStartedActivity();
            // Compares class names, with null on both sides when a tile starts nothing.
            assertEquals(screens[i] == null ? null : screens[i].getName(),
                    it == null ? null : it.getComponent().getClassName());
        }
        discover.findViewById(R.id.searchFrame).performClick();
        assertEquals(DiscoverSearchActivity.class.getName(), started(discover));
    }

    @Test
    public void searchFindsEachKindMissesAMadeUpWordLoadsMoreAndSendsNoEmptyWord() throws Exception {
        String email = TestSupport.newUser("find");
        UserVO me = TestSupport.login(email);
        // nanoTime makes the word unique, so posts from other tests or runs cannot match the
        // search.
        String word = "w" + System.nanoTime();
        for (int i = 0; i < 20; i++) {
            post(me.getTokenKey(), word + " " + i);
        }
        // Twenty-one posts contain the word: twenty plain ones and this one, which also carries a
        // topic. This is why the post search below shows 20 rows first and 21 after a scroll.
        post(me.getTokenKey(), "游记" + word + " #话题" + word + "#");
        DiscoverSearchActivity search = open(email, DiscoverSearchActivity.class).get();
        EditText box = (EditText) search.findViewById(R.id.findContent);
        ListView list = (ListView) search.findViewById(R.id.findListView);
        // The box is given focus as a user's tap would give it.
        shadowOf(search).setCurrentFocus(box);

        search.findViewById(R.id.btnSearch).performClick();
        // With an empty box the hint toast shows and no adapter is set, so nothing was asked of
        // the server.
        assertEquals(search.getString(R.string.near_hint), ShadowToast.getTextOfLatestToast());
        assertNull(list.getAdapter());

        // Each row holds the tab to press, the word typed, the id of the row's text, and the
        // screen a tap on the first row must start.
        Object[][] kinds = { { R.id.textJingdian, "西湖", R.id.sightName, SightDetailActivity.class },
                { R.id.textWeibo, word, R.id.lblContent, WeiboDetailListActivity.class },
                { R.id.textUser, me.getNickname(), R.id.user_nickname, UserPofileActivity.class },
                { R.id.textTheme, word, R.id.themeName, LinkBlogActivity.class } };
        // Expected first-row text for each kind. The topic search shows the topic's name without
        // its # marks.
        String[] found = { "西湖", "游记" + word + " #话题" + word + "#", me.getNickname(), "话题" + word };
        for (int k = 0; k < kinds.length; k++) {
            box.setText((String) kinds[k][1]);
            search.findViewById((Integer) kinds[k][0]).performClick();
            TestSupport.waitUntil(() -> rows(list) > 0);
            assertEquals(found[k], texts(list, (Integer) kinds[k][2]).get(0));
            click(list, 0);
            assertEquals(((Class<?>) kinds[k][3]).getName(), started(search));

            // A made-up word then gives no rows and the no-data toast, so each kind starts from an
            // empty list.
            box.setText("zq" + System.nanoTime());
            search.findViewById(R.id.btnSearch).performClick();
            TestSupport.waitUntil(() -> rows(list) == 0);
            assertEquals(search.getString(R.string.near_no_data), ShadowToast.getTextOfLatestToast());
        }
        // The tap on the topic stores its link as "theme:" + name + ":" + name.
        assertEquals("theme:话题" + word + ":话题" + word, RoadQuContext.linkUrl);

        box.setText(word);
        search.findViewById(R.id.textWeibo).performClick();
        TestSupport.waitUntil(() -> rows(list) == 20);
        // onScroll with first 0, visible 21 and total 21 puts the last row on screen. The idle
        // state then asks for the next page, which holds the one remaining post.
        search.onScroll(list, 0, 21, 21);
        search.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestSupport.waitUntil(() -> rows(list) == 21);
    }

    @Test
    public void nearbyPostsFollowTheDeviceAndAChosenPlace() throws Exception {
        String email = TestSupport.newUser("near");
        String token = TestSupport.login(email).getTokenKey();
        String word = "p" + System.nanoTime();
        // One post sits a few hundred metres from the device; the other sits at the Xi'an spot
        // used later for the picked place.
        post(token, "近" + word, "lat", "30.2750", "lng", "120.1560");
        post(token, "远" + word, "lat", "34.2600", "lng", "108.9450");
        ActivityController<NearBlogActivity> screen = open(email, NearBlogActivity.class);
        NearBlogActivity near = screen.get();
        ListView list = (ListView) near.findViewById(R.id.weiboListView);
        TextView address = (TextView) near.findViewById(R.id.nowAddressHint);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Waits until the first page of nearby posts has rows.
        TestSupport.waitUntil(() -> rows(list) > 0);
        assertTrue(texts(list, R.id.lblContent).contains("近" + word));
        assertFalse(texts(list, R.id.lblContent).contains("远" + word));
        assertTrue(address.getText().toString(), address.getText().toString().startsWith("浙江省杭州市"));

        // A tap stores the tapped post as the detail blog before the detail screen starts.
        click(list, texts(list, R.id.lblContent).indexOf("近" + word));
        assertEquals(WeiboDetailListActivity.class.getName(), started(near));
        assertEquals("近" + word, BlogVO.getDetailblog().getContent());

        address.performClick();
        // The address hint starts the place picker for a result.
        Intent picker = shadowOf(near).getNextStartedActivityForResult().intent;
        assertEquals(NearActivity.class.getName(), picker.getComponent().getClassName());
        AddressVO place = new AddressVO();
        place.setLat(34.2600);
        place.setLng(108.9450);
        place.setName("西安城墙");
        ListAdapter before = list.getAdapter();
        screen.pause().stop();
        // The screen is stopped first, as it is while the picker covers it. The result carries
        // code 99 and the place under "addr".
        shadowOf(near).receiveResult(picker, 99, new Intent().putExtra("addr", place));
        screen.restart().resume();
        // Restarting reloads around the place's position and replaces the adapter, so the test
        // waits for a different adapter object.
        TestSupport.waitUntil(() -> list.getAdapter() != before);
        assertTrue(texts(list, R.id.lblContent).contains("远" + word));
        assertFalse(texts(list, R.id.lblContent).contains("近" + word));
        // Unlike the compose screen's hint, there is no space before ">>" here.
        assertEquals(near.getString(R.string.location) + ":西安城墙>>", address.getText().toString());
    }

    @Test
    public void thePhotoTabShowsPhotosNearTheDevice() throws Exception {
        String email = TestSupport.newUser("pic");
        HashMap<String, String> params = params(TestSupport.login(email).getTokenKey(), "照片" + System.nanoTime(),
                "lat", "30.2745", "lng", "120.1555");
        // This post carries a picture file from the source tree, sent as part of a multipart
        // upload, so the photo tab has an entry.
        HttpClient.postData(API + "blog/sendblog", params, new FormFile[] { new FormFile("src/main/res/drawable/loading.png", "pic_file") });
        NearBlogActivity near = open(email, NearBlogActivity.class).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        near.findViewById(R.id.btn_pic).performClick();
        GridView grid = (GridView) near.findViewById(R.id.albumsGridView);
        TestSupport.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        assertEquals(android.view.View.VISIBLE, near.findViewById(R.id.linearGridView).getVisibility());
        click(grid, 0);
        assertEquals(WeiboDetailListActivity.class.getName(), started(near));
        assertEquals(params.get("content"), BlogVO.getDetailblog().getContent());

        // A cell recycled for a post without a picture before its picture came shows none.
        AlbumsAdapter cells = new AlbumsAdapter(near, grid);
        // A second, empty BlogVO stands for a post with no picture.
        cells.setDataSource(new ArrayList<BlogVO>(List.of((BlogVO) grid.getAdapter().getItem(0), new BlogVO())));
        // The cell built for position 0 is reused for position 1 before its picture arrives. That
        // is the recycling case the comment above describes.
        View cell = cells.getView(1, cells.getView(0, null, grid), grid);
        ImageView fresh = (ImageView) cells.getView(0, null, grid).findViewById(R.id.albums_pic);
        Drawable placeholder = fresh.getDrawable();
        // A fresh cell for position 0 is watched until its picture replaces the placeholder, so
        // the picture load has finished.
        TestSupport.waitUntil(() -> fresh.getDrawable() != placeholder);
        // A short sleep and an idle let any late image callback land before the reused cell is
        // checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((ImageView) cell.findViewById(R.id.albums_pic)).getDrawable());
    }

    @Test
    public void nearbySightsUseTheSavedPlaceLoadMoreAndOpenTheSight() throws Exception {
        String email = TestSupport.newUser("sight");
        // The saved position and name in the "Roadqu" preferences are what the screen starts from.
        // The hint therefore shows the saved name 湖滨.
        RuntimeEnvironment.getApplication().getSharedPreferences("Roadqu", 0).edit()
                .putString("key_last_gps_lat", "30.2741").putString("key_last_gps_lng", "120.1551")
                .putString("key_last_gps_name", "湖滨").commit();
        NearSightActivity near = open(email, NearSightActivity.class).get();
        ListView list = (ListView) near.findViewById(R.id.weiboListView);
        TestSupport.waitUntil(() -> rows(list) == 20);
        // The hint shows the saved name, not a freshly geocoded address.
        assertEquals("湖滨", ((TextView) near.findViewById(R.id.nowAddressHint)).getText().toString());
        assertEquals("断桥残雪", texts(list, R.id.sightName).get(0));

        offline(near, () -> stopAtBottom(near, list)); // a page that failed is asked for again
        // The same bottom stop, made again after the failure, must ask for the page once more.
        near.onScroll(list, 0, 21, 21);
        near.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestSupport.waitUntil(() -> rows(list) > 20);

        click(list, 0);
        assertEquals(SightDetailActivity.class.getName(), started(near));
        // The tapped sight's id is stored in RoadQuContext.sightId before the detail screen
        // starts.
        assertEquals(1002, RoadQuContext.sightId);
    }

    @Test
    public void nearbyPeopleAreThoseWhoPostedNearAndOpenTheirProfile() throws Exception {
        UserVO friend = TestSupport.login(TestSupport.newUser("pal"));
        // The friend posts at the device's exact position, so they count as nearby.
        post(friend.getTokenKey(), "在湖边", "lat", "30.2741", "lng", "120.1551");
        NearFriendActivity near = open(TestSupport.newUser("me"), NearFriendActivity.class).get();
        ListView list = (ListView) near.findViewById(R.id.weiboListView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.waitUntil(() -> rows(list) > 0);
        List<String> names = texts(list, R.id.userNickname);
        assertTrue(names.toString(), names.contains(friend.getNickname()));

        click(list, names.indexOf(friend.getNickname()));
        assertEquals(UserPofileActivity.class.getName(), started(near));
        assertEquals(friend.getUid(), RoadQuContext.userPofileUid);
    }

    @Test
    public void hotSightsComeByVisitsAndPosts() throws Exception {
        String email = TestSupport.newUser("hs");
        String token = TestSupport.login(email).getTokenKey();
        // 壶口瀑布 (id 9402) gets two posts and 杨家岭 (id 9403) gets one. The sight with more posts must
        // rank first.
        post(token, "壶口", "lid", "9402");
        post(token, "壶口又来", "lid", "9402");
        post(token, "杨家岭", "lid", "9403");
        HotSightActivity hot = open(email, HotSightActivity.class).get();
        ListView list = (ListView) hot.findViewById(R.id.weiboListView);
        TestSupport.waitUntil(() -> rows(list) > 0);
        List<String> names = texts(list, R.id.sightName);
        // 壶口瀑布 must appear, and before 杨家岭.
        assertBefore(names, "壶口瀑布", "杨家岭");

        click(list, names.indexOf("壶口瀑布"));
        assertEquals(SightDetailActivity.class.getName(), started(hot));
        assertEquals(9402, RoadQuContext.sightId);
    }

    @Test
    public void hotPeopleComeByFollowersAtTheirDistanceFromMe() throws Exception {
        UserVO two = TestSupport.login(TestSupport.newUser("two"));
        // The device user posts at the same longitude, 0.001 degrees of latitude further south.
        // About 111 m per thousandth of a degree gives the "111米" checked below.
        post(two.getTokenKey(), "在这里", "lat", "30.2441", "lng", "120.1416");
        UserVO one = TestSupport.login(TestSupport.newUser("one"));
        String fan = TestSupport.login(TestSupport.newUser("fan")).getTokenKey();
        follow(fan, two, true);
        follow(fan, one, true);
        follow(TestSupport.login(TestSupport.newUser("fan")).getTokenKey(), two, true);
        String email = TestSupport.newUser("hf");
        post(TestSupport.login(email).getTokenKey(), "我在这里", "lat", "30.2431", "lng", "120.1416");
        HotFriendActivity hot = open(email, HotFriendActivity.class).get();
        ListView list = (ListView) hot.findViewById(R.id.weiboListView);
        TestSupport.waitUntil(() -> rows(list) > 0);
        List<String> names = texts(list, R.id.userNickname);
        assertBefore(names, two.getNickname(), one.getNickname());
        // Two has two followers and one has one, so two comes first; two's distance is truncated
        // to whole metres.
        assertEquals("111米", texts(list, R.id.userDistance).get(names.indexOf(two.getNickname())));

        click(list, names.indexOf(one.getNickname()));
        assertEquals(UserPofileActivity.class.getName(), started(hot));
        assertEquals(one.getUid(), RoadQuContext.userPofileUid);
    }

    @Test
    public void hotPeopleSayWhenARefreshOrTheNextPageCannotBeRead() throws Exception {
        HotFriendActivity hot = open(TestSupport.newUser("hx"), HotFriendActivity.class).get();
        ListView list = (ListView) hot.findViewById(R.id.weiboListView);
        View refreshing = hot.findViewById(R.id.refresh_layout);
        TestSupport.waitUntil(() -> list.getAdapter() != null && refreshing.getVisibility() == View.GONE);
        String netFail = hot.getString(R.string.menuNetFail);
        // The reply claims a count but carries a data item that is not a user object. Both a
        // refresh and the next page must then show the network-failure toast.
        TestSupport.answering("{\"success\":true,\"count\":99,\"data\":[1]}", () -> {
            hot.findViewById(R.id.btn_refresh).performClick();
            TestSupport.waitUntil(() -> netFail.equals(ShadowToast.getTextOfLatestToast()) && refreshing.getVisibility() == View.GONE);
            ShadowToast.reset();
            // A total one more than the rows shown puts the last row on screen, so the idle state
            // asks for the next page.
            hot.onScroll(list, 0, rows(list) + 1, rows(list) + 1);
            hot.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            TestSupport.waitUntil(() -> netFail.equals(ShadowToast.getTextOfLatestToast()));
        });
    }

    @Test
    public void aFoundUserShowsTheTimeOfTheirLastPostOnA24HourClock() throws Exception {
        BlogVO last = new BlogVO();
        // An afternoon time is used so a 24-hour clock shows 14:05 and not 02:05.
        last.setDateline(new GregorianCalendar(2024, Calendar.MARCH, 3, 14, 5).getTimeInMillis());
        last.setContent("湖边");
        UserVO user = new UserVO();
        // An empty avatar gives the adapter no picture to fetch.
        user.setAvatar("");
        user.setLastblog(last);
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        UserAdapter found = new UserAdapter(list.getContext(), list);
        found.setDataSource(new ArrayList<UserVO>(List.of(user)));
        String time = ((TextView) found.getView(0, null, list).findViewById(R.id.lastBlog)).getText().toString();
        assertTrue(time, time.contains("03-03 14:05"));
    }

    @Test
    public void hotTopicsComeByPostsRefreshAndOpenTheirPosts() throws Exception {
        String email = TestSupport.newUser("ht");
        String token = TestSupport.login(email).getTokenKey();
        String word = "t" + System.nanoTime();
        // Topic 甲 gets two posts and 乙 one, so 甲 ranks first.
        post(token, "#甲" + word + "#");
        post(token, "#甲" + word + "# 再来");
        post(token, "#乙" + word + "#");
        HotThemeActivity hot = open(email, HotThemeActivity.class).get();
        ListView list = (ListView) hot.findViewById(R.id.weiboListView);
        TestSupport.waitUntil(() -> rows(list) > 0);
        List<String> names = texts(list, R.id.themeName);
        assertBefore(names, "甲" + word, "乙" + word);

        // Two more posts give 乙 three against 甲's two, so after the refresh the order flips.
        post(token, "#乙" + word + "# 二");
        post(token, "#乙" + word + "# 三");
        ListAdapter before = list.getAdapter();
        hot.findViewById(R.id.btn_refresh).performClick();
        // The refresh replaces the adapter, so the wait compares adapter identity.
        TestSupport.waitUntil(() -> list.getAdapter() != before);
        assertBefore(texts(list, R.id.themeName), "乙" + word, "甲" + word);

        click(list, texts(list, R.id.themeName).indexOf("乙" + word));
        assertEquals(LinkBlogActivity.class.getName(), started(hot));
        assertEquals("theme:乙" + word + ":乙" + word, RoadQuContext.linkUrl);
    }

    @Test
    public void hotListsTellAFailedRefreshAndAskForAFailedPageAgainOnePageAtATime() throws Exception {
        String email = TestSupport.newUser("hl");
        post(TestSupport.login(email).getTokenKey(), "#热" + System.nanoTime() + "#");
        // Try-with-resources closes the relay after both screens are checked.
        try (TestSupport.Relay relay = new TestSupport.Relay()) {
            Object[][] screens = { { HotSightActivity.class, "hotscenic" }, { HotThemeActivity.class, "hottaglist" } };
            for (Object[] s : screens) {
                Activity hot = open(email, ((Class<?>) s[0]).asSubclass(Activity.class)).get();
                ListView list = (ListView) hot.findViewById(R.id.weiboListView);
                TestSupport.waitUntil(() -> rows(list) > 0);
                // Each hot screen goes through the same failed-refresh and failed-page checks. The
                // string names the request to fail.
                TestSupport.aFailedRefreshIsTold(hot, relay);
                TestSupport.aFailedPageIsAskedForAgain(hot, list, relay, (String) s[1], "100");
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void nearbyScreensGeocodeAMoveMadeWhileAway() throws Exception {
        String email = TestSupport.newUser("move");
        // Each nearby screen is checked on its own. The device is put back in Hangzhou before each
        // one opens.
        for (Class<?> screen : new Class<?>[] { NearBlogActivity.class, NearSightActivity.class, NearFriendActivity.class }) {
            TestSupport.deviceAt(30.2741, 120.1551);
            ActivityController<Activity> near = open(email, (Class<Activity>) screen);
            TextView address = (TextView) near.get().findViewById(R.id.nowAddressHint);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            TestSupport.waitUntil(() -> address.getText().toString().startsWith("浙江省杭州市"));
            near.pause();
            // Moving the device while the screen is paused must make resume geocode the new
            // position.
            TestSupport.deviceAt(34.2600, 108.9450);
            near.resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            TestSupport.waitUntil(() -> address.getText().toString().startsWith("陕西省西安市"));
        }
    }

    @Test
    public void searchShowsOnlyTheLatestSearchAsksForAFailedPageAgainAndFindsAUserWithoutPosts() throws Exception {
        String email = TestSupport.newUser("late");
        String token = TestSupport.login(email).getTokenKey();
        // Twenty-one posts share one word. A separate word, later, matches one post only.
        String word = "l" + System.nanoTime();
        for (int i = 0; i < 21; i++) {
            post(token, word + " " + i);
        }
        String later = "n" + System.nanoTime();
        post(token, later);
        try (TestSupport.Relay relay = new TestSupport.Relay()) {
            DiscoverSearchActivity search = open(email, DiscoverSearchActivity.class).get();
            EditText box = (EditText) search.findViewById(R.id.findContent);
            ListView list = (ListView) search.findViewById(R.id.findListView);
            shadowOf(search).setCurrentFocus(box);

            // Requests for the first word are held back, so the later search answers first.
            relay.slow = word;
            box.setText(word);
            search.findViewById(R.id.textWeibo).performClick();
            box.setText(later);
            search.findViewById(R.id.btnSearch).performClick();
            // The wait ends only after the held-back answer has also arrived.
            TestSupport.waitUntil(() -> rows(list) == 1 && relay.answered.stream().anyMatch(q -> q.contains(word)));
            // The sleep and idle let a stale result land; the list must still show only the later
            // search.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(later), texts(list, R.id.lblContent));
            click(list, 0);
            assertEquals(later, BlogVO.getDetailblog().getContent());

            relay.slow = null;
            box.setText(word);
            search.findViewById(R.id.btnSearch).performClick();
            TestSupport.waitUntil(() -> rows(list) == 20);
            RoadApplication app = (RoadApplication) RuntimeEnvironment.getApplication();
            String mine = app.getToken();
            app.setToken(null); // signed out, the scroll asks for nothing and paging goes on after
            TestSupport.scrollToEnd(list);
            app.setToken(mine);
            // After the signed-out scroll, a failed page must still be asked for again.
            TestSupport.aFailedPageIsAskedForAgain(search, list, relay, "searchblog", "20");
            TestSupport.waitUntil(() -> rows(list) == 21);

            // While a search of people runs, the posts shown still open when tapped, and no
            // scroll loads the new search's page onto them.
            int posts = relay.starts("searchblog").size();
            // The people search is held back, and its reply is replaced with one user who has no
            // last post.
            relay.slow = "searchuser";
            relay.reply = "{\"success\":true,\"count\":1,\"data\":[{\"uid\":7,\"nickname\":\"无广播\"}]}";
            box.setText("无广播");
            search.findViewById(R.id.textUser).performClick();
            click(list, 0);
            assertEquals(texts(list, R.id.lblContent).get(0), BlogVO.getDetailblog().getContent());
            TestSupport.scrollToEnd(list);
            // When the user reply lands it replaces the posts: one row with that nickname.
            TestSupport.waitUntil(() -> rows(list) == 1);
            assertEquals(List.of("无广播"), texts(list, R.id.user_nickname));
            // No extra post page was asked for while the people search ran.
            assertEquals(posts, relay.starts("searchblog").size());
        }
    }

    @Test
    public void nearbyPeopleLoadWithoutAnAddressAndPageOnceAtATimeAfterAFailure() throws Exception {
        for (int i = 0; i < 45; i++) {
            post(TestSupport.login(TestSupport.newUser("pal")).getTokenKey(), "人" + i, "lat", "40.0", "lng", "95.0");
        }
        TestSupport.deviceAt(40.0, 95.0);
        NearFriendActivity near = open(TestSupport.newUser("me"), NearFriendActivity.class).get();
        ListView list = (ListView) near.findViewById(R.id.weiboListView);
        // The geocode listener is called with a null result, and the list must still load.
        near.new MySearchListener().onGetAddrResult(null, 100); // the geocode found no address
        TestSupport.waitUntil(() -> rows(list) == 20);

        // The first bottom stop fails offline.
        offline(near, () -> stopAtBottom(near, list));
        // Asks again once the server is back.
        stopAtBottom(near, list);
        stopAtBottom(near, list); // while that page loads: asks for nothing more
        Thread.sleep(500);
        TestSupport.waitUntil(() -> rows(list) > 20);
        // Each pass stops at the bottom until all 45 users are shown: pages of 20, 20 and 5.
        TestSupport.waitUntil(() -> {
            stopAtBottom(near, list);
            return rows(list) == 45;
        });
        // Forty-five distinct nicknames show that no page was loaded twice.
        assertEquals(45, new HashSet<String>(texts(list, R.id.userNickname)).size());
    }

    @Test
    public void nearbyPostsAskForAFailedPageAgain() throws Exception {
        String email = TestSupport.newUser("page");
        String token = TestSupport.login(email).getTokenKey();
        // Forty-one posts: the screen shows 40 before any scroll, and the last one needs the page
        // after a failure.
        for (int i = 0; i < 41; i++) {
            post(token, "页" + i, "lat", "41.0", "lng", "96.0");
        }
        TestSupport.deviceAt(41.0, 96.0);
        NearBlogActivity near = open(email, NearBlogActivity.class).get();
        ListView list = (ListView) near.findViewById(R.id.weiboListView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Forty rows are shown before any scroll.
        TestSupport.waitUntil(() -> rows(list) == 40);
        offline(near, () -> stopAtBottom(near, list));
        stopAtBottom(near, list);
        TestSupport.waitUntil(() -> rows(list) == 41);
    }

    @Test
    public void aSightWithNoImpressionIsListedNearbyOpensAndIsFound() throws Exception {
        // The device sits beside a sight that has no impression.
        TestSupport.deviceAt(29.9680, 121.5070);
        String email = TestSupport.newUser("imp");
        NearSightActivity near = open(email, NearSightActivity.class).get();
        ListView list = (ListView) near.findViewById(R.id.weiboListView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.waitUntil(() -> rows(list) > 0);
        assertEquals("保国寺", texts(list, R.id.sightName).get(0));
        click(list, 0);
        assertEquals(SightDetailActivity.class.getName(), started(near));
        // A new detail screen reads the sight id that the tap stored.
        SightDetailActivity page = Robolectric.buildActivity(SightDetailActivity.class).setup().get();
        TestSupport.waitUntil(() -> ((TextView) page.findViewById(R.id.sight_name)).getText().toString().equals("保国寺"));
        // With no impression, the label is followed by "暂无印象".
        assertEquals(page.getString(R.string.sight_detail_impress) + "暂无印象", ((TextView) page.findViewById(R.id.impress)).getText().toString());

        DiscoverSearchActivity search = open(email, DiscoverSearchActivity.class).get();
        ListView found = (ListView) search.findViewById(R.id.findListView);
        shadowOf(search).setCurrentFocus(search.findViewById(R.id.findContent));
        ((EditText) search.findViewById(R.id.findContent)).setText("保国寺");
        search.findViewById(R.id.textJingdian).performClick();
        TestSupport.waitUntil(() -> rows(found) > 0);
        assertEquals("保国寺", texts(found, R.id.sightName).get(0));
    }

    @Test
    public void thePlacePickersNewPlaceDialogIsItsOwnAlertAndItsProgressEndsWithoutASession() throws Exception {
        NearActivity picker = open(TestSupport.newUser("pick"), NearActivity.class).get();
        // The picker's own window type is kept, to show that the dialog changes only its own
        // window.
        int own = picker.getWindow().getAttributes().type;
        picker.findViewById(R.id.btn_dev_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's window is a system alert, not an ordinary dialog window.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, dialog.getWindow().getAttributes().type);
        assertEquals(own, picker.getWindow().getAttributes().type);

        RoadApplication app = (RoadApplication) RuntimeEnvironment.getApplication();
        String token = app.getToken();
        // With no token the create request has no session. The progress dialog must still close,
        // and the token is put back afterwards.
        app.setToken(null);
        ((EditText) dialog.findViewById(R.id.create_AddrTitle)).setText("新地点");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // The progress dialog must close even though the request had no session.
        TestSupport.waitUntil(() -> !progress.isShowing());
        app.setToken(token);
    }

    /** Keeps the signed-in user as the sign-in screen does, then opens the screen as Discover does. */
    private static <T extends Activity> ActivityController<T> open(String email, Class<T> screen) throws Exception {
        // Logs in fresh each time to get a current token and user.
        UserVO me = TestSupport.login(email);
        RoadApplication app = (RoadApplication) RuntimeEnvironment.getApplication();
        app.setToken(me.getTokenKey());
        app.setUserVo(me);
        return Robolectric.buildActivity(screen).setup();
    }

    /** Lets the list rest with its last row on screen, as a user's scroll to the bottom does. */
    private static void stopAtBottom(AbsListView.OnScrollListener screen, ListView list) {
        // A total one more than the rows shown, with all rows visible, puts the last row on
        // screen.
        int shown = rows(list) + 1;
        screen.onScroll(list, 0, shown, shown);
        screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Takes the step with the server out of reach, until the screen says the network failed. */
    private static void offline(Activity screen, Runnable step) throws Exception {
        // The server address is swapped for a closed local port while the step runs, and restored
        // in finally even if the wait throws.
        String server = System.getProperty("roadqu.server");
        System.setProperty("roadqu.server", "http://127.0.0.1:1");
        try {
            ShadowToast.reset();
            step.run();
            TestSupport.waitUntil(() -> screen.getString(R.string.menuNetFail).equals(ShadowToast.getTextOfLatestToast()));
            // The pause lets callbacks still in flight finish while the server is out of reach.
            Thread.sleep(300);
        } finally {
            System.setProperty("roadqu.server", server);
        }
        // After the address is restored, idling runs whatever the failed step queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AdapterView<?> view, int position) {
        // The row's fresh view is passed as the clicked view, and the position doubles as the id.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
    }

    private static String started(Activity activity) {
        // Reading the next started activity also takes it off the queue.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static void assertBefore(List<String> names, String first, String second) {
        // first must be listed and placed before second. If second is missing its index is -1 and
        // the check fails.
        assertTrue(names.toString(), names.indexOf(first) >= 0 && names.indexOf(first) < names.indexOf(second));
    }

    /** The text of one view of every row that the list shows. */
    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<String>();
        // The row count bounds the loop. Each row is built fresh with no view to reuse.
        for (int i = 0; i < rows(list); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static HashMap<String, String> params(String token, String content, String... more) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("content", content);
        // The extra arguments are read as key and value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < more.length; i += 2) {
            params.put(more[i], more[i + 1]);
        }
        return params;
    }

    private static void post(String token, String content, String... more) {
        // A post with no files attached.
        HttpClient.postData(API + "blog/sendblog", params(token, content, more), new FormFile[0]);
    }
}
