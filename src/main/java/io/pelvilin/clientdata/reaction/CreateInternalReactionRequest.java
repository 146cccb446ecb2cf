/*
 * A record with a fluent Builder; ReactionData.addReactionInternal writes its ids straight to the
 * reaction row.
 */
package io.pelvilin.clientdata.reaction;

/**
 * A reaction from a backup import, with integer database ids.
 */
public record CreateInternalReactionRequest(int messageId, int authorRecipientId, long dateSent, String emoji) {

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Each setter returns the builder for chaining. Fields never set reach build() as 0 or null.
     * build can be called repeatedly, and each call makes a new record from the current values.
     */
    public static class Builder {

        private int messageId;
        private int authorRecipientId;
        private long dateSent;
        private String emoji;

        public Builder messageId(int messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder authorRecipientId(int authorRecipientId) {
            this.authorRecipientId = authorRecipientId;
            return this;
        }

        public Builder dateSent(long dateSent) {
            this.dateSent = dateSent;
            return this;
        }

        public Builder emoji(String emoji) {
            this.emoji = emoji;
            return this;
        }

        public CreateInternalReactionRequest build() {
            return new CreateInternalReactionRequest(messageId, authorRecipientId, dateSent, emoji);
        }
    }
}
