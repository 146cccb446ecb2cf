/*
 * Wraps three HTTP clients for one server and offers raw and JSON calls on top of the identified
 * one. Each call builds its URL from the stored server address and sends through the identified
 * client. Any non-2xx answer becomes a StatusException that carries the status and body, so
 * callers can react to codes such as 404 or 409. The Basic credentials are computed per request
 * from the optional CredentialsProvider, so requests go out without them until an account ID is
 * stored.
 */
package io.pelvilin.equation.net;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gluonhq.snl.NetworkClient;
import com.gluonhq.snl.Response;
import io.pelvilin.equation.NetworkMonitor;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.api.util.CredentialsProvider;

/**
 * The REST side of the server: the network clients, and raw and JSON calls authenticated with
 * this device's credentials (read at each request).
 */
public class NetworkAPI {

    private static final Logger LOG = Logger.getLogger(NetworkAPI.class.getName());
    /**
     * Ignores unknown JSON fields, so extra properties in server answers do not fail reads;
     * SignalSender also uses it to parse error bodies.
     */
    public static final ObjectMapper JSON = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** A non-2xx answer, with its status and body. */
    public static class StatusException extends IOException {

        public final int status;
        /**
         * Kept raw so a caller can parse it, as SignalSender does with the device lists of a 409
         * answer.
         */
        public final byte[] body;

        public StatusException(int status, byte[] body) {
            super("HTTP status " + status);
            this.status = status;
            this.body = body;
        }
    }

    private final String server;
    private final Optional<CredentialsProvider> credentials;
    private final NetworkClient identified;
    private final NetworkClient unidentified;
    private final NetworkClient storage;

    public NetworkAPI(Optional<CredentialsProvider> credentialsProvider, NetworkConfiguration networkConfiguration, NetworkMonitor networkMonitor) {
        this.credentials = credentialsProvider;
        // NetworkConfiguration has already stripped trailing slashes, so appending a path that
        // starts with a slash yields a single one.
        this.server = networkConfiguration.getServerUrl().toString();
        URI uri = networkConfiguration.getServerUrl();
        identified = new NetworkClient(uri, this::authorization, true);
        // Its authorization supplier always returns null, unlike the two other clients, which
        // share authorization().
        unidentified = new NetworkClient(uri, () -> null, false);
        storage = new NetworkClient(uri, this::authorization, false);
    }

    /** Basic aci.deviceId:password once this device has an account, else none. */
    private String authorization() {
        CredentialsProvider cp = credentials.orElse(null);
        ServiceId.Aci aci = cp == null ? null : cp.getAci();
        // No provider, or no account ID stored yet, yields no credentials, so registration calls
        // made before the ID is set go out without them.
        if (aci == null) {
            return null;
        }
        // For device 2 this gives <aci>.2:<password>, which is then Base64-encoded after the Basic
        // prefix, as HTTP Basic requires.
        String user = aci.toServiceIdString() + "." + cp.getDeviceId() + ":" + cp.getPassword();
        return "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8));
    }

    public NetworkClient getIdentifiedClient() {
        return identified;
    }

    public NetworkClient getUnidentifiedClient() {
        return unidentified;
    }

    public NetworkClient getStorageClient() {
        return storage;
    }

    public String getServerAddress() {
        return server;
    }

    /**
     * Passes the request straight through and, unlike send, returns the response whatever its
     * status.
     */
    public Response sendRequest(HttpRequest request, byte[] payload) throws IOException {
        return identified.sendRequest(request, payload);
    }

    private byte[] send(String method, String path, byte[] body, String contentType) throws IOException {
        // A path without a leading slash gets one, so "v1/x" and "/v1/x" give the same URL; the
        // payload travels as the separate argument to sendRequest, not in the builder.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(server + (path.startsWith("/") ? "" : "/") + path))
                .method(method, HttpRequest.BodyPublishers.noBody());
        if (body != null) {
            builder.header("Content-Type", contentType);
        }
        Response response = identified.sendRequest(builder.build(), body);
        if (!response.isSuccessful()) {
            throw new StatusException(response.getStatusCode(), response.body());
        }
        return response.body();
    }

    /** Raw bytes in and out (octet-stream). */
    public byte[] call(String method, String path, byte[] body) throws IOException {
        return send(method, path, body, "application/octet-stream");
    }

    /** JSON in and out; a null body sends none, a null type or an empty answer gives null. */
    public <T> T json(String method, String path, Object body, Class<T> type) throws IOException {
        byte[] answer = send(method, path, body == null ? null : JSON.writeValueAsBytes(body), "application/json");
        // A null type discards the answer, as callers that only need the status do; an empty 2xx
        // body also yields null rather than a parse error.
        return type == null || answer == null || answer.length == 0 ? null : JSON.readValue(answer, type);
    }

    public void retrieveProfileAvatar(String urlPath, File target) throws IOException {
        // Files.write with default options creates or truncates the target; a non-2xx answer
        // throws before the file is touched.
        Files.write(target.toPath(), call("GET", urlPath, null));
    }

    public void unlink(int deviceId) throws IOException {
        call("DELETE", "/v1/devices/" + deviceId, null);
    }

    /** Waits until the primary device named a transfer archive; returns the archive's URL. */
    public String requestTransfer(Consumer<String> statusUpdates) throws IOException {
        statusUpdates.accept("Waiting for the primary device to send the transfer archive");
        JsonNode archive = null;
        // An empty answer makes json return null, so the GET repeats until the archive arrives; a
        // non-2xx answer throws and ends the wait.
        while (archive == null) {
            archive = json("GET", "/v1/devices/transfer_archive", null, JsonNode.class);
        }
        LOG.info("Got transfer archive " + archive);
        statusUpdates.accept("Transfer archive available");
        return server + "/v1/attachments/" + archive.get("cdnKey").asText();
    }
}
