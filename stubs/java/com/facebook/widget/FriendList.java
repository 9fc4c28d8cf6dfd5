/*
 * Part of the stand-in for the Facebook Android SDK 3.x widgets: a multiple-choice list of the
 * signed-in user's friends from GET me/friends, shared by FriendPickerActivity and WebDialog.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class FriendList extends ListView {

    private JSONArray mFriends = new JSONArray();

    FriendList(Context context, Session session) {
        super(context);
        setChoiceMode(CHOICE_MODE_MULTIPLE);
        Bundle params = new Bundle();
        params.putString("fields", "id,first_name,last_name,gender,birthday,link");
        new Request(session, "me/friends", params, HttpMethod.GET, response -> {
            if (response.getError() != null) {
                Toast.makeText(getContext(), response.getError().getErrorMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            mFriends = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
            List<String> names = new ArrayList<>();
            for (int i = 0; i < mFriends.length(); i++) {
                JSONObject friend = mFriends.optJSONObject(i);
                names.add(friend.optString("first_name") + " " + friend.optString("last_name"));
            }
            setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_multiple_choice, names));
        }).executeAsync();
    }

    /** The Graph objects of the checked friends. */
    JSONArray getCheckedFriends() {
        JSONArray checked = new JSONArray();
        SparseBooleanArray positions = getCheckedItemPositions();
        for (int i = 0; i < mFriends.length(); i++) {
            if (positions.get(i)) {
                checked.put(mFriends.optJSONObject(i));
            }
        }
        return checked;
    }
}
