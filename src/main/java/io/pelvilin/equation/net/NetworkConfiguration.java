/*
 * Reads the server URL and the sender test flag once from a map and exposes them unchanged.
 */
package io.pelvilin.equation.net;

import java.net.URI;
import java.util.Map;

/**
 * The network settings read from the configuration map: "server.url" and "sender.testmode".
 */
public class NetworkConfiguration {

    private final URI serverUrl;
    private final boolean senderTestMode;

    private NetworkConfiguration(URI serverUrl, boolean senderTestMode) {
        this.serverUrl = serverUrl;
        this.senderTestMode = senderTestMode;
    }

    public static NetworkConfiguration createNetworkConfiguration(Map<String, Object> config) {
        // String.valueOf accepts a non-string value; an absent key falls back to a local server on
        // port 8080.
        String url = String.valueOf(config.getOrDefault("server.url", "http://localhost:8080"));
        return new NetworkConfiguration(URI.create(url.replaceAll("/+$", "")), Boolean.TRUE.equals(config.get("sender.testmode")));
    }

    public URI getServerUrl() {
        return serverUrl;
    }

    public boolean isSenderTestMode() {
        return senderTestMode;
    }
}
