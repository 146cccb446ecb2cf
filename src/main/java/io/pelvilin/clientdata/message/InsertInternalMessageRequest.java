/*
 * Mutable request that MessageData.insertMessageInternal reads to insert a message by raw database
 * ids, with no key lookups.
 */
package io.pelvilin.clientdata.message;

import java.util.List;

/**
 * A message from a backup import, with integer recipient database ids.
 */
public class InsertInternalMessageRequest {

    private String content;
    /**
     * Starts as an empty list, but the setter stores null as given, unlike InsertMessageRequest.
     */
    private List<BodyRange> bodyRanges = List.of();
    /**
     * Written directly to the message's sender_id column.
     */
    private int senderRecipientId;
    /**
     * Written to receiver_id, the channel's recipient id.
     */
    private int receiverRecipientId;
    /**
     * Used as both the sent and the received time of the row.
     */
    private long timestamp;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<BodyRange> getBodyRanges() {
        return bodyRanges;
    }

    public void setBodyRanges(List<BodyRange> bodyRanges) {
        this.bodyRanges = bodyRanges;
    }

    public int getSenderRecipientId() {
        return senderRecipientId;
    }

    public void setSenderRecipientId(int senderRecipientId) {
        this.senderRecipientId = senderRecipientId;
    }

    public int getReceiverRecipientId() {
        return receiverRecipientId;
    }

    public void setReceiverRecipientId(int receiverRecipientId) {
        this.receiverRecipientId = receiverRecipientId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
