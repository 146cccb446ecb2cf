/*
 * Exercises the SQLite storage against a temporary folder, covering users, messages, receipts,
 * channels and groups. The message test inserts messages, reads them back by sender and date, by
 * receiver, and through text search. It then checks receipt order, unread counts against the
 * channel's last read date, and remote delete with and without keeping the body. The group test
 * creates a group from a master key, updates it from a decrypted group and looks it up in several
 * ways.
 */
package io.pelvilin.clientdata;

import static org.junit.jupiter.api.Assertions.*;

import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.group.GroupData;
import io.pelvilin.clientdata.group.GroupKey;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;

import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.signal.storageservice.protos.groups.local.DecryptedMember;
import org.signal.storageservice.protos.groups.local.DecryptedTimer;

class SqliteStorageBeanTest {

    /**
     * JUnit supplies a new empty folder for each test, so every storage starts empty.
     */
    @TempDir
    Path root;

    private UserDbRecord user(SqliteStorageBean bean) {
        // Stores a user with only a random ACI and reads it back, so the test gets both its user
        // key and its recipient key.
        UserKey key = bean.getUserData().store(new ServiceId.Aci(UUID.randomUUID()), null, false);
        return bean.getUserData().findByKey(key);
    }

    /**
     * Every inserted message carries the same two body ranges and an info message, so the round
     * trip of both can be checked on any of them.
     */
    private MessageKey insert(SqliteStorageBean bean, UserDbRecord from, UserDbRecord to, long sent, String body) {
        InsertMessageRequest request = new InsertMessageRequest();
        request.setSenderKey(from.key());
        request.setReceiverKey(to.recipientKey());
        request.setTimestamp(sent);
        request.setContent(body);
        request.setBodyRanges(List.of(BodyRange.fromStyle(BodyRange.Style.ITALIC, 0, 2), BodyRange.fromMentionAci("", 3, 1)));
        // The comma and semicolon in the first argument check that arguments come back split
        // exactly as they were given.
        request.setInfoMessage(new InfoMessage(InfoMessage.Type.INFO_GROUP_TITLE_OTHER, new String[]{"a,;b", "c"}));
        return bean.getMessageData().insertMessage(request);
    }

    @Test
    void messagesReceiptsAndUnreadCount() {
        SqliteStorageBean bean = new SqliteStorageBean(root, false);
        MessageData messages = bean.getMessageData();
        UserDbRecord alice = user(bean);
        UserDbRecord bob = user(bean);
        insert(bean, alice, bob, 100, "first");
        MessageKey key = insert(bean, alice, bob, 200, "Hello there");
        // This message goes from bob to himself, so bob's receiving channel holds dates 100, 200
        // and 300.
        insert(bean, bob, bob, 300, "own");

        MessageDbRecord found = messages.getByFromRecipientKeyAndDateSent(alice.recipientKey(), 200);
        assertEquals(key, found.key());
        assertEquals(alice.key(), found.senderKey());
        assertEquals(bob.recipientKey(), found.receiverKey());
        assertEquals(List.of(BodyRange.fromStyle(BodyRange.Style.ITALIC, 0, 2), BodyRange.fromMentionAci("", 3, 1)), found.bodyRanges());
        assertArrayEquals(new String[]{"a,;b", "c"}, found.infoMessage().args());
        assertEquals(ReceiptType.UNKNOWN, found.receiptType());
        // Lookup goes by sender: bob sent nothing at 200, so the result is null.
        assertNull(messages.getByFromRecipientKeyAndDateSent(bob.recipientKey(), 200));
        // Date 100 falls below the bound of 150, so only 200 and 300 come back, in ascending
        // order; a limit of 0 does not cut the result.
        assertEquals(List.of(200L, 300L), messages.findByReceiverKey(bob.recipientKey(), 150, 0).stream().map(MessageDbRecord::dateSent).toList());
        // A limit of 1 returns a single message.
        assertEquals(1, messages.findByReceiverKey(bob.recipientKey(), 0, 1).size());
        // Search ignores case, so "HELLO" matches "Hello there" in bob's channel.
        assertEquals(1, messages.search("HELLO", bob.recipientKey()).size());

        // receipt numbers are the protocol's types plus one, and the order is the forward order
        assertEquals(List.of(ReceiptType.DELIVERY, ReceiptType.READ, ReceiptType.VIEWED),
                List.of(ReceiptType.valueOf(1), ReceiptType.valueOf(2), ReceiptType.valueOf(3)));
        // Receipts are ordered by how far a message got, so DELIVERY sorts before READ and READ
        // before VIEWED.
        assertTrue(ReceiptType.DELIVERY.compareTo(ReceiptType.READ) < 0 && ReceiptType.READ.compareTo(ReceiptType.VIEWED) < 0);
        messages.updateReceiptStatus(key, ReceiptType.READ, 250);
        assertEquals(ReceiptType.READ, messages.findByKey(key).receiptType());

        ChannelKey channel = bean.getChannelData().findByRecipientKey(bob.recipientKey());
        // The channel's starting last-read value lies before all three messages to bob, so all
        // three count.
        assertEquals(3, messages.getNumberOfMessagesAfter(bob.recipientKey(), bean.getChannelData().findByKey(channel).lastRead()));
        bean.getChannelData().updateLastRead(channel, 200);
        assertEquals(200, bean.getChannelData().findByKey(channel).lastRead());
        // The count is strictly after the last-read date: with 200 read, only the message at 300
        // remains.
        assertEquals(1, messages.getNumberOfMessagesAfter(bob.recipientKey(), 200));

        messages.remoteDelete(key);
        assertTrue(messages.findByKey(key).remoteDeleted());
        // With the keep flag false, a remote delete clears the body to an empty string.
        assertEquals("", messages.findByKey(key).body());
        // A null recipient key searches every channel, and the deleted body no longer matches.
        assertTrue(messages.search("hello", null).isEmpty());
        bean.close();

        // A second storage in its own subfolder is opened with the keep flag true.
        SqliteStorageBean keeping = new SqliteStorageBean(root.resolve("keep"), true);
        UserDbRecord carol = user(keeping);
        MessageKey kept = insert(keeping, carol, carol, 1, "keep me");
        keeping.getMessageData().remoteDelete(kept);
        // With the keep flag true, the body survives the remote delete.
        assertEquals("keep me", keeping.getMessageData().findByKey(kept).body());
        keeping.close();
    }

    @Test
    void groups() throws Exception {
        SqliteStorageBean bean = new SqliteStorageBean(root, false);
        GroupData groups = bean.getGroupData();
        // A plain user's recipient is not a group, so the lookup returns null.
        assertNull(groups.getGroupByRecipientKey(user(bean).recipientKey()));

        GroupMasterKey masterKey = new GroupMasterKey(new byte[32]);
        GroupKey key = groups.create(masterKey);
        GroupRecord unknown = groups.findByKey(key);
        // A new group has no decrypted state yet, so it is unknown, has no members and already has
        // a group recipient.
        assertTrue(unknown.isUnknown() && unknown.recipient().isGroup() && unknown.members().isEmpty());
        assertEquals(key, groups.getGroupByRecipientKey(unknown.recipient().key()).key());
        // Creating a group also creates a channel for its recipient.
        assertNotNull(bean.getChannelData().findByRecipientKey(unknown.recipient().key()));

        UUID member = UUID.randomUUID();
        // The member's ACI is written as 16 big-endian bytes, most significant half first, the
        // layout UuidUtil.fromByteString reads.
        byte[] aci = ByteBuffer.allocate(16).putLong(member.getMostSignificantBits()).putLong(member.getLeastSignificantBits()).array();
        groups.update(masterKey, DecryptedGroup.newBuilder().setTitle("T").setRevision(3)
                .setDisappearingMessagesTimer(DecryptedTimer.newBuilder().setDuration(60))
                .addMembers(DecryptedMember.newBuilder().setAciBytes(ByteString.copyFrom(aci))).build());
        // The group identifier comes from the master key, so the group can be found by it both
        // before and after the update.
        GroupRecord group = groups.getGroupByGroupIdentifier(unknown.getGroupIdentifier()).orElseThrow();
        assertEquals(key, group.key());
        // The member bytes come back as the same ACI, which shows the byte order survives the
        // round trip.
        assertEquals(List.of(new ServiceId.Aci(member)), group.members());
        assertEquals(3, group.revision());
        assertEquals(60, group.disappearingTimer());
        assertEquals("T", group.title());
        // The update changed the existing row instead of adding a second group.
        assertEquals(1, groups.findAll().size());
        bean.close();
    }
}
