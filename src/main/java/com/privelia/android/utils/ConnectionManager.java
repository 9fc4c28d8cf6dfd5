/*
 * Runs the app's HTTP traffic through one shared OkHttp client held by a lazily built singleton.
 * Callers pass a path and listener to asyncConnect, configureHost or uploadData; each builds a
 * request body and hands the URL to an AsyncDownloader on the task thread pool. The downloader's
 * background step calls connect, and its main-thread step routes the status code to the listener's
 * success or failure callback. The base URL and access token are cached in fields and mirrored to
 * persisted storage, and configureHost rewrites the base URL from a fetched host description. A
 * pause flag guarded by one lock holds ordinary requests back while authentication and
 * configuration calls still go through.
 */
package com.privelia.android.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Pair;

import com.google.common.base.Preconditions;
import com.privelia.android.BuildConfig;
import com.privelia.android.Heaps;
import com.privelia.android.SplashActivity;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.utils.imagecache.AsyncTask;
import com.privelia.android.utils.listeners.ResponseListener;
import com.privelia.android.utils.listeners.SimpleResponseListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final with a private constructor, so getInstance is the only way to obtain an instance.
 */
public final class ConnectionManager {
    private static final int IO_BUFFER_SIZE = 8 * 1024;
    private static ConnectionManager sInstance = null;
    /**
     * Assigned inside the client builder chain in the constructor, so it is the same interceptor
     * object the client runs on every request.
     */
    public final GroupRequestInterceptor groupRequestInterceptor;
    private Context context;
    private OkHttpClient okHttpClient;
    /**
     * An empty string means the token is not loaded yet, and getAccessToken then reads it from
     * shared preferences.
     */
    private String accessToken = "";
    private String userAgent = "";
    /**
     * Stays null until getBaseURL or a setter parses a URL; it remains null if the stored text
     * does not parse.
     */
    public URL baseURL = null;
    private ProgressDialog progressDialog;
    /**
     * While true, downloader tasks for ordinary URLs wait on mPauseWorkLock; every read and write
     * of this flag happens under that lock.
     */
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();
    /**
     * Preferences file name, set to the package name by the first getInstance call; the private
     * constructor means it is set before any instance method reads it.
     */
    public static String PREFS_NAME;

    private ConnectionManager(Context context) {
        this.context = context;

        // Both interceptors run on every request in the order added, the auth interceptor first;
        // the connect timeout is read from Constants in milliseconds.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(Constants.CLIENT_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .addInterceptor(new ThreadSafeAuthInterceptor())
                .addInterceptor(groupRequestInterceptor = new GroupRequestInterceptor())
                .build();
    }

    /**
     * Lazily parses the URL stored in settings; a malformed value is dropped and null returned, so
     * the next call parses again.
     */
    public URL getBaseURL() {
        if (baseURL == null) {
            try {
                baseURL = new URL(SettingsManager.getInstance().getBaseURL());
            } catch (MalformedURLException e) {
            }
        }
        return baseURL;
    }

    /**
     * On a malformed url the field keeps its previous value, while settings still store the new
     * string.
     */
    public void setBaseURL(String url) {
        try {
            baseURL = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        SettingsManager.getInstance().setBaseURL(url);
    }

    /**
     * Moving to a different host wipes the local database, optionally clears the current group,
     * user and all settings, and restarts from SplashActivity in a new task before the new URL is
     * stored.
     */
    public void setBaseURL(final String scheme, final String host, final String path, boolean dropCurrentSettings) {
        // The host compare ignores case; no reset happens when no base URL is known yet or the
        // host is unchanged.
        if (getBaseURL() != null && !getBaseURL().getHost().equalsIgnoreCase(host)) {
            DatabaseHelper.getInstance(context).clearDatabase();
            if (dropCurrentSettings) {
                SettingsManager.getInstance().clearCurrentGroup();
                SettingsManager.getInstance().clearCurrentUser();
                SettingsManager.getInstance().clear();
            }
            Intent i = new Intent(context, SplashActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }

        final String newURL = String.format("%s://%s/%s", scheme, host, path);
        try {
            baseURL = new URL(newURL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        SettingsManager.getInstance().setBaseURL(newURL);
    }

    public void cancelRequests(String groupId) {
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * Synchronized, so concurrent first calls still build exactly one instance.
     */
    public static synchronized ConnectionManager getInstance() {
        if (sInstance == null) {
            sInstance = new ConnectionManager(Heaps.getAppContext());
            // Example: version name 1.2, code 12, Android 13 and locale en_US give the user agent
            // Heaps 1.2 (12) Android 13 en_US.
            sInstance.setUserAgent(String.format("Heaps %s (%d) Android %s %s", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, Build.VERSION.RELEASE, Locale.getDefault()
                    .toString()));
            PREFS_NAME = Heaps.getAppContext().getApplicationContext().getPackageName();
        }
        return sInstance;
    }

    public <T> AsyncTask asyncConnect(Context mContext, ResponseListener<T> listener, String URL, String data,
                                      boolean showLoading, String requestType) {
        return asyncConnect(mContext, listener, URL, data, showLoading, requestType, null);
    }

    public <T> AsyncTask asyncConnect(Context mContext, ResponseListener<T> listener, String URL, String data,
                                      boolean showLoading, String requestType, String groupId) {
        RequestBody requestBody = null;
        // Null or empty data sends no body; any other string is sent as a JSON-typed body.
        if (data != null && !data.isEmpty()) {
            requestBody = RequestBody.create(MediaType.parse(Constants.MEDIA_TYPE_JSON), data);
        }
        return asyncConnect(mContext, listener, URL, requestBody, showLoading, requestType, groupId);
    }

    public <T> AsyncTask asyncConnect(Context mContext, ResponseListener<T> listener, String URL,
                                      RequestBody requestBody, boolean showLoading, String requestType, String groupId) {
        AsyncDownloader<T> asyncDownloader = new AsyncDownloader<T>(mContext, listener, showLoading, requestType,
                requestBody);

        // The group id travels as the second task parameter, where doInBackground picks it up.
        return asyncDownloader.executeOnExecutor(AsyncDownloader.THREAD_POOL_EXECUTOR, String.format("%s%s", getBaseURL
                (), URL), groupId);
    }

    /**
     * Unlike the other overloads, URL is used as given without the base URL, the method is fixed
     * to GET, and no group id is sent.
     */
    public <T> AsyncTask asyncConnect(Context mContext, ResponseListener<T> listener, String URL, String data,
                                      boolean showLoading) {
        RequestBody requestBody = null;
        if (data != null && !data.isEmpty()) {
            requestBody = RequestBody.create(MediaType.parse(Constants.MEDIA_TYPE_JSON), data);
        }
        AsyncDownloader<T> asyncDownloader = new AsyncDownloader<T>(mContext, listener, showLoading, "GET", requestBody);
        return asyncDownloader.executeOnExecutor(AsyncDownloader.THREAD_POOL_EXECUTOR, URL, null);
    }

    /**
     * Fetches a JSON configuration and points the base URL at its scheme, host and path, falling
     * back to Constants.BASE_API_URL on failure or unreadable JSON; the caller's listener then
     * gets the response passed through its own convert.
     */
    public <T> AsyncTask configureHost(Context mContext,
                                       ResponseListener<T> listener,
                                       String URL,
                                       RequestBody requestBody,
                                       boolean showLoading,
                                       String requestType,
                                       String groupId,
                                       final boolean dropCurrentSettings) {
        // Typed as String so the raw body reaches this inner listener; the caller's listener
        // converts it afterwards.
        AsyncDownloader<String> asyncDownloader = new AsyncDownloader<>(mContext, new SimpleResponseListener() {

            @Override
            public void onRequestSucceeded(Pair<Integer, String> response) {
                try {
                    final JSONObject content = new JSONObject(response.second);
                    // getString throws JSONException when a key is missing, so a missing scheme,
                    // host or path reaches the fallback in the catch below.
                    if (content.getString("scheme") != null && content.getString("host") != null && content.getString
                            ("path") != null) {
                        setBaseURL(content.getString("scheme"), content.getString("host"), content.getString("path"), dropCurrentSettings);
                    }
                } catch (JSONException e) {
                    setBaseURL(Constants.BASE_API_URL);
                }
                // The caller is notified only after the base URL has been updated, so its callback
                // already sees the new host.
                if (listener != null)
                    listener.onRequestSucceeded(listener.convert(response));
            }

            @Override
            public void onRequestFailed(Pair<Integer, String> response) {
                // Any status outside the success codes resets to the default API URL before the
                // caller hears of the failure.
                setBaseURL(Constants.BASE_API_URL);
                if (listener != null)
                    listener.onRequestFailed(listener.convert(response));
            }
        }, showLoading, requestType, requestBody);
        // Without a URL of the caller's, the configuration is read from the built-in host.
        return asyncDownloader.executeOnExecutor(AsyncDownloader.THREAD_POOL_EXECUTOR, URL != null ? URL :
                String.format("%s%s", "https://backend.service.example/client/api", String.format(
                        Constants.CONFIGURATION, BuildConfig.VERSION_NAME, "android")), groupId);
    }

    /**
     * One-shot task: onPreExecute shows the dialog on the main thread, doInBackground makes the
     * blocking call, and onPostExecute reports the result and hides the dialog.
     */
    @SuppressWarnings("unchecked")
    private final class AsyncDownloader<T> extends AsyncTask<String, Integer, Pair<Integer, T>> {

        private ResponseListener<T> listener;
        private String URL;
        private Context mContext;
        private boolean showLoading;
        private RequestBody requestBody;
        private String requestType;
        private String groupId;

        /**
         * This constructor is private.
         * Use {@link ConnectionManager#asyncConnect(Context, ResponseListener, String, String, boolean, String,
         * String)} to initialize this task.
         */
        private AsyncDownloader(Context mContext, ResponseListener<T> listener, boolean showLoading, String
                requestType, RequestBody requestBody) {
            super();
            // Context, listener and request type are required; a null throws NullPointerException
            // at construction, before the task runs.
            this.mContext = Preconditions.checkNotNull(mContext);
            this.listener = Preconditions.checkNotNull(listener);
            this.showLoading = showLoading;
            this.requestType = Preconditions.checkNotNull(requestType);
            this.requestBody = requestBody;
        }

        @Override
        protected void onPreExecute() {
            if (showLoading)
                showLoadingDialog(mContext);
        }

        @Override
        protected Pair<Integer, T> doInBackground(String... params) {
            // params[0] is the full URL and the optional params[1] is the group id.
            URL = params[0];
            groupId = null;
            if (params.length > 1) {
                groupId = params[1];
            }
            // URLs containing the authenticate path or the word configuration skip the pause gate,
            // so they proceed while other traffic waits.
            if (URL.contains(Constants.AUTHENTICATE) || URL.contains("configuration")) {
                return listener.convert(connect(URL, requestBody, requestType, groupId));
            } else {
                synchronized (mPauseWorkLock) {
                    // The loop rechecks the flag after every wakeup, and an interrupt is ignored,
                    // so the task keeps waiting while the flag stays set; a task already cancelled
                    // when checked does not wait.
                    while (mPauseWork && !isCancelled()) {
                        try {
                            mPauseWorkLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                return listener.convert(connect(URL, requestBody, requestType, groupId));
            }
        }

        @Override
        protected void onPostExecute(Pair<Integer, T> response) {
            // Only 200, 201 and 204 count as success; any other code, including 0 when no response
            // arrived, goes to onRequestFailed.
            if (isResponseCodeSuccessful(response.first)) {
                if (listener != null)
                    listener.onRequestSucceeded(response);
            } else {
                if (listener != null)
                    listener.onRequestFailed(response);
            }

            // The dialog is hidden only after the listener callback has run.
            if (showLoading)
                dismissLoadingDialog();
        }

        @Override
        protected void onCancelled(Pair<Integer, T> response) {
            // Wakes tasks waiting on the pause lock so they recheck the flag and their own
            // cancellation.
            super.onCancelled(response);
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * Runs synchronously on the calling thread and returns a pair instead of throwing: on an
     * exception it records a tracking event and returns the exception message with the last status
     * code, 0 if none arrived.
     */
    private Pair<Integer, String> connect(String URL, RequestBody requestBody, String requestType, String groupId) {
        String output = "";
        int responseCode = 0;
        try {
            // OkHttp rejects POST without a body, so an empty JSON-typed body is supplied when
            // none was given.
            if (requestBody == null && requestType.equalsIgnoreCase("POST")) {
                requestBody = RequestBody.create(MediaType.parse(Constants.MEDIA_TYPE_JSON), "");
            }

            // The group id is stored as the request tag.
            final Request.Builder builder = new Request.Builder().url(URL).method(requestType, requestBody).tag(groupId);
            builder.header(Constants.HEADER_USER_AGENT, getUserAgent());
            // The first call may read shared preferences here on the background thread.
            builder.header(Constants.HEADER_ACCESS_TOKEN, getAccessToken());
            final Request okRequest = builder.build();

            final Response response = okHttpClient.newCall(okRequest).execute();
            responseCode = response.code();
            // The body is read fully as a string for error codes as well as success codes.
            output = response.body().string();
        } catch (Exception e) {
            try {
                JSONObject info = new JSONObject();
                info.put("message", e.getMessage());
                info.put("status code", responseCode);
                info.put("method", requestType);

                Tracker.getInstance(context).track("Connection error", info);
            } catch (JSONException ex) {
            }
            output = e.getMessage();
        } finally {
            return Pair.create(responseCode, output);
        }
    }

    /**
     * Posts the file at filename as the multipart field file, with its content type and the media
     * TTL from settings, to path under the base URL and with no loading dialog; the part's file
     * name is the literal text filename.
     */
    public void uploadData(Context context, ResponseListener responseListener, String filename, String groupId,
                           String contentType, String path) {
        final RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("content_type", contentType)
                .addFormDataPart("ttl", Integer.toString(SettingsManager.getInstance().getMediaTTL()))
                .addFormDataPart("file", "filename", RequestBody.create(MediaType.parse(contentType), new File(filename)))
                .build();

        asyncConnect(context, responseListener, path, requestBody, false, "POST", groupId);
    }

    /**
     * Builds the same form as the file overload, but the file part is the in-memory byte array.
     */
    public void uploadData(Context context, ResponseListener responseListener, byte[] bytes, String groupId,
                           String contentType, String path) {
        final RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("content_type", contentType)
                .addFormDataPart("ttl", Integer.toString(SettingsManager.getInstance().getMediaTTL()))
                .addFormDataPart("file", "filename", RequestBody.create(MediaType.parse(contentType), bytes))
                .build();

        asyncConnect(context, responseListener, path, requestBody, false, "POST", groupId);
    }

    /**
     * Reads the stream line by line as UTF-8 and appends a newline after each line, so a last line
     * without one gains a trailing newline; on a read error the text read so far is returned.
     */
    private static String convertStreamToString(InputStream is) throws UnsupportedEncodingException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * If set to true, requests other than authentication and configuration wait before connecting
     * until this is set back to false.
     *
     * @param pauseWork True to pause, false to resume.
     */
    public void setPauseWork(boolean pauseWork) {
        // Clearing the flag wakes every waiting task; setting it wakes none, so it only affects
        // tasks that check the flag afterwards.
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    public String getUserAgent() {
        return userAgent;
    }

    private void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Because empty means not loaded, an empty stored token is read again from preferences on each
     * call.
     */
    public String getAccessToken() {
        if (accessToken.isEmpty())
            accessToken = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(Constants.ACCESS_TOKEN, "");
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        // commit writes the preference synchronously before the cached field changes.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(Constants.ACCESS_TOKEN,
                accessToken).commit();
        this.accessToken = accessToken;
    }

    private void showLoadingDialog(Context mContext) {
        // A dialog already in the field is dismissed first, so loading tasks that overlap share
        // this one field and only the latest dialog is kept.
        progressDialog = Dialogs.showNewProgressDialog(mContext, progressDialog);
    }

    private void dismissLoadingDialog() {
        progressDialog = Dialogs.dismiss(progressDialog);
    }

    /**
     * Example: 200 and 204 return true, while 202 and 304 return false.
     */
    public static boolean isResponseCodeSuccessful(int code) {
        switch(code) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_NO_CONTENT:
                return true;

            default: return false;
        }
    }

    public static boolean isResponseCodeUnauthorized(int code) {
        switch(code) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                return true;

            default: return false;
        }
    }

}
