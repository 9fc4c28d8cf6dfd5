/*
 * Shares a captured photo or video with chosen chatrooms. onCreate uploads the file named in the
 * intent: a JPEG path under "output", otherwise a video path under "url". The upload's convert
 * callback builds pendingMessage from the server response. Meanwhile the screen lists the matches
 * cached in MatchesAdapter, with the internal chatroom as a header, and toggles taps into
 * shareWith. The share button, hidden until the upload succeeds, calls publish(), which needs
 * pendingMessage already built. publish() adds the selected chatrooms and sends one message over
 * PubNub, then finishes with RESULT_OK.
 */
package com.privelia.android.photos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.privelia.android.BaseActivity;
import com.privelia.android.R;
import com.privelia.android.model.Match;
import com.privelia.android.model.UploadReponse;
import com.privelia.android.utils.ConnectionManager;
import com.privelia.android.utils.DeviceUUID;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.Tracker;
import com.privelia.android.utils.adapters.MatchesAdapter;
import com.privelia.android.utils.adapters.ShareAdapter;
import com.privelia.android.utils.listeners.ParserResponseListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Uploads a photo or video and shares it with the selected chatrooms.

public class SharePhotoActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Match passed in as the "parcelable" extra; setup() preselects it when it is in matches or
     * equals the internal chatroom.
     */
    public Match mMatch;
    /**
     * The internal chatroom shown as the list header; publish() always sends to its message
     * channel, whether or not it is selected.
     */
    public Match mMatchInternal;
    /**
     * Same list object as MatchesAdapter.matches, so list positions index into it and selected
     * flags set here stay on its elements until cleanup().
     */
    private ArrayList<Match> matches;

    /**
     * Chosen recipients, kept aligned with each Match.selected by addRemove; a non-empty list
     * shows the share bar.
     */
    private List<Match> shareWith = new ArrayList<>();
    private ShareAdapter mAdapter;

    private ListView mListView;

    private ImageButton mShareButton;
    private RelativeLayout mShareView;
    private ProgressBar mShareProgress;
    private View mInternalView;

    private Pubnub pubnub;
    /**
     * Stays null until the upload response is parsed in convert; publish() then adds "sequence"
     * and "chatrooms" to it.
     */
    private JSONObject pendingMessage;


    /**
     * One entry, at a random index from 0 to 8, is appended to the message's value text.
     */
    private ArrayList<String> postFix = new ArrayList<String>() {
        {
            add("\ud83d\udcf7");
            add("\ud83c\udf89");
            add("\ud83d\udd25");
            add("\ud83c\udf1f");
            add("\ud83c\udf88");
            add("\ud83d\udca5");
            add("\ud83d\udc7b");
            add("\ud83d\udc40");
            add("\ud83d\ude4c");
        }
    };

    /**
     * Either "image/jpeg" or "video/mp4", set in onCreate from the "type" extra.
     */
    String type;
    /**
     * Video path from the "url" extra; uploadVideo deletes this file when isSaved is false.
     */
    String outputFile;
    TextView sendText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_photo);
        setSupportActionBar((Toolbar) findViewById(R.id.edit_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mListView = (ListView) findViewById(R.id.share_matches_list);
        mShareButton = (ImageButton) findViewById(R.id.share_button);
        mShareView = (RelativeLayout) findViewById(R.id.share_view);
        mShareProgress = (ProgressBar) findViewById(R.id.share_button_load_indicator);
        mInternalView = findViewById(R.id.internal_group_view);
        sendText = (TextView)findViewById(R.id.send_label);
        mShareProgress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        Bundle extras = getIntent().getExtras();
        // Only an exact "image/jpeg" takes the photo branch; any other type value is handled as a
        // video.
        if (extras.getString("type", null).equals("image/jpeg")) {
            type = "image/jpeg";

            String imagePath = extras.getString("output");
            // An empty output path means there is nothing to upload, so the user is told and the
            // screen closes before any upload.
            if (imagePath.equalsIgnoreCase("")) {
                Toast.makeText(SharePhotoActivity.this, R.string.loading_failed_message, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            isSaved = getIntent().getBooleanExtra("save", false);

            // convert later saves this scaled bitmap in ImageLoader's disk cache under the URL the
            // server returns.
            Bitmap scaledBitmap = resizeImage(imagePath);

            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, blob);
            byte[] data = blob.toByteArray();

            uploadImage(imagePath, scaledBitmap, data);
        } else {
            type = "video/mp4";
            try {
                outputFile = getIntent().getStringExtra("url");
                isSaved = getIntent().getBooleanExtra("save", false);
                Log.d("File", isSaved + "");

                File file = new File(outputFile);
                sendText.setText("Send Video");
                uploadVideo(outputFile);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        mMatch = extras.getParcelable("parcelable");
        mMatchInternal = MatchesAdapter.internalChatroom;
        matches = MatchesAdapter.matches;

        // Both values come from static fields on MatchesAdapter; if the match list was never
        // loaded there, the screen shows an error and closes.
        if (matches == null) {
            Toast.makeText(SharePhotoActivity.this, R.string.loading_matches_failed_message, Toast.LENGTH_LONG).show();
            finish();
            return;
        } else {

            mAdapter = new ShareAdapter(this, matches);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this);
            mShareButton.setOnClickListener(this);
            mInternalView.setOnClickListener(this);

            // The header row is bound to the internal chatroom; its clicks reach onClick's else
            // branch.
            mAdapter.setHeaderView(mInternalView, mMatchInternal);
            final Handler handler = new Handler();
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    setup();
                }
            };

            // setup() runs from the main thread's message queue after onCreate returns, not
            // inline.
            handler.postDelayed(r, 0);

        }


    }

    /**
     * Preselects mMatch. If it is in matches (by Match.equals), its row is toggled and scrolled
     * into view. If it equals the internal chatroom, the header's checkbox is toggled. Otherwise
     * nothing is selected and the list starts at the top.
     */
    private void setup() {
        if (mMatch != null && matches.contains(mMatch)) {
            int position = matches.indexOf(mMatch);
            View itemView = mAdapter.getView(position, null, mListView);
            ImageView shareButton = (ImageView) itemView.findViewById(R.id.share_check_box);

            mListView.setSelection(position);

            addRemove(matches.get(position), shareButton);
        } else if (mMatch != null && mMatch.equals(mMatchInternal)) {
            ImageView shareButton = (ImageView) mInternalView.findViewById(R.id.share_check_box);

            addRemove(mMatchInternal, shareButton);
            mListView.setSelection(0);
        } else {
            mListView.setSelection(0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Reuses the edit menu but hides its next action, because sending goes through the share
        // button.
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        MenuItem next = menu.findItem(R.id.action_next);
        next.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        switch (item.getItemId()) {
            // Finishes without calling setResult, so the caller gets the default RESULT_CANCELED
            // and CameraActivity stays open.
            case android.R.id.home:
                SharePhotoActivity.this.finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position indexes straight into matches.
        ImageView shareButton = (ImageView) view.findViewById(R.id.share_check_box);

        addRemove(matches.get(position), shareButton);
    }

    /**
     * Flips a match in or out of shareWith and inverts its selected flag; all toggles go through
     * here so both stay aligned. Two taps on one row add then remove it, leaving selected false
     * and, if nothing else is chosen, hiding the share bar. Only "group_internal" matches get
     * their icon swapped here; other rows depend on notifyDataSetChanged to show their state.
     */
    private void addRemove(Match match, ImageView shareButton) {
        if (shareWith.contains(match)) {
            shareWith.remove(match);
        } else {
            shareWith.add(match);
        }

        //Toggle the selected for the match
        match.selected = !match.selected;

        //Decide if share holder is visible or not based on the list
        mShareView.setVisibility(shareWith.size() > 0 ? View.VISIBLE : View.GONE);

        if (match.type.equalsIgnoreCase("group_internal")) {
            shareButton.setImageDrawable(getResources().getDrawable(
                    match.selected ? R.drawable.share_internal_toggled : R.drawable.share_internal_untoggled));
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reads only the dimensions first, then decodes with sample size width / 1080 using integer
     * division. For example, 4032 px wide gives 3; any width under 2160 gives 0 or 1, clamped to 1
     * for no subsampling. Height is not considered.
     */
    private Bitmap resizeImage(String path) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bmOptions);

        int targetW = 1080;
        int photoW = bmOptions.outWidth;
        int scaleFactor = Math.max(photoW / targetW, 1);

        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        return BitmapFactory.decodeFile(path, bmOptions);
    }

    /**
     * Builds one entry per shareWith match: its party id for the current group, its channel hash
     * and a fresh random UUID. That array and sequence 0 go into pendingMessage, and the whole
     * object is published once to the internal chatroom's message channel rather than to each
     * chatroom. Needs pendingMessage and mMatchInternal to be non-null.
     */
    private void publish() throws JSONException {
        pubnub = new Pubnub("YOUR_PUBNUB_PUBLISH_KEY", "YOUR_PUBNUB_SUBSCRIBE_KEY", true);
        pubnub.setUUID(DeviceUUID.getInstance(this).getDeviceUUID());

        JSONArray shareToChatrooms = new JSONArray();
        String currentGroupId = SettingsManager.getInstance().getCurrentGroup();

        for (Match match : shareWith) {

            JSONObject chatroomReceived = new JSONObject();

            chatroomReceived.put("party_id", match.getGroupPartyId(currentGroupId));
            chatroomReceived.put("chatroom", match.getChannelHash());
            chatroomReceived.put("id", UUID.randomUUID().toString());

            shareToChatrooms.put(chatroomReceived);
        }

        // JSONObject.put replaces existing keys, so pressing share again after a failed publish
        // rebuilds these two fields from the current selection.
        pendingMessage.put("sequence", 0);
        pendingMessage.put("chatrooms", shareToChatrooms);

        pubnub.publish(mMatchInternal.getMessageChannel(), pendingMessage, new Callback() {
            @Override
            public void successCallback(String channel, Object message) {

                JSONObject options = new JSONObject();

                try {
                    String user = pendingMessage.getString("user_id");

                    options.put("user", user);
                    // True when shareWith is at least as large as matches. Selecting the internal
                    // header also counts, so 4 of 5 matches plus the header gives true.
                    options.put("sent_to_all", shareWith.size() >= matches.size());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Tracker.getInstance(SharePhotoActivity.this).track("Shared photo", options);

                // Resets selected on the shared Match objects before leaving, then RESULT_OK lets
                // CameraActivity, which forwards the result and finishes on RESULT_OK, close as
                // well.
                cleanup();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void errorCallback(String channel, PubnubError error) {
                // The screen stays open with pendingMessage intact, so the user can press share
                // again.
                Toast.makeText(SharePhotoActivity.this, R.string.loading_failed_message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * From the "save" extra; when false, the local media file is deleted after the upload response
     * is parsed or the upload fails.
     */
    boolean isSaved = false;

    /**
     * Shows progress and hides the share button, then uploads the file at imagePath for the
     * current group as image/jpeg to "/private/chat/upload". convert parses the response with
     * Gson, caches the bitmap, builds pendingMessage and returns null, so the message lives in the
     * field rather than the returned list.
     */
    private void uploadImage(final String imagePath, final Bitmap bitmap, byte[] data) {

        mShareProgress.setVisibility(View.VISIBLE);
        mShareButton.setVisibility(View.GONE);

        final String caption = getIntent().getStringExtra("caption");
        final String position = getIntent().getStringExtra("position");

        ConnectionManager.getInstance().uploadData(this, new ParserResponseListener<UploadReponse>() {
            @Override
            protected ArrayList<UploadReponse> convert(String json) {

                Gson gson = new Gson();
                UploadReponse response = gson.fromJson(json, UploadReponse.class);

                try {
                    ImageLoader.getInstance().getDiskCache().save(response.url, bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                pendingMessage = new JSONObject();

                try {
                    JSONObject options = new JSONObject();
                    options.put("id", response.id);
                    options.put("url", response.url);
                    options.put("preview", "");
                    options.put("caption", caption);
                    // The "position" extra is parsed as a float and truncated toward zero, for
                    // example "412.8" becomes 412.
                    options.put("caption_y", (int) Float.parseFloat(position));
                    options.put("ttl", SettingsManager.getInstance().getMediaTTL());
                    // Photos always get a view time of 3; videos use the "time" extra instead.
                    options.put("view_time", 3);
                    options.put("content_type", "image/jpeg");

                    JSONArray array = new JSONArray();
                    array.put(options);

                    JSONObject sender = new JSONObject();
                    String user = SettingsManager.getInstance().getCurrentUserFacebookId();
                    sender.put("user", user);

                    pendingMessage.put("action", "msg_multicast");
                    pendingMessage.put("id", UUID.randomUUID().toString());
                    pendingMessage.put("data", sender);
                    pendingMessage.put("user_id", SettingsManager.getInstance().getCurrentUserServerId());
                    pendingMessage.put("value", "Shared a photo! " + postFix.get(new Random().nextInt(postFix.size())));
                    pendingMessage.put("device_id", DeviceUUID.getInstance(SharePhotoActivity.this).getDeviceUUID().toString());
                    pendingMessage.put("media", array);

                } catch (Exception e) {

                }

                // Runs inside convert, right after the response is parsed and before the user
                // presses share.
                if (!isSaved) {
                    new File(imagePath).delete();
                }

                return null;
            }

            @Override
            public void onRequestSucceeded(Pair<Integer, ArrayList<UploadReponse>> response) {
                // Only the success callback brings the share button back, so publish() is
                // reachable once the upload has returned.
                mShareProgress.setVisibility(View.GONE);
                mShareButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRequestFailed(Pair<Integer, ArrayList<UploadReponse>> response) {
                Toast.makeText(SharePhotoActivity.this, R.string.loading_failed_message, Toast.LENGTH_LONG).show();

                if (!isSaved) {
                    new File(imagePath).delete();
                }
            }
        }, imagePath, SettingsManager.getInstance().getCurrentGroup(), "image/jpeg", "/private/chat/upload");
    }

    /**
     * Follows the same flow as uploadImage with content type video/mp4 and no bitmap cache.
     * Caption, position and view time are read from the intent inside convert. The parameter is
     * the file uploaded, while deletion uses outputFile, which onCreate set from the same "url"
     * extra.
     */
    private void uploadVideo(final String imagePath) {

        mShareProgress.setVisibility(View.VISIBLE);
        mShareButton.setVisibility(View.GONE);

        ConnectionManager.getInstance().uploadData(this, new ParserResponseListener<UploadReponse>() {
            @Override
            protected ArrayList<UploadReponse> convert(String json) {

                Gson gson = new Gson();
                UploadReponse response = gson.fromJson(json, UploadReponse.class);

                pendingMessage = new JSONObject();

                try {
                    JSONObject options = new JSONObject();
                    options.put("id", response.id);
                    options.put("url", response.url);
                    options.put("preview", "");
                    options.put("caption", getIntent().getStringExtra("caption").toString());
                    options.put("caption_y", (int) Float.parseFloat(getIntent().getStringExtra("position").toString()));
                    options.put("ttl", SettingsManager.getInstance().getMediaTTL());
                    // Unlike photos, the view time here is the "time" extra stored as a string.
                    options.put("view_time", getIntent().getStringExtra("time").toString());
                    options.put("content_type", "video/mp4");

                    JSONArray array = new JSONArray();
                    array.put(options);

                    JSONObject sender = new JSONObject();
                    String user = SettingsManager.getInstance().getCurrentUserFacebookId();
                    sender.put("user", user);

                    pendingMessage.put("action", "msg_multicast");
                    pendingMessage.put("id", UUID.randomUUID().toString());
                    pendingMessage.put("data", sender);
                    pendingMessage.put("user_id", SettingsManager.getInstance().getCurrentUserServerId());
                    pendingMessage.put("value", "Shared a Video! " + postFix.get(new Random().nextInt(postFix.size())));
                    pendingMessage.put("device_id", DeviceUUID.getInstance(SharePhotoActivity.this).getDeviceUUID().toString());
                    pendingMessage.put("media", array);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!isSaved) {
                    new File(outputFile).delete();
                }

                return null;
            }

            @Override
            public void onRequestSucceeded(Pair<Integer, ArrayList<UploadReponse>> response) {

                Log.d("myrequest-d", response.second + " " + response.first);
                mShareProgress.setVisibility(View.GONE);
                mShareButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRequestFailed(Pair<Integer, ArrayList<UploadReponse>> response) {
                Log.d("myrequest", response.second + " " + response.first);
                Toast.makeText(SharePhotoActivity.this, R.string.loading_failed_message, Toast.LENGTH_LONG).show();

                if (!isSaved) {
                    new File(outputFile).delete();
                }
            }
        }, imagePath, SettingsManager.getInstance().getCurrentGroup(), "video/mp4", "/private/chat/upload");
    }

    @Override
    public void onClick(View v) {

        // Only mShareButton and mInternalView are registered with this listener, so any other
        // click is the internal header toggling the internal chatroom.
        if (v.getId() == R.id.share_button) {
            try {
                //share to chatrooms
                publish();
            } catch (JSONException e) {
                // A JSONException while building the recipients leaves the screen open with an
                // error toast.
                Toast.makeText(SharePhotoActivity.this, R.string.loading_failed_message, Toast.LENGTH_LONG).show();
            }
        } else {
            ImageView shareButton = (ImageView) mInternalView.findViewById(R.id.share_check_box);
            addRemove(mMatchInternal, shareButton);
        }
    }

    /**
     * Clears selected on every chosen match and on the internal chatroom; shareWith itself is not
     * emptied. It runs after a successful publish and again in onDestroy, so the flags on the
     * shared Match objects are reset however the screen closes.
     */
    private void cleanup() {
        for (Match match : shareWith) {
            match.selected = false;
        }

        if (mMatchInternal != null) {
            mMatchInternal.selected = false;
        }
    }

    @Override
    public void onDestroy() {
        cleanup();
        super.onDestroy();
    }
}
