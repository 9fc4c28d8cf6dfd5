/*
 * Runs one chat between the user's group and a matched group. It resolves the match and the
 * matched group from intent extras, from the local database or from the server. It then loads
 * message history over the API, receives live messages over PubNub and sends new ones. onCreate
 * follows one of several routes through retrieveMatch and retrieveGroup, and each route ends in
 * setup() or in handleError(), which closes the screen. setup() creates the adapter, the PubNub
 * client and the reconnect receiver, then subscribes; publish, addMessage, publishFeedback and
 * onDestroy depend on that shared state. Taps on media, the title, the camera button and the menu
 * lead to other screens or to the report and unmatch actions.
 */
package com.privelia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.database.GreenDao;
import com.privelia.android.model.Group;
import com.privelia.android.model.Match;
import com.privelia.android.model.Message;
import com.privelia.android.photos.CameraActivity;
import com.privelia.android.photos.ViewPhotosActivity;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.Constants;
import com.privelia.android.utils.DeviceUUID;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.Tracker;
import com.privelia.android.utils.Utilities;
import com.privelia.android.utils.adapters.MessagesAdapter;
import com.privelia.android.utils.listeners.ParserResponseListener;
import com.privelia.android.utils.listeners.ResponseListener;
import com.privelia.android.utils.listeners.SimpleResponseListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatroomActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Options for preloading a full image before it is opened. The image is cached in memory and
     * on disk, and the disk cache is what onItemClick checks when deciding whether a preload is
     * needed. Decoding uses RGB_565, which takes two bytes per pixel.
     */
    private static final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.EXACTLY).build();
    /**
     * These fields are filled by ButterKnife.inject(this) in onCreate and are null before that
     * call.
     */
    @InjectView(R.id.chatroom_list)
    ListView mListView;
    @InjectView(R.id.chatroom_no_messages)
    LinearLayout noMessagesLayout;
    @InjectView(R.id.chatroom_newmsg_text)
    EditText mNewMessage;
    @InjectView(R.id.chatroom_newmsg_send)
    TextView mNewMessageSend;
    @InjectView(R.id.chatroom_photoContainer)
    ImageView photoContainer;
    @InjectView(R.id.you_matched_header)
    TextView matchedHeader;
    @InjectView(R.id.you_matched_body)
    TextView matchedBody;
    @InjectView(R.id.chatroom_matched_date)
    TextView matchedDate;
    @InjectView(R.id.chatroom_toolbar)
    Toolbar toolbar;
    @InjectView(R.id.chatroom_toolbar_title)
    TextView title;
    @InjectView(R.id.takeImage)
    ImageView mTakeImageButton;
    /**
     * The chat being shown. It stays null until onCreate or a retrieve callback resolves it, and
     * several handlers check it for null.
     */
    public Match mMatch;
    private MessagesAdapter mAdapter;
    private Menu menu;
    private ProgressBar spinner;
    /**
     * Start date of the most recent request for older history. setupMessages compares it with the
     * oldest loaded message's time to decide whether more can be loaded. It stays empty until
     * loadMoreMessages runs.
     */
    private String lastFetchDate = "";
    private Context mContext;
    /**
     * Created only in setup(). It is null before that, which is why publish and onDestroy check
     * it.
     */
    private Pubnub pubnub;
    /**
     * Largest number of messages asked for in one history request, both for the first load and for
     * each older page.
     */
    private final int fetchLimit = 100;
    /**
     * Registered in setup() for connectivity changes, and on each one it makes the PubNub client
     * drop its connection and subscribe again. pubnub is never null here, because registration
     * happens only after setup() has built the client.
     */
    private BroadcastReceiver reconnectionHandler = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pubnub.disconnectAndResubscribe();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_chatroom_list);

        // Must run right after setContentView, so that every @InjectView field is set before the
        // lines below use it.
        ButterKnife.inject(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The user's own group, used here only to choose the toolbar colour.
        Group currentGroup = GreenDao.newGroup(GreenDao.loadCurrentDbGroup());

        // An active public event supplies its colour as a hex string without the '#'. For example
        // "FF5722" is parsed as "#FF5722". Without an event the app's primary colour is used.
        if (currentGroup == null || currentGroup.getActivePublicEvent() == null) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        } else {
            toolbar.setBackgroundColor(Color.parseColor("#" + currentGroup.getActivePublicEvent().colorScheme));
        }

        mContext = this;
        // Built here but added to the list as a header only in setup(). loadMoreMessages and
        // setupMessages change its visibility.
        spinner = new ProgressBar(mContext);

        ((GradientDrawable) mNewMessage.getBackground()).setColor(Color.WHITE);
        mNewMessage.setTextColor(Color.BLACK);

        // The list has no adapter until setup() knows the group and the match, so it stays empty
        // meanwhile.
        mListView.setAdapter(null);
        mListView.setOnItemClickListener(this);
        mNewMessageSend.setOnClickListener(this);

        mTakeImageButton.setOnClickListener(this);

        // There are two ways in: a parcelled Match, or the string extras channel_id, group_id and
        // an optional matched_group_id.
        if (getIntent() != null) {
            Match match = getIntent().getParcelableExtra("parcelable");
            if (match != null) {
                mMatch = match;
                // The parcel's matched group is replaced by the copy in the local database. If
                // there is none, it is fetched from the server before setup().
                mMatch.matchedGroup = DatabaseHelper.getInstance(mContext).getGroupById(mMatch.getMatchedGroupId());
                if (mMatch.matchedGroup == null) {
                    retrieveGroup(mMatch, mMatch.getMatchedGroupId());
                } else {
                    setup();
                }
            } else {
                // Without a parcel the match is looked up by channel id with the "chatroom_"
                // prefix stripped, so "chatroom_abc" becomes the key "abc".
                String channelId = getIntent().getStringExtra("channel_id");
                String groupId = getIntent().getStringExtra("group_id");
                String matchedGroupId = getIntent().getStringExtra("matched_group_id");
                // group_id and channel_id are required. matched_group_id may be null, and
                // retrieveMatch then derives it from the match.
                if (groupId == null || channelId == null) {
                    handleError();
                    return;
                }

                // Makes this group the current one before loading. setup(Group) fetches
                // SettingsManager's current group when the local group is missing or has no
                // members.
                SettingsManager.getInstance().setCurrentGroup(groupId);
                mMatch = DatabaseHelper.getInstance(mContext).getMatch(channelId.replace("chatroom_", ""));
                if (mMatch == null) {
                    retrieveMatch(groupId, channelId.replace("chatroom_", ""), matchedGroupId);
                } else if (mMatch.matchedGroup == null) {
                    retrieveGroup(mMatch, mMatch.matchedGroupId);
                } else {
                    setup();
                }
            }
        } else {
            handleError();
        }

        // Cancels every notification this app has posted, not only those for this chat.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        if (mMatch != null && "group_internal".equalsIgnoreCase(mMatch.type)) {
            menu.findItem(R.id.action_next).setVisible(false);
        } else {
            menu.findItem(R.id.action_next).setVisible(true);
        }
        menu.findItem(R.id.action_next).setIcon(R.drawable.menu_settings_transparent);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_next:
                showChooserDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Shows the empty-chat panel. The photo is the matched party's avatar, or the matched group's
     * avatar when there is no party, drawn with rounded corners of radius 8. Tapping the photo
     * falls to onClick's default branch, which opens the matched group.
     */
    private void showNoMessagesLayout() {
        noMessagesLayout.setVisibility(View.VISIBLE);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(8))
                .build();
        if (mMatch.getPartyForMatchedGroup() != null) {
            ImageLoader.getInstance().displayImage(mMatch.getPartyForMatchedGroup().avatar390, photoContainer, options);
        } else if (mMatch.matchedGroup != null) {
            ImageLoader.getInstance().displayImage(mMatch.matchedGroup.getGroupAvatar390(), photoContainer, options);
        }
        photoContainer.setOnClickListener(this);

        // Internal chats get their own header and body text, and no match date.
        if ("group_internal".equalsIgnoreCase(mMatch.type)) {
            matchedHeader.setText(R.string.your_internal_chat_header);
            matchedBody.setText(R.string.your_internal_chat_body);
            matchedDate.setVisibility(View.GONE);
        } else {
            matchedHeader.setText(R.string.you_matched_group);
            matchedBody.setText(R.string.find_put_if_you_can_meet);
            matchedDate.setText(getMatchedDate());
        }
    }

    /**
     * Parses matchedOn with the shared seconds-precision formatter. daysBetween counts only whole
     * elapsed days, so a match made 23 hours ago shows the "today" text even when it fell on the
     * previous calendar day. Older matches show the full month name, a two-digit day and the year,
     * in US English.
     */
    private String getMatchedDate() {
        DateTime dateTime = Utilities.dateFormaterWithSecond.parseDateTime(mMatch.matchedOn);

        String string;

        if (Days.daysBetween(dateTime, new DateTime()).getDays() == 0) {
            string = getString(R.string.today);
        } else {
            DateTimeFormatter dtfOut = DateTimeFormat.forPattern("MMMM dd, yyyy").withLocale(Locale.US);
            string = dtfOut.print(dateTime);
        }
        return string;
    }

    /**
     * Fetches older history from startDate in ascending order. The start date is stored first, so
     * that setupMessages can tell whether the oldest message changed. The request runs 100 ms
     * later through a Handler bound to the calling thread's looper.
     */
    public void loadMoreMessages(final String startDate) {
        lastFetchDate = startDate;
        spinner.setVisibility(View.VISIBLE);
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                setupMessages(startDate, "0.0", "asc", fetchLimit);
            }
        };
        handler.postDelayed(r, 100);
    }

    /**
     * Listens on the chatroom channel. Each incoming payload is parsed with Gson and passed to
     * addMessage through runOnUiThread. Connect, disconnect, reconnect and error events, and a
     * failure to subscribe, are only printed.
     */
    private void subscribe() {
        try {
            pubnub.subscribe(mMatch.getChatroomChannel(), new Callback() {
                        @Override
                        public void connectCallback(String channel, Object message) {
                            System.out.println("SUBSCRIBE : CONNECT on channel:" + channel
                                    + " : " + message.getClass() + " : "
                                    + message.toString());
                        }

                        @Override
                        public void disconnectCallback(String channel, Object message) {
                            System.out.println("SUBSCRIBE : DISCONNECT on channel:" + channel
                                    + " : " + message.getClass() + " : "
                                    + message.toString());
                        }

                        public void reconnectCallback(String channel, Object message) {
                            System.out.println("SUBSCRIBE : RECONNECT on channel:" + channel
                                    + " : " + message.getClass() + " : "
                                    + message.toString());
                        }

                        @Override
                        public void successCallback(String channel, final Object message) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The channel is passed on so that addMessage can drop
                                    // messages that arrive from any other channel.
                                    addMessage(new Gson().fromJson(message.toString(), Message.class), channel);
                                }
                            });
                        }

                        @Override
                        public void errorCallback(String channel, PubnubError error) {
                            System.out.println("SUBSCRIBE : ERROR on channel " + channel
                                    + " : " + error.toString());
                        }
                    }
            );
        } catch (PubnubException e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Only a completely empty field is skipped, so whitespace-only text is still sent. Nothing is
     * sent before setup() has created the PubNub client. Input stays disabled until the publish
     * succeeds or fails.
     */
    private void publish() {
        if (pubnub != null && !mNewMessage.getText().toString().matches("")) {
            mNewMessage.setEnabled(false);
            mNewMessageSend.setEnabled(false);

            // toggleSoftInput flips the keyboard's state, so a keyboard that is showing after
            // typing gets hidden.
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            // Both outcomes re-enable input through runOnUiThread. Only success clears the text
            // and hides the empty-chat panel.
            Callback callback = new Callback() {
                public void successCallback(String channel, Object response) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mNewMessage.setText("");
                            mNewMessage.setEnabled(true);
                            mNewMessageSend.setEnabled(true);
                            noMessagesLayout.setVisibility(View.GONE);
                        }
                    });
                }

                public void errorCallback(String channel, PubnubError error) {
                    Log.d("PUBNUB", error.toString());
                    // The text stays in the field so that the user can send it again.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mNewMessage.setEnabled(true);
                            mNewMessageSend.setEnabled(true);
                        }
                    });
                }
            };

            // The payload holds the action "msg", a fresh random UUID as the message id, the
            // chatroom channel, the sender's user id and device id, and the party id. It is
            // published to the match's message channel, not to the chatroom channel that subscribe
            // listens on.
            JSONObject message = new JSONObject();

            try {
                message.put("action", "msg");
                message.put("chatroom", mMatch.getChatroomChannel());
                message.put("id", UUID.randomUUID().toString());
                message.put("user_id", SettingsManager.getInstance().getCurrentUserServerId());
                message.put("value", mNewMessage.getText().toString());
                message.put("device_id", DeviceUUID.getInstance(this).getDeviceUUID().toString());
                message.put("party_id", mMatch.getGroupPartyId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            pubnub.publish(mMatch.getMessageChannel(), message, callback);
        }
    }

    /**
     * Takes a live message only when its action is "msg" and it came on this chat's chatroom
     * channel. If mAdapter.addMessage returns false and the application object reports a current
     * activity, the message is acknowledged with publishFeedback. The list is refreshed either
     * way.
     */
    private void addMessage(Message message, String channel) {
        if (message.action.equalsIgnoreCase("msg") && channel.equalsIgnoreCase(mMatch.getChatroomChannel())) {
            boolean containsMessage = mAdapter.addMessage(message);
            if (!containsMessage && ((Heaps) getApplicationContext()).getCurrentActivity() != null) {
                publishFeedback(message);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Publishes a receipt for one message to the match's feedback channel, holding the message id
     * and timestamp, the user, the chatroom hash and the party id. Publish results and JSON errors
     * are ignored, so a receipt that fails is not sent again.
     */
    private void publishFeedback(Message message) {
        JSONObject info = new JSONObject();

        try {
            info.put("id", message.id);
            info.put("user_id", SettingsManager.getInstance().getCurrentUserServerId());
            info.put("chatroom", mMatch.getChannelHash());
            info.put("timestamp", message.time);
            info.put("party_id", mMatch.getGroupPartyId());

            pubnub.publish(mMatch.getFeedbackChannel(), info, new Callback() {
                public void successCallback(String channel, Object response) {
                }

                public void errorCallback(String channel, PubnubError error) {
                }
            });
        } catch (JSONException e) {
        }
    }

    /**
     * Requests history for the chatroom hash with the given dates, order and limit. setup() passes
     * "0.0" for both dates with "desc"; loadMoreMessages passes a start date, "0.0" and "asc".
     * Every returned message goes through mAdapter.addMessage, which decides its place in the
     * list.
     */
    private void setupMessages(String startDate, String endDate, String order, int limit) {

        APICall.getMessages(mContext, new SimpleResponseListener() {
            @Override
            public void onRequestSucceeded(Pair<Integer, String> response) {
                try {
                    JSONArray messages = new JSONObject(response.second).getJSONArray("messages");

                    for (int i = 0; i < messages.length(); i++) {
                        Message message = new Gson().fromJson(messages.getJSONObject(i).toString(), Message.class);
                        mAdapter.addMessage(message);
                    }

                    spinner.setVisibility(View.GONE);

                    // The new selection is computed from the last position that was visible before
                    // the refresh below, and it is posted so that it applies on the list's next
                    // pass. For example, 100 fetched messages with position 5 last visible select
                    // row 94.
                    final int lastVisible = mListView.getLastVisiblePosition();
                    mListView.post(new Runnable() {
                        public void run() {
                            mListView.setSelection(messages.length() - lastVisible - 1);
                        }
                    });

                    mAdapter.notifyDataSetChanged();
                    // When anything is loaded, further loading stays allowed only while the oldest
                    // item's time differs from the last requested start date. If a page asked from
                    // time T returns an oldest item still at T, nothing older arrived and loading
                    // stops. The newest item is then acknowledged. With no items and no latest
                    // message on the match, the empty-chat panel is shown.
                    if (mAdapter.getCount() > 0) {
                        mAdapter.setCanLoad(!lastFetchDate.equalsIgnoreCase(mAdapter.getItem(0).time));
                        publishFeedback(mAdapter.getItem(mAdapter.getCount() - 1));
                    } else if (mMatch.latestMessage == null) {
                        showNoMessagesLayout();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failed request leaves the list as it was and the spinner visible.
            @Override
            public void onRequestFailed(Pair<Integer, String> response) {
            }
        }, false, mMatch.getChannelHash(), startDate, endDate, order, limit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mMatch != null && pubnub != null) {
            pubnub.unsubscribe(mMatch.getChatroomChannel());
        }

        try {
            unregisterReceiver(reconnectionHandler);
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

        // Position 0 is the spinner header, so list positions are one ahead of adapter items. A tap
        // on the header itself opens nothing.
        if (position == 0) {
            return;
        }
        final Message message = mAdapter.getItem(position - 1);
        // Only media messages that have not expired open, and the first media item decides what
        // happens. A JPEG opens at once if its URL is already in the image loader's disk cache;
        // otherwise it is downloaded first. An MP4 always opens at once, and any other content
        // type does nothing.
        if (message.hasMedia() && !message.isExpired()) {
            if (message.media.get(0).contentType.equals("image/jpeg")) {
                if (ImageLoader.getInstance().getDiskCache().get(message.media.get(0).url).exists()) {
                    displayImage(message);
                } else {
                    displayImageWithPreload(message);
                }
            } else if (message.media.get(0).contentType.equals("video/mp4")) {
                displayImage(message);
            }
        }
    }

    /**
     * Shows a loading toast, downloads the image into the caches with the shared options, then
     * opens it on the UI thread. A failed download only shows an error toast.
     */
    private void displayImageWithPreload(final Message message) {
        Toast.makeText(this, R.string.loading_message, Toast.LENGTH_LONG).show();
        ImageLoader.getInstance().loadImage(message.media.get(0).url, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Toast.makeText(ChatroomActivity.this, R.string.loading_failed_message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayImage(message);
                    }
                });
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

    }

    /**
     * Opens the photo viewer with a list holding just this message, and with the message's party
     * id stored under "parcelable".
     */
    private void displayImage(final Message message) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("messages", new ArrayList<Message>() {
            {
                add(message);
            }
        });
        args.putInt("parcelable", message.partyId);
        Intent i = new Intent(this, ViewPhotosActivity.class);
        i.putExtra("bundle", args);
        startActivity(i);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.takeImage:
                dispatchTakePictureIntent();
                break;
            case R.id.chatroom_newmsg_send:
                publish();
                break;
            default:
                showGroup();
        }
    }

    /**
     * Does nothing for internal group chats or while the matched group is unknown. Otherwise it
     * opens the group screen, passing the group both as an id and as a parcel.
     */
    public void showGroup() {
        if (!"group_internal".equalsIgnoreCase(mMatch.type) && mMatch.matchedGroup != null) {
            String groupId = mMatch.matchedGroup.id;

            Bundle args = new Bundle();
            args.putString("group_id", groupId);
            args.putParcelable("parcelable", mMatch.matchedGroup);

            Intent i = new Intent(this, ShowGroupActivity.class);
            i.putExtra("show_fragment", Constants.GROUP_FRAGMENT);
            i.putExtra("bundle", args);
            startActivity(i);

        }
    }

    /**
     * The switch indexes must follow the order of R.array.chatroom_dialog_actions: 0 shows the
     * group, 1 sends an email report, 2 unmatches and 3 closes the dialog.
     */
    private void showChooserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.edituser_dialog_title)
                .setItems(R.array.chatroom_dialog_actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                showGroup();
                                break;
                            case 1:
                                shareToGMail();
                                break;
                            case 2:
                                unmatch();
                                break;
                            case 3:
                                dialog.dismiss();
                                break;
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Builds a plain-text email report to a fixed address. The subject is formatted with the
     * matched group id and the body with the chatroom channel.
     */
    private void shareToGMail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"report@reports.example"});
        // The matched group id, which a match read back from the database carries without parties.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.report_subject), mMatch.getMatchedGroupId()));
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.report_text), mMatch.getChatroomChannel()));

        // Among the apps that can handle the send, the loop keeps the last one that passes either
        // name test, so with several matches the later entry in the resolver's list wins. With no
        // match the intent keeps no target class, and the system resolves it as usual.
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);

        // Prefer the Gmail app if it is installed
        ResolveInfo best = null;
        for (final ResolveInfo info : matches)
            if (info.activityInfo.packageName.endsWith(".gm") ||
                    info.activityInfo.name.toLowerCase().contains("gmail"))
                best = info;
        if (best != null)
            emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
        mContext.startActivity(emailIntent);
    }

    /**
     * Asks the server to unmatch from the matched group's id, so mMatch.matchedGroup must be set.
     * On success it records an "Unmatch" tracking event and closes the chat; on failure it only
     * logs the status code.
     */
    private void unmatch() {
        APICall.unmatch(mContext, new SimpleResponseListener() {
            @Override
            public void onRequestSucceeded(Pair<Integer, String> response) {
                Tracker.getInstance(mContext).track("Unmatch");
                finish();
            }

            @Override
            public void onRequestFailed(Pair<Integer, String> response) {
                Log.d("Unmatch", "Fail : " + String.valueOf(response.first));
            }
        }, mMatch.matchedGroup.id);
    }

    /**
     * Loads the user's current group from local storage and continues with it.
     */
    private void setup() {
        setup(GreenDao.loadCurrentGroup());
    }

    private void setup(Group currentGroup) {
        // A missing group, or one with no members, is first fetched from the server by
        // SettingsManager's current group id. The fetched group is processed, stored and passed
        // back into this method, while a non-200 reply or a failed request ends the screen. Only a
        // group with members gets past this check.
        if (currentGroup == null || currentGroup.members.size() == 0) {
            APICall.getGroup(mContext, new ResponseListener<Group>() {
                @Override
                public Pair convert(Pair<Integer, String> response) {
                    if (response.first == HttpURLConnection.HTTP_OK) {
                        return new Pair<>(response.first, new Gson().fromJson(response.second, Group.class));
                    } else {
                        return new Pair<>(response.first, null);
                    }
                }

                @Override
                public void onRequestSucceeded(Pair<Integer, Group> response) {
                    if (response.second == null) {
                        handleError();
                    } else {
                        GreenDao.processGroup(response.second);
                        DatabaseHelper.getInstance(mContext).insertGroup(response.second);
                        setup(response.second);
                    }
                }

                @Override
                public void onRequestFailed(Pair response) {
                    handleError();
                }
            }, SettingsManager.getInstance().getCurrentGroup(), "", false);
            return;
        }

        // The menu may already exist by now. If it does, the settings item is shown only for
        // matches whose type is null or "group_match".
        if (menu != null) {
            menu.findItem(R.id.action_next).setVisible(mMatch.type == null || mMatch.type.equalsIgnoreCase("group_match"));
        }

        // A latest message with no value means the chat has nothing to show yet, so the empty-chat
        // panel appears at once.
        if (mMatch.latestMessage != null) {
            if (mMatch.latestMessage.value == null) {
                showNoMessagesLayout();
            }
        }

        // The title prefers the matched party's title and falls back to the matched group's title.
        if (mMatch.getPartyForMatchedGroup() != null) {
            title.setText(mMatch.getPartyForMatchedGroup().getTitle());
        } else if (mMatch.matchedGroup != null) {
            title.setText(mMatch.matchedGroup.getGroupTitle());
        }
        title.setOnClickListener(this);

        // The adapter is built before the history request, because both the history callback and
        // the live subscription add messages through it.
        mAdapter = new MessagesAdapter(this, this, currentGroup, mMatch);

        // The first load asks for the newest messages, in descending order.
        setupMessages("0.0", "0.0", "desc", fetchLimit);
        pubnub = new Pubnub("YOUR_PUBNUB_PUBLISH_KEY",
                "YOUR_PUBNUB_SUBSCRIBE_KEY", true);

        // The device UUID identifies this client to PubNub, and publish sends the same value as
        // device_id.
        pubnub.setUUID(DeviceUUID.getInstance(this).getDeviceUUID());

        // Registered only here, which is why onDestroy guards its unregister.
        registerReceiver(reconnectionHandler, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The spinner header is added before setAdapter. It is the header that shifts onItemClick
        // positions by one.
        mListView.addHeaderView(spinner);
        spinner.setVisibility(View.VISIBLE);
        mListView.setAdapter(mAdapter);
        subscribe();
    }

    /**
     * Tells the user there is nothing to show and closes the screen. Every route that cannot
     * resolve the match or the group ends here.
     */
    private void handleError() {
        Toast.makeText(this, R.string.nothing_here, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Fetches the group's chatrooms and keeps the first whose chat_channel contains channelId; for
     * example, the id "abc" matches "chatroom_abc". convert returns an empty list when nothing
     * matches and null when the JSON cannot be parsed. The matched group id comes from the extra,
     * or from the match relative to groupId. That group is then read from GreenDao, or fetched
     * through retrieveGroup.
     */
    private void retrieveMatch(final String groupId, final String channelId, final String matchedGroupId) {
        APICall.getMatches(mContext, new ParserResponseListener<Match>() {
            @Override
            protected ArrayList<Match> convert(String response) {
                try {
                    JSONObject responseJSON = new JSONObject(response);
                    JSONArray matches = responseJSON.getJSONArray("chatrooms");
                    ArrayList<Match> list = new ArrayList<>();
                    for (int i = 0; i < matches.length(); i++) {
                        if (matches.getJSONObject(i).getString("chat_channel").contains(channelId)) {
                            Match match = new Gson().fromJson(matches.getJSONObject(i).toString(), Match.class);
                            list.add(match);
                            return list;
                        }
                    }
                    return list;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onRequestSucceeded(Pair<Integer, ArrayList<Match>> response) {
                if (response.second.size() == 0) {
                    handleError();
                } else {
                    mMatch = response.second.get(0);
                    String matchId = matchedGroupId;
                    if (matchId == null) {
                        matchId = mMatch.getMatchedGroupId(groupId);
                    }
                    Group matchedGroup = GreenDao.loadGroup(matchId);
                    if (matchedGroup == null) {
                        retrieveGroup(mMatch, matchId);
                    } else {
                        mMatch.matchedGroup = matchedGroup;
                        setup();
                    }
                }
            }

            @Override
            public void onRequestFailed(Pair<Integer, ArrayList<Match>> response) {
                handleError();
            }
        }, groupId, false);
    }

    /**
     * Fetches the matched group by id. On success it stores the group in the database, attaches it
     * to match and continues with setup().
     */
    private void retrieveGroup(final Match match, String matchedGroupId) {
        APICall.getGroup(mContext, new ResponseListener<Group>() {
            @Override
            public Pair convert(Pair<Integer, String> response) {
                // A non-200 response carries no group.
                return new Pair<>(response.first, response.first == HttpURLConnection.HTTP_OK ? new Gson().fromJson(response.second, Group.class) : null);
            }

            @Override
            public void onRequestSucceeded(Pair<Integer, Group> response) {
                // setup() runs only after a 200 response; any other reply, like a failed request,
                // ends the screen.
                if (response.second != null) {
                    DatabaseHelper.getInstance(mContext).insertGroup(response.second);
                    match.matchedGroup = response.second;
                    setup();
                } else {
                    handleError();
                }
            }

            @Override
            public void onRequestFailed(Pair response) {
                handleError();
            }
        }, matchedGroupId, "", false);
    }

    @Override
    public void onBackPressed() {

        if (mAdapter != null && mAdapter.getCount() > 0 && mMatch != null) {
            mMatch.latestMessage = mAdapter.getItem(mAdapter.getCount() - 1);
        }

        if (mMatch != null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("parcelable", (Parcelable) mMatch);
            setResult(Activity.RESULT_OK, resultIntent);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
        super.onBackPressed();
    }

    /**
     * Opens the camera screen, passing the current match as a parcel.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(this, CameraActivity.class);
        takePictureIntent.putExtra("parcelable", (Parcelable) mMatch);
        startActivity(takePictureIntent);
    }

    /**
     * Replaces the camera button's image with the camera drawable scaled to a square. Each side
     * equals the button's current width. The button must already be laid out, because
     * createScaledBitmap throws on a width of zero.
     */
    public void scaleCamera() {
        mTakeImageButton = (ImageView) findViewById(R.id.takeImage);

        Bitmap bitMap = BitmapFactory.decodeResource(getResources(), R.drawable.camera);
        int width = bitMap.getWidth();
        int height = bitMap.getHeight();
        int iv_width = mTakeImageButton.getWidth();
        int iv_height = mTakeImageButton.getHeight();
        int new_width = iv_width;
        int new_height = new_width * 1;
        Log.d("dimesnions", new_height + ":" + new_width);
        Bitmap newbitMap = Bitmap.createScaledBitmap(bitMap, new_width, new_height, true);
        mTakeImageButton.setImageBitmap(newbitMap);
    }

}
