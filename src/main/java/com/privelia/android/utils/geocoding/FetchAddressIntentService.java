package com.privelia.android.utils.geocoding;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * fetches a list of addresses based on latitude and longitude
 */
public class FetchAddressIntentService extends IntentService {

    /**
     * The receiver where results are forwarded from this service.
     */
    private ResultReceiver mReceiver;
    public static final int SUCCESS_RESULT = 0;

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public FetchAddressIntentService() {
        // The name is used for the worker thread that runs onHandleIntent, one intent at a time.
        super("default");
    }

    /**
     * Indicates that fetching the address failed.
     */
    public static final int FAILURE_RESULT = 1;

    public static final String PACKAGE_NAME =
            "com.privelia.android.geocoding";

    /**
     * Extra key for the ResultReceiver. Without it, results are still built but never sent.
     */
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";

    /**
     * Key for the address data passed back from the IntentService.
     */
    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";

    /**
     * Key for the message passed back from the IntentService.
     */
    public static final String RESULT_MESSAGE_KEY = PACKAGE_NAME + ".RESULT_MESSAGE_KEY";

    /**
     * Key for the longitude passed to this service.
     */
    public static final String LOCATION_DATA_LONGITUDE = PACKAGE_NAME + ".LOCATION_DATA_LONGITUDE";

    /**
     * Key for the latitude passed to this service.
     */
    public static final String LOCATION_DATA_LATITUDE = PACKAGE_NAME + ".LOCATION_DATA_LATITUDE";

    private Geocoder geocoder;

    /**
     * Sends a resultCode and message to the receiver if it is not Null.
     */
    private void deliverResultToReceiver(int resultCode, String message, ArrayList<Address> addresses) {
        Bundle bundle = new Bundle();
        bundle.putString(RESULT_MESSAGE_KEY, message);
        bundle.putParcelableArrayList(RESULT_DATA_KEY, addresses);
        if (mReceiver != null)
            mReceiver.send(resultCode, bundle);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        geocoder = new Geocoder(this, Locale.getDefault());
        // Default failure text. It is replaced by the exception text if geocoding throws.
        String errorMessage = "Invalid location";

        // Get the location passed to this service through an extra.
        Double longitude = intent.getDoubleExtra(LOCATION_DATA_LONGITUDE, 0);
        // An absent extra reads as 0, which the check below rejects like a missing location.
        Double latitude = intent.getDoubleExtra(LOCATION_DATA_LATITUDE, 0);

        ArrayList<Address> addresses = new ArrayList<>();

        // The receiver is read again for every intent, so each result goes to that intent's own
        // caller.
        mReceiver = intent.getParcelableExtra(RECEIVER);

        // A zero coordinate is treated as a missing location.
        if (latitude == 0 || longitude == 0) {
            deliverResultToReceiver(FAILURE_RESULT, errorMessage, addresses);
            return;
        }

        try {
            // Asks for at most 3 results. If this throws, addresses keeps the empty list from
            // above, so the failure branch runs with the exception text.
            List<Address> found = geocoder.getFromLocation(
                    latitude,
                    longitude,
                    3);
            addresses = found == null ? null : new ArrayList<>(found);

        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = ioException.getMessage();
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            errorMessage = "Latitude = " + latitude +
                    ", Longitude = " +
                    longitude + ", " +
                    illegalArgumentException.toString();

        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size() == 0) {
            // A null or empty result both report failure, and the list sent in the bundle may be
            // null.
            deliverResultToReceiver(FAILURE_RESULT, errorMessage, addresses);
        } else {
            // Success sends a null message, so receivers read only the address list.
            deliverResultToReceiver(SUCCESS_RESULT, null, addresses);
        }

    }

}
