/*
 * Shows one group's profile screen and, when that group is the user's current group, lets the user
 * edit it. onAttach keeps the context and registers a receiver, and onCreate reads the id, token
 * and parcelled group from the arguments. onCreateView injects the views, chooses edit or
 * read-only mode by comparing the id with the stored current group, and calls retrieveGroup, which
 * fetches the group (and mutual friends for other groups) and fills the views through initData.
 * onStart loads the hello count, status and period, and onStop posts the owner's edits back.
 * canEdit and the shared period object steer most callbacks, and results leave through broadcasts
 * and calls on the activity.
 */
package com.privelia.android.fragments.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.common.base.Function;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.privelia.android.EditActivity;
import com.privelia.android.Heaps;
import com.privelia.android.Manifest;
import com.privelia.android.R;
import com.privelia.android.UsersProfileActivity;
import com.privelia.android.custom.CircleImageView;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.database.GreenDao;
import com.privelia.android.model.Group;
import com.privelia.android.model.Period;
import com.privelia.android.model.Status;
import com.privelia.android.model.User;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.Constants;
import com.privelia.android.utils.FacebookUtils;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.TooltipWindow;
import com.privelia.android.utils.Utilities;
import com.privelia.android.utils.Views;
import com.privelia.android.utils.adapters.WhenAdapter;
import com.privelia.android.utils.imagecache.AsyncTask;
import com.privelia.android.utils.listeners.OnChangeTitleListener;
import com.privelia.android.utils.listeners.OnFragmentInteractionListener;
import com.privelia.android.utils.listeners.OnGroupRetrievedListener;
import com.privelia.android.utils.listeners.PeriodResponseListener;
import com.privelia.android.utils.listeners.SimpleResponseListener;
import com.privelia.android.utils.listeners.StatusResponseListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupFragment extends Fragment implements OnClickListener, Function<User, Void> {
    @InjectView(R.id.group_dates)                             Spinner groupDates;
    @InjectView(R.id.discover_invite_friends)                 TextView discover_friends;
    @InjectView(R.id.groupdistance)                           TextView groupdistance;
    @InjectView(R.id.main_layout)                             LinearLayout main_layout;
    @InjectView(R.id.dates_section)                           LinearLayout dates_section;
    @InjectView(R.id.average_age_section)                     LinearLayout averageAgeSection;
    @InjectView(R.id.hellopanel)                              LinearLayout helloPanel;
    @InjectView(R.id.groupstatuspanel )                       LinearLayout groupstatuspanel;
    @InjectView(R.id.groupview_images_container)              LinearLayout imageContainer;
    @InjectView(R.id.groupview_avarage_age)                   TextView avarageAge;
    @InjectView(R.id.groupview_sharedfriends)                 TextView sharedFriendsText;
    @InjectView(R.id.groupview_sharedfriends_extra)           TextView sharedFriendsTextExtra;
    @InjectView(R.id.say_hello)                               TextView sayHello;
    @InjectView(R.id.senthellotag)                            TextView sendHello;
    @InjectView(R.id.groupview_shared_friends_container)      LinearLayout sharedFriendsPicturesContainer;
    @InjectView(R.id.group_edittext_description)              EditText description;
    @InjectView(R.id.group_edittext_status)                   EditText groupstatus;
    @InjectView(R.id.group_title_edittext)                    EditText title;
    @InjectView(R.id.grouptitletext)                          TextView groupTitle;
    @InjectView(R.id.groupstatustext)                         TextView groupstatustext;
    @InjectView(R.id.dates)                                   TextView datestext;
    @InjectView(R.id.group_description_text)                  TextView descriptiontext;
    @InjectView(R.id.groupview_delete_group)                  TextView deleteGroup;

    /**
     * Registered in onAttach and unregistered in onDetach; those two calls must stay paired.
     */
    private BroadcastReceiver receiver;

    /**
     * The attaching activity, set in onAttach and nulled in onDetach. Deleting the group and
     * removing yourself report through it.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Stays null unless the activity implements OnChangeTitleListener, which is why onResume
     * checks it before each use.
     */
    private OnChangeTitleListener mTitleListener;
    private View rootView;
    /**
     * The group shown on screen. It is replaced by server data, by the receiver's reload and by
     * apply, and it is set to null before a forced refetch.
     */
    private Group groupObj;
    private String mGroupId, mGroupToken;
    private List<User> mutualFriends;
    private Context mContext;
    /**
     * Handles to the running group and mutual-friends requests. onCreateView cancels them before
     * starting new ones, and each is set to null once its response has been handled.
     */
    private AsyncTask groupTask, friendsTask;
    private TooltipWindow tipWindow;
    /**
     * Set true when getPeriod fills the period from the server, so that the spinner selection this
     * causes does not open the date picker. Each selection resets it to false.
     */
    boolean isApiCalled = false;
    boolean skipupdateEvent = true;
    /**
     * True only after onCreateView finds this group's id equal to the stored current group;
     * makenonEditable sets it to false.
     */
    private boolean canEdit = false;
    /**
     * One instance shared with the WhenAdapter and the spinner listener. getPeriod overwrites its
     * fields in place rather than replacing the object.
     */
    private Period period = new Period();
    /**
     * Set by getCount when the server reports a status object; true swaps the Say Hello button for
     * the sent tag.
     */
    boolean hasHelloed = false;
    /**
     * Time when hellos are refilled, parsed in getCount and turned into days or hours by
     * show_outofhellos_PopUp.
     */
    private Date nextHelloDate;

    /**
     * Sends the current title, status, spinner position, period and dates as the "updates" bundle
     * of a "com.privelia.android.group-info-update" broadcast.
     */
    public void broadcastIntent() {
        Intent intent = new Intent();
        intent.setAction("com.privelia.android.group-info-update");
        Bundle updates = new Bundle();
        updates.putString("title", title.getText().toString());
        updates.putString("status", groupstatus.getText().toString());
        updates.putInt("dates", groupDates.getSelectedItemPosition());
        updates.putString("period", period.period);
        // The raw cast requires period.dates to be an ArrayList or null at runtime; any other List
        // type throws ClassCastException.
        updates.putSerializable("date", (ArrayList)period.dates);
        intent.putExtra("updates", updates);
        // mContext is only set in onAttach, so this call needs the fragment to have been attached.
        mContext.sendBroadcast(intent);
}
    /**
     * The bundle should carry "group_id", "group_token" and a Group under "parcelable"; onCreate
     * reads all three.
     */
    public static GroupFragment newInstance(final Bundle args) {
        final GroupFragment fragment = new GroupFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String message = "Sending a Hello notifies \nthe other group that \nyou like them";
        // The tooltip is built once here and shown by initData next to the Say Hello button.
        tipWindow = new TooltipWindow(getActivity(), message);

        if (getArguments() != null) {
            mGroupId = getArguments().getString("group_id");
            mGroupToken = getArguments().getString("group_token");
            // The current group is loaded from the local database only when no id was passed and
            // canEdit is already true. Otherwise the parcelled Group from the arguments is used,
            // which may be null; retrieveGroup copes with a null group.
            if (mGroupId.isEmpty() && canEdit) {
                mGroupId = SettingsManager.getInstance().getCurrentGroup();
                setGroup(DatabaseHelper.getInstance(mContext).getGroupById(mGroupId));
            } else {
                setGroup((Group) getArguments().getParcelable("parcelable"));
            }
        }
    }

    @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                               final Bundle savedInstanceState) {
        // The root view is kept in a field, so when the view is recreated the same inflated tree,
        // with its listeners and injected fields, is returned without inflating or injecting
        // again.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_group_grid, container, false);
        ButterKnife.inject(this, rootView);

        discover_friends.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this fragment as the Function that receives each picked User (see apply),
                // together with the ids of the current members.
                FacebookUtils.pickFriendsOrStartOnBoard(GroupFragment.this, GroupFragment.this, getUserIds());
            }
        });


        groupDates.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The spinner's own first selection, before the server's period is known, is not
                // a choice and would post "inactive" over the group's period.
                if (period.period.isEmpty()) return;
                // A period choice turns off the onPause broadcast until onResume sets it back on.
                showsendIntent = false;
                // Positions follow the WhenAdapter order that addDateListener also uses: 0
                // inactive, 1 today, 2 this-week, 3 custom dates. The first three clear any custom
                // dates.
                switch (position) {
                    case 0: period.period = "inactive";
                        if (period.dates != null)
                            period.dates.clear();
                        break;
                    case 1: period.period = "today";
                        if (period.dates != null)
                            period.dates.clear();
                        break;
                    case 2: period.period = "this-week";
                        if (period.dates != null)
                            period.dates.clear();
                        break;
                    // When isApiCalled is true, the selection came from addDateListener after
                    // server data arrived, so the picker (request code 0) is not opened. The flag
                    // is then cleared.
                    case 3: if (!isApiCalled) EditActivity.startPickDates(GroupFragment.this, period.dates, 0);
                    isApiCalled = false;
                        break;
                }

                // Every selection on the user's own group is posted, including ones set from server
                // data; another group's period is only shown.
                if (canEdit) postPeriodToServer();
                isApiCalled = false;

            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Gives the title and status keyboards a Done action, which the editor listeners below
        // handle.
        title.setImeOptions(EditorInfo.IME_ACTION_DONE);
        groupstatus.setImeOptions(EditorInfo.IME_ACTION_DONE);

        title.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftkeyboard();
                    // After Done the field stops taking focus. The touch listener turns focus in
                    // touch mode back on, so a tap starts editing again. Returning false still
                    // lets the default Done handling run.
                    title.setFocusable(false);
                }
                return false;
            }
        });

        title.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
               title.setFocusableInTouchMode(true);
                // Returns false so that the touch still reaches the EditText and places the
                // cursor.
                return false;
            }
        });

        groupstatus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                groupstatus.setFocusableInTouchMode(true);
                return false;
            }
        });

        groupstatus.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager inputMethodManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Uses the window token of the focused view to close the keyboard, then drops
                    // focusability in the same way as the title field.
                    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    groupstatus.setFocusable(false);
                }
                return false;
            }
        });

        // Edit mode holds only when this group is the user's stored current group. The spinner
        // gets its adapter and handlers, the hello panel is hidden, and the description and delete
        // controls are shown.
        if (SettingsManager.getInstance().getCurrentGroup().equals(mGroupId)) {
            canEdit = true;
            addDateListener();
            helloPanel.setVisibility(View.GONE);
            description.setClickable(true);
            description.setFocusable(true);
            description.setVisibility(View.VISIBLE);
            deleteGroup.setVisibility(View.VISIBLE);
            deleteGroup.setOnClickListener(this);
            description.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                       // Done on the description only hides the cursor; the text stays editable
                       // and is saved in onStop.
                       v.setCursorVisible(false);
                    }
                    return false;
                }
            });
        } else {
           // Another group's screen requests its distance and then becomes read-only through
           // makenonEditable.
           if (!canEdit) getDistance();
            description.setClickable(false);
            description.setFocusable(false);
          makenonEditable();
        }
        // Any request still pending from an earlier view is cancelled before retrieveGroup starts
        // new ones.
        if (groupTask != null) {
            groupTask.cancel(true);
        }

        if (friendsTask != null) {
            friendsTask.cancel(true);
        }

        retrieveGroup();
        // Clicks on the button reach onClick under R.id.say_hello.
        sayHello.setOnClickListener(this);
        return rootView;
    }

    /**
     * Closes the keyboard through the window token of the focused view, and does nothing when no
     * view has focus.
     */
    private void hideSoftkeyboard() {

        InputMethodManager inputMethodManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getActivity().getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Posts the shared period for the group id stored in settings, which in edit mode is the same
     * as mGroupId.
     */
    private void postPeriodToServer() {
        APICall.postGroupPeriodSelection(Heaps.getAppContext(),
                new SimpleResponseListener(), SettingsManager.getInstance().getCurrentGroup(), period);
    }

    /**
     * Turns the screen into a read-only view of another group. Edit labels and buttons are hidden,
     * inputs are disabled, and the title, status, description and spinner get one_x side margins
     * and two_x top margins.
     */
    public void makenonEditable() {
        getDistance();
        canEdit = false;
        discover_friends.setVisibility(View.GONE);
        deleteGroup.setVisibility(View.GONE);
        groupTitle.setVisibility(View.GONE);
        groupstatustext.setVisibility(View.GONE);
        datestext.setVisibility(View.GONE);
        descriptiontext.setVisibility(View.GONE);

        // getDimension returns pixels as a float; the int cast drops the fraction.
        int left = (int) mContext.getResources().getDimension(R.dimen.one_x);
        int right = left;
        int top =  (int) mContext.getResources().getDimension(R.dimen.two_x);
        int bottom = top;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)title.getLayoutParams();
        params.setMargins(left, top, right, right);
        title.setLayoutParams(params);
        title.setClickable(false);
        title.setEnabled(false);

        LinearLayout.LayoutParams statusParams = (LinearLayout.LayoutParams)groupstatus.getLayoutParams();
        statusParams.setMargins(left, top, right, bottom);
        groupstatus.setLayoutParams(statusParams);
// A blank status hides its panel; getStatus shows the panel again if a non-empty status arrives.
if (groupstatus.getText().toString().trim().length() == 0) groupstatuspanel.setVisibility(View.GONE);
        groupstatus.setEnabled(false);
        groupstatus.setClickable(false);
        // Multi-line, so a long status from another group wraps instead of scrolling.
        groupstatus.setSingleLine(false);

        LinearLayout.LayoutParams descriptionParams = (LinearLayout.LayoutParams)description.getLayoutParams();
        descriptionParams.setMargins(left, top, right, bottom);
        description.setLayoutParams(descriptionParams);
        // Placeholder text. initData replaces it only when the group's description is longer than
        // five characters, and initData runs after this method in onCreateView.
        description.setText("This Group has not made description yet");
        description.setEnabled(false);
        description.setClickable(false);

        LinearLayout.LayoutParams datesParams = (LinearLayout.LayoutParams)groupDates.getLayoutParams();
        datesParams.setMargins(left, top, right, bottom);
        groupDates.setLayoutParams(datesParams);
        groupDates.setClickable(false);
        groupDates.setEnabled(false);

    }

    /**
     * Shows how far away the other group is, requested in km for that group and the stored
     * location. Only a 200 response with all three fields updates the text; a parse error leaves
     * it hidden.
     */
    public void getDistance() {
        APICall.getDistanceForGroup(Heaps.getAppContext(),
                new SimpleResponseListener() {
                    @Override
                    public void onRequestSucceeded(Pair<Integer, String> responsePair) {
                        // Only HTTP 200 is handled; any other code leaves the distance view as it
                        // was.
                        if (responsePair.first == HttpURLConnection.HTTP_OK) {
                            try {
                                JSONObject jsonObj = new JSONObject(responsePair.second);
                                String distance = jsonObj.getString("distance");
                                String unit = jsonObj.getString("unit");
                                String postfix = jsonObj.getString("postfix");

                                // Capitalises the first letter of postfix. For example postfix
                                // "less", distance "5" and unit "km" give "Less than 5km away".
                                groupdistance.setText(String.format("%s than %s%s away",
                                        postfix.substring(0, 1).toUpperCase() + postfix.substring(1), distance, unit));
                                groupdistance.setVisibility(View.VISIBLE);
                            } catch (JSONException e) {
                            }
                        }
                    }
                    @Override
                    public void onRequestFailed(Pair<Integer, String> responsePair) {
                        Log.d("distance fail ", responsePair.second);
                    }
                },mGroupId,
                SettingsManager.getInstance().getLatitude(),
                SettingsManager.getInstance().getLongitude(), "km");
    }

    /**
     * Asks how many hellos the current group has left toward this group. It draws the balance as a
     * badge on the Say Hello button, stores the reset time, and shows the sent tag when a hello
     * has already been sent.
     */
    public void getCount() {

        APICall.getHelloCount(Heaps.getAppContext(),
                new SimpleResponseListener() {
                    @Override
                    public void onRequestSucceeded(Pair<Integer, String> responsePair) {
                        JSONObject jsonObj = null;
                        try {
                            jsonObj = new JSONObject(responsePair.second);
                            String balance = jsonObj.getString("balance");
                            String time = jsonObj.getString("reset_date_time");
                            Bitmap bitmap = getHelloNo(balance);
                            // The badge is skipped when getHelloNo returns null, which happens
                            // once the fragment is no longer added.
                            if (bitmap != null) sayHello.setCompoundDrawablesWithIntrinsicBounds(null, null, new BitmapDrawable(getHelloNo(balance)), null);
                            // A reset time that does not match this pattern is only logged, and
                            // nextHelloDate keeps its earlier value.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
                            try {
                                nextHelloDate = sdf.parse(time);
                            } catch (Exception e) {
                                Log.d("DateError", e.toString());
                            }

                            // A "status" object in the response means a hello was already sent.
                            // Without the key, hasHelloed keeps whatever value it had before.
                            if (jsonObj.has("status")) {
                                JSONObject status = jsonObj.getJSONObject("status");
                                if (status != null) {
                                    hasHelloed = true;
                                } else {
                                    hasHelloed = false;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // This runs even after a JSON error, using whatever hasHelloed holds at
                        // that point.
                        if (hasHelloed) {
                            sayHello.setVisibility(View.GONE);
                            sendHello.setVisibility(View.VISIBLE);
                        }
                    }
                    @Override
                    public void onRequestFailed(Pair<Integer, String> responsePair) {
                        Log.d("count fail ", responsePair.second);
                    }

                }, SettingsManager.getInstance().getCurrentGroup(), mGroupId);
    }
    /**
     * Holds the last "result" string from sayHello.
     */
    String helloResponse = "";
    /**
     * Controls whether onPause broadcasts the group info. onResume sets it to true and a spinner
     * choice sets it to false.
     */
    boolean showsendIntent = true;

    /**
     * Sends a hello from the current group to this group, and the server's "result" picks the
     * reaction. "already-helloed" shows who sent it, "no-hellos-left" shows the wait popup,
     * "helloed" animates and closes the screen, and "match" does nothing. An exception from
     * parsing or from the popups is only printed.
     */
    public void sayHello() {
        APICall.sayHello(Heaps.getAppContext(),
                new SimpleResponseListener() {
                    @Override
                    public void onRequestSucceeded(Pair<Integer, String> responsePair) {
                        JSONObject jsonObj = null;
                        try {
                            jsonObj = new JSONObject(responsePair.second);
                            helloResponse  = jsonObj.getString("result");
                            Log.d("sayhello", responsePair.second + "");

                            switch(helloResponse.trim()) {
                            case "already-helloed":
                                jsonObj.getJSONObject("status").getString("date");
                                // The id and first name of the member who already sent the hello
                                // come from status.user and feed the popup.
                                JSONObject user = jsonObj.getJSONObject("status").getJSONObject("user");
                                String user_id = user.getString("id");
                                String firstname = user.getString("firstname");
                                user.getString("lastname");

                                show_alreadyhello_PopUp(user_id, firstname);
                                break;
                            case "match":
                                break;
                            case "no-hellos-left":
                                show_outofhellos_PopUp();
                                break;
                            case "helloed":
                                startHelloAnimation();
                                break;
                            }
                            }
                         catch (Exception je) {
                            je.printStackTrace();
                        }
                    }
                    @Override
                    public void onRequestFailed(Pair<Integer, String> responsePair) {
                        Log.d("response fail ", responsePair.second);
                    }

                }, SettingsManager.getInstance().getCurrentGroup(), mGroupId);
    }

    /**
     * An explainer shown before the first hello. Its send button records the first hello, sends it
     * and closes the dialog, while "not now" only closes.
     */
    public void showPopUp() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.group_hello_popup);
        TextView text = (TextView) dialog.findViewById(R.id.message);

        TextView notnow = (TextView) dialog.findViewById(R.id.not_now);
        TextView sendahello = (TextView) dialog.findViewById(R.id.sendahello);

        notnow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        sendahello.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SettingsManager.getInstance().hasMadeFirstHello()) SettingsManager.getInstance().setFirstHello();
                sayHello();
                dialog.dismiss();
            }
        });

        ImageView image = (ImageView) dialog.findViewById(R.id.avatar_container);
        // The dialog shows the other group's large avatar with corners rounded by 8.
        ImageLoader.getInstance().displayImage(groupObj.getGroupAvatar390(), image, new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(8))
                .build());

        SpannableString styledString = new SpannableString("Sending a Hello notifies the other group that you like them\n\n\n You can send 3 Hellos each week");
        // The bold spans use fixed character offsets into the text. 10 to 15 is "Hello" after
        // "Sending a ", and 78 to 84 is "Hellos" in "You can send 3 Hellos", so any wording change
        // needs new offsets.
        styledString.setSpan(new StyleSpan(Typeface.BOLD), 10, 15, 0);
        styledString.setSpan(new StyleSpan(Typeface.BOLD), 78, 84, 0);
        text.setText(styledString);
        dialog.show();
    }

    /**
     * Reuses the hello popup layout, swapping the two-button block for a single "got it" button,
     * and names the member whose hello was already sent.
     */
    public void show_alreadyhello_PopUp(String id, String name) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.group_hello_popup);
        TextView text = (TextView) dialog.findViewById(R.id.message);

        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.buttonsblock);
        layout.setVisibility(View.GONE);

        layout = (LinearLayout) dialog.findViewById(R.id.singleblock);
        layout.setVisibility(View.VISIBLE);
        TextView gotit = (TextView) dialog.findViewById(R.id.gotit);

        gotit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        ImageView image = (ImageView) dialog.findViewById(R.id.avatar_container);
        // The sender is looked up in the local database by id, and their first profile image is
        // shown.
        User user =  DatabaseHelper.getInstance(mContext).getUserById(id);
        ImageLoader.getInstance().displayImage(user.getProfileImages().get(0).getURL(), image, new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(8))
                    .build());

        SpannableString styledString = new SpannableString(name + " already sent a Hello\n to  this group\n\nWe'll save your Hello for another group");
        styledString.setSpan(new StyleSpan(Typeface.BOLD), 10, 14, 0);
        styledString.setSpan(new StyleSpan(Typeface.BOLD), 69, 77, 0);
        text.setText(styledString);
        dialog.show();
    }

    /**
     * Tells the user they have no hellos left and how long until the refill, shown in whole days
     * or, when under a day, in hours.
     */
    public void show_outofhellos_PopUp() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.group_hello_popup);
        TextView text = (TextView) dialog.findViewById(R.id.message);

        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.buttonsblock);
        layout.setVisibility(View.GONE);

        layout = (LinearLayout) dialog.findViewById(R.id.singleblock);
        layout.setVisibility(View.VISIBLE);
        TextView gotit = (TextView) dialog.findViewById(R.id.gotit);

        gotit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
         // Offset of the bold "Hello" in "to Hello them". With "1 day" that word spans 86 to 91.
         // "N days" is one character longer and "N hours" two longer, hence the increments below.
         // The increments assume a single-digit count.
         int startFont = 86;
        // Whole days and whole hours between now and nextHelloDate. For example, 30 hours ahead
        // gives days 1, shown as "1 day", and 5 hours ahead gives days 0, shown as "5 hours".
        int days = Days.daysBetween(new DateTime(new Date()), new DateTime(nextHelloDate)).getDays();
        int hours = Hours.hoursBetween(new DateTime(new Date()), new DateTime(nextHelloDate)).getHours();
        String time;
        if (days >= 1) {
            if (days == 1) {
                time = "1 day";
            } else {
                time = days + " days";
                   startFont ++;
            }
        } else {
            time = hours + " hours";
            startFont+=2;
        }
        ImageView image = (ImageView) dialog.findViewById(R.id.avatar_container);
        // Shows the avatar of the user's own current group, loaded from the local database.
        ImageLoader.getInstance().displayImage( DatabaseHelper.getInstance(mContext).getGroupById(SettingsManager.getInstance().getCurrentGroup()).getGroupAvatar390(),  image, new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(8))
                .build());

        SpannableString styledString = new SpannableString("You ran out of Hellos!\n\n" + time + "\n\n until you get more...\n\nAsk someone from your group to Hello them, they might have some left.");
        // 15 to 21 is "Hellos" in "You ran out of Hellos!".
        styledString.setSpan(new StyleSpan(Typeface.BOLD), 15, 21, 0);
        styledString.setSpan(new StyleSpan(Typeface.BOLD), startFont, startFont + 5, 0);
        text.setText(styledString);
        dialog.show();
    }


    /**
     * Only stores the group; callers draw it through initData or addPhotos.
     */
    private void setGroup(final Group group) {
        groupObj = group;

    }

    @Override public void onAttach(final Activity activity) {
        super.onAttach(activity);

        mContext = activity;
        final IntentFilter filter = new IntentFilter();
        filter.addAction("profile_image_update");
        // On "profile_image_update" the current group is reloaded from storage and passed to the
        // activity, and the photos are redrawn. The activity must implement
        // OnGroupRetrievedListener by then, because the cast is not checked.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setGroup(GreenDao.loadCurrentGroup());
                ((OnGroupRetrievedListener) mContext).onGroupRetrieved(groupObj, true);
                addPhotos();
            }
        };
        // Only senders holding the INTERNAL_BROADCAST permission can reach this receiver.
        mContext.registerReceiver(receiver, filter, Manifest.permission.INTERNAL_BROADCAST, null);

        try {
            // An activity that is not an OnFragmentInteractionListener makes attach fail with a
            // ClassCastException that names it.
            mListener = (OnFragmentInteractionListener) activity;
            if (activity instanceof OnChangeTitleListener) {
                mTitleListener = (OnChangeTitleListener) activity;
            }
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString()
                                                 + " must implement OnFragmentInteractionListener");
        }
    }

    @Override public void onStart() {
        super.onStart();
        // The hello count matters only for another group; status and period are reloaded on every
        // start.
        if(!canEdit) getCount();
        skipupdateEvent = true;
        updateUI();
    }

    public void updateUI() {
        getStatus();
        getPeriod();
    }

     /**
      * Builds a fresh WhenAdapter over the shared period and selects the entry that matches it,
      * using the same order as the spinner listener. When no kind matches, a read-only screen
      * hides the dates section. setSelection fires onItemSelected, which on the user's own group
      * posts the period.
      */
     public void addDateListener() {
        groupDates.setAdapter(new WhenAdapter(groupDates, period));
        skipupdateEvent = true;
        if (period.isInactive()) groupDates.setSelection(0);
        else if (period.isToday()) groupDates.setSelection(1);
        else if (period.isThisWeek()) groupDates.setSelection(2);
        else if (period.isDates()) groupDates.setSelection(3);
         else if (!canEdit) dates_section.setVisibility(View.GONE);
    }

    @Override public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach.
        mContext.unregisterReceiver(receiver);
        mListener = null;
    }

    @Override
    public void onDestroy() {
        // Closes the tooltip if it is still showing when the fragment is destroyed.
        if (tipWindow != null && tipWindow.isTooltipShown()) {
            tipWindow.dismissTooltip();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        showsendIntent = true;
        // Another group's title goes to the activity, except for event groups, which send their
        // groupTitle field in both modes. The user's own non-event group sends no title.
        if (mTitleListener != null && groupObj != null && !canEdit && !groupObj.getGroupType().equalsIgnoreCase("event")) {
            mTitleListener.onChageTitleListener(groupObj.getGroupTitle());
        } else if (mTitleListener != null && groupObj != null && groupObj.getGroupType().equalsIgnoreCase("event"))
        {
            mTitleListener.onChageTitleListener(groupObj.groupTitle);
        }

    }

    @Override
    public void onPause() {

        super.onPause();
        // Broadcasts the current title, status and period on every pause unless a spinner choice
        // was made since the last resume.
        if ( showsendIntent) {
            broadcastIntent();
        }
    }

    private void retrieveGroup() {

        // In edit mode with no group yet, the locally stored current group is used.
        if (canEdit && groupObj == null) {
            setGroup(GreenDao.loadCurrentGroup());
        }
        // A known group is drawn at once from local data and then refreshed from the server. With
        // only an id, the request still goes out. With neither a group nor an id, nothing is
        // fetched.
        if (groupObj != null) {
            initData();
        } else if (mGroupId != null && !mGroupId.isEmpty()) {
        } else {
            return;
        }

        groupTask = APICall.getGroup(mContext,
            new SimpleResponseListener() {
                @Override
                public void onRequestSucceeded(Pair<Integer, String> responsePair) {
                    try {
                        // The parsed group is stored in the local database. If parsing fails, the
                        // locally stored current group is used instead.
                        groupObj = new Gson().fromJson(responsePair.second, Group.class);
                        DatabaseHelper.getInstance(mContext).insertGroup(groupObj);
                    } catch (final JsonParseException e) {
                        groupObj = GreenDao.loadCurrentGroup();
                    }

                    setGroup(groupObj);
                    // Views are touched only while the fragment is added. The activity hears about
                    // the refreshed group only in edit mode.
                    if (isAdded()) {
                        initData();
                        if (canEdit && mContext instanceof OnGroupRetrievedListener) {
                            ((OnGroupRetrievedListener) mContext)
                                    .onGroupRetrieved(groupObj, true);
                        }
                    }
                    groupTask = null;
                }

                @Override
                public void onRequestFailed(Pair<Integer, String> responsePair) {
                }
            }, mGroupId, mGroupToken, true);

        // Mutual friends are fetched only for another group.
        if (!canEdit) {
            friendsTask = APICall.getMutualFriends(mContext,
                    new SimpleResponseListener() {
                        @Override
                        public void onRequestSucceeded(Pair<Integer, String> responsePair) {
                            // A new list is built for each response; a JSON error keeps the users
                            // parsed so far.
                            mutualFriends = new ArrayList<>();
                            try {
                                final JSONArray array = new JSONArray(responsePair.second);
                                for (int i = 0; i < array.length(); ++i) {
                                    final User user = new Gson().fromJson(
                                            array.getJSONObject(i).toString(), User.class);
                                    mutualFriends.add(user);
                                }
                            } catch (final JSONException e) {
                                e.printStackTrace();
                            }

                            // Shared friends are shown only while attached and for non-event
                            // groups, and the picture row is rebuilt from scratch each time.
                            if (isAdded() && !groupObj.groupType.equalsIgnoreCase("event")) {
                                // The second argument is the plural suffix: 1 friend gives "", and
                                // 3 friends give "s".
                                final String sharedFriends = String.format(
                                        getString(R.string.shared_friends_count),
                                        mutualFriends.size(), mutualFriends.size() == 1 ? "" : "s");
                                sharedFriendsText.setText(sharedFriends);
                                sharedFriendsText.setVisibility(View.VISIBLE);
                                sharedFriendsTextExtra.setVisibility(View.VISIBLE);
                                sharedFriendsPicturesContainer.setVisibility(View.VISIBLE);
                                friendsTask = null;

                                sharedFriendsPicturesContainer.removeAllViews();

                                for (final User user : mutualFriends) {
                                    final LinearLayout friendView = createSharedFriendView(user);
                                    sharedFriendsPicturesContainer.addView(friendView);
                                }
                            }
                        }

                        @Override
                        public void onRequestFailed(Pair<Integer, String> responsePair) {
                        }
                    }, mGroupId);
        }
    }

    /**
     * Builds one shared-friend tile: a circular picture with the friend's first name below it.
     */
    private LinearLayout createSharedFriendView(final User user) {
        final LinearLayout view = new LinearLayout(mContext);
        view.setOrientation(LinearLayout.VERTICAL);
        final TextView text = new TextView(mContext);
        text.setText(user.firstName);
        text.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        int smallMargin = (int) mContext.getResources().getDimension(R.dimen.half_small_margin);
        final CircleImageView image = new CircleImageView(mContext);
        // 60 dp converted to pixels; at density 2.0 the picture is 120 px square.
        int size = (int) (60 * Utilities.getDensity(mContext));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(smallMargin, 0, 0, smallMargin);
        image.setLayoutParams(params);
        Utilities.loadImageView(user.getProfileImage().getURL(), image);

        view.addView(image);
        view.addView(text);
        return view;
    }

    private void initData() {

        addPhotos();
        // A title of more than six space-separated words, for example seven, becomes multi-line,
        // but only in edit mode.
        final String [] words = groupObj.getGroupTitle().split(" ");
         if (canEdit && words.length > 6) title.setSingleLine(false);
        title.setText(groupObj.getGroupTitle());

        // Descriptions of five characters or fewer are not shown, and the field keeps its
        // placeholder or layout text.
        if (groupObj.getDescription().length() > 5) {
            description.setText(groupObj.getDescription());
        }
       // Average age is hidden in edit mode and for events. It is shown only when the server value
       // is above zero.
       if (canEdit || groupObj.groupType.equalsIgnoreCase("event")) {
           avarageAge.setVisibility(View.GONE);
       } else if (groupObj.getGroupAvarageAge() > 0) {
            String age = String.format(getString(R.string.avarage_age), groupObj.getGroupAvarageAge());
            avarageAge.setText(age);
            averageAgeSection.setVisibility(View.VISIBLE);
        }

        // On another group's screen, the tooltip is shown only until it has been seen once. It is
        // posted so that it runs after the button is laid out, and the flag is stored right away
        // so that later screens skip it.
        if (!canEdit) {
            if (!SettingsManager.getInstance().hasSeenBallon()) {
                sayHello.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!tipWindow.isTooltipShown()) {
                            tipWindow.showToolTip(sayHello);
                        }
                    }
                });
            }
            if (!SettingsManager.getInstance().hasSeenBallon()) SettingsManager.getInstance().setFirstSeen();
        }
    }

    /**
     * Clears the photo area, sorts the members through Utilities, and redraws them with the layout
     * that fits the member count.
     */
    private void addPhotos() {

        if (imageContainer != null ) {
            imageContainer.removeAllViews();
        }
        Utilities.sortUsers(groupObj.members);
        addPhotos(imageContainer, groupObj, canEdit);

    }
    /**
     * Loads the group status, using the token variant when a token was passed in.
     */
    public void getStatus() {
        final StatusResponseListener responseListener = new StatusResponseListener() {
            @Override
            public void onRequestSucceeded(Pair<Integer, Status> response) {
                // The panel is shown for a non-empty status, and always in edit mode so that the
                // owner can type one.
                if (!response.second.statusText.equalsIgnoreCase("") || canEdit ) {
                    groupstatuspanel.setVisibility(View.VISIBLE);
                    groupstatus.setText(response.second.statusText);
                }
            }
            @Override
            public void onRequestFailed(Pair<Integer, Status> response) {
                     // A failed request hides the panel only on another group's screen.
                     if(!canEdit) groupstatuspanel.setVisibility(View.GONE);
            }
        };

        if (mGroupToken != null) {
            APICall.getGroupStatusWithToken(mContext, responseListener, mGroupId, mGroupToken);
        } else {
            APICall.getGroupStatus(mContext, responseListener, mGroupId);
        }
    }

    /**
     * Loads the group's period selection and copies it into the shared period object.
     */
    private void getPeriod() {
        final PeriodResponseListener responseListener = new PeriodResponseListener() {
            @Override
            public void onRequestSucceeded(Pair<Integer, Period> response) {
                period.period = response.second.period;
                period.dates = response.second.dates;
                // Set before addDateListener, whose setSelection would otherwise open the date
                // picker for a custom-dates period.
                isApiCalled = true;
                addDateListener();

            }
            @Override
            public void onRequestFailed(Pair<Integer, Period> response){
               // On failure another group's screen hides the dates section, while the owner keeps
               // the spinner.
               if (!canEdit) dates_section.setVisibility(View.GONE);
            }
        };

        if (mGroupToken == null) {
            APICall.getGroupPeriodSelection(Heaps.getAppContext(), responseListener, mGroupId);
        } else {
            APICall.getGroupPeriodSelectionWithToken(Heaps.getAppContext(), responseListener, mGroupId, mGroupToken);
        }
    }

    @Override public void onStop() {
        super.onStop();

        // The keyboard is closed once for the focused view and again for the description's window.
        hideSoftkeyboard();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(description.getWindowToken(), 0);

        // Edits are saved only for the user's own group. The status is posted, and a successful
        // post rebroadcasts the group info. Title and description are sent separately through
        // updateGroup.
        if (SettingsManager.getInstance().getCurrentGroup().equals(mGroupId)) {
            APICall.postGroupStatus(mContext, new SimpleResponseListener() {
                @Override
                public void onRequestSucceeded(Pair<Integer, String> response) {
                    Log.d("Group Posting Status", "Success");
                    broadcastIntent();
                }

                @Override
                public void onRequestFailed(Pair<Integer, String> response) {

                }
            }, mGroupId, new Status(groupstatus.getText().toString()));

            // A JSON error here is only printed, and whatever fields were already put are still
            // sent.
            JSONObject groupInfo = new JSONObject();
            try {
                groupInfo.put("title", title.getText().toString());
                groupInfo.put("description", description.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            APICall.updateGroup(mContext,
                    new SimpleResponseListener() {
                        @Override
                        public void onRequestSucceeded(Pair<Integer, String> responsePair) {
                        }

                        @Override
                        public void onRequestFailed(Pair<Integer, String> responsePair) {
                        }
                    }, mGroupId, groupInfo);
        }
    }

    /**
     * Collects the server ids of all current members, sized to the member count.
     */
    private Set<String> getUserIds() {
        final Set<String> set = new HashSet<>(groupObj.members.size());
        for (final User member : groupObj.members) {
            set.add(member.id);
        }
        return set;
    }

    @Override public void onClick(final View v) {
         // The cross button removes the user id stored in its tag. Say Hello shows the explainer
         // until the first hello and afterwards sends directly. The delete label opens the
         // delete-or-leave dialog. Any other view tagged with a User opens the profile pager at
         // that member's position, found by matching the profile image URL.
         switch (v.getId()) {
             case R.id.group_edit_crossbutton:
                 removeUserFromGroup((String) v.getTag());
                 break;
             case R.id.say_hello:
                 if (!SettingsManager.getInstance().hasMadeFirstHello()) {
                     showPopUp();
                 } else {
                     sayHello();
                 }
                 break;
             case R.id.groupview_delete_group:
                 showAlert();
                 break;
             default :
                 final int position = v.getTag() == null ? 0 : convertClickedImageToPosition(
                        ((User) v.getTag()).getProfileImage().getURL());
                 UsersProfileActivity.start(mContext, groupObj.id, groupObj.members, position, ((User) v.getTag()).id);
                 break;
         }
    }
    /**
     * Records the first hello and tints the button, then after 700 ms returns RESULT_OK with
     * "hello" set to true and closes the activity with a slide animation.
     */
    public void startHelloAnimation() {
        if (!SettingsManager.getInstance().hasMadeFirstHello()) SettingsManager.getInstance().setFirstHello();
        sayHello.setBackgroundColor(getResources().getColor(R.color.add_friends_color));
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent();
                i.putExtra("hello", true);
                getActivity().setResult(Activity.RESULT_OK, i);
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            }
        }, 700);
    }

    /**
     * Offers three choices: delete the group, leave it by removing the current user (found by
     * matching their Facebook id among the members), or cancel.
     */
    private void showAlert() {
        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.are_you_sure_delete_group))
                .setMessage(mContext.getString(R.string.remember_there_are_still_other))
                .setPositiveButton(R.string.delete_group_separated, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        deleteGroup();
                    }
                })
                .setNeutralButton(R.string.leave_group, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        removeUserFromGroup(getServerIdFromFacebook(SettingsManager.getInstance().getCurrentUserFacebookId()));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * On success the local group and the current-group setting are cleared, then interaction code
     * 5 is sent.
     */
    private void deleteGroup() {
        APICall.deleteGroup(mContext, new SimpleResponseListener() {
            @Override
            public void onRequestSucceeded(
                    Pair<Integer, String> response) {
                Log.d("delete group ", "sucess : ");
                DatabaseHelper.getInstance(mContext).deleteCurrentGroup();
                SettingsManager.getInstance().clearCurrentGroup();
                mListener.onFragmentInteraction(Constants.GROUPS_FRAGMENT, null);

            }

            @Override
            public void onRequestFailed(
                    Pair<Integer, String> response) {
                Log.d("Test", "Fail code : " + String.valueOf(response.first));
            }
        }, groupObj.id);
    }

    private void removeUserFromGroup(final String userId) {
        // Removal is refused at exactly two members; a warning about the group's size is shown
        // instead.
        if (groupObj.members.size() == 2) {
            showWarningAlert();
            return;
        }
        final User user = DatabaseHelper.getInstance(mContext).getUserById(userId);

        // The member must be in the local database so that the confirmation can name them;
        // otherwise only a toast is shown.
        if (user == null) {
            Toast.makeText(Heaps.getAppContext(), "An error occurred - please try again.", Toast.LENGTH_SHORT).show();
        } else {
            new AlertDialog.Builder(mContext)
                    .setTitle(mContext.getString(R.string.remove_member_header))
                    .setMessage(String.format(mContext.getString(R.string.remove_member_body), user.firstName))
                    .setPositiveButton(R.string.yes_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            APICall.removeUser(mContext, new SimpleResponseListener() {

                                @Override
                                public void onRequestSucceeded(Pair<Integer, String> response) {
                                    // Removing yourself returns to the groups list and clears the
                                    // current group. Removing someone else refetches the group and
                                    // broadcasts "group_user_removed".
                                    if (getServerIdFromFacebook(SettingsManager.getInstance().getCurrentUserFacebookId()).equals(userId)) {
                                        mListener.onFragmentInteraction(Constants.GROUPS_FRAGMENT, null);
                                        SettingsManager.getInstance().clearCurrentGroup();
                                    } else {
                                        groupObj = null;
                                        retrieveGroup();
                                        Intent broadcast = new Intent();
                                        broadcast.setAction("group_user_removed");
                                        getActivity().sendBroadcast(broadcast);
                                    }
                                }

                                @Override
                                public void onRequestFailed(Pair<Integer, String> response) {
                                    Log.d("Test", "Failed : " + response.second);
                                }
                            }, groupObj.id, userId);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    private void showWarningAlert() {
        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.delete_group_question))
                .setMessage(mContext.getString(R.string.you_cannot_remove_people))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
    /**
     * Linear search of the members for the given Facebook id. Returns the member's server id, or
     * null when no member matches.
     */
    private String getServerIdFromFacebook(final String facebookId){
        for (final User user : groupObj.members) {
            if (user.fb_id.equals(facebookId)) {
                return user.id;
            }
        }
        return null;
    }

    @Override public void onActivityResult(final int requestCode, final int resultCode,
                                                   final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 3 whose "fragment" extra is 0 forces a refetch of the group.
        if (resultCode == Activity.RESULT_OK && requestCode == 3) {
        switch(data.getIntExtra("fragment", -1)) {
                   case 0:
                       groupObj = null;
                       retrieveGroup();
                       break;
                }
        }
        // Every result is also handed to FacebookUtils, with this fragment as the Function that
        // receives the picked users.
        FacebookUtils.pickFriendsIfResultOk(this, requestCode, resultCode, this,
                getUserIds());
    }
    /**
     * Returns the index of the first member whose profile image URL equals url, or 0 when none
     * match.
     */
    private int convertClickedImageToPosition(final String url){
        int selectedUser = 0;
        for(int i = 0; i < groupObj.members.size(); i++){
            if (groupObj.members.get(i).getProfileImage().getURL().equals(url)) {
                selectedUser = i;
                break;
            }
        }
        return selectedUser;
    }

    /**
     * Chooses a photo layout by member count, and an event always uses the single-photo layout
     * with the group image. Photo sizes come from the screen width less the margins. For example,
     * on a 1080 px screen with a 16 px margin, two members get (1080 - 32) / 2 = 524 px each.
     */
    private void addPhotos(final ViewGroup userPhotosContainer, final Group group, final boolean canEdit) {
        final Context context = userPhotosContainer.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final Resources resources = context.getResources();

        final float screenWidth = resources.getDisplayMetrics().widthPixels;
        final float margin = resources.getDimension(R.dimen.small_margin);
        int offset = 0;
        // offset is always 0 here, so member indices map directly onto slots. Zero members fall to
        // the default case, and its loop adds no columns.
        int size = group.members.size() + offset;
        boolean isEvent = false;
        if (group.groupType != null && group.groupType.equals("event")) {
            size = 1;
            isEvent = true;
        }
        switch (size) {
            case 1: {
                final float photoSize = (screenWidth - 1.0f * margin);
                inflater.inflate(R.layout.photos_1, userPhotosContainer);
                displayProfilePhoto(userPhotosContainer, R.id.photo_1, group, 0, photoSize, canEdit, isEvent);
                break;
            }

            case 2: {
                final float photoSize = (screenWidth - 2.0f * margin) / 2.0f;
                inflater.inflate(R.layout.photos_2, userPhotosContainer);
                displayProfilePhoto(userPhotosContainer, R.id.photo_1, group, 0, photoSize, canEdit);
                displayProfilePhoto(userPhotosContainer, R.id.photo_2, group, 1, photoSize, canEdit);
                break;
            }

            case 3: {
                final float photoSize = (screenWidth - 3.0f * margin) / 2.5f;
                inflater.inflate(R.layout.photos_3, userPhotosContainer);
                displayProfilePhoto(userPhotosContainer, R.id.photo_1, group, 0, photoSize, canEdit);
                displayProfilePhoto(userPhotosContainer, R.id.photo_2, group, 1, photoSize, canEdit);
                displayProfilePhoto(userPhotosContainer, R.id.photo_3, group, 2, photoSize, canEdit);
                break;
            }

            case 4: {
                // Four members form a 2x2 grid. Both rows reuse the ids photo_1 and photo_2, so
                // each lookup is scoped to its row.
                final float photoSize = (screenWidth - 3.0f * margin) / 2.0f;
                inflater.inflate(R.layout.photos_4, userPhotosContainer);
                final View row = Views.find(userPhotosContainer, R.id.row_1);
                displayProfilePhoto(row, R.id.photo_1, group, 0, photoSize, canEdit);
                displayProfilePhoto(row, R.id.photo_2, group, 1, photoSize, canEdit);
                final View row2 = Views.find(userPhotosContainer, R.id.row_2);
                displayProfilePhoto(row2, R.id.photo_1, group, 2, photoSize, canEdit);
                displayProfilePhoto(row2, R.id.photo_2, group, 3, photoSize, canEdit);
                break;
            }

            default: {
                final float photoSize = (screenWidth - 3.0f * margin) / 2.5f;
                inflater.inflate(R.layout.photos_a_lot, userPhotosContainer);
                final ViewGroup containerForManyPhotos = (ViewGroup) Views.find(userPhotosContainer,
                        R.id.user_photos_many);
                final LayoutInflater layoutInflater = LayoutInflater
                        .from(userPhotosContainer.getContext());

                // Five or more members are laid out in columns of two, (n + 1) / 2 columns in all.
                // For example, five members give three columns, and the last column's second slot
                // is skipped because index 5 is not below the member count.
                for (int i = 0; i < (group.members.size() + offset + 1) / 2; i++) {
                    final View column = layoutInflater.inflate(R.layout.photos_column,
                            containerForManyPhotos, false);
                    displayProfilePhoto(column, R.id.photo_1, group, i * 2 - offset, photoSize, canEdit);
                    displayProfilePhoto(column, R.id.photo_2, group, i * 2 + 1 - offset, photoSize, canEdit);
                    containerForManyPhotos.addView(column);
                }
                break;
            }
        }
    }

    private void displayProfilePhoto(final View view, final int viewId, final Group group,
                                     final int userIndex, final float photoSize, final boolean canEdit) {

        // Passes isEvent as false, so the photo is the member's own, with a name and click
        // handling.
        displayProfilePhoto(view, viewId, group, userIndex, photoSize, canEdit, false);

    }

    private void displayProfilePhoto(final View view, final int viewId, final Group group,
                                     final int userIndex, final float photoSize, final boolean canEdit, final boolean isEvent) {

        // Slots past the end of the member list are left untouched. An event with no members
        // therefore shows nothing.
        if (userIndex < group.members.size()) {
            final View singlePhotoContainer = Views.find(view, viewId);
            final ImageView imageView = (ImageView) Views.find(singlePhotoContainer, R.id.photo);
            final ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = (int) photoSize;
            layoutParams.height = (int) photoSize;
            imageView.setLayoutParams(layoutParams);

            // A negative index only sizes the slot and loads no image.
            if (userIndex >= 0) {
                final User user = group.members.get(userIndex);
                String url;
                if (isEvent) {
                    // An event slot shows the group's first image, with no name and no click
                    // handling.
                    url = group.groupImage.get(0).getURL();
                } else {
                    url = user.getProfileImage().getURL();

                    // The position and group are stored as tags, and the click listener reads them
                    // back from the clicked view rather than from this call.
                    singlePhotoContainer.setTag(R.id.user_position, userIndex);
                    singlePhotoContainer.setTag(R.id.group, group);
                    singlePhotoContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            final Group clickedGroup = (Group) Views.tag(v, R.id.group);
                            final int userPosition = (Integer) Views.tag(v, R.id.user_position);
                            final User user = clickedGroup.members.get(userPosition);
                            UsersProfileActivity.start(v.getContext(), clickedGroup.id, clickedGroup.members, userPosition, user.id);
                        }
                    });

                    Views.setText(singlePhotoContainer, R.id.member_name, user.firstName);
                }
                ImageLoader.getInstance().displayImage(url, imageView,
                        Heaps.getDisplayImageOptionsRoundedSquare());
                // In edit mode each member's delete button carries that member's id and opens the
                // removal flow.
                if (canEdit) {
                    final View deleteMemberButton = singlePhotoContainer.findViewById(R.id.delete_member_right);
                    deleteMemberButton.setVisibility(View.VISIBLE);
                    deleteMemberButton.setTag(R.id.user_id, user.id);
                    deleteMemberButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            removeUserFromGroup((String) Views.tag(v, R.id.user_id));
                        }
                    });
                }
            }
        }
    }

    @Override public Void apply(final User user) {
        // Only users not yet in the group are added and sent to the server.
        if (!groupObj.members.contains(user)) {
            try {
                final JSONObject userJson = new JSONObject();
                userJson.put("fb_id", user.fb_id);
                userJson.put("fb_first_name", user.firstName);
                userJson.put("fb_last_name", user.lastName);
                userJson.put("fb_gender", user.gender);
                userJson.put("fb_birthday", user.birthday);
                userJson.put("fb_link", user.fb_link);

                // Sends the Facebook fields to the current group. The server's response is parsed
                // as the new User, appended to the members, stored locally, and the photos are
                // redrawn.
                APICall.addUser(mContext, new SimpleResponseListener() {
                    public void onRequestSucceeded(
                            final Pair<Integer, String> response) {
                        final User user = new Gson().fromJson(response.second,
                                User.class);
                        groupObj.members.add(user);
                        DatabaseHelper.getInstance(mContext).insertUser(user);
                        addPhotos();
                    }

                    public void onRequestFailed(
                            final Pair<Integer, String> response) {
                        Toast.makeText(Heaps.getAppContext(), "An error occurred - please try again.", Toast.LENGTH_SHORT).show();
                    }
                }, SettingsManager.getInstance().getCurrentGroup(), userJson);
            } catch (final JSONException e) {
            }
        }
        return null;
    }
    /**
     * Draws the hello balance as white text on a filled circle, sized from the Say Hello button's
     * height. Returns null when the fragment is not added.
     */
    public Bitmap getHelloNo(String balance) {
        if (!isAdded()) return null;
        int height = sayHello.getHeight();
        // 10 dp is taken off the button height and the result is scaled by the density. For
        // example, height 120 px at density 2.0 gives (120 - 20) * 2 = 200 px, and a text size of
        // 200 - 20 = 180 px.
        int size = height - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        final float scale = getResources().getDisplayMetrics().density;
        size = (int) (size * scale + 0.5f);
        int textHeight = size - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

        Log.d("height", height + "|" + size);
        Bitmap bitmap = Bitmap.createBitmap(size , size , Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#7F7A92"));
        canvas.drawCircle(size / 2, size / 2, size / 2, paint);

        paint.setColor(Color.WHITE);
        paint.setTextSize(textHeight);
        paint.setTypeface(Typeface.createFromAsset(getActivity().getAssets() , "fonts/SF-UI-Display-Medium.ttf"));
        paint.setTextAlign(Paint.Align.CENTER);
        // The text is centred horizontally, with its baseline a fifth of the size above the
        // bottom, for example at 160 px in a 200 px badge.
        canvas.drawText(balance, size / 2, size - size / 5, paint);

        return bitmap;
    }
}
