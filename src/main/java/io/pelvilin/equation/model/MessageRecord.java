package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.user.UserRecord;

import java.util.List;

/**
 * A stored message as the app sees it. editOf is the message this one edits, or null.
 */
public record MessageRecord(MessageKey key, UserRecord sender, RecipientKey receiverKey, String body, List<BodyRange> bodyRanges,
        long dateSent, int expiresIn, long expireStarted, ReceiptType receiptType, InfoMessage infoMessage,
        boolean remoteDeleted, MessageKey editOf) {
}
