/*
 * Stand-in for the Facebook Android SDK 3.x Request: one Graph API call, made over HTTP to
 * https://graph.facebook.com/<graphPath>?access_token=<token>&<parameters> (the JVM's hosts file
 * and trust store point that name at the local stand-in server).
 */
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private static final String GRAPH_URL = "https://graph.facebook.com/";

    private final Session mSession;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        mSession = session;
        mGraphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        mParameters = parameters;
        mHttpMethod = httpMethod;
        mCallback = callback;
    }

    /** Makes the call on a background thread and hands the Response to the callback on the main looper. */
    public void executeAsync() {
        // Unlike the SDK's executeAsync, which returns a RequestAsyncTask, this one returns
        // nothing and starts a new plain thread for each call.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final Response response = executeAndWait();
            if (mCallback != null) {
                main.post(() -> mCallback.onCompleted(response));
            }
        }).start();
    }

    private Response executeAndWait() {
        Uri.Builder uri = Uri.parse(GRAPH_URL + mGraphPath).buildUpon();
        if (mSession != null) {
            uri.appendQueryParameter("access_token", mSession.getAccessToken());
        }
        if (mParameters != null) {
            for (String key : mParameters.keySet()) {
                uri.appendQueryParameter(key, String.valueOf(mParameters.get(key)));
            }
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            connection.setRequestMethod(mHttpMethod.name());
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            connection.disconnect();
            return new Response(status, body.toString("UTF-8"));
        } catch (IOException e) {
            return new Response(new FacebookRequestError(-1, e.toString()));
        }
    }
}
