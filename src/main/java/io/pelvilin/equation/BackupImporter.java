/*
 * Imports a message backup into local SQLite storage. The encrypted path checks a 32-byte
 * HMAC-SHA256 trailer, decrypts the rest with AES-CBC using a leading 16-byte IV, gunzips it and
 * reads varint-length-prefixed protobuf frames. The plain path reads delimited frames from an
 * uncompressed file. Every frame goes through parseFrame, which writes account settings to
 * preferences, recipients to users and groups, and standard chat items to messages with their
 * reactions, quotes, attachments and receipt status. Recipient and chat frames fill maps from
 * backup ids to local keys and row ids that later chat items read, so frames must arrive as
 * recipients, then chats, then items, and setEquation must be called first.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.attachment.AttachmentKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.group.GroupKey;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.keyvalue.PreferenceStorage;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InsertInternalMessageRequest;
import io.pelvilin.clientdata.message.InternalMessageKey;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.quote.InsertInternalQuoteRequest;
import io.pelvilin.clientdata.quote.QuoteRecord;
import io.pelvilin.clientdata.reaction.CreateInternalReactionRequest;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.attachment.AttachmentPointerUtil;
import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.user.UserRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.signal.libsignal.messagebackup.BackupKey;
import org.signal.libsignal.messagebackup.MessageBackupKey;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.signal.storageservice.protos.groups.local.DecryptedMember;
import org.thoughtcrime.securesms.backup.v2.proto.Backup;
import org.whispersystems.signalservice.api.InvalidMessageStructureException;
import org.whispersystems.signalservice.internal.SignalServiceProtos;
import org.whispersystems.signalservice.internal.storage.GroupV2Record;

/**
 * One instance holds the id maps of one import. They are never cleared, so ids from an earlier
 * import on the same instance stay visible to a later one.
 */
public class BackupImporter {

    private static final Logger LOG = Logger.getLogger(BackupImporter.class.getName());

    /**
     * Every write goes through this bean, and importBackup(InputStream, long) toggles autocommit
     * on its shared connection.
     */
    private final SqliteStorageBean bean;

    /**
     * Derives the backup keys from the raw backup key bytes and the account ACI. Only an importer
     * built this way has the HMAC and AES keys that importBackup(Path) reads.
     */
    public BackupImporter(SqliteStorageBean bean, byte[] ephemeral, ServiceId.Aci aci) {
        this.bean = bean;
        try {
            // Key bytes that BackupKey rejects raise InvalidInputException, which is logged and
            // rethrown as IllegalArgumentException, so construction fails rather than leaving mbk
            // unset.
            BackupKey backupKey = new BackupKey(ephemeral);
            this.mbk = new MessageBackupKey(backupKey, backupKey.deriveBackupId(aci));
        } catch (InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException("Invalid input in ephemeral", ex);
        }

    }

    /**
     * Leaves mbk unset. importBackup(InputStream) and importPlainDataBackup read no keys, whereas
     * importBackup(Path) reads mbk.
     */
    public BackupImporter(SqliteStorageBean bean) {
        this.bean = bean;
    }

    /**
     * The manager supplies the user service and profile retrieval used while parsing recipients
     * and chat items, so it must be set before any such frame is parsed.
     */
    public void setEquation(EquationManager equationManager) {
        this.equation = equationManager;
    }

    /**
     * Optional progress sink. Every call to it is guarded by a null check, so leaving it unset
     * only silences progress messages.
     */
    public void setUpdates(Consumer<String> updates) {
        this.updates = updates;
    }

    /**
     * Reads the file as a 16-byte IV, then AES-CBC ciphertext of gzip data, then a 32-byte HMAC
     * over everything before it. The MAC is checked over a temporary copy without the trailer
     * before anything is decrypted. The copy is deleted after a MAC mismatch, and after decryption
     * whether it succeeds or fails.
     */
    public void importBackup(Path backupPath) throws IOException {
        File backupFile = backupPath.toFile();
        long length = backupFile.length();
        LOG.info("BackupLength = " + length);
        try (RandomAccessFile raf = new RandomAccessFile(backupFile, "r")) {
            // The last 32 bytes are the stored MAC, one HMAC-SHA256 output long.
            raf.seek(backupFile.length() - 32); // go 32 positions from eof
            byte[] mac = new byte[32];
            raf.read(mac);
            // The MAC covers everything except the trailer, IV included, so it is computed over
            // this trimmed copy rather than over the original file.
            File dataFile = copyFileWithoutMac(backupFile);
            try {
                // HMAC-SHA256 keyed with the backup HMAC key over the whole trimmed copy.
                // Arrays.equals then compares it with the stored trailer.
                byte[] calcmac = getMacFromFile(dataFile, mbk.getHmacKey());
                if (!Arrays.equals(mac, calcmac)) {
                    LOG.severe("Wrong mac for backupfile");
                    dataFile.delete();
                    throw new IllegalArgumentException("Cannot process this backupfile at " + backupPath);
                } else {
                    LOG.info("Backup file has expected MAC");
                }
            } catch (NoSuchAlgorithmException | InvalidKeyException ex) {
                LOG.log(Level.SEVERE, null, ex);
                throw new IllegalArgumentException("Wrong datafile or keys", ex);
            }
            // Decryption streams from the trimmed copy, so the MAC trailer never reaches the
            // cipher. getCipherInputStream consumes the IV, and GZIPInputStream inflates the
            // plaintext.
            try (InputStream cis = getCipherInputStream(dataFile, mbk.getAesKey());
                    GZIPInputStream gis = new GZIPInputStream(cis)) {
                // The decompressed size is unknown, so twice the file length is the estimate that
                // progress is measured against. For a 50 MB file, the first message fires once
                // about 10 MB of frames has been read.
                importBackup(gis, 2 * length);
            } catch (NoSuchPaddingException | InvalidAlgorithmParameterException ex) {
                LOG.log(Level.SEVERE, null, ex);
                throw new IOException("Error creating cipherInputStream", ex);
            } finally {
                dataFile.delete();
            }
        }
    }

    /**
     * A size of -1 makes every coverage ratio negative, so raw streams send no percentage progress
     * messages.
     */
    public void importBackup(InputStream is) throws IOException {
        importBackup(is, -1);
    }

    /**
     * Reads one BackupInfo block, then frames until readVarInt32 returns -1 at end of stream. All
     * writes run with autocommit off and are committed every framesPerTransaction frames and once
     * at the end. A frame that fails stops the import with an IOException, after the frames
     * before it are committed.
     */
    public void importBackup(InputStream is, long origSize) throws IOException {
        // Lengths are protobuf base-128 varints, and the first one prefixes the BackupInfo header
        // rather than a frame. An empty stream yields -1 here, and readChunk then throws
        // IllegalArgumentException outside the try below, so it escapes directly.
        int size = readVarInt32(is);
        byte[] infoBlock = readChunk(is, size);
        // Each length prefix is counted as 4 bytes whatever its varint width, so totalRead
        // estimates the bytes consumed rather than counting them exactly.
        long totalRead = 4 + size;
        // Coverage fraction that triggers the next progress message.
        double coveredThreshold = 0.1;
        Backup.BackupInfo backupInfo = Backup.BackupInfo.parseFrom(infoBlock);
        LOG.info("BackupInfo: " + backupInfo + " with version = " + backupInfo.getVersion() + " and backuptime = " + backupInfo.getBackupTimeMs());

        boolean go = true;
        Exception failure = null;
        int framesProcessedInTransaction = 0;
        // With 2500 frames, commits happen after frames 1000 and 2000, and the last 500 are
        // committed after the loop.
        int framesPerTransaction = 1000;
        if (updates != null) {
            updates.accept("Received backupfile, start parsing now");
        }
        try {
            // Autocommit off batches inserts into transactions. It is turned back on after the
            // final commit whatever the outcome.
            bean.getConnection().setAutoCommit(false);
            while (go) {
                // A length of -1 means a clean end of stream. A length of 0 makes readChunk throw,
                // which the outer catch turns into the IOException thrown at the end.
                if ((size = readVarInt32(is)) >= 0) {
                    // A chunk cut short by end of stream comes back as an empty array. That parses
                    // to a frame with no fields set, so parseFrame does nothing, and the next
                    // length read returns -1 and ends the loop.
                    Backup.Frame frame = Backup.Frame.parseFrom(readChunk(is, size));
                    parseFrame(frame);
                    totalRead = totalRead + 4 + size;
                    LOG.info("Process frame with size = " + size + ", available = " + is.available() + " totalRead = " + totalRead);
                    // Fraction of the estimated size read so far. With origSize -1 it is negative
                    // and never passes the threshold.
                    double covered = (double) totalRead / (double) origSize;
                    if (covered > coveredThreshold) {
                        if (updates != null) {
                            updates.accept("Done ca " + (int) (covered * 100) + "% (" + nMessageFrames + " message frames)");
                        }
                        // The threshold rises one step per frame only. A single frame that jumps
                        // from 5% to 35% sends "Done ca 35%", and the following frames each send a
                        // message until the threshold catches up.
                        coveredThreshold += 0.1;
                    }
                    // A failed batch commit is only printed, and the loop keeps going.
                    if (++framesProcessedInTransaction >= framesPerTransaction) {
                        // Let's commit
                        framesProcessedInTransaction = 0;
                        try {
                            bean.getConnection().commit();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    go = false;
                }
            }
        } catch (Exception e) {
            LOG.info("Got exception: " + e);
            e.printStackTrace();
            failure = e;
        }
        // Runs after both a clean end and a failed frame, so frames already parsed are committed
        // rather than rolled back.
        try {
            LOG.info("Update last-read time for all channels");
            // Sets last-read on every channel in storage to now, inside the same transaction as
            // the last batch of frames.
            updateChannelsLastRead(System.currentTimeMillis());

            LOG.info("Commit transaction");
            bean.getConnection().commit();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            bean.getConnection().setAutoCommit(true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The failure is rethrown only after the commit and the autocommit reset, so any exception
        // from the frame loop reaches the caller as an IOException.
        if (failure != null) {
            throw new IOException("Backup import stopped", failure);
        }
        LOG.info("Backup imported.");
    }

    /**
     * Reads an unencrypted, uncompressed stream of delimited Frames, with no BackupInfo header and
     * no transaction batching. It returns false when parsing fails partway.
     */
    public boolean importPlainDataBackup(Path path) {
        LOG.info("START IMPORT from " + path);
        try {
            // Lists every channel for logging only. A failure here is logged and the import goes
            // on.
            List<ChannelRecord> allChannels = bean.getChannelData().findAll();
            LOG.info("all channels = " + allChannels);
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }

        File file = path.toFile();
        try (FileInputStream fis = new FileInputStream(file)) {
            LOG.info("Created fis to " + file + ", and available = " + fis.available());
            // For a regular file, available() reports the bytes left, so the loop stops at end of
            // file. parseDelimitedFrom reads each frame's own varint length prefix.
            while (fis.available() > 0) {
                Backup.Frame frame = Backup.Frame.parseDelimitedFrom(fis);
                LOG.finest("Got frame: " + frame);
                parseFrame(frame);
            }
            // Only reached when every frame parsed. Any Throwable, including errors from
            // parseFrame, returns false and skips this step.
            updateChannelsLastRead(System.currentTimeMillis());

        } catch (Throwable ex) {
            LOG.log(Level.SEVERE, null, ex);
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Fields are checked independently in a fixed order: account, recipient, chat, then chat item.
     * A frame with none set, such as one parsed from an empty chunk, does nothing.
     */
    public void parseFrame(Backup.Frame frame) {
        if (frame.hasAccount()) {
            parseAccount(frame.getAccount());
        }
        if (frame.hasRecipient()) {
            parseRecipient(frame.getRecipient());
        }
        if (frame.hasChat()) {
            parseChat(frame.getChat());
        }
        if (frame.hasChatItem()) {
            parseChatItem(frame.getChatItem());
        }
    }

    /**
     * Only these three settings are imported, and the rest of the account data in the frame is
     * ignored.
     */
    private void parseAccount(Backup.AccountData backup) {
        Backup.AccountData.AccountSettings backupSettings = backup.getAccountSettings();
        PreferenceStorage preference = bean.preference();
        preference.putBoolean("preference.read_receipts", backupSettings.getReadReceipts());
        // The backup stores stories as disabled, so the value is negated to get the enabled flag.
        preference.putBoolean("preference.stories_enabled", !backupSettings.getStoriesDisabled());
        preference.putBoolean("preference.typing_indicators", backupSettings.getTypingIndicators());
    }

    /**
     * The checks are independent, so one recipient could pass through more than one parser, each
     * writing map entries for the same id.
     */
    private void parseRecipient(Backup.Recipient recipient) {
        if (recipient.hasContact()) {
            parseContact(recipient);
        }
        if (recipient.hasSelf()) {
            parseSelf(recipient);
        }
        if (recipient.hasGroup()) {
            parseGroup(recipient);
        }
        if (recipient.hasReleaseNotes()) {
            parseReleaseNotes(recipient);
        }
    }

    /**
     * Stores the contact through the user service and maps its backup id twice. One map holds the
     * recipient key used to find chats and authors. The other holds the recipient row id used for
     * message, reaction and receipt rows.
     */
    public void parseContact(Backup.Recipient recipient) {
        long id = recipient.getId();
        LOG.info("Parse contact for recipient " + recipient.getId());
        Backup.Contact contact = recipient.getContact();
        LOG.finest("Parsed contact " + contact);
        UserRecord user = equation.getUserService().storeContactFromBackup(contact);
        idRecipientMap.put(id, user.recipient().key());
        try {
            // If the row id lookup fails, only the key mapping exists for this backup id.
            int recipientId = bean.getRecipientData().getIdByKey(user.recipient().key());
            idRecipientIdMap.put(id, recipientId);
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        // Profiles are fetched only for contacts with an ACI. A contact without one is still
        // mapped.
        if (equation != null && user.aci() != null) {
            equation.retrieveAndStoreProfile(user.aci(), user.profileKey());
        }
    }

    /**
     * Maps the backup's self recipient to the local account, creating the account ACI and user
     * when storage has none, so messages the account sent resolve to a local author.
     */
    private void parseSelf(Backup.Recipient recipient) {
        UserRecord self;
        ServiceId.Aci me = bean.account().getAci();
        // A missing own ACI is replaced by a random one and saved on the account, so the lookup by
        // ACI below and later ones use it.
        if (me == null) {
            LOG.warning("We don't have an own ACI yet. Creating one.");
            UUID uuid = UUID.randomUUID();
            me = new ServiceId.Aci(uuid);
            bean.account().setAci(me);
        }
        // An existing user for the ACI is reused, so a repeated import maps to the same local self
        // user.
        UserKey selfKey = bean.getUserData().getByAci(me);
        if (selfKey == null) {
            LOG.warning("We don't have an own user yet. Creating one.");
            self = equation.getUserService().storeAccountFromAci(me);
        } else {
            self = equation.getUserService().getUserByUserKey(selfKey);
        }
        idRecipientMap.put(recipient.getId(), self.recipient().key());
        try {
            int recipientId = bean.getRecipientData().getIdByKey(self.recipient().key());
            idRecipientIdMap.put(recipient.getId(), recipientId);
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        if (equation != null && self.aci() != null) {
            equation.retrieveAndStoreProfile(self.aci(), self.profileKey());
        }
    }

    /**
     * Rebuilds the group's title, description and members as a DecryptedGroup and stores it under
     * the master key. Only a group not yet in storage is created and mapped. An invalid master key
     * or an existing group leaves this backup id unmapped, so parseChat skips chats for it.
     */
    private void parseGroup(Backup.Recipient recipient) {
        long id = recipient.getId();
        Backup.Group bGroup = recipient.getGroup();
        GroupV2Record.newBuilder()
                .setMasterKey(bGroup.getMasterKey())
                .setWhitelisted(bGroup.getWhitelisted())
                .setArchived(false)
                .setHideStory(bGroup.getHideStory())
                .setStorySendModeValue(bGroup.getStorySendModeValue());
        // Only fields present in the snapshot are copied. A missing title or description stays
        // unset on the builder.
        Backup.Group.GroupSnapshot snapshot = bGroup.getSnapshot();
        DecryptedGroup.Builder dBuilder = DecryptedGroup.newBuilder();
        if (snapshot.hasTitle()) {
            dBuilder.setTitle(snapshot.getTitle().getTitle());
        }
        if (snapshot.hasDescription()) {
            dBuilder.setDescription(snapshot.getDescription().getDescriptionText());
        }
        List<Backup.Group.Member> membersList = snapshot.getMembersList();
        List<DecryptedMember> dMembersList = new ArrayList<>();
        for (Backup.Group.Member member : membersList) {
            // Each member keeps only its ACI bytes, its role value, and its joined-at version,
            // which goes into the joined-at-revision field.
            DecryptedMember dMember = DecryptedMember.newBuilder()
                    .setAciBytes(member.getUserId())
                    .setRoleValue(member.getRoleValue())
                    .setJoinedAtRevision(member.getJoinedAtVersion())
                    .build();
            dMembersList.add(dMember);
        }
        LOG.info("Imported members = " + dMembersList);
        dBuilder.addAllMembers(dMembersList);
        GroupMasterKey masterKey = null;
        // The master key is validated before any storage lookup, so an invalid one returns with
        // nothing written.
        try {
            masterKey = new GroupMasterKey(bGroup.getMasterKey().toByteArray());
        } catch (InvalidInputException ex) {
            LOG.log(Level.SEVERE, "Can't create a valid masterkey, ignore this group", ex);
            Thread.dumpStack();
            return;
        }
        Optional<GroupRecord> group = bean.getGroupData().getGroupByMasterKeyBytes(bGroup.getMasterKey().toByteArray());
        if (group.isEmpty()) {
            LOG.info("No group found for masterkey in recipient with id " + id);
            // create stores the group from the backup data. update then applies the rebuilt
            // snapshot under this master key, and findByKey reloads the group to reach its
            // recipient.
            GroupKey groupKey = bean.getGroupData().create(bGroup);
            bean.getGroupData().update(masterKey, dBuilder.build());
            GroupRecord groupRecord = bean.getGroupData().findByKey(groupKey);
            idRecipientMap.put(id, groupRecord.recipient().key());
            try {
                int recipientId = bean.getRecipientData().getIdByKey(groupRecord.recipient().key());
                idRecipientIdMap.put(id, recipientId);
            } catch (SQLException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        } else {
            LOG.warning("We already have a group with this masterkey!");
        }
    }

    /**
     * Release notes are only logged and never mapped, so parseChat skips chats with this
     * recipient.
     */
    private void parseReleaseNotes(Backup.Recipient recipient) {
        LOG.info("Recipient with id " + recipient.getId() + " is releasenotes");
    }

    /**
     * Cleared by the first chat frame. Because recipients come before chats, that moment reports
     * how many recipients were mapped.
     */
    boolean firstChat = true;

    /**
     * Links a chat id to its recipient's key and row id, since chat items refer to chats by this
     * id. A chat whose recipient was never mapped is dropped, and so are all its items.
     */
    private void parseChat(Backup.Chat chat) {
        if (firstChat && updates != null) {
            updates.accept("Done parsing " + idRecipientMap.size() + " recipients");
            firstChat = false;
        }

        long id = chat.getRecipientId();
        RecipientKey recipientKey = idRecipientMap.get(id);
        if (recipientKey == null) {
            LOG.warning("Can't find recipient for chat " + chat);
            return;
        }
        chatIdRecipientKeyMap.put(chat.getId(), recipientKey);
        chatIdRecipientIdMap.put(chat.getId(), idRecipientIdMap.get(id));
    }

    /**
     * Imports one standard message with its reactions, quote, attachments and outgoing receipt
     * status. The channel, author key and author user must all resolve, or the item is skipped
     * with a warning. Other item kinds are skipped after these checks and are not counted.
     */
    private void parseChatItem(Backup.ChatItem chatItem) {
        long chatId = chatItem.getChatId();
        RecipientKey channelRecipientKey = chatIdRecipientKeyMap.get(chatId);
        if (channelRecipientKey == null) {
            LOG.warning("Can't find a channel for chatitem");
            return;
        }

        long authorId = chatItem.getAuthorId();
        RecipientKey authorRecipientKey = idRecipientMap.get(authorId);
        if (authorRecipientKey == null) {
            LOG.warning("Can't find author recipient for chatitem");
            return;
        }

        UserRecord author = equation.getUserService().getUserByRecipientKey(authorRecipientKey);
        if (author == null) {
            LOG.warning("Can't find author user for chatitem");
            return;
        }

        int authorRecipientId = idRecipientIdMap.get(authorId);
        int channelRecipientId = chatIdRecipientIdMap.get(chatId);

        // Only standard messages are imported
        if (!chatItem.hasStandardMessage()) {
            return;
        }
        Backup.StandardMessage standardMessage = chatItem.getStandardMessage();
        InsertInternalMessageRequest messageRequest = new InsertInternalMessageRequest();
        messageRequest.setContent(standardMessage.getText().getBody());
        messageRequest.setBodyRanges(createBodyRanges(standardMessage.getText().getBodyRangesList()));
        messageRequest.setSenderRecipientId(authorRecipientId);
        // The receiver is the chat's recipient, whether that is a contact, self or a group.
        messageRequest.setReceiverRecipientId(channelRecipientId);
        messageRequest.setTimestamp(chatItem.getDateSent());
        InternalMessageKey messageKey = bean.getMessageData().insertMessageInternal(messageRequest);
        // The key joins the backup author id and the sent time, so author 7 at time 1234 gives
        // "7_1234". Quotes look it up to find a local message id. A later item with the same
        // author and time replaces the entry.
        authorIdAndTimestampToMessageId.put(authorId + "_" + chatItem.getDateSent(), messageKey.messageId());

        // Reaction
        for (Backup.Reaction reaction : standardMessage.getReactionsList()) {
            long reactionAuthorId = reaction.getAuthorId();
            int reactionAuthorRecipientId = idRecipientIdMap.get(reactionAuthorId);
            // Each reaction is stored against the message just inserted, with its author's row id,
            // sent time and emoji.
            bean.getReactionData().addReactionInternal(
                    CreateInternalReactionRequest.newBuilder()
                            .messageId(messageKey.messageId())
                            .authorRecipientId(reactionAuthorRecipientId)
                            .dateSent(reaction.getSentTimestamp())
                            .emoji(reaction.getEmoji())
                            .build()
            );
        }

        // The quote is stored whether or not its target is found. originalMessageId stays null
        // when the quote has no target time or the target was not imported earlier.
        if (standardMessage.hasQuote()) {
            Integer originalMessageId = null;
            Backup.Quote quote = standardMessage.getQuote();
            if (quote.hasTargetSentTimestamp()) {
                long origAuthorId = quote.getAuthorId();
                long origTimestamp = quote.getTargetSentTimestamp();
                // The map only holds standard messages imported earlier in this run, so a quote of
                // a later item or of another item kind resolves to null.
                originalMessageId = authorIdAndTimestampToMessageId.get(origAuthorId + "_" + origTimestamp);
                if (originalMessageId != null) {
                    LOG.info("Got original message: " + originalMessageId);
                } else {
                    LOG.info("quote has a reference to message but that doesn't exist (anymore)");
                }
            } else {
                LOG.info("quote has no reference to message");
            }
            InsertInternalQuoteRequest request = new InsertInternalQuoteRequest();
            request.setMessageId(messageKey.messageId());
            request.setQuotedMessageId(originalMessageId);
            // Only the quote's text body is kept. Mentions are not carried, and every quote is
            // stored as NORMAL.
            request.setBody(quote.getText().getBody());
            request.setMentions(null);
            request.setType(QuoteRecord.Type.NORMAL);
            bean.getQuoteData().addQuoteInternal(request);
        }

        // Each attachment is handled on its own. A pointer failing with
        // InvalidMessageStructureException is logged and skipped, and the message's other
        // attachments still go in.
        if (standardMessage.getAttachmentsCount() > 0) {
            for (Backup.MessageAttachment att : standardMessage.getAttachmentsList()) {
                try {
                    SignalServiceAttachmentPointer ssap = AttachmentPointerUtil.createSignalAttachmentPointer(att);
                    SignalServiceProtos.AttachmentPointer ap = ssap.toAttachmentPointerBuilder().build();

                    // Imported attachment files go under an "imported" folder inside the
                    // attachment directory.
                    Path destinationDir = equation.SIGNAL_FX_ATTACHMENT_DIR.resolve("imported");
                    Attachment attachment = AttachmentUtil.createAttachmentFromPointer(ssap, destinationDir);
                    // The row is tied to the message just inserted and records the path returned
                    // by createAttachmentFromPointer.
                    bean.getAttachmentData().addAttachmentInternal(messageKey.messageId(), ap, attachment.getPath().toString(), -1);
                } catch (InvalidMessageStructureException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                } 
            }
        }

        // Only one entry of the send status list is used, even when the list has several.
        if (chatItem.hasOutgoing()) {
            Backup.ChatItem.OutgoingMessageDetails outgoingDetails = chatItem.getOutgoing();
            outgoingDetails.getSendStatusList().stream().findAny()
                    .ifPresent(ss -> {
                        // The checks run in order and the last one set wins. A status with both
                        // delivered and read set becomes READ, and one with none stays UNKNOWN.
                        ReceiptType ourStatus = ReceiptType.UNKNOWN;
                        if (ss.hasDelivered()) {
                            ourStatus = ReceiptType.DELIVERY;
                        }
                        if (ss.hasRead()) {
                            ourStatus = ReceiptType.READ;
                        }
                        if (ss.hasViewed()) {
                            ourStatus = ReceiptType.VIEWED;
                        }
                        bean.getMessageData().updateReceiptStatusInternal(messageKey.messageId(), ourStatus, ss.getTimestamp());
                    });
        }

        // Counts only items that passed every skip and were inserted. The progress messages report
        // this count.
        nMessageFrames++;

    }

    /**
     * Sets last-read on every channel in storage, not only those touched by the import. A query
     * failure is logged and swallowed, so callers can't tell it failed.
     */
    public void updateChannelsLastRead(long time) {
        try {
            List<ChannelRecord> channels = bean.getChannelData().findAll();
            for (ChannelRecord channel : channels) {
                bean.getChannelData().updateLastRead(channel.key(), time);
            }
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Keeps the order of the backup's ranges and returns an unmodifiable list.
     */
    private List<BodyRange> createBodyRanges(List<Backup.BodyRange> ranges) {
        return ranges.stream().map(this::createBodyRange).toList();
    }

    /**
     * A range with a style becomes a style range. Any other range becomes a mention, and start and
     * length are copied unchanged in both cases.
     */
    private BodyRange createBodyRange(Backup.BodyRange range) {
        if (range.hasStyle()) {
            return BodyRange.fromStyleId(range.getStyleValue(), range.getStart(), range.getLength());
        } else {
            ServiceId.Aci aci = null;
            byte[] aciBytes = range.getMentionAci().toByteArray();
            try {
                // Only a 16-byte value is parsed as an ACI. Any other length, including empty,
                // leaves aci null.
                if ((aciBytes != null) && aciBytes.length == 16) { // ACI
                    aci = ServiceId.Aci.parseFromBinary(aciBytes);
                }
            } catch (ServiceId.InvalidServiceIdException ex) {
                LOG.info("Could nto parse aci, bytes = " + Arrays.toString(aciBytes));
                LOG.log(Level.SEVERE, null, ex);
            }
            // When no ACI could be read, the mention still keeps its position, with an empty
            // service-id string.
            return BodyRange.fromMentionAci(aci == null ? "" : aci.toServiceIdString(), range.getStart(), range.getLength());
        }
    }

    /**
     * Reads exactly size bytes, looping because read may return fewer than asked. A size below 1
     * throws IllegalArgumentException, and a stream that ends early gives an empty array instead
     * of a partial block.
     */
    private byte[] readChunk(InputStream is, int size) throws IOException {
        if (size < 1) {
            throw new IllegalArgumentException("No point in reading 0 bytes");
        }
        byte[] block = new byte[size];
        int offset = 0;
        int len = size;
        // Each read fills from offset with the len bytes still missing. For size 100 with reads of
        // 60 then 40, offset goes to 60 and len to 40, then offset reaches 100 and the loop ends.
        int read = is.read(block, offset, len);
        offset += read;
        while (read != -1 && offset < size) {
            len -= read;
            read = is.read(block, offset, len);
            offset += read;
        }
        if (offset < size) {
            LOG.info("Not enough bytes on is. Needed " + size + " but got " + offset);
            return new byte[0];
        } else {
            return block;
        }
    }

    /**
     * Decodes an unsigned little-endian base-128 varint. Each byte adds its low 7 bits at the next
     * 7-bit position while its high bit is set, so bytes 0xAC 0x02 give 44 + (2 << 7) = 300. End
     * of stream at any point returns -1, which importBackup reads as the end of the data.
     */
    private static int readVarInt32(InputStream stream) throws IOException {
        int result = 0;
        int shift = 0;

        do {
            int b = stream.read();
            if (b == -1) {
                return -1;
            }

            result |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }

            // At most five bytes are read, at shifts 0, 7, 14, 21 and 28. A fifth byte with its
            // high bit set ends the loop and throws.
            shift += 7;
        } while (shift < 32);

        throw new IllegalArgumentException("VarInt32 is too long");
    }

    /**
     * Writes all but the last 32 bytes of orig into a new temporary file, which the caller owns
     * and deletes. A file shorter than 32 bytes gives an empty copy, because targetSize is
     * negative and the loop never runs.
     */
    static File copyFileWithoutMac(File orig) throws IOException {
        Path targetPath = Files.createTempFile("backup", ".nomac");
        File answer = targetPath.toFile();
        try (
                RandomAccessFile macFile = new RandomAccessFile(orig, "r");
                FileOutputStream newFile = new FileOutputStream(answer);) {

            long origSize = macFile.length();
            long targetSize = origSize - 32;
            macFile.seek(0);
            byte[] buffer = new byte[4096];
            long left = targetSize;
            int read;
            // Each read asks for at most the bytes still wanted, so the trailer is never copied
            // even when it would fit in the buffer.
            while (left > 0 && (read = macFile.read(buffer, 0, (int) (Math.min(buffer.length, left)))) != -1) {
                newFile.write(buffer, 0, read);
                left -= read;
            }
        }
        return answer;
    }

    /**
     * Streams the whole file through HMAC-SHA256 in 4096-byte pieces. The 32-byte result matches
     * the length of the trailer compared in importBackup.
     */
    static byte[] getMacFromFile(File f, byte[] mackey) throws NoSuchAlgorithmException, IOException, InvalidKeyException {
        try ( FileInputStream fis = new FileInputStream(f);) {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mackey, "HmacSHA256"));
            byte[] buff = new byte[4096];
            int read;
            while ((read = fis.read(buff)) != -1) {
                mac.update(buff, 0, read);
            }
            return mac.doFinal();
        }
    }

    /**
     * Reads the first 16 bytes as the CBC IV, so the returned stream starts at the ciphertext.
     * Closing that stream also closes the file stream it wraps. A shorter read only prints a
     * message.
     */
    public static InputStream getCipherInputStream(File encfile, byte[] aes) throws IOException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        FileInputStream is = new FileInputStream(encfile);
        byte[] iv = new byte[16];
        int read = is.read(iv);
        if (read < 16) {
            System.err.println("NOT ENOUGH IV");
        }
        LOG.info("IV = " + Arrays.toString(iv));
        Cipher cipher = createCipherFromKeyMaterial(aes, iv, true);
        return new CipherInputStream(is, cipher);
    }

    /**
     * Builds an AES/CBC/PKCS5Padding cipher in DECRYPT_MODE when decrypt is true, ENCRYPT_MODE
     * otherwise. Any setup failure, such as a wrong key length or an IV that is not 16 bytes, is
     * logged and rethrown as IllegalArgumentException.
     */
    static Cipher createCipherFromKeyMaterial(byte[] aes, byte[] iv, boolean decrypt) throws NoSuchPaddingException, InvalidAlgorithmParameterException {
        try {
            SecretKeySpec spec = new SecretKeySpec(aes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            int mode = decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
            cipher.init(mode, spec, ivSpec);
            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException("Wrong key material, couldn't create cipher", ex);
        }
    }

    /**
     * Backup recipient id to local recipient key. parseContact, parseSelf and parseGroup fill it,
     * and parseChat and parseChatItem read it.
     */
    private final Map<Long, RecipientKey> idRecipientMap = new HashMap<>();
    /**
     * Backup recipient id to local recipient row id, used for message senders and reaction
     * authors.
     */
    private final Map<Long, Integer> idRecipientIdMap = new HashMap<>();
    /**
     * "authorId_dateSent" to the local message id of each imported standard message, used to
     * resolve quotes.
     */
    private final Map<String, Integer> authorIdAndTimestampToMessageId = new HashMap<>();
    /**
     * Backup chat id to its recipient's key. parseChatItem skips items whose chat has no entry.
     */
    private final Map<Long, RecipientKey> chatIdRecipientKeyMap = new HashMap<>();
    /**
     * Backup chat id to the recipient row id, stored as each message's receiver.
     */
    private final Map<Long, Integer> chatIdRecipientIdMap = new HashMap<>();
    private final List<AttachmentKey> attachments = new ArrayList<>();

    /**
     * Set only by the key-taking constructor. It holds the HMAC and AES keys that
     * importBackup(Path) uses.
     */
    private MessageBackupKey mbk;
    private EquationManager equation;
    private Consumer<String> updates;
    /**
     * Standard messages imported so far, as reported in progress messages.
     */
    private long nMessageFrames = 0;
}
