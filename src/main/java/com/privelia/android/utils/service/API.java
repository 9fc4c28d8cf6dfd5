/*
 * Wraps Retrofit JSON:API calls behind a lazily created singleton. Each public GET or POST
 * overload builds a call through ServiceGenerator and hands it to request. request wraps the
 * caller's ResourceCallback and passes the call to loadJSONAPI, which enqueues it asynchronously.
 * loadJSONAPI sorts each outcome into a success, a plain error string or a JSON:API error list.
 * request then folds both error shapes into a single onError(detail, status) call.
 */
package com.privelia.android.utils.service;

import android.content.Context;
import android.util.Log;

import com.lantaren.jsonapi.Models.ErrorModel;
import com.lantaren.jsonapi.Models.JSONApiObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class API {
    private static final String TAG = "API";
    private static API mInstance = null;

    /* get the instance of the API client */
    public static API getInstance() {
        // The class has no instance fields, so any instance created here behaves like any other.
        if (mInstance == null) {
            mInstance = new API();
        }
        return mInstance;
    }

    /* private method for handling JSONAPIObject loading */
    private void request(Call<JSONApiObject> call, ResourceCallback callback) {

        loadJSONAPI(call, new JSONAPICallback() {
            @Override
            public void onSuccess(JSONApiObject json) {
                callback.onSuccess(json);
            }

            @Override
            public void onError(String error) {
                // A plain error string carries no status, so an empty status is reported.
                callback.onError(error, "");
            }

            @Override
            public void onError(List<ErrorModel> errors) {
                // These defaults are reported when the list is null or no entry supplies a value.
                String detail = "Something went wrong",
                        status = "";
                if (errors == null) {
                    callback.onError(detail, status);
                } else {
                    // Later entries overwrite earlier ones, so the last non-null detail and the
                    // last non-null status win, possibly from different entries. For example,
                    // [detail A, status 400] followed by [detail B] reports B with 400.
                    for (ErrorModel error : errors) {
                        if (error.getDetail() != null) detail = error.getDetail();
                        if (error.getStatus() != null) status = error.getStatus();
                    }
                    callback.onError(detail, status);
                }
            }
        });
    }

    /* performs HTTP GET call */
    public void GET(Context context, String url, ResourceCallback callback) {
        // The overloads differ only in which PrivateAPI method builds the call. All of them funnel
        // into request.
        Call<JSONApiObject> call = ServiceGenerator
                .createService(ServiceGenerator.PrivateAPI.class, context)
                .GET(url);

        request(call, callback);
    }

    /* performs POST call with no parameters */
    public void POST(Context context, String url, ResourceCallback callback) {
        Call<JSONApiObject> call = ServiceGenerator
                .createService(ServiceGenerator.PrivateAPI.class, context)
                .POST(url);

        request(call, callback);
    }

    /* performs POST call */
    public void POST(Context context, String url, Object object, ResourceCallback callback) {
        Call<JSONApiObject> call = ServiceGenerator
                .createService(ServiceGenerator.PrivateAPI.class, context)
                .POST(url, object);

        request(call, callback);
    }

    /* performs POST call */
    public void POST(Context context, String url, Map<String,String> parameters, ResourceCallback callback) {
        Call<JSONApiObject> call = ServiceGenerator
                .createService(ServiceGenerator.PrivateAPI.class, context)
                .POST(url, parameters);

        request(call, callback);
    }

    /* performs POST call */
    public void POST(Context context, String url, Map<String,String> parameters, Object object, ResourceCallback callback) {
        // The parameters go into the query string via @QueryMap, while the object becomes the
        // request body.
        Call<JSONApiObject> call = ServiceGenerator
                .createService(ServiceGenerator.PrivateAPI.class, context)
                .POST(url, parameters, object);

        request(call, callback);
    }

    /**
     * Callback for API requests. Errors are reported with a detail message and a status.
     */
    public interface ResourceCallback {
        void onSuccess(JSONApiObject resources);

        /**
         * status is empty unless the failure came from a JSON:API error list that supplied one.
         */
        void onError(String error, String status);
    }

    /* private callback between this class and loadJSONAPI */
    private interface JSONAPICallback {
        void onSuccess(JSONApiObject resource);

        void onError(String error);

        void onError(List<ErrorModel> errors);
    }

    /**
     * A helper method that executes a retrofit2.Call and passes the result to the callback
     *
     * @param request  the call to execute
     * @param callback receives the parsed result or the errors
     */
    private void loadJSONAPI(Call<JSONApiObject> request, final JSONAPICallback callback) {
        // request() exposes the resolved URL before the call is sent; here it is used only for
        // logging.
        Log.d(TAG, "LOADING: " + request.request().url().toString());

        request.enqueue(new Callback<JSONApiObject>() {
            @Override
            public void onResponse(Call<JSONApiObject> call, Response<JSONApiObject> response) {
                Log.d(TAG, "FINISHED: " + response.code());

                // A null body covers HTTP error codes as well as successful responses with no
                // content. Both are reported through the string form of onError.
                if (response.body() == null) {
                    String error = "";

                    try {
                        // A success without a body (e.g. 204) has no error body either.
                        if (response.errorBody() != null)
                            error = ServiceGenerator.api.fromJson(response.errorBody().string()).toString();
                    } catch (IOException e) {
                        error = e.getMessage();
                    } finally {
                        // Placed in finally so the callback fires whether or not reading the error
                        // body throws. error then holds the exception's message, the converted
                        // error body, or stays empty when there is no error body.
                        callback.onError(error);
                    }

                    Log.d(TAG, error);

                } else if (response.body().hasErrors()) {
                    Log.d(TAG, "Something went wrong");
                    // The body parsed but carries JSON:API errors, so the list goes to request,
                    // which picks the detail and status.
                    callback.onError(response.body().getErrors());
                } else {
                    callback.onSuccess(response.body());
                }
            }

            @Override
            public void onFailure(Call<JSONApiObject> call, Throwable t) {
                // The Throwable is not forwarded; every failure reaching here is reported with the
                // same generic message and, via request, an empty status.
                callback.onError("Something went wrong");
                Log.d(TAG, "Something went wrong");
            }
        });
    }
}
