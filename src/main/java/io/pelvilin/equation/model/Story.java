/*
 * Refers to a story only through the key of its stored message.
 */
package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.MessageKey;

public record Story(MessageKey messageKey) {
}
