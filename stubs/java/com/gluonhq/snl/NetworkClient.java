// Stand-in for the network client library's connection to the Signal server, over java.net.http:
// plain requests, and the identified message queue read by long polling.
package com.gluonhq.snl;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;

public class NetworkClient {

    public enum WsStatus {
        CONNECTED, HALT
    }

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private final URI server;
    private final Supplier<String> authorization;
    private final boolean identified;
    private volatile WsStatus status = WsStatus.CONNECTED;
    private boolean drained;
    private boolean unacknowledged;

    /**
     * @param authorization gives the Authorization header at request time, or null when there
     * are no credentials yet
     * @param identified only an identified client reads the message queue
     */
    public NetworkClient(URI server, Supplier<String> authorization, boolean identified) {
        this.server = server;
        this.authorization = authorization;
        this.identified = identified;
    }

    public Response sendRequest(HttpRequest request, byte[] body) throws IOException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(request, (n, v) -> true)
                .method(request.method(), body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        String auth = authorization.get();
        if (auth != null && request.headers().firstValue("Authorization").isEmpty()) {
            builder.header("Authorization", auth);
        }
        try {
            HttpResponse<byte[]> response = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
            return new Response(response.body(), response.statusCode());
        } catch (InterruptedException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Returns the next envelope of this device's queue, or null once each time the queue has
     * been drained, and null when nothing arrived in time. The server keeps an
     * envelope until the next read acknowledges it, so one read while halting is not lost.
     */
    public SignalServiceEnvelope read(long timeout, TimeUnit unit) throws IOException {
        long deadline = System.currentTimeMillis() + unit.toMillis(timeout);
        while (status != WsStatus.HALT) {
            long wait = Math.min(10000, deadline - System.currentTimeMillis());
            if (wait <= 0) {
                return null;
            }
            if (!identified || authorization.get() == null) {
                if (!drained) {
                    drained = true;
                    return null;
                }
                sleep(wait);
                continue;
            }
            Response response;
            try {
                response = sendRequest(HttpRequest.newBuilder(server.resolve("/v1/messages?wait=" + wait + (unacknowledged ? "&ack" : "")))
                        .timeout(Duration.ofMillis(wait + 5000)).GET().build(), null);
            } catch (IOException ex) {
                sleep(1000);
                throw ex;
            }
            unacknowledged = false;
            if (status == WsStatus.HALT) {
                break;
            }
            if (response.getStatusCode() == 200) {
                drained = false;
                unacknowledged = true;
                return new SignalServiceEnvelope(Envelope.parseFrom(response.body()));
            }
            if (response.getStatusCode() != 204) {
                sleep(1000);
                throw new IOException("Reading messages failed: " + response);
            }
            if (!drained) {
                drained = true;
                return null;
            }
        }
        throw new IOException("NetworkClient halted");
    }

    public void halt() {
        status = WsStatus.HALT;
    }

    public WsStatus getWsStatus() {
        return status;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String toString() {
        return "NetworkClient[" + server + (identified ? ", identified" : "") + "]";
    }
}
