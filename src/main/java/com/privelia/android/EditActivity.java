/*
 * Runs the multi-step group creation flow and, when launched with a "fragment" extra, a single
 * edit step whose result goes back to the caller. Fragments report back through the listener
 * methods: onFragmentSendData stores picked friends or dates, onFragmentInteraction swaps screens,
 * and onFragmentChangeActionBar shows or hides Next. The step lives in currectFragmentNumber and
 * is recomputed from the tag of the fragment in the container, so the tags given by showFragment
 * and the arithmetic in showNextFragment must agree. Once friends are stored and a location is
 * known, Next builds the group JSON and posts it; a PickLocationHelper fills the location fields.
 */
package com.privelia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.privelia.android.custom.FontTextView;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.database.GreenDao;
import com.privelia.android.fragments.DropdownFragment;
import com.privelia.android.fragments.group.edit.NewPickFriendsFragment;
import com.privelia.android.fragments.group.edit.PickDateFragment;
import com.privelia.android.fragments.group.edit.PickLocationHelper;
import com.privelia.android.fragments.group.edit.RequestAreaFragment;
import com.privelia.android.fragments.group.edit.RequestedLocationFragment;
import com.privelia.android.fragments.group.edit.TurnLocationFragment;
import com.privelia.android.model.Group;
import com.privelia.android.model.Period;
import com.privelia.android.model.ProfileImage;
import com.privelia.android.model.User;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.Constants;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.Tracker;
import com.privelia.android.utils.listeners.OnChangeTitleListener;
import com.privelia.android.utils.listeners.OnFragmentInteractionListener;
import com.privelia.android.utils.listeners.OnFragmentSendDataListener;
import com.privelia.android.utils.listeners.SimpleResponseListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditActivity extends AppCompatActivity
        implements OnFragmentInteractionListener, OnFragmentSendDataListener, OnChangeTitleListener {

    /**
     * Step numbers, used as fragment tags and as the "fragment" extra of results: 0 is picking
     * friends and 1 is picking dates.
     */
    public static final int PICK_FRIEND_FRAGMENT = 0;
    public static final int PICK_DATE_FRAGMENT = 1;
    /**
     * Dates sent by the date fragment under key 1; when null or empty, nothing is posted.
     */
    private ArrayList<String> selectedDates;
    private Menu menu;
    /**
     * Friends sent by the pick-friends fragment; it stays null until then, which makes
     * makeGroupCreationRequest return without sending.
     */
    private User[] userArray;
    private String country;
    /**
     * Location fields, filled from the launch bundle and then by the location helper; a null in
     * location, country, longitude or latitude makes validLocation send the user to the
     * determining screen.
     */
    private String latitude = "";
    private String longitude = "";
    private String location;
    private String state;
    private SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    private Context mContext;
    private String groupId;
    private int currectFragmentNumber;
    /**
     * Static, so it is shared across instances; set by startPickDates when the caller is a
     * DropdownFragment, and given the new dates before they are posted.
     */
    private static DropdownFragment dropdownfragment;
    /**
     * True while DeterminingLocationActivity covers this screen; onPause then keeps the helper
     * running so onLocationData can arrive and clear the flag.
     */
    private boolean presentingDeterminingLocation = false;
    private PickLocationHelper pickLocationHelper;
    /**
     * True when launched with a "fragment" extra: the activity then edits one step and returns a
     * result instead of creating a group.
     */
    private boolean startedForResult=false;
    /**
     * Set once the create-group request is sent, so that further taps on Next send no second
     * group; cleared again only when the request fails.
     */
    private boolean creatingGroup = false;

    /**
     * Launches this activity at the date step for a result, passing the given dates, or an empty
     * list when null, in the "bundle" extra; the activity answers with the chosen dates under
     * "parcelable".
     */
    public static void startPickDates(Fragment fragment, List<String> dates, int requestKey) {
        Intent intent = new Intent(fragment.getActivity(), EditActivity.class);
        intent.putExtra("fragment", PICK_DATE_FRAGMENT);


        Bundle bundle = new Bundle();
        if (dates == null) {
            dates = new ArrayList<>();
        }
        try {
            // Only a DropdownFragment caller is kept, so it can be updated when the dates are
            // posted; a failed cast leaves the static reference as it was.
            dropdownfragment = (DropdownFragment) fragment;
        } catch (ClassCastException castError) {
        }
        bundle.putStringArrayList("dates", Lists.<String>newArrayList(dates));
        intent.putExtra("bundle", bundle);
        fragment.startActivityForResult(intent, requestKey);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        // Bundle.getString yields null for a missing key, and validLocation later treats such a
        // field as unknown.
        Bundle bundle = (Bundle) intent.getParcelableExtra("bundle");
        if (bundle != null) {
            latitude = bundle.getString("latitude");
            longitude = bundle.getString("longitude");
            location = bundle.getString("location");
            state = bundle.getString("state");
            country = bundle.getString("country");

        }
        // The helper reports through these overrides; both a failed connection and a disabled
        // location setting show the turn-on-location screen.
        pickLocationHelper = new PickLocationHelper(EditActivity.this) {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                // A failed connection shows the screen asking the user to turn location on. That
                // screen gets tag -1, so showNextFragment later treats the step as 0.
                onFragmentInteraction(Constants.TURN_LOCATION_FRAGMENT, null);
            }

            @Override
            public void showTurnOnLocationFragment() {
                onFragmentInteraction(Constants.TURN_LOCATION_FRAGMENT, null);
            }

            @Override
            public void onLocationData(String latitude, String longitude, String locationName, String state, String countryCode) {
                EditActivity.this.latitude = latitude;
                EditActivity.this.longitude = longitude;
                EditActivity.this.location = locationName;
                EditActivity.this.state = state;
                EditActivity.this.country = countryCode;
                // Saves the coordinates as the app's current location, then clears the flag so
                // onPause may stop the helper again.
                SettingsManager.getInstance().setCurrentLocation(Double.parseDouble(latitude), Double.parseDouble(longitude));
                presentingDeterminingLocation = false;
            }
        };
        if(!startedForResult){
            pickLocationHelper.init(null,null,location,state,country);
        }
        setContentView(R.layout.activity_edit);
        // Initialize the Toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.edit_toolbar);
        this.setSupportActionBar(toolbar);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Group group = DatabaseHelper.getInstance(this).getCurrentGroup();
        // A group with an active public event tints the toolbar in that event's colour;
        // colorScheme holds a hex value without the leading #.
        if (group != null && group.getActivePublicEvent() != null) {
            toolbar.setBackgroundColor(Color.parseColor("#" + group.getActivePublicEvent().colorScheme));
        } else {
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }
        mContext = this;
        // -1 marks the normal create flow starting at step 0; any other value is the step to edit,
        // and the group id is then taken from the intent.
        int fragmentStartNumber = intent.getIntExtra("fragment", -1);
        if (fragmentStartNumber != -1) {
            groupId = intent.getStringExtra("group_id");
            currectFragmentNumber = fragmentStartNumber;
            startedForResult=true;
            intent.getBundleExtra("bundle");
        }else {
            currectFragmentNumber = 0;
        }
        // Shows the first screen; in the date mode the bundle carries the dates on to the date
        // fragment.
        showNextFragment(intent.getBundleExtra("bundle"));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        View v=findViewById(R.id.dots_container);
        if(v != null){
            // The step dots belong only to the create flow.
            v.setVisibility(startedForResult?View.GONE:View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        pickLocationHelper.start(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!presentingDeterminingLocation) {
            pickLocationHelper.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        this.menu = menu;
        // Next stays hidden until a fragment calls onFragmentChangeActionBar(true); in result mode
        // its title is Done.
        menu.findItem(R.id.action_next).setVisible(false);
        menu.findItem(R.id.action_next).setTitle(startedForResult ? R.string.done: R.string.next);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();


        switch (id) {
            //Next
            case R.id.action_next:
                if (startedForResult) {
                    returnResultToActivity();
                } else {
                    // showNextFragment overrides this increment when the container holds a tagged
                    // fragment, whose tag plus one becomes the step.
                    currectFragmentNumber++;
                    showNextFragment(null);
                }
                break;
            //Back arrow
            case android.R.id.home:
                if (startedForResult) {
                    returnResultToActivity();
                } else {
                    onBackPressed();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Derives the step as the tag of the shown fragment plus one, falling back to
     * currectFragmentNumber when no tagged fragment is shown. Example: with pick-friends (tag 0)
     * shown, Next gives step 1; in the create flow step 1 opens no new screen and only attempts
     * the group request. A location screen (tag -1) gives step 0, so pick-friends is shown again.
     */
    private void showNextFragment(Bundle bundle) {
        Fragment fr = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fr != null && fr.getTag()!=null) {
            currectFragmentNumber = Integer.parseInt(fr.getTag());
            currectFragmentNumber++;
        }
        switch (currectFragmentNumber) {
            case 0:
                if (!startedForResult) {
                    JSONObject status = new JSONObject();
                    try {
                        // The create flow reports its start together with the current onboarding
                        // status.
                        status.put("On board status", SettingsManager.getInstance().getOnboardStatus());
                    } catch (JSONException e) {
                    }
                    Tracker.getInstance(this).track("Group create started", status);
                }
                this.onFragmentInteraction(Constants.PICK_FRIEND_FRAGMENT, bundle);
                break;
            case 1:
                //Definitely this fragment comes from intent creation so I just deliver the bundle.
                if (startedForResult) {
                    this.onFragmentInteraction(Constants.PICK_DATE_FRAGMENT, bundle);
                }
                break;
        }
        // Any step past 0 tries the request; it returns at once while no friends are stored, as in
        // the date mode.
        if (currectFragmentNumber > 0) {
            makeGroupCreationRequest();
        }
    }

    /**
     * Ends result mode for the current step. Step 0 broadcasts group_user_added and falls through
     * into default, which returns RESULT_OK and finishes. Step 1 returns the selected dates, and
     * addDatesToGroup decides when the activity finishes.
     */
    private void returnResultToActivity() {
        Intent returnIntent = new Intent();
        switch (currectFragmentNumber) {
            case 0:
                Intent intent = new Intent();
                intent.setAction("group_user_added");
                sendBroadcast(intent);
                returnIntent.putExtra("fragment", PICK_FRIEND_FRAGMENT);
            default:
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                break;
            case 1:
                returnIntent.putStringArrayListExtra("parcelable", selectedDates);
                returnIntent.putExtra("fragment", PICK_DATE_FRAGMENT);
                addDatesToGroup(groupId, returnIntent);
                break;
        }
    }

    /**
     * Returns true when location, country, longitude and latitude are all set; state may be null.
     * Otherwise it logs the known fields, with empty strings for nulls, opens
     * DeterminingLocationActivity, starts the helper with true and returns false, so no request is
     * sent this time.
     */
    private boolean validLocation() {
        if (location == null || country == null || longitude == null || latitude == null) {
            presentingDeterminingLocation = true;
            JSONObject locationJson = new JSONObject();
            try {
                locationJson.put("location", location != null ? location : "");
                locationJson.put("state", state != null ? state : "");
                locationJson.put("country", country != null ? country : "");
                locationJson.put("longitude", longitude != null ? longitude : "");
                locationJson.put("latitude", latitude != null ? latitude : "");

            } catch (JSONException e1) {
            } finally {
                Tracker.getInstance(mContext).track("Determing location", locationJson);
            }
            Intent intent = new Intent(EditActivity.this, DeterminingLocationActivity.class);
            startActivity(intent);
            pickLocationHelper.start(true);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds the group JSON from userArray and the location fields and posts it through
     * APICall.createGroup. Each user gets defaults for missing data: gender female, locale en_US,
     * and a profile link and a large picture URL built from fb_id.
     */
    private void makeGroupCreationRequest() {
        boolean hasGenderM = false, hasGenderF = false;
        if (userArray == null || creatingGroup) {
            //This is not the step to make the request, or the group is already being created.
            return;
        }
        if (!validLocation()) {
            return;
        }
        try {
            final JSONObject resJson = new JSONObject();
            JSONArray users = new JSONArray();
            JSONObject user;
            for (int i = 0; i < userArray.length; i++) {
                user = new JSONObject();
                User mUser = userArray[i];

                user.put("fb_id", mUser.fb_id);
                user.put("fb_first_name", mUser.firstName);
                user.put("fb_last_name", mUser.lastName);
                if (mUser.gender != null && !mUser.gender.isEmpty()) {
                    user.put("fb_gender", mUser.gender);
                } else {
                    user.put("fb_gender", "female");
                }
                // Every member is sent as verified.
                user.put("fb_verified", true);
                user.put("fb_locale", mUser.locale != null ? mUser.locale : "en_US");
                user.put("fb_link", mUser.fb_link != null ? mUser.fb_link : String.format("https://facebook.com/profile.php?id=%s", mUser.fb_id));
                if (mUser.birthday != null)
                    user.put("fb_birthday", mUser.birthday);
                JSONArray profileImages = new JSONArray();
                //Without stored profile images, fall back to the Facebook profile picture:
                if (mUser.profileImages.size() == 0) {
                    JSONObject image = new JSONObject();
                    image.put("source", String.format("https://graph.facebook.com/%s/picture?type=large", mUser.fb_id));
                    image.put("is_profile_image", true);
                    profileImages.put(image);
                } else {
                    for (ProfileImage mImage : mUser.profileImages) {
                        JSONObject image = new JSONObject();
                        image.put("id", mImage.id);
                        image.put("source", mImage.getURL());
                        image.put("is_profile_image", mImage.getIsProfile());
                        profileImages.put(image);
                    }
                }
                user.put("fb_profile_images", profileImages);
                users.put(user);
                // Tallies genders for the group type: only "male" counts as male, while null,
                // empty or any other value counts as female.
                if (mUser.gender != null) {
                    if (userArray[i].gender.equals("male")) {
                        hasGenderM = true;
                    } else {
                        hasGenderF = true;
                    }
                } else {
                    hasGenderF = true;
                }
            }
            // Example: one male and one friend with null gender give mixed; only males give male;
            // an empty array gives female.
            String groupType;
            if (hasGenderF && hasGenderM) {
                groupType = "mixed";
            } else if (hasGenderM) {
                groupType = "male";
            } else {
                groupType = "female";
            }
            resJson.put("description", "");
            resJson.put("type", groupType);
            resJson.put("users", users);
            resJson.put("longitude", longitude);
            resJson.put("latitude", latitude);
            resJson.put("state", state);
            resJson.put("country_code", country);
            resJson.put("location", location);
            // The timezone is the device's default zone id.
            resJson.put("timezone", TimeZone.getDefault().getID());


            creatingGroup = true;
            APICall.createGroup(mContext, new SimpleResponseListener() {
                @Override
                public void onRequestSucceeded(Pair<Integer, String> response) {
                    Tracker.getInstance(mContext).track("Group created", resJson);
                    Group group = new Gson().fromJson(response.second, Group.class);
                    SettingsManager.getInstance().setCurrentGroup(group.id);
                    DatabaseHelper.getInstance(mContext).insertGroup(group);
                    GreenDao.processGroup(group);
                    SettingsManager.getInstance().setCurrentTab(0);
                    SettingsManager.getInstance().setOnboardStatus("");
                    Bundle args = new Bundle();
                    args.putBoolean("/private/groups", true);
                    Intent mintent = new Intent(mContext, NewMainActivity.class);
                    mintent.putExtra("bundle", args);
                    startActivity(mintent);
                }


                @Override
                public void onRequestFailed(Pair<Integer, String> response) {
                    creatingGroup = false;
                    Tracker.getInstance(mContext).track("Group create failed");
                }
            }, resJson);
        } catch (JSONException e) {
        }
    }


    /**
     * Returns the result at once when no dates were picked. Otherwise it updates the calling
     * DropdownFragment, if any, and posts a "dates" period for the group held in SettingsManager;
     * only after a successful post are the dates saved in SettingsManager and the result returned.
     */
    private void addDatesToGroup(String groupId, final Intent returnIntent) {
        if (selectedDates == null || selectedDates.size() == 0) {
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
            return;
        }
        final Period period = new Period();
        if (dropdownfragment != null) {
            // The dropdown shows the new dates before the server has confirmed them.
            dropdownfragment.updateDates(selectedDates, "dates");
        }
        period.period = "dates";
        period.dates = selectedDates;
        try {
            APICall.postGroupPeriodSelection(Heaps.getAppContext(), new SimpleResponseListener() {
                @Override
                public void onRequestSucceeded(Pair<Integer, String> response) {
                    SettingsManager.getInstance().saveCurrentDates(period.dates, period.period);
                    Log.d("Dates Posting", "Dates Posted Sucessfully");
                    // Only a successful post returns the dates and closes the activity. On failure
                    // the user stays on the date screen.
                    setResult(Activity.RESULT_OK, returnIntent);
                    EditActivity.this.finish();
                }

                @Override
                public void onRequestFailed(Pair<Integer, String> response) {
                    Log.d("Dates Posting", "Dates Posted Fail");
                }
            }, SettingsManager.getInstance().getCurrentGroup(), period);
        } catch (Exception e) {

        }
    }


    /**
     * Parses a yyyy-MM-dd day at midnight in the default zone and prints it with a time and a
     * numeric zone offset; any other input throws ParseException.
     */
    private String formatDate(String dateString) throws ParseException {
        Date date = originalFormat.parse(dateString);
        return targetFormat.format(date);
    }

    /**
     * Replaces the fragment in the container, tagging it with the step as a string;
     * showNextFragment reads that tag back to find the step.
     */
    private void showFragment(Fragment fragment, boolean addToBackStack, int tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, fragment, String.valueOf(tag));
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        Log.d("callingdates", "ok11");
        ft.commit();
    }

    @Override
    public void onFragmentInteraction(int sentCode, Bundle bundle) {
        Fragment fragment = null;
        // The location screens keep tag -1, so they are not counted as flow steps.
        int tag = -1;
        switch (sentCode) {
            case Constants.PICK_FRIEND_FRAGMENT:
                fragment = NewPickFriendsFragment.newPickFriendsFragment(userArray);
                tag = PICK_FRIEND_FRAGMENT;
                break;
            case Constants.PICK_DATE_FRAGMENT:
                fragment = PickDateFragment.newInstance(bundle);
                tag = PICK_DATE_FRAGMENT;
                break;
            case Constants.TURN_LOCATION_FRAGMENT:
                fragment = TurnLocationFragment.newInstance("", "");
                break;
            // The request-area screen also hides Next.
            case Constants.REQUEST_LOCATION_FRAGMENT:
                fragment = RequestAreaFragment.newInstance("", "");
                this.onFragmentChangeActionBar(false);
                break;
            case Constants.REQUESTED_LOCATION_FRAGMENT:
                fragment = RequestedLocationFragment.newInstance("", "");
                break;
            default:
        }

        // Every screen goes on the back stack, and onBackPressed counts those entries.
        showFragment(fragment, true, tag);
    }

    @Override
    public void onFragmentSendData(int key, Bundle bundle) {
        switch (key) {
            case 0:
                if (startedForResult) {
                    returnResultToActivity();
                    break;
                } else {
                    userArray = (User[]) bundle.getParcelableArray("parcelable");
                    break;
                }
            case 1:
                selectedDates = bundle.getStringArrayList("parcelable");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The count is read before popping. With one entry, the first screen is popped and the
        // recursive call, now seeing zero entries, lets the activity finish; both branches of the
        // group check do this.
        int stackCount = getSupportFragmentManager().getBackStackEntryCount();
        if (stackCount == 1) {
            if (DatabaseHelper.getInstance(mContext).getGroupCount() == 0 && !DatabaseHelper.getInstance(mContext).isCurrentGroupExists()) {
                super.onBackPressed();
                onBackPressed();
            } else {
                super.onBackPressed();
                onBackPressed();
            }
        } else {
            super.onBackPressed();
            // Popping a later screen steps back one and shows Next; on an empty stack the activity
            // finishes and Next is hidden.
            currectFragmentNumber--;
            this.onFragmentChangeActionBar(stackCount <= 0 ? false : true);
        }
    }


    @Override
    public void onFragmentChangeActionBar(boolean showNext) {
        if (menu != null && menu.findItem(R.id.action_next) != null) {
            menu.findItem(R.id.action_next).setVisible(showNext);
            if (currectFragmentNumber == 0 || startedForResult) {
                menu.findItem(R.id.action_next).setIcon((currectFragmentNumber == 0 || startedForResult) ? R.drawable.ic_check_white_48dp
                        : R.drawable.icon_arrow_forward_24dp);
            } else {
                menu.findItem(R.id.action_next).setIcon(R.drawable.icon_arrow_forward_24dp);
            }
        }
    }

    @Override
    public void onChageTitleListener(String title) {
        ((FontTextView)findViewById(R.id.group_toolbar_title)).setText(title);
    }
}
