/*
 * A stored group with its recipient, raw master key and fetched state, from which the master key
 * object and the group identifier are derived on demand.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.recipient.RecipientRecord;

import java.util.List;
import java.util.UUID;

import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;

/**
 * A revision below 0 marks a group stored from its master key whose state is not fetched yet.
 */
public record GroupRecord(GroupKey key, RecipientRecord recipient, byte[] masterKeyBytes, String title,
        String description, int disappearingTimer, int revision, List<ServiceId.Aci> members, UUID distributionId) {

    public GroupMasterKey getMasterKey() {
        try {
            // Parsed again on every call; bytes libsignal rejects throw IllegalStateException.
            return new GroupMasterKey(masterKeyBytes);
        } catch (InvalidInputException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public GroupIdentifier getGroupIdentifier() {
        // Derived from the master key alone, so GroupData calls it on a record whose other fields
        // are still empty, before any row exists.
        return GroupSecretParams.deriveFromMasterKey(getMasterKey()).getPublicParams().getGroupIdentifier();
    }

    public boolean isUnknown() {
        return revision < 0;
    }
}
