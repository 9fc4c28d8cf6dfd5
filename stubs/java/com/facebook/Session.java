/*
 * Stand-in for the Facebook Android SDK 3.x Session. Signing in needs no login UI: it succeeds at
 * once with the token in the Java system property "stubs.facebook.token" (default "token-anna"),
 * so a run can sign in as any seed user of the Graph stand-in. The token is cached in
 * SharedPreferences until closeAndClearTokenInformation.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static final String TOKEN_PROPERTY = "stubs.facebook.token";
    private static final String PREFS = "com.facebook.Session";
    private static final String KEY_TOKEN = "token";
    private static volatile Session sActiveSession;

    private final SharedPreferences mCache;
    private String mAccessToken;
    private SessionState mState = SessionState.OPENED;

    private Session(Context context, String accessToken) {
        mCache = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mAccessToken = accessToken;
        mCache.edit().putString(KEY_TOKEN, accessToken).apply();
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    /** Opens the cached session and makes it active; null when no token is cached. */
    public static Session openActiveSessionFromCache(Context context) {
        String token = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_TOKEN, null);
        return token == null ? null : open(context, token);
    }

    /**
     * Opens the cached session or, when allowLoginUI is set, signs in with the token from
     * {@link #TOKEN_PROPERTY}, and makes it active. The callback follows on the main looper, as
     * after a real login. Null when there is no cached token and no login is allowed.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            final StatusCallback callback) {
        Session session = openActiveSessionFromCache(activity);
        if (session == null && allowLoginUI) {
            session = open(activity, System.getProperty(TOKEN_PROPERTY, "token-anna"));
        }
        final Session opened = session;
        if (opened != null && callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.call(opened, opened.mState, null));
        }
        return opened;
    }

    private static Session open(Context context, String token) {
        Session session = new Session(context, token);
        setActiveSession(session);
        return session;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public boolean isClosed() {
        return mState == SessionState.CLOSED;
    }

    public void closeAndClearTokenInformation() {
        mState = SessionState.CLOSED;
        mAccessToken = null;
        mCache.edit().remove(KEY_TOKEN).apply();
    }
}
