/*
 * Drives the saved-accounts screen and the More menu under Robolectric, with TestSupport making
 * users, signing them in and waiting for results that arrive later. Helpers open the menu, click
 * rows, find dialogs by their title and run an action under a temporary security manager, so exit
 * paths can be seen without ending the test JVM. Each test checks what an action writes to shared
 * preferences, which activity or intent it starts and what static context it sets. System
 * properties and the security manager are process-wide, so every test that changes one restores it
 * in a finally block.
 */
package com.zenvarex.roadqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.vo.PostIinfoVO;
import com.zenvarex.roadqu.vo.UserVO;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Saved accounts and the More menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountMoreTest {
    /**
     * Runs before every test, so each one starts with TestSupport.startServer called and the
     * device placed at the same fixed position.
     */
    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.deviceAt(30.2741, 120.1551);
    }

    /**
     * Clicks the More tab of the signed-in main screen and returns the MoreMenuActivity that
     * TestSupport.next yields for that click.
     */
    private static MoreMenuActivity openMore(MainBlogActivity main) throws Exception {
        main.findViewById(R.id.main_tab_more).performClick();
        return TestSupport.next(MoreMenuActivity.class);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only what its own
     * click started, provided every earlier click started exactly one activity.
     */
    private static String started(MoreMenuActivity more, int row) {
        more.findViewById(row).performClick();
        return shadowOf(more).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The dialog may appear only after work that finishes later, so this waits until the newest
     * dialog is an AlertDialog with exactly this title; a dialog with another title keeps the wait
     * going.
     */
    private static AlertDialog dialogTitled(String title) throws Exception {
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && title.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the view of a list row that carries this word as its label. */
    private static void clickLabelled(ListView list, int row, String word) {
        ArrayList<View> found = new ArrayList<View>();
        // getChildAt counts visible rows only, so a row that is not laid out returns null. The
        // flag matches content descriptions, so the word must be a view's description rather than
        // its shown text.
        list.getChildAt(row).findViewsWithText(found, word, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // If no view carries the word, get(0) throws and the test fails at this point.
        found.get(0).performClick();
    }

    @Test
    public void switchingToASavedAccountSignsInAsIt() throws Exception {
        // The first account is signed in before the second, so it is the saved account that is not
        // current when the menu opens.
        String first = TestSupport.newUser("sa");
        TestSupport.signIn(first);
        MoreMenuActivity more = openMore(TestSupport.signIn(TestSupport.newUser("sb")));
        more.findViewById(R.id.layout_useraccount).performClick();
        UserAccountActivity accounts = TestSupport.next(UserAccountActivity.class);
        ListView list = (ListView) accounts.findViewById(R.id.users_listview);
        // Runs pending main-thread work so the list has its rows before the test reads items or
        // child views.
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1, not 0, holds the earlier account, which leaves row 0 for the account that is
        // signed in.
        assertEquals(first, ((UserVO) list.getItemAtPosition(1)).getUsername());
        clickLabelled(list, 1, accounts.getString(R.string.user_acount_change));
        // The switch dialog carries the same string as its title as the row label that opened it.
        AlertDialog dialog = dialogTitled(accounts.getString(R.string.user_acount_change));
        ((EditText) dialog.findViewById(R.id.userPw)).setText(TestSupport.PASSWORD);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainBlogActivity main = TestSupport.next(MainBlogActivity.class);
        assertEquals(first, main.getUserVO().getUsername());
        // The switch also records the new account under lastUser in the default preferences; the
        // "" default makes a missing key fail the check.
        assertEquals(first, PreferenceManager.getDefaultSharedPreferences(main).getString("lastUser", ""));
    }

    @Test
    public void deletingTheCurrentAccountForgetsTheLoginAndOpensSignIn() throws Exception {
        TestSupport.signIn(TestSupport.newUser("dc"));
        // Built directly instead of through the More menu, since only the accounts screen is under
        // test here.
        UserAccountActivity accounts = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
        ListView list = (ListView) accounts.findViewById(R.id.users_listview);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is the only account and the current one, so deleting it leaves no one signed in.
        clickLabelled(list, 0, accounts.getString(R.string.user_acount_delete));
        assertEquals(SignActivity.class.getName(), shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences login = accounts.getSharedPreferences("ZenvarexRoadQu", Context.MODE_PRIVATE);
        // The lookup default is true, the opposite of what is expected, so the check passes only
        // if isFlag was really written as false.
        assertFalse(login.getBoolean("isFlag", true));
        // The "?" default proves the saved account list was written as an empty string rather than
        // removed.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(accounts).getString("account_users_Account", "?"));
    }

    @Test
    public void theMenuRowsOpenTheirScreens() throws Exception {
        MainBlogActivity main = TestSupport.signIn(TestSupport.newUser("mr"));
        MoreMenuActivity more = openMore(main);
        // The personal row must store the current uid and the caller "more" in RoadQuContext
        // before the profile screen starts, since the next two checks read those static fields.
        assertEquals(UserPofileActivity.class.getName(), started(more, R.id.layout_personal));
        assertEquals(main.getUserVO().getUid(), RoadQuContext.userPofileUid);
        assertEquals("more", RoadQuContext.userPofileFrom);
        assertEquals(UserAccountActivity.class.getName(), started(more, R.id.layout_useraccount));
        // The feedback row opens the posting screen with PostIinfoVO already filled in: from is
        // "more" and the content starts with the fixed hashtag.
        assertEquals(PostWeiboActivity.class.getName(), started(more, R.id.layout_feedback));
        assertEquals("more", PostIinfoVO.getFrom());
        assertEquals("#微建议#", PostIinfoVO.getBlogContent());
        more.findViewById(R.id.layout_help).performClick();
        // Help starts its screen as usual, while About opens a dialog instead, so it is found by
        // its title rather than by a started activity.
        TestSupport.next(HelpActivity.class);

        more.findViewById(R.id.layout_about).performClick();
        WebView page = (WebView) dialogTitled(more.getString(R.string.about_title)).findViewById(R.id.about_webview);
        // The page URL is built from the roadqu.server system property plus a fixed path, so the
        // expected value is made the same way.
        assertEquals(System.getProperty("roadqu.server") + "/pages/about/aboutmobile.htm", shadowOf(page).getLastLoadedUrl());
        // The menu's own window keeps the base application type while the About dialog's window
        // has the system alert type, and both are checked.
        assertEquals(WindowManager.LayoutParams.TYPE_BASE_APPLICATION, more.getWindow().getAttributes().type);
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, ShadowDialog.getLatestDialog().getWindow().getAttributes().type);
    }

    @Test
    public void theVersionCheckOffersTheDownloadOnlyForANewerVersion() throws Exception {
        MoreMenuActivity more = openMore(TestSupport.signIn(TestSupport.newUser("ver")));
        more.findViewById(R.id.layout_update).performClick();
        // With no stub version set, the check ends in the toast that says the app is current and
        // shows no dialog.
        TestSupport.waitUntil(() -> more.getString(R.string.main_menu_more_isnewversion).equals(ShadowToast.getTextOfLatestToast()));

        // Setting roadqu.stub.version to 2.2 makes the same click show the update dialog instead.
        System.setProperty("roadqu.stub.version", "2.2");
        AlertDialog dialog;
        try {
            more.findViewById(R.id.layout_update).performClick();
            dialog = dialogTitled("版本更新提醒!");
        } finally {
            System.clearProperty("roadqu.stub.version");
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pending main-thread work must run before the download intent can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The positive button opens the download address in an ACTION_VIEW intent rather than
        // downloading inside the app.
        assertEquals("https://www.service.example/download/app_latest.apk", download.getDataString());
    }

    /**
     * Runs the action while a security manager refuses "kill" and System.exit, so the test JVM lives
     * on, and returns what was refused. "ps" runs, and none of its lines names the app.
     */
    private static String refusedEnd(ThrowingRunnable action) {
        // Kept so the finally block can put the earlier manager back, null included.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Left empty so every other permission is granted, including the one the finally block
            // needs to put the earlier manager back.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExec(String cmd) {
                // Only a command named exactly kill is refused; other commands run unchanged.
                if (cmd.equals("kill")) {
                    throw new SecurityException("exec " + cmd);
                }
            }

            // Refuses every exit, whatever the status, so the status ends up in the message, such
            // as "exit 0" for System.exit(0).
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Fails the test if the action finishes without a refusal; otherwise returns the
            // message, such as "exec kill" or "exit 0".
            return assertThrows(SecurityException.class, action).getMessage();
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** On a device, exit clears the saved login, then ends the process. */
    @Test
    public void exitForgetsTheSavedLogin() throws Exception {
        MoreMenuActivity more = openMore(TestSupport.signIn(TestSupport.newUser("ex")));
        more.findViewById(R.id.layout_exit).performClick();
        AlertDialog dialog = dialogTitled("确认退出吗?");
        // "exit 0" means the exit path ran to System.exit(0); a refused kill would give "exec
        // kill" instead.
        assertEquals("exit 0", refusedEnd(() -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling stays inside the action because the exit can happen in main-thread work
            // queued by the click, and it must be refused within assertThrows.
            shadowOf(Looper.getMainLooper()).idle();
        }));
        SharedPreferences login = more.getSharedPreferences("ZenvarexRoadQu", Context.MODE_PRIVATE);
        // Both lookups use defaults opposite to what is expected, so the checks pass only if the
        // token was written as "" and isFlag as false.
        assertEquals("", login.getString("uToken", "?"));
        assertFalse(login.getBoolean("isFlag", true));
        // Before the exit, the app starts an intent whose first category is the home category.
        assertEquals(Intent.CATEGORY_HOME, shadowOf(more).getNextStartedActivity().getCategories().iterator().next());
    }

    @Test
    public void backOnSignInEndsTheProcess() {
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        // Back on the sign-in screen goes straight to System.exit(0), which the security manager
        // refuses, so the message is "exit 0".
        assertEquals("exit 0", refusedEnd(() -> sign.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))));
    }

    @Test
    public void addingAnAccountWithAWrongPasswordKeepsTheCurrentOne() throws Exception {
        String current = TestSupport.newUser("wp");
        TestSupport.signIn(current);
        UserAccountActivity accounts = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        accounts.findViewById(R.id.user_account_add_text).performClick();
        AlertDialog dialog = dialogTitled(accounts.getString(R.string.user_acount_add));
        // The add dialog must leave the accounts screen's own window at the base application type.
        assertEquals(WindowManager.LayoutParams.TYPE_BASE_APPLICATION, accounts.getWindow().getAttributes().type);
        ((EditText) dialog.findViewById(R.id.userAccount)).setText(TestSupport.newUser("wq"));
        ((EditText) dialog.findViewById(R.id.userPw)).setText("wrong_1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Success is judged by the sign-in error toast appearing, since a failed add starts no
        // activity.
        TestSupport.waitUntil(() -> accounts.getString(R.string.return_Dialog_sign_ErrMsg).equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password must leave RoadQuContext.currentAccount on the account that was signed
        // in before.
        assertEquals(current, RoadQuContext.currentAccount);
    }

    /** An account saved without an avatar keeps a blank in its place in each list. */
    @Test
    public void deletingAnAccountBesideOneWithoutAnAvatarKeepsTheOthers() throws Exception {
        // The first of three accounts signed in, expected at list position 2 below.
        String a = TestSupport.newUser("na");
        TestSupport.signIn(a);
        TestSupport.signIn(TestSupport.newUser("nb"));
        TestSupport.signIn(TestSupport.newUser("nc"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Replaces everything before the first @ with one space, so for example
        // "p.png@@@q.png@@@r.png" becomes " @@@q.png@@@r.png": the first saved avatar is blank but
        // the list still holds three entries.
        prefs.edit().putString("account_users_Avatar", prefs.getString("account_users_Avatar", "").replaceFirst("^[^@]+", " ")).commit();
        UserAccountActivity accounts = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
        ListView list = (ListView) accounts.findViewById(R.id.users_listview);
        shadowOf(Looper.getMainLooper()).idle();
        // The account signed in first is listed last, at position 2.
        assertEquals(a, ((UserVO) list.getItemAtPosition(2)).getUsername());
        clickLabelled(list, 2, accounts.getString(R.string.user_acount_delete));
        // Both saved lists must drop the same entry: three become two, and the blank avatar still
        // counts as one entry after the split.
        assertEquals(2, prefs.getString("account_users_Account", "").split("@@@").length);
        assertEquals(2, prefs.getString("account_users_Avatar", "").split("@@@").length);
        // A freshly built screen has one more adapter row than there are accounts, so three rows
        // here mean two accounts.
        assertEquals(2, Robolectric.buildActivity(UserAccountActivity.class).setup().get().<ListView>findViewById(R.id.users_listview).getAdapter().getCount() - 1);
    }
}
