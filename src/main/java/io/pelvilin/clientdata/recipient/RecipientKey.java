/*
 * Recipient identity as a UUID, random when built without arguments; serialize returns
 * UUID.toString().
 */
package io.pelvilin.clientdata.recipient;

import java.util.UUID;

public record RecipientKey(UUID uuid) {

    public RecipientKey() {
        this(UUID.randomUUID());
    }

    public String serialize() {
        return uuid.toString();
    }
}
