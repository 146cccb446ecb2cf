package io.pelvilin.clientdata.user;

import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccess;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;

/**
 * Access keys derived from profile keys. Sealed sender itself is not used: messages are sent
 * identified, and a null access only tells the sender which path a recipient takes.
 */
public class UnidentifiedAccessUtil {

    /** The sealed-sender mode of a user who has it disabled. */
    public static final int DISABLED = 1;

    /**
     * The first access is the recipient's. The second is always the own one: mode 0 is never
     * DISABLED, so it is null only when there is no own profile key.
     */
    public static UnidentifiedAccessPair getUnidentifiedAccessPair(int sealedSenderMode, byte[] profileKey, byte[] ownProfileKey) throws InvalidCertificateException, InvalidInputException {
        return new UnidentifiedAccessPair(getUnidentifiedAccess(sealedSenderMode, profileKey), getUnidentifiedAccess(0, ownProfileKey));
    }

    /** Null when the mode is disabled or there is no profile key. */
    public static UnidentifiedAccess getUnidentifiedAccess(int sealedSenderMode, byte[] profileKey) throws InvalidCertificateException, InvalidInputException {
        // Any mode other than DISABLED derives an access key from the profile key.
        return sealedSenderMode == DISABLED || profileKey == null ? null : new UnidentifiedAccess(new ProfileKey(profileKey).deriveAccessKey());
    }
}
