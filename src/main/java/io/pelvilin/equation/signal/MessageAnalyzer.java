/*
 * Tells whether an envelope's Signal message uses protocol version 4 or later. It reads the
 * envelope's type and raw content and parses the content into a message object without decrypting
 * it.
 */
package io.pelvilin.equation.signal;

import io.pelvilin.equation.EquationManager;

import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.InvalidVersionException;
import org.signal.libsignal.protocol.LegacyMessageException;
import org.signal.libsignal.protocol.message.PreKeySignalMessage;
import org.signal.libsignal.protocol.message.SignalMessage;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;

/**
 * Reads what an envelope tells before it is decrypted.
 */
public class MessageAnalyzer {

    public MessageAnalyzer(EquationManager equation) {
    }

    /** True when the message comes from a post-quantum (PQXDH, version 4 or later) session. */
    public boolean hasPqRatchet(SignalServiceEnvelope envelope) throws InvalidMessageException, InvalidVersionException, LegacyMessageException, InvalidKeyException {
        // The content bytes are the serialized Signal message, still encrypted, which the two
        // message classes below can parse.
        byte[] body = envelope.getEnvelope().getContent().toByteArray();
        return switch (envelope.getEnvelope().getType()) {
            // Prekey messages and ordinary ciphertext messages wrap the version differently, so
            // each type is parsed with its own class; malformed or legacy content throws instead
            // of returning false.
            case PREKEY_BUNDLE -> new PreKeySignalMessage(body).getMessageVersion() >= 4;
            case CIPHERTEXT -> new SignalMessage(body).getMessageVersion() >= 4;
            // Every other envelope type answers false without parsing anything.
            default -> false;
        };
    }
}
