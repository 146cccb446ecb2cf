package io.pelvilin.equation.model;

import io.pelvilin.clientdata.recipient.RecipientKey;

/**
 * A call being prepared, ringing or running; peer is the user's recipient, or the group's for a group call.
 */
public record Call(long callId, RecipientKey peer, boolean group, boolean video, boolean outgoing) {
}
