/*
 * Covers two ways of getting an account. Registration with a wrong code must fail and leave the
 * manager unprovisioned, and the right code then registers it. For device linking, the test plays
 * the primary's side of provisioning by hand: it reads the link's address and public key from the
 * provisioning URL, encrypts the primary's ProvisionMessage to that key, and uploads the envelope.
 * It then checks that messages reach the linked device both from another peer and from the
 * primary, and that the primary still receives after the device is unlinked.
 */
package io.pelvilin.equation.registration;

import com.google.protobuf.ByteString;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.TestPeers;
import io.pelvilin.equation.TestPeers.Peer;
import io.pelvilin.equation.model.DeviceLinkOptions;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.RegistrationResponse;
import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.provision.ProvisioningClient;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.signal.libsignal.protocol.ecc.Curve;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.whispersystems.signalservice.internal.ProvisioningProtos.ProvisionEnvelope;
import org.whispersystems.signalservice.internal.ProvisioningProtos.ProvisionMessage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class AccountRegistrationTest {

    @Test
    public void wrongCodeIsRejectedThenRightCodeRegisters() throws Exception {
        EquationManager manager = TestPeers.manager();
        RegistrationResponse response = manager.registerAccount("+31666000001", null, "sms");
        assertTrue(response.success());
        // Picks a code certain to differ from the real one: "222222" if the real one is "111111",
        // otherwise "111111".
        String wrong = response.verificationCode().equals("111111") ? "222222" : "111111";
        assertFalse(manager.confirmRegistrationCode(wrong).success());
        assertFalse(manager.isProvisioned());
        assertTrue(manager.confirmRegistrationCode(response.verificationCode()).success());
        assertTrue(manager.isProvisioned());
        assertEquals("+31666000001", manager.getAccount().getUser().e164());
    }

    @Test
    public void linkedDeviceGetsTheAccountAndItsMessages() throws Exception {
        Peer primary = TestPeers.register();
        Peer other = TestPeers.register();
        other.manager().sendMessage(primary.keyAt(other), new Message("before"));
        primary.client().awaitMessage(m -> "before".equals(m.body()));

        EquationManager linked = TestPeers.manager();
        // startProvisioning reports the URL first; the decrypted message arrives only after the
        // envelope is put at the URL's address.
        CompletableFuture<String> url = new CompletableFuture<>();
        CompletableFuture<ProvisionMessage> received = new CompletableFuture<>();
        linked.startProvisioning(new ProvisioningClient() {
            public void gotProvisioningUrl(String u) {
                url.complete(u);
            }

            public void gotProvisionMessage(ProvisionMessage message) {
                received.complete(message);
            }
        });
        // the primary's side: encrypt its account to the link's key and put it at the address
        String query = URI.create(url.get(1, TimeUnit.MINUTES)).getRawQuery();
        // The uuid parameter is the provisioning address; pub_key holds the link's public key as
        // URL-encoded base64, so it is URL-decoded and then base64-decoded, turning "%2B" back
        // into "+" first.
        String address = query.replaceAll(".*uuid=([^&]+).*", "$1");
        byte[] linkKey = Base64.getDecoder().decode(URLDecoder.decode(query.replaceAll(".*pub_key=([^&]+).*", "$1"), StandardCharsets.UTF_8));
        NetworkAPI api = primary.manager().getSignalBridge().getNetworkAPI();
        ProvisionMessage message = TestPeers.provisionMessage(primary);
        ECKeyPair ephemeral = Curve.generateKeyPair();
        // ECDH between a fresh ephemeral private key and the link's public key; provisioningKeys
        // gives keys[0] for AES-CBC and keys[1] for the HMAC.
        byte[][] keys = AccountRegistration.provisioningKeys(ephemeral.getPrivateKey().calculateAgreement(new ECPublicKey(linkKey)));
        byte[] iv = new byte[16];
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Body layout is version byte 1, the 16-byte IV, the CBC ciphertext, then a 32-byte
        // HMAC-SHA256 over all of those bytes.
        body.write(1);
        body.write(iv);
        body.write(cipher.doFinal(message.toByteArray()));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(keys[1], "HmacSHA256"));
        body.write(mac.doFinal(body.toByteArray()));
        // The envelope carries the ephemeral public key so the link can compute the same agreement
        // and check the MAC before decrypting.
        api.call("PUT", "/v1/provisioning/" + address, ProvisionEnvelope.newBuilder()
                .setPublicKey(ByteString.copyFrom(ephemeral.getPublicKey().serialize()))
                .setBody(ByteString.copyFrom(body.toByteArray())).build().toByteArray());

        // The received message is used as delivered, so any change to the encryption above shows
        // up as a missing or wrong message here.
        linked.createAccount(received.get(1, TimeUnit.MINUTES), "laptop", new DeviceLinkOptions(), s -> { });
        assertTrue(linked.isProvisioned());
        assertEquals(primary.user().aci(), linked.getAccount().getUser().aci());
        Peer second = TestPeers.listen(linked);
        // the other peer learns of the new device from the server (409), and the primary's
        // own sends reach it as transcripts
        other.manager().sendMessage(primary.keyAt(other), new Message("after"));
        second.client().awaitMessage(m -> "after".equals(m.body()));
        // The primary must still receive the same message after its account gained a device.
        primary.client().awaitMessage(m -> "after".equals(m.body()));
        primary.manager().sendMessage(other.keyAt(primary), new Message("mine"));
        second.client().awaitMessage(m -> "mine".equals(m.body()));

        // once unlinked, the other peer's next send drops the device (409 extra)
        linked.unlink();
        other.manager().sendMessage(primary.keyAt(other), new Message("gone"));
        // Only the primary is awaited, since the unlinked device no longer listens for the
        // account.
        primary.client().awaitMessage(m -> "gone".equals(m.body()));
    }
}
