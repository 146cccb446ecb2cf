/*
 * Immutable snapshot of one user row joined with its recipient key, as built by UserData's row
 * mapper. It keeps the profile, system and nickname names apart and also carries the sealed-sender
 * mode and the phone-number-sharing flag.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.recipient.RecipientKey;

import java.util.Optional;

import org.signal.libsignal.protocol.ServiceId;

public record UserDbRecord(UserKey key, RecipientKey recipientKey, ServiceId.Aci aci, ServiceId.Pni pni, String e164,
        byte[] profileKey, String profileGivenName, String profileFamilyName, String username,
        String systemGivenName, String systemFamilyName, String about, String aboutEmoji,
        String nickGivenName, String nickFamilyName, String nickNote, String profileAvatarUrl,
        int sealedSenderMode, boolean phoneNumberSharing) {

    /** The ACI if present, otherwise the PNI. */
    public Optional<ServiceId> getServiceId() {
        // Empty only when the row has neither an ACI nor a PNI.
        return Optional.ofNullable(aci != null ? aci : pni);
    }
}
