/*
 * Pulls the encrypted storage manifest from the server and skips the work unless its version is
 * newer than the stored one. Otherwise it decrypts the manifest and requests every listed record
 * in one read call. It decrypts each record and hands it to apply, which updates contacts, the own
 * account and its preferences, or a group's blocked state. The stored manifest version moves
 * forward only after all records are applied. The AES-GCM decrypt helper is also used to decrypt
 * profile fields.
 */
package io.pelvilin.equation.storage;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.net.NetworkAPI;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.internal.storage.ManifestRecord;
import org.whispersystems.signalservice.internal.storage.ReadOperation;
import org.whispersystems.signalservice.internal.storage.StorageItems;
import org.whispersystems.signalservice.internal.storage.StorageManifest;
import org.whispersystems.signalservice.internal.storage.StorageRecord;

/** Reads the storage manifest and records from the server and applies them to the store. */
public class StorageSync {

    private static final Logger LOG = Logger.getLogger(StorageSync.class.getName());

    private final EquationManager equation;

    public StorageSync(EquationManager equation) {
        this.equation = equation;
    }

    /**
     * Synchronized so that two syncs never apply records and write the manifest version at the
     * same time.
     */
    public synchronized void sync() {
        SqliteStorageBean bean = equation.getSqliteStorageBean();
        StorageKey storageKey = bean.storage().getStorageKey();
        // Without a storage key nothing can be decrypted, so the sync ends quietly.
        if (storageKey == null) {
            return;
        }
        try {
            NetworkAPI api = equation.getSignalBridge().getNetworkAPI();
            StorageManifest manifest = StorageManifest.parseFrom(api.call("GET", "/v1/storage/manifest", null));
            // The sync goes ahead only for a strictly newer version; for example, stored 7 with
            // server 7 returns here, while server 8 continues.
            if (manifest.getVersion() <= bean.storage().getManifestVersion()) {
                return;
            }
            // The manifest key is derived from the storage key and this manifest's version, so a
            // wrong version makes decryption fail.
            ManifestRecord record = ManifestRecord.parseFrom(decrypt(storageKey.deriveManifestKey(manifest.getVersion()),
                    manifest.getValue().toByteArray()));
            var read = ReadOperation.newBuilder();
            // All identifiers go into a single read request; the server answers with the matching
            // items.
            record.getIdentifiersList().forEach(id -> read.addReadKey(id.getRaw()));
            for (var item : StorageItems.parseFrom(api.call("PUT", "/v1/storage/read", read.build().toByteArray())).getItemsList()) {
                byte[] raw = item.getKey().toByteArray();
                // Each item's key holds the raw identifier, and the record key is derived from it,
                // so every record has its own key.
                StorageRecord storageRecord = StorageRecord.parseFrom(decrypt(storageKey.deriveItemKey(raw), item.getValue().toByteArray()));
                apply(bean, raw, storageRecord);
            }
            // This is reached only after every record is applied without error; after a failure
            // the old version stays and the next sync fetches the whole manifest again.
            bean.storage().setManifestVersion(manifest.getVersion());
            LOG.info("Storage synced to manifest version " + manifest.getVersion());
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Storage sync failed", ex);
        }
    }

    /**
     * Acts on the record by its kind; a record that is not a contact, an account or a group v2 is
     * ignored.
     */
    private void apply(SqliteStorageBean bean, byte[] raw, StorageRecord record) throws Exception {
        if (record.hasContact()) {
            // The storage id pairs the contact type with the raw identifier, so the user service
            // can tell later which record the contact came from.
            equation.getUserService().storeContactRecord(new StorageId(ManifestRecord.Identifier.Type.CONTACT_VALUE, raw), record.getContact());
        } else if (record.hasAccount()) {
            // The account record is stored against our own user, found by the account's ACI.
            equation.getUserService().storeAccountRecord(new StorageId(ManifestRecord.Identifier.Type.ACCOUNT_VALUE, raw),
                    bean.getUserData().getByAci(bean.account().getAci()), record.getAccount());
            // These are the same preference keys that Account.getPreferences reads, so the synced
            // settings show up there.
            bean.preference().putBoolean("preference.read_receipts", record.getAccount().getReadReceipts());
            bean.preference().putBoolean("preference.typing_indicators", record.getAccount().getTypingIndicators());
            // Reloads the account so the in-memory account reflects the records just stored.
            equation.loadAccount();
        } else if (record.hasGroupV2()) {
            byte[] masterKey = record.getGroupV2().getMasterKey().toByteArray();
            // An unknown group is created from its master key first, so the lookup on the next
            // statement finds a group.
            if (bean.getGroupData().getGroupByMasterKeyBytes(masterKey).isEmpty()) {
                bean.getGroupData().create(new GroupMasterKey(masterKey));
            }
            // The group record's blocked flag is copied onto the group's recipient.
            bean.getRecipientData().setBlocked(bean.getGroupData().getGroupByMasterKeyBytes(masterKey).get().recipient().key(),
                    record.getGroupV2().getBlocked());
        }
    }

    /** AES-256-GCM of value = 12-byte nonce | ciphertext and tag (storage records, profile fields). */
    public static byte[] decrypt(byte[] key, byte[] value) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes are the nonce, and the GCM tag is 128 bits.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Arrays.copyOf(value, 12)));
        // The rest is ciphertext plus tag; a 60-byte value passes 48 bytes and yields 32 bytes of
        // plaintext. A wrong key or altered data throws AEADBadTagException.
        return cipher.doFinal(value, 12, value.length - 12);
    }
}
