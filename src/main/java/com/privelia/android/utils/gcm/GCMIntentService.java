/*
 * Turns incoming cloud-messaging intents into system notifications. onHandleIntent drops pushes
 * when no user is signed in. For real messages it branches on the "type" extra and the JSON in
 * "content", and may skip the notification if the relevant screen is already in front. Some
 * branches first fetch the group through APICall.getGroup and store it in the local database, then
 * notify from the listener. Every branch that notifies ends in sendNotification. sendNotification
 * completes the wakeful intent, broadcasts the push type, builds the notification, and reports a
 * nonzero notification id back to the server as read.
 */
package com.privelia.android.utils.gcm;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Pair;

import com.facebook.Session;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.privelia.android.ChatroomActivity;
import com.privelia.android.Heaps;
import com.privelia.android.NewMainActivity;
import com.privelia.android.NewMatchActivity;
import com.privelia.android.R;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.model.Group;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.Tracker;
import com.privelia.android.utils.listeners.SimpleResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends IntentService {
    private static final String TAG = GCMIntentService.class.getSimpleName();
    /**
     * Overwritten by each sendNotification call; it keeps only the last notification built.
     */
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || extras.isEmpty())
            return;

        // "0" is the default, and sendNotification only posts a read status for ids other than
        // "0".
        final String notificationId = extras.getString("id", "0");
        final Session session = Session.getActiveSession();
        // A push is dropped unless there is an open Facebook session or a stored server user id.
        // If either exists, handling continues.
        if ((session == null || !session.isOpened()) && SettingsManager.getInstance().getCurrentUserServerId().isEmpty()) {
            GCMBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Send-error and deleted-message notices are ignored; only ordinary messages go on to the
        // type switch.
        if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                final String type = extras.getString("type", "");
                String ownGroupId = "";
                String title = extras.getString("title", "");
                String content = "";
                boolean backToMain = false;
                Intent myIntent;

                // Branches either notify from their own code and return, or break out with
                // myIntent and the other locals set, leaving the shared sendNotification call at
                // the end of this method to run.
                switch (type) {
                    case "match":
                        Activity currentActivity = ((Heaps)getApplicationContext()).getCurrentActivity();
                        // A match shown while the main or match screen is in front raises no
                        // notification, and the intent is completed right away.
                        if(currentActivity !=null && (currentActivity instanceof NewMainActivity || currentActivity instanceof  NewMatchActivity)) {
                            GCMBroadcastReceiver.completeWakefulIntent(intent);
                            return;
                        }

                        JSONObject object;
                        try {
                            object = new JSONObject(extras.getString("content"));
                            final String matchOwnGroupId = object.getString("own_group_id");
                            final String matchedGroupId = object.getString("matched_group_id");
                            final String chatroom = object.getString("chat_room_channel");

                            Tracker.getInstance(this).track("Match", object);

                            // With an open session, the matched group is fetched and stored before
                            // the notification is sent. Without one, the notification goes out at
                            // once with backToMain set.
                            if(session != null && session.isOpened()) {
                                //get info about new group
                                APICall.getGroup(this, new SimpleResponseListener() {
                                    @Override
                                    public void onRequestSucceeded(Pair<Integer, String> response) {
                                        Group group = new Gson().fromJson(response.second, Group.class);
                                        DatabaseHelper.getInstance(GCMIntentService.this).insertGroup(group);

                                        Intent matchIntent = new Intent(GCMIntentService.this, NewMatchActivity.class);
                                        matchIntent.putExtra("matched_group_id", matchedGroupId);
                                        matchIntent.putExtra("group_id", matchOwnGroupId);
                                        matchIntent.putExtra("channel_id", chatroom);
                                        // Passed as backToMain, so the main screen is placed under
                                        // the match screen only when the match belongs to a group
                                        // other than the current one.
                                        boolean isCurrent = !SettingsManager.getInstance().getCurrentGroup().equalsIgnoreCase(matchOwnGroupId);

                                        sendNotification(getString(R.string.title_activity_new_match), getString(R.string.new_match_header), notificationId, type, matchIntent, intent, isCurrent, matchOwnGroupId);
                                    }

                                    @Override
                                    public void onRequestFailed(Pair<Integer, String> response) {}
                                }, matchedGroupId, "", false);
                            } else {
                                Intent matchIntent = new Intent(this, NewMatchActivity.class);
                                matchIntent.putExtra("matched_group_id", matchedGroupId);
                                matchIntent.putExtra("group_id", matchOwnGroupId);
                                matchIntent.putExtra("channel_id", chatroom);
                                backToMain = true;
                                sendNotification(getString(R.string.title_activity_new_match), getString(R.string.new_match_header), notificationId, type, matchIntent, intent, backToMain, matchOwnGroupId);
                            }

                            return;
                        } catch (JSONException e) {
                            handleError(type, e.getMessage());
                        }
                        return;
                    case "reengage":
                        // Reengage pushes always use this fixed body text, whatever content the
                        // push carried.
                        content = "Click to find out who";
                        JSONObject _obj;
                        try {
                            _obj = new JSONObject(extras.getString("content"));
                            ownGroupId = _obj.getString("group_id");
                        } catch (JSONException e) {

                        }
                        // A missing or unparsable "group_id" leaves ownGroupId empty, and the push
                        // is dropped here.
                        if(ownGroupId == null) {
                            return;
                        }
                        if(ownGroupId.equalsIgnoreCase("")) {
                            return;
                        }

                        Group g = DatabaseHelper.getInstance(this).getGroupById(ownGroupId);
                        // These settings are written before the notification is sent, so the app
                        // shows the liked-you state and opens tab 1 even if the group fetch below
                        // fails.
                        SettingsManager.getInstance().setShowSomebodyLikedYou(true);
                        SettingsManager.getInstance().setCurrentTab(1);
                        // A group that is already stored lets the main-screen intent be built
                        // right away and sent through the shared call at the end. An unknown group
                        // is fetched first, and its listener sends the notification itself.
                        if(g != null) {
                            backToMain = true;
                            Bundle args = new Bundle();
                            args.putString("group_id", g.id);
                            myIntent = new Intent(this, NewMainActivity.class);
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            myIntent.putExtra("show_fragment", 1);
                            myIntent.putExtra("bundle", args);
                            break;
                        } else {
                            // Captured as finals for the listener. fTitle takes the title before
                            // it is overwritten by the next line, so the notification uses the
                            // title from the push.
                            final String fTitle = title;
                            final String fContent = content;
                            final String fType = type;
                            title = type;
                            APICall.getGroup(this, new SimpleResponseListener() {
                                @Override
                                public void onRequestSucceeded(Pair<Integer, String> response) {
                                    Group group = new Gson().fromJson(response.second, Group.class);
                                    DatabaseHelper.getInstance(GCMIntentService.this).insertGroup(group);
                                    Bundle args = new Bundle();
                                    args.putString("group_id", group.id);
                                    Intent mainIntent = new Intent(GCMIntentService.this, NewMainActivity.class);
                                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    mainIntent.putExtra("show_fragment", 1);
                                    mainIntent.putExtra("bundle", args);

                                    sendNotification(fTitle, fContent, notificationId, fType, mainIntent, intent, true, group.id);
                                }

                                @Override
                                public void onRequestFailed(Pair<Integer, String> response) {
                                }
                            }, ownGroupId, "", false);
                        }
                        return;
                    case "message":
                        try {
                            object = new JSONObject(extras.getString("content"));
                            String channel = object.getString("chat_room_channel");
                            // The push title becomes the notification body under a fixed "New
                            // message" heading.
                            content = title;
                            title = "New message";

                            Activity activity = ((Heaps)getApplicationContext()).getCurrentActivity();

                            if(activity instanceof ChatroomActivity) {
                                ChatroomActivity chatroomActivity = (ChatroomActivity) activity;
                                if(chatroomActivity.mMatch != null) {
                                    // The channel carries a "chatroom_" prefix that the match's
                                    // hash lacks, so for example "chatroom_ab12" is compared as
                                    // "ab12". A message for the chat already open raises no
                                    // notification.
                                    if (chatroomActivity.mMatch.getChannelHash().equalsIgnoreCase(channel.replace("chatroom_", ""))) {
                                        GCMBroadcastReceiver.completeWakefulIntent(intent);
                                        return;
                                    }
                                }
                            }

                            ownGroupId = object.getString("own_group_id");

                            myIntent = new Intent(this, ChatroomActivity.class);
                            myIntent.putExtra("channel_id", channel);
                            myIntent.putExtra("group_id", ownGroupId);
                            // FLAG_ACTIVITY_CLEAR_TOP brings an existing ChatroomActivity in the
                            // task to the top instead of stacking a second one over it.
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Messages for a group other than the current one place the main
                            // screen under the chat.
                            backToMain = !SettingsManager.getInstance().getCurrentGroup().equalsIgnoreCase(ownGroupId);
                            break;
                        } catch (JSONException e) {
                            handleError(type, e.getMessage());
                        }
                        return;
                    case "group_user_added":
                        try {
                            object = new JSONObject(extras.getString("content"));
                            String groupId = object.getString("group_id");
                            // Being added to the current group raises no notification. Any other
                            // group is fetched and stored before the user is told.
                            if(!groupId.equalsIgnoreCase(SettingsManager.getInstance().getCurrentGroup())) {
                                //get info about new group
                                APICall.getGroup(this, new SimpleResponseListener() {
                                    @Override
                                    public void onRequestSucceeded(Pair<Integer, String> response) {
                                        Group group = new Gson().fromJson(response.second, Group.class);
                                        DatabaseHelper.getInstance(GCMIntentService.this).insertGroup(group);
                                        Bundle args = new Bundle();
                                        args.putString("group_id", group.id);
                                        Intent mainIntent = new Intent(GCMIntentService.this, NewMainActivity.class);
                                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        mainIntent.putExtra("show_fragment", 1);
                                        mainIntent.putExtra("bundle", args);

                                        sendNotification(getString(R.string.added_to_group_header), getString(R.string.added_to_group_body), notificationId, type, mainIntent, intent, true, group.id);
                                    }

                                    @Override
                                    public void onRequestFailed(Pair<Integer, String> response) {}
                                }, groupId, "", false);
                            } else {
                                GCMBroadcastReceiver.completeWakefulIntent(intent);
                            }
                            return;
                        } catch (JSONException e) {
                            handleError(type, e.getMessage());
                        }
                        return;
                    default:
                        // Unknown types open the main screen, using the push title and an empty
                        // body.
                        myIntent = new Intent(this, NewMainActivity.class);
                }

                // Without an open session, the main screen is always placed under the target,
                // overriding what the branch chose.
                if(session == null || !session.isOpened()) {
                    backToMain = true;
                }

                sendNotification(title, content, notificationId, type, myIntent, intent, backToMain, ownGroupId);
            }
        }
    }

    /**
     * Builds and shows the notification for one push. backToMain chooses between a back stack with
     * NewMainActivity under myIntent and a plain PendingIntent for myIntent alone. ownGroupId goes
     * both into the broadcast and into the main-screen arguments.
     */
    private void sendNotification(String title, String msg, String id, String type, Intent myIntent, Intent intent, boolean backToMain, String ownGroupId) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The wakeful intent is completed before any notification work, so every branch that
        // reaches here signals the receiver exactly once.
        GCMBroadcastReceiver.completeWakefulIntent(intent);

        Intent broadcastIntent = new Intent();
        // The action equals the push type, for example "message" or "match", so screens registered
        // for that action can react, with the group id in "own_group".
        broadcastIntent.setAction(type);
        broadcastIntent.putExtra("own_group", ownGroupId);
        sendBroadcast(broadcastIntent);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        PendingIntent contentIntent;
        if(backToMain) {
            Bundle args = new Bundle();
            args.putString("group_id", ownGroupId);

            Intent mainIntent = new Intent(this, NewMainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mainIntent.putExtra("show_fragment", 1);
            mainIntent.putExtra("bundle", args);
            // The main screen goes first so that pressing back from the target returns to it. When
            // myIntent is null, the stack holds the main screen alone.
            stackBuilder.addNextIntent(mainIntent);
            if(myIntent != null)
                stackBuilder.addNextIntentWithParentStack(myIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot, so its extras
            // are replaced by those of the latest push.
            contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0,
                myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        this.builder =
        new NotificationCompat.Builder(this)
                .setSmallIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_launcher : R.drawable.ic_launcher_bw)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setContentTitle(title)
                .setTicker(msg)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg))
                .setContentText(msg);

        if(SettingsManager.getInstance().isCanTakeInAppVibrations()) {
            // The pattern alternates off and on times in milliseconds: no delay, 500 on, no pause,
            // 200 on.
            builder.setVibrate(new long[]{0,500,0,200});
        }
        builder.setContentIntent(contentIntent);

        // All notifications share id 0, so each new one replaces the one before it.
        mNotificationManager.notify(0, builder.build());
        if (!id.equalsIgnoreCase("0"))
            APICall.postNotificationStatus(this, new SimpleResponseListener() {
                @Override
                public void onRequestSucceeded(Pair<Integer, String> response) {

                }

                @Override
                public void onRequestFailed(Pair<Integer, String> response) {

                }
            }, id, "read");
    }

    /**
     * Records a "Push message error" tracking event with the push type and the parse error
     * message. A JSONException from building the event is swallowed, so error reporting never
     * stops the service.
     */
    private void handleError(String type, String e) {
        try {
            JSONObject params = new JSONObject();
            params.put("Type", type);
            params.put("Message", e);
            Tracker.getInstance(this).track("Push message error", params);
        } catch (JSONException e1) {
        }
    }
}
