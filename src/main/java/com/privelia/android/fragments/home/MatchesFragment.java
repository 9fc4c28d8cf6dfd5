/*
 * Shows the current group's chatrooms as a list, with a header view for the internal group chat
 * and a camera button. setupMatchesList fetches the matches, stores each in the database and hands
 * them to MatchesAdapter; it runs on each resume unless a chatroom or camera screen was just
 * opened, and when a message or match broadcast for the current group arrives. Tapping a row opens
 * ChatroomActivity with request code 15 and marks the match seen, and the returned match then
 * updates that row or the header. Refresh is turned back on one second after any activity result.
 * The root view is cached, so later onCreateView calls reuse the same bound views.
 */
package com.privelia.android.fragments.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.lantaren.jsonapi.Models.JSONApiObject;
import com.privelia.android.ChatroomActivity;
import com.privelia.android.Manifest;
import com.privelia.android.photos.CameraActivity;
import com.privelia.android.R;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.model.Match;
import com.privelia.android.model.jsonapi.Chatroom;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.Constants;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.adapters.MatchesAdapter;
import com.privelia.android.utils.listeners.OnFragmentInteractionListener;
import com.privelia.android.utils.listeners.ParserResponseListener;
import com.privelia.android.utils.listeners.SimpleResponseListener;
import com.privelia.android.utils.service.API;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchesFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Package-private so MatchesFragment$$ViewInjector can assign these fields.
     */
    @InjectView(R.id.matches_list) ListView mListView;
    @InjectView(R.id.internal_group_chat) View headerView;
    @InjectView(R.id.matches_loader) ProgressBar progressBar;
    @InjectView(R.id.match_camera_botton) ImageButton cameraButton;
    @InjectView(R.id.matches_empty_list) TextView emptyList;

    private BroadcastReceiver receiver;
    private OnFragmentInteractionListener mListener;
    private Context mContext;
    /**
     * Created in onCreate from the context set in onAttach, with empty boxes turned off.
     */
    private MatchesAdapter mAdapter;
    /**
     * Inflated once and returned by every later onCreateView.
     */
    private View rootView;
    /**
     * Row last tapped; onActivityResult updates the match at this row.
     */
    private int position = 0;
    /**
     * Cleared when a chatroom or the camera is opened so the next onResume skips the reload; a
     * delayed runnable posted from onActivityResult sets it again.
     */
    boolean shouldRefresh = true;

    public static MatchesFragment newInstance(String param1, String param2) {
        return new MatchesFragment();
    }
    public MatchesFragment() { }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext is already set here because onAttach runs before onCreate.
        mAdapter = new MatchesAdapter(mContext);
        mAdapter.showEmptyBoxes = false;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("message");
        intentFilter.addAction("match");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String groupId = intent.getStringExtra("own_group");
                // Reloads only for broadcasts about the current group, ignoring case.
                if (groupId != null && groupId.equalsIgnoreCase(SettingsManager.getInstance().getCurrentGroup())) {
                    setupMatchesList();
                }
            }
        };

        // Unregistered in onDetach.
        getActivity().registerReceiver(receiver, intentFilter, Manifest.permission.INTERNAL_BROADCAST, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the cached view skips inflation, injection and listener setup, which ran on the
        // first call.
        if (rootView != null) { return rootView; }
        rootView = inflater.inflate(R.layout.fragment_matches_list, container, false);

        ButterKnife.inject(this, rootView);

        mAdapter.setListView(mListView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        headerView.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        cameraButton.setVisibility(View.GONE);
        // Tints the indeterminate spinner white.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        return rootView;
    }

    /**
     * Hides the list and header; the progress bar is left as it is.
     */
    public void showLoading() {
        mListView.setVisibility(View.GONE);
        headerView.setVisibility(View.GONE);
    }

    public void setupMatchesList() {

        final String groupId = SettingsManager.getInstance().getCurrentGroup();
        // Without a current group nothing is requested and the progress bar stays as it is.
        if (groupId.equalsIgnoreCase("")) return;
        progressBar.setVisibility(View.VISIBLE);

        // Requests the group's chatrooms of type 1 through the JSON API client; each returned
        // chatroom's channel is only written to the log and does not reach the list.
        API.getInstance().GET(
                mContext,
                String.format("/client/api/private/groups/%s/chatrooms-by-type/%d",
                        groupId,
                        1),
                new API.ResourceCallback() {
                    @Override
                    public void onSuccess(JSONApiObject response) {
                        // Unchecked cast through List<?> to treat the response data as chatrooms.
                        List<Chatroom> chatrooms = (List<Chatroom>)(List<?>)response.getData();
                        for (Chatroom chatroom : chatrooms) {
                            Log.d("", "CHATROOM " + chatroom.getChannel());
                        }
                    }

                    @Override
                    public void onError(String title, String description) {

                    }
                });

        APICall.getMatches(mContext, new ParserResponseListener<Match>() {
            @Override
            protected ArrayList<Match> convert(String response) {
                ArrayList<Match> matches = null;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray chatrooms = jsonObject.getJSONArray("chatrooms");
                    DatabaseHelper databaseHelper = DatabaseHelper.getInstance(mContext);
                    Gson gson = new Gson();
                    matches = new ArrayList<Match>();
                    for (int i = 0; i < chatrooms.length(); i++) {
                        Match match = gson.fromJson(chatrooms.getJSONObject(i).toString(), Match.class);
                        matches.add(match);
                        // Each match is stored under the group id while parsing, before the
                        // success callback runs.
                        databaseHelper.insertMatch(match, groupId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    matches = null;
                }
                return matches;

            }

            @Override
            public void onRequestSucceeded(Pair<Integer, ArrayList<Match>> matches) {
                // Drops the result if the current group changed after the request started.
                if (!groupId.equalsIgnoreCase(SettingsManager.getInstance().getCurrentGroup())) { return;}
                ArrayList<Match> matchList = matches.second;
                // A null list, from a JSON error in convert, leaves the progress bar and camera
                // button untouched.
                if(matchList != null){
                //show empty list message if there are no actual matches
                if(matchList.size() < 1) {
                    emptyList.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                }else{
                // With exactly one match the empty message is shown and the list hidden, while the
                // adapter still receives it with the header view; two or more show the list.
                emptyList.setVisibility(matches.second.size() == 1 ? View.VISIBLE : View.GONE);
                mListView.setVisibility(matches.second.size() > 1 ? View.VISIBLE : View.GONE);
                mAdapter.setMatches(matches.second, headerView);
                }

                progressBar.setVisibility(View.GONE);
                cameraButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onRequestFailed(Pair<Integer, ArrayList<Match>> matches) {

                // On failure the empty message is shown; the list and camera button are left as
                // they are.
                progressBar.setVisibility(View.GONE);
                emptyList.setVisibility(View.VISIBLE);

            }
        }, groupId, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // False after opening a chatroom or the camera, so returning from them does not reload.
        if(shouldRefresh){
            setupMatchesList();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the interface the activity lacks.
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(receiver);
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Kept so the returned match can replace this row.
        this.position = position;
        Match match = mAdapter.getItem(position);
        Intent intent = new Intent(mContext, ChatroomActivity.class);
        intent.putExtra("parcelable", (Parcelable) match);
        // Code 15 is what onActivityResult checks for a returned match.
        startActivityForResult(intent, 15);
        shouldRefresh = false;

        // Only an unseen match is reported as seen; the result of the call is ignored.
        if (!match.seen)
            APICall.setMatchSeen(mContext, new SimpleResponseListener(){

                @Override
                public void onRequestSucceeded(Pair<Integer, String> responseData) {

                }

                @Override
                public void onRequestFailed(Pair<Integer, String> responseData) {

                }
            }, SettingsManager.getInstance().getCurrentGroup(), match.getChannelHash(), true, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to code 15 with a "parcelable" extra updates the list; the match
        // is marked seen with no new messages.
        if (requestCode == 15 && resultCode == Activity.RESULT_OK && data.hasExtra("parcelable")) {
            Match match = data.getParcelableExtra("parcelable");
            match.seen = true;
            match.newMessages = 0;
            // "group_match" entries are list rows updated at the remembered position; other types
            // update the header view.
            if (match.type.equalsIgnoreCase("group_match"))
                mAdapter.updateMatch(match, position);
            else
                mAdapter.updateHeaderView(match);
        }
        // Runs for every request code and result. onActivityResult is delivered before onResume,
        // so the resume after returning still sees shouldRefresh false, and refresh comes back
        // 1000 ms later.
        Handler handler = new Handler();
        Runnable enableRefresh = new Runnable() {
            public void run() {
                shouldRefresh = true;
            }
        };

        handler.postDelayed(enableRefresh, 1000);
    }

    @Override
    public void onClick(View view) {
        // Both the camera and the header open another screen, so the next resume skips the reload.
        shouldRefresh = false;
        if (view.getId() == R.id.match_camera_botton) {
            dispatchTakePictureIntent();
        } else {
            Intent intent = new Intent(mContext, ChatroomActivity.class);
            // The header always opens the adapter's static internal chatroom, with the same
            // request code as a tapped row.
            intent.putExtra("parcelable", (Parcelable) MatchesAdapter.internalChatroom);
            startActivityForResult(intent, 15);
        }
    }

    /**
     * Opens CameraActivity with the image-capture request code from Constants.
     */
    private void dispatchTakePictureIntent() {
        // Create an intent to take a picture

        Intent takePictureIntent = new Intent(getActivity(), CameraActivity.class);

        // The result is not handled in onActivityResult beyond re-enabling refresh.
        startActivityForResult(takePictureIntent, Constants.REQUEST_IMAGE_CAPTURE);
    }
}
