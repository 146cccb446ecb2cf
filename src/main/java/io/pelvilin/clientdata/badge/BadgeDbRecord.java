/*
 * One badge row as returned by BadgeData.getByUserKey, values as stored.
 */
package io.pelvilin.clientdata.badge;

public record BadgeDbRecord(String badgeId, String category, String name, String description, long duration, long expiration, boolean visible) {
}
