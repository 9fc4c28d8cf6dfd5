/*
 * Finds the device's position and turns it into a city, state and country code for a subclass.
 * init picks the entry point: with no coordinates it calls start, which connects a Google API
 * client, listens to every enabled GPS and network provider and arms a 15 second timeout; with
 * coordinates but a missing place it goes straight to geocoding; with all values present it
 * reports at once. The first fix from any source is stored in the latitude and longitude strings,
 * ends the search, and goes to the platform geocoder through FetchAddressIntentService, or to the
 * web geocoding API when no geocoder is present or the service reports failure. Each successful
 * lookup fills the shared city, state and country fields, sends the LOCATION_UPDATED broadcast and
 * calls onLocationData.
 */
package com.privelia.android.fragments.group.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.privelia.android.R;
import com.privelia.android.model.googleapis.Geocode;
import com.privelia.android.utils.Tracker;
import com.privelia.android.utils.Utilities;
import com.privelia.android.utils.geocoding.FetchAddressIntentService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onConnected passes mLocationRequest, which only init creates, so init should run before start
 * connects the client.
 */
public abstract class PickLocationHelper implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Action of the broadcast sent on every successful lookup, from both the platform geocoder
	 * path and the web API path, just before onLocationData.
	 */
	public static final String LOCATION_UPDATED = "location_updated";

	private static final String MAPS_API_ADMINISTRATIVE_AREA_LEVEL_1 = "administrative_area_level_1";
	private static final String MAPS_API_ADMINISTRATIVE_AREA_LEVEL_2 = "administrative_area_level_2";
	private static final String MAPS_API_ADMINISTRATIVE_AREA_LEVEL_3 = "administrative_area_level_3";
	private static final String MAPS_API_ADMINISTRATIVE_AREA_LEVEL_4 = "administrative_area_level_4";
	private static final String MAPS_API_ADMINISTRATIVE_AREA_LEVEL_5 = "administrative_area_level_5";
	private static final String MAPS_API_COUNTRY = "country";
	private static final String MAPS_API_POSTAL_TOWN = "postal_town";
	private static final String MAPS_API_LOCALITY = "locality";

	/**
	 * Maps a component type to its level number, which indexes the adminLevels array in
	 * onPostExecute, so the lowest-numbered level found becomes the state.
	 */
	private static final Map<String, Integer> MAPS_API_ADMINISTRATIVE_AREA_LEVELS = new ImmutableMap.Builder<String, Integer>()
			.put(MAPS_API_ADMINISTRATIVE_AREA_LEVEL_1, 1)
			.put(MAPS_API_ADMINISTRATIVE_AREA_LEVEL_2, 2)
			.put(MAPS_API_ADMINISTRATIVE_AREA_LEVEL_3, 3)
			.put(MAPS_API_ADMINISTRATIVE_AREA_LEVEL_4, 4)
			.put(MAPS_API_ADMINISTRATIVE_AREA_LEVEL_5, 5).build();

	/**
	 * Built in init: 10 s interval, 1 s fastest interval, high accuracy and no limit on updates;
	 * read only by onConnected.
	 */
	private LocationRequest mLocationRequest;
	private Activity activity;
	private LocationListener mLocationListener;
	private GoogleApiClient mGoogleApiClient;
	private LocationManager mLocationManager;
	/**
	 * Newest fix seen so far, compared by getTime; assingLastKnowLocation replaces it only with a
	 * newer candidate.
	 */
	private Location mLastLocation;
	private CountDownTimer timeOutTimer;
	/**
	 * Both coordinates are kept as 9-decimal US-locale strings and stay null until a fix or init
	 * supplies them; the timeout, the geocoders and the failure tracking all read them.
	 */
	private String longitude;
	private String latitude;
	private String country;
	private String city;
	private String state;
	/**
	 * new Handler() binds to the looper of the thread that builds the helper, so onReceiveResult
	 * runs on that thread.
	 */
	private AddressResultReceiver mResultReceiver = new AddressResultReceiver(
			new Handler());
	private boolean verbose;
	/**
	 * Set by init after start(false) and cleared by stopLocationSearch, so a repeated non-verbose
	 * start does nothing until the search stops, while a verbose start always runs.
	 */
	private boolean inited;

	public abstract void onLocationData(String latitude, String longitude,
			String city, String state, String country);

	public abstract void showTurnOnLocationFragment();

	public PickLocationHelper(Activity activity) {
		this.activity = activity;
	}

	public void start(boolean verbose) {
		this.verbose = verbose;

		// Example: after init has started a search, start(false) is skipped, but start(true)
		// reconnects and re-arms the listeners.
		if (!inited || verbose) {
			if (!Utilities.checkIfLocationsEnabled(activity)) {
				showTurnOnLocationFragment();
			} else {
				// The client is built once and reused; each start calls connect again.
				if (mGoogleApiClient == null) {
					mGoogleApiClient = new GoogleApiClient.Builder(activity)
							.addConnectionCallbacks(this)
							.addApi(LocationServices.API).build();
				}

				mGoogleApiClient.connect();

				// Check the user location. A search still running gives up its listener first,
				// since the field is about to take the new one.
				if (mLocationManager != null && mLocationListener != null) {
					mLocationManager.removeUpdates(mLocationListener);
				}
				mLocationManager = (LocationManager) activity
						.getSystemService(Context.LOCATION_SERVICE);
				mLocationListener = new LocationListener() {
					public void onLocationChanged(Location location) {
						getAddressInformation(location);
					}

					public void onStatusChanged(String provider, int status,
							Bundle extras) {
					}

					public void onProviderEnabled(String provider) {
					}

					public void onProviderDisabled(String provider) {
					}
				};
				// minTime 0 and minDistance 0 ask for every fix; the first one from either
				// provider geocodes and stops the search.
				if (mLocationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER))
					mLocationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 0, 0,
							mLocationListener);
				if (mLocationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
					mLocationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 0, 0,
							mLocationListener);
				// Seeds mLastLocation with the cached fixes, keeping the newest of the GPS,
				// network and earlier values; it is only geocoded when the timer finishes.
				mLastLocation = assingLastKnowLocation(
						mLocationManager
								.getLastKnownLocation(LocationManager.GPS_PROVIDER),
						mLocationManager
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));

				if (mLastLocation == null
						&& !Utilities.checkIfLocationsEnabled(activity)) {
					showTurnOnLocationFragment();
				}

				// stopLocationSearch nulls the timer, so a start after a stop arms a fresh 15 s
				// countdown, while a start during a running countdown keeps the old one.
				if (timeOutTimer == null) {
					timeOutTimer = new CountDownTimer(15000, 2000) {
						@Override
						public void onTick(long millisUntilFinished) {
							// With ticks every 2 s, normally a single tick, about 7 s before the
							// end, falls inside this 6 to 8 s window, so the toast shows once per
							// countdown.
							if (PickLocationHelper.this.verbose && millisUntilFinished < 8000
									&& millisUntilFinished > 6000) {
								Toast.makeText(PickLocationHelper.this.activity,
										"Still searching..", Toast.LENGTH_LONG)
										.show();
							}
						}

						@Override
						public void onFinish() {
							showGettingLocationFailedDialog();

							// Location search timed out
							JSONObject info = new JSONObject();
							try {
								// With no fix yet the coordinates are tracked as "0.0"; status
								// records whether location services are on at timeout.
								info.put("longitude",
										longitude != null ? longitude : "0.0");
								info.put("latitude",
										latitude != null ? latitude : "0.0");
								info.put("status",
										Utilities
												.checkIfLocationsEnabled(activity));
							} catch (JSONException e) {
							} finally {
								Tracker.getInstance(activity).track(
										"Location timeout", info);
							}

							// Falls back to the newest cached fix, else to coordinates already
							// set; with neither, the timeout only reports.
							if (mLastLocation != null) {
								getAddressInformation(mLastLocation);
							} else if (longitude != null && latitude != null) {
								getAddressInformation();
							}
						}
					}.start();
				}
			}
		}
	}

	public void stop() {
		stopLocationSearch();
	}

	/**
	 * The fused last location goes through assingLastKnowLocation, so it replaces mLastLocation
	 * only when newer; each fused update then geocodes like a platform fix.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		if (verbose) {
			Toast.makeText(PickLocationHelper.this.activity,
					"Connected - determining location..", Toast.LENGTH_LONG)
					.show();
		}

		// Try to get last location
		mLastLocation = assingLastKnowLocation(LocationServices.FusedLocationApi
				.getLastLocation(mGoogleApiClient));

		// Request location updates
		LocationServices.FusedLocationApi.requestLocationUpdates(
				mGoogleApiClient, mLocationRequest,
				new com.google.android.gms.location.LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						getAddressInformation(location);
					}
				});
	}

	/**
	 * Writes mLastLocation as a side effect and returns it. Example: stored time 100, GPS 150,
	 * network 120 gives the GPS fix; all-null candidates leave it unchanged.
	 */
	private Location assingLastKnowLocation(Location... locations) {
		for (Location candidate : locations) {
			if (candidate != null
					&& (mLastLocation == null || mLastLocation.getTime() < candidate
							.getTime())) {
				mLastLocation = candidate;
			}
		}

		return mLastLocation;
	}

	private void getAddressInformation(@NonNull Location location) {
		latitude = formatDouble(location.getLatitude());
		longitude = formatDouble(location.getLongitude());
		getAddressInformation();
	}

	private void getAddressInformation() {
		// Does nothing until both coordinates exist; stopping the search first keeps the timer and
		// later fixes from starting a second lookup.
		if (longitude != null && latitude != null) {
			stopLocationSearch();
			// Prefer the platform geocoder, otherwise use the web API
			if (Geocoder.isPresent()) {
				startReverseGeocodeIntentService();
			} else {
				getAddressInformation(MAPS_API_ADMINISTRATIVE_AREA_LEVEL_2);
			}
		}
	}

	/**
	 * Locale.US keeps the dot separator that Double.parseDouble and the request URL need. Example:
	 * 41.5 gives "41.500000000".
	 */
	private static String formatDouble(double value) {
		return String.format(Locale.US, "%.9f", value);
	}

	/**
	 * resultType administrative_area_level_2 adds the result_type filter and key parameters; any
	 * other value, such as the "" retry, sends only latlng.
	 */
	private void getAddressInformation(
			final String resultType) {
		if (verbose) {
			Toast.makeText(PickLocationHelper.this.activity,
					"Reverse geocoding..", Toast.LENGTH_LONG).show();
		}
		(new AsyncTask<Void, Void, Geocode>() {
			@Override
			protected Geocode doInBackground(Void... voids) {
				OkHttpClient client = new OkHttpClient();
				Geocode geocode;
				try {
					String parameters = "";
					if (resultType
							.equalsIgnoreCase(MAPS_API_ADMINISTRATIVE_AREA_LEVEL_2)) {
						parameters = "&result_type=" + resultType
								+ "&sensor=false"
						+"&key=" + "YOUR_GOOGLE_MAPS_API_KEY";
					}
					Request request = new Request.Builder()
							.url("https://maps.googleapis.com/maps/api/geocode/json?latlng="
									+ latitude + "," + longitude + parameters)
							.get().build();
					// This runs on the background thread; an IOException becomes a null result and
					// the retry logic in onPostExecute. Its report, which may show a toast, goes to
					// the UI thread.
					Response response = client.newCall(request).execute();
					geocode = (new Gson()).fromJson(response.body()
							.string(), Geocode.class);
				} catch (final IOException e) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							reverseGeocodingFailed(e.toString());
						}
					});
					geocode = null;
				}

				return geocode;
			}

			@Override
			protected void onPostExecute(Geocode geocode) {
				// Only a status of "OK" counts, and only the first result's components are read.
				if (geocode != null && "OK".equals(geocode.status)) {
					String[] adminLevels = new String[MAPS_API_ADMINISTRATIVE_AREA_LEVELS
							.size()];

					for (Geocode.Result.AddressComponent address_component : geocode.results
							.get(0).address_components) {
						// Components with no types are reported and skipped, so types.get(0) below
						// always has an element.
						if (address_component.types.size() == 0) {
							reverseGeocodingFailed("Address component count zero");
							continue;
						}

						// Country takes the short name, for example a two-letter code, while city
						// and state take long names.
						if (address_component.types.contains(MAPS_API_COUNTRY)) {
							PickLocationHelper.this.country = address_component.short_name;
						}

						if (address_component.types
								.contains(MAPS_API_POSTAL_TOWN)) {
							PickLocationHelper.this.city = address_component.long_name;
						}

						if (address_component.types.contains(MAPS_API_LOCALITY)) {
							PickLocationHelper.this.city = address_component.long_name;
						}

						// City checks run in the order postal_town, locality,
						// administrative_area_level_2 and the last match wins, across components
						// too, so a level-2 area listed after a locality replaces it.
						if (address_component.types
								.contains(MAPS_API_ADMINISTRATIVE_AREA_LEVEL_2)) {
							PickLocationHelper.this.city = address_component.long_name;
						}

						// Only the first type of a component decides its admin level; a level
						// listed second is ignored.
						String adminLevel = address_component.types.get(0);
						if (MAPS_API_ADMINISTRATIVE_AREA_LEVELS
								.containsKey(adminLevel)) {
							// Levels start at 1, the array at 0
							adminLevels[MAPS_API_ADMINISTRATIVE_AREA_LEVELS
									.get(adminLevel) - 1] = address_component.long_name;
						}
					}

					// Example: level 2 "A" and level 1 "B" fill slots 1 and 0, so state becomes
					// "B".
					for (String adminLevel : adminLevels) {
						if (adminLevel != null) {
							PickLocationHelper.this.state = adminLevel;
							break;
						}
					}

					Intent i = new Intent();
					i.setAction(LOCATION_UPDATED);
					PickLocationHelper.this.activity.sendBroadcast(i);
					onLocationData(latitude, longitude, city, state,
							PickLocationHelper.this.country);
				} else {
					// The filtered request is retried once without the filter; if that also fails,
					// the failure is reported.
					if (resultType
							.equalsIgnoreCase(MAPS_API_ADMINISTRATIVE_AREA_LEVEL_2)) {
						getAddressInformation("");
					} else {
						reverseGeocodingFailed("Geo coding failed");
					}
				}
			}
		}).execute();
	}

	/**
	 * Toasts only when verbose, then tracks the status with the current coordinates, which may
	 * still be null.
	 */
	private void reverseGeocodingFailed(String status) {
		if (verbose) {
			Toast.makeText(PickLocationHelper.this.activity,
					"Reverse geocoding failed..", Toast.LENGTH_LONG).show();
		}
		showGettingLocationFailedDialog();
		JSONObject info = new JSONObject();
		try {
			info.put("longitude", longitude);
			info.put("latitude", latitude);
			info.put("status", status);
		} catch (JSONException e) {
		} finally {
			Tracker.getInstance(activity).track("Reverse geocoding failed",
					info);
		}
	}

	/**
	 * Cancels the timeout, disconnects the client and removes the platform listener, then clears
	 * inited so the next start(false) runs again.
	 */
	private void stopLocationSearch() {
		if (timeOutTimer != null) {
			timeOutTimer.cancel();
			timeOutTimer = null;
		}

		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}

		if (mLocationManager != null && mLocationListener != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
		inited = false;
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	/**
	 * True if any value is null, empty or the literal text "null"; with no arguments it returns
	 * false.
	 */
	private static boolean isNotPresent(String... values) {
		for (String value : values) {
			if (Strings.isNullOrEmpty(value) || value.equals("null")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Any result code other than SUCCESS_RESULT falls back to the web geocoding API.
	 */
	class AddressResultReceiver extends ResultReceiver {
		public AddressResultReceiver(Handler handler) {
			super(handler);
		}

		/**
		 * Receives the reverse geocoding result from FetchAddressIntentService.
		 */
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {

			// Use the addresses on success, otherwise fall back to the web API
			if (resultCode == FetchAddressIntentService.SUCCESS_RESULT) {
				if (verbose) {
					Toast.makeText(PickLocationHelper.this.activity,
							R.string.address_found, Toast.LENGTH_LONG).show();
				}

				ArrayList<Address> addresses = resultData
						.getParcelableArrayList("com.privelia.android.geocoding.RESULT_DATA_KEY");

				// Each address overwrites all three fields; the loop stops at the first with all
				// three non-null, otherwise the fields end as the last address's values.
				for (Address address : addresses) {
					PickLocationHelper.this.country = address.getCountryCode();
					PickLocationHelper.this.state = address.getAdminArea();
					PickLocationHelper.this.city = address.getSubAdminArea();

					if (PickLocationHelper.this.city != null
							&& PickLocationHelper.this.state != null
							&& PickLocationHelper.this.country != null) {
						break;
					}
				}

				// The platform result is accepted only when all three fields are set.
				if (PickLocationHelper.this.city != null
						&& PickLocationHelper.this.state != null
						&& PickLocationHelper.this.country != null) {
					// LOCATION UPDATED
					Intent i = new Intent();
					i.setAction(LOCATION_UPDATED);
					PickLocationHelper.this.activity.sendBroadcast(i);
					onLocationData(latitude, longitude, city, state,
							PickLocationHelper.this.country);
				} else {
					// Reports the gap, then tries the web API with the level-2 filter.
					reverseGeocodingFailed("Reverse intent service failed");
					getAddressInformation(MAPS_API_ADMINISTRATIVE_AREA_LEVEL_2);
				}

			} else {
				if (verbose) {
					Toast.makeText(PickLocationHelper.this.activity,
							R.string.no_address_found, Toast.LENGTH_LONG)
							.show();
				}

				// The failure text comes from the service's message extra and goes into the
				// tracked status.
				String errorMessage = resultData
						.getString("com.privelia.android.geocoding.RESULT_MESSAGE_KEY");
				reverseGeocodingFailed(errorMessage);
				getAddressInformation(MAPS_API_ADMINISTRATIVE_AREA_LEVEL_2);
			}
		}

	}

	/**
	 * Example: coordinates "1.0" and "2.0" with no city start geocoding at once; empty coordinates
	 * start a non-verbose search.
	 */
	public PickLocationHelper init(String latitude, String longitude,
			String city, String state, String country) {
		this.verbose = false;

		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(10000);
		mLocationRequest.setFastestInterval(1000);
		mLocationRequest.setNumUpdates(Integer.MAX_VALUE);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		if (isNotPresent(latitude, longitude)) {
			start(false);
			// Set after start returns, so start itself sees inited false and runs.
			inited = true;
		} else if (isNotPresent(city, state, country)) {
			this.longitude = longitude;
			this.latitude = latitude;
			getAddressInformation();
		} else {
			onLocationData(latitude, longitude, city, state, country);
		}

		return this;
	}

	/**
	 * The coordinate strings are parsed back to doubles for the service, which answers through
	 * mResultReceiver.
	 */
	private void startReverseGeocodeIntentService() {
		Intent intent = new Intent(this.activity, FetchAddressIntentService.class);
		intent.putExtra(
				"com.privelia.android.geocoding.RECEIVER",
				mResultReceiver);
		intent.putExtra(
				"com.privelia.android.geocoding.LOCATION_DATA_LATITUDE",
				Double.parseDouble(latitude));
		intent.putExtra(
				"com.privelia.android.geocoding.LOCATION_DATA_LONGITUDE",
				Double.parseDouble(longitude));
		this.activity.startService(intent);
	}

	private void showGettingLocationFailedDialog() {
	}
}
