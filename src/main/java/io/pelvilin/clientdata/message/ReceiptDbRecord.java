/*
 * One receipt as ReceiptData inserts it; user may be null.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.user.UserKey;

public record ReceiptDbRecord(ReceiptKey key, UserKey user, MessageKey message, ReceiptType type, long timestamp, ReceiptProtocol protocol) {
}
