package com.privelia.android.utils.service;

import android.content.Context;

import com.lantaren.jsonapi.JSONApiConverter;
import com.lantaren.jsonapi.Models.JSONApiObject;
import com.lantaren.jsonapi.Retrofit.JSONConverterFactory;
import com.privelia.android.model.jsonapi.Chatroom;
import com.privelia.android.model.jsonapi.Group;
import com.privelia.android.model.jsonapi.Message;
import com.privelia.android.model.jsonapi.Party;
import com.privelia.android.utils.ConnectionManager;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * This class is used to generate retrofit2.Retrofit client endpoint
 * for http requests with the JSON Api Converter.
 */
public class ServiceGenerator {

    /* Base backend api url. */
    private static final String API_BASE_URL = "https://backend.service.example";

     // Initialize the JSONApiConverter with your JSONApiObject classes.
    public static final JSONApiConverter api = new JSONApiConverter(Chatroom.class, Party.class,
                                                                    Message.class, Group.class);

    /* Retrofit builder for creating the service. */
    private static Retrofit.Builder builder =
            new Retrofit.Builder()
                    .addConverterFactory(JSONConverterFactory.create(api))
                    .baseUrl(API_BASE_URL);

    /*
     * Creates the retrofit2.Retrofit service using the shared OkHttp client.
     *
     * @param serviceClass the service class with all required methods
     * @param <S>          the class type
     * @param context      the calling context
     * @return the new service implementation for the given class
     */
    public static <S> S createService(Class<S> serviceClass, Context context) {
        // The static builder is shared, so this call replaces any client set earlier. A new
        // Retrofit instance is built on every call.
        return builder.client(ConnectionManager.getInstance().getOkHttpClient()).build().create(serviceClass);
    }


    /* Private API routing */
    public interface PrivateAPI {
        // ---- GET ----
        @GET
        Call<JSONApiObject> GET(@Url String url);

        // ---- POST ----

        @POST
        Call<JSONApiObject> POST(@Url String url);

        /**
         * The body is serialized by the JSON:API converter registered on the builder.
         */
        @POST
        Call<JSONApiObject> POST(@Url String url, @Body Object body);

        @POST
        Call<JSONApiObject> POST(@Url String url, @QueryMap Map<String, String> parameters);

        /**
         * Parameters go in the query string, and the object is serialized as the request body.
         */
        @POST
        Call<JSONApiObject> POST(@Url String url, @QueryMap Map<String, String> parameters, @Body Object body);

    }

}
