/*
 * Exercises UserService over a SqliteStorageBean in a JUnit temporary directory. Lookups by
 * service id, recipient key and user key must agree. A PNI-only user is made on demand and absorbs
 * a verified ACI. Display names follow storage-service contact writes on every lookup path, and
 * isSameUserRecord compares profile keys by content. Each test builds its own bean and service
 * through service().
 */
package io.pelvilin.equation.user;

import static org.junit.jupiter.api.Assertions.*;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.util.AvatarHelper;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.internal.storage.ContactRecord;

class UserServiceTest {

    @TempDir
    Path root;

    private SqliteStorageBean bean;

    private UserService service() {
        bean = new SqliteStorageBean(root, false);
        return new UserService(bean.getBadgeData(), bean.getRecipientData(), bean.getUserData(), new AvatarHelper(root));
    }

    @Test
    void storesAndFindsUsers() {
        UserService users = service();
        ServiceId.Aci aci = new ServiceId.Aci(UUID.randomUUID());
        ServiceId.Pni pni = new ServiceId.Pni(UUID.randomUUID());
        UserRecord stored = users.storeContactFromAci(aci);
        // Storing the same ACI again returns the existing user instead of adding one, which the
        // count of 2 at the end relies on.
        assertEquals(stored.key(), users.storeContactFromAci(aci).key());
        assertEquals(stored.key(), users.getUserByServiceId(aci).orElseThrow().key());
        assertEquals(stored.key(), users.getUserByRecipientKey(stored.recipient().key()).key());
        assertEquals(aci, users.getUserByUserKey(stored.key()).aci());
        assertFalse(stored.recipient().isGroup());
        assertNotNull(bean.getChannelData().findByRecipientKey(stored.recipient().key()));
        assertTrue(users.getUserByServiceId(pni).isEmpty());
        // An unknown recipient key gives null, while an unknown service id gives an empty
        // Optional.
        assertNull(users.getUserByRecipientKey(new RecipientKey()));

        UserRecord byPni = users.getOrCreateUserByServiceId(pni);
        assertNotEquals(stored.key(), byPni.key());
        assertEquals(pni, byPni.pni());
        assertNull(byPni.aci());
        // a verified aci+pni pair joins the user known by its pni only
        ServiceId.Aci aci2 = new ServiceId.Aci(UUID.randomUUID());
        users.storePniVerified(aci2, pni, "+15550001", new byte[32]);
        assertEquals(byPni.key(), users.getUserByServiceId(aci2).orElseThrow().key());
        // Two users: the first ACI contact and the PNI user that now also holds aci2; no separate
        // user was made for aci2.
        assertEquals(2, users.getAllUsers().size());
    }

    @Test
    void namesAndCacheRefreshAfterWrite() {
        UserService users = service();
        ServiceId.Aci aci = new ServiceId.Aci(UUID.randomUUID());
        assertEquals("", users.storeContactFromAci(aci).name());
        assertEquals("", users.getUserByServiceId(aci).orElseThrow().name());
        // Both writes below use this one StorageId, and the second is expected to update the user
        // made by the first.
        StorageId id = new StorageId(1, new byte[16]);
        ContactRecord.Builder contact = ContactRecord.newBuilder().setAci(aci.getRawUUID().toString()).setGivenName(" Bob").setFamilyName("Smith ");
        users.storeContactRecord(id, contact.build());
        // Given and family names are trimmed and joined with one space: " Bob" and "Smith " give
        // "Bob Smith".
        assertEquals("Bob Smith", users.getUserByServiceId(aci).orElseThrow().name());
        // Here the system given name takes precedence over the profile names in name(), so the
        // result is just "Ann".
        users.storeContactRecord(id, contact.setSystemGivenName("Ann").build());
        UserRecord user = users.getUserByServiceId(aci).orElseThrow();
        assertEquals("Ann", user.name());
        // All lookup paths return the new name, so none serves a record cached before the write.
        assertEquals("Ann", users.getUserByUserKey(user.key()).name());
        assertEquals("Ann", users.getUserByRecipientKey(user.recipient().key()).name());
        assertEquals("Bob", user.profileGivenName().trim());
    }

    @Test
    void sameUserRecordComparesProfileKeyContent() {
        UserService users = service();
        UserRecord a = users.storeContactFromAci(new ServiceId.Aci(UUID.randomUUID()));
        UserRecord b = copy(a, new byte[]{1, 2});
        // Two distinct arrays with equal bytes must count as the same record.
        assertTrue(UserService.isSameUserRecord(copy(a, new byte[]{1, 2}), b));
        assertFalse(UserService.isSameUserRecord(copy(a, new byte[]{1, 3}), b));
        // a and b differ only in the profile key, so a's own key must not equal {1, 2}.
        assertFalse(UserService.isSameUserRecord(a, b));
        assertTrue(UserService.isSameUserRecord(null, null));
        assertFalse(UserService.isSameUserRecord(a, null));
    }

    /**
     * Copies every field of u except the profile key, so any difference isSameUserRecord finds
     * comes from that key.
     */
    private static UserRecord copy(UserRecord u, byte[] profileKey) {
        return new UserRecord(u.key(), u.recipient(), u.aci(), u.pni(), u.e164(), profileKey, u.name(), u.profileGivenName(),
                u.profileFamilyName(), u.username(), u.systemGivenName(), u.systemFamilyName(), u.avatarPath(), u.about(),
                u.aboutEmoji(), u.nickGivenName(), u.nickFamilyName(), u.nickNote(), u.profileAvatarUrl(), u.sealedSenderMode(),
                u.phoneNumberSharing(), u.badges());
    }
}
