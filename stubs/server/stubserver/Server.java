// Stand-in for the app maker's REST server (not available): a small JSON-RPC 2.0 server over HTTP that answers
// the paths and methods services/API.java calls (app, profile, general, media, social, chat, city and the
// multipart media/upload), keeping profiles, media, likes, views, blocks, search preferences, subscriptions and
// uploaded files in memory while it runs. Catalogs, cities, a few seeded other profiles and the gifts' pictures come
// from the data files /server/catalogs.json, /server/cities.json, /server/profiles.json and
// /server/static/gifts/gifts_img/ on the class path.
// Start: java -cp <classes>:stubs/data:<jackson> stubserver.Server <port>   (listens on 127.0.0.1)
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Server {
    static final ObjectMapper M = new ObjectMapper();
    static final long TOKEN_TTL = 3600_000L, ONLINE_WINDOW = 30 * 60_000L, DAY = 86_400_000L;
    static final int PAGE = 20, BROWSE_LIMIT = 10;
    /** Profile fields a user may change through profile/update; the rest belong to the server. */
    static final Set<String> EDITABLE = Set.of("communityId", "blockFacebookFriends", "certificationVideo", "fullName",
            "displayName", "gender", "interestedIn", "birthDate", "birthDateTimestamp", "latitude", "longitude", "language",
            "relationshipStatus", "lookingFor", "bio", "playerTelephone", "height", "bodyType", "ethnicity", "education",
            "religion", "zodiacSign", "extraPreference", "dateNight", "isGhost", "bubbleColor", "emailAllowed", "countryId",
            "regionLevel1Id", "regionLevel2Id", "country", "regionLevel1", "regionLevel2", "timezone", "options", "interests",
            "mediaId");
    /** Search preference mask field -> profile field it filters. */
    static final Map<String, String> PREF_MASKS = Map.of("height", "height", "bodyType", "bodyType", "ethnicity", "ethnicity",
            "education", "education", "religion", "religion", "language", "language");

    /** The fields of the app's PreferencesModel (it reads them strictly). */
    static final Set<String> PREF_FIELDS = Set.of("latitude", "longitude", "distance", "minAge", "maxAge", "extraPreference",
            "height", "bodyType", "ethnicity", "education", "religion", "language", "country", "regionLevel1", "regionLevel2");

    record Token(String appUid, long issued, Integer profileId) {}
    record Blob(String type, byte[] data) {}
    static class RpcError extends RuntimeException {
        final int code;
        RpcError(int code, String message) { super(message); this.code = code; }
    }

    final SecureRandom random = new SecureRandom();
    final JsonNode catalogs = resource("catalogs.json"), cities = resource("cities.json");
    final Map<Integer, ObjectNode> profiles = new LinkedHashMap<>();
    final Map<String, Integer> uids = new HashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<Integer, ObjectNode> media = new TreeMap<>();
    final Map<Integer, Integer> mediaOwner = new HashMap<>();
    final Map<String, Blob> files = new HashMap<>();
    final Set<String> pendingUploads = new HashSet<>();
    /** "like", "dislike", "block", "view" (time), "views" (count): from -> to -> value. */
    final Map<String, Map<Integer, Map<Integer, Long>>> rel = new HashMap<>();
    final List<ObjectNode> reports = new ArrayList<>();
    final Map<Integer, ObjectNode> prefs = new HashMap<>(), purchases = new HashMap<>();
    final Map<String, String> pushTokens = new HashMap<>();
    final Map<String, Long> receivingDates = new HashMap<>();
    final Map<String, List<Integer>> callSessions = new HashMap<>();
    /** Per profile: the search (name, preferences) of its current run of pages, and the ids dealt in that run. */
    final Map<Integer, String> searchRuns = new HashMap<>();
    final Map<Integer, Set<Integer>> dealt = new HashMap<>();
    int nextProfileId = 1, nextMediaId = 1;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Server s = new Server();
        s.seed();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", s::handle); // default executor: one request at a time, so no locking
        http.start();
        System.out.println("stubserver listening on http://127.0.0.1:" + port + "/");
    }

    static JsonNode resource(String name) {
        try (InputStream in = Server.class.getResourceAsStream("/server/" + name)) {
            return M.readTree(in);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("missing data file /server/" + name, e);
        }
    }

    /** Loads the seeded profiles, each with a generated one-colour picture as its profile image. */
    void seed() throws IOException {
        long now = System.currentTimeMillis();
        for (JsonNode n : resource("profiles.json")) {
            ObjectNode p = ((ObjectNode) n).deepCopy();
            int id = nextProfileId++;
            String colour = p.remove("photo").asText();
            p.put("id", id).put("registrationDate", now).put("creationDate", now)
                    .put("lastOnlineDate", p.path("isOnline").asBoolean() ? now : now - 2 * DAY);
            p.put("birthDate", date(p.get("birthDate")));
            profiles.put(id, p);
            uids.put(p.get("uid").asText(), id);
            BufferedImage img = new BufferedImage(480, 480, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.decode(colour));
            g.fillRect(0, 0, 480, 480);
            g.setColor(Color.WHITE);
            g.fillOval(150, 90, 180, 180);
            g.fillOval(90, 300, 300, 260);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            p.put("mediaId", addMedia(id, "profile", "image/png", "png", png.toByteArray()).get("id").asInt());
            if (p.path("isSubscribed").asBoolean()) {
                purchases.put(id, M.createObjectNode().put("type", "subscription").put("platform", "android")
                        .put("provider", "google").put("endDate", now + 365 * DAY));
            }
            p.remove("isSubscribed");
        }
    }

    // ---------------------------------------------------------------- HTTP

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            String verb = ex.getRequestMethod();
            if (verb.equals("GET") || verb.equals("HEAD")) {
                Blob b = path.startsWith("files/") || path.startsWith("chat-files/") ? files.get(path)
                        : path.matches("static/gifts/gifts_img/[\\w-]+\\.png") ? shipped(path) : null;
                if (b == null) send(ex, 404, "text/plain", "not found".getBytes());
                else send(ex, 200, b.type(), b.data());
            } else if (verb.equals("PUT") && path.startsWith("chat-files/")) {
                if (!pendingUploads.remove(path)) {
                    send(ex, 403, "text/plain", "no upload was granted for this key".getBytes());
                } else {
                    String type = ex.getRequestHeaders().getFirst("Content-Type");
                    files.put(path, new Blob(type != null ? type : "application/octet-stream", ex.getRequestBody().readAllBytes()));
                    send(ex, 200, "text/plain", new byte[0]);
                }
            } else if (verb.equals("POST") && path.equals("media/upload")) {
                upload(ex);
            } else if (verb.equals("POST")) {
                rpc(ex, path);
            } else {
                send(ex, 405, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** A picture shipped in stubs/data/server (the gifts' placeholders), or null. */
    static Blob shipped(String path) throws IOException {
        try (InputStream in = Server.class.getResourceAsStream("/server/" + path)) {
            return in == null ? null : new Blob("image/png", in.readAllBytes());
        }
    }

    void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, ex.getRequestMethod().equals("HEAD") || body.length == 0 ? -1 : body.length);
        if (!ex.getRequestMethod().equals("HEAD")) ex.getResponseBody().write(body);
    }

    void rpc(HttpExchange ex, String path) throws IOException {
        // A body that is not valid JSON makes readTree throw, and handle then answers HTTP 500
        // with the exception as plain text. JSON-RPC 2.0 instead answers such a body with a JSON
        // error object carrying code -32700, Parse error, which this stub never sends.
        JsonNode req = M.readTree(ex.getRequestBody());
        ObjectNode out = M.createObjectNode().put("jsonrpc", "2.0");
        try {
            // The stub never checks the "jsonrpc":"2.0" member that JSON-RPC 2.0 requires in a
            // request. It also has no batch support: a JSON array body has no textual "method", so
            // it gets a single -32600 error, where the standard answers each call in the array.
            if (req == null || !req.path("method").isTextual()) throw new RpcError(-32600, "Invalid request");
            JsonNode params = req.path("params").isObject() ? req.get("params") : M.createObjectNode();
            Object result = new Call(ex).dispatch(path, req.get("method").asText(), params);
            out.set("result", M.valueToTree(result));
        } catch (RpcError e) {
            out.putObject("error").put("code", e.code).put("message", e.getMessage());
        }
        // A request without "id" is a notification in JSON-RPC 2.0, and the standard sends no
        // reply to it. This stub still replies, with "id": null, because setting a missing id
        // stores a JSON null.
        out.set("id", req != null ? req.get("id") : null);
        send(ex, 200, "application/json; charset=utf-8", M.writeValueAsBytes(out));
    }

    /** media/upload: multipart form with "file" and "collectionType"; answers the bare media object. */
    void upload(HttpExchange ex) throws IOException {
        Call c = new Call(ex);
        try {
            c.token();
            if (c.token.profileId() == null || !profiles.containsKey(c.token.profileId())) throw new RpcError(-50009, "Profile does not exist");
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            int b = type == null ? -1 : type.indexOf("boundary=");
            if (b < 0) throw new RpcError(-32602, "Multipart body expected");
            Map<String, Object[]> parts = multipart(ex.getRequestBody().readAllBytes(), type.substring(b + 9).replace("\"", ""));
            Object[] file = parts.get("file");
            if (file == null) throw new RpcError(-32602, "No file was sent");
            String name = (String) file[0], ctype = file[1] != null ? (String) file[1] : "application/octet-stream";
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).replaceAll("[^A-Za-z0-9]", "").toLowerCase() : "bin";
            Object[] coll = parts.get("collectionType");
            String collection = coll != null ? new String((byte[]) coll[2], StandardCharsets.UTF_8).trim() : "profile";
            ObjectNode m = addMedia(c.token.profileId(), collection, ctype, ext, (byte[]) file[2]);
            send(ex, 200, "application/json; charset=utf-8", M.writeValueAsBytes(withUrls(m, c.base)));
        } catch (RpcError e) {
            ObjectNode err = M.createObjectNode();
            err.putObject("error").put("code", e.code).put("message", e.getMessage());
            send(ex, e.code == -32602 ? 400 : 401, "application/json; charset=utf-8", M.writeValueAsBytes(err));
        }
    }

    /** Splits a multipart/form-data body into name -> {filename, content type, bytes}. */
    static Map<String, Object[]> multipart(byte[] body, String boundary) {
        Map<String, Object[]> parts = new HashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next - 2); // drop the CRLF before the delimiter
            String name = null, filename = null, ctype = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    name = attr(line, "name");
                    filename = attr(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    ctype = line.substring(13).trim();
                }
            }
            if (name != null) parts.put(name, new Object[]{filename, ctype, data});
            pos = next;
        }
        return parts;
    }

    static String attr(String header, String key) {
        int i = header.indexOf("; " + key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 4;
        return header.substring(s, header.indexOf('"', s));
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- data helpers

    /** Stores a media; its name is the stored file's, so no two media share one. */
    ObjectNode addMedia(int owner, String collection, String ctype, String ext, byte[] data) {
        int id = nextMediaId++;
        String filename = "m" + id + "." + ext;
        ObjectNode m = M.createObjectNode().put("id", id).put("collectionType", collection)
                .put("type", ctype.startsWith("video") ? "video" : "image").put("extension", ext).put("filename", filename)
                .put("name", filename).put("isApproved", true).put("creationDate", System.currentTimeMillis());
        media.put(id, m);
        mediaOwner.put(id, owner);
        files.put("files/" + filename, new Blob(ctype, data));
        return m;
    }

    /** The media object with the three picture URLs on this server (no resizing: all three are the stored file). */
    static ObjectNode withUrls(ObjectNode m, String base) {
        String url = base + "files/" + m.get("filename").asText();
        ObjectNode copy = m.deepCopy();
        copy.putObject("urls").put("thumb", url).put("medium", url).put("large", url);
        return copy;
    }

    Map<Integer, Long> rel(String kind, int from) {
        return rel.computeIfAbsent(kind, k -> new HashMap<>()).computeIfAbsent(from, k -> new HashMap<>());
    }

    Long rel(String kind, int from, int to) {
        return rel(kind, from).get(to);
    }

    boolean blocked(int a, int b) {
        return rel("block", a, b) != null || rel("block", b, a) != null;
    }

    /** The later of the two likes when both profiles liked each other, else null. */
    Long matchDate(int a, int b) {
        Long ab = rel("like", a, b), ba = rel("like", b, a);
        return ab != null && ba != null ? Math.max(ab, ba) : null;
    }

    boolean subscribed(int id) {
        ObjectNode p = purchases.get(id);
        return p != null && p.path("endDate").asLong() > System.currentTimeMillis();
    }

    boolean online(ObjectNode p) {
        return !p.path("isGhost").asBoolean() && (p.path("isOnline").asBoolean()
                || System.currentTimeMillis() - p.path("lastOnlineDate").asLong() < ONLINE_WINDOW);
    }

    static Long date(JsonNode n) {
        if (n == null || n.isNull()) return null;
        if (n.isNumber()) return n.asLong();
        String s = n.asText();
        return s.length() == 10 ? LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() : Instant.parse(s).toEpochMilli();
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static Double km(JsonNode a, JsonNode b) {
        if (!a.path("latitude").isNumber() || !a.path("longitude").isNumber() || !b.path("latitude").isNumber() || !b.path("longitude").isNumber())
            return null;
        return km(a.get("latitude").asDouble(), a.get("longitude").asDouble(), b.get("latitude").asDouble(), b.get("longitude").asDouble());
    }

    static <T> List<T> page(Stream<T> s, JsonNode params) {
        int page = Math.max(0, params.path("page").asInt(0));
        return s.skip((long) page * PAGE).limit(PAGE).collect(Collectors.toList());
    }

    static ObjectNode list(List<ObjectNode> result) {
        ObjectNode o = M.createObjectNode();
        o.putArray("result").addAll(result);
        return o;
    }

    // ---------------------------------------------------------------- one request

    class Call {
        final HttpExchange ex;
        final String base;
        Token token;
        ObjectNode me;

        Call(HttpExchange ex) {
            this.ex = ex;
            String host = ex.getRequestHeaders().getFirst("Host");
            this.base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/";
        }

        String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null || v.isEmpty() || v.equals("null") ? null : v;
        }

        /** The API token from the Authorization header, as "register" handed it out ("Bearer ..."). */
        Token token() {
            String auth = header("Authorization");
            if (auth == null) throw new RpcError(-50000, "Unauthorized: no API token");
            token = tokens.get(auth);
            if (token == null || System.currentTimeMillis() - token.issued() > TOKEN_TTL) throw new RpcError(-50002, "API token expired");
            return token;
        }

        /** The Firebase user of the ID-TOKEN header (contract: URL-safe Base64 of {"uid","email","name"}), or null. */
        JsonNode firebaseUser() {
            String idToken = header("ID-TOKEN");
            if (idToken == null) return null;
            try {
                // Firebase ID tokens are signed JWTs, and the Firebase Admin SDK checks their
                // signature, issuer and expiry before it trusts the uid. This stub only
                // Base64-decodes a plain JSON object and accepts any non-empty "uid", so no
                // signature, audience or expiry is checked.
                JsonNode user = M.readTree(Base64.getUrlDecoder().decode(idToken));
                if (user.path("uid").isTextual() && !user.get("uid").asText().isEmpty()) return user;
            } catch (IOException | IllegalArgumentException e) {
                // falls through to the refusal below
            }
            throw new RpcError(-32001, "Unauthorized: invalid ID token");
        }

        /** The calling profile: the ID-TOKEN's user, else the profile the API token was issued to. */
        ObjectNode me(boolean required) {
            if (me != null) return me;
            JsonNode user = firebaseUser();
            Integer id = user != null ? uids.get(user.get("uid").asText()) : token.profileId();
            if (!required && (id == null || !profiles.containsKey(id))) return null; // anonymous, e.g. the welcome screen
            if (id == null && user == null) throw new RpcError(-50000, "Unauthorized: sign in first");
            if (id == null || !profiles.containsKey(id)) throw new RpcError(-50009, "Profile does not exist");
            me = profiles.get(id);
            me.put("lastOnlineDate", System.currentTimeMillis());
            return me;
        }

        int myId() {
            return me(true).get("id").asInt();
        }

        ObjectNode other(JsonNode id) {
            ObjectNode p = id != null && id.canConvertToInt() ? profiles.get(id.asInt()) : null;
            if (p == null) throw new RpcError(-32602, "No such profile: " + id);
            if (blocked(myId(), p.get("id").asInt())) throw new RpcError(-50001, "Forbidden");
            return p;
        }

        /** A profile as the caller sees it: media attached, age and flags computed, private fields left out for others. */
        ObjectNode view(ObjectNode p) {
            int id = p.get("id").asInt();
            ObjectNode v = p.deepCopy();
            ObjectNode m = media.get(p.path("mediaId").asInt(-1));
            if (m != null) v.set("media", withUrls(m, base));
            Long birth = date(p.get("birthDate"));
            if (birth != null) v.put("age", Period.between(Instant.ofEpochMilli(birth).atZone(ZoneOffset.UTC).toLocalDate(), LocalDate.now(ZoneOffset.UTC)).getYears());
            v.put("isSubscribed", subscribed(id)).put("isOnline", online(p));
            if (p.path("latitude").isNumber() && p.path("longitude").isNumber()) {
                // the place names come from the nearest known city, as a geocoding server would answer them
                JsonNode c = stream(cities).min(Comparator.comparingDouble(x -> km(p.get("latitude").asDouble(), p.get("longitude").asDouble(),
                        x.get("latitude").asDouble(), x.get("longitude").asDouble()))).get();
                v.putObject("regionLevel2").put("name", c.get("name").asText());
                v.putObject("regionLevel1").put("name", c.get("region").asText());
                v.putObject("country").put("name", c.get("country").asText());
            }
            ObjectNode purchase = purchases.get(id);
            if (purchase != null) v.put("subscriptionEndDate", purchase.get("endDate").asLong()).put("subscriptionSource", purchase.get("provider").asText());
            ObjectNode caller = me(false);
            if (caller == null || caller.get("id").asInt() != id)
                v.remove(List.of("uid", "email", "password", "subscriptionEndDate", "subscriptionSource", "playerTelephone"));
            if (caller != null && caller.get("id").asInt() != id) {
                Long match = matchDate(caller.get("id").asInt(), id);
                if (match != null) v.put("isMatch", true).put("matchDate", match);
                Double km = km(caller, p);
                if (km != null) v.put("distance", (int) Math.round(km));
            }
            return v;
        }

        Stream<ObjectNode> others() {
            ObjectNode caller = me(false);
            int self = caller != null ? caller.get("id").asInt() : -1;
            return profiles.values().stream().filter(p -> p.get("id").asInt() != self && (self < 0 || !blocked(self, p.get("id").asInt())));
        }

        Object dispatch(String path, String method, JsonNode params) {
            if (!(path.equals("app") && method.equals("register"))) token();
            switch (path + "/" + method) {
                case "app/register": return newToken(header("APP-UID"), null);
                case "app/updateRegistrationToken": {
                    String key = token.profileId() != null ? "p" + token.profileId() : "a" + token.appUid();
                    pushTokens.put(key, params.path("registrationToken").asText(null));
                    return true;
                }
                case "app/disassociateRegistrationToken":
                    pushTokens.values().removeIf(t -> t != null && t.equals(params.path("registrationToken").asText()));
                    return true;
                case "app/updateReceivingDate":
                    receivingDates.put(params.path("receiverId").asText() + "_" + params.path("senderId").asText(), System.currentTimeMillis());
                    return true;
                case "profile/signIn": return signIn();
                case "profile/verifySubscriptionV2": // the app verifies or signs in at each start: a new run of pages
                    searchRuns.remove(myId());
                    return subscription(myId());
                case "profile/get": return getProfile(params);
                case "profile/update": return update(params);
                case "profile/delete": return delete(myId());
                case "profile/registerPurchase": return registerPurchase(params);
                case "general/retrieveCatalog": return retrieveCatalog(params);
                case "media/get": return getMedia(params);
                case "media/delete": case "media/move": return changeMedia(method, params);
                case "social/fetchOnlineHome": case "social/fetchOnline":
                    return list(page(others().filter(Server.this::online)
                            .sorted(Comparator.comparingLong((ObjectNode p) -> p.path("lastOnlineDate").asLong()).reversed())
                            .map(this::view), params));
                case "social/search": return search(params);
                case "social/like": case "social/dislike": return swipe(method, other(params.get("id")));
                case "social/block": return block(params);
                case "social/fetchViews": return related("view", params);
                case "social/fetchMatches": return related("match", params);
                case "social/fetchPendingLikes": return related("pending", params);
                case "social/fetchSearchPrefs": return searchPrefs();
                case "social/updateSearchPrefs":
                    params.fields().forEachRemaining(f -> { if (!f.getValue().isNull() && PREF_FIELDS.contains(f.getKey())) searchPrefs().set(f.getKey(), f.getValue()); });
                    return true;
                case "social/generateVideoCallToken": return videoCallToken(params);
                case "chat/getUploadUrl": {
                    String ext = params.path("extension").asText("bin").replaceAll("[^A-Za-z0-9]", "");
                    String key = "chat/" + myId() + "/" + UUID.randomUUID() + "." + ext;
                    pendingUploads.add("chat-files/" + key);
                    return Map.of("uploadUrl", base + "chat-files/" + key, "downloadUrl", base + "chat-files/" + key, "key", key);
                }
                case "chat/getDownloadUrl": {
                    String key = params.path("key").asText();
                    me(true);
                    if (!files.containsKey("chat-files/" + key)) throw new RpcError(-32602, "No file for key " + key);
                    return Map.of("url", base + "chat-files/" + key);
                }
                case "chat/getProfileImagesUrls": return profileImages(params);
                case "city/findByName": {
                    String name = params.path("name").asText("").trim().toLowerCase(Locale.ROOT);
                    return stream(cities).filter(c -> city(c).get("displayName").asText().toLowerCase(Locale.ROOT).contains(name))
                            .sorted(Comparator.comparing(c -> !c.get("name").asText().toLowerCase(Locale.ROOT).startsWith(name)))
                            .limit(10).map(Server::city).collect(Collectors.toList());
                }
                case "city/findByCoordinates": {
                    double lat = params.path("latitude").asDouble(), lng = params.path("longitude").asDouble();
                    return city(stream(cities).min(Comparator.comparingDouble(c -> km(lat, lng, c.get("latitude").asDouble(), c.get("longitude").asDouble()))).get());
                }
                default: throw new RpcError(-32601, "Method not found: " + path + "/" + method);
            }
        }

        /** A new API token ("Bearer ..."), valid for TOKEN_TTL; signIn binds one to the profile. */
        String newToken(String appUid, Integer profileId) {
            byte[] b = new byte[24];
            random.nextBytes(b);
            String t = "Bearer " + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
            tokens.put(t, new Token(appUid, System.currentTimeMillis(), profileId));
            return t;
        }

        /** First sign-in of a Firebase user creates the profile; answers a token bound to it and the profile. */
        Map<String, Object> signIn() {
            JsonNode user = firebaseUser();
            if (user == null) throw new RpcError(-32001, "Unauthorized: ID token required");
            String uid = user.get("uid").asText();
            if (!uids.containsKey(uid)) {
                int id = nextProfileId++;
                long now = System.currentTimeMillis();
                ObjectNode p = M.createObjectNode().put("id", id).put("uid", uid).put("email", user.path("email").asText(null))
                        .put("fullName", user.path("name").asText(null)).put("registrationDate", now).put("creationDate", now);
                p.putArray("interests");
                profiles.put(id, p);
                uids.put(uid, id);
            }
            searchRuns.remove(uids.get(uid));
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("token", newToken(token.appUid(), uids.get(uid)));
            r.put("profile", view(me(true)));
            return r;
        }

        ObjectNode subscription(int id) {
            ObjectNode p = purchases.get(id);
            ObjectNode r = p == null ? M.createObjectNode() : p.deepCopy();
            r.remove("endDate");
            return r.put("isSubscribed", subscribed(id));
        }

        /** Play purchase: subscribed for the product's period from its purchase time, unless Play reports it not purchased. */
        ObjectNode registerPurchase(JsonNode params) {
            int id = myId();
            JsonNode data = params.path("data");
            String product = data.path("productId").asText("");
            long from = data.path("purchaseTime").asLong(System.currentTimeMillis());
            long days = product.endsWith("1week") ? 7 : product.endsWith("3month") ? 90 : 30;
            ObjectNode p = M.createObjectNode().put("type", params.path("type").asText(null)).put("platform", params.path("platform").asText(null))
                    .put("provider", "google").put("endDate", data.path("purchaseState").asInt(0) == 0 ? from + days * DAY : 0);
            p.set("data", data);
            purchases.put(id, p);
            return subscription(id);
        }

        ObjectNode getProfile(JsonNode params) {
            int self = myId();
            if (!params.hasNonNull("id") || params.get("id").asInt() == self) return view(me);
            ObjectNode p = other(params.get("id"));
            int id = p.get("id").asInt();
            if (params.path("viewed").asBoolean()) {
                rel("view", id).put(self, System.currentTimeMillis());
                rel("views", id).merge(self, 1L, Long::sum);
            }
            return view(p);
        }

        boolean update(JsonNode params) {
            ObjectNode p = me(true);
            params.fields().forEachRemaining(f -> {
                String k = f.getKey();
                JsonNode v = f.getValue();
                // every ProfileModel sent carries "interests":[] by default: an empty list means "not sent"
                if (!EDITABLE.contains(k) || k.equals("interests") && v.size() == 0) return;
                if (k.equals("mediaId") && !v.isNull() && !Integer.valueOf(p.get("id").asInt()).equals(mediaOwner.get(v.asInt())))
                    throw new RpcError(-32602, "Not your media: " + v);
                if (v.isNull()) p.remove(k);
                else if (k.equals("birthDate")) p.put(k, date(v));
                else p.set(k, v);
            });
            p.put("modificationDate", System.currentTimeMillis());
            return true;
        }

        boolean delete(int id) {
            ObjectNode p = profiles.remove(id);
            uids.remove(p.get("uid").asText());
            for (Map<Integer, Map<Integer, Long>> byFrom : rel.values()) {
                byFrom.remove(id);
                byFrom.values().forEach(m -> m.remove(id));
            }
            new ArrayList<>(mediaOwner.keySet()).stream().filter(m -> mediaOwner.get(m) == id).forEach(this::removeMedia);
            prefs.remove(id);
            purchases.remove(id);
            pushTokens.remove("p" + id);
            return true;
        }

        void removeMedia(int mediaId) {
            files.remove("files/" + media.remove(mediaId).get("filename").asText());
            mediaOwner.remove(mediaId);
        }

        ObjectNode retrieveCatalog(JsonNode params) {
            ObjectNode out = M.createObjectNode();
            String order = params.path("orderBy").asText("");
            for (JsonNode name : params.path("catalogs")) {
                if (!catalogs.has(name.asText())) continue;
                List<JsonNode> entries = stream(catalogs.get(name.asText())).collect(Collectors.toList());
                if (order.equals("id")) entries.sort(Comparator.comparingInt(e -> e.get("id").asInt()));
                if (order.equals("name")) entries.sort(Comparator.comparing(e -> e.get("name").asText()));
                out.putArray(name.asText()).addAll(entries);
            }
            return out;
        }

        List<ObjectNode> getMedia(JsonNode params) {
            int owner = params.path("profileId").asInt(0) > 0 ? other(params.get("profileId")).get("id").asInt() : myId();
            String collection = params.path("collectionType").asText();
            return media.values().stream().filter(m -> mediaOwner.get(m.get("id").asInt()) == owner && m.get("collectionType").asText().equals(collection))
                    .map(m -> withUrls(m, base)).collect(Collectors.toList());
        }

        boolean changeMedia(String method, JsonNode params) {
            int self = myId(), id = params.path("id").asInt(-1);
            if (!Integer.valueOf(self).equals(mediaOwner.get(id))) throw new RpcError(-50001, "Not your media: " + id);
            if (method.equals("delete")) removeMedia(id);
            else media.get(id).put("collectionType", params.path("collectionType").asText());
            // the profile picture must stay a "profile" image: else the next one takes its place
            ObjectNode m = media.get(me.path("mediaId").asInt(-1));
            if (m == null || !m.get("collectionType").asText().equals("profile")) {
                Optional<Integer> next = media.values().stream().filter(x -> mediaOwner.get(x.get("id").asInt()) == self
                        && x.get("collectionType").asText().equals("profile")).map(x -> x.get("id").asInt()).findFirst();
                if (next.isPresent()) me.put("mediaId", next.get());
                else me.remove("mediaId");
            }
            return true;
        }

        ObjectNode searchPrefs() {
            ObjectNode p = me(true);
            return prefs.computeIfAbsent(p.get("id").asInt(), id -> {
                ObjectNode d = M.createObjectNode().put("distance", 100).put("minAge", 18).put("maxAge", 60);
                if (p.has("latitude")) d.set("latitude", p.get("latitude"));
                if (p.has("longitude")) d.set("longitude", p.get("longitude"));
                return d;
            });
        }

        /**
         * Profiles not yet liked, disliked, blocked or dealt in this run of pages, whose name holds the given one.
         * Level 0 applies every search preference (distance, age, catalog masks, extra preferences), level 1 only the
         * ages, level 2+ none; the gender wishes of both sides always apply.
         */
        ObjectNode search(JsonNode params) {
            ObjectNode self = me(true), pr = searchPrefs();
            int id = myId(), level = Math.max(0, params.path("level").asInt(0));
            String name = params.path("fullName").asText("").toLowerCase(Locale.ROOT);
            Predicate<ObjectNode> keep = p -> rel("like", id, p.get("id").asInt()) == null && rel("dislike", id, p.get("id").asInt()) == null
                    && (p.path("fullName").asText("").toLowerCase(Locale.ROOT).contains(name) || p.path("displayName").asText("").toLowerCase(Locale.ROOT).contains(name))
                    && (self.path("interestedIn").asInt(0) == 0 || (self.get("interestedIn").asInt() & p.path("gender").asInt(0)) != 0)
                    && (p.path("interestedIn").asInt(0) == 0 || (p.get("interestedIn").asInt() & self.path("gender").asInt(0)) != 0);
            if (level <= 1) keep = keep.and(p -> {
                JsonNode age = view(p).get("age");
                return age == null || age.asInt() >= pr.path("minAge").asInt(0) && age.asInt() <= pr.path("maxAge").asInt(200);
            });
            if (level == 0) keep = keep.and(p -> {
                Double km = km(pr, p);
                if (km != null && pr.hasNonNull("distance") && km > pr.get("distance").asInt()) return false;
                for (Map.Entry<String, String> mask : PREF_MASKS.entrySet())
                    if (pr.path(mask.getKey()).asInt(0) != 0 && (pr.get(mask.getKey()).asInt() & p.path(mask.getValue()).asInt(0)) == 0) return false;
                int extra = pr.path("extraPreference").asInt(0);
                return (extra & p.path("extraPreference").asInt(0)) == extra;
            });
            // The app appends further pages and levels to the same deck, so a run (one name and set of preferences)
            // leaves out what it has dealt already, at any level.
            String run = name + "/" + pr;
            if (!run.equals(searchRuns.put(id, run))) dealt.put(id, new HashSet<>());
            Set<Integer> seen = dealt.get(id);
            List<ObjectNode> page = others().filter(keep.and(p -> !seen.contains(p.get("id").asInt()))).limit(BROWSE_LIMIT).collect(Collectors.toList());
            page.forEach(p -> seen.add(p.get("id").asInt()));
            ObjectNode r = list(page.stream().map(this::view).collect(Collectors.toList()));
            return r.put("level", level).put("limit", BROWSE_LIMIT);
        }

        /** like answers true when the like is mutual (a match). */
        boolean swipe(String method, ObjectNode p) {
            int self = myId(), id = p.get("id").asInt();
            rel(method, self).put(id, System.currentTimeMillis());
            rel(method.equals("like") ? "dislike" : "like", self).remove(id);
            return method.equals("like") && rel("like", id, self) != null;
        }

        boolean block(JsonNode params) {
            int self = myId(), id = other(params.get("id")).get("id").asInt();
            rel("block", self).put(id, System.currentTimeMillis());
            if (params.hasNonNull("reportReasonId")) {
                reports.add(M.createObjectNode().put("reporter", self).put("reported", id)
                        .put("reasonId", params.get("reportReasonId").asInt()).put("date", System.currentTimeMillis()));
            }
            return true;
        }

        /** Viewers (with lastViewed, views), matches (with matchDate) or pending likes (creationDate = the like's date). */
        ObjectNode related(String kind, JsonNode params) {
            int self = myId();
            Map<Integer, Long> when = new HashMap<>();
            others().forEach(p -> {
                int id = p.get("id").asInt();
                Long t = kind.equals("view") ? rel("view", self, id) : kind.equals("match") ? matchDate(self, id)
                        : rel("like", self, id) == null && rel("dislike", self, id) == null ? rel("like", id, self) : null;
                if (t != null) when.put(id, t);
            });
            return list(page(when.entrySet().stream().sorted(Map.Entry.<Integer, Long>comparingByValue().reversed()).map(e -> {
                ObjectNode v = view(profiles.get(e.getKey()));
                if (kind.equals("view")) v.put("lastViewed", e.getValue()).put("views", rel("views", self, e.getKey()));
                if (kind.equals("pending")) v.put("creationDate", e.getValue());
                return v;
            }), params));
        }

        /** A new session for the caller; the callee passes the caller's session id and joins it. */
        Map<String, Object> videoCallToken(JsonNode params) {
            int self = myId();
            ObjectNode subject = other(params.get("subjectId"));
            String session = params.path("sessionId").asText(null);
            if (session == null) {
                session = "session-" + UUID.randomUUID();
                callSessions.put(session, List.of(self, subject.get("id").asInt()));
            } else if (!callSessions.getOrDefault(session, List.of()).contains(self)) {
                throw new RpcError(-50001, "Not a participant of session " + session);
            }
            ObjectNode claims = M.createObjectNode().put("sessionId", session).put("profileId", self)
                    .put("expire", System.currentTimeMillis() + DAY);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("subjectId", subject.get("id").asInt());
            r.put("sessionId", session);
            r.put("apiKey", "local");
            r.put("token", "T1==" + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)));
            r.put("profile", view(me));
            r.put("subject", view(subject));
            return r;
        }

        /** chatId (the friend's profile id) -> {id, profile: {id, media}} for each known chat. */
        ObjectNode profileImages(JsonNode params) {
            ObjectNode out = M.createObjectNode();
            int self = myId();
            for (JsonNode chat : params.path("chats")) {
                ObjectNode p = profiles.get(chat.path("id").asInt(-1));
                if (p == null || blocked(self, p.get("id").asInt())) continue;
                ObjectNode entry = out.putObject(p.get("id").asText()).put("id", p.get("id").asInt());
                ObjectNode profile = entry.putObject("profile").put("id", p.get("id").asInt());
                JsonNode m = view(p).get("media");
                if (m != null) profile.set("media", m);
            }
            return out;
        }
    }

    static Stream<JsonNode> stream(JsonNode array) {
        List<JsonNode> l = new ArrayList<>();
        array.forEach(l::add);
        return l.stream();
    }

    /** A city as CityModel reads it: name, displayName, latitude, longitude. */
    static ObjectNode city(JsonNode c) {
        return M.createObjectNode().put("name", c.get("name").asText())
                .put("displayName", c.get("name").asText() + ", " + c.get("region").asText() + ", " + c.get("country").asText())
                .put("latitude", c.get("latitude").asDouble()).put("longitude", c.get("longitude").asDouble());
    }
}
