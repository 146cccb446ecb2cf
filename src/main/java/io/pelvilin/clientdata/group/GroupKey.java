/*
 * Wraps the UUID stored in grp.gkey; the no-argument constructor draws a random one.
 */
package io.pelvilin.clientdata.group;

import java.util.UUID;

public record GroupKey(UUID uuid) {

    public GroupKey() {
        this(UUID.randomUUID());
    }
}
