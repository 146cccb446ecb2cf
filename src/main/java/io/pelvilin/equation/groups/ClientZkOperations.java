package io.pelvilin.equation.groups;

import io.pelvilin.equation.net.NetworkConfiguration;

/**
 * The zk operations holder; the server stand-in uses no zk server params, so it holds nothing.
 */
public class ClientZkOperations {

    /**
     * The configuration is ignored; each call returns a new empty holder.
     */
    public static ClientZkOperations create(NetworkConfiguration networkConfiguration) {
        return new ClientZkOperations();
    }
}
