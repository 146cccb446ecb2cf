/*
 * Builds a list of backup Frames from the local store and writes it either as plain
 * length-delimited frames to a file, or gzipped, AES-encrypted and MACed and then sent with a PUT
 * to the backups endpoint. frames() emits the account settings, then recipients with ids from 1
 * (self, other users, groups), then for each channel whose recipient got an id a chat frame
 * followed by its messages. Recipient ids from the shared map link chats, authors, reactions and
 * quotes, so recipients are added before any chat. Both export paths end by calling done on the
 * status, with true on success or false after logging any exception.
 */
package io.pelvilin.equation.backup;

import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.user.UserRecord;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.signal.libsignal.messagebackup.BackupKey;
import org.signal.libsignal.messagebackup.MessageBackupKey;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.kdf.HKDF;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.thoughtcrime.securesms.backup.v2.proto.Backup;
import org.thoughtcrime.securesms.backup.v2.proto.Backup.Frame;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/** Exports the store as backup Frames: plain to a file, or encrypted and uploaded. */
public class BackupExporter {

    private static final Logger LOG = Logger.getLogger(BackupExporter.class.getName());

    private final EquationManager equation;

    public BackupExporter(EquationManager equation) {
        this.equation = equation;
    }

    /**
     * The file gets only frames, without the BackupInfo header the cloud path puts in front, and
     * is neither compressed nor encrypted.
     */
    public void exportFileBackup(BackupStatus status, Path path) {
        try (OutputStream os = Files.newOutputStream(path)) {
            for (Frame frame : frames(status)) {
                frame.writeDelimitedTo(os);
            }
            status.done(true);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "File backup failed", ex);
            status.done(false);
        }
    }

    public void exportCloudBackup(BackupStatus status) {
        try {
            SqliteStorageBean bean = equation.getSqliteStorageBean();
            // The backup key comes from the master key and the backup id from it together with the
            // account ACI; the id names the upload path and, with the key, yields the AES and HMAC
            // keys used by encrypt.
            BackupKey backupKey = backupKey(bean.account().getMasterKey());
            byte[] backupId = backupKey.deriveBackupId(bean.account().getAci());
            byte[] encrypted = encrypt(frames(status), new MessageBackupKey(backupKey, backupId));
            // The id is sent in URL-safe Base64 without padding so it fits in the path.
            equation.getSignalBridge().getNetworkAPI().call("PUT", "/v1/backups/"
                    + Base64.getUrlEncoder().withoutPadding().encodeToString(backupId), encrypted);
            status.done(true);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Cloud backup failed", ex);
            status.done(false);
        }
    }

    /** The backup key derived from the account's master key. */
    public static BackupKey backupKey(byte[] masterKey) throws InvalidInputException {
        // Runs HKDF over the master key with a fixed info label to get the 32 bytes BackupKey
        // takes; changing the label or length changes the key and with it every derived backup id.
        return new BackupKey(HKDF.deriveSecrets(masterKey,
                "20231003_Signal_Backups_GenerateBackupKey".getBytes(StandardCharsets.UTF_8), 32));
    }

    /** IV | AES-256-CBC(gzip(BackupInfo, frames)) | HMAC-SHA256 over IV and ciphertext. */
    static byte[] encrypt(List<Frame> frames, MessageBackupKey mbk) throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // The GZIP stream is closed before plain is read so its trailer is written; the header
        // record goes first, then each frame length-delimited.
        try (GZIPOutputStream gz = new GZIPOutputStream(plain)) {
            Backup.BackupInfo.newBuilder().setVersion(1).setBackupTimeMs(System.currentTimeMillis()).build().writeDelimitedTo(gz);
            for (Frame frame : frames) {
                frame.writeDelimitedTo(gz);
            }
        }
        // A fresh random 16-byte IV per export, matching the AES block size, written in front of
        // the ciphertext.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mbk.getAesKey(), "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv);
        // PKCS5 padding rounds the gzip output up to the next 16 bytes: 100 bytes become 112, so
        // the result is 16 + 112 + 32 = 160 bytes.
        out.write(cipher.doFinal(plain.toByteArray()));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(mbk.getHmacKey(), "HmacSHA256"));
        // At this point out holds IV and ciphertext, so the 32-byte HMAC covers both and is
        // appended last.
        out.write(mac.doFinal(out.toByteArray()));
        return out.toByteArray();
    }

    /** Account settings, recipients (self, contacts, groups), chats and their items. */
    List<Frame> frames(BackupStatus status) {
        List<Frame> frames = new ArrayList<>();
        var pref = equation.getSqliteStorageBean().preference();
        // Missing preferences count as enabled; stories are stored as disabled, so that flag is
        // the inverse of the preference.
        frames.add(Frame.newBuilder().setAccount(Backup.AccountData.newBuilder().setAccountSettings(
                Backup.AccountData.AccountSettings.newBuilder()
                        .setReadReceipts(pref.getBoolean("preference.read_receipts", true))
                        .setTypingIndicators(pref.getBoolean("preference.typing_indicators", true))
                        .setStoriesDisabled(!pref.getBoolean("preference.stories_enabled", true)))).build());
        // Maps each exported recipient key to its frame id; add() assigns ids 1, 2, 3 in call
        // order.
        Map<RecipientKey, Long> ids = new HashMap<>();
        UserRecord self = equation.getAccount().getUser();
        // Self is added first so it gets id 1, which addChatItems uses as the author of outgoing
        // messages.
        add(frames, ids, self.recipient().key(), Backup.Recipient.newBuilder().setSelf(Backup.Self.getDefaultInstance()));
        for (UserRecord user : equation.getAllUsers()) {
            if (!user.key().equals(self.key())) {
                var c = Backup.Contact.newBuilder().setBlocked(user.recipient().blocked());
                Optional.ofNullable(user.aci()).ifPresent(id -> c.setAci(raw(id.getRawUUID())));
                Optional.ofNullable(user.pni()).ifPresent(id -> c.setPni(raw(id.getRawUUID())));
                // The stored number is parsed as a plain long after dropping "+": "+4912345"
                // becomes 4912345.
                Optional.ofNullable(user.e164()).ifPresent(e -> c.setE164(Long.parseLong(e.replace("+", ""))));
                // A known profile key also turns on profile sharing.
                Optional.ofNullable(user.profileKey()).ifPresent(k -> c.setProfileKey(ByteString.copyFrom(k)).setProfileSharing(true));
                Optional.ofNullable(user.profileGivenName()).ifPresent(c::setProfileGivenName);
                Optional.ofNullable(user.profileFamilyName()).ifPresent(c::setProfileFamilyName);
                Optional.ofNullable(user.username()).ifPresent(c::setUsername);
                add(frames, ids, user.recipient().key(), Backup.Recipient.newBuilder().setContact(c));
            }
        }
        for (var group : equation.getAllGroups()) {
            // A negative revision is clamped to 0.
            var snapshot = Backup.Group.GroupSnapshot.newBuilder().setVersion(Math.max(0, group.revision()));
            Optional.ofNullable(group.title()).ifPresent(t -> snapshot.setTitle(Backup.Group.GroupAttributeBlob.newBuilder().setTitle(t)));
            Optional.ofNullable(group.description()).ifPresent(d -> snapshot.setDescription(Backup.Group.GroupAttributeBlob.newBuilder().setDescriptionText(d)));
            // Every member is exported with the DEFAULT role, identified by its raw UUID bytes.
            group.members().forEach(m -> snapshot.addMembers(Backup.Group.Member.newBuilder().setUserId(raw(m.getRawUUID()))
                    .setRole(Backup.Group.Member.Role.DEFAULT)));
            add(frames, ids, group.recipient().key(), Backup.Recipient.newBuilder().setGroup(Backup.Group.newBuilder()
                    .setMasterKey(ByteString.copyFrom(group.masterKeyBytes())).setWhitelisted(true).setSnapshot(snapshot)));
        }
        status.update("Exported " + ids.size() + " recipients");
        long chatId = 0;
        for (var channel : equation.getAllChannels()) {
            // Channels whose recipient got no id are skipped and use up no chat id, so chat ids
            // stay consecutive from 1.
            Long recipientId = ids.get(channel.recipient().key());
            if (recipientId != null) {
                frames.add(Frame.newBuilder().setChat(Backup.Chat.newBuilder().setId(++chatId).setRecipientId(recipientId)).build());
                addChatItems(frames, chatId, recipientId, channel.recipient().key(), ids, self);
            }
        }
        status.update("Exported " + chatId + " chats");
        return frames;
    }

    private void addChatItems(List<Frame> frames, long chatId, long recipientId, RecipientKey channel,
            Map<RecipientKey, Long> ids, UserRecord self) {
        SqliteStorageBean bean = equation.getSqliteStorageBean();
        // The list is copied before sorting so the returned list is not reordered; items go out
        // oldest first by sent time.
        List<MessageRecord> messages = new ArrayList<>(equation.getMessagesForRecipientKey(channel));
        messages.sort(Comparator.comparingLong(MessageRecord::dateSent));
        for (MessageRecord message : messages) {
            // A message with no sender or sent by self is outgoing and gets author id 1; an
            // incoming message from a user with no id gets null.
            boolean outgoing = message.sender() == null || message.sender().key().equals(self.key());
            Long authorId = outgoing ? Long.valueOf(1) : ids.get(message.sender().recipient().key());
            // Info messages, remote-deleted messages, messages without a body and messages whose
            // author has no id produce no chat item.
            if (message.infoMessage() != null || message.remoteDeleted() || message.body() == null || authorId == null) {
                continue;
            }
            var standard = Backup.StandardMessage.newBuilder().setText(text(message.body(), message.bodyRanges()));
            for (var reaction : bean.getReactionData().findByMessageKey(message.key())) {
                // Reactions whose author was not exported are dropped.
                Optional.ofNullable(ids.get(reaction.author())).ifPresent(author -> standard.addReactions(Backup.Reaction.newBuilder()
                        .setEmoji(reaction.emoji()).setAuthorId(author).setSentTimestamp(reaction.dateSent())));
            }
            var quote = bean.getQuoteData().findByMessageKey(message.key());
            if (quote != null) {
                var q = Backup.Quote.newBuilder().setText(text(quote.text(), null));
                var quoted = quote.quotedMessageKey() == null ? null : bean.getMessageData().findByKey(quote.quotedMessageKey());
                if (quoted != null) {
                    Long author = ids.get(equation.getUserService().getUserByUserKey(quoted.senderKey()).recipient().key());
                    // An unknown quote author is written as id 0; a quote whose target message
                    // can't be found keeps only its text.
                    q.setTargetSentTimestamp(quoted.dateSent()).setAuthorId(author == null ? 0 : author);
                }
                standard.setQuote(q);
            }
            for (var attachment : bean.getAttachmentData().findByMessageKey(message.key())) {
                standard.addAttachments(Backup.MessageAttachment.newBuilder().setPointer(filePointer(attachment.pointer())));
            }
            var item = Backup.ChatItem.newBuilder().setChatId(chatId).setAuthorId(authorId)
                    .setDateSent(message.dateSent()).setStandardMessage(standard);
            if (outgoing) {
                var sent = Backup.SendStatus.newBuilder().setRecipientId(recipientId).setTimestamp(message.dateSent());
                // Only delivered, read or viewed messages get a send status, addressed to the
                // chat's recipient; any other receipt type leaves the outgoing details empty.
                switch (message.receiptType()) {
                    case DELIVERY -> sent.setDelivered(Backup.SendStatus.Delivered.getDefaultInstance());
                    case READ -> sent.setRead(Backup.SendStatus.Read.getDefaultInstance());
                    case VIEWED -> sent.setViewed(Backup.SendStatus.Viewed.getDefaultInstance());
                    default -> sent = null;
                }
                var details = Backup.ChatItem.OutgoingMessageDetails.newBuilder();
                item.setOutgoing(sent == null ? details : details.addSendStatus(sent));
            }
            frames.add(Frame.newBuilder().setChatItem(item).build());
        }
    }

    /** Adds the recipient frame with the next id, which is mapped to the key. */
    private static void add(List<Frame> frames, Map<RecipientKey, Long> ids, RecipientKey key, Backup.Recipient.Builder r) {
        // The id is the map size plus one taken before insertion, so after the put ids.size()
        // equals it: with 3 entries the new recipient gets 4.
        ids.put(key, ids.size() + 1L);
        frames.add(Frame.newBuilder().setRecipient(r.setId(ids.size())).build());
    }

    private static Backup.Text text(String body, List<BodyRange> ranges) {
        // A null body is exported as empty text and null ranges as none.
        var text = Backup.Text.newBuilder().setBody(body == null ? "" : body);
        for (BodyRange range : ranges == null ? List.<BodyRange>of() : ranges) {
            var r = Backup.BodyRange.newBuilder().setStart(range.start()).setLength(range.length());
            if (range.isMention()) {
                // A mention with an empty ACI gets empty bytes; otherwise the text is parsed as a
                // UUID and stored raw.
                r.setMentionAci(range.mentionAci().isEmpty() ? ByteString.EMPTY : raw(UUID.fromString(range.mentionAci())));
            } else {
                // The style is written by its ordinal, so the order of the local style enum
                // decides the numbers in the backup.
                r.setStyleValue(range.style().ordinal());
            }
            text.addBodyRanges(r);
        }
        return text.build();
    }

    private static Backup.FilePointer filePointer(SignalServiceProtos.AttachmentPointer p) {
        // Copies the locator fields, including the cdn number, with content type and file name
        // only when set.
        var fp = Backup.FilePointer.newBuilder().setAttachmentLocator(Backup.FilePointer.AttachmentLocator.newBuilder()
                .setCdnKey(p.getCdnKey()).setCdnNumber(p.getCdnNumber()).setUploadTimestamp(p.getUploadTimestamp())
                .setKey(p.getKey()).setDigest(p.getDigest()).setSize(p.getSize()));
        if (p.hasContentType()) {
            fp.setContentType(p.getContentType());
        }
        if (p.hasFileName()) {
            fp.setFileName(p.getFileName());
        }
        return fp.build();
    }

    /** The 16 raw bytes of a UUID. */
    private static ByteString raw(UUID uuid) {
        return ByteString.copyFrom(new ServiceId.Aci(uuid).toServiceIdBinary());
    }
}
