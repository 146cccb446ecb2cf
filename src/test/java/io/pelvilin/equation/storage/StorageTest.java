/*
 * Writes a's storage the way another of a's devices would, then checks that a sync applies it. It
 * derives the storage key from a's master key, seals a version-1 manifest and one contact item
 * with keys derived from it, and uploads both through PUT /v1/storage. After syncStorage, it polls
 * until version 1 is stored and checks that the contact exists with its name and blocked flag.
 */
package io.pelvilin.equation.storage;

import io.pelvilin.equation.TestPeers;
import io.pelvilin.equation.TestPeers.Peer;
import io.pelvilin.equation.user.UserRecord;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.api.kbs.MasterKey;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.internal.storage.ContactRecord;
import org.whispersystems.signalservice.internal.storage.ManifestRecord;
import org.whispersystems.signalservice.internal.storage.StorageRecord;

import static org.junit.jupiter.api.Assertions.*;

class StorageTest {

    @Test
    void syncAddsContactFromStorage() throws Exception {
        Peer a = TestPeers.register();
        var bean = a.manager().getSqliteStorageBean();
        // The same master key gives the same storage key, which is also set in a's storage bean so
        // the sync can decrypt what is uploaded here.
        StorageKey storageKey = new MasterKey(bean.account().getMasterKey()).deriveStorageServiceKey();
        bean.storage().setStorageKey(storageKey);
        ServiceId.Aci carol = new ServiceId.Aci(UUID.randomUUID());
        // A random 16-byte identifier ties the manifest entry to the item; the item's key is
        // derived from it.
        byte[] raw = new byte[16];
        new SecureRandom().nextBytes(raw);
        StorageRecord record = StorageRecord.newBuilder().setContact(ContactRecord.newBuilder()
                .setAci(carol.toServiceIdString()).setGivenName("Carol").setBlocked(true)).build();
        ManifestRecord manifest = ManifestRecord.newBuilder().setVersion(1).addIdentifiers(ManifestRecord.Identifier.newBuilder()
                .setRaw(com.google.protobuf.ByteString.copyFrom(raw)).setType(ManifestRecord.Identifier.Type.CONTACT)).build();
        // The manifest is sealed with the version-1 manifest key, and the items map is keyed by
        // the standard base64 of the identifier.
        a.manager().getSignalBridge().getNetworkAPI().json("PUT", "/v1/storage", Map.of("version", 1,
                "value", TestPeers.seal(storageKey.deriveManifestKey(1), manifest.toByteArray()),
                "items", Map.of(Base64.getEncoder().encodeToString(raw), TestPeers.seal(storageKey.deriveItemKey(raw), record.toByteArray()))), null);
        a.manager().syncStorage();
        // the manifest version is stored once every record is applied
        for (int i = 0; i < 600 && bean.storage().getManifestVersion() != 1; i++) {
            Thread.sleep(200);
        }
        assertEquals(1, bean.storage().getManifestVersion());
        UserRecord user = a.manager().getUserService().getUserByServiceId(carol).orElseThrow();
        assertEquals("Carol", user.name());
        assertTrue(user.recipient().blocked());
    }
}
