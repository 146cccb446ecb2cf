/*
 * Stores and looks up user rows, each linked to its own recipient row, and reads them back joined
 * with the recipient key. Every writer first resolves or creates the row through getOrCreate,
 * which matches by ACI, then by PNI, and otherwise inserts a new user and recipient. It then
 * applies column updates through set, which appends the user key as the last bind parameter of an
 * UPDATE. Id, phone and most profile-key writes use coalesce, so a null argument keeps the stored
 * value, while names, username, about and avatar columns are replaced even with null. Methods that
 * may insert hold the connection's monitor, so concurrent find-then-insert sequences run one at a
 * time. Readers turn rows into UserDbRecord through map.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.Sql;
import io.pelvilin.clientdata.recipient.RecipientKey;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.thoughtcrime.securesms.backup.v2.proto.Backup;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.internal.storage.AccountRecord;
import org.whispersystems.signalservice.internal.storage.ContactRecord;

public class UserData {

    /**
     * Shared prefix for the record queries. The join supplies rkey, which map reads, and the
     * trailing space lets callers append a WHERE clause directly.
     */
    private static final String SELECT = "SELECT u.*, r.rkey FROM user u JOIN recipient r ON r.id = u.recipient_id ";

    /**
     * The single connection for all queries here; it is also the monitor that serializes compound
     * writes.
     */
    private final Connection connection;

    public UserData(Connection connection) {
        this.connection = connection;
    }

    /**
     * Records an ACI user, optionally with a phone number. Because the flag is written as
     * max(self, ?), a later call with false never clears a true flag, and a null e164 keeps the
     * stored number.
     */
    public UserKey store(ServiceId.Aci aci, String e164, boolean self) {
        synchronized (connection) {
            UserKey key = getOrCreate(aci, null);
            set(key, "self = max(self, ?), e164 = coalesce(?, e164)", self, e164);
            return key;
        }
    }

    /**
     * A PNI goes into the pni slot of getOrCreate and any other id is treated as an ACI. The
     * number is only written when it is non-null.
     */
    public UserKey store(ServiceId serviceId, String e164) {
        synchronized (connection) {
            UserKey key = serviceId instanceof ServiceId.Pni pni ? getOrCreate(null, pni) : getOrCreate((ServiceId.Aci) serviceId, null);
            set(key, "e164 = coalesce(?, e164)", e164);
            return key;
        }
    }

    /**
     * Looks up one joined row by the user's own key rather than by a service id.
     */
    public UserDbRecord findByKey(UserKey key) {
        return Sql.one(connection, SELECT + "WHERE u.ukey = ?", UserData::map, key.uuid());
    }

    /**
     * The backup carries ACI and PNI as raw bytes, turned into UUIDs by Sql.uuid, and the phone
     * number as an unsigned long that gets a leading plus, so 15550001111 becomes "+15550001111".
     * An absent number or profile key keeps the stored value. The names and username are replaced,
     * and nz turns empty strings into null.
     */
    public UserKey storeContactFromBackup(Backup.Contact contact) {
        synchronized (connection) {
            UserKey key = getOrCreate(contact.hasAci() ? new ServiceId.Aci(Sql.uuid(contact.getAci().toByteArray())) : null,
                    contact.hasPni() ? new ServiceId.Pni(Sql.uuid(contact.getPni().toByteArray())) : null);
            set(key, "e164 = coalesce(?, e164), profile_key = coalesce(?, profile_key), profile_given_name = ?, profile_family_name = ?, username = ?",
                    contact.hasE164() ? "+" + Long.toUnsignedString(contact.getE164()) : null,
                    contact.hasProfileKey() ? contact.getProfileKey().toByteArray() : null,
                    nz(contact.getProfileGivenName()), nz(contact.getProfileFamilyName()), nz(contact.getUsername()));
            // The blocked flag lives on the recipient row, not the user row, so it is written in a
            // separate update once the user exists.
            setBlocked(key, contact.getBlocked());
            return key;
        }
    }

    /**
     * Passing both ids lets getOrCreate find the row by either one and then write both ids onto
     * it. If only the PNI had a row, that row gains the ACI.
     */
    public UserKey storePniVerified(ServiceId.Aci aci, ServiceId.Pni pni, String e164) {
        synchronized (connection) {
            UserKey key = getOrCreate(aci, pni);
            set(key, "e164 = coalesce(?, e164)", e164);
            return key;
        }
    }

    /**
     * An empty profile key in the record keeps the stored key. The given and family names are
     * replaced, and empty values become null. This only updates, so it does not take the
     * connection lock.
     */
    public void storeAccountRecord(StorageId storageId, UserKey userKey, AccountRecord account) {
        set(userKey, "profile_key = coalesce(?, profile_key), profile_given_name = ?, profile_family_name = ?",
                account.getProfileKey().isEmpty() ? null : account.getProfileKey().toByteArray(),
                nz(account.getGivenName()), nz(account.getFamilyName()));
    }

    /**
     * Empty id strings mean the id is absent. The ACI is parsed as a bare UUID. The PNI first
     * loses everything up to and including its first colon, so "PNI:<uuid>" and a bare UUID both
     * parse, because indexOf returns -1 and substring then starts at 0.
     */
    public UserKey storeContactRecord(StorageId storageId, ContactRecord contact) {
        synchronized (connection) {
            UserKey key = getOrCreate(contact.getAci().isEmpty() ? null : new ServiceId.Aci(UUID.fromString(contact.getAci())),
                    contact.getPni().isEmpty() ? null : new ServiceId.Pni(UUID.fromString(contact.getPni().substring(contact.getPni().indexOf(':') + 1))));
            set(key, "e164 = coalesce(?, e164), profile_key = coalesce(?, profile_key), profile_given_name = ?, profile_family_name = ?, "
                    + "system_given_name = ?, system_family_name = ?, username = ?", nz(contact.getE164()),
                    contact.getProfileKey().isEmpty() ? null : contact.getProfileKey().toByteArray(),
                    nz(contact.getGivenName()), nz(contact.getFamilyName()), nz(contact.getSystemGivenName()),
                    nz(contact.getSystemFamilyName()), nz(contact.getUsername()));
            // Blocked state goes onto the linked recipient row, as in storeContactFromBackup.
            setBlocked(key, contact.getBlocked());
            return key;
        }
    }

    /** profile.name is the decrypted "given\0family" name. */
    public void storeProfile(ServiceId.Aci aci, SignalServiceProfile profile, byte[] profileKeyBytes) {
        // about, about_emoji and the avatar URL are overwritten even when null. A null
        // profileKeyBytes keeps the stored key.
        synchronized (connection) {
            UserKey key = getOrCreate(aci, null);
            // A limit of 2 splits only at the first NUL: "Ann\0Lee" gives ["Ann", "Lee"], while
            // "Ann" gives ["Ann"] and so a null family name. Any later NULs stay in the family
            // part.
            String[] name = profile.name == null ? null : profile.name.split("\0", 2);
            set(key, "profile_key = coalesce(?, profile_key), about = ?, about_emoji = ?, profile_avatar_url = ?", profileKeyBytes,
                    profile.about, profile.aboutEmoji, profile.avatar);
            // The names are only touched when the profile carried one, so a profile without a name
            // leaves the stored names as they are.
            if (name != null) {
                set(key, "profile_given_name = ?, profile_family_name = ?", nz(name[0]), name.length > 1 ? nz(name[1]) : null);
            }
        }
    }

    /**
     * Unlike the coalescing writers, this replaces the stored key with the serialized form.
     */
    public void setProfileKey(UserKey key, ProfileKey profileKey) {
        set(key, "profile_key = ?", profileKey.serialize());
    }

    /**
     * The value is stored exactly as given: null clears the username, and since nz is not applied,
     * an empty string is stored as empty.
     */
    public void setUsername(UserKey key, String username) {
        set(key, "username = ?", username);
    }

    /**
     * Returns every user joined with its recipient key, with no filter.
     */
    public List<UserDbRecord> findAll() throws SQLException {
        return Sql.list(connection, SELECT, UserData::map);
    }

    /**
     * The column name is picked from the id's type, so only "pni" or "aci" is concatenated into
     * the SQL. The raw UUID is bound as a parameter.
     */
    public UserKey getByServiceId(ServiceId serviceId) {
        String column = serviceId instanceof ServiceId.Pni ? "pni" : "aci";
        return Sql.one(connection, "SELECT ukey FROM user WHERE " + column + " = ?", rs -> new UserKey(Sql.uuid(rs, "ukey")),
                serviceId.getRawUUID());
    }

    public UserKey getByAci(ServiceId.Aci aci) {
        return getByServiceId(aci);
    }

    /**
     * Finds the user behind a recipient key through the join on recipient_id.
     */
    public UserDbRecord findByRecipientKey(RecipientKey recipientKey) {
        return Sql.one(connection, SELECT + "WHERE r.rkey = ?", UserData::map, recipientKey.uuid());
    }

    /** The user with this username, or whose username without its ".digits" suffix is it. */
    public UserDbRecord findByUsername(String nickname) {
        // Loads every user that has a username and filters in memory, returning the first match in
        // result order. "alice.42" matches both "alice.42" and "alice". A name whose only dot is
        // at index 0 is compared whole. For "a.b.42", only the last suffix is cut, leaving "a.b".
        return Sql.list(connection, SELECT + "WHERE u.username IS NOT NULL", UserData::map).stream()
                .filter(u -> u.username().equals(nickname) || u.username().lastIndexOf('.') > 0
                && u.username().substring(0, u.username().lastIndexOf('.')).equals(nickname))
                .findFirst().orElse(null);
    }

    /** Finds the user by aci, else by pni, else creates it with its recipient and channel; then sets the given ids. */
    private UserKey getOrCreate(ServiceId.Aci aci, ServiceId.Pni pni) {
        synchronized (connection) {
            // An ACI match wins; the PNI is searched only when the ACI is null or has no row.
            UserKey key = aci == null ? null : getByServiceId(aci);
            if (key == null && pni != null) {
                key = getByServiceId(pni);
            }
            // A new user gets a fresh random key and its own new recipient. The insert finds the
            // recipient id by subquery on the new recipient key, so newRecipient must run first.
            // On every path the ids are then written with coalesce, so an existing row gains any
            // id it lacked and keeps the ones the arguments leave null.
            if (key == null) {
                key = new UserKey();
                RecipientKey recipientKey = new RecipientKey();
                Sql.newRecipient(connection, recipientKey, false);
                Sql.run(connection, "INSERT INTO user (ukey, recipient_id) VALUES (?, (SELECT id FROM recipient WHERE rkey = ?))",
                        key.uuid(), recipientKey.uuid());
            }
            set(key, "aci = coalesce(?, aci), pni = coalesce(?, pni)", aci == null ? null : aci.getRawUUID(),
                    pni == null ? null : pni.getRawUUID());
            return key;
        }
    }

    /**
     * The params are copied into an array one slot longer, and the user key goes last to match the
     * trailing "WHERE ukey = ?". For example, set(k, "e164 = ?", x) binds [x, k.uuid()].
     * assignments is spliced in as SQL text, so it must be a fixed column list holding exactly
     * params.length placeholders, with all values passed through params.
     */
    private void set(UserKey key, String assignments, Object... params) {
        Object[] all = Arrays.copyOf(params, params.length + 1);
        all[params.length] = key.uuid();
        Sql.run(connection, "UPDATE user SET " + assignments + " WHERE ukey = ?", all);
    }

    private void setBlocked(UserKey key, boolean blocked) {
        Sql.run(connection, "UPDATE recipient SET blocked = ? WHERE id = (SELECT recipient_id FROM user WHERE ukey = ?)", blocked, key.uuid());
    }

    /**
     * Treats both null and empty as null, so an empty protobuf string, which is the protobuf
     * default, clears the column instead of storing "".
     */
    private static String nz(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    /**
     * Reads columns by name from a row built with SELECT, which must include rkey. A null aci or
     * pni column gives a null id. Per JDBC, a NULL sealed_sender_mode reads as 0 and a NULL
     * phone_number_sharing reads as false.
     */
    private static UserDbRecord map(ResultSet rs) throws SQLException {
        UUID aci = Sql.uuid(rs, "aci");
        UUID pni = Sql.uuid(rs, "pni");
        return new UserDbRecord(new UserKey(Sql.uuid(rs, "ukey")), new RecipientKey(Sql.uuid(rs, "rkey")),
                aci == null ? null : new ServiceId.Aci(aci), pni == null ? null : new ServiceId.Pni(pni), rs.getString("e164"),
                rs.getBytes("profile_key"), rs.getString("profile_given_name"), rs.getString("profile_family_name"),
                rs.getString("username"), rs.getString("system_given_name"), rs.getString("system_family_name"),
                rs.getString("about"), rs.getString("about_emoji"), rs.getString("nick_given_name"),
                rs.getString("nick_family_name"), rs.getString("nick_note"), rs.getString("profile_avatar_url"),
                rs.getInt("sealed_sender_mode"), rs.getBoolean("phone_number_sharing"));
    }
}
