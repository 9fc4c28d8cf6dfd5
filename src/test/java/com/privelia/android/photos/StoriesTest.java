/*
 * Drives the story feature end to end: a user signs in, opens the Messages tab, takes or records
 * media through the camera screens, filters and captions it, shares it into chats, and a group
 * member then watches it in the story viewer. Helpers chain screens through next() after drain()
 * empties the queue of started activities, await() waits for asynchronous results, and call()
 * gives a server reply as a string. Static MatchesAdapter state carries the chats between screens,
 * while SettingsManager holds the current tab. Smaller tests drive the viewer's countdown with the
 * main looper's clock and check back navigation in the camera.
 */
package com.privelia.android.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.privelia.android.AppTestCase;
import com.privelia.android.ChatroomActivity;
import com.privelia.android.ChooseGroupActivity;
import com.privelia.android.NewMainActivity;
import com.privelia.android.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.fragments.photos.ImageProcessingFragment;
import com.privelia.android.fragments.photos.NativeCameraFragment;
import com.privelia.android.model.Match;
import com.privelia.android.model.Media;
import com.privelia.android.model.Message;
import com.privelia.android.model.Party;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.adapters.MatchesAdapter;
import com.privelia.android.video.PlayandExport;
import com.privelia.android.video2.ImageProcessActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Photo and video stories: taken, filtered, captioned, shared into chats and watched. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoriesTest extends AppTestCase {

    /**
     * Signs in and chooses the group of this title in the drawer, which opens the main screen, here
     * on the Messages tab. Stina first makes the group, with Tove, and likes Harbour Sailors, which
     * likes back: the tab then lists that match below the group's own chat.
     */
    private static NewMainActivity messagesTab(String token, String title) throws Exception {
        Activity chooser = signIn(token);
        // Only Stina's sign-in creates the group, with Tove as its second member, so Tove's later
        // sign-in finds it already in her drawer.
        if (token.equals("token-stina")) {
            JSONObject tove = new JSONObject().put("fb_id", "100041").put("fb_first_name", "Tove").put("fb_last_name", "Lund");
            JSONObject group = new JSONObject().put("title", title).put("type", "female").put("location", "Stockholm")
                    .put("users", new JSONArray().put(tove));
            call(l -> APICall.createGroup(chooser, l, group));
            drain(chooser);
            // A freshly built chooser is needed so its drawer lists the group just made; like is
            // true so Stina also likes Harbour Sailors.
            return messagesTab(Robolectric.buildActivity(ChooseGroupActivity.class).setup().get(), title, true);
        }
        return messagesTab(chooser, title, false);
    }

    private static NewMainActivity messagesTab(Activity chooser, String title, boolean like) throws Exception {
        ListView groups = chooser.findViewById(R.id.drawer_list);
        // A one-element array lets the lambda passed to await record the matching row.
        int[] row = {-1};
        await(() -> {
            for (int i = 0; i < groups.getChildCount() - 1; i++) {
                if (((TextView) groups.getChildAt(i).findViewById(R.id.group_title)).getText().toString().equals(title)) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        // Clicking the row starts the main screen; the wait below holds until that start is
        // queued.
        groups.performItemClick(groups.getChildAt(row[0]), row[0], 0);
        await(() -> shadowOf(chooser).peekNextStartedActivity() != null);
        // With like false the list stays empty and the loop below does nothing.
        JSONArray nearby = new JSONArray();
        if (like) {
            nearby = new JSONObject(call(l -> APICall.onboard(chooser, l, false, "", ""))).getJSONArray("groups");
        }
        for (int i = 0; i < nearby.length(); i++) {
            if (nearby.getJSONObject(i).optString("title").equals("Harbour Sailors")) {
                String sailors = nearby.getJSONObject(i).getString("id");
                // Harbour Sailors likes back, so the reply to this like must report a match.
                assertTrue(call(l -> APICall.like(chooser, l, true, sailors)).contains("match"));
            }
        }
        // Set before next() builds the main screen, so it opens on the Messages tab, index 2.
        SettingsManager.getInstance().setCurrentTab(2);
        NewMainActivity main = (NewMainActivity) next(chooser);
        // Waits until the match list has rows, which callers read from index 0.
        await(() -> ((ListView) main.findViewById(R.id.matches_list)).getChildCount() > 0);
        return main;
    }

    /** A horizontal or vertical swipe, or a tap when both are 0. */
    private static void swipe(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // Down at (200, 300), a move halfway after 20 ms and the lift at the full offset after 40
        // ms; a horizontal swipe of 300 ends at x 500.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200 + dx / 2, 300 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200 + dx, 300 + dy, 0));
    }

    /** Forgets the screens started so far, so that next() brings up the one started after this. */
    private static void drain(Activity activity) {
        // getNextStartedActivity removes each started intent as it returns it, so the empty loop
        // runs until the queue is empty.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    private static boolean sepia(Bitmap bitmap) {
        // Only the center pixel is read, and red must exceed green, which must exceed blue; a
        // plain blue picture fails until a filter reorders the channels.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.red(pixel) > Color.green(pixel) && Color.green(pixel) > Color.blue(pixel);
    }

    /** The one media item of the newest message in a chat, as the chat's media list gives it. */
    private static JSONObject sharedMedia(Activity activity, Match chat) throws Exception {
        JSONArray messages = new JSONObject(call(l -> APICall.getChatroomMedia(activity, l, chat.getChannelHash())))
                .getJSONArray("messages");
        return messages.getJSONObject(messages.length() - 1).getJSONArray("media").getJSONObject(0);
    }

    private static final String PUBLIC = "https://backend.service.example/client/public/";

    private static Media media(String type, String url, int seconds) {
        // The last argument is how many seconds the viewer counts the item down, as the countdown
        // test relies on; the other values stay fixed.
        return new Media(url, type, "", "", 3600, seconds, 0, false);
    }

    /** The story viewer as a chat opens it, on one message for each of these media. */
    private static ActivityController<ViewPhotosActivity> watch(Media... media) {
        ArrayList<Message> messages = new ArrayList<>();
        for (Media m : media) {
            // A random id keeps each message distinct.
            Message message = new Message(UUID.randomUUID().toString(), "", "", 0, 0, false);
            message.media.add(m);
            messages.add(message);
        }
        Bundle args = new Bundle();
        args.putParcelableArrayList("messages", messages);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPhotosActivity.class).putExtra("bundle", args);
        // setup() creates, starts and resumes the viewer, so its countdown begins at once.
        return Robolectric.buildActivity(ViewPhotosActivity.class, intent).setup();
    }

    private static void seconds(int seconds) {
        // Advances the main looper's clock, running the tasks posted to fire within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void theStoryCountdownGoesOnAfterAPauseASkippedPictureAndAFailedOne() throws Exception {
        // Back after a short leave, the countdown runs out and the viewer closes.
        ActivityController<ViewPhotosActivity> left = watch(media("image/jpeg", PUBLIC + "image/s1", 3));
        // The countdown is 3 seconds; a pause and resume must neither reset nor stop it, so 4
        // seconds later it has run out.
        left.pause().resume();
        seconds(4);
        assertTrue(left.get().isFinishing());

        // A picture skipped before its end: the video after it plays on past that end.
        ViewPhotosActivity skipped = watch(media("image/jpeg", PUBLIC + "image/s2", 5), media("video/mp4", PUBLIC + "uploads/v2", 10)).get();
        seconds(1);
        // After 1 of the picture's 5 seconds, the tap skips on to the video.
        skipped.findViewById(R.id.imageView).performClick();
        shadowOf(skipped.<VideoView>findViewById(R.id.VideoView)).getOnPreparedListener().onPrepared(null);
        // 1 + 6 = 7 seconds is past the picture's 5-second end but inside the video's 10, so the
        // viewer must still be open.
        seconds(6);
        assertFalse(skipped.isFinishing());

        // The time runs out while the next picture still loads, and its load fails: the viewer
        // shows it and counts it down.
        ViewPhotosActivity failed;
        // Pausing the shared image loader holds the second picture's load while the first
        // picture's 1 second runs out; resuming in finally keeps it from staying paused for later
        // tests even if setup throws.
        ImageLoader.getInstance().pause();
        try {
            failed = watch(media("image/jpeg", PUBLIC + "image/s3", 1), media("image/jpeg", PUBLIC + "uploads/none", 2)).get();
            seconds(1);
        } finally {
            ImageLoader.getInstance().resume();
        }
        TextView countdown = failed.findViewById(R.id.textView);
        // The failed item still gets its own 2-second countdown; 3 seconds later the last item is
        // done and the viewer closes.
        await(() -> countdown.getText().toString().equals("2"));
        seconds(3);
        assertTrue(failed.isFinishing());
    }

    @Test
    public void backFromTheFilterStepReturnsToTheCamera() throws Exception {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The file handed over as output is a real 32 by 48 JPEG, written before the hand-off.
        File taken = new File(camera.getCacheDir(), "taken.jpg");
        Bitmap photo = Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(taken)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Bundle data = new Bundle();
        data.putString("output", taken.getPath());
        // The filter step is entered through the activity's fragment callback, with the taken
        // file's path under the output key.
        camera.onFragmentInteraction(19, data);
        // Idling the main looper runs the pending fragment transaction, so the container holds the
        // new fragment.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ImageProcessingFragment);

        // Back must pop the filter step and leave the camera open, not finish the activity.
        camera.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(camera.isFinishing());
        assertTrue(camera.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NativeCameraFragment);
    }

    @Test
    public void aPhotoIsTakenFilteredCaptionedSharedIntoTwoChatsAndWatched() throws Exception {
        NewMainActivity stina = messagesTab("token-stina", "Photo Tellers");
        // Both chats are kept before any screen changes, since a new main screen replaces the
        // adapter's static state, as the video test waits for.
        Match harbour = MatchesAdapter.matches.get(0), internal = MatchesAdapter.internalChatroom;
        ListView chats = stina.findViewById(R.id.matches_list);
        // Drained first so next() returns the chat the row click opens, not a screen started
        // earlier.
        drain(stina);
        chats.performItemClick(chats.getChildAt(0), 0, 0);
        ChatroomActivity chat = (ChatroomActivity) next(stina);
        drain(chat);
        chat.findViewById(R.id.takeImage).performClick();
        CameraActivity camera = (CameraActivity) next(chat);
        camera.findViewById(R.id.camera_photo_button).performClick();
        // The photo button starts a capture for a result; its EXTRA_OUTPUT Uri is where the
        // picture must be written.
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        String path = ((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        Bitmap photo = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        // A plain blue picture, so the sepia checks can pass only after the filter is applied.
        photo.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(path)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        drain(camera);
        // Delivers the capture result once the file is in place; the camera then starts the editor
        // and finishes itself.
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        ImageProcessActivity edit = (ImageProcessActivity) next(camera);
        assertTrue(camera.isFinishing());

        ImageView image = edit.findViewById(R.id.pimage);
        // Right to Sepia, round past the last filter to it again, then round past the first; each
        // swipe waits for its picture, as a user does, the first one too.
        await(() -> edit.currentBitmap != null && ((BitmapDrawable) image.getDrawable()).getBitmap() == edit.currentBitmap);
        for (int i = 0; i < 25; i++) {
            Drawable shown = image.getDrawable();
            // 14 swipes right, then 11 left: a net three steps right, wrapping round both ends as
            // the comment above says.
            swipe(image, i < 14 ? 300 : -300, 0);
            // Each swipe waits for a new drawable, so no swipe lands while the previous filter is
            // still being drawn.
            await(() -> image.getDrawable() != shown);
        }
        assertTrue(sepia(edit.currentBitmap) && sepia(((BitmapDrawable) image.getDrawable()).getBitmap()));
        // With each frame the editor logs the input's targets: the screen, the bitmap output and
        // the one selected filter.
        List<ShadowLog.LogItem> frames = ShadowLog.getLogsForTag("Imagep");
        assertTrue(frames.get(frames.size() - 1).msg.endsWith(" : 3"));
        swipe(image, 0, 0);
        EditText caption = edit.findViewById(R.id.captionTextView23);
        caption.setText("Sunset at the quay");
        // Drained after saving, so next() returns the share screen the next button starts.
        edit.findViewById(R.id.saveimage).performClick();
        drain(edit);
        edit.findViewById(R.id.button_next22).performClick();
        SharePhotoActivity share = (SharePhotoActivity) next(edit);
        // Waits until harbour is marked selected, so the send goes to it as well as to the group
        // chat clicked next.
        await(() -> harbour.selected);
        share.findViewById(R.id.internal_group_view).performClick();
        View send = share.findViewById(R.id.share_button);
        await(() -> send.isShown());
        send.performClick();
        await(share::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        // Unlike the recorded video, the photo's file is kept after sharing.
        assertTrue(new File(path).exists());

        // Both chats must carry the same caption, its height and a 3-second view time, and the
        // uploaded picture must itself be filtered.
        for (Match shared : new Match[] {harbour, internal}) {
            JSONObject media = sharedMedia(share, shared);
            assertEquals("Sunset at the quay", media.getString("caption"));
            // caption_y is the editor caption's Y cut to an int; the viewer later uses the same
            // value as its top margin.
            assertEquals((int) caption.getY(), media.getInt("caption_y"));
            assertEquals(3, media.getInt("view_time"));
            try (InputStream in = new URL(media.getString("url")).openStream()) {
                assertTrue(sepia(BitmapFactory.decodeStream(in)));
            }
        }

        drain(share);
        // Settings are cleared so Tove's session starts from none of Stina's stored values.
        SettingsManager.getInstance().clear();
        NewMainActivity tove = messagesTab("token-tove", "Photo Tellers");
        // The party comes from the internal chatroom loaded for Tove; its messages arrive
        // asynchronously, so the wait holds until the indicator has something to open.
        Party party = MatchesAdapter.internalChatroom.getPartyForMatchedGroup();
        await(() -> party.messages != null);
        drain(tove);
        tove.findViewById(R.id.internal_group_chat).findViewById(R.id.story_indicator).performClick();
        ViewPhotosActivity watch = (ViewPhotosActivity) next(tove);
        TextView shownCaption = watch.findViewById(R.id.captionTextView);
        assertEquals("Sunset at the quay", shownCaption.getText().toString());
        // The caption sits at the same height it had in the editor.
        assertEquals((int) caption.getY(), ((RelativeLayout.LayoutParams) shownCaption.getLayoutParams()).topMargin);
        // The countdown starts at the shared view time, 3.
        assertEquals("3", ((TextView) watch.findViewById(R.id.textView)).getText().toString());
        ImageView shown = watch.findViewById(R.id.imageView);
        await(() -> shown.getDrawable() != null);
        // A downward swipe of 300 closes the viewer, and the story is then stored as seen, so the
        // party has no unseen messages left.
        swipe(shown, 0, 300);
        assertTrue(watch.isFinishing());
        assertTrue(DatabaseHelper.getInstance(watch).getMessages(party, true).isEmpty());
    }

    @Test
    public void aVideoIsRecordedFromTheMessagesTabCaptionedSharedAndPlayedThroughTheCache() throws Exception {
        NewMainActivity stina = messagesTab("token-stina", "Video Tellers");
        Match harbour = MatchesAdapter.matches.get(0);
        drain(stina);
        // This time the camera opens from the Messages tab's own camera button, not from a chat.
        stina.findViewById(R.id.match_camera_botton).performClick();
        CameraActivity camera = (CameraActivity) next(stina);
        camera.findViewById(R.id.camera_video_button).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        File video = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // A bundled video resource is copied to the capture path, so there is a real MP4 to
        // upload.
        try (InputStream in = camera.getResources().openRawResource(R.raw.heaps_intro)) {
            Files.copy(in, video.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The shadow retriever reports 1000 ms for that file, and the shared view time below comes
        // out as 1 second.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // The size is kept to compare with the uploaded bytes, since the file is removed after
        // sharing.
        long size = video.length();
        drain(camera);
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        PlayandExport preview = (PlayandExport) next(camera);

        swipe(preview.findViewById(R.id.VideoView), 0, 0);
        ((EditText) preview.findViewById(R.id.captionTextView)).setText("Quay at night");
        drain(preview);
        preview.findViewById(R.id.button_next1).performClick();
        SharePhotoActivity share = (SharePhotoActivity) next(preview);
        // The first list row is picked by a click here, not by waiting for it to be marked as in
        // the photo test.
        shadowOf(share.<ListView>findViewById(R.id.share_matches_list)).performItemClick(0);
        share.findViewById(R.id.internal_group_view).performClick();
        View send = share.findViewById(R.id.share_button);
        await(() -> send.isShown());
        send.performClick();
        await(share::isFinishing);
        // After sharing, the recorded file is deleted.
        assertFalse(video.exists());
        JSONObject media = sharedMedia(share, harbour);
        assertEquals("video/mp4", media.getString("content_type"));
        assertEquals(1, media.getInt("view_time"));
        try (InputStream in = new URL(media.getString("url")).openStream()) {
            // The served file has the same length as the recording.
            assertEquals(size, in.readAllBytes().length);
        }

        Match before = MatchesAdapter.internalChatroom;
        // A new main screen reloads the chats; waiting until the static internalChatroom is
        // replaced makes the party read next come from that reload.
        NewMainActivity again = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        await(() -> MatchesAdapter.internalChatroom != before);
        Party party = MatchesAdapter.internalChatroom.getPartyForMatchedGroup();
        await(() -> party.messages != null);
        drain(again);
        again.findViewById(R.id.internal_group_chat).findViewById(R.id.story_indicator).performClick();
        ViewPhotosActivity watch = (ViewPhotosActivity) next(again);
        ShadowVideoView player = shadowOf(watch.<VideoView>findViewById(R.id.VideoView));
        // The viewer plays the uploaded URL.
        assertEquals(media.getString("url"), player.getVideoPath());
        assertEquals("Quay at night", ((TextView) watch.findViewById(R.id.captionTextView)).getText().toString());
        player.getOnPreparedListener().onPrepared(null);
        // Prepared and then completed: the end of the video alone closes the viewer, with no
        // countdown wait.
        player.getOnCompletionListener().onCompletion(null);
        assertTrue(watch.isFinishing());
        assertTrue(DatabaseHelper.getInstance(watch).getMessages(party, true).isEmpty());
    }
}
