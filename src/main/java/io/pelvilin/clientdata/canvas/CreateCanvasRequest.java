/*
 * Input to CanvasData.createCanvas; author may be null, and bodyRanges is encoded into one text
 * column.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.recipient.RecipientKey;

import java.util.List;

public record CreateCanvasRequest(ChannelKey channelKey, String identifier, RecipientKey author, String content, List<BodyRange> bodyRanges, int version) {
}
