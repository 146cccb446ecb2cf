/*
 * Receipt identity as a UUID; new ReceiptKey() generates a random one.
 */
package io.pelvilin.clientdata.message;

import java.util.UUID;

public record ReceiptKey(UUID uuid) {

    public ReceiptKey() {
        this(UUID.randomUUID());
    }
}
