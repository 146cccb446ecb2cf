/*
 * Stands in for SignalSender in the sender test mode by overriding the two steps of the base class
 * that reach the network, so every higher-level send and upload inherited from it completes
 * locally.
 */
package io.pelvilin.equation.net;

import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;
import io.pelvilin.equation.attachment.SignalServiceAttachmentStream;
import io.pelvilin.equation.internal.LockImpl;

import java.util.UUID;

import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.messages.SendMessageResult;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/**
 * The sender of the sender test mode: every send succeeds without touching the network.
 */
public class DummySignalSender extends SignalSender {

    public DummySignalSender(NetworkAPI networkAPI, CredentialsProvider credentialsProvider, SignalServiceDataStore store, LockImpl lock) {
        super(networkAPI, credentialsProvider, store, lock);
    }

    @Override
    public SendMessageResult sendContent(SignalServiceAddress address, SignalServiceProtos.Content content, long timestamp) {
        // Reports success for any address without padding, encrypting, locking or checking the
        // halt flag; sendDataMessage, transcripts, receipts and group fan-out in the base class
        // all end up here.
        return SendMessageResult.success(address);
    }

    @Override
    public SignalServiceAttachmentPointer uploadAttachment(SignalServiceAttachmentStream attachment) {
        // The pointer key is "test-" plus a random UUID; unlike the base upload, this method sends
        // no bytes and does not read the stream itself.
        return attachment.createPointer("test-" + UUID.randomUUID());
    }
}
