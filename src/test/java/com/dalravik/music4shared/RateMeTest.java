/*
 * Robolectric tests for the rate prompt. A RateMe built on an activity shows an AlertDialog only
 * when it is due. Setting "ratetime" to 0 makes it due. The positive button opens the store page.
 * The neutral button stores the current time and keeps the prompt enabled. The negative button
 * turns the prompt off for good.
 */
package com.dalravik.music4shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RateMeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The Preference is shared by the whole test, so values written here are the ones RateMe
     * reads.
     */
    private final Preference preference = new Preference(app);

    /** A RateMe made on a plain screen; its dialog, or null when it did not ask. */
    private AlertDialog ask() {
        // Dialogs are counted before and after, because getLatestDialog would still return a
        // dialog from an earlier ask.
        int shown = ShadowDialog.getShownDialogs().size();
        // Only the constructor runs here, so any dialog that appears comes from RateMe deciding on
        // its own at construction.
        new RateMe(Robolectric.buildActivity(Setting.class).setup().get());
        return ShadowDialog.getShownDialogs().size() > shown ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fileDetailsAskOnceDueAndRateOpensTheStorePage() throws Exception {
        Server.signIn();
        // A rate time of 0 makes the prompt due when the file details screen opens.
        preference.editor().putLong("ratetime", 0L).apply();
        ViewMusic view = ViewMusicTest.open("f01ab");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is the rate_message string formatted with the app name.
        assertEquals(app.getString(R.string.rate_message, app.getString(R.string.app_name)),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.dalravik.music4shared", store.getDataString());
        // After the rate button, a new RateMe shows nothing.
        assertNull(ask());
    }

    @Test
    public void notBeforeTheWaitLaterWaitsAgainNeverStops() {
        // With the preferences as first stored, no dialog appears.
        assertNull(ask());

        preference.editor().putLong("ratetime", 0L).apply();
        long before = System.currentTimeMillis();
        click(ask(), DialogInterface.BUTTON_NEUTRAL);
        // The later button resets the rate time to at least the moment of the click, so the next
        // ask falls inside the wait again.
        assertTrue(preference.getRateTime() >= before);
        assertTrue(preference.getRateShow());
        assertNull(ask());

        preference.editor().putLong("ratetime", 0L).apply();
        // A due prompt is made again, and this time the negative button is pressed.
        click(ask(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(preference.getRateShow());
        assertNull(ask());
    }
}
