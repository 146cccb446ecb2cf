/*
 * Persists every piece of Signal protocol state the library asks for as serialized blobs in one
 * SQLite table, and adds envelope decryption and session archiving on top of it. Each public store
 * method maps to put, load, delete or a raw query, and all of these go through sql(), so every
 * statement runs while holding the monitor of the shared connection from the storage bean. Records
 * are told apart by a kind string plus name and device: ids and addresses become the name text,
 * and per-account values use kind 'self' with device 0. setIdentity must run before the identity
 * key pair or registration id can be read back.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyIdException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord;
import org.signal.libsignal.protocol.message.PreKeySignalMessage;
import org.signal.libsignal.protocol.message.SignalMessage;
import org.signal.libsignal.protocol.state.IdentityKeyStore;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.protocol.state.SignalProtocolStore;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.whispersystems.signalservice.api.crypto.EnvelopeMetadata;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipherResult;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/**
 * The account's Signal protocol store (identity, registration id, prekeys, sessions, sender keys)
 * in the SQLite database, with the session helpers the bridge uses. Every record is one row of
 * table signal_store, keyed by (kind, name, device).
 */
public class WaveStore implements SignalProtocolStore {

    private static final Logger LOG = Logger.getLogger(WaveStore.class.getName());

    /**
     * Unit of JDBC work run by sql() under the connection lock; it may throw SQLException, which
     * sql() wraps.
     */
    private interface Work<T> {

        T run(Connection connection) throws SQLException;
    }

    /**
     * Turns a stored blob back into a record; any exception it throws is wrapped in
     * IllegalStateException by load and loadAll.
     */
    private interface Parser<T> {

        T parse(byte[] data) throws Exception;
    }

    /**
     * Source of the shared connection and of the account whose values the credentials provider
     * reads.
     */
    private final SqliteStorageBean bean;
    private final CredentialsProvider credentials;

    public WaveStore(SqliteStorageBean bean) {
        // bean must be assigned before the table is created, because update() reaches the
        // connection through it.
        this.bean = bean;
        // Idempotent, so constructing a store on an existing database keeps its rows; the primary
        // key lets each (kind, name, device) hold at most one blob, which put replaces.
        update("CREATE TABLE IF NOT EXISTS signal_store (kind TEXT NOT NULL, name TEXT NOT NULL, device INTEGER NOT NULL, "
                + "data BLOB NOT NULL, PRIMARY KEY (kind, name, device))");
        // Each getter reads bean.account() on every call, so the provider reflects later changes
        // to the account rather than values captured here.
        credentials = new CredentialsProvider() {
            @Override
            public ServiceId.Aci getAci() {
                return bean.account().getAci();
            }

            @Override
            public String getE164() {
                return bean.account().getE164();
            }

            @Override
            public int getDeviceId() {
                return bean.account().getDeviceId();
            }

            @Override
            public String getPassword() {
                return bean.account().getPassword();
            }
        };
    }

    /**
     * Runs work while synchronized on the connection object, so calls from different threads are
     * serialized on it; SQLExceptions become unchecked IllegalStateExceptions, so callers see no
     * checked exception from the store.
     */
    private <T> T sql(Work<T> work) {
        try {
            Connection connection = bean.getConnection();
            synchronized (connection) {
                return work.run(connection);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Binds args to the placeholders in order using 1-based JDBC indices; the caller closes the
     * returned statement.
     */
    private PreparedStatement prepare(Connection connection, String query, Object... args) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(query);
        for (int i = 0; i < args.length; i++) {
            statement.setObject(i + 1, args[i]);
        }
        return statement;
    }

    private void update(String query, Object... args) {
        sql(c -> {
            try (PreparedStatement statement = prepare(c, query, args)) {
                return statement.executeUpdate();
            }
        });
    }

    /** The first column of each row. */
    private List<Object> column(String query, Object... args) {
        return sql(c -> {
            List<Object> answer = new ArrayList<>();
            // Statement and result set are both closed inside the synchronized work, before the
            // lock is released.
            try (PreparedStatement statement = prepare(c, query, args); ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    answer.add(rs.getObject(1));
                }
            }
            return answer;
        });
    }

    /**
     * INSERT OR REPLACE overwrites any row with the same key, so storing a record twice keeps only
     * the newest. name goes through String.valueOf, so an int id 7 and the text "7" address the
     * same row in put, load and delete.
     */
    private void put(String kind, Object name, int device, byte[] data) {
        update("INSERT OR REPLACE INTO signal_store (kind, name, device, data) VALUES (?, ?, ?, ?)", kind, String.valueOf(name), device, data);
    }

    private void delete(String kind, Object name, int device) {
        update("DELETE FROM signal_store WHERE kind = ? AND name = ? AND device = ?", kind, String.valueOf(name), device);
    }

    /**
     * Returns null when no row matches; otherwise parses the single blob, since the primary key
     * allows at most one.
     */
    private <T> T load(String kind, Object name, int device, Parser<T> parser) {
        List<Object> rows = column("SELECT data FROM signal_store WHERE kind = ? AND name = ? AND device = ?", kind, String.valueOf(name), device);
        try {
            return rows.isEmpty() ? null : parser.parse((byte[]) rows.get(0));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Parses every row of the kind in result order; one unparsable blob fails the whole call with
     * IllegalStateException.
     */
    private <T> List<T> loadAll(String kind, Parser<T> parser) {
        List<T> answer = new ArrayList<>();
        for (Object data : column("SELECT data FROM signal_store WHERE kind = ?", kind)) {
            try {
                answer.add(parser.parse((byte[]) data));
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
        return answer;
    }

    public CredentialsProvider getCredentialsProvider() {
        return credentials;
    }

    /** Stores this account's identity key pair and this device's registration id. */
    public void setIdentity(IdentityKeyPair identityKeyPair, int registrationId) {
        // Both go under kind 'self' with device 0; the registration id is kept as decimal UTF-8
        // text, so 1234 is stored as the four bytes of "1234".
        put("self", "identity", 0, identityKeyPair.serialize());
        put("self", "registration", 0, Integer.toString(registrationId).getBytes(StandardCharsets.UTF_8));
    }

    /** Decrypts a PREKEY_BUNDLE or CIPHERTEXT envelope; null when there is no session for it. */
    public synchronized SignalServiceCipherResult decrypt(SignalServiceEnvelope envelope) {
        SignalServiceProtos.Envelope e = envelope.getEnvelope();
        // The cipher address is the sender's service id and device from the envelope, which
        // selects the session row under that name and device.
        SessionCipher cipher = new SessionCipher(this, new SignalProtocolAddress(e.getSourceServiceId(), e.getSourceDevice()));
        try {
            byte[] body = e.getContent().toByteArray();
            // Only the two session message types are handled; any other type throws and ends in
            // the generic catch, returning null.
            byte[] padded = switch (e.getType()) {
                case PREKEY_BUNDLE -> cipher.decrypt(new PreKeySignalMessage(body));
                case CIPHERTEXT -> cipher.decrypt(new SignalMessage(body));
                default -> throw new InvalidMessageException("Can't decrypt an envelope of type " + e.getType());
            };
            // Strips trailing padding: zeros are skipped from the end, and if the byte reached is
            // 0x80 the content ends just before it. For [a, b, 0x80, 0, 0] end stops at 2 and
            // length is 2; if no 0x80 is found the whole buffer is parsed.
            int end = padded.length - 1;
            while (end > 0 && padded[end] == 0) {
                end--;
            }
            int length = padded[end] == (byte) 0x80 ? end : padded.length;
            SignalServiceProtos.Content content = SignalServiceProtos.Content.parseFrom(Arrays.copyOf(padded, length));
            // The sender's service id is parsed again from the envelope text for the result
            // metadata; a parse failure here is also caught below.
            return new SignalServiceCipherResult(content, new EnvelopeMetadata(ServiceId.parseFromString(e.getSourceServiceId()), null, e.getSourceDevice()));
        } catch (NoSessionException ex) {
            // A missing session is logged as a warning only; both failure paths fall through to
            // return null, so callers must check for it.
            LOG.warning("No session for " + e.getSourceServiceId() + "." + e.getSourceDevice());
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Can't decrypt envelope from " + e.getSourceServiceId() + "." + e.getSourceDevice(), ex);
        }
        return null;
    }

    /**
     * loadSession never returns null, so for an unknown address an empty record is archived and
     * stored. synchronized shares the lock with decrypt, so archiving cannot interleave with a
     * decryption on this store.
     */
    public synchronized void archiveSession(SignalProtocolAddress address) {
        SessionRecord record = loadSession(address);
        record.archiveCurrentState();
        storeSession(address, record);
    }

    /** Group sends fan out 1:1 here, so nothing is ever shared through sender keys. */
    public void clearSenderKeySharedWith(List<SignalProtocolAddress> addresses) {
    }

    @Override
    public IdentityKeyPair getIdentityKeyPair() {
        // Null until setIdentity has stored the pair.
        return load("self", "identity", 0, IdentityKeyPair::new);
    }

    @Override
    public int getLocalRegistrationId() {
        // Throws NumberFormatException when no registration id has been stored, because load
        // returns null and parseInt rejects null.
        return Integer.parseInt(load("self", "registration", 0, data -> new String(data, StandardCharsets.UTF_8)));
    }

    @Override
    public boolean saveIdentity(SignalProtocolAddress address, IdentityKey identityKey) {
        // The previous key is read before the new one overwrites it. Returns true only when a
        // different key replaced a known one: a first save and an unchanged key both give false.
        IdentityKey known = getIdentity(address);
        // Identities are stored per name with device 0, so all devices of an address share one
        // key.
        put("identity", address.getName(), 0, identityKey.serialize());
        return known != null && !known.equals(identityKey);
    }

    /** Trust on first use for sending; a changed key must be seen (saved) on receipt first. */
    @Override
    public boolean isTrustedIdentity(SignalProtocolAddress address, IdentityKey identityKey, IdentityKeyStore.Direction direction) {
        IdentityKey known = getIdentity(address);
        // Receiving is always trusted; for sending, an unknown address or an unchanged key is
        // trusted, and a key that differs from the stored one is refused until saveIdentity stores
        // it.
        return direction == IdentityKeyStore.Direction.RECEIVING || known == null || known.equals(identityKey);
    }

    @Override
    public IdentityKey getIdentity(SignalProtocolAddress address) {
        return load("identity", address.getName(), 0, IdentityKey::new);
    }

    @Override
    public PreKeyRecord loadPreKey(int preKeyId) throws InvalidKeyIdException {
        // Prekeys, signed prekeys and Kyber prekeys live under their own kinds with the numeric id
        // as name and device 0, so the same id in different kinds never collides.
        PreKeyRecord record = load("prekey", preKeyId, 0, PreKeyRecord::new);
        if (record == null) {
            throw new InvalidKeyIdException("No prekey " + preKeyId);
        }
        return record;
    }

    @Override
    public void storePreKey(int preKeyId, PreKeyRecord record) {
        put("prekey", preKeyId, 0, record.serialize());
    }

    @Override
    public boolean containsPreKey(int preKeyId) {
        // The identity parser returns the raw bytes, so presence is checked without deserializing
        // the record.
        return load("prekey", preKeyId, 0, data -> data) != null;
    }

    @Override
    public void removePreKey(int preKeyId) {
        delete("prekey", preKeyId, 0);
    }

    @Override
    public SessionRecord loadSession(SignalProtocolAddress address) {
        SessionRecord record = load("session", address.getName(), address.getDeviceId(), SessionRecord::new);
        // A missing session yields a fresh empty record, so callers never get null.
        return record == null ? new SessionRecord() : record;
    }

    @Override
    public List<SessionRecord> loadExistingSessions(List<SignalProtocolAddress> addresses) throws NoSessionException {
        // Fails on the first address without a stored row and returns no partial list; an
        // archived-only record still counts as existing here, unlike in containsSession.
        List<SessionRecord> records = new ArrayList<>();
        for (SignalProtocolAddress address : addresses) {
            SessionRecord record = load("session", address.getName(), address.getDeviceId(), SessionRecord::new);
            if (record == null) {
                throw new NoSessionException("No session for " + address);
            }
            records.add(record);
        }
        return records;
    }

    /** The devices other than device 1 that have a session. */
    @Override
    public List<Integer> getSubDeviceSessions(String name) {
        List<Integer> devices = new ArrayList<>();
        // device comes back from SQLite as a Number, so it is narrowed with intValue; rows with
        // device 1 are left out.
        for (Object device : column("SELECT device FROM signal_store WHERE kind = 'session' AND name = ? AND device != 1", name)) {
            devices.add(((Number) device).intValue());
        }
        return devices;
    }

    @Override
    public void storeSession(SignalProtocolAddress address, SessionRecord record) {
        put("session", address.getName(), address.getDeviceId(), record.serialize());
    }

    /** True when there is a current (not archived) session. */
    @Override
    public boolean containsSession(SignalProtocolAddress address) {
        SessionRecord record = load("session", address.getName(), address.getDeviceId(), SessionRecord::new);
        // A stored row whose current state was archived has no sender chain and counts as absent.
        return record != null && record.hasSenderChain();
    }

    @Override
    public void deleteSession(SignalProtocolAddress address) {
        delete("session", address.getName(), address.getDeviceId());
    }

    @Override
    public void deleteAllSessions(String name) {
        // Removes the sessions of every device of the name in one statement.
        update("DELETE FROM signal_store WHERE kind = 'session' AND name = ?", name);
    }

    @Override
    public SignedPreKeyRecord loadSignedPreKey(int signedPreKeyId) throws InvalidKeyIdException {
        SignedPreKeyRecord record = load("signed", signedPreKeyId, 0, SignedPreKeyRecord::new);
        if (record == null) {
            throw new InvalidKeyIdException("No signed prekey " + signedPreKeyId);
        }
        return record;
    }

    @Override
    public List<SignedPreKeyRecord> loadSignedPreKeys() {
        // Every stored signed prekey, parsed eagerly; the order is whatever SQLite returns.
        return loadAll("signed", SignedPreKeyRecord::new);
    }

    @Override
    public void storeSignedPreKey(int signedPreKeyId, SignedPreKeyRecord record) {
        put("signed", signedPreKeyId, 0, record.serialize());
    }

    @Override
    public boolean containsSignedPreKey(int signedPreKeyId) {
        return load("signed", signedPreKeyId, 0, data -> data) != null;
    }

    @Override
    public void removeSignedPreKey(int signedPreKeyId) {
        delete("signed", signedPreKeyId, 0);
    }

    @Override
    public KyberPreKeyRecord loadKyberPreKey(int kyberPreKeyId) throws InvalidKeyIdException {
        KyberPreKeyRecord record = load("kyber", kyberPreKeyId, 0, KyberPreKeyRecord::new);
        if (record == null) {
            throw new InvalidKeyIdException("No kyber prekey " + kyberPreKeyId);
        }
        return record;
    }

    @Override
    public List<KyberPreKeyRecord> loadKyberPreKeys() {
        return loadAll("kyber", KyberPreKeyRecord::new);
    }

    @Override
    public void storeKyberPreKey(int kyberPreKeyId, KyberPreKeyRecord record) {
        put("kyber", kyberPreKeyId, 0, record.serialize());
    }

    @Override
    public boolean containsKyberPreKey(int kyberPreKeyId) {
        return load("kyber", kyberPreKeyId, 0, data -> data) != null;
    }

    /** Only last-resort Kyber prekeys are uploaded here, and those stay. */
    @Override
    public void markKyberPreKeyUsed(int kyberPreKeyId) {
    }

    @Override
    public void storeSenderKey(SignalProtocolAddress sender, UUID distributionId, SenderKeyRecord record) {
        // The distribution id is appended to the sender name after a dot and the sender's device
        // is kept, so each sender device and distribution has its own row.
        put("senderkey", sender.getName() + "." + distributionId, sender.getDeviceId(), record.serialize());
    }

    @Override
    public SenderKeyRecord loadSenderKey(SignalProtocolAddress sender, UUID distributionId) {
        return load("senderkey", sender.getName() + "." + distributionId, sender.getDeviceId(), SenderKeyRecord::new);
    }
}
