/*
 * Mutable request read by QuoteData.addQuoteInternal, which writes messageId and quotedMessageId
 * straight into the quote row and generates the quote's key itself.
 */
package io.pelvilin.clientdata.quote;

import io.pelvilin.clientdata.message.BodyRange;

import java.util.List;

/**
 * A quote from a backup import; quotedMessageId is null when the quoted message was not imported.
 */
public class InsertInternalQuoteRequest {

    private int messageId;
    /**
     * Boxed so it can be null, which is then written as a null quoted_message_id.
     */
    private Integer quotedMessageId;
    private String body;
    /**
     * Has no default: the list is null until set and is passed as is to Sql.encode.
     */
    private List<BodyRange> mentions;
    private QuoteRecord.Type type;

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public Integer getQuotedMessageId() {
        return quotedMessageId;
    }

    public void setQuotedMessageId(Integer quotedMessageId) {
        this.quotedMessageId = quotedMessageId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public List<BodyRange> getMentions() {
        return mentions;
    }

    public void setMentions(List<BodyRange> mentions) {
        this.mentions = mentions;
    }

    public QuoteRecord.Type getType() {
        return type;
    }

    public void setType(QuoteRecord.Type type) {
        this.type = type;
    }
}
