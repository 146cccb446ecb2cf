package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;

import java.util.List;

/**
 * A stored message. receiverKey is the channel's recipient (user or group); editOf is the message
 * this one edits, or null.
 */
public record MessageDbRecord(MessageKey key, UserKey senderKey, RecipientKey receiverKey, String body,
        List<BodyRange> bodyRanges, long dateSent, long dateReceived, int expiresIn, long expireStarted,
        ReceiptType receiptType, StoryType storyType, InfoMessage infoMessage, boolean viewOnce,
        boolean remoteDeleted, int flags, MessageKey editOf) {
}
