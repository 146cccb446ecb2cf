/*
 * Wraps JDBC for every data class on one shared connection: prepare binds parameters, run, list
 * and one execute them, and a Row maps each result row. Every public call that reaches the
 * database locks the connection object, and since the lock is reentrant, insert and newRecipient
 * keep it across their nested calls. The remaining helpers convert values: UUIDs from text or 16
 * raw bytes, recipient columns into a RecipientRecord, body ranges in one text column, and the
 * untyped key_value table.
 */
package io.pelvilin.clientdata;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Statement helpers on the shared connection. Each call holds the connection's lock; SQLExceptions
 * are rethrown unchecked. UUIDs and enums are bound as text, booleans as 0/1.
 */
public final class Sql {

    /**
     * Maps only the current row; list advances the cursor, so calling next inside a mapper would
     * skip rows.
     */
    public interface Row<T> {
        T map(ResultSet rs) throws SQLException;
    }

    private Sql() {
    }

    public static int run(Connection c, String sql, Object... params) {
        synchronized (c) {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.executeUpdate();
            } catch (SQLException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** Runs an insert and returns the new row id. */
    public static long insert(Connection c, String sql, Object... params) {
        synchronized (c) {
            run(c, sql, params);
            // last_insert_rowid is per connection, so holding the lock across both statements
            // keeps another insert on this connection from changing it in between.
            return one(c, "SELECT last_insert_rowid()", rs -> rs.getLong(1));
        }
    }

    public static <T> List<T> list(Connection c, String sql, Row<T> row, Object... params) {
        synchronized (c) {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                List<T> result = new ArrayList<>();
                while (rs.next()) {
                    result.add(row.map(rs));
                }
                return result;
            } catch (SQLException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** The first row, or null. */
    public static <T> T one(Connection c, String sql, Row<T> row, Object... params) {
        // Every matching row is read and mapped before the first is kept.
        List<T> result = list(c, sql, row, params);
        return result.isEmpty() ? null : result.get(0);
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            // JDBC parameters are 1-based, hence i + 1. A UUID or enum is bound as its toString
            // text, a Boolean as 1 or 0, and anything else, null and byte arrays included, goes to
            // setObject unchanged.
            ps.setObject(i + 1, p instanceof UUID || p instanceof Enum ? p.toString() : p instanceof Boolean b ? (b ? 1 : 0) : p);
        }
        return ps;
    }

    public static UUID uuid(ResultSet rs, String column) throws SQLException {
        String s = rs.getString(column);
        return s == null ? null : UUID.fromString(s);
    }

    /** A UUID from its 16 raw bytes. */
    public static UUID uuid(byte[] raw) {
        // ByteBuffer reads big-endian, so the first 8 bytes form the most significant half; fewer
        // than 16 bytes throw BufferUnderflowException and bytes past 16 are ignored.
        ByteBuffer bb = ByteBuffer.wrap(raw);
        return new UUID(bb.getLong(), bb.getLong());
    }

    /** Creates a recipient and its channel. */
    public static void newRecipient(Connection c, RecipientKey key, boolean group) {
        synchronized (c) {
            // The channel insert looks the recipient id up by rkey, so the recipient must be
            // inserted first; rkey is UNIQUE, so a repeated key fails here before any channel is
            // made, and the UNIQUE channel_recipient allows one channel per recipient.
            run(c, "INSERT INTO recipient (rkey, is_group) VALUES (?, ?)", key.uuid(), group);
            run(c, "INSERT INTO channel (ckey, channel_recipient) VALUES (?, (SELECT id FROM recipient WHERE rkey = ?))",
                    UUID.randomUUID(), key.uuid());
        }
    }

    /** Maps the recipient columns of a row. */
    public static RecipientRecord recipient(ResultSet rs) throws SQLException {
        return new RecipientRecord(new RecipientKey(uuid(rs, "rkey")), rs.getBoolean("is_group"), rs.getBoolean("blocked"),
                rs.getInt("expire_messages"), rs.getInt("expire_timer_version"));
    }

    /** Body ranges as "start,length,styleOrdinal[,mentionAci]" joined by ';'. */
    public static String encode(List<BodyRange> ranges) {
        // A range at 0 of length 5 with style ordinal 2 and no mention gives "0,5,2"; two ranges
        // are joined as "0,5,2;6,3,0,aci". Styles are stored by ordinal, so reordering
        // BodyRange.Style changes what stored rows mean. An empty list gives "", which decode
        // reads back as an empty list, as it does null.
        return ranges == null ? null : ranges.stream().map(r -> r.start() + "," + r.length() + "," + r.style().ordinal()
                + (r.mentionAci() == null ? "" : "," + r.mentionAci())).collect(Collectors.joining(";"));
    }

    public static List<BodyRange> decode(String s) {
        if (s == null || s.isEmpty()) {
            return List.of();
        }
        // A fourth field is taken as the mention, otherwise it is null; a bad number or an ordinal
        // out of range throws.
        return Arrays.stream(s.split(";")).map(r -> r.split(",", -1)).map(p -> new BodyRange(Integer.parseInt(p[0]),
                Integer.parseInt(p[1]), BodyRange.Style.values()[Integer.parseInt(p[2])], p.length > 3 ? p[3] : null)).toList();
    }

    public static Object value(Connection c, String key) {
        // value has no declared column type, so this returns whatever JDBC type the stored value
        // has; a UUID written through value comes back as a String and a Boolean as a number. Null
        // when the key is absent.
        return one(c, "SELECT value FROM key_value WHERE key = ?", rs -> rs.getObject(1), key);
    }

    public static void value(Connection c, String key, Object value) {
        run(c, "INSERT OR REPLACE INTO key_value (key, value) VALUES (?, ?)", key, value);
    }
}
