/*
 * Stand-in for the Facebook Android SDK 3.x friend picker, as an Activity to start for a result.
 * It lists the signed-in user's friends (GET https://graph.facebook.com/me/friends) with
 * checkboxes. Done returns RESULT_OK with the chosen friends in the String extra "friends"
 * (EXTRA_FRIENDS): a JSON array of Graph user objects with id, first_name, last_name, gender,
 * birthday ("MM/dd/yyyy") and link, as the Graph answer gives them. Back returns RESULT_CANCELED.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.facebook.Session;

public class FriendPickerActivity extends Activity {

    public static final String EXTRA_FRIENDS = "friends";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session session = Session.getActiveSession();
        if (session == null) {
            session = Session.openActiveSessionFromCache(this);
        }
        final FriendList friends = new FriendList(this, session);
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_FRIENDS, friends.getCheckedFriends().toString()));
            finish();
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(friends, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(done);
        setContentView(root);
    }
}
