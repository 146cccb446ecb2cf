/*
 * Keeps each channel's unsent draft text, keyed by the channel's UUID text, and saves, reads and
 * deletes it.
 */
package io.pelvilin.clientdata.draft;

import io.pelvilin.clientdata.Sql;
import io.pelvilin.clientdata.channel.ChannelKey;

import java.sql.Connection;
import java.util.Optional;

/**
 * One draft per channel.
 */
public class DraftData {

    private final Connection connection;

    public DraftData(Connection connection) {
        this.connection = connection;
    }

    public Optional<DraftRecord> findByChannel(ChannelKey channelKey) {
        // Empty when the channel has no saved draft.
        return Optional.ofNullable(Sql.one(connection, "SELECT * FROM draft WHERE channel_key = ?", rs -> new DraftRecord(channelKey,
                rs.getString("content"), rs.getLong("timestamp")), channelKey.uuid()));
    }

    public void update(ChannelKey channelKey, UpdateDraftRequest request) {
        // channel_key is the primary key, so INSERT OR REPLACE overwrites an earlier draft; the
        // timestamp is the wall-clock milliseconds at saving, not a value from the request.
        Sql.run(connection, "INSERT OR REPLACE INTO draft (channel_key, content, timestamp) VALUES (?, ?, ?)", channelKey.uuid(),
                request.content(), System.currentTimeMillis());
    }

    public void clear(ChannelKey channelKey) {
        Sql.run(connection, "DELETE FROM draft WHERE channel_key = ?", channelKey.uuid());
    }
}
