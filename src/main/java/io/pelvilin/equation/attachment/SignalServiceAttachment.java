package io.pelvilin.equation.attachment;

/**
 * An attachment: a local stream to upload, or a pointer to an uploaded one.
 */
public abstract class SignalServiceAttachment {

    public boolean isStream() {
        return this instanceof SignalServiceAttachmentStream;
    }

    /**
     * Throws ClassCastException unless isStream() is true. asPointer likewise needs a pointer.
     */
    public SignalServiceAttachmentStream asStream() {
        return (SignalServiceAttachmentStream) this;
    }

    public SignalServiceAttachmentPointer asPointer() {
        return (SignalServiceAttachmentPointer) this;
    }
}
