/*
 * Mutable request read by MessageData.insertMessage, which resolves the sender and receiver keys
 * to database ids by subquery. Unset fields keep their Java defaults and are written as such. The
 * exceptions are receivedTimestamp, where 0 or less is replaced by the current time, and
 * bodyRanges, which never becomes null.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;

import java.util.List;

/**
 * A message to insert. timestamp is the sent time, expiration the timer in seconds and
 * expireTimestamp the start of the expiry countdown (0 = not started).
 */
public class InsertMessageRequest {

    private String content;
    /**
     * Resolved through the user table's ukey to the sender's recipient id; a key with no matching
     * row leaves sender_id null.
     */
    private UserKey senderKey;
    private RecipientKey receiverKey;
    private List<BodyRange> bodyRanges = List.of();
    private long timestamp;
    private long receivedTimestamp;
    /**
     * The message is returned by MessageData.findExpiring only when both this and expireTimestamp
     * are above 0.
     */
    private int expiration;
    private long expireTimestamp;
    private boolean viewOnce;
    /**
     * When set, its type and JSON-encoded args are stored; null leaves both columns null.
     */
    private InfoMessage infoMessage;
    /**
     * The edited message is stored by its UUID, not its row id.
     */
    private MessageKey editOf;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public UserKey getSenderKey() {
        return senderKey;
    }

    public void setSenderKey(UserKey senderKey) {
        this.senderKey = senderKey;
    }

    public RecipientKey getReceiverKey() {
        return receiverKey;
    }

    public void setReceiverKey(RecipientKey receiverKey) {
        this.receiverKey = receiverKey;
    }

    public List<BodyRange> getBodyRanges() {
        return bodyRanges;
    }

    public void setBodyRanges(List<BodyRange> bodyRanges) {
        this.bodyRanges = bodyRanges == null ? List.of() : bodyRanges;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getReceivedTimestamp() {
        return receivedTimestamp;
    }

    public void setReceivedTimestamp(long receivedTimestamp) {
        this.receivedTimestamp = receivedTimestamp;
    }

    public int getExpiration() {
        return expiration;
    }

    public void setExpiration(int expiration) {
        this.expiration = expiration;
    }

    public long getExpireTimestamp() {
        return expireTimestamp;
    }

    public void setExpireTimestamp(long expireTimestamp) {
        this.expireTimestamp = expireTimestamp;
    }

    public boolean isViewOnce() {
        return viewOnce;
    }

    public void setViewOnce(boolean viewOnce) {
        this.viewOnce = viewOnce;
    }

    public InfoMessage getInfoMessage() {
        return infoMessage;
    }

    public void setInfoMessage(InfoMessage infoMessage) {
        this.infoMessage = infoMessage;
    }

    public MessageKey getEditOf() {
        return editOf;
    }

    public void setEditOf(MessageKey editOf) {
        this.editOf = editOf;
    }
}
