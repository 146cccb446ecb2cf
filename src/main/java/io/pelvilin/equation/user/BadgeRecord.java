/*
 * Holds one badge of a user as an immutable record.
 */
package io.pelvilin.equation.user;

public record BadgeRecord(String badgeId, String category, String name, String description, long duration, long expiration, boolean visible) {
}
