/*
 * Stand-in for the PubNub network (pubsub.pubnub.com, pubsub-N.pubnub.com) as the
 * com.pubnub:pubnub 3.7.10 Java client calls it, all GET:
 *   /time/0                                            -> [timetoken]
 *   /publish/{pub}/{sub}/0/{channel}/0/{json}?uuid=..  -> [1,"Sent","timetoken"]
 *   /v2/subscribe/{sub}/{channels}/0?tt=..&uuid=..     -> {"t":{"t":"..","r":1},"m":[{"c":channel,"d":message,..}]}
 *     (tt=0 answers at once with the current timetoken; otherwise a long poll of up to 30 s for
 *     messages newer than tt on any of the channels)
 *   /v2/presence/sub_key/{sub}/channel/{channels}/leave|heartbeat -> {"status":200,..}
 * Every publish reaches the channel's subscribers and is handed to the backend, which relays chat
 * messages to their chatroom channel.
 */
package stubs;

import static stubs.StubServer.decode;
import static stubs.StubServer.json;
import static stubs.StubServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.StubServer.Call;
import stubs.StubServer.Reply;

final class PubNub {

    private static final long LONG_POLL_MS = 30000;
    private static final int KEPT_PER_CHANNEL = 100;

    Backend mBackend;
    private final Map<String, Deque<JsonObject>> mChannels = new HashMap<>();
    private long mLastToken;

    /** Puts a message on a channel for its subscribers and returns its timetoken. */
    synchronized long deliver(String channel, JsonElement message, String publisher) {
        long token = nextToken();
        JsonObject envelope = obj("a", "1", "f", 0, "i", publisher, "p", obj("t", String.valueOf(token), "r", 1), "c", channel, "d", message);
        Deque<JsonObject> kept = mChannels.computeIfAbsent(channel, k -> new ArrayDeque<>());
        kept.add(envelope);
        if (kept.size() > KEPT_PER_CHANNEL) {
            kept.removeFirst();
        }
        notifyAll();
        return token;
    }

    Reply handle(Call c) throws InterruptedException {
        String[] path = c.mPath.split("/");
        if (path[1].equals("time")) {
            return json(200, List.of(nextToken()));
        }
        if (path[1].equals("publish") && path.length >= 8) {
            JsonElement message = JsonParser.parseString(decode(path[7]));
            long token = deliver(decode(path[5]), message, c.q("uuid"));
            mBackend.onPublish(decode(path[5]), message);
            return new Reply(200, "text/javascript; charset=utf-8",
                    ("[1,\"Sent\",\"" + token + "\"]").getBytes(StandardCharsets.UTF_8));
        }
        if (path[1].equals("v2") && path[2].equals("subscribe")) {
            return subscribe(decode(path[4]).split(","), c.q("tt"));
        }
        if (path[1].equals("v2") && path[2].equals("presence")) {
            return json(200, Map.of("status", 200, "message", "OK", "action", path[path.length - 1], "service", "Presence"));
        }
        return json(400, Map.of("status", 400, "message", "Invalid request", "error", true));
    }

    private synchronized Reply subscribe(String[] channels, String tt) throws InterruptedException {
        long since = tt.isEmpty() ? 0 : Long.parseLong(tt);
        long deadline = System.currentTimeMillis() + LONG_POLL_MS;
        JsonArray messages = new JsonArray();
        long token = since == 0 ? nextToken() : since;
        while (since != 0 && messages.size() == 0 && System.currentTimeMillis() < deadline) {
            for (String channel : channels) {
                for (JsonObject envelope : mChannels.getOrDefault(channel, new ArrayDeque<>())) {
                    long t = Long.parseLong(envelope.getAsJsonObject("p").get("t").getAsString());
                    if (t > since) {
                        messages.add(envelope);
                        token = Math.max(token, t);
                    }
                }
            }
            if (messages.size() == 0) {
                wait(Math.max(1, deadline - System.currentTimeMillis()));
            }
        }
        return json(200, obj("t", obj("t", String.valueOf(token), "r", 1), "m", messages));
    }

    /** PubNub timetokens: tenths of microseconds since the epoch, strictly increasing here. */
    private synchronized long nextToken() {
        mLastToken = Math.max(mLastToken + 1, System.currentTimeMillis() * 10000);
        return mLastToken;
    }
}
