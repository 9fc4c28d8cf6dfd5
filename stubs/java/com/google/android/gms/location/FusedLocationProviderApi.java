/*
 * Stand-in for Google Play services' FusedLocationProviderApi, handing on to the platform's
 * LocationManager: the newest last known fix of the enabled providers, and updates from them (GPS
 * only for PRIORITY_HIGH_ACCURACY), which stop when the client disconnects.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        if (!client.hasConnectedApi(LocationServices.API)) {
            throw new IllegalStateException("GoogleApiClient is not connected with LocationServices.API");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    public void requestLocationUpdates(GoogleApiClient client, final LocationRequest request,
            final LocationListener listener) {
        final LocationManager manager = locationManager(client);
        final android.location.LocationListener platformListener
                = new android.location.LocationListener() {
            private int mUpdates;

            @Override
            public void onLocationChanged(Location location) {
                // One counter serves every provider, so with setNumUpdates(1) and two enabled
                // providers the first fix from either ends updates from both.
                if (++mUpdates >= request.mNumUpdates) {
                    manager.removeUpdates(this);
                }
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Platform minTime is the fastest interval when one is set, else the interval; there is no
        // fusing, so each enabled provider delivers its own fixes.
        long minTime = request.mFastestInterval >= 0 ? request.mFastestInterval : request.mInterval;
        for (String provider : manager.getProviders(true)) {
            if (!provider.equals(LocationManager.GPS_PROVIDER)
                    || request.mPriority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                manager.requestLocationUpdates(provider, minTime, 0, platformListener);
            }
        }
        // Updates end only here on disconnect or after numUpdates, since there is no
        // removeLocationUpdates as in Play services.
        client.addOnDisconnect(() -> manager.removeUpdates(platformListener));
    }
}
