/*
 * Shows a new-match screen. It reads the group, matched-group and channel ids from the launching
 * intent and displays the matched group's avatar. "Say hi" passes the same three ids on to
 * ChatroomActivity and closes this screen, while "keep browsing" only closes it. The avatar comes
 * from the local database when the group is stored there; otherwise it is fetched through
 * APICall.getGroup, stored, and then displayed.
 */
package com.privelia.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.model.Group;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.listeners.SimpleResponseListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class NewMatchActivity extends Activity {

    private String groupId;
    private String matchedGroupId;
    private String channelId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_match);

        // Without an intent all three ids stay null, and they are forwarded as null.
        if (getIntent() != null) {
            groupId = getIntent().getStringExtra("group_id");
            matchedGroupId = getIntent().getStringExtra("matched_group_id");
            channelId = getIntent().getStringExtra("channel_id");
        }

        findViewById(R.id.say_hi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(NewMatchActivity.this,ChatroomActivity.class);
                i.putExtra("channel_id", channelId);
                i.putExtra("group_id", groupId);
                i.putExtra("matched_group_id", matchedGroupId);
                startActivity(i);
                // Finishing here means Back from the chatroom skips this screen.
                finish();
            }
        });

        findViewById(R.id.keep_browsing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewMatchActivity.this.finish();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // This runs after onCreate, so matchedGroupId has already been read from the intent.
        addGroupPhotoToLoader((ImageView)findViewById(R.id.discover_loader_imageContainer_other), matchedGroupId);
    }
    private void addGroupPhotoToLoader(final ImageView imageView, String groupId) {
        Group group = DatabaseHelper.getInstance(this).getGroupById(groupId);
        if (group != null) {
            setupGroupView(group, imageView);
        } else {
            // On a cache miss the group is fetched from the server; a failed request does nothing,
            // so the image view stays empty.
            APICall.getGroup(this, new SimpleResponseListener() {
                @Override
                public void onRequestSucceeded(Pair<Integer, String> response) {
                    Group group = new Gson().fromJson(response.second, Group.class);
                    // Storing the fetched group lets the next visit take the database path without
                    // a request.
                    DatabaseHelper.getInstance(NewMatchActivity.this).insertGroup(group);
                    setupGroupView(group, imageView);
                }

                @Override
                public void onRequestFailed(Pair<Integer, String> response) {

                }
            }, groupId, "", false);
        }
    }

    private void setupGroupView(Group group, ImageView imageView) {
        // The corner radius is 8 px.
        DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(8)).build();
        ImageLoader.getInstance().displayImage(group.getGroupAvatar390(), imageView, options);
    }
}
