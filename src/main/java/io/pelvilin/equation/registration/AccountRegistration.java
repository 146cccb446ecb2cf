/*
 * Gets an account onto this device in one of two ways. A fresh registration takes two calls on the
 * same instance: registerAccount opens a verification session and keeps the number and session ID
 * in fields, then submitCode verifies the code and registers. Linking starts with
 * startProvisioning, whose background thread passes the decrypted primary message to the
 * ProvisioningClient, which hands it back to createAccount. Both paths end in storeAccount,
 * uploadPreKeys and a reload of the account, in that order, since the upload is authenticated with
 * the stored credentials.
 */
package io.pelvilin.equation.registration;

import com.fasterxml.jackson.databind.JsonNode;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.keyvalue.AccountValues;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.model.DeviceLinkOptions;
import io.pelvilin.equation.model.RegistrationResponse;
import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.provision.ProvisioningClient;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.ecc.Curve;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPrivateKey;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.kdf.HKDF;
import org.signal.libsignal.protocol.kem.KEMKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyType;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.signal.libsignal.protocol.util.KeyHelper;
import org.whispersystems.signalservice.internal.ProvisioningProtos;
import org.whispersystems.signalservice.internal.storage.AccountRecord;

/**
 * Registers this device as a new account (verification session, then code), or links it to an
 * existing account (provisioning), and uploads its prekeys.
 */
public class AccountRegistration {

    private static final Logger LOG = Logger.getLogger(AccountRegistration.class.getName());
    private static final SecureRandom RANDOM = new SecureRandom();

    private final EquationManager equation;
    private final SqliteStorageBean bean;
    /**
     * Set by registerAccount and read by submitCode, which must come after it on the same
     * instance.
     */
    private String number;
    private String sessionId;

    public AccountRegistration(EquationManager equation, SqliteStorageBean bean) {
        this.equation = equation;
        this.bean = bean;
    }

    private NetworkAPI api() {
        return equation.getSignalBridge().getNetworkAPI();
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** Step 1: opens a verification session; the server's sign-in service hands back the code. */
    public RegistrationResponse registerAccount(String number, String captchaToken, String transport, WaveStore aciStore) {
        this.number = number;
        try {
            JsonNode session = api().json("POST", "/v1/verification/session", Map.of("number", number), JsonNode.class);
            sessionId = session.get("id").asText();
            // The code is taken from the answer's code field when present, else null; the
            // transport appears only in the message text.
            return new RegistrationResponse(true, "Verification code requested by " + transport, session.path("code").asText(null));
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Verification request failed", ex);
            return new RegistrationResponse(false, "Verification request failed: " + ex.getMessage(), null);
        }
    }

    /** Step 2: verifies the code, then creates the account, stores it and uploads the prekeys. */
    public RegistrationResponse submitCode(String code) {
        try {
            // Any failure here, network errors included, is reported as a wrong code.
            api().json("PUT", "/v1/verification/session/" + sessionId + "/code", Map.of("code", code), null);
        } catch (IOException ex) {
            return new RegistrationResponse(false, "Wrong verification code", null);
        }
        try {
            IdentityKeyPair identity = IdentityKeyPair.generate();
            int registrationId = KeyHelper.generateRegistrationId(false);
            // 18 random bytes encode to exactly 24 Base64 characters, with no padding.
            String password = b64(random(18));
            JsonNode answer = api().json("POST", "/v1/registration", Map.of("sessionId", sessionId, "password", password,
                    "registrationId", registrationId, "identityKey", b64(identity.getPublicKey().serialize())), JsonNode.class);
            // A new account is device 1 and gets a fresh random 32-byte master key and a fresh
            // profile key.
            storeAccount(ServiceId.Aci.parseFromString(answer.get("aci").asText()), ServiceId.Pni.parseFromString(answer.get("pni").asText()),
                    number, 1, password, random(32), identity, registrationId, random(32));
            // Runs after storeAccount, whose stored ACI makes this upload authenticated, and
            // before loadAccount.
            uploadPreKeys();
            equation.loadAccount();
            LOG.info("Registered " + number);
            return new RegistrationResponse(true, "Registered", null);
        } catch (Exception ex) {
            // Any exception after the code check is logged and returned as an unsuccessful
            // response, so callers get no exception from these steps.
            LOG.log(Level.SEVERE, "Registration failed", ex);
            return new RegistrationResponse(false, "Registration failed: " + ex.getMessage(), null);
        }
    }

    private void storeAccount(ServiceId.Aci aci, ServiceId.Pni pni, String e164, int deviceId, String password, byte[] masterKey,
            IdentityKeyPair identity, int registrationId, byte[] profileKey) {
        // The identity key pair and registration ID go to the ACI store first; uploadPreKeys later
        // signs with that key.
        equation.getAciStore().setIdentity(identity, registrationId);
        AccountValues account = bean.account();
        account.setPni(pni);
        account.setE164(e164);
        account.setDeviceId(deviceId);
        account.setPassword(password);
        account.setMasterKey(masterKey);
        // the aci last: with it, requests are authenticated
        account.setAci(aci);
        equation.getUserService().createAccount(aci, pni, e164, null, AccountRecord.getDefaultInstance());
        equation.getUserService().storePniVerified(aci, pni, e164, profileKey);
    }

    /** Creates and uploads a signed prekey, a last-resort Kyber prekey and ten one-time prekeys. */
    private void uploadPreKeys() throws IOException, InvalidKeyException {
        WaveStore store = equation.getAciStore();
        ECPrivateKey identityKey = store.getIdentityKeyPair().getPrivateKey();
        long now = System.currentTimeMillis();
        // Example: base 100 gives the signed and Kyber prekeys ID 100 and the one-time prekeys 101
        // to 110; the nextInt bound keeps base below 0xFFFFFF.
        int base = RANDOM.nextInt(0xFFFFFF);
        ECKeyPair signed = Curve.generateKeyPair();
        // Both signatures are made with the identity private key over the serialized public keys,
        // then stored with the records and sent with them.
        byte[] signature = identityKey.calculateSignature(signed.getPublicKey().serialize());
        // Private parts are stored before the upload, so the keys exist locally by the time others
        // can fetch them.
        store.storeSignedPreKey(base, new SignedPreKeyRecord(base, now, signed, signature));
        KEMKeyPair kyber = KEMKeyPair.generate(KEMKeyType.KYBER_1024);
        byte[] kyberSignature = identityKey.calculateSignature(kyber.getPublicKey().serialize());
        store.storeKyberPreKey(base, new KyberPreKeyRecord(base, now, kyber, kyberSignature));
        List<Map<String, Object>> preKeys = new ArrayList<>();
        for (int id = base + 1; id <= base + 10; id++) {
            ECKeyPair pair = Curve.generateKeyPair();
            store.storePreKey(id, new PreKeyRecord(id, pair));
            preKeys.add(Map.of("keyId", id, "publicKey", b64(pair.getPublicKey().serialize())));
        }
        api().json("PUT", "/v2/keys", Map.of("identityKey", b64(store.getIdentityKeyPair().getPublicKey().serialize()),
                "signedPreKey", Map.of("keyId", base, "publicKey", b64(signed.getPublicKey().serialize()), "signature", b64(signature)),
                "pqLastResortPreKey", Map.of("keyId", base, "publicKey", b64(kyber.getPublicKey().serialize()), "signature", b64(kyberSignature)),
                "preKeys", preKeys), null);
    }

    /** The AES-256 key and the HMAC-SHA256 key of a provisioning message, from the key agreement. */
    static byte[][] provisioningKeys(byte[] agreement) {
        // 64 HKDF bytes, derived without salt, are split in order: bytes 0-31 for AES and bytes
        // 32-63 for HMAC.
        byte[] keys = HKDF.deriveSecrets(agreement, "TextSecure Provisioning Message".getBytes(StandardCharsets.UTF_8), 64);
        return new byte[][]{Arrays.copyOfRange(keys, 0, 32), Arrays.copyOfRange(keys, 32, 64)};
    }

    /** Shows the link for the primary device, then waits in the background for its message. */
    public void startProvisioning(ProvisioningClient client) {
        // The ephemeral key pair lives only in the waiting thread's closure, and only it can
        // decrypt the answer.
        ECKeyPair ephemeral = Curve.generateKeyPair();
        try {
            String address = api().json("GET", "/v1/provisioning/address", null, JsonNode.class).get("address").asText();
            // The Base64 key is URL-encoded because it may contain +, / and =.
            client.gotProvisioningUrl("sgnl://linkdevice?uuid=" + address + "&pub_key="
                    + URLEncoder.encode(b64(ephemeral.getPublicKey().serialize()), StandardCharsets.UTF_8));
            Thread waiter = new Thread(() -> {
                try {
                    byte[] envelope = new byte[0];
                    // An empty reply means nothing has arrived yet, so the GET repeats; a non-2xx
                    // answer throws and ends the thread.
                    while (envelope.length == 0) {
                        envelope = api().call("GET", "/v1/provisioning/" + address, null);
                    }
                    client.gotProvisionMessage(ProvisioningProtos.ProvisionMessage.parseFrom(decrypt(ephemeral, envelope)));
                } catch (Exception ex) {
                    // Errors in the thread are only logged; the client is not called.
                    LOG.log(Level.SEVERE, "Provisioning failed", ex);
                }
            }, "Provisioning");
            // As a daemon, the thread does not keep the JVM alive while it waits.
            waiter.setDaemon(true);
            waiter.start();
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Provisioning failed", ex);
        }
    }

    /** Signal's provisioning cipher: body = version 1 | iv (16) | AES-CBC ciphertext | HMAC (32). */
    private static byte[] decrypt(ECKeyPair ephemeral, byte[] envelopeBytes) throws IOException, InvalidKeyException, InvalidMessageException, GeneralSecurityException {
        ProvisioningProtos.ProvisionEnvelope envelope = ProvisioningProtos.ProvisionEnvelope.parseFrom(envelopeBytes);
        // The key agreement uses the primary's public key from the envelope and our ephemeral
        // private key.
        byte[][] keys = provisioningKeys(ephemeral.getPrivateKey().calculateAgreement(new ECPublicKey(envelope.getPublicKey().toByteArray())));
        byte[] body = envelope.getBody().toByteArray();
        // Example: an 81-byte body has its MAC at 49 to 80, the IV at 1 to 16 and 32 bytes of
        // ciphertext at 17 to 48.
        int macAt = body.length - 32;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(keys[1], "HmacSHA256"));
        mac.update(body, 0, macAt);
        // Version and MAC are checked before any decryption; MessageDigest.isEqual compares in
        // constant time.
        if (body[0] != 1 || !MessageDigest.isEqual(mac.doFinal(), Arrays.copyOfRange(body, macAt, body.length))) {
            throw new InvalidMessageException("Bad provisioning message");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(body, 1, 16));
        return cipher.doFinal(body, 17, macAt - 17);
    }

    /** Links this device with the primary's decrypted provision message. */
    public void createAccount(ProvisioningProtos.ProvisionMessage message, String deviceName, DeviceLinkOptions options, Consumer<String> statusUpdates) throws IOException {
        try {
            statusUpdates.accept("Linking this device");
            // The linked device takes the primary's ACI identity key pair, but gets its own
            // registration ID and password.
            IdentityKeyPair identity = new IdentityKeyPair(new IdentityKey(message.getAciIdentityKeyPublic().toByteArray()),
                    new ECPrivateKey(message.getAciIdentityKeyPrivate().toByteArray()));
            int registrationId = KeyHelper.generateRegistrationId(false);
            String password = b64(random(18));
            JsonNode answer = api().json("PUT", "/v1/devices/link", Map.of("verificationCode", message.getProvisioningCode(),
                    "name", deviceName, "registrationId", registrationId, "password", password), JsonNode.class);
            // The device ID comes from the server's link answer; the number, IDs, master key and
            // profile key come from the primary.
            storeAccount(ServiceId.Aci.parseFromString(message.getAci()), ServiceId.Pni.parseFromString(message.getPni()), message.getNumber(),
                    answer.get("deviceId").asInt(), password, message.getMasterKey().toByteArray(), identity, registrationId,
                    message.getProfileKey().toByteArray());
            // The primary's read-receipt setting is copied into the local preferences.
            bean.preference().putBoolean("preference.read_receipts", message.getReadReceipts());
            statusUpdates.accept("Uploading keys");
            uploadPreKeys();
            equation.loadAccount();
            statusUpdates.accept("Device linked");
        } catch (InvalidKeyException | ServiceId.InvalidServiceIdException ex) {
            // Bad keys or service IDs in the message become an IOException.
            throw new IOException("Invalid provision message", ex);
        }
    }
}
