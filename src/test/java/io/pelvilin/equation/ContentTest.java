/*
 * Exercises content beyond plain text between two registered peers: shared canvases, stickers,
 * contact cards, distribution lists, attachment backfill, and sync messages from a linked device.
 * Most checks wait for an event on the receiving peer's client, matched by event name and a
 * predicate over the event's fields. Sync messages are built by hand and passed to
 * processSyncMessage through the sync helper. One case uses a manager with no client attached and
 * checks that a block list is still stored.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.equation.TestPeers.Peer;
import io.pelvilin.equation.attachment.BackfillRequestUpdate;
import io.pelvilin.equation.internal.LockImpl;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.ContactRecord;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.SendStickerRequest;
import io.pelvilin.equation.net.SignalSender;
import io.pelvilin.equation.user.UserRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.internal.SignalServiceProtos.AddressableMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.AttachmentBackfillResponse;

import static org.junit.jupiter.api.Assertions.*;

/** Canvas, stickers, contact cards, distribution lists and the sync parts without a peer's API. */
class ContentTest {

    static Peer a;
    static Peer b;

    @BeforeAll
    static void peers() throws Exception {
        a = TestPeers.register();
        b = TestPeers.register();
    }

    /**
     * Feeds a sync message as if it came from the peer's own account, with an envelope stamped
     * with the current time.
     */
    static void sync(Peer peer, SyncMessage sync) throws Exception {
        UserRecord self = peer.user();
        peer.manager().processSyncMessage(Envelope.newBuilder().setTimestamp(System.currentTimeMillis()).build(), sync, self, self.recipient());
    }

    @Test
    void canvasIsCreatedThenUpdatedAtThePeer() throws Exception {
        // The canvas belongs to the channel A holds for B.
        ChannelKey channel = a.manager().getChannelByRecipientKey(b.keyAt(a)).key();
        // A null key makes this a new canvas, at version 1.
        a.manager().updateCanvas(new CanvasDbRecord(null, channel, "board", null, "first", List.of(), 1));
        b.client().await("canvas", e -> "first".equals(((CanvasDbRecord) e[1]).body()));
        // Reuses the key of the canvas just created, so this is an update, and raises the version
        // to 2. B's wait matches on the version so it does not take the earlier version-1 event.
        a.manager().updateCanvas(new CanvasDbRecord(a.manager().getCanvasListByChannel(channel).get(0).key(), channel, "board", null, "second", List.of(), 2));
        CanvasDbRecord updated = (CanvasDbRecord) b.client().await("canvas", e -> ((CanvasDbRecord) e[1]).version() == 2)[1];
        assertEquals("second", updated.body());
        // One canvas on each side shows that the update replaced the first canvas rather than
        // adding a second.
        assertEquals(1, b.manager().getCanvasListByChannel(updated.channelKey()).size());
        assertEquals(1, a.manager().getCanvasListByChannel(channel).size());
    }

    @Test
    void stickerContactCardAndDistributionList() throws Exception {
        RecipientKey bAtA = b.keyAt(a);
        // Uses a pack id of 16 zero bytes and a key of 32 zero bytes; B's client gets a text body
        // in place of a sticker.
        a.manager().sendStickerMessage(bAtA, new SendStickerRequest(new byte[16], new byte[32], 3, "+1"));
        b.client().awaitMessage(m -> "Sticker support temporarily disabled".equals(m.body()));

        // A sender built over A's network API and store, so a raw Content with a contact card can
        // be sent, which the manager's methods do not build.
        SignalSender sender = new SignalSender(a.manager().getSignalBridge().getNetworkAPI(),
                a.manager().getAciStore().getCredentialsProvider(), () -> a.manager().getAciStore(), new LockImpl());
        sender.sendContent(new SignalServiceAddress(b.user().aci()), Content.newBuilder().setDataMessage(DataMessage.newBuilder()
                .setTimestamp(System.currentTimeMillis()).addContact(DataMessage.Contact.newBuilder()
                .setName(DataMessage.Contact.Name.newBuilder().setGivenName("Ann"))
                .addNumber(DataMessage.Contact.Phone.newBuilder().setValue("+15550100")))).build(), System.currentTimeMillis());
        // Takes the first contact event, whatever it holds, then checks that the phone number came
        // through.
        ContactRecord card = (ContactRecord) b.client().await("contact", e -> true)[1];
        assertEquals(List.of("+15550100"), card.numbers());

        // The list's members come back as exactly the keys passed in.
        assertEquals(List.of(bAtA), a.manager().createDistributionList("friends", Set.of(bAtA)).members());
    }

    @Test
    void backfillResponseUpdatesAttachments() throws Exception {
        Path file = Files.writeString(Files.createTempFile("note", ".txt"), "backfilled");
        a.manager().sendMessage(b.keyAt(a), new Message("with file").attachment(List.of(new Attachment(file, "text/plain"))));
        MessageRecord stored = b.client().awaitMessage(m -> "with file".equals(m.body()));
        CompletableFuture<BackfillRequestUpdate> update = new CompletableFuture<>();
        // The callback completes the future. A CompletableFuture completes only once, so later
        // updates do not change what get returns.
        b.manager().requestBackfill(stored.key(), update::complete);
        // The pointer B already stored is sent back in the response.
        var pointer = b.manager().getAttachmentsByMessageKey(stored.key()).get(0).pointer();
        // The response names the target message by A's service id string and its sent timestamp.
        AddressableMessage target = AddressableMessage.newBuilder().setAuthorServiceId(a.user().aci().toServiceIdString())
                .setSentTimestamp(stored.dateSent()).build();
        sync(b, SyncMessage.newBuilder().setAttachmentBackfillResponse(AttachmentBackfillResponse.newBuilder().setTargetMessage(target)
                .setAttachments(AttachmentBackfillResponse.AttachmentDataList.newBuilder().addAttachments(
                        AttachmentBackfillResponse.AttachmentData.newBuilder().setAttachment(pointer)))).build());
        // get blocks until the sync above has completed the future through the callback.
        assertEquals(new BackfillRequestUpdate(stored.key(), 1, null), update.get());
    }

    @Test
    void syncBlockedAndConfigurationFromLinkedDevice() throws Exception {
        // a stranger, so that the peers of the other tests stay unblocked
        ServiceId.Aci stranger = new ServiceId.Aci(UUID.randomUUID());
        // Creating the user first gives the recipient key to look up once the block is applied.
        RecipientKey strangerAtB = b.manager().getUserService().getOrCreateUserByServiceId(stranger).recipient().key();
        // A single sync carries both the block list and the configuration, so both parts of one
        // message must be handled.
        sync(b, SyncMessage.newBuilder().setBlocked(SyncMessage.Blocked.newBuilder().addAcis(stranger.toServiceIdString()))
                .setConfiguration(SyncMessage.Configuration.newBuilder().setReadReceipts(false)).build());
        b.client().await("user", e -> ((UserRecord) e[1]).aci().equals(stranger));
        // Read receipts turned off arrive as a config event with key readReceiptEnable and value
        // false.
        b.client().await("config", e -> "readReceiptEnable".equals(e[1]) && "false".equals(e[2]));
        RecipientRecord blocked = b.manager().getSqliteStorageBean().getRecipientData().findByKey(strangerAtB);
        assertTrue(blocked.blocked());
        Content text = Content.newBuilder().setDataMessage(DataMessage.newBuilder().setBody("hi")).build();
        // The content processor must ignore a text from the blocked recipient.
        assertTrue(b.manager().getSignalBridge().getMessageContentProcessor().shouldIgnore(text, blocked, blocked));

        // a read notice for a sender b doesn't know, and a block list before any client is attached
        sync(b, SyncMessage.newBuilder().addRead(SyncMessage.Read.newBuilder().setSenderAci(UUID.randomUUID().toString()).setTimestamp(1)).build());
        // A separate manager with no client attached. Its sync gets a default envelope and null
        // user and recipient.
        EquationManager detached = TestPeers.manager();
        RecipientKey strangerThere = detached.getUserService().getOrCreateUserByServiceId(stranger).recipient().key();
        detached.processSyncMessage(Envelope.getDefaultInstance(), SyncMessage.newBuilder()
                .setBlocked(SyncMessage.Blocked.newBuilder().addAcis(stranger.toServiceIdString())).build(), null, null);
        // The block is stored even with no client to notify.
        assertTrue(detached.getSqliteStorageBean().getRecipientData().findByKey(strangerThere).blocked());
    }
}
