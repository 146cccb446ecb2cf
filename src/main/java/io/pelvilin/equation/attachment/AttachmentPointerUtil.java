/*
 * Turns a wire attachment pointer or a backup message attachment into a
 * SignalServiceAttachmentPointer, refusing any pointer without a cdn key or a key. The backup form
 * is first rewritten into a wire pointer and then passes the same check, so both inputs obey one
 * rule.
 */
package io.pelvilin.equation.attachment;

import org.thoughtcrime.securesms.backup.v2.proto.Backup;
import org.whispersystems.signalservice.api.InvalidMessageStructureException;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

public class AttachmentPointerUtil {

    public static SignalServiceAttachmentPointer createSignalAttachmentPointer(SignalServiceProtos.AttachmentPointer pointer) throws InvalidMessageStructureException {
        // An unset string or bytes field reads as empty in protobuf, so a missing field and an
        // empty one are rejected alike.
        if (pointer.getCdnKey().isEmpty() || pointer.getKey().isEmpty()) {
            throw new InvalidMessageStructureException("Attachment pointer without cdn key or key");
        }
        return new SignalServiceAttachmentPointer(pointer);
    }

    public static SignalServiceAttachmentPointer createSignalAttachmentPointer(Backup.MessageAttachment attachment) throws InvalidMessageStructureException {
        Backup.FilePointer file = attachment.getPointer();
        Backup.FilePointer.AttachmentLocator locator = file.getAttachmentLocator();
        SignalServiceProtos.AttachmentPointer.Builder builder = SignalServiceProtos.AttachmentPointer.newBuilder()
                .setCdnKey(locator.getCdnKey())
                .setKey(locator.getKey())
                .setDigest(locator.getDigest())
                .setSize(locator.getSize())
                .setUploadTimestamp(locator.getUploadTimestamp());
        // Content type and file name are copied only when present, so the built pointer leaves
        // them unset and getFileName later yields an empty Optional.
        if (file.hasContentType()) {
            builder.setContentType(file.getContentType());
        }
        if (file.hasFileName()) {
            builder.setFileName(file.getFileName());
        }
        return createSignalAttachmentPointer(builder.build());
    }
}
