package com.privelia.android.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.privelia.android.AppTestCase;
import com.privelia.android.ChooseGroupActivity;
import com.privelia.android.R;
import com.privelia.android.fragments.home.MatchesFragment;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.model.Match;
import com.privelia.android.model.Party;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.adapters.MatchesAdapter;
import com.privelia.android.utils.listeners.OnFragmentInteractionListener;
import com.privelia.android.utils.listeners.SimpleResponseListener;
import com.privelia.android.video.PlayandExport;
import com.privelia.android.video2.ImageProcessActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** Photo and video stories: taken, filtered, captioned, shared into chats and watched. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoriesTest extends AppTestCase {

    /** The Messages tab on its own (MatchesFragment, which NewMainActivity's tabs host). */
    public static class MessagesTab extends FragmentActivity implements OnFragmentInteractionListener {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout tab = new FrameLayout(this);
            tab.setId(R.id.container);
            setContentView(tab);
            getSupportFragmentManager().beginTransaction().add(R.id.container, new MatchesFragment()).commitNow();
        }

        @Override
        public void onFragmentInteraction(int fragmentVisit, Bundle data) {
        }
    }

    private static String call(Consumer<SimpleResponseListener> request) throws Exception {
        AtomicReference<String> reply = new AtomicReference<>();
        request.accept(new SimpleResponseListener() {
            @Override
            public void onRequestSucceeded(Pair<Integer, String> response) {
                reply.set(response.second);
            }

            @Override
            public void onRequestFailed(Pair<Integer, String> response) {
                reply.set("failed " + response.first);
            }
        });
        await(() -> reply.get() != null);
        return reply.get();
    }

    /**
     * Stina makes a group with Tove in Stockholm, chooses it in the drawer and likes Harbour
     * Sailors, which likes back: the Messages tab then shows that match and the group's own chat.
     */
    private static MessagesTab storyTellers(String token) throws Exception {
        Activity chooser = signIn(token);
        Activity first = chooser;
        if (token.equals("token-stina")) {
            JSONObject tove = new JSONObject().put("fb_id", "100041").put("fb_first_name", "Tove").put("fb_last_name", "Lund");
            JSONObject group = new JSONObject().put("title", "Story Tellers").put("type", "female").put("location", "Stockholm")
                    .put("latitude", "59.33").put("longitude", "18.07").put("users", new JSONArray().put(tove));
            call(l -> APICall.createGroup(first, l, group));
            chooser = Robolectric.buildActivity(ChooseGroupActivity.class).setup().get();
        }
        ListView groups = chooser.findViewById(R.id.drawer_list);
        await(() -> groups.getCount() > 1);
        shadowOf(groups).performItemClick(groups.getCount() - 2);
        Activity picked = chooser;
        await(() -> shadowOf(picked).peekNextStartedActivity() != null);
        if (token.equals("token-stina")) {
            String groupId = SettingsManager.getInstance().getCurrentGroup();
            call(l -> APICall.scoredBrowse(picked, l, false, groupId, "", "18.07", "59.33"));
            JSONArray nearby = new JSONObject(call(l -> APICall.scoredBrowse(picked, l, false, groupId, "", "18.07", "59.33")))
                    .getJSONArray("groups");
            for (int i = 0; i < nearby.length(); i++) {
                if (nearby.getJSONObject(i).getString("title").equals("Harbour Sailors")) {
                    String harbour = nearby.getJSONObject(i).getString("id");
                    assertTrue(call(l -> APICall.like(picked, l, true, harbour)).contains("match"));
                }
            }
        }
        MessagesTab tab = Robolectric.buildActivity(MessagesTab.class).setup().get();
        await(() -> MatchesAdapter.internalChatroom != null && MatchesAdapter.matches.size() > 0);
        return tab;
    }

    /** A horizontal or vertical swipe, or a tap when both are 0. */
    private static void swipe(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200 + dx / 2, 300 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200 + dx, 300 + dy, 0));
    }

    /** Forgets the screens started so far, so that next() brings up the one started after this. */
    private static void drain(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    private static boolean sepia(Bitmap bitmap) {
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.red(pixel) > Color.green(pixel) && Color.green(pixel) > Color.blue(pixel);
    }

    /** The one media item of the newest message in a chat, as the chat's media list gives it. */
    private static JSONObject sharedMedia(Activity activity, Match chat) throws Exception {
        JSONArray messages = new JSONObject(call(l -> APICall.getChatroomMedia(activity, l, chat.getChannelHash())))
                .getJSONArray("messages");
        return messages.getJSONObject(messages.length() - 1).getJSONArray("media").getJSONObject(0);
    }

    @Test
    public void aPhotoIsTakenFilteredCaptionedSharedIntoTwoChatsAndWatched() throws Exception {
        MessagesTab stina = storyTellers("token-stina");
        Match harbour = MatchesAdapter.matches.get(0), internal = MatchesAdapter.internalChatroom;
        Intent fromChat = new Intent(stina, CameraActivity.class).putExtra("parcelable", (Parcelable) harbour);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, fromChat).setup().get();
        camera.findViewById(R.id.camera_photo_button).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        String path = ((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        Bitmap photo = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(path)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        drain(camera);
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        ImageProcessActivity edit = (ImageProcessActivity) next(camera);
        assertTrue(camera.isFinishing());

        ImageView image = edit.findViewById(R.id.pimage);
        for (int i = 0; i < 3; i++) {
            swipe(image, 300, 0);
        }
        await(() -> edit.currentBitmap != null && sepia(edit.currentBitmap));
        swipe(image, 0, 0);
        EditText caption = edit.findViewById(R.id.captionTextView23);
        caption.setText("Sunset at the quay");
        edit.findViewById(R.id.saveimage).performClick();
        drain(edit);
        edit.findViewById(R.id.button_next22).performClick();
        SharePhotoActivity share = (SharePhotoActivity) next(edit);
        await(() -> harbour.selected);
        share.findViewById(R.id.internal_group_view).performClick();
        View send = share.findViewById(R.id.share_button);
        await(() -> send.isShown());
        send.performClick();
        await(share::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        assertTrue(new File(path).exists());

        for (Match chat : new Match[] {harbour, internal}) {
            JSONObject media = sharedMedia(share, chat);
            assertEquals("Sunset at the quay", media.getString("caption"));
            assertEquals((int) caption.getY(), media.getInt("caption_y"));
            assertEquals(3, media.getInt("view_time"));
            try (InputStream in = new URL(media.getString("url")).openStream()) {
                assertTrue(sepia(BitmapFactory.decodeStream(in)));
            }
        }

        drain(share);
        SettingsManager.getInstance().clear();
        MessagesTab tove = storyTellers("token-tove");
        Party party = MatchesAdapter.internalChatroom.getPartyForMatchedGroup();
        await(() -> party.messages != null);
        drain(tove);
        tove.findViewById(R.id.internal_group_chat).findViewById(R.id.story_indicator).performClick();
        ViewPhotosActivity watch = (ViewPhotosActivity) next(tove);
        TextView shownCaption = watch.findViewById(R.id.captionTextView);
        assertEquals("Sunset at the quay", shownCaption.getText().toString());
        assertEquals((int) caption.getY(), ((RelativeLayout.LayoutParams) shownCaption.getLayoutParams()).topMargin);
        assertEquals("3", ((TextView) watch.findViewById(R.id.textView)).getText().toString());
        ImageView shown = watch.findViewById(R.id.imageView);
        await(() -> shown.getDrawable() != null);
        swipe(shown, 0, 300);
        assertTrue(watch.isFinishing());
        assertTrue(DatabaseHelper.getInstance(watch).getMessages(party, true).isEmpty());
    }

    @Test
    public void aVideoIsRecordedFromTheMessagesTabCaptionedSharedAndPlayedThroughTheCache() throws Exception {
        MessagesTab stina = storyTellers("token-stina");
        Match harbour = MatchesAdapter.matches.get(0);
        drain(stina);
        stina.findViewById(R.id.match_camera_botton).performClick();
        CameraActivity camera = (CameraActivity) next(stina);
        camera.findViewById(R.id.camera_video_button).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        File video = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (InputStream in = camera.getResources().openRawResource(R.raw.heaps_intro)) {
            Files.copy(in, video.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        long size = video.length();
        drain(camera);
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        PlayandExport preview = (PlayandExport) next(camera);

        swipe(preview.findViewById(R.id.VideoView), 0, 0);
        ((EditText) preview.findViewById(R.id.captionTextView)).setText("Quay at night");
        drain(preview);
        preview.findViewById(R.id.button_next1).performClick();
        SharePhotoActivity share = (SharePhotoActivity) next(preview);
        shadowOf(share.<ListView>findViewById(R.id.share_matches_list)).performItemClick(0);
        share.findViewById(R.id.internal_group_view).performClick();
        View send = share.findViewById(R.id.share_button);
        await(() -> send.isShown());
        send.performClick();
        await(share::isFinishing);
        assertFalse(video.exists());
        JSONObject media = sharedMedia(share, harbour);
        assertEquals("video/mp4", media.getString("content_type"));
        assertEquals(1, media.getInt("view_time"));
        try (InputStream in = new URL(media.getString("url")).openStream()) {
            assertEquals(size, in.readAllBytes().length);
        }

        MessagesTab again = Robolectric.buildActivity(MessagesTab.class).setup().get();
        Party party = MatchesAdapter.internalChatroom.getPartyForMatchedGroup();
        await(() -> party.messages != null);
        drain(again);
        again.findViewById(R.id.internal_group_chat).findViewById(R.id.story_indicator).performClick();
        ViewPhotosActivity watch = (ViewPhotosActivity) next(again);
        ShadowVideoView player = shadowOf(watch.<VideoView>findViewById(R.id.VideoView));
        assertEquals(media.getString("url"), player.getVideoPath());
        assertEquals("Quay at night", ((TextView) watch.findViewById(R.id.captionTextView)).getText().toString());
        player.getOnPreparedListener().onPrepared(null);
        player.getOnCompletionListener().onCompletion(null);
        assertTrue(watch.isFinishing());
        assertTrue(DatabaseHelper.getInstance(watch).getMessages(party, true).isEmpty());
    }
}
