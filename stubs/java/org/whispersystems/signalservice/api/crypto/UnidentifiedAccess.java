// Stand-in for the Signal service library's unidentified access: an access key derived from a
// profile key.
package org.whispersystems.signalservice.api.crypto;

public class UnidentifiedAccess {

    private final byte[] accessKey;

    public UnidentifiedAccess(byte[] accessKey) {
        this.accessKey = accessKey;
    }
}
