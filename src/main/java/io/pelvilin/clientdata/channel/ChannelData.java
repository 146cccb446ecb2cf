/*
 * Reads and updates channels, each joined to its recipient row so a ChannelRecord carries the
 * recipient's fields alongside the channel's own key and last-read time.
 */
package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.Sql;
import io.pelvilin.clientdata.recipient.RecipientKey;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class ChannelData {

    /**
     * The inner join drops a channel whose recipient row is missing; r.* supplies the columns
     * Sql.recipient reads.
     */
    private static final String SELECT = "SELECT c.ckey, c.last_read, r.* FROM channel c JOIN recipient r ON r.id = c.channel_recipient ";

    private final Connection connection;

    public ChannelData(Connection connection) {
        this.connection = connection;
    }

    public ChannelKey findByRecipientKey(RecipientKey recipientKey) {
        ChannelRecord channel = Sql.one(connection, SELECT + "WHERE r.rkey = ?", ChannelData::map, recipientKey.uuid());
        // Null when the recipient has no channel; only the key is returned.
        return channel == null ? null : channel.key();
    }

    public ChannelRecord findByKey(ChannelKey key) {
        return Sql.one(connection, SELECT + "WHERE c.ckey = ?", ChannelData::map, key.uuid());
    }

    public void updateLastRead(ChannelKey key, long time) {
        Sql.run(connection, "UPDATE channel SET last_read = ? WHERE ckey = ?", time, key.uuid());
    }

    public List<ChannelRecord> findAll() throws SQLException {
        return Sql.list(connection, SELECT, ChannelData::map);
    }

    private static ChannelRecord map(ResultSet rs) throws SQLException {
        return new ChannelRecord(new ChannelKey(Sql.uuid(rs, "ckey")), Sql.recipient(rs), rs.getLong("last_read"));
    }
}
