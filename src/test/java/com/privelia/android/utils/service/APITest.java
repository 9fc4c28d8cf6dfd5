package com.privelia.android.utils.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.util.Pair;

import com.lantaren.jsonapi.Models.JSONApiObject;
import com.privelia.android.AppTestCase;
import com.privelia.android.model.Group;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.listeners.SimpleResponseListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

public class APITest extends AppTestCase {

    @Test
    public void chatroomsByTypeComeOverHttpsAsJsonApi() throws Exception {
        signIn("token-erik");
        AtomicReference<String> created = new AtomicReference<>();
        APICall.createGroup(RuntimeEnvironment.getApplication(), new SimpleResponseListener() {
            @Override
            public void onRequestSucceeded(Pair<Integer, String> response) {
                created.set(response.second);
            }

            @Override
            public void onRequestFailed(Pair<Integer, String> response) {
                created.set("");
            }
        }, new JSONObject().put("title", "Erik's crew").put("type", "male"));
        await(() -> created.get() != null);
        String groupId = new com.google.gson.Gson().fromJson(created.get(), Group.class).id;

        AtomicReference<Object> reply = new AtomicReference<>();
        API.getInstance().GET(RuntimeEnvironment.getApplication(),
                "/client/api/private/groups/" + groupId + "/chatrooms-by-type/1", new API.ResourceCallback() {
                    @Override
                    public void onSuccess(JSONApiObject response) {
                        reply.set(response);
                    }

                    @Override
                    public void onError(String title, String description) {
                        reply.set(title + " " + description);
                    }
                });
        await(() -> reply.get() != null);

        assertNotNull(groupId);
        assertEquals(0, ((JSONApiObject) reply.get()).getData().size());
    }
}
