/*
 * Wraps the UUID stored in attachment.akey; the no-argument constructor draws a random one.
 */
package io.pelvilin.clientdata.attachment;

import java.util.UUID;

public record AttachmentKey(UUID uuid) {

    public AttachmentKey() {
        this(UUID.randomUUID());
    }
}
