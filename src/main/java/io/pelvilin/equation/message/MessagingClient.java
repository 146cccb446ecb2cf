/*
 * Every method has an empty default body, so an implementation overrides only the events it needs
 * and the rest are dropped. The events cover messages, receipts, typing, removals, expiration
 * timers, info messages, read state, contacts, canvas records, user, profile, account and group
 * updates, and config properties.
 */
package io.pelvilin.equation.message;

import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.model.ContactRecord;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.user.Account;
import io.pelvilin.equation.user.UserRecord;

import java.util.List;

/**
 * Callbacks to the app that uses the library; it overrides those it needs.
 */
public interface MessagingClient {

    /**
     * Unless this is overridden, received messages reach the app only through storage, since the
     * default does nothing.
     */
    default void gotMessageRecord(MessageRecord message) {
    }

    /**
     * @param sender the user the receipt came from, or null for our own SENT status
     * @param receiptType a ReceiptType number
     */
    default void gotReceiptMessage(UserKey sender, RecipientKey channelRecipientKey, int receiptType, List<Long> sentTimestamps, long timestamp) {
    }

    /**
     * Started and stopped are separate flags, and the signature does not prevent both or neither
     * from being set.
     */
    default void gotTypingAction(RecipientKey sender, RecipientKey channel, boolean started, boolean stopped) {
    }

    default void gotMessageRemoved(RecipientKey channel, MessageKey messageKey, boolean remote) {
    }

    default void gotStoryRemoved(RecipientKey recipientKey, MessageKey messageKey) {
    }

    default void gotRecipientExpirationUpdate(RecipientKey recipientKey, int newTimerSeconds) {
    }

    default void gotInfoMessage(RecipientRecord groupRecipient, long timestamp, InfoMessage infoMessage) {
    }

    default void gotReadUpdate(RecipientKey channel, long lastRead, int unreadCount) {
    }

    default void gotContactRecord(ContactRecord contactRecord) {
    }

    default void gotCanvasUpdate(CanvasDbRecord canvasRecord) {
    }

    default void updateUser(UserRecord user) {
    }

    default void updateProfile(UserRecord user) {
    }

    default void updateAccount(Account account) {
    }

    default void updateGroupRecord(GroupRecord group) {
    }

    /**
     * Passes a configuration key and value to the app; the default ignores them.
     */
    default void setConfigProperty(String key, String value) {
    }
}
