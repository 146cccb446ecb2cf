/*
 * Inserts proxies into the proxy table. createProxy ignores the caller's key, always generates a
 * fresh random one, and returns a copy of the record carrying that new key.
 */
package io.pelvilin.clientdata.proxy;

import io.pelvilin.clientdata.Sql;

import java.sql.Connection;
import java.util.UUID;

public class ProxyData {

    private final Connection connection;

    public ProxyData(Connection connection) {
        this.connection = connection;
    }

    /** Stores the proxy under a new key and returns it with that key. */
    public ProxyRecord createProxy(ProxyRecord proxy) {
        UUID key = UUID.randomUUID();
        Sql.run(connection, "INSERT INTO proxy (pkey, host, port, identifier, remote_id) VALUES (?, ?, ?, ?, ?)", key, proxy.host(),
                proxy.port(), proxy.identifier(), proxy.remoteId());
        return new ProxyRecord(key, proxy.host(), proxy.port(), proxy.identifier(), proxy.remoteId());
    }
}
