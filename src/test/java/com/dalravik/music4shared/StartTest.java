/*
 * Starts the app as a launcher would: it looks up the package's launch intent, loads the activity
 * class named by its component and builds that activity with Robolectric. texts() walks the
 * activity's view tree and then the latest dialog's, depth-first. It appends each visible
 * non-empty text, with buttons in brackets, to one string that is printed and then searched for
 * the version line. Clicking the dialog's neutral Exit button and idling the main looper must
 * leave the activity finishing.
 */
package com.dalravik.music4shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, as Android's launcher does it: the manifest's launcher activity is started and what the
 * screen then shows is printed. The licence check refuses here, so it ends at the unauthorized
 * dialog. README: mvn -B -q test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartEndsAtUnauthorizedDialog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher class is not an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        StringBuilder screen = new StringBuilder("screen " + launcher.getSimpleName() + ":\n");
        texts(activity.getWindow().getDecorView(), screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        screen.append("dialog:\n");
        texts(dialog.getWindow().getDecorView(), screen);
        System.out.print(screen);

        assertTrue(screen.toString().contains("Music4Shared version 2.0"));
        assertEquals(context.getString(R.string.unautorized),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // button3 is the id AlertDialog gives its neutral button.
        Button exit = dialog.findViewById(android.R.id.button3);
        assertEquals(context.getString(R.string.exit), exit.getText().toString());
        exit.performClick();
        // Runs what is queued on the main looper, so anything the click posted has happened before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * A view that is not VISIBLE is skipped with its whole subtree. Button extends TextView, so a
     * Button "Exit" gives "  [Exit]" and a TextView "Hello" gives "  Hello", each on its own line.
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view instanceof Button ? "  [" : "  ").append(((TextView) view).getText())
                    .append(view instanceof Button ? "]\n" : "\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
