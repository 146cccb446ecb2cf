/*
 * Delivers one Content to all known devices of an address over the identified REST path.
 * sendContent does the work: under the shared lock it pads the bytes, builds missing sessions from
 * fetched prekey bundles, encrypts once per device session and PUTs the batch, retrying once after
 * the server corrects the device list with a 409. The public send methods wrap their payload in a
 * Content and call it. Data messages that reach another address, and group fan-outs, are followed
 * by a sync transcript to our own other devices. After halt(), every later base-class sendContent
 * fails.
 */
package io.pelvilin.equation.net;

import com.fasterxml.jackson.databind.JsonNode;
import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;
import io.pelvilin.equation.attachment.SignalServiceAttachmentStream;
import io.pelvilin.equation.internal.LockImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidRegistrationIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.SessionBuilder;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.kem.KEMPublicKey;
import org.signal.libsignal.protocol.message.CiphertextMessage;
import org.signal.libsignal.protocol.state.PreKeyBundle;
import org.signal.libsignal.protocol.state.SignalProtocolStore;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.crypto.ContentHint;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccess;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.messages.SendMessageResult;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage;

/**
 * Sends Content to every device of an address, identified (no sealed sender): pads it, makes
 * sessions from prekey bundles where there are none, encrypts per device and hands the messages
 * to the server, which answers 409 when our device list is out of date.
 */
public class SignalSender {

    private static final Logger LOG = Logger.getLogger(SignalSender.class.getName());

    private final NetworkAPI networkAPI;
    private final CredentialsProvider credentials;
    private final SignalServiceDataStore store;
    /**
     * Taken at the start of each send's session work and released in its finally block, so network
     * calls happen while it is held.
     */
    private final LockImpl lock;
    /**
     * Volatile, so a halt() on one thread is seen by sends running on others.
     */
    private volatile boolean halted;

    public SignalSender(NetworkAPI networkAPI, CredentialsProvider credentialsProvider, SignalServiceDataStore store, LockImpl lock) {
        this.networkAPI = networkAPI;
        this.credentials = credentialsProvider;
        this.store = store;
        this.lock = lock;
    }

    private SignalServiceAddress self() {
        return new SignalServiceAddress(credentials.getAci());
    }

    private boolean isSelf(SignalServiceAddress address) {
        // Compares only with our ACI, so an address holding our PNI does not count as self.
        return address.getServiceId().equals(credentials.getAci());
    }

    public SendMessageResult sendContent(SignalServiceAddress address, Content content, long timestamp) throws IOException, UntrustedIdentityException {
        if (halted) {
            // Checked once at entry; a send already past this point completes.
            throw new IOException("Sender halted");
        }
        String name = address.getServiceId().toServiceIdString();
        byte[] body = content.toByteArray();
        // Signal's padding: a 0x80 terminator, then zeros up to a multiple of 160 bytes
        byte[] padded = Arrays.copyOf(body, (body.length / 160 + 1) * 160);
        // A 200-byte body gives a 320-byte buffer with 0x80 at index 200; a 160-byte body also
        // gives 320, so the terminator always fits.
        padded[body.length] = (byte) 0x80;
        SignalProtocolStore protocolStore = store.aci();
        lock.lock();
        try {
            List<Integer> devices = devices(protocolStore, name);
            // With no session at all, bundles for every device ("*") are fetched first; our own
            // address skips this fetch.
            if (devices.isEmpty() && !isSelf(address)) {
                try {
                    fetchBundles(protocolStore, address.getServiceId(), "*");
                } catch (NetworkAPI.StatusException ex) {
                    if (ex.status == 404) {
                        // A 404 on the key fetch becomes an unregistered result instead of an
                        // exception.
                        return SendMessageResult.unregisteredFailure(address);
                    }
                    throw ex;
                }
                devices = devices(protocolStore, name);
            }
            // Runs at most twice: the first PUT, and one retry after a 409 has corrected the
            // device list.
            for (int attempt = 0;; attempt++) {
                List<Map<String, Object>> messages = new ArrayList<>();
                // Each device gets its own encryption of the same padded bytes; encrypting
                // advances that device's session, so it happens under the store's monitor as well
                // as the lock.
                synchronized (protocolStore) {
                    for (int device : devices) {
                        SignalProtocolAddress destination = new SignalProtocolAddress(name, device);
                        CiphertextMessage message = new SessionCipher(protocolStore, destination).encrypt(padded);
                        // PREKEY_TYPE messages are typed 3 and all others 1; the remote
                        // registration ID is read from the session just used for encrypting.
                        messages.add(Map.of("type", message.getType() == CiphertextMessage.PREKEY_TYPE ? 3 : 1,
                                "destinationDeviceId", device,
                                "destinationRegistrationId", protocolStore.loadSession(destination).getRemoteRegistrationId(),
                                "content", Base64.getEncoder().encodeToString(message.serialize())));
                    }
                }
                try {
                    // A null type means the reply body is ignored; any 2xx answer returns success.
                    networkAPI.json("PUT", "/v1/messages/" + name, Map.of("messages", messages, "timestamp", timestamp), null);
                    return SendMessageResult.success(address);
                } catch (NetworkAPI.StatusException ex) {
                    if (ex.status == 404) {
                        return SendMessageResult.unregisteredFailure(address);
                    }
                    // Only a first 409 is handled; any other status, or a 409 on the retry, is
                    // rethrown to the caller.
                    if (ex.status != 409 || attempt > 0) {
                        throw ex;
                    }
                    JsonNode mismatch = NetworkAPI.JSON.readTree(ex.body);
                    LOG.info("Device mismatch for " + name + ": " + mismatch);
                    // path() yields an empty node when a list is absent, so the loop then does
                    // nothing. Example: devices [1, 2], extra [2], missing [3]: session 2 is
                    // deleted, device 3's bundle is fetched, and the retry encrypts for [1, 3].
                    for (JsonNode extra : mismatch.path("extraDevices")) {
                        protocolStore.deleteSession(new SignalProtocolAddress(name, extra.asInt()));
                    }
                    for (JsonNode missing : mismatch.path("missingDevices")) {
                        fetchBundles(protocolStore, address.getServiceId(), missing.asText());
                    }
                    devices = devices(protocolStore, name);
                }
            }
        } catch (NoSessionException ex) {
            // NoSessionException becomes an IOException; the libsignal untrusted identity
            // exception is replaced by the service-level one, which keeps only the address in its
            // message.
            throw new IOException(ex);
        } catch (org.signal.libsignal.protocol.UntrustedIdentityException ex) {
            throw new UntrustedIdentityException("Untrusted identity of " + name);
        } finally {
            lock.unlock();
        }
    }

    /** The devices of this name we have a current session with, never our own device. */
    private List<Integer> devices(SignalProtocolStore protocolStore, String name) {
        List<Integer> devices = new ArrayList<>(protocolStore.getSubDeviceSessions(name));
        // Keeps only devices whose session is still present.
        devices.removeIf(d -> !protocolStore.containsSession(new SignalProtocolAddress(name, d)));
        // Device 1 is checked on its own and appended last when it has a session.
        if (protocolStore.containsSession(new SignalProtocolAddress(name, 1))) {
            devices.add(1);
        }
        if (name.equals(credentials.getAci().toServiceIdString())) {
            // Integer.valueOf makes this remove(Object), which removes our device ID rather than
            // an index, so sync messages to our own address skip this device.
            devices.remove(Integer.valueOf(credentials.getDeviceId()));
        }
        return devices;
    }

    /** Fetches the prekey bundles of one device (or "*") and starts a session with each. */
    private void fetchBundles(SignalProtocolStore protocolStore, ServiceId serviceId, String device) throws IOException, org.signal.libsignal.protocol.UntrustedIdentityException {
        String name = serviceId.toServiceIdString();
        // Non-2xx answers propagate as StatusException; sendContent turns a 404 into an
        // unregistered result.
        JsonNode keys = networkAPI.json("GET", "/v2/keys/" + name + "/" + device, null, JsonNode.class);
        try {
            // One identity key covers every device in the answer.
            IdentityKey identityKey = new IdentityKey(bytes(keys.get("identityKey")));
            for (JsonNode d : keys.get("devices")) {
                int deviceId = d.get("deviceId").asInt();
                if (name.equals(credentials.getAci().toServiceIdString()) && deviceId == credentials.getDeviceId()) {
                    continue;
                }
                JsonNode signed = d.get("signedPreKey");
                JsonNode kyber = d.get("pqPreKey");
                JsonNode one = d.get("preKey");
                // The one-time prekey may be missing or JSON null; the bundle then gets
                // NULL_PRE_KEY_ID and no key, while the signed and Kyber prekeys are read
                // unconditionally.
                boolean hasOne = one != null && !one.isNull();
                PreKeyBundle bundle = new PreKeyBundle(d.get("registrationId").asInt(), deviceId,
                        hasOne ? one.get("keyId").asInt() : PreKeyBundle.NULL_PRE_KEY_ID, hasOne ? new ECPublicKey(bytes(one.get("publicKey"))) : null,
                        signed.get("keyId").asInt(), new ECPublicKey(bytes(signed.get("publicKey"))), bytes(signed.get("signature")), identityKey,
                        kyber.get("keyId").asInt(), new KEMPublicKey(bytes(kyber.get("publicKey"))), bytes(kyber.get("signature")));
                // process() checks the bundle's signatures and the identity's trust and stores the
                // new session, so it runs under the store's monitor.
                synchronized (protocolStore) {
                    new SessionBuilder(protocolStore, new SignalProtocolAddress(name, deviceId)).process(bundle);
                }
            }
        } catch (InvalidKeyException ex) {
            // A bad key in the bundle becomes an IOException that names the account.
            throw new IOException("Invalid prekey bundle of " + name, ex);
        }
    }

    private static byte[] bytes(JsonNode node) {
        return Base64.getDecoder().decode(node.asText());
    }

    public SendMessageResult sendSyncMessage(SyncMessage message) throws IOException {
        try {
            // Sync messages go to our own ACI, stamped with the current time; devices() leaves
            // this device out.
            return sendContent(self(), Content.newBuilder().setSyncMessage(message).build(), System.currentTimeMillis());
        } catch (UntrustedIdentityException ex) {
            throw new IOException(ex);
        }
    }

    /** A sync transcript of a sent data (or edit) message for our other devices. */
    private void sendTranscript(SignalServiceProtos.DataMessage message, SignalServiceProtos.EditMessage editMessage, SignalServiceAddress destination) {
        // The transcript keeps the data message's timestamp; an edit replaces the message body,
        // and a destination is named only for 1:1 sends.
        SyncMessage.Sent.Builder sent = SyncMessage.Sent.newBuilder().setTimestamp(message.getTimestamp());
        if (editMessage != null) {
            sent.setEditMessage(editMessage);
        } else {
            sent.setMessage(message);
        }
        if (destination != null) {
            sent.setDestinationServiceId(destination.getServiceId().toServiceIdString());
        }
        try {
            sendSyncMessage(SyncMessage.newBuilder().setSent(sent).build());
        } catch (IOException ex) {
            // A failed transcript is only logged and does not change the result of the send it
            // follows.
            LOG.log(Level.WARNING, "Could not send the transcript to our devices", ex);
        }
    }

    public SendMessageResult sendDataMessage(SignalServiceAddress address, Optional<UnidentifiedAccessPair> access, ContentHint hint, SignalServiceProtos.DataMessage message, boolean urgent, boolean includePniSignature, SignalServiceProtos.EditMessage editMessage) throws UntrustedIdentityException, IOException {
        // An edit takes precedence over the data message, yet the timestamp still comes from the
        // data message, so message must be non-null.
        Content content = editMessage != null ? Content.newBuilder().setEditMessage(editMessage).build() : Content.newBuilder().setDataMessage(message).build();
        SendMessageResult result = sendContent(address, content, message.getTimestamp());
        // No transcript is sent when we send to ourselves or when the send failed.
        if (result.isSuccess() && !isSelf(address)) {
            sendTranscript(message, editMessage, address);
        }
        return result;
    }

    public List<SendMessageResult> sendGroupMessage(UUID distributionId, Optional<byte[]> groupId, List<SignalServiceAddress> recipients, List<UnidentifiedAccess> access, boolean isRecipientUpdate, ContentHint hint, SignalServiceProtos.DataMessage message, boolean urgent, boolean isStory, SignalServiceProtos.EditMessage editMessage, SignalServiceProtos.CallMessage callMessage) throws NoSessionException, IOException, UntrustedIdentityException, InvalidKeyException, InvalidRegistrationIdException {
        // Group sends become one pairwise send per recipient through fanOut.
        return fanOut(recipients, message, editMessage, callMessage);
    }

    public List<SendMessageResult> sendGroupDataMessage(Optional<byte[]> groupId, List<SignalServiceAddress> recipients, List<Optional<UnidentifiedAccessPair>> access, boolean isRecipientUpdate, ContentHint hint, SignalServiceProtos.DataMessage message, Object sendEvents, Object cancelationSignal, boolean urgent) throws IOException {
        return fanOut(recipients, message, null, null);
    }

    /** Group messages go as one 1:1 message per recipient, then one transcript to our devices. */
    private List<SendMessageResult> fanOut(List<SignalServiceAddress> recipients, SignalServiceProtos.DataMessage message, SignalServiceProtos.EditMessage editMessage, SignalServiceProtos.CallMessage callMessage) {
        Content.Builder builder = Content.newBuilder();
        // Content priority is call, then edit, then data message.
        if (callMessage != null) {
            builder.setCallMessage(callMessage);
        } else if (editMessage != null) {
            builder.setEditMessage(editMessage);
        } else if (message != null) {
            builder.setDataMessage(message);
        }
        Content content = builder.build();
        // A call-only send has no data message, so it is stamped with the current time.
        long timestamp = message != null ? message.getTimestamp() : System.currentTimeMillis();
        List<SendMessageResult> results = new ArrayList<>();
        for (SignalServiceAddress recipient : recipients) {
            try {
                results.add(callMessage == null && message == null ? SendMessageResult.success(recipient) : sendContent(recipient, content, timestamp));
            } catch (IOException | UntrustedIdentityException ex) {
                // A failing recipient becomes a network-failure result, so the remaining
                // recipients are still tried.
                LOG.log(Level.WARNING, "Could not send to " + recipient, ex);
                results.add(SendMessageResult.networkFailure(recipient));
            }
        }
        // One transcript with no destination follows any data or edit send, whatever the
        // per-recipient results; call messages get none.
        if (message != null && callMessage == null) {
            sendTranscript(message, editMessage, null);
        }
        return results;
    }

    public SignalServiceAttachmentPointer uploadAttachment(SignalServiceAttachmentStream attachment) throws IOException {
        // A random UUID names the upload; the whole stream is read into memory and PUT as raw
        // bytes, and the pointer carries the same key.
        String cdnKey = UUID.randomUUID().toString();
        networkAPI.call("PUT", "/v1/attachments/" + cdnKey, attachment.getInputStream().readAllBytes());
        return attachment.createPointer(cdnKey);
    }

    public SendMessageResult sendReceipt(SignalServiceAddress address, Optional<UnidentifiedAccessPair> access, SignalServiceProtos.ReceiptMessage receipt, SyncMessage readSync, boolean urgent) throws IOException {
        try {
            SendMessageResult result = sendContent(address, Content.newBuilder().setReceiptMessage(receipt).build(), System.currentTimeMillis());
            // The read sync goes to our own devices after the receipt, and only the receipt's
            // result is returned.
            sendSyncMessage(readSync);
            return result;
        } catch (UntrustedIdentityException ex) {
            throw new IOException(ex);
        }
    }

    public SendMessageResult sendCallMessage(SignalServiceAddress address, Optional<UnidentifiedAccessPair> access, SignalServiceProtos.CallMessage message) throws IOException, UntrustedIdentityException {
        return sendContent(address, Content.newBuilder().setCallMessage(message).build(), System.currentTimeMillis());
    }

    public void sendNullMessage(SignalServiceAddress address) {
        try {
            sendContent(address, Content.newBuilder().setNullMessage(SignalServiceProtos.NullMessage.getDefaultInstance()).build(), System.currentTimeMillis());
        } catch (IOException | UntrustedIdentityException ex) {
            // Failures are logged and not reported to the caller.
            LOG.log(Level.WARNING, "Could not send a null message to " + address, ex);
        }
    }

    public void halt() {
        // Nothing in this class clears the flag, so a halted sender stays halted.
        halted = true;
    }
}
