// Stand-in for the Signal service library's master key and its storage-service key derivation.
package org.whispersystems.signalservice.api.kbs;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.whispersystems.signalservice.api.storage.StorageKey;

public class MasterKey {

    private final byte[] masterKey;

    /**
     * This stub has no length check, unlike the service library, which requires exactly 32 bytes.
     */
    public MasterKey(byte[] masterKey) {
        this.masterKey = masterKey;
    }

    public StorageKey deriveStorageServiceKey() {
        return new StorageKey(hmac(masterKey, "Storage Service Encryption"));
    }

    public byte[] serialize() {
        return masterKey.clone();
    }

    /** HMAC-SHA256 of the UTF-8 input under the key, as the service library derives its keys. */
    public static byte[] hmac(byte[] key, String input) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(input.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.security.GeneralSecurityException e) {
            throw new AssertionError(e);
        }
    }
}
