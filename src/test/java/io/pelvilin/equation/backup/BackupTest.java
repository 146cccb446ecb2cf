/*
 * Checks backup export and import end to end against the test server. The @BeforeAll setup builds
 * one conversation between two registered peers with a read receipt, a reaction and a quote, and
 * waits until a's store holds them. Both tests export a's store and check through
 * assertConversation that an importing manager rebuilds the same messages. One test covers plain
 * file backups and cut-off input; the other covers encrypted cloud backups, their rejection under
 * a wrong key, and delivery to a newly linked device as a transfer archive, with log capture. The
 * peers are static and shared by both tests.
 */
package io.pelvilin.equation.backup;

import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.equation.BackupImporter;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.TestPeers;
import io.pelvilin.equation.TestPeers.Peer;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.net.NetworkAPI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.signal.libsignal.messagebackup.BackupKey;
import org.thoughtcrime.securesms.backup.v2.proto.Backup;

import static org.junit.jupiter.api.Assertions.*;

class BackupTest {

    static Peer a;
    static Peer b;

    /** a and b talk: b reads a's "one" and reacts to it, then quotes it in "two". */
    @BeforeAll
    static void talk() throws Exception {
        a = TestPeers.register();
        b = TestPeers.register();
        a.manager().sendMessage(b.keyAt(a), new Message("one"));
        MessageRecord one = b.client().awaitMessage(m -> "one".equals(m.body()));
        // b marks the channel read up to the sent date of "one", which sends a READ receipt to a
        // that is awaited below.
        b.manager().clientRead(b.manager().getChannelByRecipientKey(one.receiverKey()).key(), one.dateSent());
        b.manager().sendReaction("👍", one.key(), false);
        b.manager().sendMessage(a.keyAt(b), new Message("two").quotedMessageKey(one.key()));
        a.client().awaitMessage(m -> "two".equals(m.body()));
        // e[3] is the receipt type in the Recorder's receipt event layout.
        a.client().await("receipt", e -> (int) e[3] == ReceiptType.READ.getV());
        // The reaction raises no awaited event at a, so this polls a's store up to 600 times 200
        // ms, 120 s, and falls through silently on timeout, leaving assertConversation to fail.
        for (int i = 0; i < 600 && a.manager().getReactionsByMessageKey(mine("one").key()).isEmpty(); i++) {
            Thread.sleep(200);
        }
    }

    static MessageRecord mine(String body) {
        // Searches a's store; get() throws NoSuchElementException if no message has that body.
        return a.manager().getMessagesForRecipientKey(b.keyAt(a)).stream().filter(m -> body.equals(m.body())).findFirst().get();
    }

    /**
     * Turns the BackupStatus callbacks into a future: progress text is dropped and done(success)
     * completes it with the flag, so tests can wait with a timeout.
     */
    static class Done extends CompletableFuture<Boolean> implements BackupStatus {

        public void update(String status) {
        }

        public void done(boolean success) {
            complete(success);
        }
    }

    /** The conversation with b as the importing manager stored it. */
    static void assertConversation(EquationManager m) {
        // Finds b by ACI in the importing store; get() fails the test if the import did not create
        // b.
        List<MessageRecord> messages = m.getMessagesForRecipientKey(m.getUserService().getUserByServiceId(b.user().aci()).get().recipient().key());
        // Order and content: "one" is a's own message, so its READ receipt, sent date, b's
        // reaction and the quote from "two" must all survive; the quote check compares two keys
        // both taken from m's store.
        assertEquals(List.of("one", "two"), messages.stream().map(MessageRecord::body).toList());
        assertEquals(ReceiptType.READ, messages.get(0).receiptType());
        assertEquals(mine("one").dateSent(), messages.get(0).dateSent());
        assertEquals("👍", m.getReactionsByMessageKey(messages.get(0).key()).get(0).emoji());
        assertEquals(b.user().aci(), m.getReactionsByMessageKey(messages.get(0).key()).get(0).author().aci());
        assertEquals(messages.get(0).key(), m.getQuoteByMessageKey(messages.get(1).key()).quotedMessage().key());
    }

    @Test
    void fileBackupImportsIntoFreshStore() throws Exception {
        Path file = Files.createTempFile("backup", ".bin");
        Done done = new Done();
        // Export runs asynchronously; the Done future completes when it reports.
        a.manager().exportFileBackup(done, file);
        assertTrue(done.get(1, TimeUnit.MINUTES));
        EquationManager fresh = TestPeers.manager();
        BackupImporter importer = new BackupImporter(fresh.getSqliteStorageBean());
        // The importer is given the manager before importing into that manager's storage.
        importer.setEquation(fresh);
        assertTrue(importer.importPlainDataBackup(file));
        assertConversation(fresh);

        // a cut-off file or frame is reported, not taken as a whole backup
        byte[] plain = Files.readAllBytes(file);
        // Dropping the final byte must make the import report false instead of accepting a partial
        // backup.
        assertFalse(importer.importPlainDataBackup(Files.write(Files.createTempFile("backup", ".cut"), Arrays.copyOf(plain, plain.length - 1))));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // A valid header frame followed by a frame whose length prefix 3 is followed by three 0xFF
        // bytes that do not form a complete field; importBackup must throw IOException.
        Backup.BackupInfo.newBuilder().setVersion(1).build().writeDelimitedTo(stream);
        stream.write(new byte[] {3, -1, -1, -1});
        assertThrows(IOException.class, () -> importer.importBackup(new ByteArrayInputStream(stream.toByteArray())));
    }

    @Test
    void cloudBackupNeedsTheRightKeyAndIsHandedOverAsTransferArchive() throws Exception {
        Done done = new Done();
        a.manager().exportCloudBackup(done);
        assertTrue(done.get(1, TimeUnit.MINUTES));
        var account = a.manager().getSqliteStorageBean().account();
        // The backup key comes from the master key, and the backup id from that key and the ACI;
        // its URL-safe unpadded base64 names the path the export uploaded to.
        BackupKey key = BackupExporter.backupKey(account.getMasterKey());
        NetworkAPI api = a.manager().getSignalBridge().getNetworkAPI();
        byte[] backup = api.call("GET", "/v1/backups/" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(key.deriveBackupId(account.getAci())), null);
        Path file = Files.write(Files.createTempFile("backup", ".bin"), backup);
        EquationManager wrong = TestPeers.manager();
        // A random key must be refused with IllegalArgumentException, and the empty channel list
        // below shows nothing was written before the refusal.
        assertThrows(IllegalArgumentException.class, () -> new BackupImporter(wrong.getSqliteStorageBean(),
                BackupKey.generateRandom().serialize(), account.getAci()).importBackup(file));
        assertTrue(wrong.getAllChannels().isEmpty());

        // a device linked to a gets the same file as its transfer archive
        EquationManager linked = TestPeers.link(a).manager();
        // Uploads the same bytes under the CDN key "transfer-1", then tells the server that
        // archive is meant for the linked device's id.
        api.call("PUT", "/v1/attachments/transfer-1", backup);
        api.json("PUT", "/v1/devices/transfer_archive", Map.of("destinationDeviceId",
                linked.getSqliteStorageBean().account().getDeviceId(), "cdnKey", "transfer-1"), null);
        List<String> logged = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.add(String.valueOf(record.getMessage()));
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // A handler on the root logger collects the message text of records published while the
        // transfer runs; it is removed in finally so later tests are not captured.
        Logger.getLogger("").addHandler(handler);
        try {
            // Uses the same backup key and ACI as the export and waits up to two minutes for the
            // transfer.
            linked.requestTransfer(s -> { }, key.serialize(), account.getAci()).get(2, TimeUnit.MINUTES);
        } finally {
            Logger.getLogger("").removeHandler(handler);
        }
        assertConversation(linked);
        // the backup key stays out of the log
        assertTrue(logged.stream().noneMatch(m -> m.contains(Arrays.toString(key.serialize()))));
    }
}
