/*
 * One hit of MessageData.search: the message, its channel, its body and its sent time.
 */
package io.pelvilin.clientdata.search;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;

public record SearchMessageRecord(MessageKey messageKey, RecipientKey receiverKey, String body, long dateSent) {
}
