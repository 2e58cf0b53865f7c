/*
 * Covers the app's entry path with Robolectric: the splash screen's choice between sign-in and the
 * timeline, sign-in checks, registration, timeline paging, the mention badge and the footer tabs.
 * Each test first starts the test server and fixes the device position. It then builds activities
 * directly or takes the one TestSupport reports as started next, and polls until background loads
 * show. splashTarget and register are shared steps, while rows and content read the timeline
 * through its adapter rather than through laid-out child views.
 */
package com.zenvarex.roadqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The start: splash, sign in, register, the timeline and its footer. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.deviceAt(30.2741, 120.1551);
    }

    /** The screen the splash opens; a saved login is checked on a worker thread. */
    private static Intent splashTarget() throws Exception {
        Robolectric.buildActivity(InitActivity.class).setup();
        // Idling the main looper for three seconds runs the work the splash posted with a delay
        // inside that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AtomicReference<Intent> started = new AtomicReference<Intent>();
        // getNextStartedActivity removes the intent it returns, so the first non-null one is kept
        // in started and later polls cannot lose it.
        TestSupport.waitUntil(() -> started.updateAndGet(it -> it != null ? it
                : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started.get();
    }

    @Test
    public void launchWithoutASavedAccountOpensSignIn() throws Exception {
        assertEquals(SignActivity.class.getName(), splashTarget().getComponent().getClassName());
    }

    @Test
    public void signInWithAnEmptyPasswordSaysSoAndStays() {
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        ((EditText) sign.findViewById(R.id.sign_username)).setText("someone@example.com");
        ((EditText) sign.findViewById(R.id.sign_pswd)).setText("");
        sign.findViewById(R.id.btnSign).performClick();
        // Runs posted work so the validation dialog exists before it is read; no screen may have
        // been started.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(sign.getString(R.string.validate_sign_msg), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(sign).getNextStartedActivity());
    }

    @Test
    public void signInShowsTheTimelineAndLoadsMoreOnScroll() throws Exception {
        String email = TestSupport.newUser("tl");
        String token = TestSupport.login(email).getTokenKey();
        // Twelve posts fill the 10 rows the timeline shows at first and leave 2 for the next load.
        for (int i = 1; i <= 12; i++) {
            TestSupport.post(token, "post" + i);
        }
        MainBlogActivity main = TestSupport.signIn(email);
        ListView list = (ListView) main.findViewById(R.id.weiboListView);
        TestSupport.waitUntil(() -> list.getAdapter() != null && rows(list) == 10);
        assertEquals("post12", content(list, 0));

        // Calling the activity's own scroll callbacks with every item visible, then the idle
        // state, asks for the next page. That brings the rows to 12, with post1 last at index 11.
        main.onScroll(list, 0, list.getCount(), list.getCount());
        main.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestSupport.waitUntil(() -> rows(list) == 12);
        assertEquals("post1", content(list, 11));
    }

    private static int rows(ListView list) {
        // The adapter count includes footer views, so subtracting them leaves only posts; for
        // example, 13 items with one footer give 12 rows.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** The text of a timeline row as the list shows it. */
    private static String content(ListView list, int position) {
        // Builds a fresh row view from the adapter, so any position can be read whether or not it
        // is laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.lblContent)).getText().toString();
    }

    private static RegisterActivity register(String email, String nickname, String password) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.reg_mail)).setText(email);
        ((EditText) register.findViewById(R.id.reg_username)).setText(nickname);
        ((EditText) register.findViewById(R.id.reg_pswd)).setText(password);
        ((CheckBox) register.findViewById(R.id.register_service)).setChecked(true);
        // register_service is ticked before the submit. The helper returns at once, so callers
        // wait for the result themselves.
        register.findViewById(R.id.register_submit).performClick();
        return register;
    }

    /** The nickname holds a space and "&", which must not split the request's query. */
    @Test
    public void registerWithAChinesePasswordThenSignInByTheChineseNickname() throws Exception {
        // nanoTime suffixes keep the email and nickname apart from those used by earlier runs.
        String email = "new" + System.nanoTime() % 1000000 + "@example.com";
        String nickname = "新人 &" + System.nanoTime() % 1000;
        register(email, nickname, "西湖secret1");
        SignActivity sign = TestSupport.next(SignActivity.class);
        // After registering, the sign-in screen opens with the new email already filled in.
        assertEquals(email, ((EditText) sign.findViewById(R.id.sign_username)).getText().toString());
        ((EditText) sign.findViewById(R.id.sign_username)).setText(nickname);
        ((EditText) sign.findViewById(R.id.sign_pswd)).setText("西湖secret1");
        sign.findViewById(R.id.btnSign).performClick();
        assertNotNull(TestSupport.next(MainBlogActivity.class));
        for (ShadowLog.LogItem request : ShadowLog.getLogsForTag("HttpClient")) {
            if (request.msg.startsWith("httpRequest url:")) {
                assertTrue(request.msg, request.msg.startsWith("httpRequest url:https://"));
            }
        }
    }

    @Test
    public void registerWithTheServerUnreachableToastsAndShowsNoErrorDialog() throws Exception {
        String server = System.getProperty("roadqu.server");
        System.setProperty("roadqu.server", "http://127.0.0.1:1");
        try {
            RegisterActivity register = register("off@example.com", "离线", TestSupport.PASSWORD);
            // Right after submit, the latest dialog is the progress spinner. Once it closes, the
            // failure shows only as a toast, and the latest dialog still being that spinner proves
            // no error dialog opened.
            Dialog progress = ShadowDialog.getLatestDialog();
            TestSupport.waitUntil(() -> !progress.isShowing());
            assertEquals(register.getString(R.string.menuNetFail), ShadowToast.getTextOfLatestToast());
            assertEquals(progress, ShadowDialog.getLatestDialog());
        } finally {
            System.setProperty("roadqu.server", server);
        }
    }

    @Test
    public void launchWithASavedAccountGoesStraightToTheTimeline() throws Exception {
        // signIn leaves a saved account, so the splash goes to the timeline instead of sign-in.
        TestSupport.signIn(TestSupport.newUser("saved"));
        assertEquals(MainBlogActivity.class.getName(), splashTarget().getComponent().getClassName());
    }

    @Test
    public void theDevicePositionAndUnreadMentionsReachTheTimeline() throws Exception {
        String email = TestSupport.newUser("badge");
        String nickname = TestSupport.login(email).getNickname();
        // A second user's post that names this user with @ gives one unread mention.
        TestSupport.post(TestSupport.login(TestSupport.newUser("friend")).getTokenKey(), "@" + nickname + " 一起去西湖");

        MainBlogActivity main = TestSupport.signIn(email);
        // The latitude set in setUp reaches the timeline's address.
        assertEquals(30.2741, main.getAddressVO().getLat(), 1e-6);
        TextView badge = (TextView) main.findViewById(R.id.unread_mentions);
        TestSupport.waitUntil(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The unread mention also posts exactly one notification.
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void aFooterTabOpensItsScreen() throws Exception {
        MainBlogActivity main = TestSupport.signIn(TestSupport.newUser("tab"));
        // The mention tab starts MentionBlogActivity, which is read from the activity's queue of
        // started intents.
        main.findViewById(R.id.main_tab_mention).performClick();
        assertEquals(MentionBlogActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
