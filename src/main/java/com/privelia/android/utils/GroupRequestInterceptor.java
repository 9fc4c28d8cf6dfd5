package com.privelia.android.utils;

import com.privelia.android.model.Group;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Stops requests for deleted groups. ConnectionManager tags each request with its group id; a
 * request for a group in {@link #deletedGroups} gets a 410 answer without reaching the network.
 */
public class GroupRequestInterceptor implements Interceptor {
    public final Set<String> deletedGroups = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private Set<String> mKnownGroups = new HashSet<>();

    /**
     * Takes the user's groups as the server lists them now: a group listed before and missing now
     * counts as deleted, and a listed group is not deleted.
     */
    public synchronized void updateDeletedGroupList(ArrayList<Group> groups) {
        Set<String> current = new HashSet<>();
        for (Group group : groups) {
            current.add(group.id);
        }
        mKnownGroups.removeAll(current);
        deletedGroups.addAll(mKnownGroups);
        deletedGroups.removeAll(current);
        mKnownGroups = current;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Object groupId = request.tag();
        if (groupId != null && deletedGroups.contains(groupId)) {
            return new Response.Builder()
                    .request(request)
                    .protocol(Protocol.HTTP_1_1)
                    .code(HttpURLConnection.HTTP_GONE)
                    .message("Group deleted")
                    .body(ResponseBody.create(null, ""))
                    .build();
        }
        return chain.proceed(request);
    }
}
