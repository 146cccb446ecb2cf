// Stand-in for the Signal service library's exception for a changed identity key.
package org.whispersystems.signalservice.api.crypto;

public class UntrustedIdentityException extends Exception {

    public UntrustedIdentityException(String message) {
        super(message);
    }
}
