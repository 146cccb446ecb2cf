/*
 * A reaction keyed by UUIDs, which ReactionData.addReaction resolves to message and recipient ids.
 */
package io.pelvilin.clientdata.reaction;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;

public record CreateReactionRequest(MessageKey messageKey, RecipientKey author, String emoji, long dateSent) {
}
