package io.pelvilin.clientdata.user;

import java.util.UUID;

/**
 * Identifies a user row; the no-arg constructor makes a random one.
 */
public record UserKey(UUID uuid) {

    public UserKey() {
        this(UUID.randomUUID());
    }

    /** Used as a directory name, so just the uuid. */
    @Override
    public String toString() {
        return uuid.toString();
    }
}
