package com.privelia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import com.facebook.Session;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.utils.ConnectionManager;
import com.privelia.android.utils.listeners.SimpleResponseListener;
import com.privelia.android.utils.service.API;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import stubs.StubServer;

/**
 * Base of the tests that talk to the stand-in server: starts it once per JVM, gives each test the
 * app's singletons afresh (Robolectric makes a new Application per test) and waits for replies
 * while running the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.startOnce();
    }

    @Before
    public void freshSingletons() throws Exception {
        reset(DatabaseHelper.class, "mInstance");
        reset(ConnectionManager.class, "sInstance");
        reset(API.class, "mInstance");
        Session.setActiveSession(null);
    }

    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper (and its clock) until the condition holds, failing after thirty seconds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs in as the seed user with this Facebook token the way a returning user starts the app:
     * SplashActivity with an open session creates or finds the user, authenticates and routes.
     * Returns the screen it routed to, created and resumed.
     */
    protected static Activity signIn(String facebookToken) throws Exception {
        System.setProperty("stubs.facebook.token", facebookToken);
        Session.openActiveSession(Robolectric.buildActivity(Activity.class).get(), true, null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return next(splash);
    }

    /** Waits for the activity to start another screen and brings that one up. */
    protected static Activity next(Activity from) throws Exception {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public interface Request {
        void send(SimpleResponseListener listener) throws Exception;
    }

    /** Sends one request through the app's APICall and returns the reply body. */
    protected static String call(Request request) throws Exception {
        AtomicReference<Pair<Integer, String>> reply = new AtomicReference<>();
        request.send(new SimpleResponseListener() {
            @Override
            public void onRequestSucceeded(Pair<Integer, String> response) {
                reply.set(response);
            }

            @Override
            public void onRequestFailed(Pair<Integer, String> response) {
                reply.set(response);
            }
        });
        await(() -> reply.get() != null);
        return reply.get().second;
    }
}
