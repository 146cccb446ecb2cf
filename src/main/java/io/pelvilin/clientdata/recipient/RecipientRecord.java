/*
 * A recipient row as RecipientData.findByKey returns it, mapped there by Sql.recipient.
 */
package io.pelvilin.clientdata.recipient;

public record RecipientRecord(RecipientKey key, boolean isGroup, boolean blocked, int expireMessages, int expireTimerVersion) {
}
