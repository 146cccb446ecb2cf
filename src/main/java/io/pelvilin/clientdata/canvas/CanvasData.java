/*
 * Creates, updates and reads canvas rows tied to a channel by the channel's UUID text rather than
 * its row id. Body ranges pass through Sql.encode when written and Sql.decode when read, and an
 * absent author is stored as NULL and read back as null.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.Sql;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.recipient.RecipientKey;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class CanvasData {

    private final Connection connection;

    public CanvasData(Connection connection) {
        this.connection = connection;
    }

    /** The channel's canvases, newest first; limit -1 gives all. */
    public List<CanvasDbRecord> getByChannel(ChannelKey channelKey, int limit) {
        // id DESC orders by insertion, not by the canvas version.
        return Sql.list(connection, "SELECT * FROM canvas WHERE channel_key = ? ORDER BY id DESC LIMIT ?", CanvasData::map,
                channelKey.uuid(), limit);
    }

    public CanvasKey createCanvas(CreateCanvasRequest request) {
        CanvasKey key = new CanvasKey();
        // A fresh random key is made here; request.version() is stored as given.
        Sql.run(connection, "INSERT INTO canvas (cvkey, channel_key, identifier, author, body, body_ranges, version) VALUES (?, ?, ?, ?, ?, ?, ?)",
                key.uuid(), request.channelKey().uuid(), request.identifier(), request.author() == null ? null : request.author().uuid(),
                request.content(), Sql.encode(request.bodyRanges()), request.version());
        return key;
    }

    public CanvasKey updateCanvas(UpdateCanvasRequest request) {
        // A cvkey that matches no row updates nothing, yet the request's key is still returned;
        // identifier and channel_key are never changed here.
        Sql.run(connection, "UPDATE canvas SET author = ?, body = ?, body_ranges = ?, version = ? WHERE cvkey = ?",
                request.author() == null ? null : request.author().uuid(), request.content(), Sql.encode(request.bodyRanges()),
                request.version(), request.key().uuid());
        return request.key();
    }

    public CanvasDbRecord findByKey(CanvasKey key) {
        return Sql.one(connection, "SELECT * FROM canvas WHERE cvkey = ?", CanvasData::map, key.uuid());
    }

    private static CanvasDbRecord map(ResultSet rs) throws SQLException {
        UUID author = Sql.uuid(rs, "author");
        // NULL or empty body_ranges decode to an empty list.
        return new CanvasDbRecord(new CanvasKey(Sql.uuid(rs, "cvkey")), new ChannelKey(Sql.uuid(rs, "channel_key")), rs.getString("identifier"),
                author == null ? null : new RecipientKey(author), rs.getString("body"), Sql.decode(rs.getString("body_ranges")), rs.getInt("version"));
    }
}
