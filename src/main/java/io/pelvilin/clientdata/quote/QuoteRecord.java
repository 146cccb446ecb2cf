package io.pelvilin.clientdata.quote;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;

import java.util.List;

/**
 * messageKey is the quoting message; quotedMessageKey is null when the original is unknown.
 */
public record QuoteRecord(QuoteKey key, MessageKey messageKey, MessageKey quotedMessageKey, String text, List<BodyRange> mentions, Type type) {

    /**
     * NORMAL is the only type and the fallback when the stored type is null.
     */
    public enum Type {
        NORMAL
    }
}
