/*
 * Handles sync messages from the account's own linked devices and builds outgoing attachment
 * backfill requests. processSyncMessage checks each optional part of an incoming SyncMessage in a
 * fixed order and hands it to a private handler here or to a service reached through the
 * EquationManager. The storage bean, bridge, user and group services are taken from that manager
 * once, at construction. Read notifications update message expiry and channel last-read positions,
 * and blocked lists set recipient flags. Keys messages store the master key and a derived storage
 * key before a storage sync starts. Contacts and keys parts run on newly started threads, so they
 * can finish after processSyncMessage returns.
 */
package io.pelvilin.equation.incoming;

import com.google.protobuf.ByteString;
import com.google.protobuf.ProtocolStringList;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.groups.GroupService;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.Account;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.ServiceId.Aci;
import org.whispersystems.signalservice.api.kbs.MasterKey;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.internal.SignalServiceProtos;
import org.whispersystems.signalservice.internal.SignalServiceProtos.AddressableMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.ConversationIdentifier;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.EditMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.AttachmentBackfillRequest;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.Configuration;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.Contacts;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.FetchLatest;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.Keys;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.Read;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.Sent;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.Viewed;

public class SyncMessageProcessor {

    Logger LOG = Logger.getLogger(SyncMessageProcessor.class.getName());

    private final EquationManager equation;
    private final SqliteStorageBean sqliteStorageBean;
    private final SignalBridge signalBridge;
    private final UserService userService;
    private final GroupService groupService;


    /**
     * Captures the storage bean, bridge and services from the manager once; the manager itself is
     * kept for the lookups that go through it directly, such as channels, groups by key or
     * identifier, the call manager and the attachment service.
     */
    public SyncMessageProcessor(EquationManager equation) {
        this.equation = equation;
        sqliteStorageBean = equation.getSqliteStorageBean();
        signalBridge = equation.getSignalBridge();
        userService = equation.getUserService();
        groupService = equation.getGroupService();
    }

    /**
     * Asks the manager on every call rather than caching, so the result can be null; every caller
     * in this class checks for null before notifying the client.
     */
    public MessagingClient getClient() {
        return equation.getWaveClient();
    }

    /**
     * Builds the backfill request and sends it to the linked devices through the bridge.
     */
    public void requestBackfill(MessageRecord message) {
        SyncMessage syncMessage = createRequestBackfill(message);
        signalBridge.sendSyncMessage(syncMessage);

    }

    /**
     * The conversation is identified by the group identifier when the receiving recipient is a
     * group, otherwise by the contact's ACI. The target message is addressed by its author's ACI
     * together with its sent timestamp. The receiver key must resolve to a stored recipient, and
     * to a group or user of the matching kind, because each lookup result is dereferenced
     * directly.
     */
    public SyncMessage createRequestBackfill(MessageRecord message) {
        RecipientKey recipientKey = message.receiverKey();
        RecipientRecord recipient = sqliteStorageBean.getRecipientData().findByKey(recipientKey);

        ConversationIdentifier.Builder ciBuilder = ConversationIdentifier.newBuilder();

        if (recipient.isGroup()) {
            byte[] groupId = groupService.getGroupByRecipientKey(recipientKey).getGroupIdentifier().serialize();
            ciBuilder.setThreadGroupId(ByteString.copyFrom(groupId));
        } else {
            Aci aci = userService.getUserByRecipientKey(recipientKey).aci();
            ciBuilder.setThreadServiceId(aci.toServiceIdString());
        }

        AttachmentBackfillRequest abfr = AttachmentBackfillRequest.newBuilder()
                .setTargetConversation(ciBuilder)
               .setTargetMessage(AddressableMessage.newBuilder()
                        .setAuthorServiceId(message.sender().aci().toServiceIdString())
                        .setSentTimestamp(message.dateSent())
                       .build())
                .build();

        SyncMessage syncMessage = SyncMessage.newBuilder()
                .setAttachmentBackfillRequest(abfr)
                .build();


        return syncMessage;
    }


    /**
     * One sync message can carry several parts, and each present part is handled in the order
     * below. The flag records whether any part was recognised; if none was, the message is printed
     * to standard error and a RuntimeException is thrown. The sender is passed on only for sent
     * transcripts.
     */
    public void processSyncMessage(Envelope envelope,
                                   SignalServiceProtos.SyncMessage syncMessage,
                                   UserRecord sender, RecipientRecord threadRecipient) throws InvalidMessageException, IOException {
        LOG.info("Processing incoming SyncMessage for threadRecipient = " + threadRecipient);
        boolean processed = false;


        if (syncMessage.hasContacts()) {
            // TODO: we should perform contact stuff here

            asyncProcessContactsMessage(syncMessage.getContacts());
            processed = true;
        }


        if (syncMessage.hasSent()) {
            processSentTranscriptMessage(envelope, syncMessage.getSent(), sender, threadRecipient);
            processed = true;
        }

        if (syncMessage.hasKeys()) {

            asyncProcessKeysMessage(syncMessage.getKeys());
            processed = true;
        }

        // Repeated fields are tested by count instead of presence; the envelope timestamp becomes
        // the expiry start time for messages read on another device.
        if (syncMessage.getReadCount() > 0) {
            processReadMessages(syncMessage.getReadList(), envelope.getTimestamp());
            processed = true;
        }
        if (syncMessage.getViewedCount() > 0) {
            processViewedStories(syncMessage.getViewedList());
            processed = true;

        }

        if (syncMessage.hasBlocked()) {
            // The sync always asks to block here, so every listed ACI and group is marked blocked.
            processSyncBlocked(syncMessage.getBlocked(), true);
            processed = true;
        }

        if (syncMessage.hasFetchLatest()) {
            processFetchTypeMessage(syncMessage.getFetchLatest());
            processed = true;
        }

        if (syncMessage.getStickerPackOperationCount() > 0) {
            signalBridge.processStickerPackOperationMessage(syncMessage.getStickerPackOperationList());
            processed = true;
        }

        if (syncMessage.hasConfiguration()) {
            processConfigurationMessage(syncMessage.getConfiguration());
            processed = true;
        }
        // A request is only logged, but it still counts as processed so that it does not trigger
        // the exception below.
        if (syncMessage.hasRequest()) {
            LOG.warning("Sync Request message received, we ignore that.");
            LOG.info("Request = " + syncMessage.getRequest());
            processed = true;
        }

        if (syncMessage.hasCallEvent()) {
            equation.getWaveCallManager().processCallEvent(syncMessage.getCallEvent());
            processed = true;
        }

        if (syncMessage.hasCallLinkUpdate()) {
            equation.getWaveCallManager().processCallLinkUpdate(syncMessage.getCallLinkUpdate());
            processed = true;
        }


        if (syncMessage.hasCallLogEvent()) {
            equation.getWaveCallManager().processCallLogEvent(syncMessage.getCallLogEvent());
            processed = true;
        }

        if (syncMessage.hasAttachmentBackfillResponse()) {
            equation.getAttachmentService().processBackfillResponse(syncMessage.getAttachmentBackfillResponse());
            processed = true;
        }



        // Reached only when none of the checks above matched, for example a sync message with no
        // recognised part set.
        if (!processed) {
            System.err.println("DIDN'T PROCESS " + syncMessage);
            throw new RuntimeException("Unprocessed sync msg ");
        }
        LOG.info("Processed INCOMING SyncMessage.");
    }

    /**
     * Handle read notifications from a linked device. This is needed for message expiration
     * and for updating the last read position of the channels.
     */
    private void processReadMessages(List<Read> messages, long expireStarted) {

        // Keeps the newest read timestamp per conversation, so each channel's last-read position
        // is updated once after the loop instead of once per notification.
        Map<RecipientKey, Long> receiverKey_timestamp = new HashMap<>();
        boolean notifyCollector = false;


        for (Read msg : messages) {
            // UUID.fromString throws IllegalArgumentException for a malformed ACI string, which
            // ends processing of the whole list.
            ServiceId senderId = new ServiceId.Aci(UUID.fromString(msg.getSenderAci()));
            UserRecord sender  = userService.getUserByServiceId(senderId).orElse(null);
            // An unknown sender has no stored message either.
            MessageDbRecord message = sender == null ? null : sqliteStorageBean.getMessageData().getByFromRecipientKeyAndDateSent(sender.recipient().key(), msg.getTimestamp());
            if (message == null) {
                LOG.info("Can't find message from read notification, might be expired and deleted");
             continue;
            }

            LOG.info("Got read message for " + message.receiverKey() + " with expin = " + message.expiresIn() + " and started = " + message.expireStarted());
            // The expiry clock starts only for disappearing messages whose timer has not started
            // yet; a message that is already counting down keeps its original start. The start
            // time is the envelope timestamp, not the read timestamp from the notification.
            if (message.expiresIn() > 0 && message.expireStarted() == 0) {
                // mark as expiring, because we know.
                // Do NOT UPDATE EXPIRETIMER because of these notifications

                sqliteStorageBean.getMessageData().updateExpireStarted(message.key(), expireStarted);
                LOG.info("expireStarted = " + expireStarted + " and exp = " + message.expiresIn() + " for " + message.key());

                notifyCollector = true;
            }

            // Example: reads at 100 and then 250 for one conversation leave 250 in the map, and a
            // later read at 180 is skipped; the result does not depend on the order of the
            // notifications.
            Long v = receiverKey_timestamp.get(message.receiverKey());
            if (v != null && v >= msg.getTimestamp()) {
                continue;
            }
            receiverKey_timestamp.put(message.receiverKey(), msg.getTimestamp());
        }
        // The message collector is triggered at most once per batch, and only if some expiry timer
        // was started.
        if (notifyCollector) {
            equation.getMessageCollector().trigger();
        }

        // This will be a Map with for every receiverKey (non-group or groeuop) the last timestamp
        // read for messages.

        for (Map.Entry<RecipientKey, Long> entry : receiverKey_timestamp.entrySet()) {
            RecipientKey receiverKey = entry.getKey();
            long time = entry.getValue();
            // The channel must exist for every receiver key collected above, because its lastRead
            // is read without a null check.
            ChannelRecord channelRecord = equation.getChannelByRecipientKey(receiverKey);
            // The last-read position only moves forward. Example: with lastRead 300, a read at 250
            // reported by a lagging device changes nothing.
            if (time > channelRecord.lastRead()) {

                // Set last read
                this.sqliteStorageBean.getChannelData().updateLastRead(channelRecord.key(), time);

                // Update UI
                int unreadCount = this.sqliteStorageBean.getMessageData().getNumberOfMessagesAfter(receiverKey, time);

                LOG.info("check unread messages will return " + unreadCount);

                // The client receives the new last-read time together with the count of that
                // conversation's messages after it, so it can refresh its unread badge.
                if (getClient() != null) {
                    getClient().gotReadUpdate(receiverKey, time, unreadCount);
                }
            }
        }

    }

    /**
     * A sent transcript is a message this account sent from another device. The destination starts
     * as the transcript's destination ACI, creating a user if none exists yet. A known group whose
     * master key is in the data message replaces that destination. If neither applies, null is
     * passed on as the destination. The channel recipient is only logged.
     */
    private void processSentTranscriptMessage(Envelope contextEnvelope, Sent transcriptMsg, UserRecord recipientUser, RecipientRecord channelRecipient) {
        LOG.info("ProcessSentTranscriptMessage for message with ID " + transcriptMsg.getTimestamp());
        LOG.info("sender = " + recipientUser.key() + " and channelRecipient = " + channelRecipient.key());

        // There might be a real destination if we did a sync from the linked device
        RecipientRecord realDestination = null;
        if (transcriptMsg.hasDestinationServiceId()) {
            String destid = transcriptMsg.getDestinationServiceId();
            Aci destAci = new Aci(UUID.fromString(destid));
            realDestination = userService.getOrCreateUserByServiceId(destAci).recipient();
        }

        if (transcriptMsg.hasMessage()) {
            DataMessage message = transcriptMsg.getMessage();
            if (message.hasGroupCallUpdate()) {
                LOG.warning("GROUPCALLUPDATE");
            }


            GroupRecord group = null;
            if (message.hasGroupV2()) {
                group = equation.getGroupByMasterKey(message.getGroupV2().getMasterKey().toByteArray()).orElse(null);

            }
            if (group != null) {
                realDestination = group.recipient();
            }


            // The flag is never set to true in this method, so the data message is always passed
            // on, and an expiration timer update is only logged before being handled like any
            // other data message.
            boolean handled = false;

            // Are we a Disappearing messages update?
            if (message.hasFlags()) {
                int flag = message.getFlags();
                if (flag == DataMessage.Flags.EXPIRATION_TIMER_UPDATE_VALUE) {
                    LOG.info("This is an update to the expiration timer");
                }
            }
            if (!handled) {
                signalBridge.processDataMessage(contextEnvelope, message, recipientUser, realDestination);
            }
        }

        // This check follows the data message branch, so a data message in the same transcript has
        // already been processed before the RuntimeException is thrown.
        if (transcriptMsg.hasStoryMessage()) {
            throw new RuntimeException("NYI");
        }

        // An edit resolves its group from the edit's own data message, and that group overrides
        // any destination set above. The target sent timestamp tells the bridge which earlier
        // message the new content replaces.
        if (transcriptMsg.hasEditMessage()) {
            EditMessage editMessage = transcriptMsg.getEditMessage();

            // editMessage.targetSentTimestamp on which message to edit
            // editMessage.dataMessage the new content
            DataMessage dataMessage = editMessage.getDataMessage();
            GroupRecord group = null;
            if (dataMessage.hasGroupV2()) {
                group = equation.getGroupByMasterKey(dataMessage.getGroupV2().getMasterKey().toByteArray())
                        .orElse(null);
            }
            if (group != null) {
                realDestination = group.recipient();
            }

            signalBridge.processDataMessage(contextEnvelope, editMessage.getDataMessage(), recipientUser, realDestination, editMessage.getTargetSentTimestamp());

        }

        // TODO PNI
        // TODO PaymentNotification
    }


    /**
     * We got a blocked message from the linked account, we need to  either accept or block this
     * aci/servicedid and the listed groups.
     *
     * @param block   <- block or unblock the groups
     */
    private void processSyncBlocked(SignalServiceProtos.SyncMessage.Blocked blocked, boolean block) {
        // Users and groups that are not known locally are logged and skipped; the boolean results
        // of the helpers are not used.
        ProtocolStringList acisList = blocked.getAcisList();
        for (String aci : acisList) {
            blockUserByAci(new Aci(UUID.fromString(aci)), true);
        }
        List<ByteString> groupIdsList = blocked.getGroupIdsList();
        for (ByteString bs : groupIdsList) {
            blockGroupById(bs.toByteArray(), block);
        }
    }


    /**
     * Block or accept the account the sync blocked tells us about.
     */
    private boolean blockUserByAci(ServiceId.Aci aci, boolean blocked) {
        // Returns true only when the ACI matches a stored user. After the flag is written, the
        // user is fetched again by key for the client, so the client receives the record as read
        // after the change.
        Optional<UserRecord> user = this.userService.getUserByServiceId(aci);
        if (user.isPresent()) {
            LOG.info("We have to " + (blocked ? " block " : " accept ") + aci);
            sqliteStorageBean.getRecipientData().setBlocked(user.get().recipient().key(), blocked);
            if (getClient() != null) {
                getClient().updateUser(this.userService.getUserByUserKey(user.get().key()));
            }

            return true;
        } else {
            LOG.info("We have to " + (blocked ? " block " : " accept ") + aci + " but have no clue about this user.");
        }
        return false;
    }

    /**
     * Block/unblock a group we know about, given the passed in group identifier
     */
    private boolean blockGroupById(byte[] groupIdentifier, boolean block) {
        // The log line is written before the null check, so an unknown identifier logs a null
        // target before the fallback message below.
        GroupRecord target = equation.getGroupByGroupIdentifier(groupIdentifier);
        LOG.info("Need to " + (block ? "block " : "unblock ") + target);
        if (target != null) {
            sqliteStorageBean.getRecipientData().setBlocked(target.recipient().key(), block);
            if (getClient() != null) {
                // The group is looked up a second time so the client receives the record as read
                // after the blocked flag was stored.
                getClient().updateGroupRecord(equation.getGroupByGroupIdentifier(groupIdentifier));
            }
            return true;
        } else {
            LOG.info("We don't know a group with identifier " + Arrays.toString(groupIdentifier));
            return false;
        }

    }


    /**
     * Only the fields present in the message are applied. Each value reaches the client as the
     * string "true" or "false" under a fixed property name, and without a client the setting is
     * only logged.
     */
    private void processConfigurationMessage(Configuration msg) {
        if (msg.hasReadReceipts()) {

            // Other device enabled or disabled read receipts, we inherit this.
            Boolean cf = msg.getReadReceipts();
            LOG.info("Process readReceipt configuration: " + cf);

            // TODO: implement setting this on SignalBridge
            if (getClient() != null) {
                getClient().setConfigProperty("readReceiptEnable", cf.toString());
            }

        }

        if (msg.hasTypingIndicators()) {
            Boolean cf = msg.getTypingIndicators();
            LOG.info("Process typingIndicator configuration: " + cf);
            // TODO: implment setting this on SignalBridge
            if (getClient() != null) {
                getClient().setConfigProperty("typingIndicatorEnable", cf.toString());
            }


        }

    }


    /**
     * Only the local profile and storage manifest types trigger work; any other type is ignored.
     * The profile fetch is asynchronous: the callback reads the user back by ACI, replaces the
     * account's user and then notifies the client. If that user is absent, Optional.get throws
     * inside the callback, and the exceptionally stage logs it instead of propagating it.
     */
    private void processFetchTypeMessage(FetchLatest fetchType) {
        if (FetchLatest.Type.LOCAL_PROFILE == fetchType.getType()) {
            LOG.info("Request our profile");
            final Account account = equation.getAccount();
           equation.retrieveAndStoreProfile(account.getUser().aci(), account.getUser().profileKey())
           .thenAccept(myProfile -> {
                   LOG.info("Got our profile/account, notify client");
                   UserRecord userRecord = userService.getUserByServiceId(account.getUser().aci()).get();
                   account.setUser(userRecord);
                   if (getClient() != null) {
                       getClient().updateProfile(userRecord);
                       getClient().updateAccount(account);
                   }
           }).exceptionally(ex -> {
                   LOG.severe("Error getting local profile: " + ex);
                    return null;
               });
        }
        // A storage manifest request starts a storage sync through the manager.
        if (FetchLatest.Type.STORAGE_MANIFEST == fetchType.getType()) {
            equation.syncStorage();
        }
    }

    /**
     * We process contact syncs asynchronously, on a separate thread.
     */
    private void asyncProcessContactsMessage(Contacts msg) {
        // Starts a new thread for each contacts message, so processSyncMessage returns without
        // waiting, and no ordering is guaranteed between this work and later sync messages.
        Thread t = new Thread("asyncContact") {
            @Override
            public void run() {
                LOG.info("AsyncProcessContact scheduled processContactsMessage, execute now on " + this);

                processContactsMessage(msg);
                LOG.info("AsyncProcessContact scheduled processContactsMessage, executed.");
            }
        };
        LOG.info("Scheduling processContactsMessage, delegated to " + t);

        t.start();


    }

    /**
     * Only logs; the contact data in the message is not read.
     */
    private void processContactsMessage(Contacts msg) {
        LOG.info("DONT Processing contactsync msg");
        LOG.info("WaveManager has done reading/sync contacts ");
    }


    /**
     * Runs on its own new thread, so an exception from processKeysMessage stays on that thread and
     * is never seen by processSyncMessage.
     */
    private void asyncProcessKeysMessage(Keys msg) {
        Thread t = new Thread("asyncKeys") {
            @Override
            public void run() {
                LOG.info("AsyncProcessKeys scheduled processKeysMessage, execute now on " + this);

                processKeysMessage(msg);
                LOG.info("AsyncProcessKey scheduled processKeysMessage, executed.");
            }

        };
        LOG.info("Scheduling processKeysMessage, delegated to " + t);

        t.start();
    }


    /**
     * The raw master key is stored first, then the storage service key derived from it is stored,
     * and only after both are saved does the storage sync start. A separate storage service key in
     * the message is only logged.
     */
    private void processKeysMessage(Keys keysMessage) {
        LOG.info("ProcessKeysMessage");
        if (keysMessage.hasMaster()) {
            LOG.info("Set master key");
            byte[] mkb = keysMessage.getMaster().toByteArray();
            sqliteStorageBean.account().setMasterKey(mkb);


            MasterKey masterKey = new MasterKey(mkb);
            StorageKey storageKey = masterKey.deriveStorageServiceKey();
            sqliteStorageBean.storage().setStorageKey(storageKey);
            LOG.info("Also stored storage key");
            equation.syncStorage();
        }
        if (keysMessage.hasStorageService()) {
            LOG.warning("Keys message still has a storageKey, but we ignore this.");

        }
    }

    /**
     * Viewed story entries are only logged, one line each.
     */
    private void processViewedStories(List<Viewed> stories) {
        for (Viewed msg : stories) {
            LOG.info("TODO! process viewed story for " + msg);
        }
    }



}
