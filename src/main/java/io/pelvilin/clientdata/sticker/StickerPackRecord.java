/*
 * Immutable value holding one sticker pack's id, key and title.
 */
package io.pelvilin.clientdata.sticker;

public record StickerPackRecord(String packId, String packKey, String title) {
}
