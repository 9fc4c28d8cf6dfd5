/*
 * Stand-in for Google Play services' ConnectionResult: why a GoogleApiClient could not connect.
 * The stand-in client always connects, so none is ever made; the app only names the type.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
