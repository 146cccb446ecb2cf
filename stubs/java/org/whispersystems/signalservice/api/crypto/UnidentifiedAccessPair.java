// Stand-in for the Signal service library's pair of target and own unidentified access.
package org.whispersystems.signalservice.api.crypto;

public class UnidentifiedAccessPair {

    private final UnidentifiedAccess target;
    private final UnidentifiedAccess self;

    public UnidentifiedAccessPair(UnidentifiedAccess target, UnidentifiedAccess self) {
        this.target = target;
        this.self = self;
    }
}
