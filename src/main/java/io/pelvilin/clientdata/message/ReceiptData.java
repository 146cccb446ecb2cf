/*
 * Appends receipts to the receipt table through the Sql helper. Key, user and message are stored
 * as their UUIDs, not resolved to row ids, and a null user passes null for user_key.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.Sql;

import java.sql.Connection;

public class ReceiptData {

    private final Connection connection;

    public ReceiptData(Connection connection) {
        this.connection = connection;
    }

    public void addReceipt(ReceiptDbRecord receipt) {
        Sql.run(connection, "INSERT INTO receipt (receipt_key, user_key, message_key, type, timestamp, protocol) VALUES (?, ?, ?, ?, ?, ?)",
                receipt.key().uuid(), receipt.user() == null ? null : receipt.user().uuid(), receipt.message().uuid(), receipt.type(),
                receipt.timestamp(), receipt.protocol());
    }
}
