/*
 * The new draft text passed to DraftData.update.
 */
package io.pelvilin.clientdata.draft;

public record UpdateDraftRequest(String content) {
}
