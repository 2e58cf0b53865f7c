/*
 * Drives the profile screen, the follow lists and the profile editor with Robolectric against the
 * test server that setUp starts, with the device at a fixed position. The screens take their
 * target from static RoadQuContext fields, so each test sets those fields before building an
 * activity. It then polls with TestSupport.waitUntil until the background load shows on screen.
 * Follows and unfollows are made both through the UI and through TestSupport calls, and a failing
 * request must end with a network-failure toast and a closed spinner. The editor tests count named
 * worker threads and return a picked picture as an activity result.
 */
package com.zenvarex.roadqu;

import static com.zenvarex.roadqu.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.vo.UserVO;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Profiles, follows and the profile editor. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Before
    public void setUp() {
        // Runs before each test, so every test begins with the server started and the device at
        // the same position.
        TestSupport.startServer();
        TestSupport.deviceAt(30.2741, 120.1551);
    }

    /** Opens a profile as a link in a post does (by nickname) or as the More menu does (by uid). */
    private static UserPofileActivity profile(String uid, String nickname, String from) throws Exception {
        // These statics are the only input this helper gives the profile screen, so they are set
        // before setup(). Callers pass a uid with an empty nickname or the reverse, and from as
        // "detail" or "more".
        RoadQuContext.userPofileUid = uid;
        RoadQuContext.userPofileNickName = nickname;
        RoadQuContext.userPofileFrom = from;
        UserPofileActivity profile = Robolectric.buildActivity(UserPofileActivity.class).setup().get();
        TextView name = (TextView) profile.findViewById(R.id.profile_name);
        // The helper returns only once the name view has text, so callers can read buttons and
        // counts straight away.
        TestSupport.waitUntil(() -> name.getText().length() > 0);
        return profile;
    }

    @Test
    public void followFromTheProfileShowsInMyFollowingsAndUnfollowThere() throws Exception {
        // Only the follower signs in through the app's own screens; the followed user just needs
        // an account and a nickname.
        UserVO other = TestSupport.login(TestSupport.newUser("star"));
        MainBlogActivity main = TestSupport.signIn(TestSupport.newUser("fan"));
        // Opened by nickname with an empty uid, as a link in a post does.
        UserPofileActivity star = profile("", other.getNickname(), "detail");
        Button follow = (Button) star.findViewById(R.id.btn_attention);
        follow.performClick();
        // Waits until the button reads the cancel-listen string, which the following-count check
        // below relies on.
        TestSupport.waitUntil(() -> star.getString(R.string.proFile_cancel_listen).equals(follow.getText().toString()));

        // The user's own profile, opened by uid as from the More menu, shows the editor button,
        // and the shouting count reads "1" for the one follow just made.
        UserPofileActivity mine = profile(main.getUserVO().getUid(), "", "more");
        assertEquals(View.VISIBLE, mine.findViewById(R.id.btn_editor).getVisibility());
        assertEquals("1", text(mine.getWindow().getDecorView(), R.id.shouting));
        mine.findViewById(R.id.shouting_layout).performClick();
        // Tapping the shouting row opens the followings list, whose first row must be the followed
        // user.
        UserListenerAndListenActivity followings = TestSupport.next(UserListenerAndListenActivity.class);
        ListView list = (ListView) followings.findViewById(R.id.weiboListView);
        TestSupport.waitUntil(() -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        assertEquals(other.getNickname(), text(row, R.id.user_nickname));
        ArrayList<View> unfollow = new ArrayList<View>();
        // The unfollow control is found by its cancel-listen text inside that row view.
        row.findViewsWithText(unfollow, followings.getString(R.string.proFile_cancel_listen), View.FIND_VIEWS_WITH_TEXT);
        unfollow.get(0).performClick();
        // Success is read from the menuOperaSuc toast rather than from the row.
        TestSupport.waitUntil(() -> followings.getString(R.string.menuOperaSuc).equals(ShadowToast.getTextOfLatestToast()));

        // Reopened by uid, the profile offers follow again, so the unfollow reached the server.
        UserPofileActivity again = profile(other.getUid(), "", "detail");
        assertEquals(again.getString(R.string.proFile_listen), text(again.getWindow().getDecorView(), R.id.btn_attention));
    }

    @Test
    public void noSpinnerStaysUpWithoutASignInOrAfterAFollowOrUnfollowFails() throws Exception {
        UserVO followed = TestSupport.login(TestSupport.newUser("old"));
        UserVO other = TestSupport.login(TestSupport.newUser("new"));
        // signed out, a profile shows no spinner
        ((RoadApplication) RuntimeEnvironment.getApplication()).setToken(null);
        // The token cleared just above leaves the app signed out while this profile is built by
        // hand.
        RoadQuContext.userPofileUid = other.getUid();
        RoadQuContext.userPofileNickName = "";
        RoadQuContext.userPofileFrom = "detail";
        Robolectric.buildActivity(UserPofileActivity.class).setup();
        // After the main looper has run all posted work, no dialog has been created at all, so no
        // spinner was ever opened.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        TestSupport.signIn(TestSupport.newUser("fan"));
        // old is followed first, so its button later sends an unfollow while fresh's sends a
        // follow. Both taps run inside answering with the body "[1]" and must fail the same way.
        UserPofileActivity old = profile("", followed.getNickname(), "detail");
        Button follow = (Button) old.findViewById(R.id.btn_attention);
        follow.performClick();
        TestSupport.waitUntil(() -> old.getString(R.string.proFile_cancel_listen).equals(follow.getText().toString()));
        UserPofileActivity fresh = profile("", other.getNickname(), "detail");
        TestSupport.answering("[1]", () -> {
            for (UserPofileActivity unfollowOrFollow : new UserPofileActivity[] { old, fresh }) {
                failsAndSaysSo(unfollowOrFollow.findViewById(R.id.btn_attention));
            }
        });
    }

    @Test
    public void followListsLoadPastAnEmptyPageAndSayWhenARequestFails() throws Exception {
        // Twenty-one mutual follows put 21 users on each side, one more than the 20 rows of the
        // first page; first keeps the earliest of them.
        String email = TestSupport.newUser("many");
        UserVO me = TestSupport.login(email);
        UserVO first = null;
        for (int i = 0; i < 21; i++) {
            UserVO other = TestSupport.login(TestSupport.newUser("o"));
            TestSupport.follow(me.getTokenKey(), other, true);
            TestSupport.follow(other.getTokenKey(), me, true);
            first = i == 0 ? other : first;
        }
        TestSupport.signIn(email);
        // The whole check runs for from "shouting" and for "tingzong", with otherUId and
        // otherUNickName naming me as the list's owner.
        for (String from : new String[] { "shouting", "tingzong" }) {
            RoadQuContext.userPofileFrom = from;
            RoadQuContext.otherUId = me.getUid();
            RoadQuContext.otherUNickName = me.getNickname();
            UserListenerAndListenActivity people = Robolectric.buildActivity(UserListenerAndListenActivity.class).setup().get();
            ListView list = (ListView) people.findViewById(R.id.weiboListView);
            TestSupport.waitUntil(() -> TestSupport.rows(list) == 20);
            // one leaves, so the next page comes back empty; once one comes back, a scroll brings it
            UserVO[] pair = from.equals("shouting") ? new UserVO[] { me, first } : new UserVO[] { first, me };
            TestSupport.follow(pair[0].getTokenKey(), pair[1], false);
            scrollToEnd(list);
            // scrollToEnd calls the listener stored in the ListView, so this waits until one is
            // set again after the empty page. The scroll after the refollow must then bring row
            // 21.
            TestSupport.waitUntil(() -> ReflectionHelpers.getField(list, "mOnScrollListener") != null);
            TestSupport.follow(pair[0].getTokenKey(), pair[1], true);
            scrollToEnd(list);
            TestSupport.waitUntil(() -> TestSupport.rows(list) == 21);

            TestSupport.answering("[1]", () -> {
                ArrayList<View> unfollow = new ArrayList<View>();
                // getView builds a fresh row 0 from the adapter, and its unfollow button is tapped
                // twice. The second tap checks that the same button still fails the same way after
                // a failed first tap.
                list.getAdapter().getView(0, null, list).findViewsWithText(unfollow,
                        people.getString(R.string.proFile_cancel_listen), View.FIND_VIEWS_WITH_TEXT);
                failsAndSaysSo(unfollow.get(0));
                failsAndSaysSo(unfollow.get(0));
            });
            // A reply marked successful, whose data holds a bare number instead of rows, must
            // still end in the network-failure toast when the next page loads.
            TestSupport.answering("{\"success\":true,\"count\":99,\"data\":[1]}", () -> {
                ShadowToast.reset();
                scrollToEnd(list);
                TestSupport.waitUntil(() -> people.getString(R.string.menuNetFail).equals(ShadowToast.getTextOfLatestToast()));
            });
        }
    }

    /** A follow or unfollow tap whose request fails closes its spinner and says so. */
    private static void failsAndSaysSo(View button) throws Exception {
        // Clearing toasts first stops an earlier network-failure toast from satisfying the wait;
        // the latest dialog is taken to be the spinner this tap opened.
        ShadowToast.reset();
        button.performClick();
        TestSupport.waitUntil(() -> button.getContext().getString(R.string.menuNetFail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Scrolls to the list's last row through the scroll listener it has now. */
    private static void scrollToEnd(ListView list) {
        // Read from ListView's private mOnScrollListener, which holds whatever listener the screen
        // set last.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        // First visible is 0, and both the visible and total counts are TestSupport.rows(list) +
        // 1, so the listener sees the list shown down to its end. The idle state change then lets
        // it act on that position.
        listener.onScroll(list, 0, TestSupport.rows(list) + 1, TestSupport.rows(list) + 1);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void theEditorKeepsOneWorkerThroughPausesAndSkipsAPickWithoutAFilePath() throws Exception {
        TestSupport.signIn(TestSupport.newUser("pe"));
        // Threads named WorkingThread are counted before the editor starts, so only the ones it
        // adds are measured.
        long before = workers();
        ActivityController<UserPofileUpdateActivity> screen = Robolectric.buildActivity(UserPofileUpdateActivity.class).setup();
        UserPofileUpdateActivity edit = screen.get();
        for (int i = 0; i < 3; i++) {
            screen.pause().resume();
        }
        // Three pause and resume rounds must still leave exactly one more worker than before, not
        // one per resume.
        TestSupport.waitUntil(() -> workers() == before + 1);

        // the picked picture comes from a provider that gives no file path
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Uri picked = Uri.parse("content://com.example.files/lake.jpg");
        boolean[] closed = { false };
        // The cursor answers -1 for every column, so no file path can be read from it; close
        // records that the editor still closes it.
        shadowOf(edit.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override public boolean moveToNext() { return true; }
            @Override public int getColumnIndex(String column) { return -1; }
            @Override public void close() { closed[0] = true; }
        });
        edit.findViewById(R.id.btnSelectPhoto).performClick();
        AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the source dialog, confirmed with the positive button, starts a pick for a
        // result. That intent is answered with RESULT_OK and the content Uri.
        shadowOf(source).clickOnItem(1);
        source.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(closed[0]);

        // Saving still finishes the editor after the picture was skipped.
        edit.findViewById(R.id.btyPostConfirm).performClick();
        TestSupport.waitUntil(edit::isFinishing);
    }

    private static long workers() {
        // Counts live threads in the whole JVM by name, so any other thread with that name counts
        // too.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("WorkingThread")).count();
    }

    @Test
    public void theEditorRefusesAShortNicknameAndSavesNicknameAndSex() throws Exception {
        String email = TestSupport.newUser("ed");
        TestSupport.signIn(email);
        UserPofileUpdateActivity edit = Robolectric.buildActivity(UserPofileUpdateActivity.class).setup().get();
        EditText nickname = (EditText) edit.findViewById(R.id.txtNickName);
        // A one-letter nickname gets the menuNickLengh toast, and the editor stays open.
        nickname.setText("a");
        edit.findViewById(R.id.btyPostConfirm).performClick();
        TestSupport.waitUntil(() -> edit.getString(R.string.menuNickLengh).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());

        // The nanoTime suffix keeps the new nickname apart from names saved by earlier runs on the
        // same server.
        String newName = "renamed" + System.nanoTime() % 100000;
        nickname.setText(newName);
        // rbFemale must be saved as sex 1, both on the editor's UserVO and after a fresh login.
        edit.findViewById(R.id.rbFemale).performClick();
        edit.findViewById(R.id.btyPostConfirm).performClick();
        TestSupport.waitUntil(edit::isFinishing);
        assertEquals(newName, edit.getUserVO().getNickname());
        assertEquals(1, edit.getUserVO().getSex());
        UserVO saved = TestSupport.login(email);
        assertEquals(newName, saved.getNickname());
        assertEquals(1, saved.getSex());
    }
}
