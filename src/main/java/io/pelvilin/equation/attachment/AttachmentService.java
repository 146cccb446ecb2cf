/*
 * Takes an attachment backfill response, finds the message it targets by author and sent
 * timestamp, rewrites the pointers of that message's stored attachments and downloads them, then
 * reports the outcome to a listener registered for that message key. Listeners are kept in a
 * concurrent map filled by addBackfillListener and only read by processBackfillResponse, so a
 * listener must be registered before the response arrives to hear about it.
 */
package io.pelvilin.equation.attachment;

import io.pelvilin.clientdata.attachment.AttachmentData;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.equation.AttachmentUtil;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.user.UserRecord;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.internal.SignalServiceProtos;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.AttachmentBackfillResponse;

/**
 * Applies attachment backfill responses and reports them to the listener of the message.
 */
public class AttachmentService {

    private static final Logger LOG = Logger.getLogger(AttachmentService.class.getName());

    private final EquationManager equation;
    /**
     * One listener per message key; registering again for the same key replaces the earlier one,
     * and entries stay after a response is handled.
     */
    private final Map<MessageKey, Consumer<BackfillRequestUpdate>> listeners = new ConcurrentHashMap<>();

    public AttachmentService(EquationManager equation) {
        this.equation = equation;
    }

    public void addBackfillListener(MessageKey messageKey, Consumer<BackfillRequestUpdate> listener) {
        // A null listener is ignored, since ConcurrentHashMap rejects null values.
        if (listener != null) {
            listeners.put(messageKey, listener);
        }
    }

    public void processBackfillResponse(AttachmentBackfillResponse response) {
        SignalServiceProtos.AddressableMessage target = response.getTargetMessage();
        MessageDbRecord message = null;
        try {
            // An unknown author or an unparsable service id leaves message null, and the response
            // is dropped with a warning.
            UserRecord author = equation.getUserService().getUserByServiceId(ServiceId.parseFromString(target.getAuthorServiceId())).orElse(null);
            message = author == null ? null : equation.getSqliteStorageBean().getMessageData()
                    .getByFromRecipientKeyAndDateSent(author.recipient().key(), target.getSentTimestamp());
        } catch (ServiceId.InvalidServiceIdException ex) {
            LOG.log(Level.WARNING, "Invalid author in backfill response", ex);
        }
        if (message == null) {
            LOG.warning("Backfill response for an unknown message");
            return;
        }
        // Without a registered listener the result goes to a no-op, so the response is still
        // applied.
        Consumer<BackfillRequestUpdate> listener = listeners.getOrDefault(message.key(), u -> { });
        if (response.hasError()) {
            // An error response reports zero attachments and the error's enum name, and touches no
            // stored attachment.
            listener.accept(new BackfillRequestUpdate(message.key(), 0, response.getError().name()));
            return;
        }
        AttachmentData attachmentData = equation.getSqliteStorageBean().getAttachmentData();
        List<AttachmentRecord> stored = attachmentData.findByMessageKey(message.key());
        List<AttachmentBackfillResponse.AttachmentData> received = response.getAttachments().getAttachmentsList();
        int count = 0;
        // Stored and received attachments are matched by position up to the shorter list: with 3
        // stored and 2 received only indices 0 and 1 are considered, and received entries with no
        // attachment are skipped.
        for (int i = 0; i < Math.min(stored.size(), received.size()); i++) {
            if (received.get(i).hasAttachment()) {
                AttachmentRecord old = stored.get(i);
                SignalServiceProtos.AttachmentPointer pointer = received.get(i).getAttachment();
                // The new pointer is saved before the download, so it stays saved even when the
                // download fails; only successful downloads count toward the reported number.
                attachmentData.updatePointer(old.key(), pointer);
                try {
                    // A fresh record carries the new pointer with the old key, message key, path
                    // and encrypted size, since the record in hand still holds the old pointer.
                    AttachmentUtil.storeAttachmentFromRecord(new AttachmentRecord(old.key(), old.messageKey(), pointer, old.path(), old.encryptedSize()), equation);
                    count++;
                } catch (IOException ex) {
                    LOG.log(Level.WARNING, "Backfilled attachment download failed", ex);
                }
            }
        }
        listener.accept(new BackfillRequestUpdate(message.key(), count, null));
    }
}
