/*
 * Builds UserRecord views from stored user rows and keeps them in three timed caches, each set to
 * 60 seconds and keyed by user key, service id and recipient key. The store methods write through
 * userData, reread the row by its key, build a record and push it into all three caches through
 * updateCaches. The lookup methods check one cache first, fall back to the database on a miss, and
 * refill the cache they consulted. Building a record also reads the recipient and the badges,
 * derives a display name, and checks whether an avatar file exists on disk.
 */
package io.pelvilin.equation.user;

import io.pelvilin.clientdata.badge.BadgeData;
import io.pelvilin.clientdata.badge.BadgeDbRecord;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserData;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.cache.TimedCache;
import io.pelvilin.equation.util.AvatarHelper;

import java.io.File;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.thoughtcrime.securesms.backup.v2.proto.Backup;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.internal.storage.AccountRecord;
import org.whispersystems.signalservice.internal.storage.ContactRecord;

public class UserService {

    private final static Logger LOG = Logger.getLogger(UserService.class.getName());

    private final BadgeData badgeData;
    private final RecipientData recipientData;
    private final UserData userData;
    
    private final AvatarHelper avatarHelper;

    /**
     * The three caches hold the same UserRecord objects under different keys. Store paths refresh
     * all three, but lookups refill only the cache they read (plus the key cache via
     * getUserByUserKey), so one cache can hold an older copy than another until its 60-second
     * duration runs out.
     */
    private final TimedCache<UserKey, UserRecord> userRecordCacheByKey = new TimedCache<>(Duration.ofSeconds(60));
    private final TimedCache<ServiceId, UserRecord> userRecordCacheByServiceId = new TimedCache<>(Duration.ofSeconds(60));
    private final TimedCache<RecipientKey, UserRecord> userRecordCacheByRecipientKey = new TimedCache<>(Duration.ofSeconds(60));

    public UserService(BadgeData badgeData, RecipientData recipientData, UserData userData, AvatarHelper avatarHelper) {
        this.badgeData = badgeData;
        this.recipientData = recipientData;
        this.userData = userData;
        this.avatarHelper = avatarHelper;
    }

    /**
     * Passes true as the third argument, where storeContactFromAci passes false; otherwise the two
     * paths match. The row is reread after the write so the returned and cached record reflects
     * what the database holds, not just the given aci.
     */
    public UserRecord storeAccountFromAci(ServiceId.Aci aci) {
        UserKey storedUserKey = userData.store(aci, null, true);
        UserDbRecord storedUserRecord = userData.findByKey(storedUserKey);
        UserRecord userRecord = getUserRecordFromDbRecord(storedUserRecord);
        updateCaches(userRecord);
        return userRecord;
    }

    public UserRecord storeContactFromAci(ServiceId.Aci aci) {
        UserKey storedUserKey = userData.store(aci, null, false);
        UserDbRecord storedUserRecord = userData.findByKey(storedUserKey);
        UserRecord userRecord = getUserRecordFromDbRecord(storedUserRecord);
        updateCaches(userRecord);
        return userRecord;
    }

    /**
     * The backup contact is written by userData, which returns the key used to reread the row.
     */
    public UserRecord storeContactFromBackup(Backup.Contact contact) {
        UserKey storedUserKey = userData.storeContactFromBackup(contact);
        UserDbRecord storedUserRecord = userData.findByKey(storedUserKey);
        UserRecord userRecord = getUserRecordFromDbRecord(storedUserRecord);
        updateCaches(userRecord);
        return userRecord;
    }

    /**
     * Links the two writes through one key: the UserKey returned by storePniVerified is the row
     * that storeAccountRecord then updates, rereads and caches.
     */
    public UserRecord createAccount(ServiceId.Aci aci, ServiceId.Pni pni, String retNumber, StorageId storageId, AccountRecord accountRecord) {
        // first store aci, pni, phone number, and verified status
        UserKey userKey = userData.storePniVerified(aci, pni, retNumber);
        return storeAccountRecord(storageId, userKey, accountRecord);
    }

    /**
     * userKey must point to an existing row, since the findByKey result goes straight into record
     * building, which reads its fields.
     */
    public UserRecord storeAccountRecord(StorageId storageId, UserKey userKey, AccountRecord account) {
        userData.storeAccountRecord(storageId, userKey, account);
        UserDbRecord storedUserRecord = userData.findByKey(userKey);
        UserRecord userRecord = getUserRecordFromDbRecord(storedUserRecord);
        updateCaches(userRecord);
        return userRecord;
    }

    /**
     * The caller does not supply a key; the row is whatever userData.storeContactRecord reports it
     * wrote.
     */
    public UserRecord storeContactRecord(StorageId storageId, ContactRecord contact) {
        UserKey storedUserKey = userData.storeContactRecord(storageId, contact);
        UserDbRecord storedUserRecord = userData.findByKey(storedUserKey);
        UserRecord userRecord = getUserRecordFromDbRecord(storedUserRecord);
        updateCaches(userRecord);
        return userRecord;
    }

    /**
     * Only stores the profile, so no updating of cached UserRecords.
     */
    public void storeProfile(ServiceId.Aci aci, SignalServiceProfile profile, byte[] profileKeyBytes) {
        userData.storeProfile(aci, profile, profileKeyBytes);
    }

    /**
     * If the profile key bytes are rejected, the error is logged at SEVERE and the method goes on,
     * so the aci, pni and number are still stored and the caches refreshed without a new profile
     * key.
     */
    public void storePniVerified(ServiceId.Aci aci, ServiceId.Pni pni, String e164, byte[] profileKeyBytes) {
        UserKey storedUserKey = userData.storePniVerified(aci, pni, e164);
        try {
            userData.setProfileKey(storedUserKey, new ProfileKey(profileKeyBytes));
        } catch (InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        UserDbRecord storedUserRecord = userData.findByKey(storedUserKey);
        UserRecord userRecord = getUserRecordFromDbRecord(storedUserRecord);
        updateCaches(userRecord);
    }

    /**
     * Reads every row directly and neither consults nor fills the caches. Each row costs a
     * recipient lookup, a badge query and an avatar file check. A SQLException is logged and
     * rethrown wrapped in IllegalArgumentException.
     */
    public List<UserRecord> getAllUsers() {
        try {
            return userData.findAll().stream().map(this::getUserRecordFromDbRecord).toList();
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * A null or unknown service id yields an empty Optional. Misses are not cached, so repeated
     * lookups of an unknown id query the database each time.
     */
    public Optional<UserRecord> getUserByServiceId(ServiceId serviceId) {
        if (serviceId == null) {
            return Optional.empty();
        }
        UserRecord cachedUserRecord = userRecordCacheByServiceId.get(serviceId);
        if (cachedUserRecord != null) {
            return Optional.of(cachedUserRecord);
        }
        UserKey userKey = userData.getByServiceId(serviceId);
        if (userKey == null) {
            return Optional.empty();
        }
        UserRecord userRecord = getUserByUserKey(userKey);
        userRecordCacheByServiceId.put(serviceId, userRecord);
        return Optional.of(userRecord);
    }

    /**
     * Unlike getUserByServiceId, a null id throws, and an unknown id creates a row through the
     * two-argument store before the record is built and cached.
     */
    public UserRecord getOrCreateUserByServiceId(ServiceId serviceId) {
        if (serviceId == null) {
            throw new IllegalArgumentException("Provided serviceId argument can't be null.");
        }
        UserRecord cachedUserRecord = userRecordCacheByServiceId.get(serviceId);
        if (cachedUserRecord != null) {
            return cachedUserRecord;
        }
        UserKey userKey = userData.getByServiceId(serviceId);
        if (userKey == null) {
            userKey = userData.store(serviceId, null);
        }
        UserRecord userRecord = getUserByUserKey(userKey);
        userRecordCacheByServiceId.put(serviceId, userRecord);
        return userRecord;
    }

    /**
     * Returns null rather than an empty Optional when no user row matches; that miss is not
     * cached.
     */
    public UserRecord getUserByRecipientKey(RecipientKey recipientKey) {
        UserRecord cachedUserRecord = userRecordCacheByRecipientKey.get(recipientKey);
        if (cachedUserRecord != null) {
            return cachedUserRecord;
        }
        UserDbRecord userDbRecord = userData.findByRecipientKey(recipientKey);
        if (userDbRecord == null) {
            return null;
        }

        UserRecord userRecord = getUserRecordFromDbRecord(userDbRecord);
        userRecordCacheByRecipientKey.put(recipientKey, userRecord);
        return userRecord;
    }

    /**
     * Has no null check: the findByKey result is passed straight to record building, so the key is
     * expected to exist.
     */
    public UserRecord getUserByUserKey(UserKey userKey) {
        UserRecord cachedUserRecord = userRecordCacheByKey.get(userKey);
        if (cachedUserRecord != null) {
            return cachedUserRecord;
        }
        UserRecord userRecord = getUserRecordFromDbRecord(userData.findByKey(userKey));
        userRecordCacheByKey.put(userKey, userRecord);
        return userRecord;
    }

    /**
     * equals is tried first. When it fails, each component is compared again through
     * bothNullOrEquals, which compares byte arrays by content, so records that differ only in
     * holding separate but equal arrays still count as the same. The display name is not compared
     * on its own; the given and family names it is derived from are.
     */
    public static boolean isSameUserRecord(UserRecord a, UserRecord b) {
        if (a == b) {
            return true;
        }
        if (a == null && b == null) {
            return true;
        }
        // True when exactly one side is null, which makes the records differ.
        if (a == null ^ b == null) {
            return false;
        }
        if (a.equals(b)) {
            return true;
        }
        if (!bothNullOrEquals(a.key(), b.key())) {
            return false;
        }
        if (!bothNullOrEquals(a.recipient(), b.recipient())) {
            return false;
        }
        if (!bothNullOrEquals(a.aci(), b.aci())) {
            return false;
        }
        if (!bothNullOrEquals(a.pni(), b.pni())) {
            return false;
        }
        if (!bothNullOrEquals(a.e164(), b.e164())) {
            return false;
        }
        if (!bothNullOrEquals(a.profileKey(), b.profileKey())) {
            return false;
        }
        if (!bothNullOrEquals(a.profileGivenName(), b.profileGivenName())) {
            return false;
        }
        if (!bothNullOrEquals(a.profileFamilyName(), b.profileFamilyName())) {
            return false;
        }
        if (!bothNullOrEquals(a.username(), b.username())) {
            return false;
        }
        if (!bothNullOrEquals(a.systemGivenName(), b.systemGivenName())) {
            return false;
        }
        if (!bothNullOrEquals(a.systemFamilyName(), b.systemFamilyName())) {
            return false;
        }
        if (!bothNullOrEquals(a.avatarPath(), b.avatarPath())) {
            return false;
        }
        if (!bothNullOrEquals(a.about(), b.about())) {
            return false;
        }
        if (!bothNullOrEquals(a.aboutEmoji(), b.aboutEmoji())) {
            return false;
        }
        if (!bothNullOrEquals(a.nickGivenName(), b.nickGivenName())) {
            return false;
        }
        if (!bothNullOrEquals(a.nickFamilyName(), b.nickFamilyName())) {
            return false;
        }
        if (!bothNullOrEquals(a.nickNote(), b.nickNote())) {
            return false;
        }
        if (!bothNullOrEquals(a.profileAvatarUrl(), b.profileAvatarUrl())) {
            return false;
        }
        if (!bothNullOrEquals(a.sealedSenderMode(), b.sealedSenderMode())) {
            return false;
        }
        if (!bothNullOrEquals(a.phoneNumberSharing(), b.phoneNumberSharing())) {
            return false;
        }
        return bothNullOrEquals(a.badges(), b.badges());
    }

    /**
     * Example: two distinct arrays each holding {1, 2} compare true through Arrays.equals, while a
     * byte array against any non-array value is false. All other types fall back to equals.
     */
    private static boolean bothNullOrEquals(Object a, Object b) {
        if (a == null ^ b == null) {
            return false;
        }
        if (a == null && b == null) {
            return true;
        }
        if (a instanceof byte[] ba) {
            if (b instanceof byte[] bb) {
                return Arrays.equals(ba, bb);
            }
            return false;
        }
        return a.equals(b);
    }

    /**
     * Records whose getServiceId is empty skip the service-id cache but still enter the other two.
     * recipient() must be non-null here, because its key is read unconditionally.
     */
    private void updateCaches(UserRecord userRecord) {
        userRecordCacheByKey.put(userRecord.key(), userRecord);
        userRecord.getServiceId().ifPresent(serviceId -> userRecordCacheByServiceId.put(serviceId, userRecord));
        userRecordCacheByRecipientKey.put(userRecord.recipient().key(), userRecord);
    }

    /**
     * Each call makes a recipient query, a badge query and a file-system check, so the cost scales
     * with the number of rows when used over many users.
     */
    private UserRecord getUserRecordFromDbRecord(UserDbRecord db) {
        String name = getNameForUser(db);
        Optional<String> avatarPath = getAvatarPathForUser(db);
        RecipientRecord recipient = recipientData.findByKey(db.recipientKey());
        List<BadgeRecord> badges = badgeData.getByUserKey(db.key()).stream().map(this::getBadgeRecordFromDb).toList();
        return new UserRecord(db.key(), recipient, db.aci(), db.pni(), db.e164(), db.profileKey(), name,
            db.profileGivenName(), db.profileFamilyName(), db.username(), db.systemGivenName(), db.systemFamilyName(),
            avatarPath, db.about(), db.aboutEmoji(), db.nickGivenName(), db.nickFamilyName(), db.nickNote(),
            db.profileAvatarUrl(), db.sealedSenderMode(), db.phoneNumberSharing(), badges);
    }

    /**
     * System names win over profile names. Example: system given "Ann" with a null family name
     * gives "Ann " and trims to "Ann". With both system names null, the string is " ", which trims
     * to empty, so the profile names are used instead. With all four null, the result is the empty
     * string.
     */
    private String getNameForUser(UserDbRecord db) {
        String name = Objects.toString(db.systemGivenName(), "") + " " + Objects.toString(db.systemFamilyName(), "");
        // if the user doesn't exist in the address book, use the profile name
        if (name.trim().isEmpty()) {
            name = Objects.toString(db.profileGivenName(), "") + " " + Objects.toString(db.profileFamilyName(), "");
        }
        return name.trim();
    }

    /**
     * The file's existence is checked when the record is built, so a cached record keeps that
     * answer even if the file appears or is deleted later.
     */
    private Optional<String> getAvatarPathForUser(UserDbRecord user) {
        // Get the Avatar path. If there is no file for the avatar, leave empty
        RecipientKey key = user.recipientKey();
        File avatarFile = avatarHelper.getAvatarFile(key);
        if (avatarFile.exists()) {
            return Optional.of(avatarFile.toString());
        }
        return Optional.empty();
    }

    /**
     * Copies each badge column one to one into the view type without further lookups.
     */
    private BadgeRecord getBadgeRecordFromDb(BadgeDbRecord db) {
        return new BadgeRecord(db.badgeId(), db.category(), db.name(), db.description(), db.duration(), db.expiration(), db.visible());
    }
}
