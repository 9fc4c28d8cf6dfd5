/*
 * Stand-in for Google Play services' Api: names an API (such as LocationServices.API) that a
 * GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api {
}
