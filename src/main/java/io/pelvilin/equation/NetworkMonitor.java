/*
 * Probes the server's ping path once in the constructor, so the public status is set before the
 * constructor returns. It then starts a daemon thread that probes every 5 seconds after that. Only
 * a change of status is written and passed to the listeners, and they are called on the monitor
 * thread. The listener list is copy-on-write, so each notification walks a snapshot and add or
 * remove calls may happen during it. Interrupting the thread through shutdown() ends the polling.
 */
package io.pelvilin.equation;

import io.pelvilin.equation.net.NetworkConfiguration;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Tells whether the server can be reached: checked at once, then every 5 seconds by a daemon
 * thread; listeners hear of each change.
 */
public class NetworkMonitor {

    private static final Logger LOG = Logger.getLogger(NetworkMonitor.class.getName());
    /**
     * Connecting is limited to 3 seconds; each request is given 5 seconds in total at the send.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();

    /** True while the server is reachable. */
    public volatile boolean networkStatus;

    private final List<Consumer<Boolean>> listeners = new CopyOnWriteArrayList<>();
    private final URI ping;
    private final Thread thread;

    public NetworkMonitor(NetworkConfiguration networkConfiguration) {
        ping = URI.create(networkConfiguration.getServerUrl() + "/v1/ping");
        // The constructor can block for up to these timeouts while this first probe runs.
        networkStatus = reachable();
        thread = new Thread(this::watch, "NetworkMonitor");
        thread.setDaemon(true);
        thread.start();
    }

    private void watch() {
        try {
            while (true) {
                // The loop sleeps first because the constructor has already done the first probe.
                Thread.sleep(5000);
                boolean up = reachable();
                if (up != networkStatus) {
                    LOG.info("Network status changes to " + up);
                    networkStatus = up;
                    listeners.forEach(l -> l.accept(up));
                }
            }
        } catch (InterruptedException ex) {
            // shut down
        }
    }

    private boolean reachable() {
        try {
            // Any HTTP response, whatever its status code, counts as reachable; only an I/O
            // failure or an interrupt yields false.
            HTTP.send(HttpRequest.newBuilder(ping).timeout(Duration.ofSeconds(5)).build(), HttpResponse.BodyHandlers.discarding());
            return true;
        } catch (IOException ex) {
            return false;
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so that the next sleep in watch() throws at once and the
            // loop ends.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public boolean addNetworkListener(Consumer<Boolean> listener) {
        // A copy-on-write list accepts duplicates, so a listener added twice is called twice per
        // change.
        return listeners.add(listener);
    }

    public void removeNetworkListener(Consumer<Boolean> listener) {
        // Removes a single occurrence of the listener.
        listeners.remove(listener);
    }

    public void shutdown() {
        // Ends the thread whether it is sleeping or waiting on a probe.
        thread.interrupt();
    }
}
