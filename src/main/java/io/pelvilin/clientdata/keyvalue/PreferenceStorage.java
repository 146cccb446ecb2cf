/*
 * Stores boolean preferences under caller-chosen keys through the Sql helper; a value is read back
 * as a number, any non-zero meaning true, and the default applies only when nothing is stored.
 */
package io.pelvilin.clientdata.keyvalue;

import io.pelvilin.clientdata.Sql;

import java.sql.Connection;

public class PreferenceStorage {

    private final Connection connection;

    public PreferenceStorage(Connection connection) {
        this.connection = connection;
    }

    public boolean getBoolean(String key, boolean def) {
        Object value = Sql.value(connection, key);
        return value == null ? def : ((Number) value).intValue() != 0;
    }

    public void putBoolean(String key, boolean value) {
        Sql.value(connection, key, value);
    }
}
