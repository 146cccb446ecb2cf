/*
 * A channel's saved draft and the milliseconds time it was stored.
 */
package io.pelvilin.clientdata.draft;

import io.pelvilin.clientdata.channel.ChannelKey;

public record DraftRecord(ChannelKey channelKey, String content, long timestamp) {
}
