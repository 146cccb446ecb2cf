/*
 * Protocol tag stored with each receipt; DEFAULT is its sole value.
 */
package io.pelvilin.clientdata.message;

public enum ReceiptProtocol {
    DEFAULT
}
