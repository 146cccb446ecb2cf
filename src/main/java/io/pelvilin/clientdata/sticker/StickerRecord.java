/*
 * Immutable value naming one sticker by its pack id, number and emoji.
 */
package io.pelvilin.clientdata.sticker;

public record StickerRecord(String packId, int stickerId, String emoji) {
}
