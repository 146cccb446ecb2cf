/*
 * Stores groups in grp, each paired with a recipient row of its own and, through Sql.newRecipient,
 * a channel. Both create methods and update go through getOrCreate, which looks the group up by
 * master key and otherwise derives its identifier and inserts the recipient and then the grp row
 * under the connection lock. Lookups join grp to recipient, so each GroupRecord carries the
 * recipient's fields, and members are kept as comma-joined ACI UUID text that map parses back.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.Sql;
import io.pelvilin.clientdata.recipient.RecipientKey;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.thoughtcrime.securesms.backup.v2.proto.Backup;

/**
 * Groups; the disappearing timer of a group is its recipient's expireMessages.
 */
public class GroupData {

    /**
     * An inner join, so a grp row whose recipient is missing is not returned.
     */
    private static final String SELECT = "SELECT g.*, r.* FROM grp g JOIN recipient r ON r.id = g.group_recipient ";

    private final Connection connection;

    public GroupData(Connection connection) {
        this.connection = connection;
    }

    /** Null for a recipient that is not a group. */
    public GroupRecord getGroupByRecipientKey(RecipientKey recipientKey) {
        return Sql.one(connection, SELECT + "WHERE r.rkey = ?", GroupData::map, recipientKey.uuid());
    }

    public Optional<GroupRecord> getGroupByGroupIdentifier(GroupIdentifier groupIdentifier) {
        // Matches the serialized identifier bytes stored by getOrCreate.
        return Optional.ofNullable(Sql.one(connection, SELECT + "WHERE g.group_identifier = ?", GroupData::map, groupIdentifier.serialize()));
    }

    public Optional<GroupRecord> getGroupByMasterKeyBytes(byte[] masterKeyBytes) {
        // Compares the raw master key BLOB byte for byte.
        return Optional.ofNullable(Sql.one(connection, SELECT + "WHERE g.master_key = ?", GroupData::map, masterKeyBytes));
    }

    public GroupKey create(Backup.Group group) {
        // The revision comes from the backup snapshot's version; if the group already exists, its
        // stored revision is left as it is.
        return getOrCreate(group.getMasterKey().toByteArray(), group.getSnapshot().getVersion());
    }

    public GroupKey create(GroupMasterKey masterKey) {
        // Revision -1 marks the group as unknown until update stores a fetched state.
        return getOrCreate(masterKey.serialize(), -1);
    }

    public void update(GroupMasterKey masterKey, DecryptedGroup group) {
        synchronized (connection) {
            // Creates the group if needed and then overwrites its title, description, revision and
            // members, so a group first stored here does not stay at revision -1.
            GroupKey key = getOrCreate(masterKey.serialize(), -1);
            // Each member's ACI bytes become a UUID string; three members give "u1,u2,u3", and
            // none give an empty string, which map reads as an empty list.
            String members = group.getMembersList().stream().map(m -> Sql.uuid(m.getAciBytes().toByteArray()).toString())
                    .collect(Collectors.joining(","));
            Sql.run(connection, "UPDATE grp SET title = ?, description = ?, revision = ?, members = ? WHERE gkey = ?",
                    group.getTitle(), group.getDescription(), group.getRevision(), members, key.uuid());
            // The timer is kept on the group's recipient row, which is where map reads
            // disappearingTimer from.
            modifyExpirationTime(key, group.getDisappearingMessagesTimer().getDuration());
        }
    }

    public GroupRecord findByKey(GroupKey key) {
        return Sql.one(connection, SELECT + "WHERE g.gkey = ?", GroupData::map, key.uuid());
    }

    public List<GroupRecord> findAll() {
        return Sql.list(connection, SELECT, GroupData::map);
    }

    public void modifyExpirationTime(GroupKey key, int duration) {
        // The recipient row is found through grp.group_recipient; an unknown gkey updates nothing.
        Sql.run(connection, "UPDATE recipient SET expire_messages = ? WHERE id = (SELECT group_recipient FROM grp WHERE gkey = ?)",
                duration, key.uuid());
    }

    public void updateDescription(GroupKey key, String description) {
        Sql.run(connection, "UPDATE grp SET description = ? WHERE gkey = ?", description, key.uuid());
    }

    public void updateTitle(GroupKey key, String title) {
        Sql.run(connection, "UPDATE grp SET title = ? WHERE gkey = ?", title, key.uuid());
    }

    /** The group with this master key, else a new one with its recipient, channel and distribution id. */
    private GroupKey getOrCreate(byte[] masterKey, int revision) {
        synchronized (connection) {
            // master_key has no UNIQUE constraint, so holding the lock from this lookup through
            // the inserts keeps two callers on this connection from storing the same master key
            // twice.
            Optional<GroupRecord> group = getGroupByMasterKeyBytes(masterKey);
            if (group.isPresent()) {
                return group.get().key();
            }
            GroupKey key = new GroupKey();
            RecipientKey recipientKey = new RecipientKey();
            // A throwaway GroupRecord is built only to derive the identifier from the master key;
            // a key libsignal rejects throws IllegalStateException before anything is written.
            byte[] identifier = new GroupRecord(key, null, masterKey, null, null, 0, revision, List.of(), null).getGroupIdentifier().serialize();
            // The recipient goes in first because the grp insert looks its id up by rkey;
            // newRecipient also creates the group's channel.
            Sql.newRecipient(connection, recipientKey, true);
            // members starts as an empty string and distribution_id as a fresh random UUID; title
            // and description stay NULL.
            Sql.run(connection, "INSERT INTO grp (gkey, group_recipient, master_key, group_identifier, revision, members, distribution_id) "
                    + "VALUES (?, (SELECT id FROM recipient WHERE rkey = ?), ?, ?, ?, '', ?)", key.uuid(), recipientKey.uuid(),
                    masterKey, identifier, revision, UUID.randomUUID());
            return key;
        }
    }

    private static GroupRecord map(ResultSet rs) throws SQLException {
        String members = rs.getString("members");
        // expire_messages comes from the joined recipient row and becomes disappearingTimer; NULL
        // or empty members give an empty list.
        return new GroupRecord(new GroupKey(Sql.uuid(rs, "gkey")), Sql.recipient(rs), rs.getBytes("master_key"), rs.getString("title"),
                rs.getString("description"), rs.getInt("expire_messages"), rs.getInt("revision"), members == null || members.isEmpty()
                ? List.of() : Arrays.stream(members.split(",")).map(m -> new ServiceId.Aci(UUID.fromString(m))).toList(),
                Sql.uuid(rs, "distribution_id"));
    }
}
