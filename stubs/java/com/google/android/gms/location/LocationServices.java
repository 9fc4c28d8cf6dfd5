/*
 * Stand-in for Google Play services' LocationServices: the location API to add to a
 * GoogleApiClient and its fused provider, which hands on to the platform's LocationManager.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
