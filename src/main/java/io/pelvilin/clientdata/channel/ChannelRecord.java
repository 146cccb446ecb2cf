/*
 * A channel with its recipient's record and the stored last_read value.
 */
package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.recipient.RecipientRecord;

public record ChannelRecord(ChannelKey key, RecipientRecord recipient, long lastRead) {
}
