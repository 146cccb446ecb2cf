/*
 * Checks one-to-one messaging features between two registered peers: quotes and receipts,
 * reactions, read state, edits, remote delete, expiring messages, drafts, search, linked-device
 * transcripts and typing indicators. The helpers send through a manager, then block until the
 * receiving client reports a message with the same body, so bodies must be unique across the
 * shared peers. Raw Content built with protobuf builders goes through a SignalSender for cases the
 * manager's API does not produce. Tests that change a peer's settings restore them in a finally
 * block, since later tests reuse both peers.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.draft.UpdateDraftRequest;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.search.SearchMessageRecord;
import io.pelvilin.equation.TestPeers.Peer;
import io.pelvilin.equation.internal.LockImpl;
import io.pelvilin.equation.model.FullQuoteRecord;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.ReactionRecord;
import io.pelvilin.equation.net.SignalSender;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.TypingMessage;
import org.whispersystems.signalservice.internal.storage.ContactRecord;

import static org.junit.jupiter.api.Assertions.*;

class MessagingTest {

    static Peer a;
    static Peer b;

    @BeforeAll
    static void peers() throws Exception {
        a = TestPeers.register();
        b = TestPeers.register();
    }

    /** Sends a text and returns it as the receiver stored it. */
    static MessageRecord send(Peer from, Peer to, Message message) throws Exception {
        // The receiver is addressed by the key the sender holds for it.
        from.manager().sendMessage(to.keyAt(from), message);
        // Matches by body, so if the same body was sent twice this can return the earlier copy.
        return stored(to, message.getContent());
    }

    static MessageRecord send(Peer from, Peer to, String body) throws Exception {
        return send(from, to, new Message(body));
    }

    /** The message with this body as the peer's client was told about it. */
    static MessageRecord stored(Peer peer, String body) {
        return peer.client().awaitMessage(m -> body.equals(m.body()));
    }

    static <T> T waitFor(Supplier<T> value, Predicate<T> test) throws InterruptedException {
        // Up to 600 tries 200 ms apart, about two minutes, before failing.
        for (int i = 0; i < 600; i++) {
            T v = value.get();
            if (test.test(v)) {
                return v;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("Timed out");
    }

    static ChannelKey channel(Peer peer, RecipientKey recipientKey) {
        return peer.manager().getChannelByRecipientKey(recipientKey).key();
    }

    @Test
    void textWithQuoteAndSentReceipt() throws Exception {
        long ts = a.manager().sendMessage(b.keyAt(a), new Message("hello b"));
        MessageRecord atB = stored(b, "hello b");
        assertEquals(ts, atB.dateSent());
        assertEquals(a.user().aci(), atB.sender().aci());
        // Event field 3 is the receipt type and field 4 the list of timestamps; waits for a SENT
        // receipt naming this message.
        a.client().await("receipt", e -> (int) e[3] == ReceiptType.SENT.getV() && ((List<?>) e[4]).contains(ts));
        // A's own copy, needed because A links the quote to keys in A's store.
        MessageRecord mine = stored(a, "hello b");

        // B quotes its own copy; A must resolve the quote to A's copy of the original.
        MessageRecord reply = send(b, a, new Message("reply to a").quotedMessageKey(atB.key()));
        FullQuoteRecord quote = a.manager().getQuoteByMessageKey(reply.key());
        assertEquals("hello b", quote.quote().text());
        assertEquals(mine.key(), quote.quotedMessage().key());
        // A message with no quote yields null.
        assertNull(a.manager().getQuoteByMessageKey(mine.key()));

        // a quote without an author is kept, unlinked
        sendContent(a, b, Content.newBuilder().setDataMessage(DataMessage.newBuilder().setTimestamp(System.currentTimeMillis())
                .setBody("no author").setQuote(DataMessage.Quote.newBuilder().setId(ts).setText("hello b"))).build());
        // The quote record exists, but its quoted message is null because the author was left out.
        assertNull(b.manager().getQuoteByMessageKey(stored(b, "no author").key()).quotedMessage());
    }

    @Test
    void reactionAddedAndRemoved() throws Exception {
        MessageRecord atB = send(a, b, "react to me");
        MessageRecord mine = stored(a, "react to me");
        // The third argument false adds the reaction; true, two lines below, removes the same
        // emoji.
        b.manager().sendReaction("👍", atB.key(), false);
        List<ReactionRecord> reactions = waitFor(() -> a.manager().getReactionsByMessageKey(mine.key()), l -> !l.isEmpty());
        assertEquals("👍", reactions.get(0).emoji());
        assertEquals(b.user().aci(), reactions.get(0).author().aci());
        b.manager().sendReaction("👍", atB.key(), true);
        waitFor(() -> a.manager().getReactionsByMessageKey(mine.key()), List::isEmpty);
    }

    @Test
    void readReceiptAfterClientRead() throws Exception {
        MessageRecord atB = send(a, b, "read me");
        ChannelKey channel = channel(b, atB.receiverKey());
        // Marks the channel read up to this message's timestamp on B.
        b.manager().clientRead(channel, atB.dateSent());
        a.client().await("receipt", e -> (int) e[3] == ReceiptType.READ.getV() && ((List<?>) e[4]).contains(atB.dateSent()));
        b.client().await("read", e -> atB.receiverKey().equals(e[1]) && (long) e[2] == atB.dateSent() && (int) e[3] == 0);
        // last-read only moves forward
        b.manager().clientRead(channel, atB.dateSent() - 1);
        assertEquals(atB.dateSent(), b.manager().getChannelByKey(channel).lastRead());
    }

    @Test
    void editReplacesTarget() throws Exception {
        long ts = a.manager().sendMessage(b.keyAt(a), new Message("first version"));
        MessageRecord orig = stored(b, "first version");
        // origTimestamp is the first send's timestamp, which both sides use to find the target.
        MessageRecord edit = send(a, b, new Message("second version").origTimestamp(ts));
        // On each side the edit records the key of that side's own copy of the original.
        assertEquals(orig.key(), edit.editOf());
        assertEquals(stored(a, "first version").key(), stored(a, "second version").editOf());
    }

    @Test
    void remoteDeleteAndCheat() throws Exception {
        MessageRecord atB = send(a, b, "delete me");
        a.manager().deleteMessage(stored(a, "delete me").key(), true);
        // Field 3 true marks a remote delete, in contrast to the expiry removals below, where it
        // is false.
        b.client().await("removed", e -> atB.key().equals(e[2]) && (boolean) e[3]);
        assertTrue(b.manager().getMessagesForRecipientKey(atB.receiverKey()).stream()
                .anyMatch(m -> m.key().equals(atB.key()) && m.remoteDeleted()));

        b.manager().enableCheats(true);
        // With the remote-delete cheat on, B does not apply A's delete.
        b.manager().setCheatFor(CheatManager.CHEAT_REMOTE_DELETE, true);
        MessageRecord kept;
        try {
            kept = send(a, b, "keep me");
            a.manager().deleteMessage(stored(a, "keep me").key(), true);
            // A later message acts as a barrier: once it arrives, the delete sent before it has
            // been processed.
            send(a, b, "after the delete");
            assertTrue(b.manager().getMessagesForRecipientKey(atB.receiverKey()).stream()
                    .anyMatch(m -> m.key().equals(kept.key()) && !m.remoteDeleted()));
        } finally {
            // Cheats are switched off even on failure, so later tests see normal deletes.
            b.manager().enableCheats(false);
        }
        // A local delete with false removes the row entirely rather than flagging it.
        b.manager().deleteMessage(kept.key(), false);
        assertTrue(b.manager().getMessagesForRecipientKey(atB.receiverKey()).stream().noneMatch(m -> m.key().equals(kept.key())));
    }

    @Test
    void expiryTimerAndCollector() throws Exception {
        RecipientKey bAtA = b.keyAt(a);
        RecipientKey aAtB = a.keyAt(b);
        try {
            // A two-second timer; the sender gets an info message of its own.
            MessageRecord info = a.manager().sendExpireTimerMessage(bAtA, 2);
            assertEquals(InfoMessage.Type.INFO_TIMER_ME, info.infoMessage().type());
            b.client().await("expiration", e -> aAtB.equals(e[1]) && (int) e[2] == 2);
            // B stores the timer on its recipient row for A.
            assertEquals(2, b.manager().getSqliteStorageBean().getRecipientData().findByKey(aAtB).expireMessages());

            MessageRecord atB = send(a, b, "vanish");
            // ours expires from sending, theirs from reading
            MessageRecord mine = stored(a, "vanish");
            // A's copy is removed without being read, with field 3 false marking expiry.
            a.client().await("removed", e -> mine.key().equals(e[2]) && !(boolean) e[3]);
            // B's copy is still present until B reads it.
            assertTrue(b.manager().getMessagesForRecipientKey(aAtB).stream().anyMatch(m -> m.key().equals(atB.key())));
            b.manager().clientRead(channel(b, aAtB), atB.dateSent());
            b.client().await("removed", e -> atB.key().equals(e[2]) && !(boolean) e[3]);
        } finally {
            // The timer goes back to 0 so messages in later tests do not vanish.
            a.manager().sendExpireTimerMessage(bAtA, 0);
            b.client().await("expiration", e -> aAtB.equals(e[1]) && (int) e[2] == 0);
        }
    }

    @Test
    void draftsAndSearch() throws Exception {
        MessageRecord atB = send(a, b, "a needle in the haystack");
        ChannelKey channel = channel(b, atB.receiverKey());
        b.manager().updateDraft(channel, new UpdateDraftRequest("unsent words"));
        assertEquals("unsent words", b.manager().getDraftForChannel(channel).orElseThrow().content());
        b.manager().clearDraft(channel);
        assertTrue(b.manager().getDraftForChannel(channel).isEmpty());
        // A fresh, unknown channel key throws rather than returning null.
        assertThrows(IllegalArgumentException.class, () -> b.manager().getChannelByKey(new ChannelKey()));

        assertTrue(b.manager().searchMessages("needle").stream().anyMatch(r -> r.messageKey().equals(atB.key())));
        assertEquals(List.of(atB.key()), b.manager().searchMessagesByRecipientKey("needle", atB.receiverKey()).stream()
                .map(SearchMessageRecord::messageKey).toList());
        // Restricting the search to B's own recipient finds nothing, since the message sits in the
        // conversation with A.
        assertTrue(b.manager().searchMessagesByRecipientKey("needle", b.user().recipient().key()).isEmpty());

        // A contact record with a system given name for A's ACI makes A's channel findable by that
        // name.
        b.manager().getUserService().storeContactRecord(new StorageId(1, new byte[16]), ContactRecord.newBuilder()
                .setAci(a.user().aci().getRawUUID().toString()).setSystemGivenName("Zebulon").build());
        // The match ignores case: zEBu finds Zebulon.
        assertEquals(List.of(channel), b.manager().searchChannels("zEBu", 0, 10).stream().map(ChannelRecord::key).toList());
        // Starting at 1 skips the only match, so the second argument acts as an offset.
        assertTrue(b.manager().searchChannels("zebu", 1, 10).isEmpty());
    }

    @Test
    void linkedDeviceTranscriptAndSyncRead() throws Exception {
        Peer c = TestPeers.register();
        // A second device linked to c's account.
        Peer laptop = TestPeers.link(c);
        laptop.manager().sendMessage(b.keyAt(laptop), new Message("from the laptop"));
        stored(b, "from the laptop");
        // c stores a transcript of what its laptop sent, with c as sender and B as receiver.
        MessageRecord transcript = stored(c, "from the laptop");
        RecipientKey bAtC = b.keyAt(c);
        assertEquals(c.user().aci(), transcript.sender().aci());
        assertEquals(bAtC, transcript.receiverKey());

        b.manager().sendMessage(c.keyAt(b), new Message("read on the laptop"));
        // B's message reaches both of c's devices.
        MessageRecord atLaptop = stored(laptop, "read on the laptop");
        MessageRecord atC = stored(c, "read on the laptop");
        laptop.manager().clientRead(channel(laptop, atLaptop.receiverKey()), atLaptop.dateSent());
        // Reading on the laptop syncs to c, whose client reports a read for the same channel and
        // timestamp.
        c.client().await("read", e -> bAtC.equals(e[1]) && (long) e[2] == atC.dateSent() && (int) e[3] == 0);
    }

    /** Sends content as the app's API would not build it. */
    static void sendContent(Peer from, Peer to, Content content) throws Exception {
        new SignalSender(from.manager().getSignalBridge().getNetworkAPI(), from.manager().getAciStore().getCredentialsProvider(),
                () -> from.manager().getAciStore(), new LockImpl()).sendContent(new SignalServiceAddress(to.user().aci()), content, System.currentTimeMillis());
    }

    @Test
    void typingIgnoredWhenIndicatorsOff() throws Exception {
        RecipientKey aAtB = a.keyAt(b);
        sendContent(a, b, typing(TypingMessage.Action.STARTED));
        // Field 3 true means typing started.
        b.client().await("typing", e -> aAtB.equals(e[1]) && (boolean) e[3]);

        // With the preference off, the next typing message must not produce a typing event.
        b.manager().getSqliteStorageBean().preference().putBoolean("preference.typing_indicators", false);
        try {
            sendContent(a, b, typing(TypingMessage.Action.STOPPED));
            // A normal message sent afterwards ensures the typing message was processed before the
            // check.
            send(a, b, "after typing");
            assertTrue(b.client().events.stream().noneMatch(e -> "typing".equals(e[0]) && (boolean) e[4]));
        } finally {
            // Restored so later tests get typing events again.
            b.manager().getSqliteStorageBean().preference().putBoolean("preference.typing_indicators", true);
        }
    }

    static Content typing(TypingMessage.Action action) {
        return Content.newBuilder().setTypingMessage(TypingMessage.newBuilder()
                .setTimestamp(System.currentTimeMillis()).setAction(action)).build();
    }
}
