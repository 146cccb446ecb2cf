package io.pelvilin.equation.user;

import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserKey;

import java.util.List;
import java.util.Optional;

import org.signal.libsignal.protocol.ServiceId;

/**
 * A user as the app sees it; name is the display name (system names, else profile names).
 */
public record UserRecord(UserKey key, RecipientRecord recipient, ServiceId.Aci aci, ServiceId.Pni pni, String e164,
        byte[] profileKey, String name, String profileGivenName, String profileFamilyName, String username,
        String systemGivenName, String systemFamilyName, Optional<String> avatarPath, String about, String aboutEmoji,
        String nickGivenName, String nickFamilyName, String nickNote, String profileAvatarUrl, int sealedSenderMode,
        boolean phoneNumberSharing, List<BadgeRecord> badges) {

    /** The ACI if present, otherwise the PNI. */
    public Optional<ServiceId> getServiceId() {
        // Empty only when both ACI and PNI are null; the PNI is used only when there is no ACI.
        return Optional.ofNullable(aci != null ? aci : pni);
    }
}
