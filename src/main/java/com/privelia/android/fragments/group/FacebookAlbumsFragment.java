/*
 * Lists a Facebook user's photo albums, or the photos of one album, choosing between the two by
 * whether an "album_id" argument is present. With no album id it builds a ListView, requests the
 * albums through APICall.getFacebookAlbums with the session's access token, and a tap passes that
 * album's id to the host under the albums-fragment constant. With an id it builds a four-column
 * GridView of that album's photos, and a tap sends the photo's "link" and "photo_id" to the host.
 * The ids and links arrays are filled in the response callbacks and read by the click handlers,
 * indexed by adapter position.
 */
package com.privelia.android.fragments.group;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.privelia.android.R;
import com.privelia.android.fragments.BaseFragment;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.Constants;
import com.privelia.android.utils.Utilities;
import com.privelia.android.utils.listeners.OnFragmentInteractionListener;
import com.privelia.android.utils.listeners.OnFragmentSendDataListener;
import com.privelia.android.utils.listeners.ParserResponseListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookAlbumsFragment extends BaseFragment {

    private OnFragmentInteractionListener mListener;
    private OnFragmentSendDataListener mFragmentSendDataListener;

    /**
     * The empty default selects album-list mode in onCreateView; a null read from the arguments in
     * onCreate selects the same mode.
     */
    private String albumId = "";
    private ListView mListView;
    private GridView mGridView;

    private Context mContext;
    /**
     * Holds album ids in list mode and photo ids in grid mode; ids[N] belongs to adapter row N
     * because both are filled in the same loop order.
     */
    private String[] ids;
    private String link;
    /**
     * Per-photo "source" URLs; the same array is handed to GridAdapter, so a tapped cell's
     * position finds the URL that cell shows.
     */
    private String[] links;

    /**
     * The args may carry "album_id"; without it the fragment shows the album list instead of a
     * photo grid.
     */
    public static FacebookAlbumsFragment newInstance(Bundle args) {
        FacebookAlbumsFragment fragment = new FacebookAlbumsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public FacebookAlbumsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            albumId = getArguments().getString("album_id");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // Casting here makes a host that lacks either interface fail when attached rather than on
        // the first tap.
        try {
            mListener = (OnFragmentInteractionListener) activity;
            mFragmentSendDataListener = (OnFragmentSendDataListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AbsListView result;
        if (albumId == null || albumId.isEmpty()) {
            mListView = new ListView(mContext);
            // The list starts without an adapter; one is set only after the albums arrive and
            // parse.
            mListView.setAdapter(null);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Bundle args = new Bundle();
                    // Only rows of an adapter built from ids exist, so position is always in range
                    // of the array filled just before that adapter.
                    args.putString("album_id", ids[position]);
                    mListener.onFragmentInteraction(Constants.FACEBOOK_ALBUMS_FRAGMENT, args);
                }
            });
            getAlbumsFromFacebook();
            result = mListView;
        } else {
            mGridView = new GridView(mContext);
            mGridView.setAdapter(null);
            // The columns stretch to share the grid's width, and GridAdapter sizes each cell to a
            // quarter of the screen width to match the four columns.
            mGridView.setNumColumns(4);
            mGridView.setColumnWidth(-1);
            mGridView.setVerticalSpacing(5);
            mGridView.setHorizontalSpacing(5);
            mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Bundle args = new Bundle();
                    args.putString("link", links[position]);
                    args.putString("photo_id", ids[position]);
                    // The chosen photo's URL and id go to the host before the screen is left.
                    mFragmentSendDataListener.onFragmentSendData(-1, args);
                    // Leave both the photo grid and the album list
                    ((Activity) mContext).onBackPressed();
                    ((Activity) mContext).onBackPressed();
                }
            });
            getPhotosFromAlbum(albumId);
            result = mGridView;
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume passes false to the host's action-bar hook.
        mFragmentSendDataListener.onFragmentChangeActionBar(false);
    }

    /**
     * Shows a loading dialog, takes the active session or else one restored from the cache, and
     * requests the albums with its access token; each way out (no session, success, failure)
     * dismisses the dialog.
     */
    private void getAlbumsFromFacebook() {
        showLoadingDialog();
        Session session = Session.getActiveSession();
        if (session == null) {
            session = Session.openActiveSessionFromCache(mContext);
        }
        // Without either there is no token to ask Facebook with.
        if (session == null) {
            dismissLoadingDialog();
            showErrorMessage(R.string.nothing_here);
            return;
        }
        APICall.getFacebookAlbums(mContext, new ParserResponseListener<JSONObject>() {
            @Override
            public void onRequestSucceeded(Pair<Integer, ArrayList<JSONObject>> response) {
                ArrayList<JSONObject> graphs = response.second;
                Log.d("Album Names", String.valueOf(response.second) + "|");
                dismissLoadingDialog();
                // A null or empty album list shows the "nothing here" toast and leaves the list
                // without an adapter.
                if (graphs != null && graphs.size() != 0) {
                    String[] values = new String[graphs.size()];
                    ids = new String[graphs.size()];
                    try {
                        for (int i = 0; i < graphs.size(); i++) {
                            // getString throws when a key is missing, which the catch turns into a
                            // toast with no adapter set, leaving ids partly filled.
                            ids[i] = graphs.get(i).getString("id");
                            values[i] = graphs.get(i).getString("name");
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                                android.R.layout.simple_list_item_1, android.R.id.text1, values) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                // Every row is forced to a white background with black text,
                                // whatever the theme gives.
                                view.setBackgroundColor(Color.WHITE);
                                ((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.BLACK);
                                return view;
                            }
                        };
                        mListView.setAdapter(adapter);
                    } catch (Exception e) {
                        showErrorMessage(R.string.nothing_here);
                    }
                } else {
                    showErrorMessage(R.string.nothing_here);
                }
            }

            @Override
            public void onRequestFailed(Pair<Integer, ArrayList<JSONObject>> response) {
                dismissLoadingDialog();
                showErrorMessage(R.string.nothing_here);
            }

            @Override
            protected ArrayList<JSONObject> convert(String response) {
                ArrayList<JSONObject> graphs = new ArrayList<JSONObject>();
                try {
                    JSONArray data = new JSONObject(response).getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        graphs.add(data.getJSONObject(i));
                    }
                } catch (Exception e) {
                } finally {
                    return graphs;
                }
            }
        }, session.getAccessToken());
    }

    /**
     * Mirrors getAlbumsFromFacebook, passing albumId along with the token so the photos of that
     * album are requested.
     */
    private void getPhotosFromAlbum(String albumId) {
        showLoadingDialog();
        Session session = Session.getActiveSession();
        if (session == null) {
            session = Session.openActiveSessionFromCache(mContext);
        }
        if (session == null) {
            dismissLoadingDialog();
            showErrorMessage(R.string.nothing_here);
            return;
        }
        APICall.getFacebookPhotos(mContext, new ParserResponseListener<JSONObject>() {
            @Override
            public void onRequestSucceeded(Pair<Integer, ArrayList<JSONObject>> response) {
                dismissLoadingDialog();
                ArrayList<JSONObject> graphs = response.second;
                // Unlike the album list, a null or empty result leaves the grid blank with no
                // message.
                if (graphs != null && graphs.size() != 0) {
                    links = new String[graphs.size()];
                    ids = new String[graphs.size()];
                    try {
                        for (int i = 0; i < graphs.size(); i++) {
                            // "source" is the image URL shown in the grid and handed to the host
                            // when tapped.
                            links[i] = graphs.get(i).getString("source");
                            ids[i] = graphs.get(i).getString("id");
                        }
                        // The adapter is set only after both parallel arrays are completely
                        // filled.
                        mGridView.setAdapter(new GridAdapter(links));
                    } catch (Exception e) {
                        showErrorMessage(R.string.nothing_here);
                    }
                }
            }

            @Override
            public void onRequestFailed(Pair<Integer, ArrayList<JSONObject>> response) {
                dismissLoadingDialog();
                showErrorMessage(R.string.nothing_here);
            }

            @Override
            protected ArrayList<JSONObject> convert(String response) {
                ArrayList<JSONObject> graphs = new ArrayList<JSONObject>();
                try {
                    JSONArray data = new JSONObject(response).getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        graphs.add(data.getJSONObject(i));
                    }
                } catch (Exception e) {
                } finally {
                    return graphs;
                }
            }
        }, session.getAccessToken(), albumId);
    }

    private void showErrorMessage(int messageId) {
        Toast.makeText(mContext, messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows one square ImageView per URL; getItem and getItemId return placeholders, so clicks are
     * resolved by position into the fragment's arrays.
     */
    class GridAdapter extends BaseAdapter {
        String[] links;

        public GridAdapter(String[] links) {
            this.links = links;
        }

        @Override
        public int getCount() {
            return links.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused as they are; new ones are sized square at a quarter of the
            // screen width, e.g. 1080 / 4 = 270 px.
            if (convertView == null) {
                convertView = new ImageView(mContext);
                convertView.setLayoutParams(new GridView.LayoutParams(Utilities.getScreenWidth(mContext) / 4, Utilities.getScreenWidth(mContext) / 4));
            }
            // Each bind loads its URL again into the view, replacing whatever image a recycled
            // view held.
            Utilities.loadImageView(links[position], (ImageView) convertView);
            return convertView;
        }
    }
}
