package io.pelvilin.equation.attachment;

import io.pelvilin.clientdata.message.MessageKey;

/**
 * What a backfill request brought: the number of attachments updated, or the error.
 */
public record BackfillRequestUpdate(MessageKey messageKey, int attachments, String error) {
}
