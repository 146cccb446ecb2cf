package io.pelvilin.equation.model;

import io.pelvilin.clientdata.quote.QuoteRecord;

/**
 * A quote and the quoted message, which is null when it is not stored.
 */
public record FullQuoteRecord(QuoteRecord quote, MessageRecord quotedMessage) {
}
