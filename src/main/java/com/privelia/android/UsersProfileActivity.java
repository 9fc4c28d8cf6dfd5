/*
 * Shows a group member's profile in a single fragment container and, when the shown member is the
 * signed-in user, lets them switch to an editing fragment and change their profile photo. start()
 * packs the member list and selection into a bundle; onCreate hands that bundle to the details
 * fragment, and the toolbar's action item toggles between details and editing through
 * showFragment. Photos come from the camera or gallery via onFragmentInteraction and
 * onActivityResult. uploadImage sends them to the server, and the returned id and link reach the
 * editing fragment through onFragmentSendData. The camera file is kept in pictureFile between
 * launching the camera and reading its result.
 */
package com.privelia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.database.GreenDao;
import com.privelia.android.fragments.group.EditUserProfileFragment;
import com.privelia.android.fragments.group.FacebookAlbumsFragment;
import com.privelia.android.fragments.group.GroupDetailsFragment;
import com.privelia.android.model.Group;
import com.privelia.android.model.UploadReponse;
import com.privelia.android.model.User;
import com.privelia.android.utils.ConnectionManager;
import com.privelia.android.utils.Constants;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.Utilities;
import com.privelia.android.utils.listeners.OnChangeTitleListener;
import com.privelia.android.utils.listeners.OnFragmentInteractionListener;
import com.privelia.android.utils.listeners.OnFragmentSendDataListener;
import com.privelia.android.utils.listeners.ParserResponseListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class UsersProfileActivity extends AppCompatActivity implements OnFragmentInteractionListener,
        OnFragmentSendDataListener, OnChangeTitleListener {

    /**
     * Recreated in every onCreate from the intent bundle; showFragment uses it when toggling back
     * from editing.
     */
    private GroupDetailsFragment groupDetailFragment;
    /**
     * Created lazily by getEditUserProfileFragment and then reused, so edits and an uploaded image
     * stay on one instance across toggles.
     */
    private EditUserProfileFragment editUserProfileFragment;
    /**
     * Null until onCreateOptionsMenu runs, which is why onFragmentChangeActionBar checks it.
     */
    private Menu menu;
    private TextView titleToolbar;
    /**
     * Set just before the camera is launched and read in onActivityResult to locate the photo the
     * camera wrote.
     */
    private File pictureFile;

    /**
     * The bundle keys set here are the ones onCreate and isCurrentUserSelected read back; the
     * whole bundle, users included, is passed on to GroupDetailsFragment.
     */
    public static void start(Context context, String groupId, ArrayList<User> users, int selectedUserPosition,
                             String selectedUserServerId) {
        Bundle bundle = new Bundle();
        bundle.putString("group_id", groupId);
        bundle.putParcelableArrayList("parcelable", users);
        bundle.putString("selected_user_id", selectedUserServerId);
        bundle.putInt("selected_user", selectedUserPosition);
        Intent intent = new Intent(context, UsersProfileActivity.class);
        intent.putExtra("bundle", bundle);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.edit_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        titleToolbar = (TextView)findViewById(R.id.group_toolbar_title);

        Group group = GreenDao.loadCurrentGroup();
        if ((group!=null)&&(group.getActivePublicEvent()!=null)){
            // colorScheme is expected as bare hex digits, since "#" is prepended before parsing;
            // for example "3366CC" becomes "#3366CC".
            findViewById(R.id.edit_toolbar).
                    setBackgroundColor(Color.parseColor("#" + group.getActivePublicEvent().colorScheme));
        }else {
            findViewById(R.id.edit_toolbar).setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }

        int selectedUserPosition = 0;
        Bundle b = getIntent().getBundleExtra("bundle");
        if (b != null) {
            selectedUserPosition = b.getInt("selected_user", 0);
        } else {
            b = new Bundle();
            // Stored, so that the menu reads the same bundle later.
            getIntent().putExtra("bundle", b);
        }
        // Written back so the details fragment always finds a position, 0 when the intent carried
        // none.
        b.putInt("selected_user", selectedUserPosition);

        groupDetailFragment = GroupDetailsFragment.newInstance(b);
        // After recreation the fragment manager has restored the shown fragments and their back
        // stack, so none is added again.
        if (savedInstanceState == null) {
            showFragment(groupDetailFragment);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_edit, menu);
        this.menu = menu;
        // Only the signed-in user's own profile offers the edit action; the ids are compared as
        // strings.
        boolean isCurrentUser = isCurrentUserSelected();
        menu.findItem(R.id.action_next).setVisible(isCurrentUser);
        // Starts as an icon-only edit button; onOptionsItemSelected swaps between this icon and
        // the "done" text.
        menu.findItem(R.id.action_next).setTitle("");
        menu.findItem(R.id.action_next).setIcon(R.drawable.toolbar_edit);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_next:

                // The fragment currently in the container decides the direction of the toggle:
                // from editing back to details, otherwise into editing.
                Fragment containerFragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (containerFragment instanceof EditUserProfileFragment) {
                    menu.findItem(R.id.action_next).setTitle("");
                    menu.findItem(R.id.action_next).setIcon(R.drawable.toolbar_edit);
                    showFragment(groupDetailFragment);
                } else {
                    menu.findItem(R.id.action_next).setTitle(R.string.done);
                    menu.findItem(R.id.action_next).setIcon(null);
                    showFragment(getEditUserProfileFragment());
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private boolean isCurrentUserSelected() {
        // Relies on the bundle that start() or onCreate placed in the intent; a missing id on
        // either side counts as not selected.
        Bundle b = getIntent().getBundleExtra("bundle");
        String selectedUserServerId = b.getString("selected_user_id");
        SettingsManager settingsManager = SettingsManager.getInstance();
        String currentUserId = settingsManager.getCurrentUserServerId();
        boolean isCurrentUserSelected = false;
        if ((currentUserId != null) && (selectedUserServerId != null)) {
            isCurrentUserSelected = currentUserId.equals(selectedUserServerId);
        }
        return isCurrentUserSelected;
    }

    /**
     * The back stack entry is named after the fragment's class, so at most one entry per class is
     * pushed by this method.
     */
    private void showFragment(final Fragment fragment) {

        String backStateName = fragment.getClass().getName();
        FragmentManager manager = getSupportFragmentManager();

        // With flags 0 this pops every entry above the named one and leaves that entry on top,
        // returning true only if the name was found. For example, with the stack
        // [GroupDetailsFragment, EditUserProfileFragment], showing the details fragment pops the
        // edit entry.
        boolean fragmentPopped = manager.popBackStackImmediate(backStateName, 0);

        if (!fragmentPopped) {
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.container, fragment);
            ft.addToBackStack(fragment.getClass().getName());
            ft.commit();
        } else {
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.container, fragment);
            ft.commit();
        }
    }

    @Override
    public void onFragmentInteraction(int code, Bundle data) {
        Fragment fragment = null;
        switch (code) {

            // The camera and gallery codes double as request codes; onActivityResult reads the
            // camera's photo from pictureFile.
            case Constants.PICK_PHOTO_CAMERA:
                pictureFile = null;
                try {
                    pictureFile = Utilities.createImageFile();
                } catch (IOException e) {
                    // Error occurred while creating the File: the camera has nowhere to put a photo.
                    e.printStackTrace();
                    Toast.makeText(this, R.string.loading_failed_message, Toast.LENGTH_LONG).show();
                    break;
                }

                Intent pickPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                pickPhoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile));
                startActivityForResult(pickPhoto, Constants.PICK_PHOTO_CAMERA);
                break;
            case Constants.PICK_PHOTO_LIBRARY:
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(photoPickerIntent, Constants.PICK_PHOTO_LIBRARY);
                break;
            // Sets the fragment and the toolbar title, then falls into default to display it.
            case Constants.FACEBOOK_ALBUMS_FRAGMENT:
                fragment = FacebookAlbumsFragment.newInstance(data);
                onChageTitleListener(getString(R.string.facebook_albums));
                // falls through
            default:
                showFragment(fragment);
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Cancelled results, and gallery results with no data, are ignored. The camera writes its
        // photo to pictureFile and returns no data.
        if (resultCode == Activity.RESULT_OK && (requestCode == Constants.PICK_PHOTO_CAMERA || imageReturnedIntent != null)) {
            // For the camera the URI is built from pictureFile; for the gallery it comes from the
            // returned intent.
            final Uri imageUri = requestCode == Constants.PICK_PHOTO_CAMERA ? Uri.fromFile(pictureFile) : imageReturnedIntent.getData();
            Bitmap realImage;
            try {
                // Any failure here or in uploadImage, including a failed decode, ends in the same
                // toast.
                realImage = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                // Only the camera's own file is removed after the upload; a picked photo is the
                // user's and stays.
                uploadImage(requestCode == Constants.PICK_PHOTO_CAMERA ? imageUri.getPath() : "", realImage);
            } catch (Exception e) {
                Toast.makeText(this, R.string.loading_failed_message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Scales both sides by one ratio so the longer side becomes maxImageSize and the aspect ratio
     * is kept. For a 4000x3000 image and 1080, the ratio is min(0.27, 0.36) = 0.27, giving
     * 1080x810. Smaller images are enlarged: 540x540 has a ratio of 2 and becomes 1080x1080.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize,
                                   boolean filter) throws Exception {
        if (realImage == null) {
            throw new Exception("Bitmap is null");
        }
        float ratio = Math.min(
                maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        return Bitmap.createScaledBitmap(realImage, width,
                height, filter);
    }

    private void uploadImage(final String filePath, Bitmap imageData) throws Exception {

        // The scaled copy is only used for the image loader's disk cache after a successful
        // upload.
        final Bitmap scaledBitmap = scaleDown(imageData, 1080.0f, false);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The bytes sent are the full decoded image, JPEG-encoded at quality 75.
        imageData.compress(Bitmap.CompressFormat.JPEG, 75, bos);
        byte[] imageInByte = bos.toByteArray();

        Toast.makeText(this, R.string.loading, Toast.LENGTH_LONG).show();
        ConnectionManager.getInstance().uploadData(
                this,
                new ParserResponseListener<UploadReponse>() {
                    @Override
                    protected ArrayList<UploadReponse> convert(String response) {
                        UploadReponse uploadReponse = new Gson().fromJson(response, UploadReponse.class);
                        return new ArrayList<UploadReponse>() {{
                            add(uploadReponse);
                        }};
                    }

                    @Override
                    public void onRequestSucceeded(Pair<Integer, ArrayList<UploadReponse>> result) {
                        UploadReponse uploadReponse = result.second.get(0);
                        Bundle bun = new Bundle();
                        bun.putString("photo_id", uploadReponse.id);
                        bun.putString("link", uploadReponse.url);
                        // Routes the new photo's id and link into the editing fragment, the same
                        // path a fragment would use.
                        UsersProfileActivity.this.onFragmentSendData(0, bun);
                        try {
                            // Seeding the cache under the returned URL lets the image loader show
                            // the new photo without downloading it; a failure to save is only
                            // logged.
                            ImageLoader.getInstance().getDiskCache().save(uploadReponse.url, scaledBitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // The local file at filePath (the camera's photo; "" names none) is
                        // deleted after success and after failure alike.
                        new File(filePath).delete();
                    }

                    @Override
                    public void onRequestFailed(Pair result) {
                        Toast.makeText(UsersProfileActivity.this, R.string.loading_failed_message, Toast.LENGTH_LONG).show();
                        new File(filePath).delete();
                    }
                },
                imageInByte,
                SettingsManager.getInstance().getCurrentGroup(),
                "image/jpeg",
                "/private/me/profile-images/upload"
        );
    }

    @Override
    public void onFragmentSendData(int code, Bundle data) {
        String link = data.getString("link");
        String photoId = data.getString("photo_id");
        getEditUserProfileFragment().setImage(photoId, link);
    }

    @Override
    public void onBackPressed() {
        // leave the activity once the last back stack entry has been popped
        int entries = getSupportFragmentManager().getBackStackEntryCount();
        // With exactly one entry, this pops it and leaves the container empty; the second call
        // then sees zero entries, and the framework finishes the activity.
        super.onBackPressed();
        if (entries == 1)
            onBackPressed();
    }

    @Override
    public void onFragmentChangeActionBar(boolean change) {
        // A fragment may ask for this before the menu exists; the menu then shows the item
        // according to isCurrentUserSelected.
        if (menu != null) {
            menu.findItem(R.id.action_next).setVisible(change);
        }
    }

    @Override
    public void onChageTitleListener(String text) {
        titleToolbar.setText(text);
    }

    public EditUserProfileFragment getEditUserProfileFragment() {

        if (editUserProfileFragment != null) {
            return editUserProfileFragment;
        }

        Bundle b = new Bundle();
        // The editing fragment always gets the signed-in user from the local database, not the
        // member selected in the list.
        User currentUser = DatabaseHelper.getInstance(this).getCurrentUser();
        b.putParcelable("parcelable", currentUser);
        editUserProfileFragment = EditUserProfileFragment.newInstance(b);
        return editUserProfileFragment;
    }
}
