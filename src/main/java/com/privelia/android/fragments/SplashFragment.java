/*
 * Decides where the app goes after launch, based on the Facebook session state. A closed session
 * goes back to the host activity to be reopened. An open session with no stored server user id
 * runs a chain: a Graph /me request, then user creation on the server, then server authentication.
 * A known user skips straight to the group check. Each path ends either in handleLoginError, which
 * tracks the failure and shows the host's login screen, or in proceedWithGroupCount, which opens
 * the main or group-choosing activity and finishes the host.
 */
package com.privelia.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.privelia.android.ChooseGroupActivity;
import com.privelia.android.Heaps;
import com.privelia.android.NewMainActivity;
import com.privelia.android.R;
import com.privelia.android.SplashActivity;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.database.GreenDao;
import com.privelia.android.model.Group;
import com.privelia.android.model.User;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.ConnectionManager;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.Tracker;
import com.privelia.android.utils.Utilities;
import com.privelia.android.utils.listeners.GetGroupsResponseListener;
import com.privelia.android.utils.listeners.ResponseListener;
import com.privelia.android.utils.listeners.SimpleResponseListener;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashFragment extends Fragment {

    /**
     * Host activity, stored in onAttach. The flow casts it to SplashActivity, so a different host
     * would throw ClassCastException at those casts.
     */
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.splash, container, false);
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the whole routing is worked out again each time the fragment
        // comes back to the foreground.
        super.onResume();
        Session session = Session.getActiveSession();

        // Step 1: we have a valid session, proceed with loading user.
        // Step 2: we don't have a session: show a network error or the login screen
        if (session != null) {
            // Step 1a: if session is open, create user on server and authenticate with server / proceed.
            // Step 1b: if session is closed, reopen it and start again
            if (session.isClosed()) {
                ((SplashActivity) mContext).ensureOpenSession(session);
            } else {
                // A null or empty stored server user id sends the user through creation on the
                // server. A stored one skips straight to the groups.
                if (Strings.isNullOrEmpty(SettingsManager.getInstance().getCurrentUserServerId())) {
                    SettingsManager.getInstance().setOnboardStatus("Could show");
                    getUserDataAndAuthenticate(session);
                } else {
                    // Check if group exists already
                    if (DatabaseHelper.getInstance(mContext).isCurrentGroupExists()) {
                        // With a current group already in the local database, the count comes from
                        // the local DAO. Otherwise the server is asked.
                        proceedWithGroupCount();
                    } else {
                        checkForExistingGroups();
                    }
                }
            }
        } else {
            // Step 2: Session is null, check if we have a connection, if not show an alert.
            if (!Utilities.isConnectionAvailable(mContext)) {
                // Without a connection only a toast is shown and the fragment stays where it is.
                // With a connection but no session, handleLoginError shows the same string and
                // then the login screen.
                Toast.makeText(mContext, R.string.no_network_connection_toast, Toast.LENGTH_LONG).show();
            } else {
                handleLoginError(R.string.no_network_connection_toast, "", 0);
            }
        }
    }

    /**
     * Asks the Graph API for the listed profile fields. On success it creates the user on the
     * server, stores the returned ids, age range and gender filters, and authenticates. Any
     * failure along the way goes to handleLoginError. The result arrives asynchronously on the
     * request callback.
     */
    public void getUserDataAndAuthenticate(final Session session){
        Bundle params = new Bundle();
        params.putString("fields", "id, birthday, email, gender, first_name, last_name, picture, link, verified, locale");

        Request request = new Request(session, "/me", params, HttpMethod.GET,
                new Request.Callback() {
                    public void onCompleted(Response response) {
                        GraphUser user = response.getGraphObjectAs(GraphUser.class);
                        // An error takes precedence over the parsed user. A missing graph object
                        // with no error is reported with status 500.
                        if (response.getError() != null) {
                            handleLoginError(R.string.contact_facebook_failed,
                                    response.getError().toString(),
                                    response.getError().getRequestStatusCode());
                        } else if (user == null) {
                            handleLoginError(R.string.contact_facebook_failed, "Could not load user data", HttpURLConnection.HTTP_INTERNAL_ERROR);
                        } else {
                            createUser(user, new SimpleResponseListener() {
                                @Override
                                public void onRequestSucceeded(Pair<Integer, String> response) {
                                    // The server's response body is the user as JSON. Its id
                                    // becomes the current server user id that onResume checks next
                                    // time.
                                    User usr = new Gson().fromJson(response.second, User.class);
                                    SettingsManager.getInstance().setCurrentUserServerId(usr.id);
                                    SettingsManager.getInstance().setCurrentUserFacebookId(user.getId());
                                    // Each gender is set to see the other one: "female" enables
                                    // male groups only, "male" enables female groups only, and any
                                    // other value disables both. A null gender leaves the settings
                                    // untouched.
                                    if (usr.gender != null) {
                                        SettingsManager.getInstance().setCanSeeMaleGroups(usr.gender.equalsIgnoreCase("female"));
                                        SettingsManager.getInstance().setCanSeeFemaleGroups(usr.gender.equalsIgnoreCase("male"));
                                    }

                                    // The default age filter is five years either side of the
                                    // user's age, so age 30 gives 25 to 35. A non-positive age
                                    // leaves the limits as they were.
                                    if (usr.getAge() > 0) {
                                        SettingsManager.getInstance().setMaxYears(usr.getAge() + 5);
                                        SettingsManager.getInstance().setMinYears(usr.getAge() - 5);
                                    }

                                    GreenDao.processUsers(ImmutableList.of(usr));
                                    DatabaseHelper.getInstance(mContext).insertUser(usr);

                                    // userdata stays null if the user can't be turned into a
                                    // JSONObject. In that case setOnce is skipped and the event is
                                    // tracked with null data.
                                    JSONObject userdata = null;
                                    try {
                                        userdata = new JSONObject(new Gson().toJson(usr, User.class));
                                        Tracker.getInstance(mContext).setOnce(userdata);
                                    } catch (JSONException e) {}

                                    // Status 201 means the server made a new user. Any other
                                    // success code is tracked as a re-creation.
                                    Tracker.getInstance(mContext).track(response.first == HttpURLConnection.HTTP_CREATED
                                            ? "User created"
                                            : "User re-created", userdata);
                                    // Server authentication starts from the Facebook access token
                                    // of this session.
                                    authenticate(session.getAccessToken());
                                }

                                @Override
                                public void onRequestFailed(Pair<Integer, String> response) {
                                    handleLoginError(R.string.create_user_failed, response.second, response.first);
                                }
                            });
                        }
                    }
                });
        request.executeAsync();
    }

    /**
     * Shows the toast at once. After 100 ms it tracks a "Login failed" event with the message
     * text, reason and status code, then switches the host to the login fragment. The Runnable is
     * posted to a Handler bound to the calling thread's Looper.
     */
    private void handleLoginError(final int stringId, final String reason, final int statusCode) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                JSONObject data = new JSONObject();
                try {
                    data.put("error", getString(stringId));
                    data.put("reason", reason);
                    data.put("status code", statusCode);
                } catch (JSONException e) {
                    return;
                } finally {
                    // This runs in finally, so the tracking and the switch happen even when
                    // filling the JSON fails and the catch returns. data then holds whatever was
                    // put before the failure.
                    Tracker.getInstance(mContext).track("Login failed", data);
                    ((SplashActivity) mContext).showLoginFragment();
                }
            }
        }, 100L);

        Toast.makeText(mContext, stringId, Toast.LENGTH_LONG).show();
    }

    /**
     * Stores the Facebook token and sets the pause-work flag while the server exchanges that token
     * for its own. The flag is cleared on both success and failure before anything else runs.
     */
    private void authenticate(final String accessToken) {
        ConnectionManager.getInstance().setAccessToken(accessToken);
        ConnectionManager.getInstance().setPauseWork(true);
        APICall.authenticate(new SimpleResponseListener() {
            @Override
            public void onRequestSucceeded(Pair<Integer, String> response) {
                try {
                    JSONObject jObj = new JSONObject(response.second);
                    // The server token replaces the Facebook token. If the body isn't JSON or has
                    // no access_token, the Facebook token stays in place.
                    String accessToken = jObj.getString("access_token");
                    ConnectionManager.getInstance().setAccessToken(accessToken);
                } catch (JSONException e) {
                    ConnectionManager.getInstance().setAccessToken(accessToken);
                } finally {
                    // finally clears the pause flag and moves on to the group check, whether or
                    // not the token was parsed.
                    ConnectionManager.getInstance().setPauseWork(false);
                    checkForExistingGroups();
                }
            }

            @Override
            public void onRequestFailed(Pair<Integer, String> response) {
                ConnectionManager.getInstance().setPauseWork(false);
                handleLoginError(R.string.authentication_failed, response.second, response.first);
            }
        }, mContext);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mContext is set here, before onResume and the network callbacks read it.
        mContext = activity;
    }

    /**
     * Builds the create-user payload from the Facebook profile and sends it. A build error shows
     * the login error instead, and nothing is sent.
     */
    private void createUser(GraphUser user, ResponseListener listener){
        JSONObject json = new JSONObject();
        try {
            JSONArray profileImages = new JSONArray();
            JSONObject image = new JSONObject();
            // Only one image is sent: the Graph picture URL for this Facebook id at large size,
            // flagged as the profile image.
            image.put("source", "https://graph.facebook.com/" + user.getId() + "/picture?type=large");
            image.put("is_profile_image", true);
            profileImages.put(image);
            json.put("fb_profile_images", profileImages);

            String locale = (String) user.getProperty("locale");

            json.put("fb_id", user.getId());
            // The token is read from ConnectionManager, not from the session. In this flow
            // createUser runs before authenticate sets it.
            json.put("fb_access_token", ConnectionManager.getInstance().getAccessToken());
            json.put("fb_first_name", user.getFirstName());
            json.put("fb_last_name", user.getLastName());
            // Email, gender and birthday may be missing from the Graph result. When absent they
            // are left out of the payload.
            if (user.getProperty("email") != null) {
                json.put("fb_email", user.getProperty("email"));
            }
            if (user.getProperty("gender") != null) {
                json.put("fb_gender", (String) user.getProperty("gender"));
            }
            if (user.getProperty("birthday") != null) {
                // The birthday is converted using the user's locale. A date that can't be parsed
                // raises ParseException, and no request is sent.
                json.put("fb_birthday", Utilities.stringFromFacebookDate((String) user.getProperty("birthday"), locale));
            }
            json.put("fb_link", user.getLink());
            json.put("fb_locale", locale);
            json.put("fb_verified", (Boolean) user.getProperty("verified"));
            // The time zone comes from the device, not from Facebook.
            json.put("timezone", TimeZone.getDefault().getID());
            APICall.createUser(mContext, listener, json);
        } catch (JSONException e) {
            handleLoginError(R.string.create_user_failed, e.getMessage().toString(), 0);
        } catch (ParseException e) {
            handleLoginError(R.string.create_user_failed, e.getMessage().toString(), 0);
        }
    }

    /**
     * Gets the user's groups from the server and proceeds based on their count.
     */
    private void checkForExistingGroups() {
        APICall.getGroups(mContext, new GetGroupsResponseListener(){
            @Override
            public void onRequestSucceeded(Pair<Integer, ArrayList<Group>> response) {
                // A null response counts as zero groups, and so does a failed request. So when the
                // server can't answer, the user still leaves the splash for ChooseGroupActivity.
                if (response != null) {
                    proceedWithGroupCount(response.second.size());
                } else {
                    proceedWithGroupCount(0);
                }
            }

            @Override
            public void onRequestFailed(Pair<Integer, ArrayList<Group>> response) {
                proceedWithGroupCount(0);
            }
        });
    }

    /**
     * Counts the groups in the local database instead of asking the server.
     */
    private void proceedWithGroupCount() {
        proceedWithGroupCount(Heaps.daoSession.getDbGroupDao().count());
    }

    private void proceedWithGroupCount(long groupCount) {
        Class<? extends Activity> activityClass;
        // The main activity opens only when there is at least one group and a current group is
        // set. For example, 3 groups with no current group still go to ChooseGroupActivity.
        if (groupCount > 0 && !Strings.isNullOrEmpty(SettingsManager.getInstance().getCurrentGroup())) {
            activityClass = NewMainActivity.class;
        } else {
            activityClass = ChooseGroupActivity.class;
        }
        // The user is signed in and exists on the server: push messages are registered for now.
        APICall.registerGCM(GoogleCloudMessaging.getInstance(mContext), mContext);
        Intent i = new Intent(mContext, activityClass);
        // true only for a count of 0.
        i.putExtra("show_group_create", groupCount == 0);
        startActivity(i);
        // Finishing the host removes the splash from the back stack.
        getActivity().finish();
    }
}
