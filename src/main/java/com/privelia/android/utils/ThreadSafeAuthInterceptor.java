package com.privelia.android.utils;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * An {@link AuthInterceptor} that re-authenticates one request at a time. A request whose token
 * was replaced while it waited does not re-authenticate again; it only retries with the new token.
 */
public class ThreadSafeAuthInterceptor extends AuthInterceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = doRequest(request, chain);
        if (isReAuthNeeded(response)) {
            String sentToken = response.request().header("X-Heaps-Access-Token");
            response.close();
            synchronized (this) {
                if (ConnectionManager.getInstance().getAccessToken().equals(sentToken)) {
                    doAuth(chain);
                }
            }
            response = doRequest(request, chain);
        }
        return response;
    }
}
