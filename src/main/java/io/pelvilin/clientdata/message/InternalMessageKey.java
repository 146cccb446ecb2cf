/*
 * Wraps the integer row id that insertMessageInternal returns.
 */
package io.pelvilin.clientdata.message;

public record InternalMessageKey(int messageId) {
}
