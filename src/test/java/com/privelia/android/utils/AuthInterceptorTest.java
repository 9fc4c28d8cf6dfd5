/*
 * Checks how the HTTP layer recovers when the server refuses the access token. A helper signs Ben
 * in through a Facebook session, creates his user and then overwrites the stored token with
 * "stale". The tests fetch the current user through APICall and through a bare OkHttp client
 * carrying only AuthInterceptor, and expect both to succeed after the token is renewed; with no
 * session at all, the refusal must reach the listener as a 401.
 */
package com.privelia.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.util.Pair;

import com.facebook.Session;
import com.google.gson.Gson;
import com.privelia.android.AppTestCase;
import com.privelia.android.model.User;
import com.privelia.android.utils.listeners.ResponseListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

public class AuthInterceptorTest extends AppTestCase {

    /** Collects one reply of the app's HTTP layer. */
    static class Reply implements ResponseListener<User> {
        /**
         * Success and failure land in the same reference, so the tests tell them apart by status
         * code, not by which callback ran; the atomic reference makes a value set on another
         * thread visible to the waiting test.
         */
        final AtomicReference<Pair<Integer, User>> result = new AtomicReference<>();

        @Override
        public void onRequestSucceeded(Pair<Integer, User> response) {
            result.set(response);
        }

        @Override
        public void onRequestFailed(Pair<Integer, User> response) {
            result.set(response);
        }

        @Override
        public Pair<Integer, User> convert(Pair<Integer, String> response) {
            // Keeps the status and parses the body into a User with Gson, for error replies too.
            return new Pair<>(response.first, new Gson().fromJson(response.second, User.class));
        }
    }

    /** Ben signs in, then his stored token goes stale. */
    private static void signInWithAStaleToken() throws Exception {
        System.setProperty("stubs.facebook.token", "token-ben");
        Session.openActiveSession(Robolectric.buildActivity(Activity.class).get(), true, null);
        Reply created = new Reply();
        APICall.createUser(RuntimeEnvironment.getApplication(), created,
                new JSONObject().put("fb_id", "100002").put("fb_first_name", "Ben"));
        await(() -> created.result.get() != null);
        SettingsManager.getInstance().setCurrentUserFacebookId("100002");

        // With the token overwritten after sign-in, the next authorized call is refused and must
        // re-authenticate.
        ConnectionManager.getInstance().setAccessToken("stale");
    }

    @Test
    public void aStaleTokenIsReplacedOnceAndTheCallSucceeds() throws Exception {
        signInWithAStaleToken();
        Reply me = new Reply();
        APICall.getUser(RuntimeEnvironment.getApplication(), me);
        await(() -> me.result.get() != null);

        // A 200 with Ben's name shows that the retried call, not the refused one, reached the
        // listener; the token in ConnectionManager has also been replaced.
        assertEquals(200, me.result.get().first.intValue());
        assertEquals("Ben", me.result.get().second.firstName);
        assertNotEquals("stale", ConnectionManager.getInstance().getAccessToken());
    }

    /** The plain interceptor closes the unauthorized reply before it re-authenticates and retries. */
    @Test
    public void thePlainInterceptorRetriesWithTheNewToken() throws Exception {
        signInWithAStaleToken();
        // The client carries AuthInterceptor alone, so the retry comes from the interceptor and
        // from nothing in APICall.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new AuthInterceptor()).build();
        okhttp3.Request me = new okhttp3.Request.Builder().url(ConnectionManager.getInstance().getBaseURL() + "/private/me")
                .header("X-Heaps-Access-Token", "stale").build();
        assertEquals(200, client.newCall(me).execute().code());
    }

    /** Signed out (no session, none cached), an unauthorized call ends as such. */
    @Test
    public void withoutASessionTheUnauthorizedReplyIsPassedOn() throws Exception {
        // Nothing signs in here, so the refused token cannot be renewed.
        ConnectionManager.getInstance().setAccessToken("stale");
        Reply me = new Reply();
        APICall.getUser(RuntimeEnvironment.getApplication(), me);
        await(() -> me.result.get() != null);

        // Reply keeps failures too, so only the code shows that the 401 was passed on unchanged.
        assertEquals(401, me.result.get().first.intValue());
    }
}
