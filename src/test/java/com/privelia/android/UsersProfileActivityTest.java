/*
 * Tests the profile screen both as a read-only page of group members and as the signed-in user's
 * own editor. Saved changes are checked against the backend over HTTP, not against app state.
 * backend is package-visible, and SettingsActivityTest uses it to check revoked tokens.
 * ownProfileEditor reaches the editor through the chooser, and addPhoto drives the photo-source
 * picker. The tests cover saving a description and an album photo, gallery and camera uploads, a
 * camera without writable storage, unreadable Facebook albums, and leaving before the profile
 * loads.
 */
package com.privelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.privelia.android.model.ProfileImage;
import com.privelia.android.model.User;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.ConnectionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class UsersProfileActivityTest extends AppTestCase {

    /** A GET of the backend with this access token: the status, a space and the body. */
    static String backend(String path, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("https://backend.service.example/client/api" + path).openConnection();
        // The token goes in the same access-token header the app sends.
        c.setRequestProperty("X-Heaps-Access-Token", token);
        int status = c.getResponseCode();
        // A 200 reads the body; any other status reads the error stream instead, so callers see,
        // for example, "401 " followed by the error body.
        return status + " " + new String((status == 200 ? c.getInputStream() : c.getErrorStream()).readAllBytes());
    }

    private static String me() throws IOException {
        // The profile JSON for whichever token the app holds right now.
        return backend("/private/me", ConnectionManager.getInstance().getAccessToken());
    }

    private static MenuItem editAction(Activity profile) {
        return ((Toolbar) profile.findViewById(R.id.edit_toolbar)).getMenu().findItem(R.id.action_next);
    }

    private static View content(Activity profile) {
        // The editor swaps its album list and photo grid in as this first child.
        return ((ViewGroup) profile.findViewById(R.id.container)).getChildAt(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Signs Greta in, opens her profile from the chooser's header and switches to editing. */
    private static Activity ownProfileEditor() throws Exception {
        Activity chooser = signIn("token-greta");
        // Waiting for the full name in the drawer ensures the profile has loaded before it is
        // opened.
        await(() -> text(chooser, R.id.drawer_username).equals("Greta Hed"));
        chooser.findViewById(R.id.drawer_profile_layout).performClick();
        Activity profile = next(chooser);
        // The own profile offers the edit action; a member's page does not.
        assertTrue(editAction(profile).isVisible());
        ((Toolbar) profile.findViewById(R.id.edit_toolbar)).getMenu().performIdentifierAction(R.id.action_next, 0);
        // The photos container exists only in edit mode, so this marks the switch as done.
        await(() -> profile.findViewById(R.id.edituser_photosContainer) != null);
        return profile;
    }

    /** Taps an empty photo slot and picks an image source: 0 gallery, 1 Facebook albums, 2 camera. */
    private static void addPhoto(Activity editor, int slot, int source) {
        ((ViewGroup) editor.findViewById(R.id.edituser_photosContainer)).getChildAt(slot).performClick();
        // The source choice is the most recent AlertDialog, and the item index picks the source.
        AlertDialog sources = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sources).clickOnItem(source);
    }

    private static User member(String id, String name, int photos) {
        ArrayList<ProfileImage> images = new ArrayList<>();
        for (int i = 0; i < photos; i++) {
            // Image ids join the user id and the index, so "100013" with 2 photos gives "1000130"
            // and "1000131". Only the first image gets true as its third argument.
            images.add(new ProfileImage(id + i, "https://graph.facebook.com/" + id + i + "/picture?type=large", i == 0));
        }
        return new User(id, name, "", null, null, "male", id, images);
    }

    @Test
    public void aMembersPageShowsTheTappedMembersNameAndPhotos() throws Exception {
        Activity group = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<User> members = new ArrayList<>();
        members.add(member("100013", "Isak", 2));
        members.add(member("100014", "Johan", 1));
        members.get(0).description = "Sails on Sundays";
        // Starts the member page on the first member, also given by id.
        UsersProfileActivity.start(group, "2", members, 0, "100013");
        // The extras go through a Parcel, as the system hands them on.
        Parcel parcel = Parcel.obtain();
        // Writing to a Parcel and reading back, as the system would, tests that User survives
        // parceling.
        shadowOf(group).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        // Without this class loader the User extras could not be unparceled from the delivered
        // intent.
        delivered.setExtrasClassLoader(User.class.getClassLoader());
        Activity profile = Robolectric.buildActivity(UsersProfileActivity.class, delivered).setup().get();
        ViewPager pager = profile.findViewById(R.id.groupdetails_viewpager);

        assertEquals("Group members", text(profile, R.id.group_toolbar_title));
        // The count reflects the two members passed in.
        assertEquals("2 members", text(profile, R.id.groupdetails_count));
        assertEquals("Isak", text(profile, R.id.groupdetails_username));
        assertEquals("Sails on Sundays", text(profile, R.id.groupdetails_description));
        assertEquals(2, pager.getAdapter().getCount());
        assertFalse(editAction(profile).isVisible());

        ((ViewGroup) profile.findViewById(R.id.groupdetails_usersContainer)).getChildAt(1).performClick();
        assertEquals("Johan", text(profile, R.id.groupdetails_username));
        // A member with no description gets a fallback sentence built from the name.
        assertEquals("Johan has not written a description yet.", text(profile, R.id.groupdetails_description));
        assertEquals(1, pager.getAdapter().getCount());

        // Opened without the bundle, the page offers no editing; turned, one Back closes it.
        Activity bare = Robolectric.buildActivity(UsersProfileActivity.class).setup().recreate().get();
        assertFalse(editAction(bare).isVisible());
        bare.onBackPressed();
        assertTrue(bare.isFinishing());
    }

    @Test
    public void theOwnDescriptionAndAPhotoFromAFacebookAlbumAreSaved() throws Exception {
        Activity profile = ownProfileEditor();
        ((EditText) profile.findViewById(R.id.edituser_description)).setText("Sails and sandwiches");

        addPhoto(profile, 1, 1);
        // The album list loads asynchronously, so this polls until its adapter is set.
        await(() -> content(profile) instanceof ListView && ((ListView) content(profile)).getAdapter() != null);
        shadowOf((ListView) content(profile)).performItemClick(0);
        // Picking the first album swaps in its photo grid.
        await(() -> content(profile) instanceof GridView && ((GridView) content(profile)).getAdapter() != null);
        shadowOf((GridView) content(profile)).performItemClick(0);
        assertEquals("Sails and sandwiches", text(profile, R.id.edituser_description));

        ((Toolbar) profile.findViewById(R.id.edit_toolbar)).getMenu().performIdentifierAction(R.id.action_next, 0);
        // Polls the backend until both the description and the chosen album photo are saved.
        await(() -> me().contains("\"description\":\"Sails and sandwiches\"") && me().contains("graph.facebook.com/300050/picture"));
        // After saving, the page is back in view mode.
        assertTrue(profile.findViewById(R.id.groupdetails_username) != null);
    }

    @Test
    public void withoutStorageForItsPhotoTheCameraDoesNotOpen() throws Exception {
        Activity profile = ownProfileEditor();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File away = new File(pictures.getPath() + "-away");
        // The Pictures folder is on storage that takes no files (here: a link to /proc).
        assertTrue(pictures.renameTo(away));
        Files.createSymbolicLink(pictures.toPath(), Paths.get("/proc"));
        try {
            addPhoto(profile, 5, 2);
            ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
            // Either nothing was started, or it was not a camera capture.
            assertFalse(started != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction()));
            assertEquals(profile.getString(R.string.loading_failed_message), ShadowToast.getTextOfLatestToast());
        } finally {
            // delete removes only the link, not /proc; the finally restores the folder for later
            // tests.
            pictures.delete();
            away.renameTo(pictures);
        }
    }

    @Test
    public void aGalleryAndACameraPhotoAreUploadedAndServedBack() throws Exception {
        Activity profile = ownProfileEditor();
        // Splitting counts upload URLs: n occurrences give n+1 pieces, so only differences from
        // this count matter.
        int before = me().split("/client/public/uploads/").length;

        addPhoto(profile, 5, 0);
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A gallery result as a content URI.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        await(() -> me().split("/client/public/uploads/").length == before + 1);

        // A photo the gallery hands over as a file stays on the device after its upload.
        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "beach.jpg");
        Files.write(picked.toPath(), new byte[] {1, 2, 3});
        addPhoto(profile, 5, 0);
        Intent pickFile = shadowOf(profile).getNextStartedActivityForResult().intent;
        // The same flow with a file URI.
        shadowOf(profile).receiveResult(pickFile, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        await(() -> me().split("/client/public/uploads/").length == before + 2);
        // Upload must not delete the picked file.
        assertTrue(picked.exists());

        addPhoto(profile, 5, 2);
        Intent capture = shadowOf(profile).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write to a file URI.
        assertEquals("file", output.getScheme());
        // Null data, since the photo is already in the file given as EXTRA_OUTPUT.
        shadowOf(profile).receiveResult(capture, Activity.RESULT_OK, null);
        await(() -> me().split("/client/public/uploads/").length == before + 3);

        String[] uploads = me().split("\"source\":\"");
        String last = uploads[uploads.length - 1];
        // The text after the last "source" key, up to its closing quote, is the URL of the last
        // photo in the reply.
        HttpURLConnection photo = (HttpURLConnection) new URL(last.substring(0, last.indexOf('"'))).openConnection();
        assertEquals("image/jpeg", photo.getContentType());
        // The backend serves that photo back as a non-empty JPEG.
        assertTrue(photo.getInputStream().readAllBytes().length > 0);
    }

    /**
     * Runs an action that asks Facebook and waits for its "nothing here" notice with no spinner
     * left. A list that a Back has just closed may still give its own notice first.
     */
    private static void failsQuietly(Runnable action) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        action.run();
        // A new toast alone is not enough; every dialog, including the loading spinner, must also
        // be closed.
        await(() -> ShadowToast.shownToastCount() > toasts
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals("Nothing here yet.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookAlbumsThatCannotBeReadCloseTheirSpinner() throws Exception {
        Activity profile = ownProfileEditor();
        addPhoto(profile, 5, 1);
        await(() -> content(profile) instanceof ListView && ((ListView) content(profile)).getAdapter() != null);
        // Clearing the token makes the next album read fail.
        Session.getActiveSession().closeAndClearTokenInformation();
        failsQuietly(() -> shadowOf((ListView) content(profile)).performItemClick(0));

        profile.onBackPressed();
        // Two Backs leave the album views for the editor.
        profile.onBackPressed();
        // With the token cleared, opening the albums again fails the same quiet way.
        failsQuietly(() -> addPhoto(profile, 5, 1));

        profile.onBackPressed();
        // With no session at all, the album read fails the same way.
        Session.setActiveSession(null);
        failsQuietly(() -> addPhoto(profile, 5, 1));
    }

    @Test
    public void leavingTheOwnProfileBeforeItArrivesIsQuiet() throws Exception {
        Activity chooser = signIn("token-greta");
        // The description is set to JSON null on the server before the profile is opened.
        call(listener -> APICall.updateUser(chooser, listener, new JSONObject().put("description", JSONObject.NULL)));
        await(() -> text(chooser, R.id.drawer_username).equals("Greta Hed"));
        chooser.findViewById(R.id.drawer_profile_layout).performClick();
        // The whole lifecycle runs to destroy right away, before the profile reply can arrive.
        Robolectric.buildActivity(UsersProfileActivity.class, shadowOf(chooser).getNextStartedActivity())
                .create().start().resume().pause().stop().destroy();
        // Time enough for the profile's reply, which now has no screen to show on.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
