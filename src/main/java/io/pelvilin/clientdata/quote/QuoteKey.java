/*
 * Quote identity as a UUID; new QuoteKey() generates a random one.
 */
package io.pelvilin.clientdata.quote;

import java.util.UUID;

public record QuoteKey(UUID uuid) {

    public QuoteKey() {
        this(UUID.randomUUID());
    }
}
