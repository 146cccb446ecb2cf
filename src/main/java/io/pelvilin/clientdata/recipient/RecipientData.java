/*
 * Reads and updates recipient rows by their UUID key. Each setter updates one column and changes
 * no row when the key is unknown. getIdByKey turns a missing row into an SQLException instead of a
 * null id.
 */
package io.pelvilin.clientdata.recipient;

import io.pelvilin.clientdata.Sql;

import java.sql.Connection;
import java.sql.SQLException;

public class RecipientData {

    private final Connection connection;

    public RecipientData(Connection connection) {
        this.connection = connection;
    }

    public RecipientRecord findByKey(RecipientKey key) {
        return Sql.one(connection, "SELECT * FROM recipient WHERE rkey = ?", Sql::recipient, key.uuid());
    }

    public void setExpireMessages(RecipientKey key, int timer) {
        Sql.run(connection, "UPDATE recipient SET expire_messages = ? WHERE rkey = ?", timer, key.uuid());
    }

    public void setExpireTimerVersion(RecipientKey key, int version) {
        Sql.run(connection, "UPDATE recipient SET expire_timer_version = ? WHERE rkey = ?", version, key.uuid());
    }

    public void setBlocked(RecipientKey key, boolean blocked) {
        Sql.run(connection, "UPDATE recipient SET blocked = ? WHERE rkey = ?", blocked, key.uuid());
    }

    public int getIdByKey(RecipientKey key) throws SQLException {
        Integer id = Sql.one(connection, "SELECT id FROM recipient WHERE rkey = ?", rs -> rs.getInt(1), key.uuid());
        // Sql.one yields null when no row matches; unboxing that null to int would otherwise throw
        // NullPointerException.
        if (id == null) {
            throw new SQLException("No recipient " + key);
        }
        return id;
    }
}
