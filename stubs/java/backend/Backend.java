// Part of the stand-in server (see StubServer): the app's backend, every endpoint of the app's
// Server/WhichitService (POST, JSON body) and the two multipart posts of Server/ServerAPI
// (/api/Whichit/TestSendWhichit, /api/Whichit/AddCommentToWhichit: a "json" part, then image0..n).
// Paths are matched without case and with repeated slashes folded. JSON names are the Java field
// names of the app's Server/Send, Server/Recieve and Server/SendRecieve classes; "Result" is
// "Success"/"Failed" where the app's class holds a String and a Constant.ResultStatus key
// (0 Success, 2 Failed, 3 Forbidden) where it holds an int. All state is in memory.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Serves each request through handle, which lowercases the path, cuts off its leading "/api/" and
 * any trailing slash, reads the JSON input (from the "json" multipart part for the two upload
 * routes, or else the body), resets status to 200 and hands the route to dispatch; a route that
 * dispatch does not know gives a plain-text 404. Handlers find the caller through auth (UserID
 * plus a matching, non-null Token on a user that isn't deleted), change the in-memory users,
 * whichits and coupons maps, and build replies with obj, which drops every null value. Pictures go
 * to server.pictures, which turns their ids back into URLs. handle and userExists are
 * synchronized, so requests run one at a time over the shared maps and over status, which a
 * handler such as whichitById may set to 404 before handle sends the reply.
 */
class Backend {

    // Constant.ResultStatus keys
    static final int SUCCESS = 0, FAILED = 2, FORBIDDEN = 3;
    // Constant.RelationshipStatus ordinals
    static final int STRANGERS = 0, FOLLOWING = 1, BLOCKED = 2, FRIENDS = 4, ERROR = 5, MYSELF = 6, FOLLOWED = 8;
    // Constant.UserAction ordinals
    static final int FOLLOW = 0, UNFOLLOW = 1, APPROVE = 2, BLOCK = 3, UNBLOCK = 4, REPORT = 5, CANCEL = 6, DENY = 7,
            FOLLOW_HASHTAG = 9, UNFOLLOW_HASHTAG = 10;
    // Constant.UserType ordinals
    static final int USER = 0, CONTACT = 1, ADMIN = 2;
    // Constant.UserGender ordinals
    static final int MALE = 0, FEMALE = 1, UNKNOWN = 2;
    // Whichit.WhichitStatus as the app reads it: 0 shown, 2 blocked (offered for deletion), 3 deleted
    static final int ACTIVE = 0, WHICHIT_BLOCKED = 2, DELETED = 3;
    // Frame.FrameInputSource of a coupon frame
    static final int COUPON_FRAME = 4;
    static final int PAGE = 10, REPORTS_TO_BLOCK = 3, MAX_ICONS_PER_FRAME = 9, MAX_RECENTS = 20;
    static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");
    static final Pattern USER_NAME = Pattern.compile("^[A-Za-z0-9].[A-Za-z0-9_.]{1,12}$");

    static class User {
        String id, token, networkName, networkUserId, networkAccessToken, email, password, userName, fullName,
                bio = "", website = "", phone = "", country = "", city, language, birthday = "", pushToken, businessCode;
        int gender = UNKNOWN, typeOfUser = USER;
        boolean votesPrivate, deleted;
        final Set<String> following = new LinkedHashSet<>(), blocked = new LinkedHashSet<>(), reportedBy = new LinkedHashSet<>(),
                hashtags = new LinkedHashSet<>(), received = new LinkedHashSet<>(), savedCoupons = new LinkedHashSet<>();
        final LinkedHashMap<String, Long> recents = new LinkedHashMap<>();
        final Map<String, JsonElement> settings = new HashMap<>();
    }

    static class Whichit {
        String id, creatorId, caption, locationName, networks;
        Double latitude, longitude;
        boolean isPrivate, removedFromExplore;
        int status = ACTIVE, relatedViews;
        long published, order;
        final List<Frame> frames = new ArrayList<>();
        final List<String> hashtags = new ArrayList<>();
        final Map<String, String> votes = new LinkedHashMap<>();      // voter id -> frame id
        final List<Comment> comments = new ArrayList<>();
        final Map<String, Icons> icons = new LinkedHashMap<>();       // giver id -> icons
        final Set<String> reporters = new LinkedHashSet<>();
    }

    static class Frame {
        String id, pictureId, sourceUrl, title, couponId;
        int inputSource, linkViews;
    }

    static class Comment {
        String id, authorId, text, pictureId;
        long date;
        boolean withIcons;
    }

    static class Icons {
        JsonArray locations;
        boolean seen;
    }

    static class Coupon {
        String id, whichitId, frameId, creatorId, code, description, offer, couponUrl, pictureId, finePrints;
        long expires;
    }

    private final StubServer server;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Whichit> whichits = new LinkedHashMap<>();
    private final Map<String, Coupon> coupons = new LinkedHashMap<>();
    private final Random random = new Random();
    private int status;

    Backend(StubServer server) {
        this.server = server;
    }

    /** backend.admins, read at each registration, so it may be set after the server started. */
    private static Set<String> admins() {
        Set<String> admins = new LinkedHashSet<>();
        for (String a : System.getProperty("backend.admins", "").split(",")) {
            if (!a.trim().isEmpty()) admins.add(a.trim().toLowerCase());
        }
        return admins;
    }

    synchronized boolean userExists(String id) {
        User u = users.get(id);
        return u != null && !u.deleted;
    }

    synchronized void handle(StubServer.Request req) throws Exception {
        String route = req.path.toLowerCase().substring("/api/".length()).replaceAll("/$", "");
        Map<String, byte[]> parts = null;
        JsonObject in;
        if (route.equals("whichit/testsendwhichit") || route.equals("whichit/addcommenttowhichit")) {
            parts = Multipart.parse(req.header("Content-Type"), req.body());
            byte[] json = parts == null ? null : parts.get("json");
            in = json == null ? req.jsonBody() : new JsonParser().parse(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
            if (parts == null) parts = new HashMap<>();
        } else {
            in = req.jsonBody();
        }
        status = 200;
        JsonObject out = dispatch(route, in, parts);
        if (out == null) {
            req.send(404, "text/plain", ("no such endpoint: " + req.path).getBytes(StandardCharsets.UTF_8));
        } else {
            req.sendJson(status, out);
        }
    }

    private JsonObject dispatch(String route, JsonObject in, Map<String, byte[]> parts) {
        switch (route) {
            case "user/registeruser": return register(in);
            case "user/loginuser": return login(in);
            case "user/createuser": return createUser(in);
            case "user/forgotpassword": return obj("Result", findByEmail(s(in, "EmailAddress")) != null ? "Success" : "Failed", "EmailAddress", s(in, "EmailAddress"));
            case "user/logout": return logOut(in);
            case "user/deleteuser": return deleteUser(in);
            case "user/updateusercountry": return updateUser(in, u -> u.country = nz(s(in, "UserCountry")));
            case "user/senduserpushtoken": return updateUser(in, u -> u.pushToken = s(in, "PushToken"));
            case "user/uploadadvancesettings": return updateUser(in, u -> { for (String k : in.keySet()) if (!k.equals("UserID") && !k.equals("Token")) u.settings.put(k, in.get(k)); });
            case "user/downloadadvancesettings": return advanceSettings(in);
            case "user/updateuserdetails": return updateUserDetails(in);
            case "user/getuserprofile2": return userProfile(in);
            case "user/getwhichitslistforuser": return whichitsListForUser(in);
            case "user/downloadeditprofile": return downloadEditProfile(in);
            case "user/uploadeditprofile": return uploadEditProfile(in);
            case "user/performaction": return performAction(in);
            case "user/getuserslistbytype2": return usersListByType(in);
            case "user/gethashtagsforuser": return hashTagsForUser(in);
            case "user/searchusersbyusernameorname": return searchUsers(in);
            case "whichit/testsendwhichit": return sendWhichit(in, parts);
            case "whichit/getwhichitbyid": return whichitById(in);
            case "whichit/getwhichitdetails":
            case "whichit/getcommentsforwhichit": return whichitDetails(in);
            case "whichit/addcommenttowhichit": return addComment(in, parts);
            case "whichit/removecommentfromwhichit": return removeComment(in);
            case "whichit/voteonwhichit": return vote(in);
            case "whichit/getvotesforwhichit": return votes(in);
            case "whichit/viewframelink": return viewFrameLink(in);
            case "whichit/deletewhichit": return deleteWhichit(in);
            case "whichit/reportonwhichit": return reportWhichit(in);
            case "whichit/removewhichitfromexplore": return removeFromExplore(in);
            case "whichit/sharewhichittonetwork": return shareToNetwork(in);
            case "whichit/getwhichitsbyfilter": return whichitsByFilter(in);
            case "whichit/getrelatedwhichits": return relatedWhichits(in);
            case "whichit/viewrelatedwhichit": return viewRelated(in);
            case "whichit/searchforhashtags": return searchHashTags(in);
            case "whichit/getfriendsandrecents": return friendsAndRecents(in);
            case "whichit/getcouponsforwhichit": return couponsForWhichit(in);
            case "whichit/getcouponsforuser": return couponsForUser(in);
            case "whichit/savecouponforuser": return saveCoupon(in, true);
            case "whichit/removecouponfromuser": return saveCoupon(in, false);
            case "whichit/geticonsforwhichit": return icons(in);
            case "whichit/submiticonstowhichit": return submitIcons(in);
            case "whichit/markiconsasseen": return markIconsSeen(in);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- users

    private JsonObject register(JsonObject in) {
        String network = s(in, "NetworkName"), networkId = s(in, "NetworkUserID"), email = s(in, "EmailAddress");
        User u;
        if (!empty(networkId)) {
            u = find(x -> networkId.equals(x.networkUserId) && eq(network, x.networkName));
        } else if (auth(in) != null) {
            u = auth(in);
        } else if (!empty(email) && !empty(s(in, "Password"))) {
            u = findByEmail(email);
            if (u != null && !s(in, "Password").equals(u.password)) return failed();
        } else {
            return failed();
        }
        if (u == null) {
            u = newUser(firstNonEmpty(s(in, "UserName"), s(in, "Name"), email));
            u.networkName = network;
            u.networkUserId = networkId;
            u.password = s(in, "Password");
            u.fullName = s(in, "Name");
            u.language = s(in, "Language");
            u.city = s(in, "City");
            u.country = nz(s(in, "Country"));
            u.phone = nz(s(in, "PhoneNumber"));
            u.bio = nz(s(in, "Bio"));
            u.website = nz(s(in, "Website"));
            u.businessCode = s(in, "BusinessCode");
            String type = s(in, "TypeOfUser");
            if ("Contact".equalsIgnoreCase(type) || "1".equals(type)) u.typeOfUser = CONTACT;
            if ("BusinessUser".equalsIgnoreCase(type) || "3".equals(type)) u.typeOfUser = 3;
            Set<String> admins = admins();
            if (admins.contains(lower(networkId)) || admins.contains(lower(email)) || admins.contains(lower(u.userName))) u.typeOfUser = ADMIN;
        }
        // what the network says fills what the user hasn't set
        if (empty(u.email)) u.email = email;
        if (empty(u.fullName)) u.fullName = s(in, "Name");
        if (empty(u.birthday)) u.birthday = nz(s(in, "Birthday"));
        if (u.gender == UNKNOWN) u.gender = gender(s(in, "Gender"));
        if (!empty(s(in, "NetworkAccessToken"))) u.networkAccessToken = s(in, "NetworkAccessToken");
        if (u.token == null) u.token = UUID.randomUUID().toString();
        return userHolder(u, true);
    }

    private User newUser(String nameSeed) {
        User u = new User();
        u.id = UUID.randomUUID().toString();
        u.userName = freeUserName(nameSeed);
        users.put(u.id, u);
        return u;
    }

    private String freeUserName(String seed) {
        String base = lower(seed).replaceAll("@.*$", "").replaceAll("[^a-z0-9_.]", "").replaceAll("^[^a-z0-9]+", "");
        if (base.length() < 3) base = "user" + base;
        if (base.length() > 12) base = base.substring(0, 12);
        String name = base;
        for (int i = 1; findByUserName(name) != null; i++) name = base + i;
        return name;
    }

    private JsonObject login(JsonObject in) {
        User u = findByEmail(s(in, "EmailAddress"));
        if (u == null || u.password == null || !u.password.equals(s(in, "Password"))) return failed();
        if (u.token == null) u.token = UUID.randomUUID().toString();
        return userHolder(u, true);
    }

    private JsonObject createUser(JsonObject in) {
        String email = s(in, "EmailAddress");
        if (empty(email) || !email.contains("@") || findByEmail(email) != null) return failed();
        User u = newUser(email);
        u.email = email;
        u.token = UUID.randomUUID().toString();
        return obj("Result", "Success", "UserID", u.id, "Token", u.token);
    }

    private JsonObject logOut(JsonObject in) {
        User u = auth(in);
        if (u == null) return failed();
        u.token = null;
        u.pushToken = null;
        return ok();
    }

    private JsonObject deleteUser(JsonObject in) {
        User u = auth(in);
        if (u == null) return failed();
        u.deleted = true;
        u.token = null;
        for (User x : users.values()) x.following.remove(u.id);
        u.following.clear();
        for (Whichit w : whichits.values()) if (w.creatorId.equals(u.id)) w.status = DELETED;
        return ok();
    }

    private JsonObject updateUser(JsonObject in, java.util.function.Consumer<User> change) {
        User u = auth(in);
        if (u == null) return failed();
        change.accept(u);
        return ok();
    }

    private JsonObject advanceSettings(JsonObject in) {
        User u = auth(in);
        if (u == null) return failed();
        JsonObject o = obj("Result", "Success");
        for (String k : new String[]{"AreVotesEnabled", "AreContactsEnabled", "AreIncomingMessagesEnabled", "AreCommentsEnabled"}) {
            JsonElement v = u.settings.get(k);
            o.addProperty(k, v == null || v.getAsInt() != 0);
        }
        JsonElement sharing = u.settings.get("UserSharingOn");
        o.addProperty("UserSharingOn", sharing == null ? 0 : sharing.getAsInt());
        return o;
    }

    private JsonObject updateUserDetails(JsonObject in) {
        User u = auth(in);
        if (u == null) return enumResult(FORBIDDEN, "Unknown user or token");
        if (s(in, "Birthday") != null) u.birthday = s(in, "Birthday");
        if (in.has("Gender")) u.gender = i(in, "Gender", UNKNOWN);
        return enumResult(SUCCESS, null);
    }

    private JsonObject userProfile(JsonObject in) {
        User viewer = auth(in);
        User target = target(in, viewer);
        if (target == null && !empty(s(in, "UserNameToPerformActionOn"))) target = findByUserName(s(in, "UserNameToPerformActionOn"));
        if (target == null) return failed();
        List<Whichit> sent = sentBy(target, viewer), received = receivedBy(target, viewer);
        JsonObject o = creator(target, viewer);
        o.addProperty("Result", "Success");
        put(o, "Birthday", target.birthday);
        put(o, "Gender", genderName(target.gender));
        put(o, "TypeOfUser", target.typeOfUser);
        put(o, "NumOfSent", sent.size());
        put(o, "NumOfReceived", received.size());
        put(o, "NumOfHashTags", target.hashtags.size());
        o.add("Sent", whichitArray(page(sent, null, PAGE), viewer));
        o.add("Received", whichitArray(page(received, null, PAGE), viewer));
        return o;
    }

    private JsonObject whichitsListForUser(JsonObject in) {
        User viewer = auth(in);
        User target = target(in, viewer);
        if (target == null) return obj("Result", "Failed", "WhichitsForUser", new JsonArray());
        List<Whichit> list = i(in, "TypeOfList", 0) == 1 ? receivedBy(target, viewer) : sentBy(target, viewer);
        return obj("Result", "Success", "WhichitsForUser", whichitArray(page(list, s(in, "LastWhichitID"), PAGE), viewer));
    }

    private JsonObject downloadEditProfile(JsonObject in) {
        User u = auth(in);
        if (u == null) return failed();
        return obj("Result", "Success", "CustomerID", u.businessCode, "FullName", u.fullName, "UserName", u.userName,
                "Bio", u.bio, "EmailAddress", u.email, "PhoneNumber", u.phone, "Website", u.website,
                "BirthDay", u.birthday, "Country", u.country, "Gender", genderName(u.gender), "VotesArePrivate", u.votesPrivate);
    }

    private JsonObject uploadEditProfile(JsonObject in) {
        User u = auth(in);
        if (u == null) return failed();
        String name = s(in, "UserName");
        if (name != null) name = name.replaceFirst("^@", "");
        if (!empty(name) && !name.equalsIgnoreCase(u.userName)) {
            if (!USER_NAME.matcher(name).matches()) return failed();
            if (findByUserName(name) != null) return obj("Result", "userNameExists");
        }
        if (!empty(name)) u.userName = name;
        if (s(in, "FullName") != null) u.fullName = s(in, "FullName");
        if (s(in, "Bio") != null) u.bio = s(in, "Bio");
        if (s(in, "Website") != null) u.website = s(in, "Website");
        if (s(in, "EmailAddress") != null) u.email = s(in, "EmailAddress");
        if (s(in, "PhoneNumber") != null) u.phone = s(in, "PhoneNumber");
        if (s(in, "Country") != null) u.country = s(in, "Country");
        if (s(in, "BirthDay") != null) u.birthday = s(in, "BirthDay");
        if (s(in, "Gender") != null) u.gender = gender(s(in, "Gender"));
        u.votesPrivate = i(in, "VotesArePrivate", u.votesPrivate ? 1 : 0) != 0;
        return ok(u);
    }

    private JsonObject performAction(JsonObject in) {
        User u = auth(in);
        int action = i(in, "ActionToPerform", -1);
        if (u == null) return obj("Result", "Failed", "StatusBetweenUsers", ERROR);
        if (action == FOLLOW_HASHTAG || action == UNFOLLOW_HASHTAG) {
            String tag = lower(s(in, "HashTagToPerformActionOn")).replaceFirst("^#", "").trim();
            if (tag.isEmpty()) return obj("Result", "Failed", "StatusBetweenUsers", ERROR);
            if (action == FOLLOW_HASHTAG) u.hashtags.add(tag); else u.hashtags.remove(tag);
            return obj("Result", "Success", "StatusBetweenUsers", u.hashtags.contains(tag) ? 1 : 0);
        }
        User t = live(s(in, "UserIDToPerformActionOn"));
        if (t == null || t == u) return obj("Result", "Failed", "StatusBetweenUsers", t == u ? MYSELF : ERROR);
        switch (action) {
            case FOLLOW:
                if (t.blocked.contains(u.id) || u.blocked.contains(t.id)) return obj("Result", "Failed", "StatusBetweenUsers", relation(u, t));
                u.following.add(t.id);
                break;
            case UNFOLLOW: u.following.remove(t.id); break;
            case BLOCK:
                u.blocked.add(t.id);
                u.following.remove(t.id);
                t.following.remove(u.id);
                break;
            case UNBLOCK: u.blocked.remove(t.id); break;
            case REPORT: t.reportedBy.add(u.id); break;
            case APPROVE: case CANCEL: case DENY: break; // no profile is private, so no follow request waits
            default: return obj("Result", "Failed", "StatusBetweenUsers", ERROR);
        }
        return obj("Result", "Success", "StatusBetweenUsers", relation(u, t));
    }

    private JsonObject usersListByType(JsonObject in) {
        User viewer = auth(in);
        User target = target(in, viewer);
        JsonArray list = new JsonArray();
        if (target == null) return obj("Result", "Failed", "UsersInfo", list);
        int type = i(in, "TypeOfList", 0);
        if (type == 2) {
            JsonObject info = creator(target, viewer);
            info.add("HashTags", hashtagArray(target.hashtags, viewer));
            list.add(info);
        } else {
            for (User x : type == 0 ? followersOf(target) : liveUsers(target.following)) list.add(creator(x, viewer));
        }
        return obj("Result", "Success", "UsersInfo", list);
    }

    private JsonObject hashTagsForUser(JsonObject in) {
        User viewer = auth(in);
        User target = target(in, viewer);
        if (target == null) return enumResult(FAILED, "No such user");
        JsonObject o = enumResult(SUCCESS, null);
        o.add("HashTags", hashtagArray(target.hashtags, viewer));
        o.add("Suggested", arr(popularHashtags(viewer)));
        return o;
    }

    private JsonObject searchUsers(JsonObject in) {
        User viewer = auth(in);
        String key = lower(s(in, "keyWord")).replaceFirst("^@", "").trim();
        JsonArray found = new JsonArray(), suggested = new JsonArray();
        for (User x : users.values()) {
            if (x.deleted || x == viewer || key.isEmpty() || (viewer != null && x.blocked.contains(viewer.id))) continue;
            if (lower(x.userName).contains(key) || lower(x.fullName).contains(key)) found.add(creator(x, viewer));
        }
        for (User x : popularUsers(viewer)) suggested.add(creator(x, viewer));
        JsonObject o = enumResult(SUCCESS, null);
        o.add("FoundedUsers", found);
        o.add("SuggestedUsers", suggested);
        return o;
    }

    private JsonObject friendsAndRecents(JsonObject in) {
        User u = auth(in);
        JsonArray friends = new JsonArray(), recents = new JsonArray();
        if (u == null) return obj("Result", "Failed", "Friends", friends, "Recents", recents);
        for (User x : liveUsers(u.following)) friends.add(contact(x));
        List<String> ids = new ArrayList<>(u.recents.keySet());
        for (int k = ids.size() - 1; k >= 0 && recents.size() < MAX_RECENTS; k--) {
            User x = live(ids.get(k));
            if (x != null && !u.blocked.contains(x.id) && !x.blocked.contains(u.id)) recents.add(contact(x));
        }
        return obj("Result", "Success", "Friends", friends, "Recents", recents);
    }

    // ---------------------------------------------------------------- whichits

    private JsonObject sendWhichit(JsonObject in, Map<String, byte[]> parts) {
        User u = auth(in);
        List<byte[]> pictures = new ArrayList<>();
        for (int k = 0; parts.containsKey("image" + k); k++) pictures.add(parts.get("image" + k));
        if (u == null || pictures.size() < 2 || pictures.size() > 4) return failed();
        Whichit w = new Whichit();
        w.id = UUID.randomUUID().toString();
        w.creatorId = u.id;
        w.caption = nz(s(in, "Caption"));
        w.locationName = empty(s(in, "LocationName")) ? null : s(in, "LocationName");
        if (w.locationName != null) {
            w.latitude = d(in, "Latitude");
            w.longitude = d(in, "Longitude");
        }
        w.networks = nz(s(in, "NetworksNames"));
        w.isPrivate = !isPublicNetwork(w.networks);
        w.published = now();
        w.order = whichits.size();
        w.hashtags.addAll(hashtags(w.caption));
        JsonArray data = in.has("FramesData") && in.get("FramesData").isJsonArray() ? in.getAsJsonArray("FramesData") : new JsonArray();
        for (int k = 0; k < pictures.size(); k++) {
            JsonObject fd = k < data.size() && data.get(k).isJsonObject() ? data.get(k).getAsJsonObject() : new JsonObject();
            Frame f = new Frame();
            f.id = UUID.randomUUID().toString();
            f.pictureId = server.pictures.store(pictures.get(k));
            f.inputSource = i(fd, "FrameInputSource", 0);
            f.sourceUrl = s(fd, "SourceUrl");
            f.title = s(fd, "Title");
            if (f.inputSource == COUPON_FRAME) f.couponId = newCoupon(w, f);
            w.frames.add(f);
        }
        whichits.put(w.id, w);
        for (String id : strings(in, "Friends")) deliver(w, u, live(id));
        for (String phone : strings(in, "ContactsPhoneNumbers")) deliver(w, u, find(x -> !empty(x.phone) && digits(x.phone).equals(digits(phone))));
        JsonObject o = ok(u);
        o.add("NewWhichit", whichitJson(w, u));
        return o;
    }

    private void deliver(Whichit w, User from, User to) {
        if (to == null || to == from || to.blocked.contains(from.id)) return;
        to.received.add(w.id);
        touch(from, to);
    }

    private String newCoupon(Whichit w, Frame f) {
        Coupon c = new Coupon();
        c.id = UUID.randomUUID().toString();
        c.whichitId = w.id;
        c.frameId = f.id;
        c.creatorId = w.creatorId;
        StringBuilder code = new StringBuilder();
        for (int k = 0; k < 8; k++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
        c.code = code.toString();
        c.offer = empty(f.title) ? w.caption : f.title;
        c.description = w.caption;
        c.couponUrl = f.sourceUrl;
        c.finePrints = "One use per customer. Not valid with other offers.";
        c.pictureId = f.pictureId;
        c.expires = w.published + 30L * 24 * 3600 * 1000;
        coupons.put(c.id, c);
        return c.id;
    }

    private JsonObject whichitById(JsonObject in) {
        Whichit w = whichits.get(s(in, "WhichitID"));
        if (w == null) {
            status = 404;
            return enumResult(FAILED, "No whichit with this id");
        }
        User viewer = auth(in);
        if (viewer != null && !viewer.id.equals(w.creatorId) && w.status != DELETED) {
            viewer.received.add(w.id);
            touch(viewer, users.get(w.creatorId));
        }
        JsonObject o = enumResult(SUCCESS, null);
        o.add("Whichit", whichitJson(w, viewer));
        return o;
    }

    private JsonObject whichitDetails(JsonObject in) {
        Whichit w = whichits.get(s(in, "WhichitID"));
        if (w == null || w.status == DELETED) return obj("Result", "Failed", "WhichitComments", new JsonArray(), "WhichitHashTags", new JsonArray());
        return obj("Result", "Success", "WhichitComments", commentArray(w, auth(in)), "WhichitHashTags", arr(w.hashtags));
    }

    private JsonObject addComment(JsonObject in, Map<String, byte[]> parts) {
        User u = auth(in);
        Whichit w = whichits.get(s(in, "WhichitID"));
        byte[] picture = parts.get("image0");
        if (u == null || w == null || w.status != ACTIVE || (empty(s(in, "CommentText")) && picture == null)) return failed();
        Comment c = new Comment();
        c.id = UUID.randomUUID().toString();
        c.authorId = u.id;
        c.text = nz(s(in, "CommentText"));
        c.pictureId = picture == null ? null : server.pictures.store(picture);
        c.date = now();
        w.comments.add(c);
        touch(u, users.get(w.creatorId));
        return ok(u);
    }

    private JsonObject removeComment(JsonObject in) {
        User u = auth(in);
        if (u == null) return failed();
        String commentId = s(in, "CommentID");
        for (Whichit w : whichits.values()) {
            if (!empty(s(in, "WhichitID")) && !w.id.equals(s(in, "WhichitID"))) continue;
            for (Comment c : w.comments) {
                if (c.id.equals(commentId) && (c.authorId.equals(u.id) || w.creatorId.equals(u.id))) {
                    w.comments.remove(c);
                    if (c.withIcons) w.icons.remove(c.authorId);
                    return ok();
                }
            }
        }
        return failed();
    }

    private JsonObject vote(JsonObject in) {
        User u = auth(in);
        Whichit w = whichits.get(s(in, "WhichitID"));
        Frame f = w == null ? null : frame(w, s(in, "FrameID"));
        if (u == null || f == null || w.status != ACTIVE) return failed();
        w.votes.put(u.id, f.id);
        if (!u.id.equals(w.creatorId)) u.received.add(w.id);
        touch(u, users.get(w.creatorId));
        return ok(u);
    }

    private JsonObject votes(JsonObject in) {
        Whichit w = whichits.get(s(in, "WhichitID"));
        if (w == null) return enumResult(FAILED, "No whichit with this id");
        User viewer = auth(in);
        JsonObject filters = new JsonObject();
        filters.add("ALL", votesFor(w, viewer, x -> true));
        filters.add("BOYS", votesFor(w, viewer, x -> x.gender == MALE));
        filters.add("GIRLS", votesFor(w, viewer, x -> x.gender == FEMALE));
        JsonObject o = enumResult(SUCCESS, null);
        o.add("VotesFilters", filters);
        return o;
    }

    private JsonArray votesFor(Whichit w, User viewer, Predicate<User> filter) {
        Map<String, List<User>> byFrame = new HashMap<>();
        int total = 0;
        for (Map.Entry<String, String> v : w.votes.entrySet()) {
            User voter = users.get(v.getKey());
            if (voter == null || !filter.test(voter)) continue;
            byFrame.computeIfAbsent(v.getValue(), k -> new ArrayList<>()).add(voter);
            total++;
        }
        JsonArray frames = new JsonArray();
        for (Frame f : w.frames) {
            List<User> voters = byFrame.getOrDefault(f.id, new ArrayList<>());
            int temp = 0;
            JsonArray shown = new JsonArray();
            for (User voter : voters) {
                if (voter.typeOfUser == CONTACT) temp++;
                else if (!voter.votesPrivate || voter == viewer) shown.add(creator(voter, viewer));
            }
            frames.add(obj("FrameID", f.id, "TotalVotesForFrame", voters.size() - temp, "TotalVotesByTempUsers", temp,
                    "FramePercentage", total == 0 ? 0 : Math.round(100f * voters.size() / total), "UsersVotesForFrame", shown));
        }
        return frames;
    }

    private JsonObject viewFrameLink(JsonObject in) {
        Whichit w = whichits.get(s(in, "WhichitID"));
        Frame f = w == null ? null : frame(w, s(in, "FrameID"));
        if (f == null) return failed();
        f.linkViews++;
        return ok();
    }

    private JsonObject deleteWhichit(JsonObject in) {
        User u = auth(in);
        Whichit w = whichits.get(s(in, "WhichitID"));
        if (u == null || w == null || w.status == DELETED || !(w.creatorId.equals(u.id) || u.typeOfUser == ADMIN)) return failed();
        w.status = DELETED;
        return ok();
    }

    private JsonObject reportWhichit(JsonObject in) {
        User u = auth(in);
        Whichit w = whichits.get(s(in, "WhichitID"));
        if (u == null || w == null || w.status == DELETED || w.creatorId.equals(u.id)) return failed();
        w.reporters.add(u.id);
        if (w.reporters.size() >= REPORTS_TO_BLOCK && w.status == ACTIVE) w.status = WHICHIT_BLOCKED;
        return ok();
    }

    private JsonObject removeFromExplore(JsonObject in) {
        User u = auth(in);
        Whichit w = whichits.get(s(in, "WhichitID"));
        if (u == null || w == null || u.typeOfUser != ADMIN) return failed();
        w.removedFromExplore = true;
        return ok();
    }

    private JsonObject shareToNetwork(JsonObject in) {
        User u = auth(in);
        Whichit w = whichits.get(s(in, "WhichitID"));
        String network = s(in, "NetworkName");
        if (u == null || w == null || empty(network) || w.status == DELETED || !w.creatorId.equals(u.id)) return failed();
        w.networks = w.networks.isEmpty() ? network : w.networks + "," + network;
        if (isPublicNetwork(network)) w.isPrivate = false;
        return ok();
    }

    private JsonObject whichitsByFilter(JsonObject in) {
        User viewer = auth(in);
        String tag = lower(s(in, "HashTag")).replaceFirst("^#", "");
        boolean following = "following".equalsIgnoreCase(s(in, "Filter"));
        List<Whichit> list = new ArrayList<>();
        for (Whichit w : newestFirst(whichits.values())) {
            if (!inExplore(w, viewer)) continue;
            if (!tag.isEmpty() && !w.hashtags.contains(tag)) continue;
            if (following && (viewer == null || !(viewer.following.contains(w.creatorId) || w.hashtags.stream().anyMatch(viewer.hashtags::contains)))) continue;
            list.add(w);
        }
        int count = i(in, "NumOfWhichits", 0);
        JsonObject o = obj("Result", "Success", "Whichits", whichitArray(page(list, s(in, "LastWhichitID"), count > 0 ? count : PAGE), viewer));
        o.add("SuggestedHashTags", arr(popularHashtags(viewer)));
        JsonArray suggested = new JsonArray();
        for (User x : popularUsers(viewer)) suggested.add(creator(x, viewer));
        o.add("SuggestedUsers", suggested);
        return o;
    }

    private JsonObject relatedWhichits(JsonObject in) {
        Whichit w = whichits.get(s(in, "WhichitID"));
        User viewer = auth(in);
        if (w == null) return obj("Result", "Failed", "Whichits", new JsonArray());
        Map<Whichit, Integer> score = new HashMap<>();
        for (Whichit x : whichits.values()) {
            if (x == w || !inExplore(x, viewer)) continue;
            int sc = (int) x.hashtags.stream().filter(w.hashtags::contains).count() * 2 + (x.creatorId.equals(w.creatorId) ? 1 : 0);
            if (sc > 0) score.put(x, sc);
        }
        List<Whichit> list = newestFirst(score.keySet());
        list.sort(Comparator.comparing(score::get).reversed());
        return obj("Result", "Success", "Whichits", whichitArray(page(list, null, PAGE), viewer));
    }

    private JsonObject viewRelated(JsonObject in) {
        Whichit target = whichits.get(s(in, "TargetWhichitID"));
        if (target == null) return failed();
        target.relatedViews++;
        return ok();
    }

    private JsonObject searchHashTags(JsonObject in) {
        User viewer = auth(in);
        String key = lower(s(in, "keyWord")).replaceFirst("^#", "").trim();
        Set<String> all = new LinkedHashSet<>();
        for (Whichit w : whichits.values()) if (w.status == ACTIVE) all.addAll(w.hashtags);
        for (User x : users.values()) all.addAll(x.hashtags);
        List<String> found = key.isEmpty() ? new ArrayList<>() : all.stream().filter(t -> t.contains(key)).collect(Collectors.toList());
        JsonObject o = enumResult(SUCCESS, null);
        o.add("FoundHashTags", hashtagArray(found, viewer));
        o.add("SuggestedHashTags", arr(popularHashtags(viewer)));
        return o;
    }

    // ---------------------------------------------------------------- coupons

    private JsonObject couponsForWhichit(JsonObject in) {
        Whichit w = whichits.get(s(in, "WhichitID"));
        User viewer = auth(in);
        JsonArray list = new JsonArray();
        if (w == null) return couponResult(FAILED, "No whichit with this id", list);
        for (Frame f : w.frames) if (f.couponId != null) list.add(couponJson(coupons.get(f.couponId), viewer));
        return couponResult(SUCCESS, null, list);
    }

    private JsonObject couponsForUser(JsonObject in) {
        User u = auth(in);
        JsonArray list = new JsonArray();
        if (u == null) return couponResult(FORBIDDEN, "Unknown user or token", list);
        for (String id : u.savedCoupons) {
            if (empty(s(in, "CouponID")) || id.equals(s(in, "CouponID"))) list.add(couponJson(coupons.get(id), u));
        }
        return couponResult(SUCCESS, null, list);
    }

    private JsonObject saveCoupon(JsonObject in, boolean save) {
        User u = auth(in);
        String id = s(in, "CouponID");
        if (u == null || !coupons.containsKey(id)) return failed();
        if (save) u.savedCoupons.add(id);
        else if (!u.savedCoupons.remove(id)) return failed();
        return ok();
    }

    private JsonObject couponResult(int result, String error, JsonArray list) {
        JsonObject o = enumResult(result, error);
        o.add("Coupons", list);
        return o;
    }

    private JsonObject couponJson(Coupon c, User viewer) {
        return obj("CouponID", c.id, "WhichitID", c.whichitId, "FrameID", c.frameId, "Code", c.code, "Offer", c.offer,
                "Description", c.description, "FinePrints", c.finePrints, "ExpirationDate", date(c.expires), "CouponUrl", c.couponUrl,
                "Creator", userHolder(users.get(c.creatorId), false),
                "CouponImageUrl", server.pictures.url(c.pictureId, "large"), "CdnCouponImageUrl", server.pictures.url(c.pictureId, "large"),
                "SmallCouponImageurl", server.pictures.url(c.pictureId, "small"), "CdnSmallCouponImageUrl", server.pictures.url(c.pictureId, "small"),
                "CouponType", 0, "CouponStatus", now() > c.expires ? 1 : 0,
                "IsSavedByUser", viewer != null && viewer.savedCoupons.contains(c.id));
    }

    // ---------------------------------------------------------------- icons

    private JsonObject icons(JsonObject in) {
        Whichit w = whichits.get(s(in, "WhichitID"));
        JsonArray givers = new JsonArray();
        JsonObject o;
        if (w == null) {
            o = enumResult(FAILED, "No whichit with this id");
        } else {
            String only = s(in, "UserIDToPerformActionOn");
            for (Map.Entry<String, Icons> e : w.icons.entrySet()) {
                if (!empty(only) && !only.equals(e.getKey())) continue;
                givers.add(obj("UserID", e.getKey(), "SmallProfilePictureUrl", server.pictures.avatarUrl(e.getKey(), "small"),
                        "GotSomethingNew", !e.getValue().seen, "SelectedFrameID", w.votes.get(e.getKey()),
                        "IconsLocations", e.getValue().locations));
            }
            o = enumResult(SUCCESS, null);
        }
        o.add("IconsGaveByUser", givers);
        return o;
    }

    private JsonObject submitIcons(JsonObject in) {
        User u = auth(in);
        Whichit w = whichits.get(s(in, "WhichitID"));
        if (u == null) return enumResult(FORBIDDEN, "Unknown user or token");
        if (w == null || w.status != ACTIVE) return enumResult(FAILED, "No whichit with this id");
        if (w.creatorId.equals(u.id)) return enumResult(FAILED, "Icons are given by others, not by the creator");
        JsonArray given = in.has("WhichitIconsLocations") && in.get("WhichitIconsLocations").isJsonArray() ? in.getAsJsonArray("WhichitIconsLocations") : new JsonArray();
        JsonArray locations = new JsonArray();
        Map<String, Integer> perFrame = new HashMap<>();
        for (JsonElement e : given) {
            JsonObject l = e.getAsJsonObject();
            Frame f = frame(w, s(l, "FrameID"));
            if (f == null) return enumResult(FAILED, "No frame " + s(l, "FrameID") + " in this whichit");
            if (perFrame.merge(f.id, 1, Integer::sum) > MAX_ICONS_PER_FRAME) return enumResult(FAILED, "At most " + MAX_ICONS_PER_FRAME + " icons on a picture");
            locations.add(obj("FrameID", f.id, "IconNumber", i(l, "IconNumber", 1), "Horizontal", d(l, "Horizontal"), "Vertical", d(l, "Vertical")));
        }
        Comment mine = null;
        for (Comment c : w.comments) if (c.withIcons && c.authorId.equals(u.id)) mine = c;
        if (locations.size() == 0) {
            w.icons.remove(u.id);
            if (mine != null) w.comments.remove(mine);
            return enumResult(SUCCESS, null);
        }
        Icons icons = new Icons();
        icons.locations = locations;
        w.icons.put(u.id, icons);
        if (mine == null) {
            mine = new Comment();
            mine.id = UUID.randomUUID().toString();
            mine.authorId = u.id;
            mine.text = "";
            mine.withIcons = true;
            w.comments.add(mine);
        }
        mine.date = now();
        touch(u, users.get(w.creatorId));
        return enumResult(SUCCESS, null);
    }

    private JsonObject markIconsSeen(JsonObject in) {
        User u = auth(in);
        Whichit w = whichits.get(s(in, "WhichitID"));
        if (u == null) return enumResult(FORBIDDEN, "Unknown user or token");
        if (w == null || !w.creatorId.equals(u.id)) return enumResult(FAILED, "Only the creator marks icons as seen");
        String only = s(in, "UserIDToPerformActionOn");
        for (Map.Entry<String, Icons> e : w.icons.entrySet()) {
            if (empty(only) || only.equals(e.getKey())) e.getValue().seen = true;
        }
        return enumResult(SUCCESS, null);
    }

    // ---------------------------------------------------------------- JSON views

    private JsonObject userHolder(User u, boolean own) {
        return obj("Result", "Success", "UserID", u.id, "Token", own ? u.token : null, "UserName", u.userName, "FullName", u.fullName,
                "EmailAddress", own ? u.email : null, "IsUserConnected", true, "BirthDay", u.birthday, "Gender", u.gender,
                "TypeOfUser", u.typeOfUser, "Bio", u.bio, "Website", u.website, "PhoneNumber", u.phone, "Location", u.country,
                "ProfilePictureUrl", server.pictures.avatarUrl(u.id, "large"), "SmallProfilePictureUrl", server.pictures.avatarUrl(u.id, "small"),
                "AndroidCoverPhotoUrl", server.pictures.coverUrl(u.id), "NumOfFollowers", followersOf(u).size(),
                "NumOfFollowing", liveUsers(u.following).size(), "NumOfSent", sentBy(u, u).size(), "NumOfReceived", receivedBy(u, u).size(),
                "NumOfHashTags", u.hashtags.size());
    }

    /** The fields of Creator and UserBasicInfo, with the relation seen by the viewer. */
    private JsonObject creator(User u, User viewer) {
        return obj("UserID", u.id, "FullName", u.fullName, "UserName", u.userName, "PhoneNumber", u.phone, "Location", u.country,
                "Bio", u.bio, "Website", u.website, "IsPrivate", false,
                "ProfilePictureUrl", server.pictures.avatarUrl(u.id, "large"), "SmallProfilePictureUrl", server.pictures.avatarUrl(u.id, "small"),
                "AndroidCoverPhotoUrl", server.pictures.coverUrl(u.id), "StatusBetweenUsers", relation(viewer, u),
                "NumOfFollowers", followersOf(u).size(), "NumOfFollowing", liveUsers(u.following).size());
    }

    private JsonObject contact(User u) {
        return obj("UserID", u.id, "FullName", u.fullName, "UserName", u.userName, "PhoneNumber", u.phone,
                "SmallProfilePictureUrl", server.pictures.avatarUrl(u.id, "small"));
    }

    private JsonObject whichitJson(Whichit w, User viewer) {
        JsonArray frames = new JsonArray();
        for (Frame f : w.frames) {
            String large = server.pictures.url(f.pictureId, "large"), small = server.pictures.url(f.pictureId, "small");
            frames.add(obj("FrameID", f.id, "PictureUrl", large, "CdnPictureUrl", large, "SmallPictureUrl", small, "CdnSmallPictureUrl", small,
                    "SourceUrl", f.sourceUrl, "Title", f.title, "FrameInputSource", f.inputSource,
                    "TotalVotesForFrame", w.votes.values().stream().filter(f.id::equals).count()));
        }
        int icons = 0;
        for (Icons x : w.icons.values()) icons += x.locations.size();
        return obj("WhichitID", w.id, "Creator", creator(users.get(w.creatorId), viewer), "Caption", w.caption,
                "LocationName", w.locationName, "Latitude", w.latitude, "Longitude", w.longitude, "PublishDate", date(w.published), "Frames", frames, "HashTags", arr(w.hashtags),
                "Comments", commentArray(w, viewer), "TotalComments", w.comments.size(), "TotalVoters", w.votes.size(),
                "TotalIcons", icons, "SelectedFrameID", viewer == null ? null : w.votes.get(viewer.id),
                "WhichitStatus", w.status, "IsPrivateWhichit", w.isPrivate);
    }

    private JsonArray commentArray(Whichit w, User viewer) {
        JsonArray list = new JsonArray();
        for (Comment c : w.comments) {
            list.add(obj("CommentID", c.id, "Author", creator(users.get(c.authorId), viewer), "CommentText", c.text,
                    "CommentPictureUrl", server.pictures.url(c.pictureId, "large"), "SmallCommentPictureUrl", server.pictures.url(c.pictureId, "small"),
                    "CommentPublishDate", date(c.date), "CommentWithIcons", c.withIcons));
        }
        return list;
    }

    private JsonArray whichitArray(List<Whichit> list, User viewer) {
        JsonArray a = new JsonArray();
        for (Whichit w : list) a.add(whichitJson(w, viewer));
        return a;
    }

    private JsonArray hashtagArray(Collection<String> tags, User viewer) {
        JsonArray a = new JsonArray();
        for (String t : tags) a.add(obj("Description", t, "StatusBetweenUserAndHashTag", viewer != null && viewer.hashtags.contains(t) ? 1 : 0));
        return a;
    }

    // ---------------------------------------------------------------- rules

    private int relation(User viewer, User target) {
        if (viewer == null || target == null) return STRANGERS;
        if (viewer == target) return MYSELF;
        if (viewer.blocked.contains(target.id)) return BLOCKED;
        boolean follows = viewer.following.contains(target.id), followed = target.following.contains(viewer.id);
        return follows && followed ? FRIENDS : follows ? FOLLOWING : followed ? FOLLOWED : STRANGERS;
    }

    private boolean inExplore(Whichit w, User viewer) {
        User creator = users.get(w.creatorId);
        return w.status == ACTIVE && !w.isPrivate && !w.removedFromExplore
                && (viewer == null || !(viewer.blocked.contains(creator.id) || creator.blocked.contains(viewer.id)));
    }

    private List<Whichit> sentBy(User target, User viewer) {
        List<Whichit> list = new ArrayList<>();
        for (Whichit w : newestFirst(whichits.values())) {
            if (!w.creatorId.equals(target.id) || w.status == DELETED) continue;
            // a private (Messenger) whichit shows to the viewers it reached
            if (target == viewer || (w.status == ACTIVE && (!w.isPrivate || (viewer != null && viewer.received.contains(w.id)))
                    && !target.blocked.contains(viewer == null ? "" : viewer.id))) list.add(w);
        }
        return list;
    }

    private List<Whichit> receivedBy(User target, User viewer) {
        List<Whichit> list = new ArrayList<>();
        if (target != viewer) return list;
        for (String id : target.received) {
            Whichit w = whichits.get(id);
            if (w != null && w.status != DELETED) list.add(w);
        }
        return newestFirst(list);
    }

    private static List<Whichit> newestFirst(Collection<Whichit> items) {
        List<Whichit> list = new ArrayList<>(items);
        list.sort(Comparator.comparingLong((Whichit w) -> w.order).reversed());
        return list;
    }

    private static List<Whichit> page(List<Whichit> list, String lastId, int size) {
        int from = 0;
        if (!empty(lastId)) {
            for (int k = 0; k < list.size(); k++) if (list.get(k).id.equals(lastId)) from = k + 1;
        }
        return list.subList(Math.min(from, list.size()), Math.min(from + size, list.size()));
    }

    private List<String> popularHashtags(User viewer) {
        Map<String, Integer> count = new HashMap<>();
        for (Whichit w : whichits.values()) {
            if (w.status == ACTIVE && !w.isPrivate) for (String t : w.hashtags) count.merge(t, 1, Integer::sum);
        }
        return count.keySet().stream().filter(t -> viewer == null || !viewer.hashtags.contains(t))
                .sorted(Comparator.comparing((String t) -> -count.get(t)).thenComparing(t -> t)).limit(PAGE).collect(Collectors.toList());
    }

    private List<User> popularUsers(User viewer) {
        return users.values().stream().filter(x -> !x.deleted && x != viewer && (viewer == null || !(viewer.following.contains(x.id) || x.blocked.contains(viewer.id))))
                .sorted(Comparator.comparing((User x) -> -followersOf(x).size())).limit(PAGE).collect(Collectors.toList());
    }

    private List<User> followersOf(User target) {
        return users.values().stream().filter(x -> !x.deleted && x.following.contains(target.id)).collect(Collectors.toList());
    }

    private List<User> liveUsers(Collection<String> ids) {
        List<User> list = new ArrayList<>();
        for (String id : ids) if (live(id) != null) list.add(live(id));
        return list;
    }

    private void touch(User a, User b) {
        if (a == null || b == null || a == b) return;
        long now = now();
        a.recents.remove(b.id);
        a.recents.put(b.id, now);
        b.recents.remove(a.id);
        b.recents.put(a.id, now);
    }

    private static boolean isPublicNetwork(String names) {
        for (String n : lower(names).split("[,;| ]+")) if (n.contains("whichit") || n.equals("community") || n.equals("all")) return true;
        return false;
    }

    static List<String> hashtags(String text) {
        Set<String> tags = new LinkedHashSet<>();
        Matcher m = HASHTAG.matcher(text == null ? "" : text);
        while (m.find()) tags.add(m.group(1).toLowerCase(Locale.ROOT));
        return new ArrayList<>(tags);
    }

    private static int gender(String g) {
        String x = lower(g).trim();
        return x.equals("male") || x.equals("m") || x.equals("0") ? MALE : x.equals("female") || x.equals("f") || x.equals("1") ? FEMALE : UNKNOWN;
    }

    private static String genderName(int g) {
        return g == MALE ? "Male" : g == FEMALE ? "Female" : "";
    }

    // ---------------------------------------------------------------- lookups

    private User auth(JsonObject in) {
        User u = users.get(s(in, "UserID"));
        return u != null && !u.deleted && u.token != null && u.token.equals(s(in, "Token")) ? u : null;
    }

    /** The user a request is about: UserIDToPerformActionOn, or else the caller. */
    private User target(JsonObject in, User viewer) {
        String id = s(in, "UserIDToPerformActionOn");
        if (!empty(id)) return live(id);
        return empty(s(in, "UserNameToPerformActionOn")) ? viewer : null;
    }

    private User live(String id) {
        User u = id == null ? null : users.get(id);
        return u == null || u.deleted ? null : u;
    }

    private User find(Predicate<User> p) {
        for (User u : users.values()) if (!u.deleted && p.test(u)) return u;
        return null;
    }

    private User findByEmail(String email) {
        return empty(email) ? null : find(u -> email.equalsIgnoreCase(u.email));
    }

    private User findByUserName(String name) {
        return empty(name) ? null : find(u -> name.equalsIgnoreCase(u.userName));
    }

    private static Frame frame(Whichit w, String id) {
        for (Frame f : w.frames) if (f.id.equalsIgnoreCase(String.valueOf(id))) return f;
        return null;
    }

    // ---------------------------------------------------------------- JSON helpers

    private JsonObject ok() {
        return obj("Result", "Success");
    }

    /** DefaultResult with the caller's profile picture URLs. */
    private JsonObject ok(User u) {
        return obj("Result", "Success", "ProfilePictureUrl", server.pictures.avatarUrl(u.id, "large"), "SmallProfilePictureUrl", server.pictures.avatarUrl(u.id, "small"));
    }

    private static JsonObject failed() {
        return obj("Result", "Failed");
    }

    private static JsonObject enumResult(int result, String error) {
        return obj("Result", result, "ErrorMessage", error);
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) put(o, (String) kv[k], kv[k + 1]);
        return o;
    }

    static void put(JsonObject o, String key, Object v) {
        if (v == null) return;
        if (v instanceof JsonElement) o.add(key, (JsonElement) v);
        else if (v instanceof Number) o.addProperty(key, (Number) v);
        else if (v instanceof Boolean) o.addProperty(key, (Boolean) v);
        else o.addProperty(key, v.toString());
    }

    static JsonArray arr(Collection<String> items) {
        JsonArray a = new JsonArray();
        for (String s : items) a.add(s);
        return a;
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static int i(JsonObject o, String key, int def) {
        try {
            String v = s(o, key);
            return v == null ? def : (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static Double d(JsonObject o, String key) {
        try {
            String v = s(o, key);
            return v == null ? null : Double.valueOf(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) for (JsonElement e : o.getAsJsonArray(key)) if (e.isJsonPrimitive()) list.add(e.getAsString());
        return list;
    }

    /** Wall-clock time read through Date, which Robolectric leaves alone when it runs this server in a test. */
    private static long now() {
        return new Date().getTime();
    }

    private static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String digits(String s) {
        return s.replaceAll("\\D", "");
    }

    private static String firstNonEmpty(String... values) {
        return Arrays.stream(values).filter(v -> !empty(v)).findFirst().orElse("user");
    }
}
