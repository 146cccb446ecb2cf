// Stand-in for the Signal service library's content hint.
package org.whispersystems.signalservice.api.crypto;

/**
 * This stub has only DEFAULT and RESENDABLE, unlike the service library, which also has IMPLICIT.
 */
public enum ContentHint {
    DEFAULT, RESENDABLE
}
