/*
 * Stores and reads quotes, which link a quoting message and an optional quoted message by row id.
 * addQuote resolves message keys by subquery, while addQuoteInternal takes the ids directly.
 * findByMessageKey joins back to the message table to turn the ids into keys again.
 */
package io.pelvilin.clientdata.quote;

import io.pelvilin.clientdata.Sql;
import io.pelvilin.clientdata.message.MessageKey;

import java.sql.Connection;
import java.util.UUID;

public class QuoteData {

    private final Connection connection;

    public QuoteData(Connection connection) {
        this.connection = connection;
    }

    public void addQuote(QuoteRecord quote) {
        Sql.run(connection, "INSERT INTO quote (qkey, message_id, quoted_message_id, text, mentions, type) VALUES "
                + "(?, (SELECT id FROM message WHERE mkey = ?), (SELECT id FROM message WHERE mkey = ?), ?, ?, ?)",
                quote.key() == null ? UUID.randomUUID() : quote.key().uuid(), quote.messageKey().uuid(),
                quote.quotedMessageKey() == null ? null : quote.quotedMessageKey().uuid(), quote.text(), Sql.encode(quote.mentions()), quote.type());
    }

    public void addQuoteInternal(InsertInternalQuoteRequest request) {
        Sql.run(connection, "INSERT INTO quote (qkey, message_id, quoted_message_id, text, mentions, type) VALUES (?, ?, ?, ?, ?, ?)",
                UUID.randomUUID(), request.getMessageId(), request.getQuotedMessageId(), request.getBody(),
                Sql.encode(request.getMentions()), request.getType());
    }

    /** The quote in this message, or null. */
    public QuoteRecord findByMessageKey(MessageKey messageKey) {
        return Sql.one(connection, "SELECT q.*, m.mkey, o.mkey AS quoted FROM quote q JOIN message m ON m.id = q.message_id "
                + "LEFT JOIN message o ON o.id = q.quoted_message_id WHERE m.mkey = ?", rs -> {
                    UUID quoted = Sql.uuid(rs, "quoted");
                    String type = rs.getString("type");
                    return new QuoteRecord(new QuoteKey(Sql.uuid(rs, "qkey")), messageKey, quoted == null ? null : new MessageKey(quoted),
                            rs.getString("text"), Sql.decode(rs.getString("mentions")), type == null ? QuoteRecord.Type.NORMAL : QuoteRecord.Type.valueOf(type));
                }, messageKey.uuid());
    }
}
