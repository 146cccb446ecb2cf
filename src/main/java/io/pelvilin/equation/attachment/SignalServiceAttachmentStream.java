package io.pelvilin.equation.attachment;

import com.google.protobuf.ByteString;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.whispersystems.signalservice.internal.SignalServiceProtos;

/**
 * An encrypted attachment ready to upload: the blob (IV | ciphertext | MAC) and what its pointer
 * needs.
 */
public class SignalServiceAttachmentStream extends SignalServiceAttachment {

    private final byte[] blob;
    private final byte[] key;
    private final byte[] digest;
    private final int size;
    private final String contentType;
    private final String fileName;

    public SignalServiceAttachmentStream(byte[] blob, byte[] key, byte[] digest, int size, String contentType, String fileName) {
        this.blob = blob;
        this.key = key;
        this.digest = digest;
        this.size = size;
        this.contentType = contentType;
        this.fileName = fileName;
    }

    /** The pointer to this attachment once its encrypted bytes are uploaded under cdnKey. */
    public SignalServiceAttachmentPointer createPointer(String cdnKey) {
        // Protobuf builder setters reject null, so contentType and fileName must be non-null here.
        // The upload timestamp is the time of this call.
        return new SignalServiceAttachmentPointer(SignalServiceProtos.AttachmentPointer.newBuilder()
                .setCdnKey(cdnKey)
                .setKey(ByteString.copyFrom(key))
                .setDigest(ByteString.copyFrom(digest))
                .setSize(size)
                .setContentType(contentType)
                .setFileName(fileName)
                .setUploadTimestamp(System.currentTimeMillis())
                .build());
    }

    /** The encrypted bytes to upload. */
    public InputStream getInputStream() {
        // Each call returns a new stream over the same array, so it always starts from the first
        // byte.
        return new ByteArrayInputStream(blob);
    }
}
