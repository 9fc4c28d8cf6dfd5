package com.privelia.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.facebook.widget.FriendPickerActivity;
import com.google.common.base.Function;
import com.privelia.android.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.Set;

/**
 * Picking group members among the user's Facebook friends.
 */
public final class FacebookUtils {

    /** Distinct from the callers' own request codes (3, 0). */
    private static final int PICK_FRIENDS_REQUEST = 64;

    /** The last picker answer (a JSON array of Graph users), for pickFriendsIfResultOk. */
    private static String sPickedFriends;

    private FacebookUtils() {
    }

    /**
     * Opens the friend picker; the fragment's onActivityResult then hands the result to
     * pickFriendsIfResultOk.
     */
    public static void pickFriendsOrStartOnBoard(Fragment fragment, Function<User, Void> callback,
            Set<String> excludedFbIds) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), PickFriendsActivity.class),
                PICK_FRIENDS_REQUEST);
    }

    /**
     * For an OK result of the picker, passes each picked friend whose Facebook id is not excluded
     * to callback as a User.
     */
    public static void pickFriendsIfResultOk(Fragment fragment, int requestCode, int resultCode,
            Function<User, Void> callback, Set<String> excludedFbIds) {
        if (requestCode != PICK_FRIENDS_REQUEST || resultCode != Activity.RESULT_OK) {
            return;
        }
        try {
            JSONArray friends = new JSONArray(sPickedFriends);
            for (int i = 0; i < friends.length(); i++) {
                JSONObject friend = friends.getJSONObject(i);
                if (!excludedFbIds.contains(friend.getString("id"))) {
                    callback.apply(toUser(friend));
                }
            }
        } catch (JSONException e) {
            // The picker writes this JSON itself.
        }
        sPickedFriends = null;
    }

    private static User toUser(JSONObject friend) {
        User user = new User();
        user.fb_id = friend.optString("id");
        user.firstName = friend.optString("first_name");
        user.lastName = friend.optString("last_name");
        user.gender = friend.optString("gender", null);
        user.fb_link = friend.optString("link", Constants.FACEBOOK_PROFILE_LINK + user.fb_id);
        String birthday = friend.optString("birthday", null);
        if (birthday != null) {
            // The server takes the format the sign-up sends.
            try {
                user.birthday = Utilities.stringFromFacebookDate(birthday, "en");
            } catch (ParseException e) {
                // An unreadable birthday is left out.
            }
        }
        return user;
    }

    /**
     * Runs the Facebook friend picker and keeps its answer in sPickedFriends, since the callers
     * pass pickFriendsIfResultOk the result code only.
     */
    public static class PickFriendsActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                startActivityForResult(new Intent(this, FriendPickerActivity.class), 0);
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            sPickedFriends = data == null ? null : data.getStringExtra(FriendPickerActivity.EXTRA_FRIENDS);
            setResult(resultCode);
            finish();
        }
    }
}
