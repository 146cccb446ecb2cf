/*
 * Builds the shared test fixture: one SignalServer started lazily on a free port, EquationManagers
 * in fresh temporary directories configured to reach it, and peers that register or link through
 * the manager API. Both register and link end in listen, which installs a Recorder as the message
 * listener before listening starts, so the Recorder is in place for the first callback. Tests then
 * poll the Recorder's event list with await. The seal and provisionMessage methods produce data in
 * the formats the managers read back, which tests upload or hand over themselves.
 */
package io.pelvilin.equation;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.keyvalue.AccountValues;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.ContactRecord;
import io.pelvilin.equation.model.DeviceLinkOptions;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.RegistrationResponse;
import io.pelvilin.equation.user.Account;
import io.pelvilin.equation.user.UserRecord;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.signal.libsignal.protocol.IdentityKeyPair;
import org.whispersystems.signalservice.internal.ProvisioningProtos.ProvisionMessage;

import standin.SignalServer;

/**
 * Test helper: one server stand-in per JVM, managers pointed at it, and registered peers whose
 * client records every callback.
 */
public class TestPeers {

    /**
     * Shared by every test class in the JVM; created on the first call to server() and not stopped
     * here.
     */
    private static SignalServer server;
    /**
     * Counter for phone-number suffixes: the first register() call uses +315551001 and the next
     * +315551002, so registrations in one JVM never repeat a number.
     */
    private static final AtomicInteger NUMBERS = new AtomicInteger(1000);

    /**
     * Synchronized so that concurrent first calls start only one server; port 0 lets the OS choose
     * a free port, which callers read back through port().
     */
    public static synchronized SignalServer server() {
        if (server == null) {
            try {
                server = SignalServer.start(0);
            } catch (IOException ex) {
                // Rethrown unchecked so that config(), which declares no checked exception, can
                // call server().
                throw new UncheckedIOException(ex);
            }
        }
        return server;
    }

    /** AES-256-GCM: 12-byte nonce | ciphertext and tag, base64. */
    public static String seal(byte[] key, byte[] plain) throws Exception {
        // A fresh random 12-byte nonce on every call, so two seals with the same key do not share
        // a nonce.
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128-bit tag; the key array's length chooses the AES variant, so a 32-byte key gives the
        // AES-256 named above.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        // doFinal returns the ciphertext with the 16-byte tag appended: a 10-byte plain gives 26
        // bytes here, 38 with the nonce, and 52 base64 characters.
        byte[] sealed = cipher.doFinal(plain);
        byte[] value = new byte[12 + sealed.length];
        System.arraycopy(nonce, 0, value, 0, 12);
        System.arraycopy(sealed, 0, value, 12, sealed.length);
        return Base64.getEncoder().encodeToString(value);
    }

    public static Map<String, Object> config() {
        // Calling server() here starts the server if no test has yet, so the URL always carries a
        // live port.
        return Map.of("server.url", "http://127.0.0.1:" + server().port());
    }

    public static EquationManager manager() throws IOException {
        // Each manager gets its own temporary directory, so managers share no storage; initialize
        // runs before the manager is returned.
        EquationManager manager = new EquationManager(Files.createTempDirectory("equation"), config());
        manager.initialize();
        return manager;
    }

    public record Peer(EquationManager manager, Recorder client) {

        public UserRecord user() {
            return manager.getAccount().getUser();
        }

        /** The recipient key of this peer's user as another peer stores it. */
        public RecipientKey keyAt(Peer other) {
            // Looks up, or creates, the user with this peer's ACI in the other peer's user
            // service, so the key is valid in the other's store. For example, b.keyAt(a) is what a
            // passes to sendMessage to reach b.
            return other.manager().getUserService().getOrCreateUserByServiceId(user().aci()).recipient().key();
        }
    }

    /** A manager registered through the API, with a recording client, listening. */
    public static Peer register() throws IOException {
        EquationManager manager = manager();
        // The registration response carries the verification code itself, so it is confirmed at
        // once with no SMS; numbers come from NUMBERS.
        RegistrationResponse response = manager.registerAccount("+31555" + NUMBERS.incrementAndGet(), null, "sms");
        manager.confirmRegistrationCode(response.verificationCode());
        return listen(manager);
    }

    /** The message the primary hands a device it links, with a fresh provisioning code. */
    public static ProvisionMessage provisionMessage(Peer primary) throws IOException {
        // Copies the primary's stored ACI, PNI, number, master key, profile key and full ACI
        // identity key pair, including the private key; the provisioning code is fetched from the
        // server on each call with the primary's own network API.
        AccountValues account = primary.manager().getSqliteStorageBean().account();
        IdentityKeyPair identity = primary.manager().getAciStore().getIdentityKeyPair();
        return ProvisionMessage.newBuilder().setAci(account.getAci().toServiceIdString())
                .setPni(account.getPni().toServiceIdString()).setNumber(account.getE164())
                .setAciIdentityKeyPublic(ByteString.copyFrom(identity.getPublicKey().serialize()))
                .setAciIdentityKeyPrivate(ByteString.copyFrom(identity.getPrivateKey().serialize()))
                .setProfileKey(ByteString.copyFrom(primary.user().profileKey())).setReadReceipts(true)
                .setMasterKey(ByteString.copyFrom(account.getMasterKey()))
                .setProvisioningCode(primary.manager().getSignalBridge().getNetworkAPI()
                        .json("GET", "/v1/devices/provisioning/code", null, JsonNode.class).get("verificationCode").asText())
                .build();
    }

    /** A new device linked to the primary's account, listening. */
    public static Peer link(Peer primary) throws IOException {
        EquationManager linked = manager();
        // Hands the message straight to createAccount, with no provisioning socket; "laptop" is
        // the device name and the status callback does nothing.
        linked.createAccount(provisionMessage(primary), "laptop", new DeviceLinkOptions(), s -> { });
        return listen(linked);
    }

    public static Peer listen(EquationManager manager) {
        Recorder client = new Recorder();
        // The listener is set before startListening, so no callback arrives before the Recorder is
        // attached.
        manager.setMessageListener(client);
        manager.startListening();
        return new Peer(manager, client);
    }

    /** Records each callback as {name, args...}. */
    public static class Recorder implements MessagingClient {

        /**
         * Copy-on-write so listener threads can append while await iterates; each loop in await
         * walks a snapshot and cannot hit a ConcurrentModificationException.
         */
        public final List<Object[]> events = new CopyOnWriteArrayList<>();

        private void add(Object... event) {
            events.add(event);
        }

        /** Waits up to two minutes for an event of this name that the test accepts. */
        public Object[] await(String name, Predicate<Object[]> test) {
            // Deadline of 120,000 ms, checked every 100 ms; each pass rescans the whole list from
            // the start, so events that came before the call also match, and the same event can
            // satisfy several awaits.
            long end = System.currentTimeMillis() + 120_000;
            while (System.currentTimeMillis() < end) {
                for (Object[] e : events) {
                    // Index 0 is always the name string passed first to add.
                    if (e[0].equals(name) && test.test(e)) {
                        return e;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    // An interrupt ends the wait with an unchecked exception; the thread's
                    // interrupt flag is not set again.
                    throw new IllegalStateException(ex);
                }
            }
            // An AssertionError fails the calling test with the event name.
            throw new AssertionError("No " + name + " event");
        }

        public MessageRecord awaitMessage(Predicate<MessageRecord> test) {
            // The casts hold because only gotMessageRecord adds "message" events, with the
            // MessageRecord at index 1.
            return (MessageRecord) await("message", e -> test.test((MessageRecord) e[1]))[1];
        }

        @Override
        public void gotMessageRecord(MessageRecord message) {
            add("message", message);
        }

        @Override
        public void gotReceiptMessage(UserKey sender, RecipientKey channel, int receiptType, List<Long> sentTimestamps, long timestamp) {
            // Layout {"receipt", sender, channel, receiptType, sentTimestamps, timestamp}: tests
            // read the receipt type at index 3.
            add("receipt", sender, channel, receiptType, sentTimestamps, timestamp);
        }

        @Override
        public void gotTypingAction(RecipientKey sender, RecipientKey channel, boolean started, boolean stopped) {
            add("typing", sender, channel, started, stopped);
        }

        @Override
        public void gotMessageRemoved(RecipientKey channel, MessageKey messageKey, boolean remote) {
            add("removed", channel, messageKey, remote);
        }

        @Override
        public void gotRecipientExpirationUpdate(RecipientKey recipientKey, int newTimerSeconds) {
            add("expiration", recipientKey, newTimerSeconds);
        }

        @Override
        public void gotInfoMessage(RecipientRecord groupRecipient, long timestamp, InfoMessage infoMessage) {
            add("info", groupRecipient, timestamp, infoMessage);
        }

        @Override
        public void gotReadUpdate(RecipientKey channel, long lastRead, int unreadCount) {
            add("read", channel, lastRead, unreadCount);
        }

        @Override
        public void gotContactRecord(ContactRecord contactRecord) {
            add("contact", contactRecord);
        }

        @Override
        public void gotCanvasUpdate(CanvasDbRecord canvasRecord) {
            add("canvas", canvasRecord);
        }

        @Override
        public void updateUser(UserRecord user) {
            add("user", user);
        }

        @Override
        public void updateProfile(UserRecord user) {
            add("profile", user);
        }

        @Override
        public void updateAccount(Account account) {
            add("account", account);
        }

        @Override
        public void updateGroupRecord(GroupRecord group) {
            add("group", group);
        }

        @Override
        public void setConfigProperty(String key, String value) {
            add("config", key, value);
        }
    }
}
