/*
 * Central object of the client: it owns the SQLite-backed storage and the services, wires them
 * together in initialize, and answers EquationAPI calls by delegating to storage, to SignalBridge
 * or to a service. The constructor only records the storage root and the configuration. initialize
 * must run before any other call, because the service fields stay null until then, and it ends by
 * loading the stored account. Outgoing messages, receipts and deletes go through SignalBridge.
 * Reads, reactions, quotes, drafts and canvases go to the storage data objects. The account and
 * the registered messaging client are volatile fields that can be replaced while other threads
 * read them.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.canvas.CanvasData;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.canvas.CanvasKey;
import io.pelvilin.clientdata.canvas.CreateCanvasRequest;
import io.pelvilin.clientdata.canvas.UpdateCanvasRequest;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.distributionlist.DistributionListDbRecord;
import io.pelvilin.clientdata.draft.DraftRecord;
import io.pelvilin.clientdata.draft.UpdateDraftRequest;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.quote.QuoteKey;
import io.pelvilin.clientdata.quote.QuoteRecord;
import io.pelvilin.clientdata.reaction.CreateReactionRequest;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.search.SearchMessageRecord;
import io.pelvilin.clientdata.sticker.StickerPackRecord;
import io.pelvilin.clientdata.sticker.StickerRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.attachment.AttachmentService;
import io.pelvilin.equation.attachment.BackfillRequestUpdate;
import io.pelvilin.equation.backup.BackupExporter;
import io.pelvilin.equation.backup.BackupStatus;
import io.pelvilin.equation.call.CallRecord;
import io.pelvilin.equation.groups.GroupManager;
import io.pelvilin.equation.groups.GroupService;
import io.pelvilin.equation.incoming.SyncMessageProcessor;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.Call;
import io.pelvilin.equation.model.DeviceLinkOptions;
import io.pelvilin.equation.model.FullQuoteRecord;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.ReactionRecord;
import io.pelvilin.equation.model.RegistrationResponse;
import io.pelvilin.equation.model.SendStickerRequest;
import io.pelvilin.equation.net.NetworkConfiguration;
import io.pelvilin.equation.provision.ProvisioningClient;
import io.pelvilin.equation.registration.AccountRegistration;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.storage.StorageSync;
import io.pelvilin.equation.user.Account;
import io.pelvilin.equation.user.ProfileService;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;
import io.pelvilin.equation.user.UsernameService;
import io.pelvilin.equation.util.AvatarHelper;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.InvalidRegistrationIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.usernames.Username;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipherResult;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.internal.ProvisioningProtos;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/**
 * The implementation of EquationAPI. Create it with a storage root and a configuration map (read
 * by NetworkConfiguration), then call initialize().
 */
public class EquationManager implements EquationAPI {

    private static final Logger LOG = Logger.getLogger(EquationManager.class.getName());

    /**
     * Attachment directory under the storage root, fixed at construction.
     */
    public final Path SIGNAL_FX_ATTACHMENT_DIR;

    private final Path storageRoot;
    private final Map<String, Object> config;
    /**
     * This field and the service fields below stay null until initialize() runs.
     */
    private SqliteStorageBean sqliteStorageBean;
    private UserService userService;
    private WaveStore aciStore;
    private NetworkMonitor networkMonitor;
    private WaveCallManager waveCallManager;
    private GroupService groupService;
    private GroupManager groupManager;
    private StoryService storyService;
    private AttachmentService attachmentService;
    private ProfileService profileService;
    private UsernameService usernameService;
    private StorageSync storageSync;
    private BackupExporter backupExporter;
    private MessageCollector messageCollector;
    /**
     * Created eagerly, so the cheat calls work even before initialize.
     */
    private final CheatManager cheatManager = new CheatManager();
    private SignalBridge signalBridge;
    private SyncMessageProcessor syncMessageProcessor;
    /**
     * Volatile so that a client set through setMessageListener is seen on other threads. It is
     * null until then, and the notifying paths check for null.
     */
    private volatile MessagingClient waveClient;
    /**
     * Null until loadAccount finds a stored account; isProvisioned reports exactly whether this is
     * non-null.
     */
    private volatile Account account;

    /**
     * Only stores its inputs; nothing is opened or created until initialize.
     */
    public EquationManager(Path storageRoot, Map<String, Object> config) {
        this.storageRoot = storageRoot;
        this.config = config;
        this.SIGNAL_FX_ATTACHMENT_DIR = storageRoot.resolve("attachments");
    }

    @Override
    public boolean initialize() {
        // Defaults to storage without deleted-message support.
        return initialize(false);
    }

    @Override
    public boolean initialize(boolean supportsDeletedMessages) {
        // Storage comes first, because the user service and the store are built from its data
        // objects.
        sqliteStorageBean = new SqliteStorageBean(storageRoot, supportsDeletedMessages);
        userService = new UserService(sqliteStorageBean.getBadgeData(), sqliteStorageBean.getRecipientData(),
                sqliteStorageBean.getUserData(), new AvatarHelper(storageRoot));
        aciStore = new WaveStore(sqliteStorageBean);
        // The configuration map is read into a network configuration here.
        networkMonitor = new NetworkMonitor(NetworkConfiguration.createNetworkConfiguration(config));
        waveCallManager = new WaveCallManager(this);
        groupService = new GroupService(this);
        groupManager = new GroupManager(this);
        storyService = new StoryService(this);
        attachmentService = new AttachmentService(this);
        profileService = new ProfileService(this);
        usernameService = new UsernameService(this);
        storageSync = new StorageSync(this);
        backupExporter = new BackupExporter(this);
        messageCollector = new MessageCollector(this);
        // The store is handed over as a supplier reading the aciStore field, so the bridge sees
        // the field's value at the time it asks rather than capturing it now.
        signalBridge = new SignalBridge(this, config, () -> aciStore, storyService, userService);
        // the processor that SignalBridge builds sees no bridge yet, so this one handles sync messages
        syncMessageProcessor = new SyncMessageProcessor(this);
        // The result reports whether a stored account was found, not whether setup worked.
        return loadAccount();
    }

    /**
     * Loads the stored account, if any; registration and linking call this once they stored it.
     */
    public boolean loadAccount() {
        // An account exists only when a stored ACI has a matching user record; if either is
        // missing, account becomes null.
        ServiceId.Aci aci = sqliteStorageBean.account().getAci();
        UserRecord user = aci == null ? null : userService.getUserByServiceId(aci).orElse(null);
        account = user == null ? null : new Account(user, sqliteStorageBean.preference());
        return account != null;
    }

    public static BodyRange.Style getStyleFromProto(int style) {
        // Maps a protobuf style number to the enum by position, so the enum order must follow the
        // proto numbering. An out-of-range value throws ArrayIndexOutOfBoundsException.
        return BodyRange.Style.values()[style];
    }

    public SqliteStorageBean getSqliteStorageBean() {
        return sqliteStorageBean;
    }

    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    public WaveStore getAciStore() {
        return aciStore;
    }

    public UserService getUserService() {
        return userService;
    }

    public SignalBridge getSignalBridge() {
        return signalBridge;
    }

    public GroupService getGroupService() {
        return groupService;
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public AttachmentService getAttachmentService() {
        return attachmentService;
    }

    public WaveCallManager getWaveCallManager() {
        return waveCallManager;
    }

    public MessageCollector getMessageCollector() {
        return messageCollector;
    }

    public SignalServiceCipherResult mydecrypt(SignalServiceEnvelope envelope) {
        return aciStore.decrypt(envelope);
    }

    public void processSyncMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.SyncMessage syncMessage, UserRecord sender, RecipientRecord threadRecipient) throws InvalidMessageException, IOException {
        syncMessageProcessor.processSyncMessage(envelope, syncMessage, sender, threadRecipient);
    }

    public void processCallMessage(SignalServiceProtos.Content content, UserRecord sender, int sourceDeviceId, long envelopeTimestamp) {
        waveCallManager.processCallMessage(content, sender, sourceDeviceId, envelopeTimestamp);
    }

    public CompletableFuture<Void> retrieveAndStoreProfile(ServiceId.Aci aci, byte[] profileKey) {
        return profileService.retrieveAndStore(aci, profileKey);
    }

    public Optional<RecipientRecord> getGroupRecipient(SignalServiceProtos.GroupContextV2 groupContext) {
        // Finds the stored group by its master key; empty when the group is not stored yet.
        return getGroupByMasterKey(groupContext.getMasterKey().toByteArray()).map(GroupRecord::recipient);
    }

    public RecipientRecord createGroupRecipient(SignalServiceProtos.GroupContextV2 groupContext) {
        return groupManager.createGroupRecipient(groupContext);
    }

    public Optional<GroupRecord> getGroupByMasterKey(byte[] masterKeyBytes) {
        return sqliteStorageBean.getGroupData().getGroupByMasterKeyBytes(masterKeyBytes);
    }

    public GroupRecord getGroupByGroupIdentifier(byte[] groupIdentifier) {
        try {
            // An identifier the library rejects is logged and reported as null, the same as an
            // unknown group.
            return sqliteStorageBean.getGroupData().getGroupByGroupIdentifier(new GroupIdentifier(groupIdentifier)).orElse(null);
        } catch (InvalidInputException ex) {
            LOG.log(Level.WARNING, "Invalid group identifier", ex);
            return null;
        }
    }

    public GroupRecord retrieveGroupFromMasterKeyBytes(byte[] masterKeyBytes) throws IOException {
        return groupManager.retrieveGroup(masterKeyBytes);
    }

    public void syncStorage() {
        // Runs on the common ForkJoin pool and returns at once. The future is not kept, so the
        // caller learns nothing of failures inside sync.
        CompletableFuture.runAsync(storageSync::sync);
    }

    public Set<UserKey> getGroupUsers(GroupRecord group) {
        // Needs a loaded account. Leaves out the own ACI and maps each other member to a user key
        // through getOrCreateUserByServiceId.
        ServiceId.Aci me = account.getUser().aci();
        return group.members().stream().filter(aci -> !aci.equals(me))
                .map(aci -> userService.getOrCreateUserByServiceId(aci).key()).collect(Collectors.toSet());
    }

    public ServiceId getServiceId(RecipientKey recipientKey) throws IOException {
        // Throws a checked IOException instead of returning null, so send paths fail with an I/O
        // error when the recipient has no known service id.
        UserRecord user = userService.getUserByRecipientKey(recipientKey);
        if (user == null || user.getServiceId().isEmpty()) {
            throw new IOException("No service id for " + recipientKey);
        }
        return user.getServiceId().get();
    }

    public MessageRecord getMessageRecordFromDb(MessageDbRecord record) {
        // Resolves the stored sender key to a full user record and copies the other fields as
        // stored.
        return new MessageRecord(record.key(), userService.getUserByUserKey(record.senderKey()), record.receiverKey(),
                record.body(), record.bodyRanges(), record.dateSent(), record.expiresIn(), record.expireStarted(),
                record.receiptType(), record.infoMessage(), record.remoteDeleted(), record.editOf());
    }

    public void handleEditedMessage(long targetTimestamp, RecipientKey authorRecipientKey, InsertMessageRequest request) {
        // A target timestamp of 0, the protobuf default, leaves the request untouched.
        if (targetTimestamp == 0) {
            return;
        }
        // The target is matched by author recipient and sent time. When it is not found, the
        // request keeps no edit link and only a warning is logged.
        MessageDbRecord target = sqliteStorageBean.getMessageData().getByFromRecipientKeyAndDateSent(authorRecipientKey, targetTimestamp);
        if (target != null) {
            request.setEditOf(target.key());
        } else {
            LOG.warning("Edit of an unknown message sent at " + targetTimestamp);
        }
    }

    public void storeQuoteInfo(MessageKey newMessage, MessageKey quotedMessage, SignalServiceProtos.DataMessage.Quote quote) {
        // The quote gets a fresh key and no body ranges. quotedMessage may be null, which
        // getQuoteByMessageKey accepts.
        sqliteStorageBean.getQuoteData().addQuote(new QuoteRecord(new QuoteKey(), newMessage, quotedMessage, quote.getText(), List.of(), QuoteRecord.Type.NORMAL));
    }

    public InfoMessage createTimerInfoMessage(int seconds, ServiceId.Aci sender) {
        // A null sender selects the variant for a change made by this account, whose only argument
        // is the seconds (3600 gives ["3600"]). Otherwise the sender's service-id string comes
        // first, followed by the seconds.
        return sender == null ? new InfoMessage(InfoMessage.Type.INFO_TIMER_ME, new String[]{Integer.toString(seconds)})
                : new InfoMessage(InfoMessage.Type.INFO_TIMER_OTHER, new String[]{sender.toServiceIdString(), Integer.toString(seconds)});
    }

    public void checkUnreadMessagesForChannel(ChannelKey channelKey) {
        // Unread means messages after lastRead for the channel's recipient. The client is notified
        // only when one is registered.
        ChannelRecord channel = sqliteStorageBean.getChannelData().findByKey(channelKey);
        int unread = sqliteStorageBean.getMessageData().getNumberOfMessagesAfter(channel.recipient().key(), channel.lastRead());
        if (waveClient != null) {
            waveClient.gotReadUpdate(channel.recipient().key(), channel.lastRead(), unread);
        }
    }

    public void processIncomingReaction(SignalServiceProtos.DataMessage.Reaction reaction, RecipientKey senderRecipientKey, long timestamp) {
        // The author ACI text is parsed with UUID.fromString, which throws
        // IllegalArgumentException on malformed input.
        UserRecord author = userService.getUserByServiceId(new ServiceId.Aci(UUID.fromString(reaction.getTargetAuthorAci()))).orElse(null);
        MessageDbRecord target = author == null ? null
                : sqliteStorageBean.getMessageData().getByFromRecipientKeyAndDateSent(author.recipient().key(), reaction.getTargetSentTimestamp());
        // An unknown author or message only logs a warning. Otherwise a removal deletes this
        // sender's reaction on the target, and an addition stores it with the given timestamp.
        if (target == null) {
            LOG.warning("Reaction to an unknown message sent at " + reaction.getTargetSentTimestamp());
        } else if (reaction.getRemove()) {
            sqliteStorageBean.getReactionData().removeReaction(target.key(), senderRecipientKey);
        } else {
            sqliteStorageBean.getReactionData().addReaction(new CreateReactionRequest(target.key(), senderRecipientKey, reaction.getEmoji(), timestamp));
        }
    }

    private String channelTitle(ChannelRecord channel) {
        RecipientRecord recipient = channel.recipient();
        // Groups use the group title and 1:1 channels use the user's name. A null title becomes
        // "", so the search filter can lowercase it.
        String title = recipient.isGroup() ? sqliteStorageBean.getGroupData().getGroupByRecipientKey(recipient.key()).title()
                : userService.getUserByRecipientKey(recipient.key()).name();
        return title == null ? "" : title;
    }

    /** Sends a data message, stamped now, to the 1:1 or group channel of this recipient; returns its timestamp. */
    private long sendToChannel(RecipientKey recipientKey, SignalServiceProtos.DataMessage.Builder builder) throws IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException {
        // The timestamp is set before build() on both paths, so a group send returns the exact
        // value that was sent.
        builder.setTimestamp(System.currentTimeMillis());
        // A 1:1 send returns the timestamp that the bridge reports.
        if (!sqliteStorageBean.getRecipientData().findByKey(recipientKey).isGroup()) {
            return signalBridge.sendSignalMessage(getServiceId(recipientKey), builder.build(), null);
        }
        GroupRecord group = sqliteStorageBean.getGroupData().getGroupByRecipientKey(recipientKey);
        // Group messages carry the master key and the current revision in their GroupV2 context.
        builder.setGroupV2(SignalServiceProtos.GroupContextV2.newBuilder().setMasterKey(ByteString.copyFrom(group.masterKeyBytes())).setRevision(group.revision()));
        signalBridge.sendSignalGroupMessage(builder.build(), null, group, 0, null);
        return builder.getTimestamp();
    }

    // ---- EquationAPI ----

    @Override
    public void startListening() {
        signalBridge.startListening();
    }

    @Override
    public boolean isProvisioned() {
        return account != null;
    }

    @Override
    public Account getAccount() {
        return account;
    }

    @Override
    public void createAccount(ProvisioningProtos.ProvisionMessage provisionMessage, String deviceName, DeviceLinkOptions options, Consumer<String> statusUpdates) throws IOException {
        // A new registration helper is created on each call, so none of its state carries across
        // calls.
        new AccountRegistration(this, sqliteStorageBean).createAccount(provisionMessage, deviceName, options, statusUpdates);
    }

    @Override
    public void startProvisioning(ProvisioningClient client) {
        new AccountRegistration(this, sqliteStorageBean).startProvisioning(client);
    }

    @Override
    public RegistrationResponse registerAccount(String number, String captchaToken, String transportChannel) {
        return signalBridge.registerAccount(number, captchaToken, transportChannel, aciStore);
    }

    @Override
    public RegistrationResponse confirmRegistrationCode(String code) {
        return signalBridge.confirmRegistrationCode(code);
    }

    @Override
    public Path getStorageRoot() {
        return storageRoot;
    }

    @Override
    public void unlink() {
        try {
            // An unlink failure is only logged; the caller is not told.
            signalBridge.unlink();
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Unlink failed", ex);
        }
    }

    @Override
    public void shutdown() {
        // Stops the bridge first, then the network monitor, then the message collector.
        signalBridge.shutdown();
        networkMonitor.shutdown();
        messageCollector.shutdown();
    }

    @Override
    public CompletableFuture<Void> requestTransfer(Consumer<String> statusUpdates, byte[] ephemeralBackupKey, ServiceId.Aci aci) {
        // Runs on the common pool; the future completes when the transfer call returns.
        return CompletableFuture.runAsync(() -> signalBridge.requestTransfer(statusUpdates, ephemeralBackupKey, aci));
    }

    @Override
    public MessagingClient getWaveClient() {
        return waveClient;
    }

    @Override
    public void setMessageListener(MessagingClient client) {
        // Kept here for this class's own notifications and also handed to the bridge.
        this.waveClient = client;
        signalBridge.setMessagingClient(client);
    }

    @Override
    public boolean addNetworkListener(Consumer<Boolean> listener) {
        return networkMonitor.addNetworkListener(listener);
    }

    @Override
    public List<UserRecord> getAllUsers() {
        return userService.getAllUsers();
    }

    @Override
    public UserRecord getUserByRecipientKey(RecipientKey recipientKey) {
        return userService.getUserByRecipientKey(recipientKey);
    }

    @Override
    public UserRecord searchByUsername(String username) {
        return usernameService.search(username);
    }

    @Override
    public List<GroupRecord> getAllGroups() {
        return sqliteStorageBean.getGroupData().findAll();
    }

    @Override
    public GroupRecord getGroupRecordByRecipientKey(RecipientKey recipientKey) {
        return sqliteStorageBean.getGroupData().getGroupByRecipientKey(recipientKey);
    }

    @Override
    public List<ChannelRecord> getAllChannels() {
        // The SQLException is rethrown unchecked, since the API method declares none.
        try {
            return sqliteStorageBean.getChannelData().findAll();
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public ChannelRecord getChannelByKey(ChannelKey channelKey) {
        // Unlike getChannelByRecipientKey, an unknown key throws here instead of returning null.
        ChannelRecord channel = sqliteStorageBean.getChannelData().findByKey(channelKey);
        if (channel == null) {
            throw new IllegalArgumentException("No channel " + channelKey);
        }
        return channel;
    }

    @Override
    public ChannelRecord getChannelByRecipientKey(RecipientKey recipientKey) {
        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(recipientKey);
        // Goes from recipient key to channel key, then loads the full record; null when the
        // recipient has no channel.
        return channelKey == null ? null : sqliteStorageBean.getChannelData().findByKey(channelKey);
    }

    @Override
    public List<ChannelRecord> searchChannels(String query, int offset, int limit) {
        // Case-insensitive substring match on titles, using the root locale, with paging done in
        // memory: offset 20 and limit 10 return matches 21 to 30. Every channel's title is looked
        // up on each search.
        String q = query.toLowerCase(Locale.ROOT);
        return getAllChannels().stream().filter(c -> channelTitle(c).toLowerCase(Locale.ROOT).contains(q))
                .skip(offset).limit(limit).toList();
    }

    @Override
    public List<MessageRecord> getMessagesForRecipientKey(RecipientKey recipientKey) {
        return getMessagesForRecipientKey(recipientKey, 0, -1);
    }

    @Override
    public List<MessageRecord> getMessagesForRecipientKey(RecipientKey recipientKey, long from, int limit) {
        return sqliteStorageBean.getMessageData().findByReceiverKey(recipientKey, from, limit).stream()
                .map(this::getMessageRecordFromDb).toList();
    }

    @Override
    public List<SearchMessageRecord> searchMessages(String query) {
        return sqliteStorageBean.getMessageData().search(query, null);
    }

    @Override
    public List<SearchMessageRecord> searchMessagesByRecipientKey(String query, RecipientKey recipientKey) {
        return sqliteStorageBean.getMessageData().search(query, recipientKey);
    }

    @Override
    public FullQuoteRecord getQuoteByMessageKey(MessageKey key) {
        // Null when the message has no quote. When the quoted message is not stored, the result
        // carries the quote with a null message record.
        QuoteRecord quote = sqliteStorageBean.getQuoteData().findByMessageKey(key);
        if (quote == null) {
            return null;
        }
        MessageDbRecord quoted = quote.quotedMessageKey() == null ? null : sqliteStorageBean.getMessageData().findByKey(quote.quotedMessageKey());
        return new FullQuoteRecord(quote, quoted == null ? null : getMessageRecordFromDb(quoted));
    }

    @Override
    public List<ReactionRecord> getReactionsByMessageKey(MessageKey key) {
        return sqliteStorageBean.getReactionData().findByMessageKey(key).stream()
                .map(r -> new ReactionRecord(r.messageKey(), userService.getUserByRecipientKey(r.author()), r.emoji(), r.dateSent())).toList();
    }

    @Override
    public List<AttachmentRecord> getAttachmentsByMessageKey(MessageKey key) {
        return sqliteStorageBean.getAttachmentData().findByMessageKey(key);
    }

    @Override
    public Map<StickerPackRecord, List<StickerRecord>> getStickerPacks() {
        return sqliteStorageBean.getStickerData().findAll();
    }

    @Override
    public Optional<DraftRecord> getDraftForChannel(ChannelKey channelKey) {
        return sqliteStorageBean.getDraftData().findByChannel(channelKey);
    }

    @Override
    public void clearDraft(ChannelKey channelKey) {
        sqliteStorageBean.getDraftData().clear(channelKey);
    }

    @Override
    public void updateDraft(ChannelKey channelKey, UpdateDraftRequest draftRequest) {
        sqliteStorageBean.getDraftData().update(channelKey, draftRequest);
    }

    @Override
    public void storeReactionRecord(CreateReactionRequest request) {
        sqliteStorageBean.getReactionData().addReaction(request);
    }

    @Override
    public void clientRead(ChannelKey channelKey, long upToTimestamp) {
        ChannelRecord channel = getChannelByKey(channelKey);
        // Nothing happens when the point is not past what is already read, so repeated or older
        // calls send no receipts and start no timers.
        if (upToTimestamp <= channel.lastRead()) {
            return;
        }
        UserKey me = account.getUser().key();
        long now = System.currentTimeMillis();
        boolean expiring = false;
        Map<UserKey, List<Long>> bySender = new HashMap<>();
        // Scans the messages after lastRead, from lastRead + 1 onward, skipping those sent after
        // upToTimestamp and those this account sent.
        for (MessageDbRecord m : sqliteStorageBean.getMessageData().findByReceiverKey(channel.recipient().key(), channel.lastRead() + 1, -1)) {
            if (m.dateSent() > upToTimestamp || me.equals(m.senderKey())) {
                continue;
            }
            // Sent times are grouped by sender so that each sender gets one receipt call listing
            // all of them. For example, three messages from A and one from B give two calls.
            bySender.computeIfAbsent(m.senderKey(), k -> new ArrayList<>()).add(m.dateSent());
            // A disappearing message starts its countdown on read: it has an expiry and its
            // countdown has not started yet (expireStarted is 0).
            if (m.expiresIn() > 0 && m.expireStarted() == 0) {
                sqliteStorageBean.getMessageData().updateExpireStarted(m.key(), now);
                expiring = true;
            }
        }
        for (Map.Entry<UserKey, List<Long>> e : bySender.entrySet()) {
            try {
                // A failure is logged per sender and the loop goes on. The sender needs a service
                // id here, because Optional.get throws on an empty one.
                signalBridge.sendReadReceipt(e.getValue(), userService.getUserByUserKey(e.getKey()).getServiceId().get());
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Could not send read receipt", ex);
            }
        }
        // The collector is woken only when some message started expiring in this pass.
        if (expiring) {
            messageCollector.trigger();
        }
        // lastRead moves only after the receipts and expiry updates are done; then the new unread
        // count is pushed to the client.
        sqliteStorageBean.getChannelData().updateLastRead(channelKey, upToTimestamp);
        checkUnreadMessagesForChannel(channelKey);
    }

    @Override
    public void retrieveUserByUuidAndProfileKey(UUID uuid, byte[] profileKey) {
        // The returned future is dropped, so this returns before the profile is fetched.
        retrieveAndStoreProfile(new ServiceId.Aci(uuid), profileKey);
    }

    @Override
    public void retrieveUserByUuidAndProfileKey(UserRecord userRecord) {
        retrieveAndStoreProfile(userRecord.aci(), userRecord.profileKey());
    }

    @Override
    public void deleteMessage(MessageKey messageKey, boolean remoteDelete) {
        // A local delete only removes the row. A remote delete sends a Delete for the message's
        // sent time to its channel and then marks the row remote-deleted, even when the send
        // failed.
        MessageDbRecord record = sqliteStorageBean.getMessageData().findByKey(messageKey);
        if (!remoteDelete) {
            sqliteStorageBean.getMessageData().delete(messageKey);
            return;
        }
        try {
            sendToChannel(record.receiverKey(), SignalServiceProtos.DataMessage.newBuilder()
                    .setDelete(SignalServiceProtos.DataMessage.Delete.newBuilder().setTargetSentTimestamp(record.dateSent())));
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Could not send the remote delete", ex);
        }
        sqliteStorageBean.getMessageData().remoteDelete(messageKey);
    }

    @Override
    public long sendMessage(RecipientKey key, Message message) throws IOException {
        return signalBridge.sendMessage(key, message);
    }

    @Override
    public long sendMessage(RecipientKey key, Message message, long sentTimestampHint, List<Attachment> attachments) throws IOException {
        // The attachments are set on the message, and the hint is used only when the message has
        // no timestamp yet (0).
        message.attachment(attachments);
        if (message.getTimestamp() == 0) {
            message.timestamp(sentTimestampHint);
        }
        return signalBridge.sendMessage(key, message);
    }

    @Override
    public long sendGroupMessage(RecipientKey key, Message message) throws IOException {
        // Crypto and session errors are wrapped in IOException to fit this overload's signature.
        try {
            return signalBridge.sendGroupMessage(key, message);
        } catch (InvalidCertificateException | InvalidInputException | UntrustedIdentityException | NoSessionException
                | InvalidKeyException | InvalidRegistrationIdException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public long sendGroupMessage(RecipientKey key, Message message, List<Attachment> attachments) throws IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException {
        return signalBridge.sendGroupMessage(key, message.attachment(attachments));
    }

    @Override
    public long sendReaction(String emoji, MessageKey messageKey, boolean remove) throws IOException {
        // The stored message record is passed to the bridge, which takes the reaction's target
        // from it.
        return signalBridge.sendReaction(emoji, sqliteStorageBean.getMessageData().findByKey(messageKey), remove);
    }

    @Override
    public void sendReaction(RecipientKey recipientKey, RecipientKey target, String emoji, MessageKey messageKey, boolean remove) throws IOException {
        sendReaction(emoji, messageKey, remove);
    }

    @Override
    public long sendGroupReaction(GroupRecord group, RecipientKey target, String emoji, MessageKey messageKey, boolean remove) throws IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException {
        return sendReaction(emoji, messageKey, remove);
    }

    @Override
    public MessageRecord sendExpireTimerMessage(RecipientKey recipientKey, int expireTimer) {
        // The timer is saved locally before sending, so it applies even when the send fails.
        sqliteStorageBean.getRecipientData().setExpireMessages(recipientKey, expireTimer);
        // -1 stays when the send fails, and the info message then uses the current time instead.
        long timestamp = -1;
        try {
            timestamp = signalBridge.sendModifyUserTimerMessage(recipientKey, expireTimer);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Could not send the timer update", ex);
        }
        InsertMessageRequest request = new InsertMessageRequest();
        request.setSenderKey(account.getUser().key());
        request.setReceiverKey(recipientKey);
        request.setContent("");
        // A null sender selects the info text for a change made by this account.
        request.setInfoMessage(createTimerInfoMessage(expireTimer, null));
        request.setTimestamp(timestamp > 0 ? timestamp : System.currentTimeMillis());
        MessageKey key = sqliteStorageBean.getMessageData().insertMessage(request);
        // Reloaded from storage, so the client gets the stored form with its sender resolved.
        MessageRecord record = getMessageRecordFromDb(sqliteStorageBean.getMessageData().findByKey(key));
        if (waveClient != null) {
            waveClient.gotMessageRecord(record);
        }
        return record;
    }

    @Override
    public long sendStickerMessage(RecipientKey key, SendStickerRequest sendStickerRequest) throws IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException {
        // The pack id and key are copied into byte strings; sendToChannel stamps the timestamp and
        // picks the 1:1 or group path.
        return sendToChannel(key, SignalServiceProtos.DataMessage.newBuilder().setSticker(SignalServiceProtos.DataMessage.Sticker.newBuilder()
                .setPackId(ByteString.copyFrom(sendStickerRequest.packId())).setPackKey(ByteString.copyFrom(sendStickerRequest.packKey()))
                .setStickerId(sendStickerRequest.stickerId()).setEmoji(sendStickerRequest.emoji())));
    }

    @Override
    public DistributionListDbRecord createDistributionList(String name, Set<RecipientKey> members) {
        return sqliteStorageBean.getDistributionListData().create(name, members);
    }

    @Override
    public void updateCanvas(CanvasDbRecord canvasRecord) {
        // Canvas changes made here are attributed to this account's recipient key.
        RecipientKey me = account.getUser().recipient().key();
        CanvasData canvasData = sqliteStorageBean.getCanvasData();
        // Updates only when the record has a key that exists in storage. A missing or unknown key
        // creates a new canvas from the channel key and identifier.
        CanvasKey key = canvasRecord.key() != null && canvasData.findByKey(canvasRecord.key()) != null
                ? canvasData.updateCanvas(new UpdateCanvasRequest(canvasRecord.key(), me, canvasRecord.body(), canvasRecord.bodyRanges(), canvasRecord.version()))
                : canvasData.createCanvas(new CreateCanvasRequest(canvasRecord.channelKey(), canvasRecord.identifier(), me, canvasRecord.body(), canvasRecord.bodyRanges(), canvasRecord.version()));
        try {
            // The stored result is re-read and sent. A send failure is logged and the local change
            // stays.
            signalBridge.sendCanvasMessage(canvasData.findByKey(key));
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Could not send the canvas", ex);
        }
    }

    @Override
    public List<CanvasDbRecord> getCanvasListByChannel(ChannelKey channelKey) {
        return sqliteStorageBean.getCanvasData().getByChannel(channelKey, -1);
    }

    @Override
    public Username reserveUsername(String nickname) {
        return usernameService.reserve(nickname);
    }

    @Override
    public boolean confirmReservation(Username username) {
        return usernameService.confirm(username);
    }

    @Override
    public void updateUsernameLink(UsernameLink usernameLink) {
        usernameService.updateLink(usernameLink);
    }

    @Override
    public void exportCloudBackup(BackupStatus listener) {
        backupExporter.exportCloudBackup(listener);
    }

    @Override
    public void exportFileBackup(BackupStatus listener, Path path) {
        backupExporter.exportFileBackup(listener, path);
    }

    @Override
    public void requestBackfill(MessageKey messageKey, Consumer<BackfillRequestUpdate> consumer) {
        // The listener is optional; the backfill request is made either way.
        if (consumer != null) {
            attachmentService.addBackfillListener(messageKey, consumer);
        }
        // The message is loaded and turned into a full record, with its sender resolved, before
        // the processor requests the backfill.
        syncMessageProcessor.requestBackfill(getMessageRecordFromDb(sqliteStorageBean.getMessageData().findByKey(messageKey)));
    }

    @Override
    public List<CallRecord> getAllCalls() {
        return waveCallManager.getAllCalls();
    }

    @Override
    public void sendCallHangupMessage(Call call) {
        waveCallManager.sendCallHangupMessage(call);
    }

    @Override
    public void enableVideoCall(boolean videoOn) {
        waveCallManager.enableVideoCall(videoOn);
    }

    @Override
    public Call prepareOutgoingCall(RecipientKey recipientKey, boolean offer) {
        return waveCallManager.prepareOutgoingCall(recipientKey, offer);
    }

    @Override
    public Call prepareOutgoingGroupCall(RecipientKey recipientKey, boolean offer) {
        return waveCallManager.prepareOutgoingGroupCall(recipientKey, offer);
    }

    @Override
    public void startOutgoingCall() {
        waveCallManager.startOutgoingCall();
    }

    @Override
    public void startOutgoingGroupCall() {
        waveCallManager.startOutgoingGroupCall();
    }

    @Override
    public void acceptCall() {
        waveCallManager.acceptCall();
    }

    @Override
    public void hangupCall(Call call) {
        waveCallManager.hangupCall(call);
    }

    @Override
    public void ignoreCall() {
        waveCallManager.ignoreCall();
    }

    @Override
    public boolean enableCheats(boolean enabled) {
        return cheatManager.enableCheats(enabled);
    }

    @Override
    public boolean hasCheatsEnabled() {
        return cheatManager.hasCheatsEnabled();
    }

    @Override
    public boolean setCheatFor(String cheat, boolean on) {
        return cheatManager.setCheatFor(cheat, on);
    }

    @Override
    public boolean hasCheatFor(String cheat) {
        return cheatManager.hasCheatFor(cheat);
    }

    @Override
    public void setEnableServerProxy(boolean activeServerProxy) {
        // Kept as a stored preference; isEnabledServerProxy reads it back, with false when unset.
        sqliteStorageBean.preference().putBoolean("proxyserver.enabled", activeServerProxy);
    }

    @Override
    public boolean isEnabledServerProxy() {
        return sqliteStorageBean.preference().getBoolean("proxyserver.enabled", false);
    }
}
