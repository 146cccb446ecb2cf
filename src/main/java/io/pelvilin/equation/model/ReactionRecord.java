/*
 * Holds one emoji reaction: the message it targets, its author and its time.
 */
package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.equation.user.UserRecord;

public record ReactionRecord(MessageKey messageKey, UserRecord author, String emoji, long timestamp) {
}
