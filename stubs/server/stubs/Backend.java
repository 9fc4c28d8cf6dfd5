/*
 * Stand-in for the app's backend at backend.service.example: the /client/api endpoints the app
 * calls (users, tokens, groups and members, status, period, browse, likes and matches, Hellos,
 * chatrooms with history and media, uploads, public events, push read marks, location requests,
 * /configuration and the JSON:API chatrooms-by-type document) and /client/public (group avatars,
 * uploads, event images), with state in memory. Chat messages arrive through PubNub (onPublish).
 */
package stubs;

import static stubs.StubServer.GSON;
import static stubs.StubServer.json;
import static stubs.StubServer.km;
import static stubs.StubServer.millis;
import static stubs.StubServer.obj;
import static stubs.StubServer.parseTime;
import static stubs.StubServer.seconds;
import static stubs.StubServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import stubs.StubServer.Call;
import stubs.StubServer.Reply;

final class Backend {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final JsonObject mSeed;
    private final Graph mGraph;
    private final PubNub mPubNub;
    private long mNextId = 1;
    private final Map<String, User> mUsers = new LinkedHashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, Group> mGroups = new LinkedHashMap<>();
    private final Map<String, Room> mRooms = new LinkedHashMap<>();
    private final List<Like> mLikes = new ArrayList<>();
    private final List<Hello> mHellos = new ArrayList<>();
    private final Map<String, Reply> mUploads = new HashMap<>();
    private final List<JsonObject> mEvents = new ArrayList<>();
    private final Set<String> mAttending = new HashSet<>();
    private final Map<String, String> mPushStatus = new HashMap<>();
    /** The push token each user last authenticated with, by user id. */
    private final Map<String, String> mPushTokens = new HashMap<>();
    /** This server's origin as the current request addressed it (http or https). */
    private String mSelf;
    private final Random mRandom = new Random();

    Backend(JsonObject seed, Graph graph, PubNub pubNub) {
        mSeed = seed;
        mGraph = graph;
        mPubNub = pubNub;
        for (JsonElement e : seed.getAsJsonArray("groups")) {
            JsonObject s = e.getAsJsonObject(), city = city(str(s, "city"));
            double shift = 0.01 * mGroups.size();
            List<User> members = new ArrayList<>();
            s.getAsJsonArray("members").forEach(member -> members.add(userFor(member.getAsString())));
            Group g = newGroup(obj("type", str(s, "type"), "description", str(s, "description"), "location", str(city, "name"),
                    "state", str(city, "state"), "country_code", str(city, "country"),
                    "latitude", String.valueOf(city.get("latitude").getAsDouble() + shift),
                    "longitude", String.valueOf(city.get("longitude").getAsDouble() + shift)), members);
            g.title = str(s, "title");
            g.statusText = str(s, "status");
            g.likesEveryone = s.has("likes_everyone") && s.get("likes_everyone").getAsBoolean();
            g.scored = true;
            g.period = s.has("period") ? str(s, "period") : g.period;
            g.periodSet = System.currentTimeMillis();
            if (s.has("matched_with")) {
                newRoom("group_match", g, mGroups.values().stream().filter(o -> str(s, "matched_with").equals(o.title)).findFirst().orElseThrow());
            }
        }
        long now = System.currentTimeMillis();
        for (JsonElement e : seed.getAsJsonArray("public_events")) {
            JsonObject s = e.getAsJsonObject(), city = city(str(s, "city"));
            String id = id(), images = "/client/public/image/event-" + id;
            String start = seconds(now + s.get("starts_in_days").getAsLong() * DAY), end = seconds(now + s.get("ends_in_days").getAsLong() * DAY);
            mEvents.add(obj("id", id, "name", str(s, "name"), "discover_spinner_url", images + "-spinner",
                    "discover_background_url", images + "-background", "promo_image_url", images + "-promo",
                    "color_scheme", str(s, "color_scheme"), "longitude", str(city, "longitude"), "latitude", str(city, "latitude"),
                    "radius", s.get("radius").getAsInt(), "start_datetime", start, "end_datetime", end,
                    "availability_start_datetime", start, "availability_end_datetime", end, "attend_on_create", false));
        }
    }

    /** Routes on method and path with the numeric ids (all ids and chatroom hashes here) as "*". */
    synchronized Reply handle(Call c) throws IOException {
        mSelf = c.self();
        String[] file = c.mPath.split("/");
        if (c.mPath.startsWith("/client/public/") && file.length == 5) {
            return publicFile(c, file[3], file[4]);
        }
        if (c.mPath.matches("/legal/(terms|privacy)")) {
            return new Reply(200, "text/html", ("<html><body><h1>" + file[2] + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
        }
        String path = c.mPath.replaceFirst("^/client/api/", "/"), route = c.mMethod + " " + path.replaceAll("/\\d+(?=/|$)", "/*");
        String[] p = path.split("/");
        JsonObject body = c.json();
        if (route.equals("GET /configuration")) {
            return json(200, Map.of("scheme", mSelf.substring(0, mSelf.indexOf(':')), "host", c.header("Host"), "path", "client/api"));
        } else if (route.equals("POST /users/newUser")) {
            User user = byFb(str(body, "fb_id"));
            return user != null ? json(200, user) : json(201, addUser(body));
        } else if (route.equals("POST /authenticate")) {
            return authenticate(body);
        }
        User me = mUsers.get(mTokens.getOrDefault(String.valueOf(c.header("X-Heaps-Access-Token")), ""));
        if (me == null) {
            return json(401, Map.of("error", "invalid access token"));
        }
        Group g = p.length > 3 ? mGroups.get(p[p[2].equals("me") && p.length > 4 ? 4 : 3]) : null;
        Group other = p.length > 5 ? mGroups.get(p[5]) : null;
        Room room = mRooms.get(p.length > 5 && p[4].equals("matches") ? p[5] : p.length > 3 ? p[3] : "");
        if (g == null && route.matches(".* /private/(groups|me/group)/\\*.*") || room == null && route.matches(".*/(chat|matches)/\\*.*")) {
            return missing();
        }
        switch (route) {
            case "GET /private/me":
                JsonObject meOut = GSON.toJsonTree(me).getAsJsonObject();
                meOut.addProperty("push_token", mPushTokens.get(me.id));
                return json(200, meOut);
            case "POST /private/me":
                me.description = body.has("description") ? str(body, "description") : me.description;
                me.profile_images = body.has("fb_profile_images") ? images(body.getAsJsonArray("fb_profile_images")) : me.profile_images;
                return json(200, me);
            case "DELETE /private/me":
                // The account goes with its tokens; it leaves its groups, and a group left empty goes too.
                for (Group mine : groupsOf(me)) {
                    mine.users.remove(me);
                    if (mine.users.isEmpty()) {
                        deleteGroup(mine);
                    }
                }
                mUsers.remove(me.id);
                mTokens.values().removeIf(me.id::equals);
                mPushTokens.remove(me.id);
                return json(200, Map.of());
            case "POST /private/me/profile-images/upload":
            case "POST /private/chat/upload":
                return upload(c);
            case "GET /private/me/group/*/mutualfriends":
                return json(200, g.users.stream().filter(u -> mGraph.friends(me.fb_id).contains(u.fb_id)).toList());
            case "GET /private/suggested_group_members":
                return json(200, mGraph.friends(me.fb_id).stream().map(this::userFor).toList());
            case "POST /private/signout":
                mTokens.remove(c.header("X-Heaps-Access-Token"));
                return json(200, Map.of());
            case "POST /private/location/request":
                body.addProperty("user_id", me.id);
                return json(200, body);
            case "POST /private/push-notifications/*":
                mPushStatus.put(p[3], str(body, "status"));
                return json(200, obj("id", p[3], "status", str(body, "status")));
            case "GET /private/push-notifications/*":
                return mPushStatus.containsKey(p[3]) ? json(200, obj("id", p[3], "status", mPushStatus.get(p[3]))) : missing();
            case "GET /private/chat/*/history-ext":
                return history(c, room);
            case "GET /private/chat/*/media":
                return json(200, Map.of("messages", room.msgs.stream().filter(this::liveMedia).toList()));
            case "GET /private/browse/simple-scored":
                return mGroups.containsKey(c.q("group_id")) ? browse(c, mGroups.get(c.q("group_id"))) : missing();
            case "GET /private/browse/onboard":
                return browse(c, null);
            case "GET /private/groups/simple":
                return json(200, groupsOf(me).stream().map(group -> out(group, null)).toList());
            case "GET /private/groups/notifications":
                return json(200, groupsOf(me).stream().map(group -> notifications(group, me)).toList());
            case "POST /private/groups":
                return json(200, out(newGroup(body, List.of(me)), null));
            case "GET /private/groups/*":
                return json(200, out(g, null));
            case "POST /private/groups/*":
                g.title = body.has("title") ? str(body, "title") : g.title;
                g.description = body.has("description") ? str(body, "description") : g.description;
                return json(200, out(g, null));
            case "DELETE /private/groups/*":
                deleteGroup(g);
                return json(200, Map.of());
            case "POST /private/groups/*/users":
                return json(200, join(g, body));
            case "DELETE /private/groups/*/users/*":
                g.users.removeIf(u -> u.id.equals(p[5]));
                if (g.users.isEmpty()) {
                    deleteGroup(g);
                }
                return json(200, Map.of());
            case "POST /private/groups/*/status":
                g.statusText = str(body, "status_text");
                return json(200, obj("status_text", g.statusText));
            case "GET /private/groups/*/status":
                return json(200, obj("status_text", g.statusText));
            case "POST /private/groups/*/period-selection":
                g.period = str(body, "period");
                g.dates = body.has("dates") ? List.of(GSON.fromJson(body.get("dates"), String[].class)) : List.of();
                g.timezone = str(body, "timezone");
                g.periodSet = System.currentTimeMillis();
                return json(200, obj("period", g.period, "dates", g.dates, "timezone", g.timezone));
            case "GET /private/groups/*/period-selection":
                return json(200, obj("period", g.period, "dates", g.dates, "timezone", g.timezone));
            case "POST /private/groups/*/like":
                Group from = mGroups.get(str(body, "liked_by_group"));
                if (from == null) {
                    return missing();
                }
                boolean like = body.get("like").getAsBoolean();
                Room matched = like(from, g, like);
                return json(200, matched != null ? obj("status", "match", "match", channel(matched)) : obj("status", like ? "liked" : "passed"));
            case "GET /private/groups/*/hello/*":
                return other == null ? missing() : json(200, hellos(g, other));
            case "POST /private/groups/*/hello/*":
                return other == null ? missing() : json(200, sayHello(other, g, me));
            case "GET /private/groups/*/distance":
                if (c.q("latitude").isEmpty() || c.q("longitude").isEmpty()) {
                    return json(400, Map.of("error", "latitude and longitude are required"));
                }
                double km = distance(g, number(c.q("latitude")), number(c.q("longitude")));
                double distance = c.q("unit").equals("mi") ? km * 0.621371 : km;
                return json(200, Map.of("distance", String.valueOf(Math.max(1, (long) Math.ceil(distance))), "unit", c.q("unit"), "postfix", "less"));
            case "GET /private/groups/*/chatrooms":
                return json(200, obj("chatrooms", roomsOf(g).stream().map(r -> room(r, g, me)).toList()));
            case "GET /private/groups/*/chatrooms-by-type/*":
                return json(200, jsonApi(g, p[5].equals("2") ? "group_internal" : "group_match", me));
            case "POST /private/groups/*/matches/*":
                if (body.has("seen") && body.get("seen").getAsBoolean()) {
                    room.seen.add(g.id);
                } else {
                    room.seen.remove(g.id);
                }
                return json(200, room(room, g, me));
            case "POST /private/groups/*/unmatch/*":
                Room unmatched = other == null ? null : matchRoom(g, other);
                if (unmatched == null) {
                    return missing();
                }
                mRooms.remove(unmatched.hash);
                return json(200, Map.of());
            case "GET /private/groups/*/public-events":
                return json(200, mEvents.stream().filter(e -> km(number(g.latitude), number(g.longitude), e) <= e.get("radius").getAsInt())
                        .map(e -> event(e, g)).toList());
            case "POST /private/groups/*/public-events/*/attend":
            case "POST /private/groups/*/public-events/*/leave":
                JsonObject event = mEvents.stream().filter(e -> str(e, "id").equals(p[5])).findFirst().orElse(null);
                if (event == null) {
                    return missing();
                } else if (p[6].equals("attend")) {
                    mAttending.add(g.id + ":" + p[5]);
                } else {
                    mAttending.remove(g.id + ":" + p[5]);
                }
                return json(200, event(event, g));
            default:
                return missing();
        }
    }

    /** Called for every PubNub publish: relays chat messages and records read receipts. */
    synchronized void onPublish(String channel, JsonElement published) {
        Room r = mRooms.get(channel.substring(channel.indexOf('_') + 1));
        if (r == null || !published.isJsonObject()) {
            return;
        }
        JsonObject m = published.getAsJsonObject();
        if (channel.startsWith("message_") && "msg_multicast".equals(str(m, "action"))) {
            for (JsonElement e : m.getAsJsonArray("chatrooms")) {
                Room to = mRooms.get(str(e.getAsJsonObject(), "chatroom"));
                if (to != null) {
                    post(to, str(e.getAsJsonObject(), "id"), str(e.getAsJsonObject(), "party_id"), m);
                }
            }
        } else if (channel.startsWith("message_")) {
            post(r, str(m, "id"), str(m, "party_id"), m);
        } else if (channel.startsWith("feedback_")) {
            int party = (int) number(str(m, "party_id"));
            r.parties.forEach((groupId, partyId) -> {
                if (partyId == party) {
                    r.read.merge(groupId, parseTime(str(m, "timestamp")), Math::max);
                }
            });
        }
    }

    /** Stores a chat message in a chatroom with the server's time and sends it to the chat channel. */
    private void post(Room r, String id, String partyId, JsonObject m) {
        Msg msg = new Msg();
        msg.id = id;
        msg.value = str(m, "value");
        msg.user_id = (int) number(str(m, "user_id"));
        msg.party_id = (int) number(partyId);
        if (!r.parties.containsValue(msg.party_id)) {
            for (Group g : r.groups) {
                if (g.users.stream().anyMatch(u -> u.id.equals(String.valueOf(msg.user_id)))) {
                    msg.party_id = r.parties.get(g.id);
                }
            }
        }
        long last = r.msgs.isEmpty() ? 0 : r.msgs.get(r.msgs.size() - 1).time;
        msg.time = Math.max(System.currentTimeMillis(), last + 1);
        msg.timestamp = millis(msg.time);
        for (JsonElement e : m.has("media") ? m.getAsJsonArray("media") : new JsonArray()) {
            JsonObject in = e.getAsJsonObject(), media = new JsonObject();
            for (String key : new String[] {"id", "url", "content_type", "preview", "caption"}) {
                if (in.has(key)) {
                    media.add(key, in.get(key));
                }
            }
            media.addProperty("ttl", (int) number(str(in, "ttl")));
            media.addProperty("view_time", (int) number(str(in, "view_time")));
            media.addProperty("caption_y", (int) number(str(in, "caption_y")));
            msg.media.add(media);
        }
        r.msgs.add(msg);
        mPubNub.deliver("chatroom_" + r.hash, GSON.toJsonTree(msg), "server");
    }

    /**
     * Issues an access token for a Facebook token, or an access token of this server, that belongs
     * to the user of fb_id (the app sends its current token when it registers for pushes at start),
     * and keeps the push token sent with it.
     */
    private Reply authenticate(JsonObject body) {
        User user = byFb(str(body, "fb_id"));
        String current = str(body, "access_token");
        if (user == null || !user.fb_id.equals(mGraph.userForToken(current)) && !user.id.equals(mTokens.get(current))) {
            return json(401, Map.of("error", "unknown Facebook token or user"));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, user.id);
        mPushTokens.put(user.id, str(body, "push_token"));
        return json(200, Map.of("access_token", token));
    }

    /** A group from the body the app posts to /private/groups (same field names), with the given members first. */
    private Group newGroup(JsonObject body, List<User> members) {
        Group g = GSON.fromJson(body, Group.class);
        g.id = id();
        g.mix = str(body, "type");
        g.location_names = g.location == null ? new ArrayList<>() : new ArrayList<>(List.of(g.location));
        g.users = new ArrayList<>(members);
        for (JsonElement e : body.has("users") ? body.getAsJsonArray("users") : new JsonArray()) {
            join(g, e.getAsJsonObject());
        }
        mGroups.put(g.id, g);
        newRoom("group_internal", g);
        return g;
    }

    private User join(Group g, JsonObject fb) {
        User user = byFb(str(fb, "fb_id"));
        user = user != null ? user : addUser(fb);
        if (!g.users.contains(user)) {
            g.users.add(user);
        }
        return user;
    }

    private void deleteGroup(Group g) {
        mGroups.remove(g.id);
        mRooms.values().removeIf(r -> r.groups.contains(g));
    }

    /**
     * Browse for a group (or onboarding without one, when g is null): PROCESSING (retry after
     * processing_wait_ms) on a new group's first browse, which starts its scoring; LOCKED where the
     * nearest seed city is locked; QUOTA after the day's quota of likes and passes; else OK with
     * unseen groups of the asked types and ages nearby, nearest first.
     */
    private Reply browse(Call c, Group g) {
        double lat = g == null ? 0 : number(c.q("latitude").isEmpty() ? g.latitude : c.q("latitude"));
        double lng = g == null ? 0 : number(c.q("longitude").isEmpty() ? g.longitude : c.q("longitude"));
        long now = System.currentTimeMillis();
        JsonObject city = StubServer.nearestCity(mSeed, lat, lng), quota = mSeed.getAsJsonObject("quota");
        if (g != null && !g.scored) {
            g.scored = true;
            return json(200, obj("status", "PROCESSING", "processing", obj("wait", mSeed.get("processing_wait_ms").getAsLong())));
        } else if (g != null && city.has("locked")) {
            return json(200, obj("status", "LOCKED", "locked", city.get("locked")));
        } else if (g != null && mLikes.stream().filter(l -> l.from().equals(g.id) && l.time() > now - DAY).count()
                >= quota.get("limit").getAsInt()) {
            return json(200, obj("status", "QUOTA", "quota", quota));
        }
        List<String> types = List.of(c.q("type").split(",")), exclude = List.of(c.q("exclude").split(","));
        double radius = mSeed.get("browse_radius_km").getAsDouble();
        int min = (int) number(c.q("age_min")), max = (int) number(c.q("age_max"));
        List<Group> found = new ArrayList<>();
        for (Group o : mGroups.values()) {
            int age = age(o);
            if (o != g && types.contains(o.mix) && age >= min && age <= max && !exclude.contains(o.id) && (g == null
                    || !decided(g, o) && Collections.disjoint(g.users, o.users) && distance(o, lat, lng) <= radius)) {
                found.add(o);
            }
        }
        if (g != null) {
            found.sort(Comparator.comparingDouble(o -> distance(o, lat, lng)));
        }
        return json(200, obj("status", "OK", "groups", found.stream().limit(mSeed.get("browse_page_size").getAsInt()).map(o -> out(o, g)).toList()));
    }

    /** Records a like or pass; a like that is liked back (or by a group that likes everyone) matches. */
    private Room like(Group from, Group to, boolean like) {
        mLikes.add(new Like(from.id, to.id, like, System.currentTimeMillis()));
        if (!like || !to.likesEveryone && mLikes.stream().noneMatch(l -> l.like() && l.from().equals(to.id) && l.to().equals(from.id))) {
            return null;
        }
        Room room = matchRoom(from, to);
        return room != null ? room : newRoom("group_match", from, to);
    }

    private static JsonObject channel(Room r) {
        return obj("chatroom_channel", "chatroom_" + r.hash);
    }

    /** Hellos left this week for a group, when the oldest of this week's Hellos frees up, and the Hello sent to other. */
    private JsonObject hellos(Group mine, Group other) {
        long since = System.currentTimeMillis() - 7 * DAY;
        List<Hello> recent = mHellos.stream().filter(h -> h.from().equals(mine.id) && h.time() > since).toList();
        Hello sent = mHellos.stream().filter(h -> h.from().equals(mine.id) && h.to().equals(other.id)).findFirst().orElse(null);
        return obj("balance", Math.max(0, mSeed.get("hellos_per_week").getAsInt() - recent.size()),
                "reset_date_time", seconds((recent.isEmpty() ? System.currentTimeMillis() : recent.get(0).time()) + 7 * DAY),
                "status", sent == null ? null : helloStatus(sent));
    }

    private JsonObject sayHello(Group mine, Group other, User me) {
        JsonObject balance = hellos(mine, other);
        if (balance.has("status")) {
            return obj("result", "already-helloed", "status", balance.get("status"));
        } else if (balance.get("balance").getAsInt() == 0) {
            return obj("result", "no-hellos-left");
        }
        Hello hello = new Hello(mine.id, other.id, me, System.currentTimeMillis());
        mHellos.add(hello);
        Room room = like(mine, other, true);
        return obj("result", room == null ? "helloed" : "match", "status", helloStatus(hello), "match", room == null ? null : channel(room));
    }

    private static JsonObject helloStatus(Hello hello) {
        return obj("date", seconds(hello.time()),
                "user", obj("id", hello.user().id, "firstname", hello.user().first_name, "lastname", hello.user().last_name));
    }

    /** start_date (exclusive) and end_date bound the page; "0.0" leaves a side open. Newest first within the limit. */
    private Reply history(Call c, Room r) {
        long start = parseTime(c.q("start_date")), end = parseTime(c.q("end_date"));
        List<Msg> page = r.msgs.stream().filter(m -> (start < 0 || m.time < start) && (end < 0 || m.time >= end)).toList();
        page = new ArrayList<>(page.subList(Math.max(0, page.size() - (int) number(c.q("limit"))), page.size()));
        if (c.q("order").equals("desc")) {
            Collections.reverse(page);
        }
        return json(200, Map.of("messages", page));
    }

    private boolean liveMedia(Msg m) {
        return !m.media.isEmpty() && m.time + 1000L * m.media.get(0).get("ttl").getAsInt() > System.currentTimeMillis();
    }

    private Reply upload(Call c) {
        String type = c.header("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        Map<String, String> parts = new HashMap<>();
        for (String part : new String(c.mBody, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int name = part.indexOf("name=\""), head = part.indexOf("\r\n\r\n");
            if (name >= 0 && head >= 0) {
                parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(head + 4, part.length() - 2));
            }
        }
        String id = id();
        mUploads.put(id, new Reply(200, parts.getOrDefault("content_type", "application/octet-stream"),
                parts.getOrDefault("file", "").getBytes(StandardCharsets.ISO_8859_1)));
        return json(200, Map.of("id", id, "url", mSelf + "/client/public/uploads/" + id, "preview", ""));
    }

    private Reply publicFile(Call c, String kind, String id) throws IOException {
        Group g = mGroups.get(id);
        if (kind.equals("group-avatar") && g != null) {
            return StubServer.png((int) number(c.q("size").isEmpty() ? "390" : c.q("size")),
                    g.users.stream().map(u -> u.fb_id).toArray(String[]::new));
        }
        if (kind.equals("uploads") && mUploads.containsKey(id)) {
            return mUploads.get(id);
        }
        return kind.equals("image") ? StubServer.png(390, id) : missing();
    }

    /** A group as the app reads it, with the fields that follow from its state filled in. */
    private Group out(Group g, Group viewer) {
        g.user_count = g.users.size();
        g.average_age = age(g);
        g.alternative_title = names(g);
        g.images = List.of(obj("id", g.id, "source", avatar(g, 390), "is_profile_image", true));
        g.avatar_390 = avatar(g, 390);
        g.status = obj("text", g.statusText);
        LocalDate last = lastPeriodDay(g);
        g.period_active = last != null && !last.isBefore(LocalDate.now(ZoneOffset.UTC));
        g.period_selection = obj("period", g.period,
                "last_period_date", last == null ? null : seconds(last.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()));
        g.helloed = viewer != null && mHellos.stream().anyMatch(h -> h.from.equals(viewer.id) && h.to.equals(g.id));
        return g;
    }

    /** The last day the chosen period covers: today, the end of this week, or the last picked date. */
    private static LocalDate lastPeriodDay(Group g) {
        LocalDate set = LocalDate.ofInstant(Instant.ofEpochMilli(g.periodSet), ZoneOffset.UTC);
        switch (String.valueOf(g.period)) {
            case "today":
                return set;
            case "this-week":
                return set.with(DayOfWeek.SUNDAY);
            case "dates":
                return g.dates.stream().map(d -> LocalDate.parse(d.substring(0, 10))).max(Comparator.naturalOrder()).orElse(null);
            default:
                return null;
        }
    }

    private JsonObject notifications(Group g, User me) {
        int matches = 0, newMatches = 0, newMessages = 0;
        for (Room r : roomsOf(g)) {
            matches += r.type.equals("group_match") ? 1 : 0;
            newMatches += r.type.equals("group_match") && !r.seen.contains(g.id) ? 1 : 0;
            newMessages += unread(r, g, me);
        }
        return obj("group_id", g.id, "matches_count", matches, "new_matches", newMatches, "new_messages", newMessages,
                "notifications", newMatches + newMessages);
    }

    /** A chatroom as the group sees it (model/Match). */
    private JsonObject room(Room r, Group g, User me) {
        return obj("id", r.id, "chat_channel", "chatroom_" + r.hash, "chat_message", "message_" + r.hash,
                "chat_feedback", "feedback_" + r.hash, "created", seconds(r.created), "chatroom_type", r.type,
                "latest_message", r.msgs.isEmpty() ? null : r.msgs.get(r.msgs.size() - 1), "new_messages", unread(r, g, me),
                "parties", r.groups.stream().map(party -> party(r, party)).toList(), "seen", r.seen.contains(g.id));
    }

    private JsonObject party(Room r, Group g) {
        int id = r.parties.get(g.id);
        return obj("id", String.valueOf(id), "party_id", id, "group_id", Integer.parseInt(g.id), "avatar_210", avatar(g, 210),
                "avatar_390", avatar(g, 390), "title", g.title, "alternative_title", names(g),
                "have_media", r.msgs.stream().anyMatch(m -> m.party_id == id && liveMedia(m)));
    }

    /** The chatrooms of one type as a JSON:API document (model/jsonapi). */
    private JsonObject jsonApi(Group g, String type, User me) {
        JsonArray data = new JsonArray(), included = new JsonArray();
        Set<String> includedKeys = new HashSet<>();
        for (Room r : roomsOf(g)) {
            if (!r.type.equals(type)) {
                continue;
            }
            JsonObject room = room(r, g, me), attributes = new JsonObject(), latest = room.getAsJsonObject("latest_message");
            for (String key : new String[] {"chat_channel", "chat_message", "chat_feedback", "chatroom_type", "seen", "new_messages"}) {
                attributes.add(key, room.get(key));
            }
            JsonArray parties = new JsonArray();
            for (Group pg : r.groups) {
                JsonObject party = party(r, pg);
                parties.add(obj("type", "parties", "id", str(party, "id")));
                include(included, includedKeys, obj("type", "parties", "id", str(party, "id"),
                        "attributes", obj("title", pg.title, "have_media", str(party, "have_media"),
                                "avatar_210", avatar(pg, 210), "avatar_390", avatar(pg, 390)),
                        "relationships", obj("group", obj("data", obj("type", "groups", "id", pg.id)))));
                include(included, includedKeys, obj("type", "groups", "id", pg.id, "attributes", obj("title", pg.title,
                        "alternative_title", names(pg), "token", pg.token, "avatar_210", avatar(pg, 210))));
            }
            if (latest != null) {
                include(included, includedKeys, obj("type", "latest_messages", "id", str(latest, "id"),
                        "attributes", obj("value", str(latest, "value"))));
            }
            data.add(obj("type", "chatrooms", "id", r.id, "attributes", attributes, "relationships", obj("parties", obj("data", parties),
                    "latest_message", latest == null ? null : obj("data", obj("type", "latest_messages", "id", str(latest, "id"))))));
        }
        return obj("data", data, "included", included);
    }

    private static void include(JsonArray included, Set<String> keys, JsonObject resource) {
        if (keys.add(str(resource, "type") + ":" + str(resource, "id"))) {
            included.add(resource);
        }
    }

    private JsonObject event(JsonObject event, Group g) {
        JsonObject o = event.deepCopy();
        for (String kind : new String[] {"discover_spinner_url", "discover_background_url", "promo_image_url"}) {
            o.addProperty(kind, mSelf + str(event, kind));
        }
        o.addProperty("attending", mAttending.contains(g.id + ":" + str(event, "id")));
        return o;
    }

    private Room newRoom(String type, Group... groups) {
        Room r = new Room();
        r.id = id();
        r.hash = String.valueOf(100000000000L + mRandom.nextLong(900000000000L));
        r.type = type;
        r.created = System.currentTimeMillis();
        for (Group g : groups) {
            r.groups.add(g);
            r.parties.put(g.id, Integer.parseInt(id()));
        }
        if (type.equals("group_internal")) {
            r.seen.add(groups[0].id);
        }
        mRooms.put(r.hash, r);
        return r;
    }

    private Room matchRoom(Group a, Group b) {
        return mRooms.values().stream().filter(r -> r.type.equals("group_match") && r.groups.contains(a) && r.groups.contains(b))
                .findFirst().orElse(null);
    }

    private List<Room> roomsOf(Group g) {
        return mRooms.values().stream().filter(r -> r.groups.contains(g)).toList();
    }

    /** Messages newer than the group's last read receipt, not written by the asking user. */
    private static int unread(Room r, Group g, User me) {
        long read = r.read.getOrDefault(g.id, 0L);
        return (int) r.msgs.stream().filter(m -> m.time > read && !String.valueOf(m.user_id).equals(me.id)).count();
    }

    private List<Group> groupsOf(User user) {
        return mGroups.values().stream().filter(g -> g.users.contains(user)).toList();
    }

    private boolean decided(Group from, Group to) {
        return mLikes.stream().anyMatch(l -> l.from.equals(from.id) && l.to.equals(to.id));
    }

    private static double distance(Group g, double lat, double lng) {
        return km(lat, lng, number(g.latitude), number(g.longitude));
    }

    /** Average age of the members with a birthday, 0 without any. */
    private static int age(Group g) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        return (int) g.users.stream().filter(u -> parseTime(u.birthday) != -1)
                .mapToLong(u -> ChronoUnit.YEARS.between(LocalDate.ofInstant(Instant.ofEpochMilli(parseTime(u.birthday)), ZoneOffset.UTC), today))
                .average().orElse(0);
    }

    private static String names(Group g) {
        return g.users.stream().map(u -> u.first_name).collect(Collectors.joining(", "));
    }

    private String avatar(Group g, int size) {
        return mSelf + "/client/public/group-avatar/" + g.id + "?size=" + size;
    }

    private User byFb(String fbId) {
        return mUsers.values().stream().filter(u -> u.fb_id != null && u.fb_id.equals(fbId)).findFirst().orElse(null);
    }

    /** The backend user of a Facebook id, made from its Graph profile when there is none yet. */
    private User userFor(String fbId) {
        User user = byFb(fbId);
        JsonObject p = mGraph.profile(fbId);
        return user != null || p == null ? user : addUser(obj("fb_id", fbId, "fb_first_name", str(p, "first_name"),
                "fb_last_name", str(p, "last_name"), "fb_gender", str(p, "gender"), "fb_locale", str(p, "locale"), "fb_link", str(p, "link"),
                "fb_birthday", p.has("birthday") ? seconds(LocalDate.parse(str(p, "birthday"), DateTimeFormatter.ofPattern("MM/dd/yyyy"))
                        .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()) : null,
                "fb_profile_images", List.of(obj("source", "https://graph.facebook.com/" + fbId + "/picture?type=large", "is_profile_image", true))));
    }

    /** A user from the fb_* fields that /users/newUser, group creation and adding a member send. */
    private User addUser(JsonObject body) {
        User u = new User();
        u.id = id();
        u.fb_id = str(body, "fb_id");
        u.first_name = str(body, "fb_first_name");
        u.last_name = str(body, "fb_last_name");
        u.gender = str(body, "fb_gender");
        u.birthday = u.birthdate = str(body, "fb_birthday");
        u.locale = str(body, "fb_locale");
        u.fb_link = str(body, "fb_link");
        u.profile_images = images(body.getAsJsonArray("fb_profile_images"));
        mUsers.put(u.id, u);
        return u;
    }

    private List<Image> images(JsonArray array) {
        List<Image> images = new ArrayList<>();
        for (JsonElement e : array == null ? new JsonArray() : array) {
            Image image = GSON.fromJson(e, Image.class);
            image.id = image.id == null || image.id.isEmpty() ? id() : image.id;
            images.add(image);
        }
        return images;
    }

    private JsonObject city(String name) {
        return mSeed.getAsJsonArray("cities").asList().stream().map(JsonElement::getAsJsonObject)
                .filter(city -> name.equals(str(city, "name"))).findFirst().orElseThrow();
    }

    private String id() {
        return String.valueOf(mNextId++);
    }

    /** A number from a string, 0 when there is none. */
    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Reply missing() {
        return json(404, Map.of("error", "not found"));
    }

    /** Field names are the JSON names the app's models read. */
    static final class User {
        String id, fb_id, first_name, last_name, gender, birthday, birthdate, description = "", locale, fb_link;
        List<Image> profile_images = new ArrayList<>();
    }

    static final class Image {
        String id, source;
        boolean is_profile_image;
    }

    static final class Group {
        String id, title, alternative_title, group_type = "user", description = "", location, state, country_code, longitude, latitude;
        String token = UUID.randomUUID().toString().replace("-", "");
        List<String> location_names = new ArrayList<>();
        List<User> users = new ArrayList<>();
        List<JsonObject> images;
        String avatar_390;
        int average_age, user_count;
        JsonObject status, period_selection;
        boolean period_active, helloed;
        transient String mix, statusText = "", period = "inactive", timezone;
        transient List<String> dates = new ArrayList<>();
        transient long periodSet;
        transient boolean likesEveryone, scored;
    }

    static final class Room {
        String id, hash, type;
        long created;
        final List<Group> groups = new ArrayList<>();
        final Map<String, Integer> parties = new HashMap<>();
        final List<Msg> msgs = new ArrayList<>();
        final Map<String, Long> read = new HashMap<>();
        final Set<String> seen = new HashSet<>();
    }

    static final class Msg {
        String id, value, timestamp, action = "msg";
        int user_id, party_id;
        List<JsonObject> media = new ArrayList<>();
        transient long time;
    }

    private record Like(String from, String to, boolean like, long time) {
    }

    private record Hello(String from, String to, User user, long time) {
    }
}
