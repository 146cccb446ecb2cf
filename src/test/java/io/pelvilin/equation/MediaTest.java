/*
 * Covers attachment transfer and its integrity checks, profile-name decryption, and groups v2
 * messaging among three registered peers. Group tests encrypt the title and member ids with a
 * cipher derived from a random master key. They PUT the group through the first member's network
 * API, then have the managers fetch it by master key. The attachment test alters the stored blob
 * through the same API to trigger the digest and MAC checks on download. Waiting is done on client
 * events or by polling a manager.
 */
package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.equation.TestPeers.Peer;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.net.NetworkAPI;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.signal.libsignal.zkgroup.groups.ClientZkGroupCipher;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.storageservice.protos.groups.Group;
import org.signal.storageservice.protos.groups.GroupAttributeBlob;
import org.signal.storageservice.protos.groups.GroupChange;
import org.signal.storageservice.protos.groups.Member;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

public class MediaTest {

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Registered once and shared by all tests in the class.
     */
    private static Peer a, b, c;

    @BeforeAll
    static void peers() throws IOException {
        a = TestPeers.register();
        b = TestPeers.register();
        c = TestPeers.register();
    }

    @Test
    void attachmentArrivesAndTamperedOneIsRefused() throws Exception {
        // 5000 random bytes, so any corruption or truncation shows up in the byte comparison.
        byte[] content = random(5000);
        Path file = Files.createTempDirectory("att").resolve("photo.bin");
        Files.write(file, content);
        a.manager().sendMessage(b.keyAt(a), new Message("photo").attachment(List.of(new Attachment(file, "image/png"))));
        MessageRecord received = b.client().awaitMessage(m -> "photo".equals(m.body()));
        AttachmentRecord record = b.manager().getAttachmentsByMessageKey(received.key()).get(0);
        assertArrayEquals(content, Files.readAllBytes(Path.of(record.path())));

        // a changed blob fails the digest; with a digest that matches it, the MAC
        NetworkAPI net = a.manager().getSignalBridge().getNetworkAPI();
        // The blob's server path is built from the CDN key in the pointer B stored.
        String blobPath = "/v1/attachments/" + record.pointer().getCdnKey();
        byte[] blob = net.call("GET", blobPath, null);
        // Flipping one bit of byte 20 changes the ciphertext, so its SHA-256 no longer matches the
        // pointer's digest.
        blob[20] ^= 1;
        net.call("PUT", blobPath, blob);
        // Removing the stored file means the later existence check shows that a failed download
        // leaves no file behind.
        Files.delete(Path.of(record.path()));
        // A copy of the record with the digest recomputed over the altered blob passes the digest
        // check and fails at the MAC instead.
        AttachmentRecord sameDigest = new AttachmentRecord(record.key(), record.messageKey(), record.pointer().toBuilder()
                .setDigest(ByteString.copyFrom(MessageDigest.getInstance("SHA-256").digest(blob))).build(), record.path(), -1);
        for (AttachmentRecord r : List.of(record, sameDigest)) {
            IOException ex = assertThrows(IOException.class, () -> AttachmentUtil.storeAttachmentFromRecord(r, b.manager()));
            // The original record must fail with a message naming the digest, and the re-digested
            // copy with one naming the MAC.
            assertTrue(ex.getMessage().contains(r == record ? "digest" : "MAC"));
            assertFalse(Files.exists(Path.of(record.path())));
        }

        // a second file of the same name is sent as well
        byte[] again = random(100);
        Files.write(file, again);
        a.manager().sendMessage(b.keyAt(a), new Message("photo again").attachment(List.of(new Attachment(file, "image/png"))));
        MessageRecord second = b.client().awaitMessage(m -> "photo again".equals(m.body()));
        assertArrayEquals(again, Files.readAllBytes(Path.of(b.manager().getAttachmentsByMessageKey(second.key()).get(0).path())));
    }

    @Test
    void profileNameIsDecrypted() throws Exception {
        byte[] profileKey = random(32);
        // The given and family names are joined by a NUL byte, padded with zero bytes to 53 bytes,
        // then sealed with the profile key.
        String name = TestPeers.seal(profileKey, Arrays.copyOf("Alice\0Smith".getBytes(StandardCharsets.UTF_8), 53));
        String json = "{\"name\":\"" + name + "\"}";
        // Stores the sealed name as A's profile through A's own API.
        a.manager().getSignalBridge().getNetworkAPI().call("PUT", "/v1/profile", json.getBytes(StandardCharsets.UTF_8));

        a.keyAt(b);
        b.manager().retrieveUserByUuidAndProfileKey(a.user().aci().getRawUUID(), profileKey);
        // Polls for up to a minute until B's user list shows A with both name parts decrypted.
        long end = System.currentTimeMillis() + 60_000;
        while (b.manager().getAllUsers().stream().noneMatch(u -> a.user().aci().equals(u.aci())
                && "Alice".equals(u.profileGivenName()) && "Smith".equals(u.profileFamilyName()))) {
            assertTrue(System.currentTimeMillis() < end, "profile not stored");
            Thread.sleep(200);
        }
    }

    @Test
    void groupMessageReachesBothMembers() throws Exception {
        GroupMasterKey masterKey = new GroupMasterKey(random(32));
        // All three peers are members; A's manager then reads the group back by master key.
        putGroup(masterKey, "Friends", a, b, c);
        GroupRecord group = a.manager().retrieveGroupFromMasterKeyBytes(masterKey.serialize());
        assertEquals("Friends", group.title());
        assertEquals(3, group.members().size());
        a.manager().sendGroupMessage(group.recipient().key(), new Message("hello group"));
        for (Peer p : List.of(b, c)) {
            MessageRecord m = p.client().awaitMessage(r -> "hello group".equals(r.body()));
            // Each receiver files the message under the group's recipient key in its own storage,
            // not under the sender.
            assertEquals(p.manager().getGroupByMasterKey(masterKey.serialize()).orElseThrow().recipient().key(), m.receiverKey());
        }
    }

    @Test
    void groupChangeGivesInfoMessagesAndRefreshedGroup() throws Exception {
        GroupMasterKey masterKey = new GroupMasterKey(random(32));
        // The cipher is kept so the change below can encrypt the new member, the new title and the
        // source.
        ClientZkGroupCipher cipher = putGroup(masterKey, "Old", a, b);
        GroupRecord group = a.manager().retrieveGroupFromMasterKeyBytes(masterKey.serialize());
        // B fetches the group with its old title before the change arrives, so the later group
        // event shows a refresh.
        assertEquals("Old", b.manager().retrieveGroupFromMasterKeyBytes(masterKey.serialize()).title());

        // One change both adds C and retitles the group; its source is A's encrypted ACI.
        GroupChange.Actions actions = GroupChange.Actions.newBuilder()
                .setSourceServiceId(ByteString.copyFrom(cipher.encrypt(a.user().aci()).serialize()))
                .addAddMembers(GroupChange.Actions.AddMemberAction.newBuilder().setAdded(member(cipher, c)))
                .setModifyTitle(GroupChange.Actions.ModifyTitleAction.newBuilder()
                        .setTitle(blob(cipher, GroupAttributeBlob.newBuilder().setTitle("New"))))
                .build();
        // The PATCH returns the applied change, which is embedded in the group message as revision
        // 1.
        GroupChange change = GroupChange.parseFrom(a.manager().getSignalBridge().getNetworkAPI()
                .call("PATCH", "/v2/groups/" + groupId(masterKey), actions.toByteArray()));
        SignalServiceProtos.DataMessage dm = SignalServiceProtos.DataMessage.newBuilder()
                .setTimestamp(System.currentTimeMillis())
                .setGroupV2(SignalServiceProtos.GroupContextV2.newBuilder().setMasterKey(ByteString.copyFrom(masterKey.serialize()))
                        .setRevision(1).setGroupChange(change.toByteString()))
                .build();
        // A sends the change inside a group data message, so B learns of it from that message.
        a.manager().getSignalBridge().sendSignalGroupMessage(dm, null, group, 0, null);

        // A title change by another member, with the new title in args[1].
        b.client().await("info", e -> ((InfoMessage) e[3]).type() == InfoMessage.Type.INFO_GROUP_TITLE_OTHER
                && ((InfoMessage) e[3]).args()[1].equals("New"));
        b.client().await("info", e -> ((InfoMessage) e[3]).type() == InfoMessage.Type.INFO_MEMBER_NEW);
        // B's stored group must end at revision 1 with the new title and C among its members.
        b.client().await("group", e -> ((GroupRecord) e[1]).title().equals("New")
                && ((GroupRecord) e[1]).revision() == 1 && ((GroupRecord) e[1]).members().contains(c.user().aci()));
    }

    /** Encrypts the group (title, members) and stores it on the stand-in; returns its cipher. */
    private static ClientZkGroupCipher putGroup(GroupMasterKey masterKey, String title, Peer... members) throws Exception {
        // Derivation from the master key is deterministic, so the same key always yields the same
        // cipher and group id.
        ClientZkGroupCipher cipher = new ClientZkGroupCipher(GroupSecretParams.deriveFromMasterKey(masterKey));
        Group.Builder group = Group.newBuilder().setTitle(blob(cipher, GroupAttributeBlob.newBuilder().setTitle(title)));
        for (Peer p : members) {
            group.addMembers(member(cipher, p));
        }
        // Uploads through the first member's API, so at least one member is required; an empty
        // array throws ArrayIndexOutOfBoundsException.
        members[0].manager().getSignalBridge().getNetworkAPI().call("PUT", "/v2/groups/" + groupId(masterKey), group.build().toByteArray());
        return cipher;
    }

    private static Member member(ClientZkGroupCipher cipher, Peer p) {
        // A member is identified by its ACI encrypted under the group cipher, with the default
        // role.
        return Member.newBuilder().setUserId(ByteString.copyFrom(cipher.encrypt(p.user().aci()).serialize()))
                .setRole(Member.Role.DEFAULT).build();
    }

    private static ByteString blob(ClientZkGroupCipher cipher, GroupAttributeBlob.Builder blob) throws Exception {
        return ByteString.copyFrom(cipher.encryptBlob(blob.build().toByteArray()));
    }

    private static String groupId(GroupMasterKey masterKey) {
        // The group identifier in URL-safe Base64 without padding, as used in the /v2/groups/
        // path.
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(GroupSecretParams.deriveFromMasterKey(masterKey).getPublicParams().getGroupIdentifier().serialize());
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
