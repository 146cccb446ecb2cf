// Stand-in for the Signal server: a small in-memory HTTP server on 127.0.0.1 that does the work
// of each endpoint this project calls (accounts, keys, messages, devices, attachments, profiles,
// groups, storage, usernames, backups). Start it with main(port), or start(port) in a test.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;

public class SignalServer {

    static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();

    /** Accounts by ACI string. */
    final Map<String, Account> accounts = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        SignalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Signal server stand-in listening on http://127.0.0.1:" + server.port());
    }

    public static SignalServer start(int port) throws IOException {
        return new SignalServer(port);
    }

    private SignalServer(int port) throws IOException {
        // Binds loopback with plain HTTP; the real service is reached over HTTPS.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::dispatch);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        registerAccounts();
        registerMessages();
        registerAttachments();
        registerProfiles();
        registerGroups();
        registerStorage();
        registerUsernames();
        registerBackups();
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    interface Handler {

        /**
         * Returns null (204), a byte[] or a proto (200, raw), or an object written as JSON (200).
         */
        Object handle(Request request) throws Exception;
    }

    record Route(String method, Pattern pattern, boolean authenticated, Handler handler) {
    }

    /** A request: path groups, query, body, and the authenticated account and device. */
    static class Request {

        Matcher path;
        Map<String, String> query = new HashMap<>();
        byte[] body;
        String authorization;
        Account account;
        Device device;

        String path(int group) {
            return path.group(group);
        }

        JsonNode json() throws IOException {
            return JSON.readTree(body);
        }
    }

    /** Thrown by a handler to answer with a status code and an optional JSON body. */
    static class Status extends RuntimeException {

        final int code;
        final Object body;

        Status(int code, Object body) {
            super("HTTP " + code);
            this.code = code;
            this.body = body;
        }

        Status(int code) {
            this(code, null);
        }
    }

    void route(String method, String regex, boolean authenticated, Handler handler) {
        routes.add(new Route(method, Pattern.compile(regex), authenticated, handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Request request = new Request();
            Route route = null;
            for (Route r : routes) {
                Matcher m = r.pattern().matcher(path);
                if (r.method().equals(exchange.getRequestMethod()) && m.matches()) {
                    route = r;
                    request.path = m;
                    break;
                }
            }
            try {
                if (route == null) {
                    throw new Status(404);
                }
                String q = exchange.getRequestURI().getRawQuery();
                if (q != null) {
                    for (String p : q.split("&")) {
                        String[] kv = p.split("=", 2);
                        request.query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                    }
                }
                request.body = exchange.getRequestBody().readAllBytes();
                request.authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (route.authenticated()) {
                    authenticate(request);
                }
                Object result = route.handler().handle(request);
                if (result == null) {
                    write(exchange, 204, null);
                } else if (result instanceof byte[] bytes) {
                    write(exchange, 200, bytes);
                } else if (result instanceof MessageLite proto) {
                    write(exchange, 200, proto.toByteArray());
                } else {
                    write(exchange, 200, JSON.writeValueAsBytes(result));
                }
            } catch (Status s) {
                write(exchange, s.code, s.body == null ? null : JSON.writeValueAsBytes(s.body));
            } catch (Exception ex) {
                ex.printStackTrace();
                write(exchange, 500, null);
            }
        }
    }

    private static void write(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /**
     * Checks Basic credentials "aci.deviceId:password" (or "aci:password" for device 1) and sets
     * the request's account and device; 401 otherwise.
     */
    void authenticate(Request request) {
        String auth = request.authorization;
        if (auth != null && auth.startsWith("Basic ")) {
            String[] userPassword = new String(unb64(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            String[] user = userPassword[0].split("\\.", 2);
            Account account = accounts.get(user[0]);
            Device device = account == null ? null : account.devices.get(user.length > 1 ? Integer.parseInt(user[1]) : 1);
            if (device != null && userPassword.length > 1 && device.password.equals(userPassword[1])) {
                request.account = account;
                request.device = device;
                return;
            }
        }
        throw new Status(401);
    }

    static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    static byte[] unb64(String s) {
        return Base64.getDecoder().decode(s);
    }

    // ---- accounts, keys, devices, messages ----

    /** An account: its identity, numbers and devices. */
    static class Account {

        final String aci;
        final String pni;
        final String number;
        final Map<Integer, Device> devices = new ConcurrentHashMap<>();
        volatile String identityKey;

        Account(String aci, String pni, String number) {
            this.aci = aci;
            this.pni = pni;
            this.number = number;
        }
    }

    /** A device of an account, with its message queue and prekeys. */
    static class Device {

        final int id;
        final String password;
        final int registrationId;
        final LinkedBlockingDeque<byte[]> queue = new LinkedBlockingDeque<>();
        final Queue<JsonNode> preKeys = new ConcurrentLinkedQueue<>();
        volatile JsonNode signedPreKey;
        volatile JsonNode pqPreKey;
        volatile String transferArchive;

        Device(int id, String password, int registrationId) {
            this.id = id;
            this.password = password;
            this.registrationId = registrationId;
        }
    }

    /** A verification session: the number, its code, and whether the code was given back. */
    static class Verification {

        final String number;
        final String code = code();
        volatile boolean verified;

        Verification(String number) {
            this.number = number;
        }
    }

    final Map<String, Verification> verifications = new ConcurrentHashMap<>();
    /** Device link codes, each for the account that asked for it. */
    final Map<String, Account> linkCodes = new ConcurrentHashMap<>();
    /** Provisioning addresses, each with the envelope the primary put there (empty until then). */
    final Map<String, byte[]> provisioning = new ConcurrentHashMap<>();

    static String code() {
        return String.valueOf(100000 + new SecureRandom().nextInt(900000));
    }

    /** Waits up to the request's "wait" milliseconds (default 10 s) for a value. */
    static <T> T await(Request request, Supplier<T> take) throws InterruptedException {
        long end = System.currentTimeMillis() + Long.parseLong(request.query.getOrDefault("wait", "10000"));
        T value;
        while ((value = take.get()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return value;
    }

    private void registerAccounts() {
        route("GET", "/v1/ping", false, r -> null);
        route("POST", "/v1/verification/session", false, r -> {
            String id = UUID.randomUUID().toString();
            Verification session = new Verification(r.json().get("number").asText());
            verifications.put(id, session);
            // Unlike the real server, which sends the code by SMS or voice call, this stub returns
            // it in the response so a client can verify at once.
            return Map.of("id", id, "code", session.code);
        });
        route("PUT", "/v1/verification/session/([^/]+)/code", false, r -> {
            Verification session = verifications.get(r.path(1));
            if (session == null) {
                throw new Status(404);
            }
            if (!session.code.equals(r.json().path("code").asText())) {
                throw new Status(403);
            }
            session.verified = true;
            return Map.of("id", r.path(1), "verified", true);
        });
        route("POST", "/v1/registration", false, r -> {
            JsonNode body = r.json();
            Verification session = verifications.remove(body.path("sessionId").asText());
            if (session == null || !session.verified) {
                throw new Status(403);
            }
            Account account = new Account(UUID.randomUUID().toString(), "PNI:" + UUID.randomUUID(), session.number);
            account.identityKey = body.get("identityKey").asText();
            account.devices.put(1, new Device(1, body.get("password").asText(), body.get("registrationId").asInt()));
            accounts.put(account.aci, account);
            return Map.of("aci", account.aci, "pni", account.pni, "number", account.number);
        });
        route("PUT", "/v2/keys", true, r -> {
            JsonNode body = r.json();
            r.account.identityKey = body.get("identityKey").asText();
            r.device.signedPreKey = body.get("signedPreKey");
            r.device.pqPreKey = body.get("pqLastResortPreKey");
            body.get("preKeys").forEach(r.device.preKeys::add);
            return null;
        });
        route("GET", "/v2/keys/([^/]+)/([^/]+)", true, r -> {
            Account account = accounts.get(r.path(1));
            if (account == null) {
                throw new Status(404);
            }
            ArrayNode devices = JSON.createArrayNode();
            for (Device device : account.devices.values()) {
                if (r.path(2).equals("*") || r.path(2).equals(String.valueOf(device.id))) {
                    ObjectNode d = devices.addObject().put("deviceId", device.id).put("registrationId", device.registrationId);
                    d.set("signedPreKey", device.signedPreKey);
                    d.set("pqPreKey", device.pqPreKey);
                    d.set("preKey", device.preKeys.poll());
                }
            }
            if (devices.isEmpty()) {
                throw new Status(404);
            }
            return Map.of("identityKey", account.identityKey, "devices", devices);
        });
        route("GET", "/v1/devices/provisioning/code", true, r -> {
            String code = code();
            linkCodes.put(code, r.account);
            return Map.of("verificationCode", code);
        });
        route("PUT", "/v1/devices/link", false, r -> {
            JsonNode body = r.json();
            Account account = linkCodes.remove(body.path("verificationCode").asText());
            if (account == null) {
                throw new Status(403);
            }
            synchronized (account) {
                int id = account.devices.keySet().stream().max(Integer::compare).orElse(0) + 1;
                // No limit on the number of linked devices, unlike the real server.
                account.devices.put(id, new Device(id, body.get("password").asText(), body.get("registrationId").asInt()));
                return Map.of("deviceId", id, "uuid", account.aci, "pni", account.pni);
            }
        });
        route("DELETE", "/v1/devices/(\\d+)", true, r -> {
            int id = Integer.parseInt(r.path(1));
            // the primary removes others, a linked device itself
            if (id == 1 || (r.device.id != 1 && r.device.id != id)) {
                throw new Status(403);
            }
            r.account.devices.remove(id);
            return null;
        });
        route("GET", "/v1/provisioning/address", false, r -> {
            String address = UUID.randomUUID().toString();
            provisioning.put(address, new byte[0]);
            return Map.of("address", address);
        });
        route("PUT", "/v1/provisioning/([^/]+)", true, r -> {
            // The real server pushes provisioning messages over the new device's WebSocket; here
            // the new device long-polls the GET route below instead.
            if (provisioning.replace(r.path(1), r.body) == null) {
                throw new Status(404);
            }
            return null;
        });
        route("GET", "/v1/provisioning/([^/]+)", false, r -> await(r, () -> {
            byte[] envelope = provisioning.get(r.path(1));
            return envelope != null && envelope.length > 0 && provisioning.remove(r.path(1), envelope) ? envelope : null;
        }));
        route("PUT", "/v1/devices/transfer_archive", true, r -> {
            Device device = r.account.devices.get(r.json().path("destinationDeviceId").asInt());
            if (device == null) {
                throw new Status(404);
            }
            device.transferArchive = r.json().get("cdnKey").asText();
            return null;
        });
        route("GET", "/v1/devices/transfer_archive", true, r -> await(r, () -> r.device.transferArchive == null ? null
                : Map.of("cdnKey", r.device.transferArchive)));
    }

    private void registerMessages() {
        route("PUT", "/v1/messages/([^/]+)", true, r -> {
            Account to = accounts.get(r.path(1));
            if (to == null) {
                throw new Status(404);
            }
            JsonNode body = r.json();
            Set<Integer> expected = new TreeSet<>(to.devices.keySet());
            if (to == r.account) {
                expected.remove(r.device.id);
            }
            Set<Integer> given = new TreeSet<>();
            body.get("messages").forEach(m -> given.add(m.get("destinationDeviceId").asInt()));
            Set<Integer> missing = new TreeSet<>(expected);
            missing.removeAll(given);
            Set<Integer> extra = new TreeSet<>(given);
            extra.removeAll(expected);
            if (!missing.isEmpty() || !extra.isEmpty()) {
                throw new Status(409, Map.of("missingDevices", missing, "extraDevices", extra));
            }
            long now = System.currentTimeMillis();
            // Registration ids in the messages are not compared with the devices', so this stub
            // never answers 410 with stale devices as the real server does.
            for (JsonNode m : body.get("messages")) {
                Envelope envelope = Envelope.newBuilder().setType(Envelope.Type.forNumber(m.get("type").asInt()))
                        .setSourceServiceId(r.account.aci).setSourceDevice(r.device.id).setDestinationServiceId(to.aci)
                        .setTimestamp(body.get("timestamp").asLong()).setServerTimestamp(now)
                        .setContent(ByteString.copyFrom(unb64(m.get("content").asText()))).build();
                to.devices.get(m.get("destinationDeviceId").asInt()).queue.add(envelope.toByteArray());
            }
            return null;
        });
        // the envelope stays at the head of the queue until the next read acknowledges it
        route("GET", "/v1/messages", true, r -> {
            // The real server hands out queued messages over a WebSocket or as a JSON list, and
            // removes each by its guid once acknowledged; this stub returns one raw envelope and
            // drops the queue head when the next read carries ack.
            if (r.query.containsKey("ack")) {
                r.device.queue.pollFirst();
            }
            byte[] next = r.device.queue.pollFirst(Long.parseLong(r.query.getOrDefault("wait", "0")), TimeUnit.MILLISECONDS);
            if (next != null) {
                r.device.queue.offerFirst(next);
            }
            return next;
        });
    }

    // ---- attachments, profiles, groups ----

    /** Attachment blobs by cdn key; profile JSON bodies by ACI; encrypted groups by base64url id. */
    final Map<String, byte[]> attachments = new ConcurrentHashMap<>();
    final Map<String, byte[]> profiles = new ConcurrentHashMap<>();
    final Map<String, org.signal.storageservice.protos.groups.Group> groups = new ConcurrentHashMap<>();

    private void registerAttachments() {
        // Clients PUT blobs straight to this stub; the real service uploads attachments to a CDN
        // through upload forms.
        route("PUT", "/v1/attachments/([^/]+)", true, r -> {
            attachments.put(r.path(1), r.body);
            return null;
        });
        route("GET", "/v1/attachments/([^/]+)", false, r -> {
            byte[] blob = attachments.get(r.path(1));
            if (blob == null) {
                throw new Status(404);
            }
            return blob;
        });
    }

    private void registerProfiles() {
        // Stores the request body as is and returns it unchanged from the GET route, with none of
        // the real server's profile versions or checks.
        route("PUT", "/v1/profile", true, r -> {
            profiles.put(r.account.aci, r.body);
            return null;
        });
        route("GET", "/v1/profile/([^/]+)", true, r -> {
            byte[] profile = profiles.get(r.path(1));
            if (profile == null) {
                throw new Status(404);
            }
            return profile;
        });
    }

    private void registerGroups() {
        route("PUT", "/v2/groups/([^/]+)", true, r -> {
            groups.put(r.path(1), org.signal.storageservice.protos.groups.Group.parseFrom(r.body));
            return null;
        });
        route("GET", "/v2/groups/([^/]+)", true, r -> {
            var group = groups.get(r.path(1));
            if (group == null) {
                throw new Status(404);
            }
            return group;
        });
        // applies the change actions and answers with the change at the new revision
        route("PATCH", "/v2/groups/([^/]+)", true, r -> {
            // There is no check that the caller is a member or has the role a change needs, which
            // the real group service enforces; changes are applied as given.
            synchronized (groups) {
                var group = groups.get(r.path(1));
                if (group == null) {
                    throw new Status(404);
                }
                var actions = org.signal.storageservice.protos.groups.GroupChange.Actions.parseFrom(r.body);
                int revision = group.getRevision() + 1;
                var builder = group.toBuilder().setRevision(revision).clearMembers();
                for (var member : group.getMembersList()) {
                    if (actions.getDeleteMembersList().stream().noneMatch(d -> d.getDeletedUserId().equals(member.getUserId()))) {
                        var role = actions.getModifyMemberRolesList().stream().filter(m -> m.getUserId().equals(member.getUserId())).findFirst();
                        builder.addMembers(role.isEmpty() ? member : member.toBuilder().setRole(role.get().getRole()).build());
                    }
                }
                actions.getAddMembersList().forEach(a -> builder.addMembers(a.getAdded().toBuilder().setJoinedAtRevision(revision)));
                if (actions.hasModifyTitle()) {
                    builder.setTitle(actions.getModifyTitle().getTitle());
                }
                if (actions.hasModifyDisappearingMessagesTimer()) {
                    builder.setDisappearingMessagesTimer(actions.getModifyDisappearingMessagesTimer().getTimer());
                }
                if (actions.hasModifyDescription()) {
                    builder.setDescription(actions.getModifyDescription().getDescription());
                }
                groups.put(r.path(1), builder.build());
                return org.signal.storageservice.protos.groups.GroupChange.newBuilder()
                        .setActions(actions.toBuilder().setRevision(revision).build().toByteString()).build();
            }
        });
    }

    // ---- storage, usernames, backups ----

    /** The value, or a 404 when it is null. */
    static Object found(Object value) {
        if (value == null) {
            throw new Status(404);
        }
        return value;
    }

    /** Per ACI: the storage manifest and the items by base64 key. */
    final Map<String, org.whispersystems.signalservice.internal.storage.StorageManifest> manifests = new ConcurrentHashMap<>();
    final Map<String, Map<String, byte[]>> storageItems = new ConcurrentHashMap<>();

    private void registerStorage() {
        // The real storage service uses separate credentials obtained from /v1/storage/auth; this
        // stub takes the account's own Basic credentials.
        route("GET", "/v1/storage/manifest", true, r -> found(manifests.get(r.account.aci)));
        route("PUT", "/v1/storage/read", true, r -> {
            var items = storageItems.getOrDefault(r.account.aci, Map.of());
            var answer = org.whispersystems.signalservice.internal.storage.StorageItems.newBuilder();
            for (var key : org.whispersystems.signalservice.internal.storage.ReadOperation.parseFrom(r.body).getReadKeyList()) {
                var value = items.get(b64(key.toByteArray()));
                if (value != null) {
                    answer.addItemsBuilder().setKey(key).setValue(com.google.protobuf.ByteString.copyFrom(value));
                }
            }
            return answer.build();
        });
        // For tests: {"version", "value", "items": {base64 key: base64 value}}; 409 unless newer.
        route("PUT", "/v1/storage", true, r -> {
            // The real storage service takes a protobuf write operation and answers a conflict
            // with the current manifest; this stub reads JSON and answers 409 with no body.
            JsonNode body = r.json();
            long version = body.get("version").asLong();
            if (manifests.containsKey(r.account.aci) && manifests.get(r.account.aci).getVersion() >= version) {
                throw new Status(409);
            }
            var items = storageItems.computeIfAbsent(r.account.aci, k -> new ConcurrentHashMap<>());
            body.get("items").fields().forEachRemaining(e -> items.put(e.getKey(), unb64(e.getValue().asText())));
            manifests.put(r.account.aci, org.whispersystems.signalservice.internal.storage.StorageManifest.newBuilder()
                    .setVersion(version).setValue(com.google.protobuf.ByteString.copyFrom(unb64(body.get("value").asText()))).build());
            return null;
        });
    }

    /** Username hashes (base64url) to the ACI holding or reserving them; links by handle. */
    final Map<String, String> usernames = new ConcurrentHashMap<>();
    final Map<String, String> reserved = new ConcurrentHashMap<>();
    final Map<String, String> usernameLinks = new ConcurrentHashMap<>();

    private void registerUsernames() {
        route("PUT", "/v1/accounts/username_hash/reserve", true, r -> {
            String aci = r.account.aci;
            for (JsonNode hash : r.json().get("usernameHashes")) {
                String h = hash.asText();
                if (aci.equals(usernames.getOrDefault(h, aci)) && aci.equals(reserved.getOrDefault(h, aci))) {
                    reserved.values().remove(aci);
                    // A reservation here lasts until the account reserves again or confirms,
                    // without the real server's expiry.
                    reserved.put(h, aci);
                    return Map.of("usernameHash", h);
                }
            }
            throw new Status(409);
        });
        route("PUT", "/v1/accounts/username_hash/confirm", true, r -> {
            JsonNode body = r.json();
            String h = body.get("usernameHash").asText();
            if (!r.account.aci.equals(reserved.get(h)) || usernames.containsKey(h)) {
                throw new Status(409);
            }
            try {
                org.signal.libsignal.usernames.Username.verifyProof(Base64.getUrlDecoder().decode(body.get("zkProof").asText()),
                        Base64.getUrlDecoder().decode(h));
            } catch (org.signal.libsignal.usernames.BaseUsernameException ex) {
                throw new Status(422);
            }
            reserved.remove(h);
            usernames.values().remove(r.account.aci);
            usernames.put(h, r.account.aci);
            return Map.of("usernameHash", h);
        });
        route("PUT", "/v1/accounts/username_link", true, r -> {
            String handle = java.util.UUID.randomUUID().toString();
            usernameLinks.put(handle, r.json().get("usernameLinkEncryptedValue").asText());
            return Map.of("usernameLinkHandle", handle);
        });
    }

    /** Uploaded backups by "aci/backupId". */
    final Map<String, byte[]> backups = new ConcurrentHashMap<>();

    private void registerBackups() {
        route("PUT", "/v1/backups/([^/]+)", true, r -> {
            backups.put(r.account.aci + "/" + r.path(1), r.body);
            return null;
        });
        route("GET", "/v1/backups/([^/]+)", true, r -> found(backups.get(r.account.aci + "/" + r.path(1))));
    }
}
