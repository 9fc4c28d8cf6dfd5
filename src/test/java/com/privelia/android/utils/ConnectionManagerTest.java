/*
 * Sends the host configuration request through the ConnectionManager singleton, then checks two
 * things: the status that reaches the caller's listener, which must be 200, and the base URL the
 * manager holds afterwards, which must be the https API address.
 */
package com.privelia.android.utils;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import com.privelia.android.AppTestCase;
import com.privelia.android.utils.listeners.SimpleResponseListener;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

public class ConnectionManagerTest extends AppTestCase {

    /** The host configuration is read over TLS, keeps the app on https and reaches the caller's listener. */
    @Test
    public void theHostIsConfiguredOverTlsAndTheCallerHearsOfIt() throws Exception {
        // The listener fills this holder from its callback, so the assertions below read it only
        // after the await has seen it set.
        AtomicReference<Pair<Integer, String>> reply = new AtomicReference<>();
        ConnectionManager.getInstance().configureHost(RuntimeEnvironment.getApplication(), new SimpleResponseListener() {
            @Override
            public void onRequestSucceeded(Pair<Integer, String> response) {
                reply.set(response);
            }
        }, null, null, false, "GET", null, false);
        await(() -> reply.get() != null);

        assertEquals(200, reply.get().first.intValue());
        assertEquals("https://backend.service.example/client/api", ConnectionManager.getInstance().getBaseURL().toString());
    }
}
