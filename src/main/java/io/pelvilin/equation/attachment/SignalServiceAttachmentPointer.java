/*
 * Wraps a wire AttachmentPointer as the uploaded form of an attachment.
 */
package io.pelvilin.equation.attachment;

import java.util.Optional;

import org.whispersystems.signalservice.internal.SignalServiceProtos;

/**
 * An uploaded attachment: cdn key, key, digest, size, content type, file name and upload time.
 */
public class SignalServiceAttachmentPointer extends SignalServiceAttachment {

    private final SignalServiceProtos.AttachmentPointer pointer;

    public SignalServiceAttachmentPointer(SignalServiceProtos.AttachmentPointer pointer) {
        this.pointer = pointer;
    }

    /**
     * toBuilder gives a new builder, so changes to it leave the wrapped pointer untouched.
     */
    public SignalServiceProtos.AttachmentPointer.Builder toAttachmentPointerBuilder() {
        return pointer.toBuilder();
    }

    /**
     * Tells an unset file name from an empty one by checking hasFileName.
     */
    public Optional<String> getFileName() {
        return pointer.hasFileName() ? Optional.of(pointer.getFileName()) : Optional.empty();
    }

    /**
     * Returns an empty string when the content type is unset, as protobuf getters do.
     */
    public String getContentType() {
        return pointer.getContentType();
    }
}
