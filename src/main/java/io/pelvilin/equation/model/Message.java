/*
 * A mutable outgoing message whose setters return this so they can be chained, as in new
 * Message("hi").receiverKey(k).timestamp(0). Only content is set by the constructor. bodyRanges
 * defaults to an empty list, while attachment and quotedMessageKey default to null. Lists are
 * stored as given, not copied.
 */
package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;

import java.util.List;

/**
 * An outgoing message. A null sender means the local user, a timestamp of 0 means now, and an
 * origTimestamp other than 0 makes it an edit of our message sent at that time.
 */
public class Message {

    private UserKey senderKey;
    private RecipientKey receiverKey;
    private long timestamp;
    /**
     * Zero, the default, means a new message; any other value is the timestamp of our earlier
     * message that this one edits.
     */
    private long origTimestamp;
    private String content;
    /**
     * Starts empty so readers need no null check, but bodyRanges(null) replaces it with null.
     */
    private List<BodyRange> bodyRanges = List.of();
    /**
     * Null means no attachments, unlike bodyRanges, which starts as an empty list.
     */
    private List<Attachment> attachment;
    /**
     * Key of the quoted message; null means the message has no quote.
     */
    private MessageKey quotedMessageKey;

    public Message(String content) {
        this.content = content;
    }

    public UserKey getSenderKey() {
        return senderKey;
    }

    public Message senderKey(UserKey senderKey) {
        this.senderKey = senderKey;
        return this;
    }

    public RecipientKey getReceiverKey() {
        return receiverKey;
    }

    public Message receiverKey(RecipientKey receiverKey) {
        this.receiverKey = receiverKey;
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Message timestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public long getOrigTimestamp() {
        return origTimestamp;
    }

    public Message origTimestamp(long origTimestamp) {
        this.origTimestamp = origTimestamp;
        return this;
    }

    public String getContent() {
        return content;
    }

    public List<BodyRange> getBodyRanges() {
        return bodyRanges;
    }

    public Message bodyRanges(List<BodyRange> bodyRanges) {
        this.bodyRanges = bodyRanges;
        return this;
    }

    public List<Attachment> getAttachment() {
        return attachment;
    }

    public Message attachment(List<Attachment> attachment) {
        this.attachment = attachment;
        return this;
    }

    public MessageKey getQuotedMessageKey() {
        return quotedMessageKey;
    }

    public Message quotedMessageKey(MessageKey quotedMessageKey) {
        this.quotedMessageKey = quotedMessageKey;
        return this;
    }
}
