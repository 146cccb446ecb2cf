package io.pelvilin.equation;

import io.pelvilin.clientdata.attachment.AttachmentKey;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.distributionlist.DistributionListDbRecord;
import io.pelvilin.clientdata.draft.DraftRecord;
import io.pelvilin.clientdata.draft.UpdateDraftRequest;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptDbRecord;
import io.pelvilin.clientdata.reaction.CreateReactionRequest;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.search.SearchMessageRecord;
import io.pelvilin.clientdata.sticker.StickerPackRecord;
import io.pelvilin.clientdata.sticker.StickerRecord;
import io.pelvilin.equation.attachment.BackfillRequestUpdate;
import io.pelvilin.equation.backup.BackupStatus;
import io.pelvilin.equation.call.CallRecord;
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
import io.pelvilin.equation.model.Story;
import io.pelvilin.equation.provision.ProvisioningClient;
import io.pelvilin.equation.user.Account;
import io.pelvilin.equation.user.UserRecord;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidRegistrationIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.usernames.Username;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.internal.ProvisioningProtos;

/**
 * Facade over account, messaging, storage, call and proxy operations; many methods have no-op
 * defaults, so an implementation only overrides what it supports.
 */
public interface EquationAPI {

    /**
     * Stores internal state
     * @param supportsDeletedMessages true if client stores the text of deleted messages instead of just the delete marker
     * @return true if an account can be loaded, false otherwise
     */
    boolean initialize(boolean supportsDeletedMessages);

    /**
     * Stores internal state
     * @return true if an account can be loaded, false otherwise
     */
    boolean initialize();

    /**
     * No-op by default, so an implementation that never overrides this never starts receiving.
     */
    default void startListening() {

    }

    boolean isProvisioned();

    Account getAccount();

    void createAccount(
            ProvisioningProtos.ProvisionMessage provisionMesssage,
            String deviceName,
            DeviceLinkOptions options,
            Consumer<String> statusUpdates) throws IOException;

    Path getStorageRoot();

    default void unlink() {

    }

    /**
     * Close all connections to prepare for process exit.
     */
    default void shutdown() {

    }

    /**
     * The default transfer always fails at once with a bare RuntimeException, so callers must
     * handle a failed future unless the implementation overrides this.
     */
    default CompletableFuture<Void> requestTransfer(Consumer<String> statusUpdates, byte[] ephemeralBackupKey, ServiceId.Aci aci) {
        return CompletableFuture.failedFuture(new RuntimeException());
    }

    MessagingClient getWaveClient();

    List<UserRecord> getAllUsers();

    UserRecord getUserByRecipientKey(RecipientKey userKey);

    /**
     * Search for a user by exact username match.
     *
     * @param username the username to search for (without the nickname prefix, e.g., "alice" not "alice.123")
     * @return the user record if found and discoverable, null otherwise
     */
    UserRecord searchByUsername(String username);

    List<GroupRecord> getAllGroups();

    GroupRecord getGroupRecordByRecipientKey(RecipientKey groupKey);

    /**
     * Get all channels (groups and private chats in the new model)
     * @return List of current ChannelRecords
     */
    List<ChannelRecord> getAllChannels();

    /**
     * Retrieve a channel by its key
     * @param channelKey
     * @return existing ChannelRecord
     * @throws IllegalArgumentException if ChannelRecord does not exist
     */
    ChannelRecord getChannelByKey(ChannelKey channelKey);

    /**
     * @deprecated will be removed
     */
    @Deprecated(forRemoval = true)
    default ChannelRecord getChannelForRecipientKey(RecipientKey key) {
        // The default returns null rather than throwing, so callers of this deprecated lookup must
        // null-check.
        return null;
    }

    ChannelRecord getChannelByRecipientKey(RecipientKey recipientKey);

    /**
     * Search for channels (groups and private chats) by title.
     * For p2p channels, searches the contact's name.
     * For group channels, searches the group title.
     *
     * @param query search query (case-insensitive)
     * @param offset offset for pagination
     * @param limit maximum number of results
     * @return list of matching ChannelRecords
     */
    List<ChannelRecord> searchChannels(String query, int offset, int limit);

    List<MessageRecord> getMessagesForRecipientKey(RecipientKey recipientKey);

    List<MessageRecord> getMessagesForRecipientKey(RecipientKey recipientKey, long from, int limit);

    /**
     * Walk down a reference chain to the origin of chained edits.  Respects deletion
     * and edit marks while handling ineligible replacements (ok to skip them entirely)
     * @param messageKey the latest message replacement in a chain
     * @return a list of the whole chain
     */
    default List<MessageRecord> getMessageHistory(MessageKey messageKey) {
        // The default history is an empty immutable list, even for a message that exists; callers
        // cannot tell "no history" from "not supported".
        return List.of();
    }

    List<SearchMessageRecord> searchMessages(String query);

    List<SearchMessageRecord> searchMessagesByRecipientKey(String query, RecipientKey recipientKey);


    FullQuoteRecord getQuoteByMessageKey(MessageKey key);

    List<ReactionRecord> getReactionsByMessageKey(MessageKey key);

    default List<ReceiptDbRecord> getReceiptsByMessageKey(MessageKey key) {
        return List.of();
    }

    List<AttachmentRecord> getAttachmentsByMessageKey(MessageKey key);

    /**
     * If you have the attachment record key, then you need to know the status of it.  We also have to handle things like checking if there are incremental parts, too.
     * @param key
     * @return
     */
    default Attachment.LocalDownloadStatus getAttachmentStatus(AttachmentKey key) {
        // The default returns null, not a status value, so callers must treat null as "status
        // unknown".
        return null;
    }

    /**
     * Download the whole thing, it doesn't matter if it's a small thing.  Incremental streams automatically do the full spill over.  You still have to handle thumbnails separately.
     * @param key
     * @return
     */
    default CompletableFuture<InputStream> getAttachmentInputStream(AttachmentKey key) {
        // The default returns a null future rather than a completed or failed one; chaining on it
        // directly throws NullPointerException.
        return null;
    }

    /**
     * Our attachment size calculator is precise once we get server feedback about whether the upload was successful but it can't be perfectly precise before that.  This updates the attachment record with the size that the server actually contains
     * @param key
     * @param newSize
     */
    default void updateAttachtmentEncryptedSize(AttachmentKey key, int newSize) {

    }

    Map<StickerPackRecord, List<StickerRecord>> getStickerPacks();

    Optional<DraftRecord> getDraftForChannel(ChannelKey channelKey);

    default List<Story> getStories() {
        return List.of();
    }

    void startProvisioning(ProvisioningClient client);

    void storeReactionRecord(CreateReactionRequest request);

    void clientRead(ChannelKey channelKey, long upToTimestamp);

    /**
     * The client has acknowledged that they have viewed the resource.  If configured, its lifespan is reduced for future loads.
     * @param key
     */
    default void clientViewedOnce(MessageKey key) {

    }

    void retrieveUserByUuidAndProfileKey(UUID uuid, byte[] profileKey);

    default void retrieveUserByUuidAndProfileKey(UserRecord userRecord) {

    }

    void deleteMessage(MessageKey messageKey, boolean remoteDelete);

    /**
     * Delete all the messages in this ChannelRecord
     */
    default void deleteMessagesByRecipientKey(RecipientKey recipient, long deletedAt) {

    }

    void clearDraft(ChannelKey channelKey);

    void updateDraft(ChannelKey channelKey, UpdateDraftRequest draftRequest);

    default boolean updateNickInfo(ServiceId serviceId, String given, String family, String note) {
        // The default reports success without storing anything.
        return true;
    }

    default boolean updateMuteUntil(RecipientKey recipientKey, long until) {
        // The default reports success without storing anything, so a true result does not prove
        // the mute was applied.
        return true;
    }

    default void updateGroupTitleAndDescription(String title, String description, byte[] avatarBytes, GroupRecord record) {

    }

    default void updateMyProfile(String name, String about, boolean isRemoveAvatar, Optional<Path> avatarUpload) {

    }

    default void submitCaptchaAndResend(String captcha) {

    }

    /**
     * @deprecated use PartialSendBuilder to allow resending of failed deliveries
     */
    @Deprecated
    long sendGroupMessage(RecipientKey key, Message message, List<Attachment> attachments) throws IOException, org.signal.libsignal.metadata.certificate.InvalidCertificateException, org.signal.libsignal.zkgroup.InvalidInputException, org.whispersystems.signalservice.api.crypto.UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException;

    /**
     * Typical use case to send an edit but still deliver it to all eligible recipients
     * @param key
     * @param message
     * @return
     * @throws IOException
     */
    default long sendGroupMessage(RecipientKey key, Message message) throws IOException {
        // The default sends nothing and returns 0 as the timestamp.
        return 0;
    }

    /**
     * @deprecated use PartialSendBuilder to allow resending of failed deliveries
     */
    @Deprecated
    long sendMessage(RecipientKey key, Message message, long sentTimestampHint, List<Attachment> attachments) throws IOException;

    default long sendMessage(RecipientKey key, Message message) throws IOException {
        // The default sends nothing and returns 0 as the timestamp.
        return 0;
    }

    default void sendTypingMessage(RecipientKey recipientKey, boolean isTyping) throws IOException {

    }

    default long sendReaction(String emoji, MessageKey messageKey, boolean remove) throws IOException {
        // The default sends nothing and returns -1, which differs from the 0 returned by the
        // default send methods.
        return -1;
    }

    /**
     * @deprecated replaced by #sendReaction
     */
    @Deprecated(forRemoval = true)
    void sendReaction(RecipientKey recipientKey, RecipientKey target, String emoji, MessageKey messageKey, boolean remove) throws IOException;

    /**
     * @deprecated replaced by emoji version
     */
    @Deprecated(forRemoval = true)
    long sendGroupReaction(GroupRecord group, RecipientKey target, String emoji, MessageKey messageKey, boolean remove) throws IOException, org.signal.libsignal.metadata.certificate.InvalidCertificateException, org.signal.libsignal.zkgroup.InvalidInputException, org.whispersystems.signalservice.api.crypto.UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException;


    MessageRecord sendExpireTimerMessage(RecipientKey recipientKey, int expireTimer);

    long sendStickerMessage(RecipientKey key, SendStickerRequest sendStickerRequest) throws IOException, org.signal.libsignal.metadata.certificate.InvalidCertificateException, org.signal.libsignal.zkgroup.InvalidInputException, org.whispersystems.signalservice.api.crypto.UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException;

    /**
     * Used to get attachment stubs and thumbnails out to client devices.
     * @param story
     */
    default void sendStory(Story story) {

    }

    DistributionListDbRecord createDistributionList(String name, Set<RecipientKey> members);

    /**
     * Not all recipients will have a recipient key but they at least have a channel.  A recipient can be part of group messaging or p2p messaging so we need the channel
     * @param canvasRecord
     */
    default void updateCanvas(CanvasDbRecord canvasRecord) {

    }

    default List<CanvasDbRecord> getCanvasListByChannel(ChannelKey channelKey) {
        return List.of();
    }


    default List<CanvasDbRecord> getCanvasHistory(ChannelKey channelKey, String canvasIdentifier) {
        return List.of();
    }

    /**
     * Expect method to return null if client doesn't support usernames
     * @param nickname
     * @return
     */
    Username reserveUsername(String nickname);

    boolean confirmReservation(Username username);

    void updateUsernameLink(UsernameLink usernameLink);

    void exportCloudBackup(BackupStatus listener);

    void exportFileBackup(BackupStatus listener, Path path);

    /**
     * @deprecated use method with consumer!
     * @param messageKey
     */
    @Deprecated
    default void requestBackfill(MessageKey messageKey) {
        // Delegates with a null consumer, so overriding implementations of the two-argument form
        // must accept a null callback.
        requestBackfill(messageKey, null);
    }

    /**
     * @param messageKey the client original message
     * @param consumer the callback to tell them what just happened
     */
    default void requestBackfill(MessageKey messageKey, Consumer<BackfillRequestUpdate> consumer) {

    }

    List<CallRecord> getAllCalls();

    void sendCallHangupMessage(Call call);

    void enableVideoCall(boolean videoOn);

    /**
     *
     * @param recipientKey
     * @param offer is it offer or answer
     * @return
     */
    Call prepareOutgoingCall(RecipientKey recipientKey, boolean offer);

    /**
     *
     * @param recipientKey
     * @param offer is it offer or answer
     * @return
     */
    Call prepareOutgoingGroupCall(RecipientKey recipientKey, boolean offer);

    void startOutgoingCall();

    void startOutgoingGroupCall();

    void acceptCall();

    void hangupCall(Call blockCall);

    void ignoreCall();

    default void setOnFatalError(Supplier<Boolean> stopOnFatalError) {

    }

    default void setOnRestartRequest(Consumer<String> supervisorRestartFn) {

    }

    void setMessageListener(MessagingClient wsl);

    boolean addNetworkListener(Consumer<Boolean> active);

    /**
     * Register account with Signal servers.
     *
     * This is a two-step process that will be completed in two separate calls.  The first step does the registration and thus causes
     * Signal to transmit an SMS code at the given number.  The second step is where the client collects the incoming text message and use
     * that to complete the registration.
     *
     * @param number phone # to own by local client
     * @return response containing status update and verification code
     */
    default RegistrationResponse registerAccount(String number, String captchaToken, String transportChannel) {
        // The default returns null, so callers must null-check before reading the response.
        return null;
    }

    default RegistrationResponse confirmRegistrationCode(String code) {
        return null;
    }

    default boolean enableCheats(boolean checksEnabled) {
        // The default refuses cheats and returns false; the query methods below also report false.
        return false;
    }

    default boolean hasCheatsEnabled() {
        return false;
    }

    default boolean setCheatFor(String cheat_type, boolean isOn) {
        return false;
    }

    default boolean hasCheatFor(String cheat_type) {
        return false;
    }

    /**
     * @param useProxy proxy to be used or not
     */
    default void setUseProxy(boolean useProxy) {

    }

    /**
     * @return the current setting, not a cheat setting
     */
    default boolean isUseProxy() {
        return false;
    }

    /**
     * Set this if the client will be configuring the XPC proxy on the server side rather than
     * the default where an embedded SOCKS proxy on the client device is connected directly to the
     * HTTP CONNECT endpoint on the server.
     * @param activeServerProxy
     */
    default void setEnableServerProxy(boolean activeServerProxy) {

    }

    default boolean isEnabledServerProxy() {
        return false;
    }

    default void shareProxyWithChannel(ChannelKey channelKey) {

    }

    /**
     * @param useQuic connect using quic transport if available
     */
    default void setUseQuic(boolean useQuic) {

    }

    /**
     * @return the current setting, not a cheat setting
     */
    default boolean isUseQuic() {
        return false;
    }

    /**
     * @param useLibsignalNet use libsignal-net as client instead of libsignal client
     */
    default void setUseLibsignalNet(boolean useLibsignalNet) {

    }

    /**
     * @return the current setting, not a cheat setting
     */
    default boolean isUseLibsignalNet() {
        return false;
    }

    default void pinMessage(ChannelKey channelKey, MessageKey messageKey) {

    }

    default List<MessageKey> getPinMessages(ChannelKey channelKey) {
        return List.of();
    }
}
