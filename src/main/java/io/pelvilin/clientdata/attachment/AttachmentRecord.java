package io.pelvilin.clientdata.attachment;

import io.pelvilin.clientdata.message.MessageKey;

import org.whispersystems.signalservice.internal.SignalServiceProtos;

/**
 * path is the local file; encryptedSize is -1 when not known.
 */
public record AttachmentRecord(AttachmentKey key, MessageKey messageKey, SignalServiceProtos.AttachmentPointer pointer, String path, int encryptedSize) {
}
