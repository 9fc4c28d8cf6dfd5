/*
 * Lets the user ask for a new area by typing a city name. A click geocodes the name with the
 * platform Geocoder to at most one match, then sends the name and its coordinates, as empty
 * strings when nothing matches or lookup throws, to APICall.requestCity. Success tells the host
 * activity to show the requested-location screen; failure shows a toast.
 */
package com.privelia.android.fragments.group.edit;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.privelia.android.R;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.Constants;
import com.privelia.android.utils.listeners.OnFragmentInteractionListener;
import com.privelia.android.utils.listeners.SimpleResponseListener;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user request a new area by city name
 */
public class RequestAreaFragment extends Fragment implements
		View.OnClickListener {
	private OnFragmentInteractionListener mListener;
	private Context mContext;
	private EditText cityName;

	/**
	 * Both parameters are ignored; the fragment gets no arguments.
	 */
	public static RequestAreaFragment newInstance(String param1, String param2) {
		return new RequestAreaFragment();
	}

	public RequestAreaFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_request_location,
				container, false);
		v.findViewById(R.id.picklocation_sendRequest).setOnClickListener(this);
		cityName  = (EditText) v.findViewById(R.id.picklocation_cityRequest);
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mContext = activity;
		try {
			// The host activity must implement the listener; otherwise attaching fails with a
			// message naming that activity.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onClick(View v) {
		Geocoder gcd = new Geocoder(mContext, Locale.getDefault());
		String lng = "";
		String lat = "";
		List<Address> addresses = null;
		Address address = null;
		try {
			// maxResults 1 means the loop runs at most once; an empty list leaves both coordinates
			// "".
			addresses = gcd.getFromLocationName(cityName.getText().toString(), 1);
			for (Address ad : addresses) {
				address = ad;
				lng = String.valueOf(address.getLongitude());
				lat = String.valueOf(address.getLatitude());
			}
		} catch (IOException e) {

		}
		// The request is sent whether or not geocoding found the city.
		APICall.requestCity(mContext, new SimpleResponseListener() {
			@Override
			public void onRequestSucceeded(Pair<Integer, String> response) {
				// mListener is cleared in onDetach: a reply that arrives after the user has left
				// changes no screen.
				if (mListener != null) {
					mListener.onFragmentInteraction(Constants.REQUESTED_LOCATION_FRAGMENT, null);
				}
			}

			@Override
			public void onRequestFailed(Pair<Integer, String> response) {
				// mContext is set in onAttach and not cleared in onDetach, so this toast still has
				// a context after detach.
				Toast.makeText(mContext, "error", Toast.LENGTH_LONG).show();
			}
		}, cityName.getText().toString(), lat, lng);

	}
}
