/*
 * Translates between message rows, which point at sender and channel by recipient row id, and
 * key-based records. Queries built on SELECT join the user and recipient tables so that map can
 * turn those ids back into UUID keys. The Internal methods take and return raw ids instead. Info
 * messages are kept as a type name plus a JSON array of arguments through one shared ObjectMapper.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.Sql;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.search.SearchMessageRecord;
import io.pelvilin.clientdata.user.UserKey;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

/**
 * Messages. The sender is stored as the sender's recipient id, the receiver as the channel's recipient id.
 */
public class MessageData {

    /**
     * The LEFT JOINs keep messages whose sender or channel row is missing, and map then returns
     * them with a null key. The trailing space lets callers append WHERE.
     */
    private static final String SELECT = "SELECT m.*, u.ukey, r.rkey FROM message m LEFT JOIN user u ON u.recipient_id = m.sender_id "
            + "LEFT JOIN recipient r ON r.id = m.receiver_id ";
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Connection connection;
    /**
     * When true, remoteDelete only sets the flag and keeps body and body_ranges.
     */
    private final boolean keepDeletedBody;

    public MessageData(Connection connection) {
        this(connection, false);
    }

    public MessageData(Connection connection, boolean keepDeletedBody) {
        this.connection = connection;
        this.keepDeletedBody = keepDeletedBody;
    }

    public MessageKey insertMessage(InsertMessageRequest request) {
        MessageKey key = new MessageKey();
        InfoMessage info = request.getInfoMessage();
        String args;
        try {
            // Arguments become a JSON array, e.g. {"a","b"} gives ["a","b"]; a failure surfaces as
            // IllegalArgumentException.
            args = info == null ? null : JSON.writeValueAsString(info.args());
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException(ex);
        }
        // Subqueries turn the sender and channel keys into row ids; a null or unmatched key leaves
        // the column null instead of failing. A received time of 0 or less becomes the current
        // time.
        Sql.run(connection, "INSERT INTO message (mkey, sender_id, receiver_id, body, body_ranges, date_sent, date_received, expires_in, "
                + "expire_started, info_type, info_args, view_once, edit_of) VALUES (?, (SELECT recipient_id FROM user WHERE ukey = ?), "
                + "(SELECT id FROM recipient WHERE rkey = ?), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", key.uuid(),
                request.getSenderKey() == null ? null : request.getSenderKey().uuid(),
                request.getReceiverKey() == null ? null : request.getReceiverKey().uuid(), request.getContent(),
                Sql.encode(request.getBodyRanges()), request.getTimestamp(),
                request.getReceivedTimestamp() > 0 ? request.getReceivedTimestamp() : System.currentTimeMillis(),
                request.getExpiration(), request.getExpireTimestamp(), info == null ? null : info.type(), args,
                request.isViewOnce(), request.getEditOf() == null ? null : request.getEditOf().uuid());
        return key;
    }

    public MessageDbRecord findByKey(MessageKey key) {
        return Sql.one(connection, SELECT + "WHERE m.mkey = ?", MessageData::map, key.uuid());
    }

    /** The newest message of this sender with this sent time, or null. */
    public MessageDbRecord getByFromRecipientKeyAndDateSent(RecipientKey senderRecipientKey, long dateSent) {
        // Ties on sent time go to the highest row id. The sender is matched by recipient key, not
        // user key.
        return Sql.one(connection, SELECT + "WHERE m.sender_id = (SELECT id FROM recipient WHERE rkey = ?) AND m.date_sent = ? "
                + "ORDER BY m.id DESC LIMIT 1", MessageData::map, senderRecipientKey.uuid(), dateSent);
    }

    /** Messages of the channel sent at or after from, oldest first; limit <= 0 means all. */
    public List<MessageDbRecord> findByReceiverKey(RecipientKey receiverKey, long from, int limit) {
        // In SQLite, LIMIT -1 means no limit, which is how limit <= 0 returns all rows; equal sent
        // times are ordered by row id.
        return Sql.list(connection, SELECT + "WHERE r.rkey = ? AND m.date_sent >= ? ORDER BY m.date_sent, m.id LIMIT ?",
                MessageData::map, receiverKey.uuid(), from, limit > 0 ? limit : -1);
    }

    public List<SearchMessageRecord> search(String query, RecipientKey receiverKey) {
        UUID receiver = receiverKey == null ? null : receiverKey.uuid();
        // Case-insensitive substring match on the lower-cased body that skips remotely deleted
        // rows. Binding the receiver twice lets a null key search every channel and a non-null key
        // search just that channel.
        return Sql.list(connection, SELECT + "WHERE m.remote_deleted = 0 AND instr(lower(m.body), lower(?)) > 0 "
                + "AND (? IS NULL OR r.rkey = ?) ORDER BY m.date_sent", rs -> new SearchMessageRecord(new MessageKey(Sql.uuid(rs, "mkey")),
                new RecipientKey(Sql.uuid(rs, "rkey")), rs.getString("body"), rs.getLong("date_sent")), query, receiver, receiver);
    }

    public List<MessageDbRecord> findExpiring() {
        // Returns every message that has a timer and a started countdown; whether its time has run
        // out is left to the caller.
        return Sql.list(connection, SELECT + "WHERE m.expires_in > 0 AND m.expire_started > 0", MessageData::map);
    }

    public void updateReceiptStatus(MessageKey key, ReceiptType type, long timestamp) {
        Sql.run(connection, "UPDATE message SET receipt_type = ?, receipt_time = ? WHERE mkey = ?", type, timestamp, key.uuid());
    }

    public void remoteDelete(MessageKey key) {
        // Without keepDeletedBody, body and body_ranges become empty strings. The row stays, and
        // search excludes it through remote_deleted.
        Sql.run(connection, "UPDATE message SET remote_deleted = 1" + (keepDeletedBody ? "" : ", body = '', body_ranges = ''")
                + " WHERE mkey = ?", key.uuid());
    }

    public void delete(MessageKey key) {
        Sql.run(connection, "DELETE FROM message WHERE mkey = ?", key.uuid());
    }

    /** Sets or clears bit number flag of the flags. */
    public void updateFlag(MessageKey key, int flag, boolean value) {
        // flag is a bit position: flag 2 gives mask 4, so true ORs 4 in and false ANDs with ~4.
        // Flag 31 gives a negative mask, and Java wraps 32 back to bit 0.
        Sql.run(connection, "UPDATE message SET flags = CASE WHEN ? THEN flags | ? ELSE flags & ~? END WHERE mkey = ?",
                value, 1 << flag, 1 << flag, key.uuid());
    }

    public void updateExpireStarted(MessageKey key, long expireStarted) {
        Sql.run(connection, "UPDATE message SET expire_started = ? WHERE mkey = ?", expireStarted, key.uuid());
    }

    /** The number of the channel's messages sent after time. */
    public int getNumberOfMessagesAfter(RecipientKey receiverKey, long time) {
        // Counts strictly later messages, so one sent exactly at time is not counted; an unknown
        // channel key gives 0.
        return Sql.one(connection, "SELECT count(*) FROM message WHERE receiver_id = (SELECT id FROM recipient WHERE rkey = ?) "
                + "AND date_sent > ?", rs -> rs.getInt(1), receiverKey.uuid(), time);
    }

    public InternalMessageKey insertMessageInternal(InsertInternalMessageRequest request) {
        // Row ids go in as given, with a fresh random UUID as the key and the sent time reused as
        // the received time. The generated id from Sql.insert is narrowed to int.
        return new InternalMessageKey((int) Sql.insert(connection, "INSERT INTO message (mkey, sender_id, receiver_id, body, body_ranges, "
                + "date_sent, date_received) VALUES (?, ?, ?, ?, ?, ?, ?)", UUID.randomUUID(), request.getSenderRecipientId(),
                request.getReceiverRecipientId(), request.getContent(), Sql.encode(request.getBodyRanges()), request.getTimestamp(),
                request.getTimestamp()));
    }

    public void updateReceiptStatusInternal(int messageId, ReceiptType type, long timestamp) {
        // Addressed by the row id that insertMessageInternal returns instead of by key.
        Sql.run(connection, "UPDATE message SET receipt_type = ?, receipt_time = ? WHERE id = ?", type, timestamp, messageId);
    }

    private static MessageDbRecord map(ResultSet rs) throws SQLException {
        UUID sender = Sql.uuid(rs, "ukey");
        UUID receiver = Sql.uuid(rs, "rkey");
        UUID editOf = Sql.uuid(rs, "edit_of");
        String info = rs.getString("info_type");
        InfoMessage infoMessage = null;
        if (info != null) {
            try {
                // Reads info_args back as the String array that insertMessage wrote and rethrows
                // parse failures as SQLException. An unknown type name makes valueOf throw.
                infoMessage = new InfoMessage(InfoMessage.Type.valueOf(info), JSON.readValue(rs.getString("info_args"), String[].class));
            } catch (JsonProcessingException ex) {
                throw new SQLException(ex);
            }
        }
        // receipt_type and story_type are read as enum names, so valueOf(String) throws on a null
        // or unknown name. edit_of needs no join because it is kept as a UUID.
        return new MessageDbRecord(new MessageKey(Sql.uuid(rs, "mkey")), sender == null ? null : new UserKey(sender),
                receiver == null ? null : new RecipientKey(receiver), rs.getString("body"), Sql.decode(rs.getString("body_ranges")),
                rs.getLong("date_sent"), rs.getLong("date_received"), rs.getInt("expires_in"), rs.getLong("expire_started"),
                ReceiptType.valueOf(rs.getString("receipt_type")), StoryType.valueOf(rs.getString("story_type")), infoMessage,
                rs.getBoolean("view_once"), rs.getBoolean("remote_deleted"), rs.getInt("flags"), editOf == null ? null : new MessageKey(editOf));
    }
}
