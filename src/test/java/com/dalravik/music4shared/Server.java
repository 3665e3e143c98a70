package com.dalravik.music4shared;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubs.server.StandInServer;

/**
 * The stand-in server for the tests (started once, on a free port, and named by the "server"
 * property), and waiting for the app's network and player threads.
 */
final class Server {

    private static StandInServer server;

    private Server() {
    }

    static String start() {
        if (server == null) {
            // As on Android's runtime: Retrofit then answers on the main looper.
            System.setProperty("java.vm.name", "Dalvik");
            server = StandInServer.start(0);
        }
        System.setProperty("server", server.url());
        return server.url();
    }

    /**
     * Runs the main looper until done holds; the app's calls answer on other threads first.
     */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /**
     * The start behind the licence check, as SplashScreen goes on from it: the config and the
     * sign-in token are stored and MainPage is started (that start is taken off the record).
     * Returns the splash screen.
     */
    static SplashScreen signIn() throws Exception {
        start();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        call(splash, "appConfig");
        final Preference preference = new Preference(splash);
        waitFor(() -> !preference.oauthToken().isEmpty() && shadowOf(splash).getNextStartedActivity() != null);
        return splash;
    }

    static Object call(Object target, String method, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }
}
