/*
 * Stand-in for Google Play services' GoogleApiClient. The APIs it hands on to (the platform's
 * LocationManager) need no service binding, so connect succeeds at once: onConnected follows on
 * the main looper. disconnect undoes what the APIs registered through it.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /**
     * Nothing here takes or calls this listener, since this builder has no
     * addOnConnectionFailedListener, which the Play services builder has.
     */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }

    public static class Builder {

        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final Set<Api> mApis = new HashSet<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mCallbacks, mApis);
        }
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final Set<Api> mApis;
    private final List<Runnable> mOnDisconnect = new ArrayList<>();
    private boolean mConnected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks, Set<Api> apis) {
        mContext = context;
        mCallbacks = callbacks;
        mApis = apis;
    }

    public void connect() {
        if (mConnected) {
            return;
        }
        mConnected = true;
        // Each callback gets a null hint, and onConnectionSuspended is never called here; in Play
        // services a connected client is suspended when its service connection drops.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (ConnectionCallbacks callbacks : mCallbacks) {
                if (mConnected) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mConnected = false;
        for (Runnable undo : mOnDisconnect) {
            undo.run();
        }
        mOnDisconnect.clear();
    }

    public Context getContext() {
        return mContext;
    }

    public boolean hasConnectedApi(Api api) {
        return mConnected && mApis.contains(api);
    }

    /** Stand-in only: an API registers here what disconnect must undo. */
    public void addOnDisconnect(Runnable undo) {
        mOnDisconnect.add(undo);
    }
}
