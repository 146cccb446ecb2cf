/*
 * Reads a user's badges from the badge table by matching user_key against the user's UUID text.
 */
package io.pelvilin.clientdata.badge;

import io.pelvilin.clientdata.Sql;
import io.pelvilin.clientdata.user.UserKey;

import java.sql.Connection;
import java.util.List;

public class BadgeData {

    private final Connection connection;

    public BadgeData(Connection connection) {
        this.connection = connection;
    }

    /**
     * No ORDER BY, so rows come in no guaranteed order; visible is read from its stored 0 or 1 as
     * a boolean.
     */
    public List<BadgeDbRecord> getByUserKey(UserKey userKey) {
        return Sql.list(connection, "SELECT * FROM badge WHERE user_key = ?", rs -> new BadgeDbRecord(rs.getString("badge_id"),
                rs.getString("category"), rs.getString("name"), rs.getString("description"), rs.getLong("duration"),
                rs.getLong("expiration"), rs.getBoolean("visible")), userKey.uuid());
    }
}
