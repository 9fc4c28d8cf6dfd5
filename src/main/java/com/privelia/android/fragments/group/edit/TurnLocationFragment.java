/*
 * Shows a location-off screen with two buttons and reports to the host activity, which must
 * implement OnFragmentInteractionListener. The settings button opens the system location settings,
 * and the other button sends Constants.REQUEST_LOCATION_FRAGMENT with no data. Each time the
 * fragment resumes, including on return from the settings, it checks whether location is on. If it
 * is, it pops the top back stack entry.
 */
package com.privelia.android.fragments.group.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privelia.android.R;
import com.privelia.android.utils.Constants;
import com.privelia.android.utils.Utilities;
import com.privelia.android.utils.listeners.OnFragmentInteractionListener;

/**
 * Tells the user that location is off: opens the location settings, or lets the user request
 * their area by name instead (code 8 to the host).
 */
public class TurnLocationFragment extends Fragment implements View.OnClickListener {
    private OnFragmentInteractionListener mListener;

    /**
     * Both arguments are ignored.
     */
    public static TurnLocationFragment newInstance(String param1, String param2) {
        return new TurnLocationFragment();
    }

    public TurnLocationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_turn_location, container, false);
        v.findViewById(R.id.turn_location_settings).setOnClickListener(this);
        v.findViewById(R.id.turn_location_request_area).setOnClickListener(this);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement the listener, so
        // the host must implement it.
        mListener = (OnFragmentInteractionListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a detached fragment keeps no reference to the activity.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the settings with location on: the flow goes on from the previous screen.
        if (Utilities.checkIfLocationsEnabled(getActivity())) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onClick(View v) {
        // Any other click, here the request-area button, goes to the host instead.
        if (v.getId() == R.id.turn_location_settings) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else {
            mListener.onFragmentInteraction(Constants.REQUEST_LOCATION_FRAGMENT, null);
        }
    }
}
