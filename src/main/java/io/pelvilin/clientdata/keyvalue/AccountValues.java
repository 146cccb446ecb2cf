/*
 * Keeps the own account's identity, credentials and username link as separate "account." entries
 * through the Sql helper. ACI and PNI are written as raw UUIDs and rebuilt into the library's
 * ServiceId types on read. A private helper parses the stored text back into a UUID.
 */
package io.pelvilin.clientdata.keyvalue;

import io.pelvilin.clientdata.Sql;

import java.sql.Connection;
import java.util.UUID;

import org.signal.libsignal.protocol.ServiceId;

/**
 * The own account's values in the key_value table; getters give null or 0 when unset.
 */
public class AccountValues {

    private final Connection connection;

    public AccountValues(Connection connection) {
        this.connection = connection;
    }

    public ServiceId.Aci getAci() {
        UUID uuid = uuid("account.aci");
        return uuid == null ? null : new ServiceId.Aci(uuid);
    }

    public void setAci(ServiceId.Aci aci) {
        Sql.value(connection, "account.aci", aci == null ? null : aci.getRawUUID());
    }

    public ServiceId.Pni getPni() {
        UUID uuid = uuid("account.pni");
        return uuid == null ? null : new ServiceId.Pni(uuid);
    }

    public void setPni(ServiceId.Pni pni) {
        Sql.value(connection, "account.pni", pni == null ? null : pni.getRawUUID());
    }

    public String getE164() {
        return (String) Sql.value(connection, "account.e164");
    }

    public void setE164(String e164) {
        Sql.value(connection, "account.e164", e164);
    }

    public int getDeviceId() {
        Object value = Sql.value(connection, "account.device_id");
        // Casting to Number accepts whichever numeric type the stored value comes back as.
        return value == null ? 0 : ((Number) value).intValue();
    }

    public void setDeviceId(int deviceId) {
        Sql.value(connection, "account.device_id", deviceId);
    }

    public String getPassword() {
        return (String) Sql.value(connection, "account.password");
    }

    public void setPassword(String password) {
        Sql.value(connection, "account.password", password);
    }

    public byte[] getMasterKey() {
        return (byte[]) Sql.value(connection, "account.master_key");
    }

    public void setMasterKey(byte[] masterKey) {
        Sql.value(connection, "account.master_key", masterKey);
    }

    public UsernameLink getUsernameLink() {
        UUID serverId = uuid("account.username_link.server_id");
        // A link exists only once its server id is set; the entropy is read separately and may
        // still be null.
        return serverId == null ? null : new UsernameLink(serverId, (byte[]) Sql.value(connection, "account.username_link.entropy"));
    }

    public void setUsernameLink(UsernameLink link) {
        // Synchronizing on the connection keeps the two writes together against other code that
        // locks the same connection; a null link writes null to both keys.
        synchronized (connection) {
            Sql.value(connection, "account.username_link.server_id", link == null ? null : link.serverId());
            Sql.value(connection, "account.username_link.entropy", link == null ? null : link.entropy());
        }
    }

    private UUID uuid(String key) {
        Object value = Sql.value(connection, key);
        // UUID.fromString throws IllegalArgumentException if the stored text is not in UUID form.
        return value == null ? null : UUID.fromString((String) value);
    }
}
