/*
 * Wraps the UUID stored in canvas.cvkey; the no-argument constructor draws a random one.
 */
package io.pelvilin.clientdata.canvas;

import java.util.UUID;

public record CanvasKey(UUID uuid) {

    public CanvasKey() {
        this(UUID.randomUUID());
    }
}
