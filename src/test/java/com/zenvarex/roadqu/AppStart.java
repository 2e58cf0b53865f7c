/*
 * Drives the app from its first screen under Robolectric and prints what each screen shows,
 * without asserting anything. start walks a fixed path: the launcher, the screen it opens, and
 * then, when the properties ask for them, the register and sign-in forms. follow finds the next
 * activity the application started and builds it with its intent. show stores that activity in the
 * static current field, idles the main looper and dumps its visible text through the recursive
 * print. shown reads current, so it only reflects the screen last passed to show.
 */
package com.zenvarex.roadqu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * README's start command: starts the replacement server (unless roadqu.server names one), opens
 * the launcher under Robolectric with the device at roadqu.lat/roadqu.lng, and prints each screen
 * it reaches with its visible text. roadqu.register=email,nickname,password registers on the way;
 * roadqu.signin=name,password signs in by nickname or email.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        TestSupport.deviceAt(Double.parseDouble(System.getProperty("roadqu.lat", "30.2741")),
                Double.parseDouble(System.getProperty("roadqu.lng", "120.1551")));
        Activity screen = show(Robolectric.buildActivity(InitActivity.class).setup().get());
        // Three seconds of looper time run the launcher's delayed work, so follow has a started
        // screen to find.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screen = show(follow());
        // The register property must have three comma-separated parts (email, nickname, password).
        // Fewer parts throw ArrayIndexOutOfBoundsException when the fields are typed below.
        String[] register = field("roadqu.register");
        // Both forms are filled only when the screen reached is SignActivity; on any other screen
        // the property is ignored.
        if (register != null && screen instanceof SignActivity) {
            screen.findViewById(R.id.btnRegister).performClick();
            screen = show(follow());
            type(screen, R.id.reg_mail, register[0]);
            type(screen, R.id.reg_username, register[1]);
            type(screen, R.id.reg_pswd, register[2]);
            screen.findViewById(R.id.register_submit).performClick();
            screen = show(follow());
        }
        String[] signin = field("roadqu.signin");
        if (signin != null && screen instanceof SignActivity) {
            type(screen, R.id.sign_username, signin[0]);
            type(screen, R.id.sign_pswd, signin[1]);
            screen.findViewById(R.id.btnSign).performClick();
            // show is not called yet, so current still holds the sign screen. The wait therefore
            // watches that screen's progress layout disappear before the next screen is printed.
            screen = follow();
            TestSupport.waitUntil(() -> !shown(R.id.layoutProgress));
            show(screen);
        }
    }

    private static String[] field(String name) {
        String value = System.getProperty(name);
        return value == null || value.isEmpty() ? null : value.split(",");
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Set only by show; shown looks its view up here.
     */
    private static Activity current;

    private static boolean shown(int id) {
        View v = current.findViewById(id);
        // Idling first runs work queued on the main looper, so the visibility read next reflects
        // pending changes.
        shadowOf(Looper.getMainLooper()).idle();
        return v != null && v.isShown();
    }

    /** The next screen that the app starts, opened. */
    private static Activity follow() throws Exception {
        // A one-element array lets the polling lambda hand the intent it found back out, since a
        // lambda may capture only effectively final locals.
        Intent[] started = new Intent[1];
        TestSupport.waitUntil(() -> {
            started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started[0] != null;
        });
        // The started intent must name its component class; that class is loaded and narrowed to
        // Activity.
        Class<? extends Activity> screen = Class.forName(started[0].getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup runs create, start and resume with the started intent, so the new screen sees the
        // intent's extras.
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }

    private static Activity show(Activity screen) {
        current = screen;
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        return screen;
    }

    /**
     * Depth-first walk in child order. A view that is not shown ends the walk for its whole
     * subtree.
     */
    private static void print(View v) {
        if (!v.isShown()) {
            return;
        }
        // Non-empty text is printed as it is. A TextView with empty text but a hint prints the
        // hint in brackets; an empty field hinted "Password" prints "   [Password]". Views that
        // are neither containers nor TextViews print nothing.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("   " + ((TextView) v).getText());
        } else if (v instanceof TextView && ((TextView) v).getHint() != null) {
            System.out.println("   [" + ((TextView) v).getHint() + "]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
