package com.privelia.android.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.privelia.android.BuildConfig;
import com.privelia.android.model.Period;
import com.privelia.android.model.Status;
import com.privelia.android.utils.gcm.GCMUtilities;
import com.privelia.android.utils.imagecache.AsyncTask;
import com.privelia.android.utils.listeners.ResponseListener;
import com.privelia.android.utils.listeners.SimpleResponseListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * APICall class creates api call requests that can be
 * executed using the {@link com.privelia.android.utils.ConnectionManager}
 */
public final class APICall {

    /**
     * HTTP method names handed to asyncConnect as its method argument.
     */
    private static final String POST_REQUEST = "POST";
    private static final String GET_REQUEST = "GET";
    private static final String DELETE_REQUEST = "DELETE";

    /**
     * All members are static, so the class is never instantiated.
     */
    private APICall() {
        // private constructor
    }

    //region Login

    /**
     * prepareAuthData method adds all of the parameters that are required
     * in order to obtain an access token such as facebook tokens, push_token
     * and device_uuid
     *
     * @return String containing a serialized json of all the parameters
     */
    public static String prepareAuthData(Context context) throws JSONException {
        // This body is built both here and by AuthInterceptor.doAuth, so any key added or removed
        // here changes both the first login and every silent re-authentication.
        JSONObject jsonObject = new JSONObject();

        // The current access token goes into the body as well as any header, so ConnectionManager
        // must already hold it when this is called.
        jsonObject.put("access_token", ConnectionManager.getInstance().getAccessToken());
        jsonObject.put("fb_id", SettingsManager.getInstance().getCurrentUserFacebookId());
        jsonObject.put("device_token", DeviceUUID.getInstance(context).getDeviceUUID().toString());
        // The push token is whatever GCMUtilities has stored at this moment. registerGCM stores
        // the new id before it authenticates so that the id ends up in this field.
        jsonObject.put("push_token", GCMUtilities.getRegistrationId(context));
        jsonObject.put("platform", "android");
        jsonObject.put("os_version", Build.VERSION.RELEASE);
        jsonObject.put("client_version", BuildConfig.VERSION_NAME);
        // Location is always sent as empty strings from here.
        jsonObject.put("longitude", "");
        jsonObject.put("latitude", "");
        // The zone is sent as its ID string, for example "Europe/London", not as an offset.
        jsonObject.put("timezone", TimeZone.getDefault().getID());

        return jsonObject.toString();
    }

    /**
     * authenticate method is used in order to obtain an access token to be used
     * when performing api calls
     *
     * @param listener  listener that will be called when the server responds
     * @param mContext  Context of the currently running Activity
     * @param <T>       Result class
     */
    public static <T> void authenticate(ResponseListener<T> listener, Context mContext) {
        // Any failure while building the body or starting the request is reported to the listener
        // as a 500 with a null result, rather than thrown.
        try {
            String authData = prepareAuthData(mContext);

            ConnectionManager.getInstance().asyncConnect(mContext, listener,
                    "/authenticate", authData, false, POST_REQUEST);
        } catch (Exception e) {

            // Pair is built raw because the listener's result type T is not known here, which is
            // why the unchecked warning is suppressed.
            @SuppressWarnings("unchecked")
            Pair<Integer, T> reqFailedResult = new Pair(HttpURLConnection.HTTP_INTERNAL_ERROR, null);
            listener.onRequestFailed(reqFailedResult);

        }
    }

    //endregion


    //region broadcast

    public static void setChatroomsSeen(
            Context mContext, ResponseListener listener,
            String group_id, String timestamp) {
        JSONObject jsonObject = new JSONObject();

        try {
            // The body carries only the last seen timestamp, while the group is named in the path.
            jsonObject.put("last_timestamp", timestamp);
        } catch (JSONException e) {
            @SuppressWarnings("unchecked")
            Pair<Integer, String> reqFailedResult =
                    new Pair(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());

            listener.onRequestFailed(reqFailedResult);
        }

        ConnectionManager.getInstance().asyncConnect(
                mContext,
                listener,
                String.format("/private/groups/%s/chatrooms/seen", group_id),
                jsonObject.toString(),
                false,
                POST_REQUEST);
    }


    public static void scoredBrowse(
            Context mContext, ResponseListener listener,
            boolean showLoading, String group_id, String exclude, String longitude, String latitude) {

        SettingsManager mSettingsManager = SettingsManager.getInstance();

            // Browse filters come from the stored settings and not from the caller, so changing
            // them in SettingsManager changes every later browse.
            String type = mSettingsManager.getGroupMix();
            int ageMin = mSettingsManager.getMinYears();
            int ageMax = mSettingsManager.getMaxYears();

        // This logs the same path and query that the request below sends.
        Log.d("", String.format(
                "/private/browse/simple-scored?type=%s&group_id=%s&age_min=%s&age_max=%s&exclude=%s&longitude=%s&latitude=%s",
                type, group_id, ageMin, ageMax, exclude, longitude, latitude));

        // The values are formatted straight into the query string with no encoding, so callers
        // must pass text that is already URL-safe.
        ConnectionManager.getInstance().asyncConnect(
                mContext,
                listener,
                String.format(
                        "/private/browse/simple-scored?type=%s&group_id=%s&age_min=%s&age_max=%s&exclude=%s&longitude=%s&latitude=%s",
                        type, group_id, ageMin, ageMax, exclude, longitude, latitude),
                "",
                showLoading,
                GET_REQUEST,
                group_id);

    }
    //endregion

    //region Facebook albums and photos calls
    /**
     * getFacebookAlbums call contacts the facebook graph and obtains all albums
     * associated with a user based on their facebook_token
     *
     * @param listener  Listener to be called when facebook responds
     * @param mContext  Context of the current activity
     * @param fbToken   Facebook token used when querying facebook for albums
     */
    public static void getFacebookAlbums(Context mContext,
                                         ResponseListener listener,
                                         String fbToken) {

        // An absolute URL is passed here, so this request goes to the Facebook Graph API rather
        // than the app's own base URL. It uses the overload that takes no method argument.
        ConnectionManager.getInstance().asyncConnect(mContext, listener,
                String.format("https://graph.facebook.com/me/albums?access_token=%s&limit=100&fields=name,type,id", fbToken),
                "",
                false);
    }

    /**
     * getFacebookPhotos calls the facebook graph and obtains all photos
     * associated within a user's album based on their facebook_token and album_id
     *
     * @param listener  Listener to be called when facebook responds
     * @param mContext  Context of the current activity
     * @param fbToken   Facebook token used when querying facebook for photos
     * @param albumId   Id of the facebook album to find the photos contained within
     */
    public static void getFacebookPhotos(Context mContext, ResponseListener listener,
                                         String fbToken, String albumId) {

        // The album id goes into the path and the token into the query, both unencoded. One
        // response holds at most 100 photos, each with only its id and source.
        ConnectionManager.getInstance().asyncConnect(mContext, listener,
                String.format("https://graph.facebook.com/%s/photos?access_token=%s&limit=100&fields=id,source",
                        albumId, fbToken),
                "",
                false);
    }

    //endregion

    //region Heaps API Call

    /**
     * onboard method call obtains groups using the browse request
     * and the browse settings that are kept in the {@link com.privelia.android.utils.SettingsManager}
     * @param mContext              Context of the current activity
     * @param listener              Listener to be called when the server responds
     * @param showLoading           boolean specifying if a loading indicator should be shown
     * @param mode                  string describing the mode of onboarding
     * @param period                string sent as the period query parameter
     */
    public static void onboard(
            Context mContext, ResponseListener listener,
            boolean showLoading, String mode, String period) {
        SettingsManager mSettingsManager = SettingsManager.getInstance();

        // Type and the age range are read from the stored settings, and only mode and period come
        // from the caller.
        String type = mSettingsManager.getGroupMix();
        int ageMin = mSettingsManager.getMinYears();
        int ageMax = mSettingsManager.getMaxYears();

        ConnectionManager.getInstance().asyncConnect(mContext, listener,
                String.format("/private/browse/onboard?type=%s&mode=%s&age_min=%s&age_max=%s&period=%s",
                        type, mode, ageMin, ageMax, period),
                "",
                showLoading,
                GET_REQUEST);
    }

    /**
     * like method conveys to the back-end if a group liked another group or not
     * @param mContext      Context of the current activity
     * @param listener      Listener to be called when the server responds
     * @param like          boolean representing if the group liked the displayed group or not
     * @param otherGroup    string being the id of the group being liked
     */
    public static void like(Context mContext,
            ResponseListener listener, boolean like, String otherGroup) {
        // Building the body and starting the request share one try, so any exception reaches the
        // listener as a 500 carrying the exception message.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("like", like);
            // The liking side is always the stored current group, and the liked group is the one
            // in the path.
            jsonObject.put("liked_by_group", SettingsManager.getInstance().getCurrentGroup());

            String endpoint = String.format("/private/groups/%s/like", otherGroup);



            ConnectionManager.getInstance().asyncConnect(mContext, listener, endpoint,
                    jsonObject.toString(), false, POST_REQUEST);
        } catch (Exception e) {

            @SuppressWarnings("unchecked")
            Pair<Integer, String> requestFailedError = new Pair(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
            listener.onRequestFailed(requestFailedError);
        }
    }


    /**
     * locationCustomization method obtains the customization for the given locations
     * @param mContext       Context of the current activity
     * @param listener       Listener to be called when the server responds
     * @param locationIds    string with the ids of the locations
     */
    public static void locationCustomization(
            Context mContext, ResponseListener listener,
            String locationIds) {
        // locationIds is inserted into the path unchanged, so several ids must already be joined
        // in the form the endpoint expects.
        String endpoint = String.format("/private/locations/%s/customization", locationIds);
        ConnectionManager.getInstance().asyncConnect(mContext, listener, endpoint,
                "",
                false,
                GET_REQUEST);
    }

    /**
     * unmatch method unmatches two groups
     * @param mContext       Context of the current activity
     * @param listener       Listener to be called when the server responds
     * @param otherGroup     String group id of the other group to unmatch from
     */
    public static void unmatch(Context mContext, ResponseListener listener, String otherGroup) {
        // The current group comes from settings and is placed first in the path, with the other
        // group second.
        String currentGroup = SettingsManager.getInstance().getCurrentGroup();
        String endpoint = String.format("/private/groups/%s/unmatch/%s",
                currentGroup, otherGroup);
        // A loading indicator is shown, and the current group is passed on as the trailing
        // argument.
        ConnectionManager.getInstance().asyncConnect(mContext, listener,
                endpoint,
                "",
                true,
                POST_REQUEST,
                currentGroup);
    }

    /**
     * signOut method signs out the current user
     * @param mContext       Context of the current activity
     * @param listener       Listener to be called when the server responds
     */
    public static void signOut(Context mContext, ResponseListener listener) {
        ConnectionManager.getInstance().asyncConnect(mContext, listener,
                "/private/signout", "", true, POST_REQUEST);

    }

    /**
     * createGroup method creates a new group
     * @param mContext      Context of the current activity
     * @param listener      Listener to be called when the server responds
     * @param data          JSONObject containing the properties of the new group
     */
    public static void createGroup(Context mContext,
                                   ResponseListener listener,
                                   JSONObject data) {
        // The caller's JSON is sent as it is, and a loading indicator is shown.
        ConnectionManager.getInstance().asyncConnect(mContext, listener,
                        "/private/groups", data.toString(), true, POST_REQUEST);
    }

    /**
     * getDistanceForGroup method obtains the distance of a group from a certain location
     * @param mContext      Context of the current activity
     * @param listener      Listener to be called when the server responds
     * @param groupid       String of a group to obtain the distance from
     * @param latitude      String of the latitude to be checked
     * @param longitude     String of the longitude to be checked
     * @param unit          String with the unit that the distance should be measured in
     */
    public static void getDistanceForGroup(
            Context mContext, ResponseListener listener,
            String groupid, String latitude, String longitude, String unit) {
        // All four values are formatted into the query without encoding.
        String endpoint = String.format(
                "/private/groups/%s/distance?latitude=%s&longitude=%s&unit=%s",
                groupid, latitude, longitude, unit);

        ConnectionManager.getInstance().asyncConnect(mContext, listener,
                endpoint,
                "",
                false,
                GET_REQUEST);
    }

    /**
     * getHelloCount method requests the hello count
     * data of a group compared to another group
     *
     * @param mContext          Context of the current activity
     * @param listener          Listener to be called when the server responds
     * @param groupid           String of the group id that is requesting
     * @param othergroupid      String of the target group for the hello
     */
    public static void getHelloCount(Context mContext,
            ResponseListener listener, String groupid, String othergroupid) {
        // The path order is requesting group first and target group second.
        String url = String.format("/private/groups/%s/hello/%s",
                groupid, othergroupid);
        ConnectionManager.getInstance().asyncConnect(mContext, listener, url,
                "", false, GET_REQUEST);
    }

    /**
     * sayHello method creates a request saying hello to the other group
     * @param mContext      Context of the current activity
     * @param listener      Listener to be called when the server responds
     * @param groupid       String of the local group id sending the hello
     * @param othergroupid  String of the target group that will receive the hello
     */
    public static void sayHello(Context mContext, ResponseListener listener,
                                String groupid, String othergroupid) {
        // A fresh random id is made on every call, so calling this twice sends two hellos with
        // different ids.
        String helloId = UUID.randomUUID().toString();

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("id", helloId);
        } catch (JSONException e) {

            @SuppressWarnings("unchecked")
            Pair<Integer, String> error = new Pair(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
            listener.onRequestFailed(error);
        }

        // Here the path order is target group first and sender second, the reverse of
        // getHelloCount.
        String url = String.format("/private/groups/%s/hello/%s",
                othergroupid, groupid);
        ConnectionManager.getInstance().asyncConnect(mContext, listener, url,
                jsonObject.toString(), false, POST_REQUEST);
    }

    /**
     * createUser method creates a new user for our app
     * @param mContext      Context of the current activity
     * @param listener      Listener to be called when the server responds
     * @param data          JSONObject containing the properties of the new user
     */
    public static void createUser(Context mContext, ResponseListener listener,
                                  JSONObject data) {

        // This path is outside /private, unlike the calls that act on an existing session.
        ConnectionManager.getInstance().asyncConnect(mContext, listener,
                        "/users/newUser", data.toString(), false, POST_REQUEST);
    }

    /**
     * deleteGroup method deletes an existing group
     * @param mContext      Context of the current activity
     * @param listener      Listener to be called when the server responds
     * @param groupId       String of the group to be deleted
     */
    public static void deleteGroup(Context mContext,
                                   ResponseListener listener, String groupId) {
        // DELETE with an empty body, and the deleted group's id is passed as the trailing
        // argument.
        ConnectionManager.getInstance().asyncConnect(mContext, listener,
                String.format("/private/groups/%s", groupId),
                "",
                true,
                DELETE_REQUEST,
                groupId);
    }


    /**
     * addUser method adds a new user to an existing group
     * @param mContext      Context of the current activity
     * @param listener      Listener to be called when the server responds
     * @param groupId       String of a group that the user should be associated with
     * @param data          JSONObject containing the properties of the new user
     */
    public static void addUser(Context mContext,
                               ResponseListener listener, String groupId, JSONObject data) {
        ConnectionManager.getInstance().asyncConnect(mContext, listener,
                String.format("/private/groups/%s/users", groupId),
                data.toString(),
                false,
                POST_REQUEST,
                groupId);
    }

    /**
     * updateUser method updates the information of an existing user
     * @param mContext      Context of the current activity
     * @param listener      Listener to be called when the server responds
     * @param data          JSONObject containing the properties of the user
     */
    public static void updateUser(Context mContext,
                               ResponseListener listener, JSONObject data) {
        // This POSTs to the same path that getUser reads with GET.
        ConnectionManager.getInstance().asyncConnect(mContext, listener,
                "/private/me",
                data.toString(),
                false, POST_REQUEST);
    }

    /**
     * removeUser method removes an existing user from a group
     * @param mContext      Context of the current activity
     * @param listener      Listener to be called when the server responds
     * @param groupId       String containing the group of the user to be removed
     * @param userId        String of the user to be removed
     */
    public static void removeUser(Context mContext,
                                  ResponseListener listener, String groupId, String userId) {
        // Both ids go into the path, and the request has an empty body.
        ConnectionManager.getInstance().asyncConnect(mContext, listener,
                        String.format("/private/groups/%s/users/%s", groupId, userId),
                        "",
                        true,
                        DELETE_REQUEST,
                        groupId);
    }

    /**
     * updateGroup method updates an existing group
     * @param mContext      Context of the current activity
     * @param listener      Listener to be called when the server responds
     * @param groupId       String of the group that should be updated
     * @param data          JSONObject containing the new properties of the group
     */
    public static void updateGroup(Context mContext,
                                   ResponseListener listener, String groupId, JSONObject data) {
        // This uses the same path as deleteGroup, but with POST and a body.
        ConnectionManager.getInstance().asyncConnect(mContext, listener,
                String.format("/private/groups/%s", groupId),
                data.toString(),
                false,
                POST_REQUEST,
                groupId);
    }

    /**
     * getUser takes care of obtaining current user's data
     * @param mContext      Context of the current activity
     * @param listener      Listener to be called when the server responds
     */
    public static void getUser(Context mContext,
                               ResponseListener listener) {
        ConnectionManager.getInstance().asyncConnect(mContext, listener,
                "/private/me",
                "",
                true,
                GET_REQUEST);
    }

    /**
     * getSettings takes care of obtaining settings for the current user
     * @param mContext      Context of the current activity
     * @param listener      Listener to be called when the server responds
     */
    public static void getSettings(Context mContext,
                                   ResponseListener listener) {
        ConnectionManager.getInstance().asyncConnect(mContext, listener,
                "/private/me/settings",
                "",
                false,
                GET_REQUEST);
    }

    /**
     * getChatroomMedia takes care of getting media for the given channel
     * @param mContext      Context of the current activity
     * @param listener      Listener to be called when the server responds
     * @param channelHash   String identifying the chat
     */
    public static void getChatroomMedia(Context mContext, ResponseListener listener,
                                        String channelHash) {
        // The trailing argument is an explicit null instead of a group id.
        ConnectionManager.getInstance().asyncConnect(mContext, listener,
                        String.format("/private/chat/%s/media", channelHash),
                        "",
                        false,
                        GET_REQUEST,
                        null
                );
    }

    /**
     * getGroup takes care of obtaining a group
     * @param mContext      Context of the current activity
     * @param listener      Listener to be called when the server responds
     * @param groupId       String id of the group
     * @param groupToken    String token sent as the token query parameter
     * @param showLoading   boolean value specifying if a loading indicator should be shown
     */
    public static AsyncTask getGroup(Context mContext, ResponseListener listener,
                                     String groupId, String groupToken,
                                     boolean showLoading) {
        // Uri.Builder percent-encodes each path segment and the token, unlike the String.format
        // paths elsewhere in this class.
        Uri.Builder builder = new Uri.Builder()
                .appendPath("private")
                .appendPath("groups")
                .appendPath(groupId)
                .appendQueryParameter("token", groupToken);
        String endpoint = builder.build().toString();

        // The task is returned so the caller keeps a handle on the running request.
        return ConnectionManager.getInstance().asyncConnect(mContext, listener,
                endpoint,
                "",
                showLoading,
                GET_REQUEST,
                groupId);
    }

    /**
     * getGroups method returns the list of simple representations of all groups
     * @param mContext      Context of the current activity
     * @param listener      Listener to be called when the server responds
     */
    public static void getGroups(Context mContext,
                                 ResponseListener listener) {
        ConnectionManager.getInstance().asyncConnect(mContext, listener, "/private/groups/simple", "", false, GET_REQUEST);
    }

    /**
     * getMutualFriends method gets a list of common facebook friends with a group
     * @param mContext      Context of the current activity
     * @param listener      Listener to be called when the server responds
     * @param group_id      String id of the group
     */
    public static AsyncTask getMutualFriends(Context mContext, ResponseListener listener,
                                             String group_id) {
        // The task is returned to the caller, and the group id is passed both in the path and as
        // the trailing argument.
        return ConnectionManager.getInstance().asyncConnect(mContext, listener,
                String.format("/private/me/group/%s/mutualfriends", group_id), "", false, GET_REQUEST, group_id);
    }

    /**
     * getSuggestedFriends method gets you a list of suggested group members.
     * @param mContext      Context of the current activity
     * @param listener      Listener to be called when the server responds
     */
    public static void getSuggestedFriends(Context mContext,
                                           ResponseListener listener) {
        // A loading indicator is shown for this request.
        ConnectionManager.getInstance().asyncConnect(mContext, listener,
                "/private/suggested_group_members", "", true, GET_REQUEST);
    }

    /**
     * requestCity method creates a new request for a city name.
     * @param mContext      Context of the current activity
     * @param listener      Listener to be called when the server responds
     * @param cityName      String of the city name to be requested
     * @param latitude      String latitude of the location
     * @param longitude     String longitude of the location
     */
    public static void requestCity(Context mContext, ResponseListener listener, String cityName,
                                   String latitude, String longitude) {

        try {

            JSONObject jsonObject = new JSONObject();
            // Coordinates are sent as the caller's strings, without parsing or checking.
            jsonObject.put("city", cityName);
            jsonObject.put("longitude", longitude);
            jsonObject.put("latitude", latitude);

            // The same JSON is tracked as an event before it is sent, so its keys appear both in
            // tracking and in the request body.
            Tracker.getInstance(mContext).track("Other city request", jsonObject);

            // If tracking throws, the request is not sent and the listener gets a 500.
            ConnectionManager.getInstance().asyncConnect(mContext, listener,
                    "/private/location/request",
                    jsonObject.toString(),
                    false,
                    POST_REQUEST);
        } catch (Exception e) {

            @SuppressWarnings("unchecked")
            Pair<Integer, String> requestFailedResult = new Pair(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
            listener.onRequestFailed(requestFailedResult);
        }
    }

    /**
     * getMatches method obtains the list of matches for a current
     * group.
     * @param mContext      Context of the current activity
     * @param listener      Listener to be called when the server responds
     * @param groupId       String of the current group
     * @param showLoader    boolean representing whether a loader should be shown or not
     */
    public static void getMatches(Context mContext, ResponseListener listener,
                                  String groupId, boolean showLoader) {
        // showLoader decides whether the indicator appears, and the group id is passed as the
        // trailing argument.
        ConnectionManager.getInstance().asyncConnect(mContext, listener,
                String.format("/private/groups/%s/chatrooms",
                        groupId),
                "",
                showLoader,
                GET_REQUEST,
                groupId);
    }

    /**
     * getMatch method obtains a match between two groups
     * @param mContext      Context of the current activity
     * @param listener      Listener to be called when the server responds
     * @param groupId       String of the group in which the match is within
     * @param chatChannel   String of the chat channel to be obtained
     */
    public static void getMatch(Context mContext, ResponseListener listener,
                                String groupId, String chatChannel) {
        // GET on the same path that setMatchSeen POSTs to.
        ConnectionManager.getInstance().asyncConnect(mContext, listener,
                String.format("/private/groups/%s/matches/%s", groupId, chatChannel),
                "",
                false,
                GET_REQUEST,
                groupId);
    }

    /**
     * getMessages gets the messages of a chat within a time range.
     * @param mContext      Context of the current activity
     * @param listener      Listener to be called when the server responds
     * @param showLoading   boolean indicating whether a loader should be shown while the request
     *                      is being processed
     * @param channelHash   String identifying the chat in which the messages come from
     * @param startDate     String identifying the beginning date time from which the messages are
     *                      requested
     * @param endDate       String indicating up to which time the messages should be requested
     * @param order         String indicating the order in which the messages should be obtained
     * @param limit         Integer indicating how many messages should be returned as a maximum
     */
    public static void getMessages(Context mContext, ResponseListener listener,
                                   boolean showLoading, String channelHash, String startDate,
                                   String endDate, String order, int limit) {
        // limit is an int formatted with %s, so 50 becomes "limit=50". The dates and order are
        // inserted unencoded.
        String URL = String.format(
                "/private/chat/%s/history-ext?start_date=%s&end_date=%s&limit=%s&order=%s",
                channelHash, startDate, endDate, limit, order);

        ConnectionManager.getInstance().asyncConnect(mContext, listener, URL, "", showLoading, GET_REQUEST);
    }

    /**
     * getGroupNotifications get the list of group notifications
     * @param mContext      Context of the current activity
     * @param listener      Listener to be called when the server responds
     */
    public static void getGroupNotifications(Context mContext, ResponseListener listener) {
        ConnectionManager.getInstance().asyncConnect(mContext, listener,
                "/private/groups/notifications", "", false, GET_REQUEST);
    }

    /**
     * setMatchSeen takes care of marking a match between two groups as seen
     * @param mContext      Context of the current activity
     * @param listener      Listener to be called when the server responds
     * @param localGroup    String id of the local group
     * @param channelHash   String of the channel
     * @param seen          boolean indicating whether the match have been seen or not
     * @param rating        integer indicating the rating of the match
     */
    public static void setMatchSeen(Context mContext, ResponseListener listener,
                                    String localGroup, String channelHash, boolean seen, int rating) {
        try {
            JSONObject jsonObject = new JSONObject();
            // The rating is sent under the key "stars".
            jsonObject.put("seen", seen);
            jsonObject.put("stars", rating);

            String url = String.format("/private/groups/%s/matches/%s",
                    localGroup, channelHash);
            // A loading indicator is shown, and the local group is passed as the trailing
            // argument.
            ConnectionManager.getInstance().asyncConnect(mContext, listener, url,
                    jsonObject.toString(), true, POST_REQUEST, localGroup);
        } catch (JSONException e) {

            @SuppressWarnings("unchecked")
            Pair<Integer, String> failedResult = new Pair(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
            listener.onRequestFailed(failedResult);
        }
    }


    /**
     * postNotificationStatus takes care of posting the status of a push notification
     * @param mContext          Context of the current activity
     * @param listener          Listener to be called when the server responds
     * @param notificationId    String identifying the notification
     * @param status            String with the status of the notification
     */
    public static void postNotificationStatus(Context mContext, ResponseListener listener,
                                              String notificationId, String status) {
        try {
            JSONObject jsonObject = new JSONObject();
            // The status is sent in the body, and the notification id goes in the path.
            jsonObject.put("status", status);

            ConnectionManager.getInstance().asyncConnect(mContext, listener,
                    String.format("/private/push-notifications/%s", notificationId),
                    jsonObject.toString(),
                    false,
                    POST_REQUEST);
        } catch (Exception e) {

            @SuppressWarnings("unchecked")
            Pair<Integer, String> failedResult = new Pair(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
            listener.onRequestFailed(failedResult);
        }
    }

    //endregion

    //region Google Services

    /**
     * registerGCM method takes care of registering for push notification within google cloud messaging
     * @param gcm       Google cloud messaging object
     * @param context   context required for saving the registration id
     */
    public static void registerGCM(final GoogleCloudMessaging gcm, final Context context) {
        // gcm.register blocks on the network, so it runs in doInBackground and off the main
        // thread.
        android.os.AsyncTask<Void, Void, String> task  = new android.os.AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                String regid = "";

                // An IOException leaves regid as an empty string, and that empty id is still
                // stored and sent in the steps below.
                try {
                    regid = gcm.register(
                            "YOUR_GCM_SENDER_ID");
                } catch (IOException e) {
                    // registration failed, an empty id is stored
                }
                return regid;
            }

            @Override
            protected void onPostExecute(final String regid) {

                // The id has to be stored before authenticate runs, because prepareAuthData reads
                // it from GCMUtilities to fill push_token.
                GCMUtilities.storeRegistrationId(context, regid);

                authenticate(
                        new SimpleResponseListener() {
                            @Override
                            public void onRequestSucceeded(Pair<Integer, String> result) {
                                Log.d("Cloud Messaging", "ID : " + regid);
                            }

                            @Override
                            public void onRequestFailed(Pair<Integer, String> result) {
                                // A failed authenticate empties the stored id again, so a
                                // non-empty id stays stored only after the server accepted it.
                                GCMUtilities.storeRegistrationId(context, "");
                            }
                        },
                        context);
            }
        };
        task.execute();
    }

    //endregion


    //region public events and status

    public static void getPublicEvents(Context context, ResponseListener listener, String groupId) {
        String URL = String.format("/private/groups/%s/public-events", groupId);
        // This uses the same group path as the calls below, but without the trailing group id
        // argument.
        ConnectionManager.getInstance().asyncConnect(context, listener, URL, "", false, GET_REQUEST);
    }

    public static void attendPublicEvent(Context context, ResponseListener listener, String groupId, String eventId) {
        String URL = String.format("/private/groups/%s/public-events/%s/attend", groupId, eventId);
        // Attend and leave are both POSTs with an empty body, and only the path decides which one
        // it is.
        ConnectionManager.getInstance().asyncConnect(context, listener, URL, "", false, POST_REQUEST);
    }

    public static void leavePublicEvent(Context context, ResponseListener listener, String groupId, String eventId) {
        String URL = String.format("/private/groups/%s/public-events/%s/leave", groupId, eventId);
        ConnectionManager.getInstance().asyncConnect(context, listener, URL, "", false, POST_REQUEST);
    }


    public static void getGroupStatus(Context context, ResponseListener listener, String groupId) {
        String URL = String.format("/private/groups/%s/status", groupId);
        ConnectionManager.getInstance().asyncConnect(context, listener, URL, "", false, GET_REQUEST, groupId);
    }

    public static void getGroupStatusWithToken(Context context, ResponseListener listener, String groupId, String token) {
        // The token is appended to the query without encoding.
        String URL = String.format("/private/groups/%s/status?token=%s", groupId, token);
        ConnectionManager.getInstance().asyncConnect(context, listener, URL, "", false, GET_REQUEST, groupId);
    }

    public static void postGroupStatus(Context context, ResponseListener listener, String groupId, Status status) {
        String URL = String.format("/private/groups/%s/status", groupId);
        // Gson serializes the status object's fields directly into the request body.
        ConnectionManager.getInstance().asyncConnect(context, listener, URL, new Gson().toJson(status), false, POST_REQUEST, groupId);
    }

    public static void getGroupPeriodSelection(Context context, ResponseListener listener, String groupId) {
        String URL = String.format("/private/groups/%s/period-selection", groupId);
        ConnectionManager.getInstance().asyncConnect(context, listener, URL, "", false, GET_REQUEST, groupId);
    }

    public static void getGroupPeriodSelectionWithToken(Context context, ResponseListener listener, String groupId, String token) {
        // The token is appended to the query without encoding.
        String URL = String.format("/private/groups/%s/period-selection?token=%s", groupId, token);
        ConnectionManager.getInstance().asyncConnect(context, listener, URL, "", false, GET_REQUEST, groupId);
    }

    public static void postGroupPeriodSelection(Context context, ResponseListener listener, String groupId, Period period) {
        String URL = String.format("/private/groups/%s/period-selection", groupId);
        // The value returned by populateTimezone is what Gson serializes, not the period that was
        // passed in.
        ConnectionManager.getInstance().asyncConnect(context, listener, URL, new Gson().toJson(period.populateTimezone()), false, POST_REQUEST, groupId);
    }

    //endregion
}
