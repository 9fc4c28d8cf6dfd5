/*
 * Shows a fixed confirmation screen whose single OK button finishes the whole host activity, not
 * just this fragment. It keeps no state and reads no arguments.
 */
package com.privelia.android.fragments.group.edit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privelia.android.R;

/**
 * Confirms that the user's city was requested. A group cannot be made there yet, so OK leaves
 * group creation.
 */
public class RequestedLocationFragment extends Fragment {

    /**
     * Both arguments are ignored, and the instance gets no arguments bundle.
     */
    public static RequestedLocationFragment newInstance(String param1, String param2) {
        return new RequestedLocationFragment();
    }

    public RequestedLocationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_requested_location, container, false);
        v.findViewById(R.id.requested_location_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish closes the activity holding this fragment, so its other fragments go with
                // it.
                getActivity().finish();
            }
        });
        return v;
    }
}
