/*
 * Opens or creates the SQLite file equation.db under a storage root, switches it to WAL
 * journaling, runs the schema, and then builds every data object on that one connection. The data
 * objects open no connections of their own; they all receive this one, and the Sql helpers
 * serialize access to it by locking on it. Callers reach the data through the getters, and close
 * ends the connection for all of them at once.
 */
package io.pelvilin.clientdata;

import io.pelvilin.clientdata.attachment.AttachmentData;
import io.pelvilin.clientdata.badge.BadgeData;
import io.pelvilin.clientdata.canvas.CanvasData;
import io.pelvilin.clientdata.channel.ChannelData;
import io.pelvilin.clientdata.distributionlist.DistributionListData;
import io.pelvilin.clientdata.draft.DraftData;
import io.pelvilin.clientdata.group.GroupData;
import io.pelvilin.clientdata.keyvalue.AccountValues;
import io.pelvilin.clientdata.keyvalue.PreferenceStorage;
import io.pelvilin.clientdata.keyvalue.StorageServiceValues;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.ReceiptData;
import io.pelvilin.clientdata.proxy.ProxyData;
import io.pelvilin.clientdata.quote.QuoteData;
import io.pelvilin.clientdata.reaction.ReactionData;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.sticker.StickerData;
import io.pelvilin.clientdata.user.UserData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

/**
 * The SQLite database under a storage root: one shared connection, the schema created on open,
 * and the data objects on top of it.
 */
public class SqliteStorageBean {

    private static final Logger LOG = Logger.getLogger(SqliteStorageBean.class.getName());

    /**
     * The constructor splits this on ';', so no statement may contain a semicolon, even inside a
     * literal; the last statement has no trailing ';', so the split leaves no empty piece. Each
     * table has an integer id for joins and, mostly, a unique text column holding a UUID key;
     * links go either through integer ids such as channel_recipient, group_recipient and
     * message_id, or through stored UUID text such as canvas.channel_key, draft.channel_key and
     * badge.user_key. IF NOT EXISTS leaves existing tables untouched, so columns added here never
     * reach tables created earlier.
     */
    private static final String SCHEMA = """
            CREATE TABLE IF NOT EXISTS recipient (id INTEGER PRIMARY KEY, rkey TEXT UNIQUE, is_group INTEGER DEFAULT 0,
                blocked INTEGER DEFAULT 0, expire_messages INTEGER DEFAULT 0, expire_timer_version INTEGER DEFAULT 0);
            CREATE TABLE IF NOT EXISTS channel (id INTEGER PRIMARY KEY, ckey TEXT UNIQUE, channel_recipient INTEGER UNIQUE,
                last_read INTEGER DEFAULT 0);
            CREATE TABLE IF NOT EXISTS user (id INTEGER PRIMARY KEY, ukey TEXT UNIQUE, recipient_id INTEGER, self INTEGER DEFAULT 0,
                aci TEXT, pni TEXT, e164 TEXT, profile_key BLOB, profile_given_name TEXT, profile_family_name TEXT,
                username TEXT, system_given_name TEXT, system_family_name TEXT, about TEXT, about_emoji TEXT,
                nick_given_name TEXT, nick_family_name TEXT, nick_note TEXT, profile_avatar_url TEXT,
                sealed_sender_mode INTEGER DEFAULT 0, phone_number_sharing INTEGER DEFAULT 0);
            CREATE INDEX IF NOT EXISTS user_aci ON user(aci);
            CREATE INDEX IF NOT EXISTS user_pni ON user(pni);
            CREATE TABLE IF NOT EXISTS grp (id INTEGER PRIMARY KEY, gkey TEXT UNIQUE, group_recipient INTEGER, master_key BLOB,
                group_identifier BLOB, title TEXT, description TEXT, revision INTEGER, members TEXT, distribution_id TEXT);
            CREATE TABLE IF NOT EXISTS message (id INTEGER PRIMARY KEY, mkey TEXT UNIQUE, sender_id INTEGER, receiver_id INTEGER,
                body TEXT, body_ranges TEXT, date_sent INTEGER, date_received INTEGER, expires_in INTEGER DEFAULT 0,
                expire_started INTEGER DEFAULT 0, receipt_type TEXT DEFAULT 'UNKNOWN', receipt_time INTEGER DEFAULT 0,
                story_type TEXT DEFAULT 'NONE', info_type TEXT, info_args TEXT, view_once INTEGER DEFAULT 0,
                remote_deleted INTEGER DEFAULT 0, flags INTEGER DEFAULT 0, edit_of TEXT);
            CREATE INDEX IF NOT EXISTS message_sender ON message(sender_id, date_sent);
            CREATE INDEX IF NOT EXISTS message_receiver ON message(receiver_id, date_sent);
            CREATE TABLE IF NOT EXISTS receipt (id INTEGER PRIMARY KEY, receipt_key TEXT, user_key TEXT, message_key TEXT,
                type TEXT, timestamp INTEGER, protocol TEXT);
            CREATE TABLE IF NOT EXISTS quote (id INTEGER PRIMARY KEY, qkey TEXT, message_id INTEGER, quoted_message_id INTEGER,
                text TEXT, mentions TEXT, type TEXT);
            CREATE TABLE IF NOT EXISTS reaction (id INTEGER PRIMARY KEY, message_id INTEGER, author_id INTEGER, emoji TEXT,
                date_sent INTEGER, UNIQUE (message_id, author_id));
            CREATE TABLE IF NOT EXISTS attachment (id INTEGER PRIMARY KEY, akey TEXT UNIQUE, message_id INTEGER, pointer BLOB,
                path TEXT, encrypted_size INTEGER);
            CREATE TABLE IF NOT EXISTS canvas (id INTEGER PRIMARY KEY, cvkey TEXT UNIQUE, channel_key TEXT, identifier TEXT,
                author TEXT, body TEXT, body_ranges TEXT, version INTEGER);
            CREATE TABLE IF NOT EXISTS proxy (id INTEGER PRIMARY KEY, pkey TEXT, host TEXT, port INTEGER, identifier TEXT,
                remote_id TEXT);
            CREATE TABLE IF NOT EXISTS badge (id INTEGER PRIMARY KEY, user_key TEXT, badge_id TEXT, category TEXT, name TEXT,
                description TEXT, duration INTEGER, expiration INTEGER, visible INTEGER);
            CREATE TABLE IF NOT EXISTS sticker_pack (pack_id TEXT PRIMARY KEY, pack_key TEXT, title TEXT);
            CREATE TABLE IF NOT EXISTS sticker (pack_id TEXT, sticker_id INTEGER, emoji TEXT);
            CREATE TABLE IF NOT EXISTS distribution_list (id INTEGER PRIMARY KEY, distribution_id TEXT, name TEXT, members TEXT);
            CREATE TABLE IF NOT EXISTS draft (channel_key TEXT PRIMARY KEY, content TEXT, timestamp INTEGER);
            CREATE TABLE IF NOT EXISTS key_value (key TEXT PRIMARY KEY, value)
            """;

    /**
     * The single connection shared by every data object below; nothing here pools or reopens it.
     */
    private final Connection connection;
    private final UserData userData;
    private final RecipientData recipientData;
    private final GroupData groupData;
    private final ChannelData channelData;
    private final MessageData messageData;
    private final AttachmentData attachmentData;
    private final ReceiptData receiptData;
    private final QuoteData quoteData;
    private final ReactionData reactionData;
    private final CanvasData canvasData;
    private final ProxyData proxyData;
    private final BadgeData badgeData;
    private final DraftData draftData;
    private final StickerData stickerData;
    private final DistributionListData distributionListData;
    private final PreferenceStorage preference;
    private final AccountValues account;
    private final StorageServiceValues storage;

    /**
     * @param keepDeletedMessageBody true if a remotely deleted message keeps its text
     */
    public SqliteStorageBean(Path storageRoot, boolean keepDeletedMessageBody) {
        try {
            // SQLite creates the database file but not missing parent directories, so these are
            // made first; an existing root is left as it is.
            Files.createDirectories(storageRoot);
            // The file name is fixed, so one storage root holds one database.
            connection = DriverManager.getConnection("jdbc:sqlite:" + storageRoot.resolve("equation.db"));
            try (Statement st = connection.createStatement()) {
                // WAL mode is recorded in the database file, so it persists once set.
                st.execute("PRAGMA journal_mode=WAL");
                // Every statement uses IF NOT EXISTS, so reopening an existing database keeps its
                // tables and data.
                for (String sql : SCHEMA.split(";")) {
                    st.execute(sql);
                }
            }
        } catch (IOException | SQLException ex) {
            // Directory and database failures both become unchecked, naming the root; no data
            // objects are built in that case.
            throw new IllegalStateException("Can't open the database in " + storageRoot, ex);
        }
        LOG.info("Opened database in " + storageRoot);
        // Built only after the schema exists; each gets the same connection, and only MessageData
        // receives keepDeletedMessageBody.
        userData = new UserData(connection);
        recipientData = new RecipientData(connection);
        groupData = new GroupData(connection);
        channelData = new ChannelData(connection);
        messageData = new MessageData(connection, keepDeletedMessageBody);
        attachmentData = new AttachmentData(connection);
        receiptData = new ReceiptData(connection);
        quoteData = new QuoteData(connection);
        reactionData = new ReactionData(connection);
        canvasData = new CanvasData(connection);
        proxyData = new ProxyData(connection);
        badgeData = new BadgeData(connection);
        draftData = new DraftData(connection);
        stickerData = new StickerData(connection);
        distributionListData = new DistributionListData(connection);
        preference = new PreferenceStorage(connection);
        account = new AccountValues(connection);
        storage = new StorageServiceValues(connection);
    }

    /**
     * Returns the shared connection itself, not a new one, so closing it ends storage for every
     * data object. Direct use runs outside Sql's locking unless the caller synchronizes on this
     * object as Sql does.
     */
    public Connection getConnection() throws SQLException {
        return connection;
    }

    public UserData getUserData() {
        return userData;
    }

    public RecipientData getRecipientData() {
        return recipientData;
    }

    public GroupData getGroupData() {
        return groupData;
    }

    public ChannelData getChannelData() {
        return channelData;
    }

    public MessageData getMessageData() {
        return messageData;
    }

    public AttachmentData getAttachmentData() {
        return attachmentData;
    }

    public ReceiptData getReceiptData() {
        return receiptData;
    }

    public QuoteData getQuoteData() {
        return quoteData;
    }

    public ReactionData getReactionData() {
        return reactionData;
    }

    public CanvasData getCanvasData() {
        return canvasData;
    }

    public ProxyData getProxyData() {
        return proxyData;
    }

    public BadgeData getBadgeData() {
        return badgeData;
    }

    public DraftData getDraftData() {
        return draftData;
    }

    public StickerData getStickerData() {
        return stickerData;
    }

    public DistributionListData getDistributionListData() {
        return distributionListData;
    }

    /**
     * These three getters drop the get prefix but, like the others, return the single instances
     * built in the constructor.
     */
    public PreferenceStorage preference() {
        return preference;
    }

    public AccountValues account() {
        return account;
    }

    public StorageServiceValues storage() {
        return storage;
    }

    /**
     * Closes the one shared connection; after this, calls through any data object fail with
     * IllegalStateException from Sql.
     */
    public void close() {
        try {
            connection.close();
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
