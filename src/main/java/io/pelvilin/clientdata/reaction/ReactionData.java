/*
 * Writes and reads the reaction table by message row id and author row id. The keyed calls resolve
 * message and recipient UUIDs through subqueries, while addReactionInternal takes ids as they are.
 * Replacement relies on SQLite's INSERT OR REPLACE, so it takes effect only where the table has a
 * unique constraint covering message and author.
 */
package io.pelvilin.clientdata.reaction;

import io.pelvilin.clientdata.Sql;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;

import java.sql.Connection;
import java.util.List;

/**
 * One reaction per message and author: a new one replaces the old.
 */
public class ReactionData {

    private final Connection connection;

    public ReactionData(Connection connection) {
        this.connection = connection;
    }

    public void addReactionInternal(CreateInternalReactionRequest request) {
        Sql.run(connection, "INSERT OR REPLACE INTO reaction (message_id, author_id, emoji, date_sent) VALUES (?, ?, ?, ?)",
                request.messageId(), request.authorRecipientId(), request.emoji(), request.dateSent());
    }

    public void addReaction(CreateReactionRequest request) {
        Sql.run(connection, "INSERT OR REPLACE INTO reaction (message_id, author_id, emoji, date_sent) VALUES "
                + "((SELECT id FROM message WHERE mkey = ?), (SELECT id FROM recipient WHERE rkey = ?), ?, ?)",
                request.messageKey().uuid(), request.author().uuid(), request.emoji(), request.dateSent());
    }

    public void removeReaction(MessageKey messageKey, RecipientKey author) {
        // An unknown message or author key makes its subquery null, and since comparing with NULL
        // is never true, nothing is deleted.
        Sql.run(connection, "DELETE FROM reaction WHERE message_id = (SELECT id FROM message WHERE mkey = ?) "
                + "AND author_id = (SELECT id FROM recipient WHERE rkey = ?)", messageKey.uuid(), author.uuid());
    }

    public List<ReactionDbRecord> findByMessageKey(MessageKey messageKey) {
        return Sql.list(connection, "SELECT r.rkey, x.emoji, x.date_sent FROM reaction x JOIN message m ON m.id = x.message_id "
                + "JOIN recipient r ON r.id = x.author_id WHERE m.mkey = ? ORDER BY x.id", rs -> new ReactionDbRecord(messageKey,
                new RecipientKey(Sql.uuid(rs, "rkey")), rs.getString("emoji"), rs.getLong("date_sent")), messageKey.uuid());
    }
}
