/*
 * Drives the guide screens end to end under Robolectric against the test server that TestSupport
 * starts, covering provinces, cities, themes, sight lists, the sight page, impressions, photos,
 * place pages and the map. setUp signs in a fresh user and stores the token on the application;
 * the tests then post through HttpClient with that same token so that the screens find the posts.
 * Screens get their subject through static fields on RoadQuContext and PostIinfoVO, so each test
 * sets those fields before building an activity. Loading is asynchronous, so every check on loaded
 * data first waits with TestSupport.waitUntil.
 */
package com.zenvarex.roadqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.RouteOverlay;
import com.zenvarex.roadqu.core.FormFile;
import com.zenvarex.roadqu.core.HttpClient;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.vo.PostIinfoVO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Guides by province and theme, sight pages, impressions, photos, place pages and the map. */
@RunWith(RobolectricTestRunner.class)
public class GuideAndSightTest {
    /**
     * Base of the mobile API that the tests append request paths to when they post data directly,
     * bypassing the screens.
     */
    private static final String API = "https://www.tripsite.example/api/mobile/";
    /**
     * Login token of the user created in setUp, reused by the direct HttpClient posts so that they
     * belong to the signed-in user.
     */
    private String token;

    /**
     * The order matters: the server must be running before login, and the device position is later
     * read back as the start of the driving route.
     */
    @Before
    public void setUp() throws Exception {
        // Starts the test server that the screens and HttpClient talk to.
        TestSupport.startServer();
        TestSupport.deviceAt(30.2741, 120.1551);
        // Each run registers a new user, so counts such as the want-to-go total are only compared
        // against the values read before the click.
        token = TestSupport.login(TestSupport.newUser("guide")).getTokenKey();
        ((RoadApplication) RuntimeEnvironment.getApplication()).setToken(token);
    }

    /**
     * Counts data rows only; for example, a list adapter reporting 21 items with one footer gives
     * 20. A list with no adapter yet counts as 0, so waitUntil can poll it before loading ends.
     */
    private static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /**
     * Reads the text of a TextView on an activity, throwing if the id is not a TextView on that
     * screen.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the list row whose view shows this text. */
    private static void tapRow(ListView list, int textId, String label) {
        // Each row is rebuilt with a null convertView, so the text comes from fresh data and not
        // from a recycled view.
        for (int i = 0; i < rows(list); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(textId)).getText().toString().equals(label)) {
                // The click uses the row's position as both position and id.
                list.performItemClick(row, i, i);
                return;
            }
        }
        // Reaching here means no row carried the label, which fails the test.
        throw new AssertionError("no row " + label);
    }

    /**
     * Sets the shared static sight id before building the page, then treats a non-empty name view
     * as the sign that the detail has arrived.
     */
    private static SightDetailActivity sightPage(int id) throws Exception {
        RoadQuContext.sightId = id;
        SightDetailActivity page = Robolectric.buildActivity(SightDetailActivity.class).setup().get();
        TestSupport.waitUntil(() -> text(page, R.id.sight_name).length() > 0);
        return page;
    }

    @Test
    public void provinceThenCityThenSightsLoadMoreAndOpenTheSight() throws Exception {
        // The province list loads 4 provinces, and the chosen province carries over into the city
        // screen's title.
        ProvinceCiceroniActivity provinces = Robolectric.buildActivity(ProvinceCiceroniActivity.class).setup().get();
        ListView list = (ListView) provinces.findViewById(R.id.listView);
        TestSupport.waitUntil(() -> rows(list) == 4);
        tapRow(list, R.id.cityName, "浙江省");

        ProvinceCityListActivity cities = TestSupport.next(ProvinceCityListActivity.class);
        assertEquals("浙江省", text(cities, R.id.provinceName));
        ListView cityList = (ListView) cities.findViewById(R.id.listView);
        TestSupport.waitUntil(() -> rows(cityList) == 4);
        View hangzhou = cityList.getAdapter().getView(0, null, cityList);
        // The first city row shows its sight count; the sight list reached through it ends with 26
        // rows.
        assertEquals("26个景点", ((TextView) hangzhou.findViewById(R.id.sightCount)).getText().toString());
        tapRow(cityList, R.id.cityName, "杭州市");

        CitySightListActivity sights = TestSupport.next(CitySightListActivity.class);
        assertEquals("杭州市", text(sights, R.id.cityName));
        ListView sightList = (ListView) sights.findViewById(R.id.listView);
        // The first page holds 20 sights. Reporting a scroll whose visible range covers every
        // item, then going idle, asks for the next page, which adds the last 6.
        TestSupport.waitUntil(() -> rows(sightList) == 20);
        assertEquals("美丽,浪漫,人多", TestSupport.text(sightList.getAdapter().getView(0, null, sightList), R.id.sightImpress));
        sights.onScroll(sightList, 0, sightList.getCount(), sightList.getCount());
        sights.onScrollStateChanged(sightList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestSupport.waitUntil(() -> rows(sightList) == 26);
        tapRow(sightList, R.id.sightName, "西湖");

        SightDetailActivity page = TestSupport.next(SightDetailActivity.class);
        TestSupport.waitUntil(() -> text(page, R.id.sight_name).equals("西湖"));
        assertEquals("地址:浙江省杭州市", text(page, R.id.sight_location));
    }

    @Test
    public void aThemeListsItsSightsAndOpensOneByItsLid() throws Exception {
        ThemeCiceroniActivity themes = Robolectric.buildActivity(ThemeCiceroniActivity.class).setup().get();
        ListView list = (ListView) themes.findViewById(R.id.listView);
        TestSupport.waitUntil(() -> rows(list) > 0);
        tapRow(list, R.id.themeName, "古塔");

        ThemeSightListActivity sights = TestSupport.next(ThemeSightListActivity.class);
        assertEquals("古塔", text(sights, R.id.themeName));
        ListView sightList = (ListView) sights.findViewById(R.id.listView);
        TestSupport.waitUntil(() -> rows(sightList) > 0);
        tapRow(sightList, R.id.sightName, "雷峰塔");
        SightDetailActivity page = TestSupport.next(SightDetailActivity.class);
        TestSupport.waitUntil(() -> text(page, R.id.sight_name).equals("雷峰塔"));
    }

    @Test
    public void guideListsTellAFailedLoadAndAskForAFailedPageAgainOnePageAtATime() throws Exception {
        // Province and city ids are set up front because CitySightListActivity is built directly
        // here and not reached by tapping through.
        RoadQuContext.ProvinceId = 1;
        RoadQuContext.cityId = 101;
        try (TestSupport.Relay relay = new TestSupport.Relay()) {
            ShadowToast.reset();
            // An unreadable reply makes the first city sight load fail, which must be told to the
            // user as a network failure.
            relay.reply = TestSupport.UNREADABLE;
            TestSupport.toldNetFail(Robolectric.buildActivity(CitySightListActivity.class).setup().get());
            // Clearing the reply lets requests through to the server again.
            relay.reply = null;
            // Each entry holds the screen class, the request name and string passed to
            // aFailedPageIsAskedForAgain, and the row count expected once the retried page
            // arrives.
            Object[][] screens = { { ProvinceCiceroniActivity.class, "allprovinces", "50", 4 },
                    { ProvinceCityListActivity.class, "searchcity", "50", 4 },
                    { ThemeCiceroniActivity.class, "poitaglist", "20", 22 },
                    { CitySightListActivity.class, "searchscenic", "20", 26 } };
            for (Object[] s : screens) {
                Activity screen = Robolectric.buildActivity(((Class<?>) s[0]).asSubclass(Activity.class)).setup().get();
                ListView list = (ListView) screen.findViewById(R.id.listView);
                TestSupport.waitUntil(() -> rows(list) > 0);
                // The city sight list skips the refresh check because its failed first load was
                // already checked above.
                if (s[0] != CitySightListActivity.class) {
                    TestSupport.aFailedRefreshIsTold(screen, relay);
                }
                TestSupport.aFailedPageIsAskedForAgain(screen, list, relay, (String) s[1], (String) s[2]);
                TestSupport.waitUntil(() -> rows(list) == (Integer) s[3]);
            }

            // A theme's sight row reused for a sight with impressions shows them again.
            relay.reply = "{\"success\":true,\"count\":2,\"data\":[{\"lid\":1,\"name\":\"无印象\",\"impress\":\"\"},"
                    + "{\"lid\":2,\"name\":\"有印象\",\"impress\":\"[好看]\"}]}";
            ThemeSightListActivity theme = Robolectric.buildActivity(ThemeSightListActivity.class).setup().get();
            ListView sights = (ListView) theme.findViewById(R.id.listView);
            TestSupport.waitUntil(() -> rows(sights) == 2);
            // Row 0 hides the impression area, and that same view is then passed back as
            // convertView for row 1.
            View row = sights.getAdapter().getView(0, null, sights);
            assertEquals(View.GONE, row.findViewById(R.id.layout_impress).getVisibility());
            row = sights.getAdapter().getView(1, row, sights);
            assertEquals(View.VISIBLE, row.findViewById(R.id.layout_impress).getVisibility());
            // The brackets around the impression are stripped before it is shown.
            assertEquals("好看", TestSupport.text(row, R.id.sightImpress));
        }
    }

    @Test
    public void wantToGoAndHaveBeenCountUpOnceEach() throws Exception {
        SightDetailActivity page = sightPage(1002);
        Button want = (Button) page.findViewById(R.id.btn_wanto);
        String before = want.getText().toString();
        want.performClick();
        TestSupport.waitUntil(() -> !want.getText().toString().equals(before));
        // Strips every non-digit, so a label like 想去(7) gives 7 and the expected label after the
        // click is 想去(8).
        int n = Integer.parseInt(before.replaceAll("\\D", ""));
        assertEquals("想去(" + (n + 1) + ")", want.getText().toString());

        Button been = (Button) page.findViewById(R.id.btn_havebeen);
        String beenBefore = been.getText().toString();
        been.performClick();
        TestSupport.waitUntil(() -> !been.getText().toString().equals(beenBefore));
        assertEquals("去过(" + (Integer.parseInt(beenBefore.replaceAll("\\D", "")) + 1) + ")", been.getText().toString());
        ShadowToast.reset();
        // A second want-to-go click must be refused with a toast and leave the count at n + 1.
        want.performClick();
        TestSupport.waitUntil(() -> "你已经标记过想去了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("想去(" + (n + 1) + ")", want.getText().toString());
    }

    @Test
    public void anImpressionIsAddedAndShownAndAnEmptyOneRefused() throws Exception {
        SightDetailActivity page = sightPage(1003);
        page.findViewById(R.id.layout_impress).performClick();
        SightImperss impress = TestSupport.next(SightImperss.class);
        ViewGroup words = (ViewGroup) impress.findViewById(R.id.impressLayout);
        // The sight begins with two impression words.
        assertEquals(2, words.getChildCount());

        impress.findViewById(R.id.btn_addImpress).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The add dialog is checked to be shown as a system alert window.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, dialog.getWindow().getAttributes().type);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-thread work so that the toast for the empty input is posted before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(impress.getString(R.string.post_content_empty), ShadowToast.getTextOfLatestToast());
        // The empty input must leave the dialog open so the user can type a word.
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.add_impress)).setText("好玩");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new word is added as a third child at index 2.
        TestSupport.waitUntil(() -> words.getChildCount() == 3);
        assertEquals("好玩", ((TextView) words.getChildAt(2)).getText().toString());
        // Reopening the sight page confirms the impression was saved by the server and is not only
        // held on the screen.
        SightDetailActivity again = sightPage(1003);
        assertTrue(text(again, R.id.impress).contains("好玩"));
    }

    @Test
    public void theSightPageHandsOnToItsPostsAndToPostingFromThere() throws Exception {
        SightDetailActivity page = sightPage(1001);
        page.findViewById(R.id.layout_tushuo).performClick();
        assertEquals(LinkBlogActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // The link key joins the kind, the sight id and the name twice, separated by colons.
        assertEquals("location:1001:西湖:西湖", RoadQuContext.linkUrl);
        page.findViewById(R.id.btn_arrive).performClick();
        // The arrive button starts posting with the sight preset as the place, marked as coming
        // from a place page.
        assertEquals(PostWeiboActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertEquals("locationPofile", PostIinfoVO.getFrom());
        assertEquals(1001, PostIinfoVO.getPostAdd().getLid());
    }

    @Test
    public void aSightsPhotosShowItsPicturePosts() throws Exception {
        // Makes a small real JPEG so that one of the two posts for sight 1004 carries a picture.
        File jpg = File.createTempFile("pic", ".jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("content", "photo");
        params.put("lid", "1004");
        HttpClient.postData(API + "blog/sendblog", params, new FormFile[] {new FormFile(jpg.getPath(), "pic_file")});
        params.put("content", "text only");
        // The text-only post for the same sight must not appear among the photos, which is why the
        // grid then holds exactly 1 item.
        HttpClient.postData(API + "blog/sendblog", params, new FormFile[0]);

        SightDetailActivity page = sightPage(1004);
        page.findViewById(R.id.layout_image).performClick();
        LocationPictrueActivity photos = TestSupport.next(LocationPictrueActivity.class);
        GridView grid = (GridView) photos.findViewById(R.id.albumsGridView);
        TestSupport.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        // A scroll whose single visible item is the last one, followed by going idle, is the
        // trigger for loading more.
        photos.onScroll(grid, 0, 1, 1);
        photos.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, photos.findViewById(R.id.loadMore_hint).getVisibility()); // all shown: no further page
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(WeiboDetailListActivity.class.getName(),
                shadowOf(photos).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPlacePageShowsItsOwnerPostsAndPhotosAndHandsOn() throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        // The place name is URL-encoded before it goes into the request.
        params.put("name", URLEncoder.encode("湖边茶馆", "UTF-8"));
        params.put("lat", "30.25");
        params.put("lng", "120.15");
        String answer = HttpClient.httpRequest(API + "area/explore", params);
        // The new place's id is read from data.lid in the JSON answer and kept as a string for the
        // post and for RoadQuContext.
        String lid = String.valueOf(new JSONObject(answer).getJSONObject("data").getInt("lid"));
        // The same map is reused for the post: the token stays, the name is dropped, and content
        // and lid are added.
        params.remove("name");
        params.put("content", "来喝茶");
        params.put("lid", lid);
        HttpClient.postData(API + "blog/sendblog", params, new FormFile[0]);

        RoadQuContext.locationPofileLid = lid;
        LocationPofileActivity place = Robolectric.buildActivity(LocationPofileActivity.class).setup().get();
        TestSupport.waitUntil(() -> text(place, R.id.profile_name).equals("湖边茶馆"));
        // One post and no photos are expected, because the only post has no picture.
        assertEquals("1", text(place, R.id.tushuo));
        assertEquals("0", text(place, R.id.xiangce));
        place.findViewById(R.id.dizhu_layout).performClick();
        assertEquals(UserPofileActivity.class.getName(), shadowOf(place).getNextStartedActivity().getComponent().getClassName());
        // Tapping the owner passes the owner's nickname on to the profile screen through
        // RoadQuContext.
        assertEquals(text(place, R.id.dizhu), RoadQuContext.userPofileNickName);
        place.findViewById(R.id.tushuo_layout).performClick();
        assertEquals(LinkBlogActivity.class.getName(), shadowOf(place).getNextStartedActivity().getComponent().getClassName());
        place.findViewById(R.id.btn_PublicBlog).performClick();
        // Taking this started intent off the queue lets the next check read the map's intent
        // rather than the posting one.
        shadowOf(place).getNextStartedActivity();
        assertEquals("湖边茶馆", PostIinfoVO.getPostAdd().getName());
        place.findViewById(R.id.btn_lookOverMap).performClick();
        assertEquals(MapMain.class.getName(), shadowOf(place).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMapShowsTheMarkerItsBubbleAndADrivingRoute() throws Exception {
        sightPage(1001).findViewById(R.id.btn_map).performClick();
        MapMain map = TestSupport.next(MapMain.class);
        MapView view = (MapView) map.findViewById(R.id.bmapView);
        // Before navigation, the first overlay is the sight's marker.
        OverItemT marker = (OverItemT) view.getOverlays().get(0);
        assertEquals(View.GONE, MapMain.mPopView.getVisibility());
        // Tapping at the marker's point shows the bubble with the sight name; tapping elsewhere
        // hides it again.
        marker.onTap(new GeoPoint(30243100, 120141600), view);
        assertEquals(View.VISIBLE, MapMain.mPopView.getVisibility());
        assertEquals("西湖", ((TextView) MapMain.mPopView.findViewById(R.id.map_bubbleText)).getText().toString());
        marker.onTap(new GeoPoint(30250000, 120150000), view);
        assertEquals(View.GONE, MapMain.mPopView.getVisibility());

        map.findViewById(R.id.btn_navigation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After navigation the route is overlay 0. Its start is the device position, 30.2741 times
        // 10^6 giving 30274100, and its end is the sight's point, with longitude 120141600.
        RouteOverlay route = (RouteOverlay) view.getOverlays().get(0);
        assertEquals(30274100, route.getRoute().getStart().getLatitudeE6());
        assertEquals(120141600, route.getRoute().getEnd().getLongitudeE6());
    }
}
