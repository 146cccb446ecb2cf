// Stand-in for the Signal service library's envelope wrapper around the Envelope proto.
package org.whispersystems.signalservice.api.messages;

import java.util.Optional;

import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;

public class SignalServiceEnvelope {

    private final Envelope envelope;

    public SignalServiceEnvelope(Envelope envelope) {
        this.envelope = envelope;
    }

    public Envelope getEnvelope() {
        return envelope;
    }

    public int getType() {
        return envelope.getType().getNumber();
    }

    public boolean isReceipt() {
        return envelope.getType() == Envelope.Type.RECEIPT;
    }

    public Optional<String> getSourceUuid() {
        return envelope.hasSourceServiceId() ? Optional.of(envelope.getSourceServiceId()) : Optional.empty();
    }

    public String getSourceIdentifier() {
        return getSourceUuid().orElse("");
    }
}
