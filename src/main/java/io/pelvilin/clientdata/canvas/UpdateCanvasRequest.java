/*
 * Input to CanvasData.updateCanvas, which overwrites the author, body, ranges and version of the
 * canvas named by key.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.recipient.RecipientKey;

import java.util.List;

public record UpdateCanvasRequest(CanvasKey key, RecipientKey author, String content, List<BodyRange> bodyRanges, int version) {
}
