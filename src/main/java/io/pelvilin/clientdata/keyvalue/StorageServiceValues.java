/*
 * Keeps the storage key and the manifest version under two "storage." keys through the Sql helper.
 * The key is kept as its serialized bytes and rebuilt into a StorageKey on read, and a missing
 * manifest version reads as 0.
 */
package io.pelvilin.clientdata.keyvalue;

import io.pelvilin.clientdata.Sql;

import java.sql.Connection;

import org.whispersystems.signalservice.api.storage.StorageKey;

public class StorageServiceValues {

    private final Connection connection;

    public StorageServiceValues(Connection connection) {
        this.connection = connection;
    }

    public StorageKey getStorageKey() {
        byte[] key = (byte[]) Sql.value(connection, "storage.key");
        return key == null ? null : new StorageKey(key);
    }

    public void setStorageKey(StorageKey storageKey) {
        // storageKey must not be null, since serialize() is called on it directly.
        Sql.value(connection, "storage.key", storageKey.serialize());
    }

    public long getManifestVersion() {
        Object value = Sql.value(connection, "storage.manifest_version");
        return value == null ? 0 : ((Number) value).longValue();
    }

    public void setManifestVersion(long version) {
        Sql.value(connection, "storage.manifest_version", version);
    }
}
