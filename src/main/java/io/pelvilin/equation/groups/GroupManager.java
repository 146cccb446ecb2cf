/*
 * Turns a group master key into decrypted group state kept in local storage, and decrypts single
 * group changes. retrieveGroup derives the secret params from the master key, fetches the
 * encrypted Group under the unpadded base64url group identifier, decrypts its title, description,
 * timer and member service IDs with a ClientZkGroupCipher, then stores the result.
 * createGroupRecipient stores a group seen for the first time and then calls retrieveGroup,
 * logging instead of throwing when that fails. decryptChange needs no network or storage.
 * retrieveGroup and the existence check in createGroupRecipient lock the same monitor, this
 * instance, so two threads can't both find a group missing and create it.
 */
package io.pelvilin.equation.groups;

import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.group.GroupData;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.equation.EquationManager;

import java.io.IOException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.VerificationFailedException;
import org.signal.libsignal.zkgroup.groups.ClientZkGroupCipher;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.libsignal.zkgroup.groups.UuidCiphertext;
import org.signal.storageservice.protos.groups.Group;
import org.signal.storageservice.protos.groups.GroupAttributeBlob;
import org.signal.storageservice.protos.groups.GroupChange;
import org.signal.storageservice.protos.groups.Member;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.signal.storageservice.protos.groups.local.DecryptedGroupChange;
import org.signal.storageservice.protos.groups.local.DecryptedMember;
import org.signal.storageservice.protos.groups.local.DecryptedModifyMemberRole;
import org.signal.storageservice.protos.groups.local.DecryptedString;
import org.signal.storageservice.protos.groups.local.DecryptedTimer;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/**
 * Fetches and decrypts groups kept on the server as Signal's encrypted Group (under the base64url
 * group identifier) and decrypts group changes.
 */
public class GroupManager {

    private static final Logger LOG = Logger.getLogger(GroupManager.class.getName());

    /**
     * Gives access to the network API for the group fetch and to the SQLite storage bean that
     * holds group records.
     */
    private final EquationManager equation;

    public GroupManager(EquationManager equation) {
        this.equation = equation;
    }

    /**
     * Builds a DecryptedGroupChange at the change's revision from only these actions: editor,
     * added and deleted members, role changes, title, timer and description; other kinds of action
     * in Actions are not copied.
     */
    public DecryptedGroupChange decryptChange(GroupMasterKey masterKey, byte[] encryptedChange) throws IOException {
        // The actions come as serialized bytes inside GroupChange, so a second parse is needed; a
        // malformed message throws InvalidProtocolBufferException, which is an IOException.
        GroupChange.Actions actions = GroupChange.Actions.parseFrom(GroupChange.parseFrom(encryptedChange).getActions());
        ClientZkGroupCipher cipher = new ClientZkGroupCipher(GroupSecretParams.deriveFromMasterKey(masterKey));
        DecryptedGroupChange.Builder change = DecryptedGroupChange.newBuilder().setRevision(actions.getRevision());
        try {
            // An empty source ID leaves the editor unset instead of handing zero bytes to
            // UuidCiphertext.
            if (!actions.getSourceServiceId().isEmpty()) {
                change.setEditorServiceIdBytes(serviceId(cipher, actions.getSourceServiceId()));
            }
            for (GroupChange.Actions.AddMemberAction add : actions.getAddMembersList()) {
                change.addNewMembers(member(cipher, add.getAdded()));
            }
            for (GroupChange.Actions.DeleteMemberAction delete : actions.getDeleteMembersList()) {
                change.addDeleteMembers(serviceId(cipher, delete.getDeletedUserId()));
            }
            // Only the user ID is encrypted; the role value is copied as it is.
            for (GroupChange.Actions.ModifyMemberRoleAction role : actions.getModifyMemberRolesList()) {
                change.addModifyMemberRoles(DecryptedModifyMemberRole.newBuilder()
                        .setAciBytes(serviceId(cipher, role.getUserId())).setRole(role.getRole()));
            }
            // Title, timer and description are each an encrypted GroupAttributeBlob; each is
            // decrypted and the matching field is read from it.
            if (actions.hasModifyTitle()) {
                change.setNewTitle(DecryptedString.newBuilder().setValue(blob(cipher, actions.getModifyTitle().getTitle()).getTitle()));
            }
            if (actions.hasModifyDisappearingMessagesTimer()) {
                change.setNewTimer(DecryptedTimer.newBuilder()
                        .setDuration(blob(cipher, actions.getModifyDisappearingMessagesTimer().getTimer()).getDisappearingMessagesDuration()));
            }
            if (actions.hasModifyDescription()) {
                change.setNewDescription(DecryptedString.newBuilder()
                        .setValue(blob(cipher, actions.getModifyDescription().getDescription()).getDescriptionText()));
            }
        } catch (InvalidInputException | VerificationFailedException ex) {
            // zkgroup failures are wrapped so that callers deal with a single exception type.
            throw new IOException(ex);
        }
        return change.build();
    }

    /** Fetches the group, decrypts it and stores it (creating it when new); returns the stored record. */
    public synchronized GroupRecord retrieveGroup(byte[] masterKeyBytes) throws IOException {
        try {
            GroupMasterKey masterKey = new GroupMasterKey(masterKeyBytes);
            GroupSecretParams params = GroupSecretParams.deriveFromMasterKey(masterKey);
            // Unpadded base64url keeps the ID usable in a URL path; a 32-byte identifier becomes
            // 43 characters.
            String id = Base64.getUrlEncoder().withoutPadding().encodeToString(params.getPublicParams().getGroupIdentifier().serialize());
            Group group = Group.parseFrom(equation.getSignalBridge().getNetworkAPI().call("GET", "/v2/groups/" + id, null));
            ClientZkGroupCipher cipher = new ClientZkGroupCipher(params);
            DecryptedGroup.Builder decrypted = DecryptedGroup.newBuilder().setRevision(group.getRevision());
            // Empty encrypted fields are skipped and keep their defaults in DecryptedGroup, so
            // decryptBlob is never called on zero bytes.
            if (!group.getTitle().isEmpty()) {
                decrypted.setTitle(blob(cipher, group.getTitle()).getTitle());
            }
            if (!group.getDescription().isEmpty()) {
                decrypted.setDescription(blob(cipher, group.getDescription()).getDescriptionText());
            }
            if (!group.getDisappearingMessagesTimer().isEmpty()) {
                decrypted.setDisappearingMessagesTimer(DecryptedTimer.newBuilder()
                        .setDuration(blob(cipher, group.getDisappearingMessagesTimer()).getDisappearingMessagesDuration()));
            }
            for (Member member : group.getMembersList()) {
                decrypted.addMembers(member(cipher, member));
            }
            // create runs only when no group is stored for these key bytes, so a known group is
            // not created twice; the decrypted state is then written in both cases.
            GroupData groupData = equation.getSqliteStorageBean().getGroupData();
            if (groupData.getGroupByMasterKeyBytes(masterKeyBytes).isEmpty()) {
                groupData.create(masterKey);
            }
            groupData.update(masterKey, decrypted.build());
            LOG.info("Stored group at revision " + group.getRevision());
            // Re-reads the record so the caller gets what storage holds; if it is still missing,
            // orElseThrow throws NoSuchElementException.
            return groupData.getGroupByMasterKeyBytes(masterKeyBytes).orElseThrow();
        } catch (InvalidInputException | VerificationFailedException ex) {
            throw new IOException(ex);
        }
    }

    /** Stores a group met for the first time, then tries to fetch its state. */
    public RecipientRecord createGroupRecipient(SignalServiceProtos.GroupContextV2 groupContext) {
        byte[] masterKeyBytes = groupContext.getMasterKey().toByteArray();
        GroupData groupData = equation.getSqliteStorageBean().getGroupData();
        try {
            // Locks the same monitor as the synchronized retrieveGroup, so this check-then-create
            // can't interleave with the one there.
            synchronized (this) {
                if (groupData.getGroupByMasterKeyBytes(masterKeyBytes).isEmpty()) {
                    groupData.create(new GroupMasterKey(masterKeyBytes));
                }
            }
            // Runs outside the block above; retrieveGroup takes the lock itself.
            retrieveGroup(masterKeyBytes);
        } catch (InvalidInputException | IOException ex) {
            // Failures are only logged, so a stored group keeps whatever state it had before.
            LOG.log(Level.WARNING, "Could not retrieve group", ex);
        }
        // Null when nothing is stored, for example when the key bytes are invalid and
        // GroupMasterKey threw before create ran.
        return groupData.getGroupByMasterKeyBytes(masterKeyBytes).map(GroupRecord::recipient).orElse(null);
    }

    private static ByteString serviceId(ClientZkGroupCipher cipher, ByteString encrypted) throws InvalidInputException, VerificationFailedException {
        // Decrypts the UuidCiphertext to a service ID and returns its binary form.
        return ByteString.copyFrom(cipher.decrypt(new UuidCiphertext(encrypted.toByteArray())).toServiceIdBinary());
    }

    private static DecryptedMember member(ClientZkGroupCipher cipher, Member member) throws InvalidInputException, VerificationFailedException {
        // Only the user ID is decrypted; role and joined-at revision are copied as they are.
        return DecryptedMember.newBuilder().setAciBytes(serviceId(cipher, member.getUserId()))
                .setRole(member.getRole()).setJoinedAtRevision(member.getJoinedAtRevision()).build();
    }

    private static GroupAttributeBlob blob(ClientZkGroupCipher cipher, ByteString encrypted) throws IOException, VerificationFailedException {
        // Parse errors of the decrypted bytes come out as IOException.
        return GroupAttributeBlob.parseFrom(cipher.decryptBlob(encrypted.toByteArray()));
    }
}
