/*
 * Exercises the post-writing screen from start to finish against the server that setUp starts,
 * with the device at 30.2741, 120.1551, where geocoded addresses begin with 浙江省杭州市. Most tests
 * sign a new user in, open PostWeiboActivity from the timeline's camera tab, act on it, and then
 * read the first timeline row to see what was stored. PostIinfoVO keeps the draft in static state
 * that the screens share, so tests that build the compose screen directly first clear it and set
 * where the screen was opened from. The helpers compose, timeline and text keep the lookups short.
 */
package com.zenvarex.roadqu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvarex.roadqu.core.CameraPreView;
import com.zenvarex.roadqu.user.impl.UserImpl;
import com.zenvarex.roadqu.vo.BlogVO;
import com.zenvarex.roadqu.vo.PostIinfoVO;
import com.zenvarex.roadqu.vo.UserVO;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Writing a post: text, faces and topics, a photo, the @-picker, and the place picker. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
    @Before
    public void setUp() {
        TestSupport.startServer();
        // Every test starts at the same position, so location checks such as " 在 杭州市" can hold.
        TestSupport.deviceAt(30.2741, 120.1551);
    }

    /** The compose screen, opened from the timeline's camera tab. */
    private static PostWeiboActivity compose(String email) throws Exception {
        // signIn returns the timeline activity. Its camera tab starts the compose screen, and next
        // opens that started screen.
        TestSupport.signIn(email).findViewById(R.id.main_tab_camera).performClick();
        return TestSupport.next(PostWeiboActivity.class);
    }

    private static ListView timeline() throws Exception {
        ListView list = (ListView) TestSupport.next(MainBlogActivity.class).findViewById(R.id.weiboListView);
        // The adapter is set only after the load returns, so both a null adapter and an empty one
        // are waited out. The callers then read position 0 as the newest post.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    private static String text(View v, int id) {
        // The id must name a TextView or a subclass such as EditText, or the cast fails.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    @Test
    public void aTextPostWithAFaceAndATopicShowsOnTheTimelineWhereTheDeviceIs() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String email = TestSupport.newUser("tx");
        TestSupport.post(TestSupport.login(email).getTokenKey(), "earlier");
        PostWeiboActivity compose = compose(email);
        // Two seconds of looper time run the location and geocoding work the screen posts, before
        // the address hint is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.waitUntil(() -> text(compose, R.id.post_address_hint).startsWith("浙江省杭州市"));

        EditText input = (EditText) compose.findViewById(R.id.et_mblog);
        input.append("hello");
        compose.findViewById(R.id.ib_face_keyboard).performClick();
        compose.findViewById(R.id.emote_01).performClick();
        compose.findViewById(R.id.ib_insert_topic).performClick();
        // Worked trace: "hello" is typed, the face keyboard opens, the first face inserts [哈哈],
        // and the topic button adds the placeholder #请插入话题名称#.
        assertEquals("hello[哈哈]#请插入话题名称#", input.getText().toString());
        compose.findViewById(R.id.title_bar_btn_right).performClick();

        ListView list = timeline();
        View row = list.getAdapter().getView(0, null, list);
        // On the timeline the face token no longer reads [哈哈]. The pattern takes any single
        // non-space character in its place.
        assertTrue(text(row, R.id.lblContent).matches("hello\\S#请插入话题名称#"));
        // The location line is " 在 " followed by the city taken from the device's geocoded
        // address.
        assertEquals(" 在 杭州市", text(row, R.id.lblCurrentLocation));
    }

    @Test
    public void aTooLongOrEmptyPostIsRefused() throws Exception {
        PostIinfoVO.clearAll();
        PostIinfoVO.setFrom("image");
        PostWeiboActivity compose = Robolectric.buildActivity(PostWeiboActivity.class).setup().get();
        EditText input = (EditText) compose.findViewById(R.id.et_mblog);
        // 141 copies of one character trigger the too-long toast.
        char[] tooLong = new char[141];
        Arrays.fill(tooLong, '字');
        input.setText(new String(tooLong));
        compose.findViewById(R.id.title_bar_btn_right).performClick();
        assertEquals(compose.getString(R.string.main_menu_post_tooLong), ShadowToast.getTextOfLatestToast());
        // Text made only of spaces counts as empty. Neither refusal may start another screen,
        // which the last assertion checks.
        input.setText("  ");
        compose.findViewById(R.id.title_bar_btn_right).performClick();
        assertEquals(compose.getString(R.string.post_content_empty), ShadowToast.getTextOfLatestToast());
        // Null here means neither refusal started another screen.
        assertNull(shadowOf(compose).getNextStartedActivity());
    }

    @Test
    public void backOnTheComposeScreenTheTextIsAsItWasLeft() throws Exception {
        PostIinfoVO.clearAll();
        PostIinfoVO.setFrom("more");
        PostIinfoVO.setBlogContent("#微建议#");
        ActivityController<PostWeiboActivity> screen = Robolectric.buildActivity(PostWeiboActivity.class).setup();
        // Coming from "more", pausing and resuming puts the saved draft back unchanged.
        screen.pause().resume();
        assertEquals("#微建议#", text(screen.get(), R.id.et_mblog));

        PostIinfoVO.clearAll();
        PostIinfoVO.setFrom("detail");
        PostIinfoVO.setNickname("bob");
        PostIinfoVO.setOldContent("old words");
        screen = Robolectric.buildActivity(PostWeiboActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.et_mblog)).getText().insert(0, "mine");
        screen.pause().resume();
        // Coming from "detail", resuming builds the text in this order: what was typed, three
        // spaces, "//@" with the nickname, two spaces, then the old content. "mine" therefore
        // becomes "mine   //@bob  old words".
        assertEquals("mine   //@bob  old words", text(screen.get(), R.id.et_mblog));
    }

    @Test
    public void aPhotoFromTheGalleryIsUploadedWithThePost() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PostWeiboActivity compose = compose(TestSupport.newUser("ph"));
        compose.findViewById(R.id.ib_insert_image).performClick();
        CameraActivity camera = TestSupport.next(CameraActivity.class);
        camera.findViewById(R.id.main_tab_gallery).performClick();

        // the picture the user picks is one that the phone's media store holds
        ContentResolver media = camera.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "lake.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Inserting into the shadow media store gives the URI a picker would return. Its DATA
        // column names the file that the app reads the picture from.
        Uri picked = media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File photo;
        try (Cursor row = media.query(picked, null, null, null, null)) {
            row.moveToNext();
            photo = new File(row.getString(row.getColumnIndex(MediaStore.Images.Media.DATA)));
        }
        // The store's path may point into folders that do not exist yet, so they are created
        // before the JPEG fixture is copied there.
        photo.getParentFile().mkdirs();
        Files.copy(PostDetailTest.jpeg().toPath(), photo.toPath());
        // The gallery tab must ask for external images. The reply below gives the picked URI, as
        // the system picker would.
        Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        TestSupport.next(ImagePreviewActivity.class).findViewById(R.id.title_bar_btn_right).performClick();
        PostWeiboActivity withPhoto = TestSupport.next(PostWeiboActivity.class);
        assertEquals(View.VISIBLE, withPhoto.findViewById(R.id.insertImage).getVisibility());
        withPhoto.findViewById(R.id.title_bar_btn_right).performClick();

        // with a card in, the timeline first shows its cached page; a refresh brings the new post
        MainBlogActivity main = TestSupport.next(MainBlogActivity.class);
        main.findViewById(R.id.btn_refresh).performClick();
        ListView list = (ListView) main.findViewById(R.id.weiboListView);
        // Exactly one row, because this new user has posted only this once.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("#分享图片#", text(row, R.id.lblContent));
        assertEquals(View.VISIBLE, row.findViewById(R.id.thumbialImage).getVisibility());
        String url = ((BlogVO) list.getAdapter().getItem(0)).getPictrues().get(0).getUrl_pic();
        try (InputStream in = new URL(url).openStream()) {
            // The server's copy must match the picked file byte for byte, so the photo went up
            // unchanged.
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void aPhotoTakenWithTheCameraIsSavedAndPreviewed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PostWeiboActivity compose = compose(TestSupport.newUser("cam"));
        compose.findViewById(R.id.ib_insert_image).performClick();
        CameraActivity camera = TestSupport.next(CameraActivity.class);
        CameraPreView preview = (CameraPreView) camera.findViewById(R.id.mSurfaceView1);
        preview.surfaceCreated(preview.getHolder()); // as the system does once the surface is there
        camera.findViewById(R.id.main_tab_photo).performClick();
        assertNotNull(TestSupport.next(ImagePreviewActivity.class));
        // The preview screen reads the photo's source and saved path from the static PostIinfoVO
        // fields.
        assertEquals("fromCamera", PostIinfoVO.getmKind());
        File photo = new File(PostIinfoVO.getmPhotoPath());
        assertTrue(photo.getName().endsWith(".jpg"));
        assertTrue(photo.exists());
    }

    @Test
    public void theAtPickerListsMyFollowingsFiltersThemByNameAndInsertsOne() throws Exception {
        String email = TestSupport.newUser("me");
        String token = TestSupport.login(email).getTokenKey();
        UserVO amy = TestSupport.login(TestSupport.newUser("amy"));
        UserVO bob = TestSupport.login(TestSupport.newUser("bob"));
        // The user follows these two through UserImpl. The reply goes to a main-looper handler
        // that nobody reads, so the picker below lists exactly these two followings.
        for (UserVO u : new UserVO[] {amy, bob}) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("token", token);
            params.put("touid", u.getUid());
            new UserImpl().setAttentionUser(new Handler(Looper.getMainLooper()), params);
        }
        PostWeiboActivity compose = compose(email);
        compose.findViewById(R.id.ib_insert_reply).performClick();
        ListView fans = (ListView) compose.findViewById(R.id.fans_list);
        // The picker's adapter is set when the followings arrive; exactly two are expected.
        TestSupport.waitUntil(() -> fans.getAdapter() != null && fans.getAdapter().getCount() == 2);

        ((EditText) compose.findViewById(R.id.near_keyWord)).setText(amy.getNickname());
        compose.findViewById(R.id.near_searchBtn).performClick();
        TestSupport.waitUntil(() -> fans.getAdapter().getCount() == 1);
        // Tapping the only row left after filtering inserts the nickname as " @name ", with a
        // space on each side.
        fans.performItemClick(null, 0, 0);
        assertEquals(" @" + amy.getNickname() + " ", text(compose, R.id.et_mblog));
    }

    @Test
    public void anEmptyNextPageOfTheAtPickerKeepsTheListAndADeletedPhotoIsNotPosted() throws Exception {
        String email = TestSupport.newUser("many");
        String token = TestSupport.login(email).getTokenKey();
        // Twenty-one followings give the picker more rows than its first load, so reaching the end
        // asks for another page.
        UserVO[] followed = new UserVO[21];
        for (int i = 0; i < 21; i++) {
            followed[i] = TestSupport.login(TestSupport.newUser("f"));
            TestSupport.follow(token, followed[i], true);
        }
        TestSupport.signIn(email).findViewById(R.id.main_tab_camera).performClick();
        // Setting the path before the compose screen opens makes it show the picture. Deleting it
        // below means the post must go out without one, which isIspic false confirms.
        PostIinfoVO.setmPhotoPath(PostDetailTest.jpeg().getPath());
        PostWeiboActivity compose = TestSupport.next(PostWeiboActivity.class);
        assertEquals(View.VISIBLE, compose.findViewById(R.id.insertImage).getVisibility());
        compose.findViewById(R.id.del_isnert_image).performClick();

        compose.findViewById(R.id.ib_insert_reply).performClick();
        ListView fans = (ListView) compose.findViewById(R.id.fans_list);
        // The adapter reports 21 once the picker has loaded this user's followings.
        TestSupport.waitUntil(() -> fans.getAdapter() != null && fans.getAdapter().getCount() == 21);
        TestSupport.follow(token, followed[20], false);
        // the last one followed is gone by the time the picker scrolls to the end
        TestSupport.scrollToEnd(fans);
        TestSupport.waitUntil(() -> shadowOf(fans).getOnScrollListener() != null);
        // The rows already listed are kept after an empty next page.
        assertEquals(20, fans.getAdapter().getCount());

        fans.performItemClick(null, 0, 0);
        compose.findViewById(R.id.title_bar_btn_right).performClick();
        ListView list = timeline();
        assertFalse(((BlogVO) list.getAdapter().getItem(0)).isIspic());
        for (UserVO user : followed) { // so they do not crowd the server's hot people for other tests
            TestSupport.follow(token, user, false);
        }
    }

    @Test
    public void aPlacePickedNearbyGoesWithThePost() throws Exception {
        MainBlogActivity main = TestSupport.signIn(TestSupport.newUser("pl"));
        main.findViewById(R.id.main_tab_camera).performClick();
        ActivityController<PostWeiboActivity> screen = Robolectric.buildActivity(PostWeiboActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        PostWeiboActivity compose = screen.get();
        compose.findViewById(R.id.ll_operation_thesame).performClick();
        // Paused as it would be while the picker covers it.
        screen.pause();
        // peek leaves the request queued, so TestSupport.next can still open NearActivity from it.
        Intent request = shadowOf(compose).peekNextStartedActivityForResult().intent;
        NearActivity near = TestSupport.next(NearActivity.class);
        ListView places = (ListView) near.findViewById(R.id.near_pointLstView);
        TestSupport.waitUntil(() -> places.getAdapter() != null);
        String place = text(places.getAdapter().getView(0, null, places), R.id.point_name);
        places.performItemClick(null, 0, 0);
        assertTrue(near.isFinishing());

        // The picker's result code and intent, set as it finished, are handed back by hand, and
        // then the compose screen resumes.
        shadowOf(compose).receiveResult(request, shadowOf(near).getResultCode(), shadowOf(near).getResultIntent());
        screen.resume();
        // Address hint format: the location label, ":", the place name, then " >>".
        assertEquals(compose.getString(R.string.location) + ":" + place + " >>", text(compose, R.id.post_address_hint));
        ((EditText) compose.findViewById(R.id.et_mblog)).setText("here now");
        compose.findViewById(R.id.title_bar_btn_right).performClick();

        View row = timeline().getAdapter().getView(0, null, null);
        // The picked place replaces the city in the row's location line.
        assertEquals(" 在 " + place, text(row, R.id.lblCurrentLocation));
    }

    @Test
    public void aPlaceIsCreatedAtTheLocatedAddressAndFoundByName() throws Exception {
        TestSupport.signIn(TestSupport.newUser("cr"));
        NearActivity near = Robolectric.buildActivity(NearActivity.class).setup().get();
        // Automatic location stores the geocoded name under key_last_gps_name in the "Roadqu"
        // preferences. The wait below ends once that entry is non-empty.
        near.findViewById(R.id.btn_auto_location).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The key_last_gps_name entry is written only once geocoding finishes.
        TestSupport.waitUntil(() -> !near.getSharedPreferences("Roadqu", 0).getString("key_last_gps_name", "").isEmpty());

        // The new-place dialog comes prefilled with the located address. Confirming with no title
        // gives the input-error toast and leaves the dialog open for a second try.
        near.findViewById(R.id.btn_dev_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.create_AddrDetail).startsWith("浙江省杭州市"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty title is refused before any request, with the input-error toast.
        assertEquals(near.getString(R.string.createNewAddr_inputErr), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.create_AddrTitle)).setText("湖边小屋");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the success toast, which shows the place was created.
        TestSupport.waitUntil(() -> "操作成功！".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) near.findViewById(R.id.near_keyWord)).setText("湖边小屋");
        near.findViewById(R.id.near_searchBtn).performClick();
        ListView places = (ListView) near.findViewById(R.id.near_pointLstView);
        // Searching by the new title finds exactly that one place.
        TestSupport.waitUntil(() -> places.getAdapter() != null && places.getAdapter().getCount() == 1);
        assertEquals("湖边小屋", text(places.getAdapter().getView(0, null, places), R.id.point_name));
    }
}
