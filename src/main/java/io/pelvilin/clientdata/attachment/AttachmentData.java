/*
 * Stores attachment rows, each holding a serialized protobuf AttachmentPointer and a local path
 * and linked to a message by its integer row id. Writes turn pointers into bytes with toByteArray
 * and map parses them back; every lookup goes through one LEFT JOIN on message, so each record
 * carries its message's UUID key.
 */
package io.pelvilin.clientdata.attachment;

import io.pelvilin.clientdata.Sql;
import io.pelvilin.clientdata.message.MessageKey;

import com.google.protobuf.InvalidProtocolBufferException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.whispersystems.signalservice.internal.SignalServiceProtos;

public class AttachmentData {

    /**
     * The LEFT JOIN keeps attachments whose message_id is NULL or matches no message; their mkey
     * comes back NULL and the record's messageKey is null.
     */
    private static final String SELECT = "SELECT a.*, m.mkey FROM attachment a LEFT JOIN message m ON m.id = a.message_id ";

    private final Connection connection;

    public AttachmentData(Connection connection) {
        this.connection = connection;
    }

    public AttachmentKey addAttachment(MessageKey messageKey, SignalServiceProtos.AttachmentPointer pointer, String path) {
        AttachmentKey key = new AttachmentKey();
        // The message id comes from a subquery on mkey; if no message has that key it yields NULL
        // and the row is still inserted, with no message. encrypted_size starts at -1.
        Sql.run(connection, "INSERT INTO attachment (akey, message_id, pointer, path, encrypted_size) "
                + "VALUES (?, (SELECT id FROM message WHERE mkey = ?), ?, ?, -1)", key.uuid(), messageKey.uuid(), pointer.toByteArray(), path);
        return key;
    }

    public void addAttachmentInternal(int messageId, SignalServiceProtos.AttachmentPointer pointer, String path, int encryptedSize) {
        // Takes the message's internal row id directly and draws a fresh akey that is not
        // returned, so the row is found later only through its message.
        Sql.run(connection, "INSERT INTO attachment (akey, message_id, pointer, path, encrypted_size) VALUES (?, ?, ?, ?, ?)",
                UUID.randomUUID(), messageId, pointer.toByteArray(), path, encryptedSize);
    }

    public AttachmentRecord findByKey(AttachmentKey key) {
        return Sql.one(connection, SELECT + "WHERE a.akey = ?", AttachmentData::map, key.uuid());
    }

    public List<AttachmentRecord> findByMessageKey(MessageKey messageKey) {
        // ORDER BY a.id gives attachments in insertion order.
        return Sql.list(connection, SELECT + "WHERE m.mkey = ? ORDER BY a.id", AttachmentData::map, messageKey.uuid());
    }

    public void updatePointer(AttachmentKey key, SignalServiceProtos.AttachmentPointer pointer) {
        Sql.run(connection, "UPDATE attachment SET pointer = ? WHERE akey = ?", pointer.toByteArray(), key.uuid());
    }

    private static AttachmentRecord map(ResultSet rs) throws SQLException {
        try {
            UUID message = Sql.uuid(rs, "mkey");
            return new AttachmentRecord(new AttachmentKey(Sql.uuid(rs, "akey")), message == null ? null : new MessageKey(message),
                    SignalServiceProtos.AttachmentPointer.parseFrom(rs.getBytes("pointer")), rs.getString("path"), rs.getInt("encrypted_size"));
        } catch (InvalidProtocolBufferException ex) {
            // A stored pointer that fails to parse surfaces as SQLException, which Sql turns into
            // IllegalStateException.
            throw new SQLException(ex);
        }
    }
}
