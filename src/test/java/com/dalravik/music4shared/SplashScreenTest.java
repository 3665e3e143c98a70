/*
 * Drives SplashScreen under Robolectric through its start-up outcomes. These are the unauthorized
 * dialog at launch, the server check ending with stored OAuth credentials and the activity
 * finishing, a refused storage permission, a rejected sign-in, a config reply that is HTML instead
 * of JSON, and no network. Most tests check the outcome by comparing the latest dialog's message
 * text, read through message(), with a string resource. Server is started or signed in before the
 * activity is built.
 */
package com.dalravik.music4shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /**
     * The Robolectric application, used for string resources, granting permissions and opening
     * Preference.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the view with android.R.id.message, where AlertDialog puts its message text; a dialog
     * without that view fails with a NullPointerException.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void behindLicenceCheckPingPermissionConfigTokenThenMainPage() throws Exception {
        Server.start();
        // Both storage permissions are granted up front, so checkServer goes on past the
        // permission request that the next test exercises.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Right after setup the licence check has shown the unauthorized dialog; the test then
        // calls checkServer by name to go on past it.
        assertEquals(app.getString(R.string.unautorized), message(ShadowDialog.getLatestDialog()));

        Server.call(splash, "checkServer");
        Preference preference = new Preference(app);
        // Either a started activity or the splash finishing ends the wait; the asserts below then
        // require finishing.
        Server.waitFor(() -> shadowOf(splash).getNextStartedActivity() != null || splash.isFinishing());

        // The consumer key and both token parts are read back from Preference after the config and
        // token steps.
        assertEquals("standin-consumer-key", preference.consumerKey());
        assertFalse(preference.oauthToken().isEmpty());
        assertFalse(preference.oauthTokenSecret().isEmpty());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void permissionRequestedThenRefusalOffersTryAgain() throws Exception {
        Server.start();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Server.call(splash, "checkServer");
        Server.waitFor(() -> shadowOf(splash).getLastRequestedPermission() != null);
        // 112 is the request code SplashScreen used, and it is fed back below with grant result
        // -1, PackageManager.PERMISSION_DENIED.
        assertEquals(112, shadowOf(splash).getLastRequestedPermission().requestCode);

        splash.onRequestPermissionsResult(112, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals(app.getString(R.string.permission_rejected), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void refusedSignInShowsConfigFailed() throws Exception {
        Server.signIn();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // A wrong password after signIn must end at the config_failed dialog with no next activity
        // started.
        Server.call(splash, "getToken", "someone@example.com", "wrong");
        Server.waitFor(() -> message(ShadowDialog.getLatestDialog()).equals(app.getString(R.string.config_failed)));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void configThatIsNotJsonShowsConfigFailed() throws Exception {
        // Port 0 lets the system choose a free port; the handler answers every path with status
        // 200 and an HTML body.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", exchange -> {
            byte[] page = "<html>busy</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        busy.start();
        try {
            Server.start();
            // The server property is set to the busy server's port, so appConfig is expected to
            // get the HTML page and fail to parse it.
            System.setProperty("server", "http://127.0.0.1:" + busy.getAddress().getPort());
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            Server.call(splash, "appConfig");
            Server.waitFor(() -> message(ShadowDialog.getLatestDialog()).equals(app.getString(R.string.config_failed)));
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            busy.stop(0);
            // Server.start() is called again in finally, so it runs even when an assertion above
            // fails.
            Server.start();
        }
    }

    @Test
    public void offlineShowsNoInternet() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the activity sees no connection at setup and shows the
        // noinet dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashScreen.class).setup();
        assertEquals(app.getString(R.string.noinet), message(ShadowDialog.getLatestDialog()));
    }
}
