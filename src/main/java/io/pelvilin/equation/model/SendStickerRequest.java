/*
 * Describes a sticker to send by pack id, pack key, sticker number and emoji.
 */
package io.pelvilin.equation.model;

public record SendStickerRequest(byte[] packId, byte[] packKey, int stickerId, String emoji) {
}
