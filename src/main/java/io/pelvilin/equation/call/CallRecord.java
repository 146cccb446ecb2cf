package io.pelvilin.equation.call;

import io.pelvilin.clientdata.recipient.RecipientKey;

/**
 * A stored call; endTime is 0 while the call is ringing or running.
 */
public record CallRecord(long callId, RecipientKey peer, Direction direction, Type type, State state, long startTime, long endTime) {

    public enum Direction { INCOMING, OUTGOING }

    /**
     * GROUP is a call type of its own beside AUDIO and VIDEO, not a flag on them.
     */
    public enum Type { AUDIO, VIDEO, GROUP }

    public enum State { RINGING, ACCEPTED, DECLINED, BUSY, MISSED, ENDED }
}
