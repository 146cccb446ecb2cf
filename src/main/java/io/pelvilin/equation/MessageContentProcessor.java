/*
 * Handles content that has already been decrypted and split by type. It decides whether a message
 * should be dropped because of blocking or group state, then handles typing notices, delivery and
 * read receipts, and data messages. Data messages can carry group changes, mentions and styles,
 * attachments, remote deletes, timer updates, quotes, reactions, contacts and canvas payloads.
 * Results are written through the storage bean and reported to the messaging client, which comes
 * from the manager and can be replaced through the setter. Within a data message, the message row
 * is inserted first, because the receipt, flag, quote and attachment rows all need its key.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.attachment.AttachmentKey;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptDbRecord;
import io.pelvilin.clientdata.message.ReceiptKey;
import io.pelvilin.clientdata.message.ReceiptProtocol;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.message.StoryType;
import io.pelvilin.clientdata.quote.QuoteKey;
import io.pelvilin.clientdata.quote.QuoteRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.equation.attachment.AttachmentPointerUtil;
import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.AttachmentPointer;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.Account;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.util.SignalServiceProtoUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.storageservice.protos.groups.local.DecryptedGroupChange;
import org.whispersystems.signalservice.api.InvalidMessageStructureException;
import org.whispersystems.signalservice.internal.SignalServiceProtos;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;
import org.whispersystems.signalservice.internal.SignalServiceProtos.GroupContextV2;
import org.whispersystems.signalservice.internal.SignalServiceProtos.ReceiptMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.TypingMessage;

public class MessageContentProcessor {

    private static final Logger LOG = Logger.getLogger(MessageContentProcessor.class.getName());

    private final SqliteStorageBean storageBean;
    private final EquationManager waveManager;
    private final WaveCallManager waveCallManager;
    private final SignalBridge signalBridge;
    private final StoryService storyService;
    /**
     * Taken from the manager at construction and replaceable by setMessagingClient. Most paths
     * here check it for null before reporting.
     */
    private MessagingClient waveClient;
    private boolean enableBackup = false;

    public MessageContentProcessor(SqliteStorageBean storageBean,
            EquationManager waveManager,
            StoryService storyService,
            SignalBridge signalBridge) {
        this.storageBean = storageBean;
        this.waveManager = waveManager;
        this.signalBridge = signalBridge;
        this.storyService = storyService;
        // The call manager and the client are read from the manager only once, so a client the
        // manager swaps later reaches this class only through setMessagingClient.
        this.waveCallManager = waveManager.getWaveCallManager();
        this.waveClient = waveManager.getWaveClient();
    }

    public void setMessagingClient(MessagingClient client) {
        this.waveClient = client;
    }

    /**
     * Returns true when the content should be dropped. For data messages in a known group, text or
     * media is dropped when the group has no members. A blocked sender is dropped unless the
     * message is a group-v2 update. Calls and stories from blocked senders are dropped, as are
     * stories in a blocked group. A typing notice from a sender who is not blocked, and any other
     * content type, falls through to false.
     */
    public boolean shouldIgnore(Content content, RecipientRecord senderRecipient, RecipientRecord channelRecipient) {
        if (content.hasDataMessage()) {
            DataMessage message = content.getDataMessage();

            if (channelRecipient.isGroup() && channelRecipient.blocked()) {
                return true;
            }
            if (channelRecipient.isGroup()) {
                // An unknown group is handled first, because a group we were just added to has no
                // stored members yet and would otherwise look inactive.
                GroupRecord group = storageBean.getGroupData().getGroupByRecipientKey(channelRecipient.key());
                if (group.isUnknown()) {
                    // if we were added, we're notified but the group isn't in our db
                    return senderRecipient.blocked();
                }

                boolean isTextMessage = message.hasBody();
                // Quotes, contacts, stickers, body ranges and previews each count as media even
                // with no attachment, so any of them makes the message a content message.
                boolean isMediaMessage
                        = message.getAttachmentsCount() > 0 || message.hasQuote()
                        || message.getContactCount() > 0
                        || message.hasSticker()
                        || message.getBodyRangesCount() > 0
                        || message.getPreviewCount() > 0;

                // This tests the timer-update bit of the flags as a mask. The timer check in
                // processDataMessage compares the whole flags value for equality instead.
                boolean isExpireMessage = (message.getFlags() & DataMessage.Flags.EXPIRATION_TIMER_UPDATE_VALUE) != 0;
                boolean isGv2Update = SignalServiceProtoUtil.isGroupV2Update(message);

                boolean isContentMessage = (!isGv2Update && !isExpireMessage
                        && (isTextMessage || isMediaMessage));
                // A group with an empty member list is treated as inactive, so plain content sent
                // to it is ignored while group updates still get through.
                boolean isGroupActive = group.members().size() > 0;
                // Example: a blocked sender sends a group-v2 update to a group with three members.
                // isGv2Update is true, so isContentMessage is false and the second clause is
                // false, and the update is kept. The same sender's text message gives true.
                return (isContentMessage && !isGroupActive)
                        || (senderRecipient.blocked() && !isGv2Update);
            } else {
                if (senderRecipient.blocked()) {
                    LOG.info("Will ignore this messge due to senderBlocked");
                }
                return senderRecipient.blocked();
            }
        } else if (content.hasCallMessage()) {
            return senderRecipient.blocked();
        } else if (content.hasTypingMessage()) {
            // A typing notice from a sender who is not blocked leaves this branch and reaches the
            // final false.
            if (senderRecipient.blocked()) {
                return true;
            }
        } else if (content.hasStoryMessage()) {
            if (channelRecipient.isGroup() && channelRecipient.blocked()) {
                return true;
            }
            return senderRecipient.blocked();
        }

        return false;
    }

    /**
     * This asks the manager for its current client instead of using the field. A STARTED action
     * reports started and not stopped; every other action reports stopped.
     */
    public void processTypingMessage(TypingMessage typingMessage,
            RecipientKey senderRecipientKey,
            RecipientKey channelRecipientKey) {

        LOG.info("Process typing message for sender = " + senderRecipientKey + " and channel = " + channelRecipientKey);
        boolean started = typingMessage.getAction() == TypingMessage.Action.STARTED;
        waveManager.getWaveClient().gotTypingAction(senderRecipientKey, channelRecipientKey, started, !started);
    }

    /**
     * Turns a receipt for messages sent from this account into status updates and receipt rows,
     * then forwards the receipt to the client.
     */
    public void processReceiptMessage(
            ReceiptMessage receiptMessage,
            long timestamp,
            RecipientKey senderRecipient) {

        // The protocol type number is shifted up by one to match ReceiptType numbering; a protocol
        // number of 0 looks up ReceiptType 1. The client is sent this shifted number.
        int t = receiptMessage.getType().getNumber() + 1;
        ReceiptType type = ReceiptType.valueOf(t);
        // An empty timestamp list makes this index call throw, so at least one timestamp is
        // expected.
        long origTimestamp = receiptMessage.getTimestamp(0); // only the first timestamp is used to find the channel
        Account account = waveManager.getAccount();
        // The channel is the receiver of our own message with the first timestamp. If that message
        // is not found, the whole receipt is dropped, including any other timestamps in it.
        RecipientKey channelRecipientKey
                = findChannelRecipientBySenderAndTimeStamp(account.getUser(), origTimestamp);
        if (channelRecipientKey == null) {
            return;
        }
        UserRecord userRecord = waveManager.getUserByRecipientKey(senderRecipient);

        // Each timestamp is matched against messages sent by this account. Timestamps with no
        // stored message are skipped without notice.
        for (long target : receiptMessage.getTimestampList()) {
            MessageDbRecord record
                    = storageBean.getMessageData().getByFromRecipientKeyAndDateSent(account.getUser().recipient().key(), target);
            if (record != null) {
                LOG.info("Got record from " + record.senderKey() + ", to = " + record.receiverKey());
                LOG.info("update receiptStatus for " + target + " to " + type);
                // The stored status only moves forward in ReceiptType order, or replaces SENT. A
                // receipt ordered below the current status leaves the status as it is, but a
                // receipt row is still added below.
                if (record.receiptType() == ReceiptType.SENT || type.compareTo(record.receiptType()) > 0) {
                    storageBean.getMessageData().updateReceiptStatus(record.key(), type, timestamp);
                }
                ReceiptDbRecord rdr = new ReceiptDbRecord(
                        new ReceiptKey(),
                        userRecord.key(),
                        record.key(),
                        type,
                        timestamp,
                        ReceiptProtocol.DEFAULT);
                storageBean.getReceiptData().addReceipt(rdr);
            }
        }

        if (waveClient != null) {
            waveClient.gotReceiptMessage(
                    userRecord.key(),
                    channelRecipientKey,
                    t,
                    receiptMessage.getTimestampList(),
                    timestamp);

        }
    }

    /**
     * Delegates with a targetTimestamp of 0.
     */
    public void processDataMessage(Envelope envelope,
            DataMessage dm,
            UserRecord sender,
            RecipientRecord receiver,
            boolean hasPqRatchet) {
        processDataMessage(envelope, dm, sender, receiver, 0, hasPqRatchet);
    }

    /**
     * Builds an insert request from the data message, handling group context, body ranges and
     * attachments. A remote delete is handled and returns before anything is stored. Otherwise a
     * row is inserted when there is content or a timer info message, and quotes, attachments,
     * reactions, contacts and canvas data follow only when the receiver has a channel.
     */
    public void processDataMessage(Envelope envelope,
            DataMessage dm,
            UserRecord sender,
            RecipientRecord receiver,
            long targetTimestamp,
            boolean hasPqRatchet) {
        LOG.info("Process PB datamessage with servertimestamp " + envelope.getServerTimestamp() + " and orig = " + targetTimestamp);
        LOG.finest(" and sender = " + sender + " and receiver = " + receiver + " with key = " + receiver.key());
        // True for messages this account sent from another device. It decides the timer info
        // author, the SENT status, the expiry start and the lastRead update below.
        boolean self = waveManager.getAccount().getUser().key().equals(sender.key());

        // This starts as the sent time of the data message. A delete replaces it with the target's
        // sent time before returning.
        long timestamp = dm.getTimestamp();
        InsertMessageRequest messageRequest = new InsertMessageRequest();
        messageRequest.setSenderKey(sender.key());
        messageRequest.setReceiverKey(receiver.key());

        InfoMessage infoMessage = null;
        String content = null;
        List<AttachmentPointer> attachmentPointers = new LinkedList<>();

        if (dm.hasIsViewOnce() && dm.getIsViewOnce()) {
            messageRequest.setViewOnce(true);
        }

        LOG.info("PBGroup message? " + dm.hasGroupV2());
        if (dm.hasGroupV2()) {
            GroupContextV2 groupV2 = dm.getGroupV2();
            GroupChangeUtil gcu = new GroupChangeUtil(waveManager,
                    waveManager.getUserService(),
                    storageBean,
                    waveClient);
            final int revision = groupV2.getRevision();
            // A revision-0 group message with no body is taken as the creation of a new group and
            // announced.
            if (revision == 0 && !dm.hasBody()) {
                gcu.announceNewGroup(receiver, timestamp);
            }
            byte[] masterKeyBytes = groupV2.getMasterKey().toByteArray();
            GroupMasterKey groupMasterKey = waveManager
                    .getGroupByMasterKey(masterKeyBytes)
                    .map(GroupRecord::getMasterKey)
                    .orElseGet(() -> {
                        try {
                            return new GroupMasterKey(masterKeyBytes);
                        } catch (InvalidInputException ex) {
                            LOG.log(Level.SEVERE, null, ex);
                        }
                        return null;
                    });
            // A failure while loading the group, decrypting the change or applying it is printed
            // and swallowed, so the rest of the message is still processed.
            if (groupV2.hasGroupChange()) {
                try {
                    GroupRecord groupRecord = waveManager.retrieveGroupFromMasterKeyBytes(masterKeyBytes);

                    DecryptedGroupChange change = waveManager.getGroupManager().decryptChange(
                            new GroupMasterKey(masterKeyBytes),
                            groupV2.getGroupChange().toByteArray());

                    processGroupChange(groupRecord, change, gcu, sender, receiver, timestamp, masterKeyBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // For a direct message the receiver's user and service id are only looked up and
            // logged. get() on an empty Optional throws NoSuchElementException, so a receiver
            // without a service id ends processing here.
            UserRecord user = waveManager.getUserService().getUserByRecipientKey(receiver.key());
            LOG.info("DM, receiver recipient = " + receiver.key() + " with user key = "
                    + user.key() + " and service id = " + user.getServiceId().get());
            String receiverUuid = user.getServiceId().get().toString();

            LOG.info("Now receiveruuid = " + receiverUuid);
        }
        List<BodyRange> bodyRanges = new ArrayList<>();
        // A range with a mention ACI becomes a mention. Any other range becomes a style mapped
        // from the proto style number.
        for (SignalServiceProtos.BodyRange bodyRange : dm.getBodyRangesList()) {
            if (bodyRange.hasMentionAci()) {
                bodyRanges.add(BodyRange.fromMentionAci(bodyRange.getMentionAci(),
                        bodyRange.getStart(),
                        bodyRange.getLength()));
            } else {
                BodyRange.Style style = EquationManager.getStyleFromProto(bodyRange.getStyle().getNumber());
                bodyRanges.add(BodyRange.fromStyle(
                        style,
                        bodyRange.getStart(),
                        bodyRange.getLength()));
            }
        }
        messageRequest.setBodyRanges(bodyRanges);

        // Attachments are placed in a directory named after the sender's key. A pointer that fails
        // to convert, or yields no attachment, is logged and skipped, so the list can be shorter
        // than the proto's.
        if (dm.getAttachmentsCount() > 0) {
            Path destinationDir = waveManager.SIGNAL_FX_ATTACHMENT_DIR.resolve(sender.key().toString());

            for (SignalServiceProtos.AttachmentPointer ssa : dm.getAttachmentsList()) {
                try {
                    SignalServiceAttachmentPointer ssap
                            = AttachmentPointerUtil.createSignalAttachmentPointer(ssa);
                    Attachment att
                            = AttachmentUtil.createAttachmentFromPointer(
                                    ssap,
                                    destinationDir);
                    if (att != null) {
                        attachmentPointers.add(new AttachmentPointer(ssap, att.getPath().toAbsolutePath().toString()));
                    } else {
                        LOG.severe("Couldn't set attachment!");
                    }
                } catch (InvalidMessageStructureException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }
        }

        // The target is looked up by the deleting sender's recipient key and the target's sent
        // time, so a delete can only match messages from that same sender.
        if (dm.hasDelete()) {
            DataMessage.Delete delete = dm.getDelete();
            timestamp = delete.getTargetSentTimestamp();
            LOG.info("We have to delete msg with ts = " + timestamp);

            MessageDbRecord record
                    = storageBean.getMessageData().getByFromRecipientKeyAndDateSent(sender.recipient().key(), timestamp);
            if (record != null) {
                // While the remote-delete cheat is active, the message is left in place and only
                // logged.
                if (waveManager.hasCheatFor(CheatManager.CHEAT_REMOTE_DELETE)) {
                    LOG.info("We should delete message with timestamp " + record.dateSent() + " but we are cheating");
                } else {
                    storageBean.getMessageData().remoteDelete(record.key());
                    if (record.storyType() != StoryType.NONE) {
                        storyService.deleteStoryContents(record);
                    }
                    if (waveClient != null) {
                        if (record.storyType() != StoryType.NONE) {
                            // A story addressed to our own recipient key is reported as removed
                            // under the author's key; any other story is reported under the
                            // recipient it was posted to.
                            if (record.receiverKey().equals(waveManager.getAccount().getUser().recipient().key())) {
                                waveClient.gotStoryRemoved(sender.recipient().key(), record.key());
                            } else {
                                waveClient.gotStoryRemoved(record.receiverKey(), record.key());
                            }
                        } else {
                            waveClient.gotMessageRemoved(
                                    record.receiverKey(),
                                    record.key(),
                                    true);
                        }
                    }
                }
            } else {
                LOG.warning("Need to delete msg with rec " + sender + " and target " + timestamp + " but can't find it");
            }
            // A delete never stores a message of its own, and attachments collected above are not
            // stored for it.
            return;
        }
        if (dm.hasSticker()) {
            // This placeholder is overwritten below whenever the message also has a body.
            content = "Sticker support temporarily disabled";
        }
        // The recipient's stored timer is set and an info message is attached. The author is null
        // for our own updates, otherwise the sender's ACI.
        if (dm.hasFlags() && dm.getFlags() == DataMessage.Flags.EXPIRATION_TIMER_UPDATE_VALUE) {
            LOG.info("expireTimer update");
            int newTimer = dm.getExpireTimer();
            storageBean.getRecipientData().setExpireMessages(receiver.key(), newTimer);
            infoMessage = waveManager.createTimerInfoMessage(newTimer, self ? null : sender.aci());
            messageRequest.setInfoMessage(infoMessage);
            waveClient.gotRecipientExpirationUpdate(receiver.key(), newTimer);
        }
        // An attachment-only message gets empty content so that it is still inserted. With no
        // body, attachment or timer update, for example a bare reaction, content stays null and no
        // row is inserted.
        if (dm.hasBody()) {
            content = dm.getBody();
        } else if (dm.getAttachmentsCount() > 0) {
            content = "";
        }
        messageRequest.setContent(content);
        // Without a channel for the receiver nothing is stored, and reactions, contacts and canvas
        // data are skipped too.
        ChannelKey channelKey
                = storageBean.getChannelData().findByRecipientKey(receiver.key());
        messageRequest.setTimestamp(timestamp);
        messageRequest.setExpiration(dm.getExpireTimer());

        waveManager.handleEditedMessage(targetTimestamp, sender.recipient().key(), messageRequest);

        if (channelKey != null) {
            if (content != null || infoMessage != null) {
                if (receiver != null) {
                    // handleExpireTimer reconciles the message's timer with the recipient, and the
                    // expiration is then taken from the resulting record instead of the raw value
                    // set above. For our own messages, the expiry counts from the sent time.
                    receiver = handleExpireTimer(dm.getExpireTimer(), dm.getExpireTimerVersion(), receiver);
                    messageRequest.setExpiration(receiver.expireMessages());
                    if (self) {
                        messageRequest.setExpireTimestamp(timestamp);
                    }
                } else {
                    LOG.warning("RecipientRecord not found for Recipient " + receiver);
                }

                //Add record to db.
                MessageKey messageKey = storageBean.getMessageData().insertMessage(messageRequest);
                // This is done after the insert because the flag update needs the new message key.
                if (hasPqRatchet) {
                    storageBean.getMessageData().updateFlag(messageKey, 1, true);
                }
                LOG.info("Inserted message with key " + messageKey);
                // Example: lastRead 1000 and an own message at 1500 moves lastRead to 1500; an own
                // message at 900 leaves it at 1000. This runs before the unread count is checked,
                // so own messages do not count as unread.
                if (self) {
                    storageBean.getMessageData().updateReceiptStatus(messageKey, ReceiptType.SENT, timestamp);
                    ChannelRecord channelRecord = storageBean.getChannelData().findByKey(channelKey);
                    if (timestamp > channelRecord.lastRead()) {
                        storageBean.getChannelData().updateLastRead(channelKey, timestamp);
                    }
                }
                waveManager.checkUnreadMessagesForChannel(channelKey);

                // The original message is looked up by the quote author and the quote id. An
                // invalid author UUID or an unknown author leaves it null, and the quote row is
                // still stored with no original key.
                if (dm.hasQuote()) {
                    DataMessage.Quote quote = dm.getQuote();
                    long ts = quote.getId();
                    UserRecord userRecord = null;
                    try {
                        ServiceId.Aci aci = new ServiceId.Aci(UUID.fromString(quote.getAuthorAci()));
                        userRecord = waveManager.getUserService().getUserByServiceId(aci).orElse(null);
                    } catch (IllegalArgumentException ex) {
                        LOG.warning("Quote without a valid author: " + quote.getAuthorAci());
                    }
                    MessageDbRecord orig = userRecord == null ? null
                            : storageBean.getMessageData().getByFromRecipientKeyAndDateSent(userRecord.recipient().key(), ts);
                    QuoteRecord qr = new QuoteRecord(
                            new QuoteKey(),
                            messageKey,
                            orig == null ? null : orig.key(),
                            quote.getText(),
                            List.of(),
                            QuoteRecord.Type.NORMAL);
                    storageBean.getQuoteData().addQuote(qr);
                }
                // Attachment rows need the message key, so they are added here and not while the
                // pointers are collected. A failure to store a file is logged and the loop moves
                // on.
                for (AttachmentPointer attachmentPointer : attachmentPointers) {
                    AttachmentKey aKey
                            = storageBean.getAttachmentData()
                                    .addAttachment(messageKey,
                                            attachmentPointer.pointer().toAttachmentPointerBuilder().build(),
                                            attachmentPointer.location());
                    AttachmentRecord aRecord = storageBean.getAttachmentData().findByKey(aKey);
                    try {
                        AttachmentUtil.storeAttachmentFromRecord(aRecord, waveManager);
                    } catch (IOException ex) {
                        LOG.log(Level.SEVERE, null, ex);
                    }
                }
                // The record is read back after the receipt, flag, quote and attachment writes,
                // then converted for the client.
                MessageDbRecord dbRecord = storageBean.getMessageData().findByKey(messageKey);
                waveClient.gotMessageRecord(waveManager.getMessageRecordFromDb(dbRecord));
            }
            // A reaction is processed whenever the channel exists, even when no content row was
            // inserted.
            if (dm.hasReaction()) {
                waveManager.processIncomingReaction(
                        dm.getReaction(),
                        sender.recipient().key(),
                        dm.getTimestamp());
            }

            if (dm.getContactCount() > 0) {
                dm.getContactList().stream().forEach(contact -> signalBridge.processContactMessage(contact));
            }
            if (dm.hasCanvasMessage()) {
                signalBridge.processCanvasMessage(receiver.key(), sender, dm);
            }
        } else {
            LOG.severe("Can't find a channelKey for this message! Not storing it.");
        }
        // The collector runs whenever the message has an expire timer, even when nothing was
        // stored.
        if (dm.hasExpireTimer() && waveManager.getMessageCollector() != null) {
            waveManager.getMessageCollector().trigger();
        }

    }

    /**
     * Returns the receiver key of the message this user sent at that timestamp, or null when none
     * is stored.
     */
    private RecipientKey findChannelRecipientBySenderAndTimeStamp(UserRecord sender, long timestamp) {
        LOG.log(Level.INFO, "Find message for senderKey {0} and timestamp {1}", new Object[]{sender.key(), timestamp});
        MessageDbRecord message
                = storageBean.getMessageData().getByFromRecipientKeyAndDateSent(sender.recipient().key(), timestamp);
        if (message != null) {
            LOG.log(Level.INFO, "senderKey = {0}, timestamp = {1}", new Object[]{sender.key(), timestamp});
            return message.receiverKey();
        }
        LOG.log(Level.WARNING, "Could not find message with timestamp {0}, maybe too old?", new Object[]{timestamp});
        return null;
    }

    /**
     * Example: stored version 3 and an incoming version 2 is ignored. Incoming version 3 with
     * timer 60 against a stored 0 sets the timer, stores version 3 and reloads the record. Equal
     * versions are accepted. A v1 update changes only the timer. The original record is returned
     * when nothing was written.
     */
    private RecipientRecord handleExpireTimer(
            int expireTimer,
            int expireTimerVersion,
            RecipientRecord recipientRecord
    ) {
        int currentVersion = recipientRecord.expireTimerVersion();
        LOG.info("current = " + currentVersion);

        // We support v1 and v2 expire timer updates
        // V1 messages will have expireTimerVersion() == 0(not present)
        if (expireTimerVersion == 0) {
            if (expireTimer != recipientRecord.expireMessages()) {
                LOG.info("Need to change timer from " + recipientRecord.expireMessages() + " to " + expireTimer);
                storageBean.getRecipientData().setExpireMessages(recipientRecord.key(), expireTimer);
                recipientRecord = storageBean.getRecipientData().findByKey(recipientRecord.key());
            }
        } // For v2 timer updates, if the timer version is not advanced, we'll ignore the expire timer update.
        else if (expireTimerVersion >= currentVersion) {
            if (expireTimer != recipientRecord.expireMessages()) {
                LOG.info("Need to change timer from " + recipientRecord.expireMessages() + " to " + expireTimer);
                storageBean.getRecipientData().setExpireMessages(recipientRecord.key(), expireTimer);
            }
            LOG.info("And need to update timerversion from " + currentVersion + " to " + expireTimerVersion);
            storageBean.getRecipientData().setExpireTimerVersion(recipientRecord.key(), expireTimerVersion);
            recipientRecord = storageBean.getRecipientData().findByKey(recipientRecord.key());

        } else {
            LOG.info("other party has an out-of-date view for timer");
        }
        return recipientRecord;
    }

    /**
     * The change is applied first. The client then gets the record passed in, which the caller
     * fetched before the change was processed.
     */
    public void processGroupChange(GroupRecord groupRecord,
            DecryptedGroupChange change,
            GroupChangeUtil gcu,
            UserRecord sender,
            RecipientRecord receiver,
            long timestamp,
            byte[] masterKeyBytes) throws IOException {
        gcu.process(change, sender, receiver, timestamp);
        if (waveClient != null) {
            waveClient.updateGroupRecord(groupRecord);
        }
    }

}
