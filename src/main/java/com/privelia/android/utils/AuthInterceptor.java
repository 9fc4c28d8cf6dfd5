/*
 * Retries a request once after re-authenticating when the server answers it as unauthorized.
 * intercept puts the stored access token on each request through doRequest and checks the response
 * code with isReAuthNeeded. On failure it closes that response, runs doAuth, and sends the
 * original request again with whatever token ConnectionManager now holds. doAuth pauses
 * ConnectionManager's work while it posts to /authenticate.
 */
package com.privelia.android.utils;

import android.content.Context;

import com.facebook.Session;
import com.privelia.android.Heaps;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AuthInterceptor class takes care of checking whether credentials have expired
 * or not and re-authenticate when necessary.
 */
public class AuthInterceptor implements Interceptor {

    protected void doAuth(Chain chain) throws IOException {
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        Context context = Heaps.getAppContext();
        // The finally block lifts this pause even when chain.proceed throws an IOException.
        connectionManager.setPauseWork(true);

        try {
            Session session = Session.getActiveSession();
            if (session == null) {
                session = Session.openActiveSessionFromCache(context);
            }
            // Signed out: there is no token to authenticate with, so the stored one stays.
            if (session == null) {
                return;
            }
            // The Facebook session token becomes the header value for the /authenticate call
            // below.
            connectionManager.setAccessToken((session.getAccessToken()));

            Request.Builder builder = new Request.Builder();
            builder.url(ConnectionManager.getInstance().getBaseURL().toString() + "/authenticate");
            builder.header("User-Agent", connectionManager.getUserAgent());
            builder.header("X-Heaps-Access-Token", connectionManager.getAccessToken());

            builder.post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                    APICall.prepareAuthData(context)));

            // Sent through the same chain, so it goes on to the later interceptors rather than
            // back into this one.
            Response response = chain.proceed(builder.build());
            // A body without an access_token field throws JSONException, which only logs a failure
            // event and leaves the previous token in place.
            String accessToken = new JSONObject(response.body().string()).getString("access_token");

            ConnectionManager.getInstance().setAccessToken(accessToken);

            Tracker.getInstance(context).track("Re-authenticated");
        } catch (JSONException e) {
            Tracker.getInstance(context).track("Re-authenticate failed");
        } finally {
            connectionManager.setPauseWork(false);
        }
    }

    protected Response doRequest(Request request, Chain chain) throws IOException {
        Request updatedRequest = updateAuthToken(request);
        return chain.proceed(updatedRequest);
    }

    protected Request updateAuthToken(Request request) {
        return request
                .newBuilder()
                .header("X-Heaps-Access-Token", ConnectionManager.getInstance().getAccessToken())
                .build();
    }

    protected boolean isReAuthNeeded(Response response) {
        return ConnectionManager.isResponseCodeUnauthorized(response.code());
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();

        Response response = doRequest(originalRequest, chain);

        if (isReAuthNeeded(response)) {
            // The first response is closed before retrying so its connection is released. The
            // retry happens at most once, and its result is returned even if it is unauthorized
            // again.
            response.close();
            doAuth(chain);
            response = doRequest(originalRequest, chain);
        }

        return response;
    }
}
