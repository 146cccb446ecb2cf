// Stand-in for the Signal service library's storage-service key and its manifest and item keys.
package org.whispersystems.signalservice.api.storage;

import java.util.Base64;

import org.whispersystems.signalservice.api.kbs.MasterKey;

public class StorageKey {

    private final byte[] key;

    public StorageKey(byte[] key) {
        this.key = key;
    }

    public byte[] serialize() {
        return key.clone();
    }

    public byte[] deriveManifestKey(long version) {
        return MasterKey.hmac(key, "Manifest_" + version);
    }

    public byte[] deriveItemKey(byte[] raw) {
        return MasterKey.hmac(key, "Item_" + Base64.getEncoder().encodeToString(raw));
    }
}
