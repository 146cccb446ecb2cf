package io.pelvilin.clientdata.proxy;

import java.util.UUID;

/**
 * key is null before the record is stored.
 */
public record ProxyRecord(UUID key, String host, int port, String identifier, String remoteId) {
}
