/*
 * Message identity as a UUID; the no-argument constructor makes a random one.
 */
package io.pelvilin.clientdata.message;

import java.util.UUID;

public record MessageKey(UUID uuid) {

    public MessageKey() {
        this(UUID.randomUUID());
    }
}
