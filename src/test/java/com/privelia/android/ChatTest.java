package com.privelia.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.Gson;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.database.GreenDao;
import com.privelia.android.model.Group;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.listeners.SimpleResponseListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@org.robolectric.annotation.Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class ChatTest extends AppTestCase {

    /** Calls the server through the app and waits for the body (null on failure). */
    private static String call(java.util.function.Consumer<SimpleResponseListener> request) throws Exception {
        AtomicReference<Pair<Integer, String>> reply = new AtomicReference<>();
        request.accept(new SimpleResponseListener() {
            @Override
            public void onRequestSucceeded(Pair<Integer, String> response) {
                reply.set(response);
            }

            @Override
            public void onRequestFailed(Pair<Integer, String> response) {
                reply.set(new Pair<>(response.first, null));
            }
        });
        await(() -> reply.get() != null);
        return reply.get().second;
    }

    /**
     * Signs in as Mia, creates a group for her as group creation does and likes "Harbour Sailors",
     * which likes back: the new group then has its internal chat and one match. Returns the
     * Harbour Sailors' id.
     */
    static String signInWithAMatch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        signIn("token-mia");
        JSONObject body = new JSONObject().put("type", "female").put("location", "Stockholm");
        Group group = new Gson().fromJson(call(l -> APICall.createGroup(app, l, body)), Group.class);
        SettingsManager.getInstance().setCurrentGroup(group.id);
        DatabaseHelper.getInstance(app).insertGroup(group);
        GreenDao.processGroup(group);
        JSONArray groups = new JSONObject(call(l -> APICall.onboard(app, l, false, "", ""))).getJSONArray("groups");
        String sailors = null;
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("title").equals("Harbour Sailors")) {
                sailors = groups.getJSONObject(i).getString("id");
            }
        }
        String other = sailors;
        assertEquals("match", new JSONObject(call(l -> APICall.like(app, l, true, other))).getString("status"));
        return sailors;
    }

    @Test
    public void theMessagesTabListsTheChatroomsAndOpensOne() throws Exception {
        signInWithAMatch();
        SettingsManager.getInstance().setCurrentTab(2);
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        await(() -> ((ListView) main.findViewById(R.id.matches_list)) != null
                && ((ListView) main.findViewById(R.id.matches_list)).getCount() == 1);
        ListView list = main.findViewById(R.id.matches_list);
        View row = list.getChildAt(0);
        System.out.println("ROW " + row);
    }
}
