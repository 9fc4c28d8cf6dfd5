/*
 * Stand-in for the Facebook Graph API at graph.facebook.com as the app and the Facebook SDK
 * stand-in call it: /me and /{id}, /me/friends, /{id}/albums,
 * /{album}/photos and /{id}/picture (a generated image), answering per access_token for the seed
 * users (stubs/seed.json "users": id, token, profile fields, friends, albums with photo ids).
 */
package stubs;

import static stubs.StubServer.json;
import static stubs.StubServer.obj;
import static stubs.StubServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import stubs.StubServer.Call;
import stubs.StubServer.Reply;

final class Graph {

    private static final String GRAPH = "https://graph.facebook.com/";

    private final Map<String, JsonObject> mUsers = new LinkedHashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, Set<String>> mFriends = new HashMap<>();
    private final Map<String, JsonObject> mAlbums = new HashMap<>();
    private final Map<String, String> mAlbumOwners = new HashMap<>();

    Graph(JsonObject seed) {
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            String id = str(user, "id");
            mUsers.put(id, user);
            mFriends.computeIfAbsent(id, k -> new LinkedHashSet<>());
            if (user.has("token")) {
                mTokens.put(str(user, "token"), id);
            }
            for (JsonElement friend : user.has("friends") ? user.getAsJsonArray("friends") : new JsonArray()) {
                mFriends.get(id).add(friend.getAsString());
                mFriends.computeIfAbsent(friend.getAsString(), k -> new LinkedHashSet<>()).add(id);
            }
            for (JsonElement album : user.has("albums") ? user.getAsJsonArray("albums") : new JsonArray()) {
                mAlbums.put(str(album.getAsJsonObject(), "id"), album.getAsJsonObject());
                mAlbumOwners.put(str(album.getAsJsonObject(), "id"), id);
            }
        }
    }

    /** The Facebook id a token belongs to, or null. */
    String userForToken(String token) {
        return token == null ? null : mTokens.get(token);
    }

    Set<String> friends(String fbId) {
        return mFriends.getOrDefault(fbId, Set.of());
    }

    /** The Graph user object of a seed user, or null. */
    JsonObject profile(String fbId) {
        JsonObject u = mUsers.get(fbId);
        return u == null ? null : obj("id", fbId, "name", str(u, "first_name") + " " + str(u, "last_name"),
                "first_name", str(u, "first_name"), "last_name", str(u, "last_name"), "gender", str(u, "gender"),
                "birthday", str(u, "birthday"), "email", str(u, "email"), "locale", str(u, "locale"),
                "link", "https://www.facebook.com/app_scoped_user_id/" + fbId + "/", "verified", true,
                "picture", obj("data", obj("url", GRAPH + fbId + "/picture", "is_silhouette", false)));
    }

    Reply handle(Call c) throws IOException {
        String[] path = c.mPath.substring(1).split("/");
        if (path.length == 2 && path[1].equals("picture")) {
            String type = c.q("type");
            // The picture endpoint answers 200 with generated PNG bytes and reads no access token,
            // whereas the Graph API by default answers a picture request with a redirect to the
            // image.
            return StubServer.png(type.equals("large") ? 200 : type.equals("normal") ? 100 : 50, path[0]);
        }
        String me = userForToken(c.q("access_token"));
        if (me == null) {
            return error("Invalid OAuth access token.", "OAuthException", 190);
        }
        String id = path[0].equals("me") ? me : path[0];
        boolean visible = id.equals(me) || friends(me).contains(id);
        if (path.length == 1 && mUsers.containsKey(id)) {
            // Every profile field is returned whatever the fields parameter asks for, and verified
            // is fixed to true, while the Graph API returns only the requested fields and the
            // user's real verified state.
            return json(200, profile(id));
        }
        JsonArray data = new JsonArray();
        if (path.length == 2 && path[1].equals("friends") && visible) {
            for (String friend : friends(id)) {
                data.add(profile(friend));
            }
        } else if (path.length == 2 && path[1].equals("albums") && visible) {
            for (JsonElement e : mUsers.get(id).has("albums") ? mUsers.get(id).getAsJsonArray("albums") : new JsonArray()) {
                JsonObject album = e.getAsJsonObject();
                data.add(obj("id", str(album, "id"), "name", str(album, "name"), "type", str(album, "type")));
            }
        } else if (path.length == 2 && path[1].equals("photos") && mAlbums.containsKey(id)
                && (me.equals(mAlbumOwners.get(id)) || friends(me).contains(mAlbumOwners.get(id)))) {
            for (JsonElement photo : mAlbums.get(id).getAsJsonArray("photos")) {
                data.add(obj("id", photo.getAsString(), "source", GRAPH + photo.getAsString() + "/picture?type=large"));
            }
        } else {
            return error("Unsupported get request.", "GraphMethodException", 100);
        }
        // List replies carry only data and no paging object, unlike the Graph API's edge
        // responses, which also include paging.
        return json(200, obj("data", data));
    }

    private static Reply error(String message, String type, int code) {
        return json(400, obj("error", obj("message", message, "type", type, "code", code)));
    }
}
