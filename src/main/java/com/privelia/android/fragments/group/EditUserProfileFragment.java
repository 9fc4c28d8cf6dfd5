/*
 * Shows and edits the user's description and up to six profile photos, laid out as one large tile
 * and five small ones, and sends the edited user to the server. Tapping a filled tile offers
 * replace, delete or cancel, and tapping an empty one goes straight to choosing a source. The
 * chosen source and slot are passed to the host activity through OnFragmentInteractionListener.
 * The host returns the picked photo through setImage, which uses the slot remembered in
 * selectedPos, rebuilds the grid and saves. The user is also saved on every onStop, and a
 * successful save stores it locally and broadcasts "profile_image_update".
 */
package com.privelia.android.fragments.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.privelia.android.R;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.model.ProfileImage;
import com.privelia.android.model.User;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.Constants;
import com.privelia.android.utils.Utilities;
import com.privelia.android.utils.listeners.OnFragmentInteractionListener;
import com.privelia.android.utils.listeners.OnFragmentSendDataListener;
import com.privelia.android.utils.listeners.SimpleResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Use the {@link EditUserProfileFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EditUserProfileFragment extends Fragment implements View.OnClickListener {

    /**
     * Indices into the four-element margins array passed to createImage, in setMargins order.
     */
    private final int MARGIN_LEFT = 0;
    private final int MARGIN_TOP = 1;
    private final int MARGIN_RIGHT = 2;
    private final int MARGIN_BOTTOM = 3;

    private OnFragmentInteractionListener mListener;
    private Context mContext;
    private User usrObj;
    private int imageSize;
    private int margin;
    private int halfSmallMargin;
    /**
     * Slot chosen in the image source dialog. setImage reads it when the host hands back the
     * photo.
     */
    private int selectedPos;

    @InjectView(R.id.edituser_description)
    EditText desciprion;

    @InjectView(R.id.edituser_photosContainer)
    RelativeLayout photosContainer;
    private OnFragmentSendDataListener mFragmentSendDataListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment EditUserProfileFragment.
     */
    public static EditUserProfileFragment newInstance(Bundle args) {
        EditUserProfileFragment fragment = new EditUserProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public EditUserProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mContext is already set here, because onAttach runs before onCreate. The user is read
        // from the "parcelable" argument.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Object parcel = getArguments().get("parcelable");
            if (parcel != null) {
                usrObj = (User) parcel;
            }
        }
        margin = (int) mContext.getResources().getDimension(R.dimen.small_margin);
        halfSmallMargin = (int) mContext.getResources().getDimension(R.dimen.half_small_margin);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_user, container, false);
        // Injection has to come before addPhotos and the description setup, because both use the
        // injected views.
        ButterKnife.inject(this, view);
        addPhotos();
        desciprion.setText(usrObj.description);
        desciprion.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the cursor. Returning false leaves the event unconsumed, so the
                // default Done handling still runs.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    v.setCursorVisible(false);
                }
                return false;
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // The host must implement both listener interfaces. If either cast fails, it is rethrown
        // with a single message.
        try {
            mListener = (OnFragmentInteractionListener) activity;
            mFragmentSendDataListener = (OnFragmentSendDataListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host is given true each time the fragment resumes.
        mFragmentSendDataListener.onFragmentChangeActionBar(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Clears and rebuilds the whole grid from the user's photo URLs, so it can be called after any
     * change to the image list.
     */
    private void addPhotos() {
        photosContainer.removeAllViews();
        // Three small tiles plus four margins fill the screen width. With a 1080 px screen and a
        // 16 px margin, each tile is (1080 - 64) / 3 = 338 px. The large tile is 16 + 2 * 338 =
        // 692 px, covering two small tiles and the margin between them.
        int imageSize = (Utilities.getScreenWidth(mContext) - (margin * 4))  / 3;
        // Slot i shows urlsArray[i]. When there are fewer URLs than slots, it shows a grey
        // placeholder with the add icon.
        String[] urlsArray = usrObj.getPhotosUrls();

        // first container
        photosContainer.addView(createImage(margin + imageSize * 2, new int[]{margin,margin,margin,margin},
                new ArrayList<Pair<Integer, Integer>>() {{
                    add(Pair.create(RelativeLayout.ALIGN_PARENT_TOP, -1));
                    add(Pair.create(RelativeLayout.ALIGN_PARENT_LEFT, -1));
                }}, R.id.userprofile_image1, 0, (urlsArray.length > 0) ? urlsArray[0] : null));

        // Tiles 2 and 3 stack to the right of the large tile, and tiles 4 to 6 form a row below
        // it.
        photosContainer.addView(createImage(imageSize, new int[]{0,margin,margin,margin},
                new ArrayList<Pair<Integer, Integer>>() {{
                    add(Pair.create(RelativeLayout.RIGHT_OF, R.id.userprofile_image1));
                    add(Pair.create(RelativeLayout.ALIGN_PARENT_TOP, -1));
                }}, R.id.userprofile_image2, 1, (urlsArray.length > 1) ? urlsArray[1] : null));

        photosContainer.addView(createImage(imageSize, new int[]{0,0,margin,margin},
                new ArrayList<Pair<Integer, Integer>>() {{
                    add(Pair.create(RelativeLayout.RIGHT_OF, R.id.userprofile_image1));
                    add(Pair.create(RelativeLayout.BELOW, R.id.userprofile_image2));
                }}, R.id.userprofile_image3, 2, (urlsArray.length > 2) ? urlsArray[2] : null));

        photosContainer.addView(createImage(imageSize, new int[]{margin,0,margin,margin},
                new ArrayList<Pair<Integer, Integer>>() {{
                    add(Pair.create(RelativeLayout.ALIGN_PARENT_LEFT, -1));
                    add(Pair.create(RelativeLayout.BELOW, R.id.userprofile_image1));
                }}, R.id.userprofile_image4, 3, (urlsArray.length > 3) ? urlsArray[3] : null));

        photosContainer.addView(createImage(imageSize, new int[]{0,0,margin,margin},
                new ArrayList<Pair<Integer, Integer>>() {{
                    add(Pair.create(RelativeLayout.RIGHT_OF, R.id.userprofile_image4));
                    add(Pair.create(RelativeLayout.BELOW, R.id.userprofile_image1));
                }}, R.id.userprofile_image5, 4, (urlsArray.length > 4) ? urlsArray[4] : null));

        photosContainer.addView(createImage(imageSize, new int[]{0,0,margin,margin},
                new ArrayList<Pair<Integer, Integer>>() {{
                    add(Pair.create(RelativeLayout.RIGHT_OF, R.id.userprofile_image5));
                    add(Pair.create(RelativeLayout.BELOW, R.id.userprofile_image1));
                }}, R.id.userprofile_image6, 5, (urlsArray.length > 5) ? urlsArray[5] : null));
    }

    /**
     * Builds one square tile: the photo or placeholder, plus a bottom-right icon showing whether
     * the slot is filled (more) or empty (add). The slot position is stored as the view tag for
     * onClick, and the fragment handles the tile's clicks.
     */
    private RelativeLayout createImage(int size, int[] margins, List<Pair<Integer, Integer>> rules, int id, int pos, String url) {
        RelativeLayout layout = new RelativeLayout(mContext);

        layout.setTag(pos);

        layout.setId(id);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                size,
                size);

        params.setMargins(margins[MARGIN_LEFT], margins[MARGIN_TOP], margins[MARGIN_RIGHT], margins[MARGIN_BOTTOM]);
        for (Pair<Integer, Integer> rule : rules) {
            // A second value of -1 marks a rule with no anchor, such as ALIGN_PARENT_TOP. Any
            // other value is the id of the view to anchor to.
            if (rule.second != -1) {
                params.addRule(rule.first, rule.second);
            } else {
                params.addRule(rule.first);
            }
        }
        layout.setLayoutParams(params);

        ImageView image = new ImageView(mContext);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setLayoutParams(new RelativeLayout.LayoutParams(
                size,
                size));
        if (url != null) {
            Utilities.loadImageView(url, image);
        } else {
            image.setBackgroundResource(R.color.tags_grey);
        }
        layout.addView(image);

        ImageView icon = new ImageView(mContext);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        iconParams.setMargins(0, 0, halfSmallMargin, halfSmallMargin);

        icon.setLayoutParams(iconParams);

        if (url != null) {
            icon.setImageResource(R.drawable.userprofile_more_icon);
        } else {
            icon.setImageResource(R.drawable.userprofile_add_icon);
        }
        layout.addView(icon);
        layout.setOnClickListener(this);
        return layout;
    }

    @Override
    public void onClick(View v) {
        // The tag was set by createImage. A slot inside the image list gets the replace/delete
        // dialog. A slot past its end goes straight to the source picker, for example tapping slot
        // 4 when there are two images.
        final int pos = (int) v.getTag();
        if (usrObj.profileImages.size() > pos) {
            showChooserDialog(pos);
        } else {
            showChooserDialogImageSource(pos);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Every stop sends the current user to the server, whether or not anything changed.
        updateUser();
    }

    private void updateUser() {
        // Copies the description in, makes sure the image returned by getProfileImage is flagged
        // as the profile image, and sends the user as JSON.
        usrObj.description = desciprion.getText().toString();

        if (!usrObj.getProfileImage().getIsProfile()) {
            usrObj.getProfileImage().setIsProfile(true);
        }

        // Gson names the image list profile_images. Plain text replacement turns every occurrence
        // of that text in the string into fb_profile_images before it is parsed back into a
        // JSONObject.
        String json = new Gson().toJson(usrObj).replace("profile_images", "fb_profile_images");
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(json);
        } catch (JSONException e) {
            // If the text can't be parsed, nothing is sent.
            return;
        }
        APICall.updateUser(mContext, new SimpleResponseListener() {
            @Override
            public void onRequestSucceeded(android.util.Pair<Integer, String> response) {
                // Only a successful update is stored locally and broadcast. A failed one is
                // ignored.
                DatabaseHelper.getInstance(EditUserProfileFragment.this.mContext).insertUser(usrObj);
                Intent broadcast = new Intent();
                broadcast.setAction("profile_image_update");
                mContext.sendBroadcast(broadcast);
            }

            @Override
            public void onRequestFailed(android.util.Pair<Integer, String> response) {
            }
        }, jsonObj);
    }

    private void showChooserDialog(final int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.edituser_dialog_title)
               .setItems(R.array.edituser_dialog_actions, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       // Item 0 replaces the image through the source picker, item 1 deletes it,
                       // and item 2 closes the dialog.
                       switch (which) {
                           case 0:
                               showChooserDialogImageSource(pos);
                               break;
                           case 1:
                               // Removing an image shifts every later image down one slot. The
                               // user is saved and the grid rebuilt so the tiles match the list
                               // again.
                               usrObj.profileImages.remove(pos);
                               updateUser();
                               addPhotos();
                               break;
                           case 2:
                               dialog.dismiss();
                               break;
                       }
                   }
               });
        builder.create().show();
    }

    private void showChooserDialogImageSource(final int pos) {
        // Remembered before the dialog opens, so setImage can place the result when the host
        // returns it.
        selectedPos = pos;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.edituser_dialog_title)
                .setItems(R.array.edituser_dialog_options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        Bundle args = new Bundle();
                        args.putInt("position", pos);
                        int fragmentId;
                        // Maps the dialog item index to the fragment id sent to the host. Any
                        // other index falls back to the Facebook albums, the same as item 1.
                        switch (which) {
                            case 0:
                                fragmentId = Constants.PICK_PHOTO_LIBRARY;
                                break;
                            case 1:
                                fragmentId = Constants.FACEBOOK_ALBUMS_FRAGMENT;
                                break;
                            case 2:
                                fragmentId = Constants.PICK_PHOTO_CAMERA;
                                break;
                            default:
                                fragmentId = Constants.FACEBOOK_ALBUMS_FRAGMENT;
                                break;
                        }
                        mListener.onFragmentInteraction(fragmentId, args);
                    }
                });
        builder.create().show();
    }

    /**
     * Places the id and link the host returns into selectedPos. An image already in that slot is
     * overwritten; otherwise the image is appended to the end of the list whatever the slot
     * number, so slot 5 with two images lands at index 2. Only slot 0 is flagged as the profile
     * image. The grid is rebuilt before the save.
     */
    public void setImage(String id, String link) {
        if (usrObj.profileImages.size() > selectedPos) {
            ProfileImage image = usrObj.profileImages.get(selectedPos);
            image.setIsProfile((selectedPos == 0) ? true : false);
            image.setURL(link);
            image.setId(id);
            usrObj.profileImages.set(selectedPos, image);
        } else {
            ProfileImage image = new ProfileImage();
            image.setURL(link);
            image.setIsProfile((selectedPos == 0) ? true : false);
            image.setId(id);
            usrObj.profileImages.add(image);
        }
        addPhotos();
        updateUser();
    }
}
