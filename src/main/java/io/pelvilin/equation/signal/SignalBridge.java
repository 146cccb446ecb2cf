/*
 * Connects the app's storage, user and message layers to the Signal service library. It opens the
 * network clients, runs one reader thread per incoming pipe, decrypts non-receipt envelopes and
 * routes each part of their content to sync, data, canvas, proxy, typing, receipt, call, edit,
 * null-message or decryption-error handling. Outgoing direct and group messages are first stored
 * through the storage bean, turned into protobuf DataMessages and sent asynchronously through a
 * SignalSender; on success they are marked SENT and reported to the MessagingClient. The network
 * clients and sender are filled in by an asynchronous task in createMessagePipes, so listening and
 * sending depend on that task having run, and shutdown halts them and fails any tracked send
 * futures. Static helpers check, decrypt and unzip a transferred backup file laid out as IV,
 * ciphertext and a trailing HMAC.
 */
package io.pelvilin.equation.signal;

import com.gluonhq.snl.NetworkClient;
import com.gluonhq.snl.Response;
import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.canvas.CanvasKey;
import io.pelvilin.clientdata.canvas.CreateCanvasRequest;
import io.pelvilin.clientdata.canvas.UpdateCanvasRequest;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.proxy.ProxyRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UnidentifiedAccessUtil;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.AttachmentUtil;
import io.pelvilin.equation.BackupImporter;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.MessageContentProcessor;
import io.pelvilin.equation.NetworkMonitor;
import io.pelvilin.equation.StoryService;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.attachment.SignalServiceAttachment;
import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;
import io.pelvilin.equation.attachment.SignalServiceAttachmentStream;
import io.pelvilin.equation.groups.ClientZkOperations;
import io.pelvilin.equation.groups.GroupsV2Operations;
import io.pelvilin.equation.incoming.SyncMessageProcessor;
import io.pelvilin.equation.internal.LockImpl;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.ContactRecord;
import io.pelvilin.equation.model.RegistrationResponse;
import io.pelvilin.equation.net.DummySignalSender;
import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.net.NetworkConfiguration;
import io.pelvilin.equation.net.SignalSender;
import io.pelvilin.equation.proxy.QuicServerTransport;
import io.pelvilin.equation.registration.AccountRegistration;
import io.pelvilin.equation.user.Account;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;
import io.pelvilin.equation.util.SignalServiceProtoUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.signal.libsignal.messagebackup.BackupKey;
import org.signal.libsignal.messagebackup.MessageBackupKey;
import org.signal.libsignal.metadata.certificate.CertificateValidator;
import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.InvalidRegistrationIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.Curve;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.message.DecryptionErrorMessage;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.crypto.ContentHint;
import org.whispersystems.signalservice.api.crypto.EnvelopeMetadata;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipherResult;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccess;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.messages.SendMessageResult;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/**
 * This forms a bridge between Wave and the WhisperSystems signal library. For
 * regular incoming messages, Equation takes them from the queue and processes
 * them via processIncomingMessage.
 *
 */
public class SignalBridge {

    private static final Logger LOG = Logger.getLogger(SignalBridge.class.getName());

    public static String SIGNAL_USER_AGENT = "Signal-Desktop/5.30.0 Linux";
    /**
     * Base64 text of the trust-root public key; getCertificateValidator decodes it with
     * Curve.decodePoint at offset 0 to validate unidentified-sender certificates.
     */
    static String UNIDENTIFIED_SENDER_TRUST_ROOT
            = "BXu6QIKVz5MA8gstzfOgRQGqyLqOwNKHL6INkv3IHWMF";

    public static String ZKGROUP_SERVER_PUBLIC_PARAMS
            = "AMhf5ywVwITZMsff/eCyudZx9JDmkkkbV6PInzG4p8x3VqVJSFiMvnvlEKWuRob/1eaIetR31IYeAbm0NdOuHH8Qi+Rexi1wLlpzIo1gstHWBfZzy1+qHRV5A4TqPp15YzBPm0WSggW6PbSn+F4lf57VCnHF7p8SvzAA2ZZJPYJURt8X7bbg+H3i+PEjH9DXItNEqs2sNcug37xZQDLm7X36nOoGPs54XsEGzPdEV+itQNGUFEjY6X9Uv+Acuks7NpyGvCoKxGwgKgE5XyJ+nNKlyHHOLb6N1NuHyBrZrgtY/JYJHRooo5CEqYKBqdFnmbTVGEkCvJKxLnjwKWf+fEPoWeQFj5ObDjcKMZf2Jm2Ae69x+ikU5gBXsRmoF94GXTLfN0/vLt98KDPnxwAQL9j5V1jGOY8jQl6MLxEs56cwXN0dqCnImzVH3TZT1cJ8SW1BRX6qIVxEzjsSGx3yxF3suAilPMqGRp4ffyopjMD1JXiKR2RwLKzizUe5e8XyGOy9fplzhw3jVzTRyUZTRSZKkMLWcQ/gv0E4aONNqs4P+NameAZYOD12qRkxosQQP5uux6B2nRyZ7sAV54DgFyLiRcq1FvwKw2EPQdk4HDoePrO/RNUbyNddnM/mMgj4FW65xCoT1LmjrIjsv/Ggdlx46ueczhMgtBunx1/w8k8V+l8LVZ8gAT6wkU5J+DPQalQguMg12Jzug3q4TbdHiGCmD9EunCwOmsLuLJkz6EcSYXtrlDEnAM+hicw7iergYLLlMXpfTdGxJCWJmP4zqUFeTTmsmhsjGBt7NiEB/9pFFEB3pSbf4iiUukw63Eo8Aqnf4iwob6X1QviCWuc8t0LUlT9vALgh/f2DPVOOmR0RW6bgRvc7DSF20V/omg+YBw==";

    /**
     * Central manager used for decryption, account data, group lookup and sync and call handling;
     * the constructor also takes its storage bean from it.
     */
    private final EquationManager waveManager;


    /**
     * Assigned only inside the asynchronous task of createMessagePipes, so it is null until that
     * task has run and is replaced each time the pipes are rebuilt.
     */
    private SignalSender sender;

    /**
     * The identified and unidentified clients are read by processMessagePipe, and the storage
     * client is only halted here; all three are set in createMessagePipes and halted by shutdown.
     */
    private NetworkClient authenticatedPipe;
    private NetworkClient unauthenticatedPipe;
    private NetworkClient storageClient;

    private CredentialsProvider credentialsProvider;

    private final LockImpl lock;
    private final SignalServiceDataStore rootStore;
    private final WaveStore aciStore;
    private final StoryService storyService;
    private final UserService userService;


    private final SqliteStorageBean sqliteStorageBean;


    /**
     * Handles data, typing and receipt content; it is given this bridge in the constructor, so it
     * holds a reference back to it.
     */
    private final MessageContentProcessor mcp;

    private final SyncMessageProcessor syncMessageProcessor;
    private NetworkConfiguration networkConfiguration;
    private final NetworkAPI networkAPI;

    private final GroupsV2Operations groupsV2Operations;

    // current list of futures (send tasks), so we can stop them if halt is requested
    private final List<CompletableFuture> futures = new CopyOnWriteArrayList<>();

    static {
        // Runs once at class load: BouncyCastle is registered as a JCE provider and the crypto
        // policy set to unlimited before any Cipher or Mac in this class is created.
        Security.addProvider(new BouncyCastleProvider());
        Security.setProperty("crypto.policy", "unlimited");
        // now enable trusting the certificates of our own server
        try {
            // point to our own truststore with our own certificates
            Path target = Files.createTempFile("wwg", ".jks");
            // The JSSE trust-store property needs a file path, so the bundled keystore resource is
            // copied to a temp file first; the properties take effect only if set before the
            // default SSL context is first built.
            InputStream res = EquationManager.class.getResourceAsStream("/wwg.jks");
            Files.copy(res, target, StandardCopyOption.REPLACE_EXISTING);
            System.setProperty("javax.net.ssl.trustStore", target.toString());

            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

            // The temp copy is removed only when the JVM exits, so it stays available for the
            // whole process.
            target.toFile().deleteOnExit();
        } catch (IOException ex) {
            // If copying fails, the trust-store properties are never set and the JVM defaults stay
            // in place; the error is only logged.
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Set through setMessagingClient, which also passes it to the content processor; incoming
     * canvas, contact and send-result handling report to it.
     */
    private MessagingClient waveClient;

    // use a thread pool for sendTasks
    final ExecutorService messageExecutorService = Executors.newFixedThreadPool(2);
    /**
     * Raw configuration map; it is logged here and turned into the NetworkConfiguration by
     * createNetworkConfiguration.
     */
    private final Map<String, Object> config;

    /**
     * Wiring order matters: the storage bean is taken from the manager first because the proxy
     * check reads its preferences, the credentials come from the ACI store before NetworkAPI is
     * built, and createMessagePipes is started without waiting, so the pipes and sender may still
     * be null when the constructor returns.
     */
    public SignalBridge(EquationManager waveManager, Map<String, Object> config, SignalServiceDataStore rootStore, StoryService storyService, UserService userService) {

        this.waveManager = waveManager;
        this.rootStore = rootStore;
        this.storyService = storyService;
        this.userService = userService;
        this.config = config;
        LOG.info("Create SignalBridge with config " + config);
        this.sqliteStorageBean = waveManager.getSqliteStorageBean();

        // When the proxyserver.enabled preference is true a QUIC proxy transport is started; a
        // failure to start is logged and construction continues either way.
        if (sqliteStorageBean.preference().getBoolean("proxyserver.enabled", false)) {
            QuicServerTransport quicServerTransport = new QuicServerTransport();
            try {
                quicServerTransport.startProcessing();
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
            LOG.info("Proxy started, continue initializing SignalBridge");
        } else {
            LOG.info("No proxy, continue initializing SignalBridge");
        }
        // The store's ACI part is cast to WaveStore; another implementation would fail here with a
        // ClassCastException.
        this.aciStore = (WaveStore)rootStore.aci();
        this.credentialsProvider = aciStore.getCredentialsProvider();
        lock = new LockImpl();


        // The content processor receives this bridge while the constructor is still running,
        // before the network fields below exist.
        this.mcp = new MessageContentProcessor(sqliteStorageBean, waveManager, storyService, this);
        this.syncMessageProcessor = new SyncMessageProcessor(waveManager);


        this.networkConfiguration = createNetworkConfiguration();

        networkAPI = new NetworkAPI(Optional.of(credentialsProvider), networkConfiguration,
                waveManager.getNetworkMonitor());
        // Starts asynchronously; the constructor does not wait for the network clients or the
        // sender.
        createMessagePipes();

        // Built from the same network configuration; storeGroupAvatar uses it to decrypt group
        // avatars with a group's secret params.
        this.groupsV2Operations = new GroupsV2Operations(ClientZkOperations.create(networkConfiguration), 1000);
    }

    /**
     * Epoch millis of the last accepted createMessagePipes call, used to refuse rebuilds less than
     * a second apart.
     */
    long networkLastTried = 0;

    private CompletableFuture<Void> createMessagePipes() {
        // A call within 1000 ms of the previous accepted one returns an already completed future
        // and rebuilds nothing. Example: calls at t=5000 and t=5600 run the rebuild once; a
        // further call at t=6100 runs it again.
        if (System.currentTimeMillis() - networkLastTried < 1000) {
            LOG.severe("Requested to recreate network, but we tried less than a second ago");
            Thread.dumpStack();
            return CompletableFuture.completedFuture(null);
        }
        networkLastTried = System.currentTimeMillis();
        // No executor is passed, so the rebuild runs on the common fork-join pool.
        return CompletableFuture.runAsync(() -> {

        NetworkMonitor networkMonitor = waveManager.getNetworkMonitor();
        // With no network, the task blocks on a one-count latch that only a listener callback
        // reporting connected=true releases; the listener is removed after the wait. An interrupt
        // is logged and the clients are still fetched.
        if (!networkMonitor.networkStatus) {
            CountDownLatch cdl = new CountDownLatch(1);
            Consumer<Boolean> callback = connected -> {
                if (connected) {
                    cdl.countDown();
                }
            };
            networkMonitor.addNetworkListener(callback);
            try {
                cdl.await();
                networkMonitor.removeNetworkListener(callback);

            } catch (InterruptedException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        }

        // The clients are fetched only after the network check; processMessagePipe rejects a pipe
        // that is still null.
        authenticatedPipe = networkAPI.getIdentifiedClient();
        unauthenticatedPipe = networkAPI.getUnidentifiedClient();
        storageClient = networkAPI.getStorageClient();
        // Test mode in the network configuration swaps in DummySignalSender, built with the same
        // arguments.
        sender = networkConfiguration.isSenderTestMode() ? new DummySignalSender(networkAPI, credentialsProvider, rootStore, lock)
                : new SignalSender(networkAPI, credentialsProvider, rootStore, lock);       
        });
    }

    private NetworkConfiguration createNetworkConfiguration() {
        return NetworkConfiguration.createNetworkConfiguration(config);
        
    }

    public NetworkConfiguration getNetworkConfiguration() {
        return networkConfiguration;
    }

    public String getServerAddress() {
        return networkAPI.getServerAddress();
    }

    public Response sendRequest(HttpRequest request, byte[] payload) throws IOException {
        return this.networkAPI.sendRequest(request, payload);
    }

    /**
     * Set this before startListening, since incoming processing reports canvas updates and
     * contacts to the client.
     */
    public void setMessagingClient(MessagingClient client) {
        waveClient = client;
        mcp.setMessagingClient(client);
    }

    public NetworkAPI getNetworkAPI() {
        return networkAPI;
    }

    /**
     * Builds a new validator on each call from the decoded trust root; a malformed key becomes an
     * unchecked RuntimeException.
     */
    public static CertificateValidator getCertificateValidator() {
        try {
            ECPublicKey unidentifiedSenderTrustRoot = Curve.decodePoint(Base64.getDecoder().decode(UNIDENTIFIED_SENDER_TRUST_ROOT), 0);
            return new CertificateValidator(unidentifiedSenderTrustRoot);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Error creating certificateValidator", e);
        }
    }

    public MessageContentProcessor getMessageContentProcessor() {
        return mcp;
    }

    /**
     * Starts the identified reader thread, then the unidentified one. If the identified pipe is
     * still null its IOException skips starting the second thread, and the failure is only logged.
     */
    public void startListening() {
        LOG.info("Start startlistening. From now on, Equation may call into Wave.");
        try {

            processMessagePipe(authenticatedPipe, "MessagePipeProcessor");
            processMessagePipe(unauthenticatedPipe, "UnidentifiedMessagePipeProcessor");
            LOG.info("Done startListening");
        } catch (IOException ex) {
            LOG.info("We can't start listening due to " + ex);
            ex.printStackTrace();

            LOG.log(Level.SEVERE, null, ex);
        }
    }

    public void shutdown() {
        // Each client and the sender are halted only when set, so a shutdown before
        // createMessagePipes has run just skips them.
        if (authenticatedPipe != null) {
            authenticatedPipe.halt();
        }
        if (unauthenticatedPipe != null) {
            unauthenticatedPipe.halt();
        }
        if (storageClient != null) {
            storageClient.halt();
        }
        if (sender != null) {
            sender.halt();
        }
        LOG.info(Thread.currentThread() + ", List of futures = " + futures);
        // Completing a running send future exceptionally does not stop its worker thread, but it
        // fires the handlers attached in sendSignalMessage, which log and remove it. The loop
        // walks a copy-on-write snapshot, so those removals do not disturb it.
        for (CompletableFuture cf : futures) {
            LOG.info("Stop " + cf);
            cf.completeExceptionally(new RuntimeException("SignalBridge halted"));
            LOG.info("Stopped " + cf);
        }
    }
    /**
     * Epoch millis of the last keys request sent by requestStorageKey.
     */
    long lastKeysRequest = 0;

    public void requestStorageKey() throws IOException {
        // Throttled to one request per 10 seconds: after a request at t=15000, a call at t=20000
        // is dropped with a warning and one at t=25000 goes through. The time is recorded before
        // sending, so a failed send still blocks retries for 10 seconds; the KEYS sync request is
        // then sent synchronously and its result only logged.
        if (System.currentTimeMillis() - lastKeysRequest < 10000) {
            LOG.warning("We got a request to get Keys, but we ignore since we already tried at " + lastKeysRequest);
            return;
        }
        lastKeysRequest = System.currentTimeMillis();
        SignalServiceProtos.SyncMessage.Builder syncBuilder = SignalServiceProtos.SyncMessage.newBuilder();
        syncBuilder.setRequest(SignalServiceProtos.SyncMessage.Request.newBuilder().setType(SignalServiceProtos.SyncMessage.Request.Type.KEYS));
        LOG.info("Send syncMessage with a request for keys");
        SendMessageResult result = sender.sendSyncMessage(syncBuilder.build());
        LOG.info("Did send sendSyncMessage for keys, result = " + result + " and success = " + result.isSuccess());
    }

    /**
     * Send errors are logged and swallowed, so callers get no failure signal.
     */
    public void sendSyncMessage(SignalServiceProtos.SyncMessage syncMessage) {
        try {
            sender.sendSyncMessage(syncMessage);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Starts a named thread that reads envelopes until the pipe reports HALT after an error.
     * Backlog envelopes are written with the connection out of autoCommit and committed every 100
     * reads; autoCommit is switched on at the first empty read or after 15 minutes, whichever
     * comes first.
     */
    void processMessagePipe(NetworkClient pipe, String name) throws IOException {
        LOG.info("Start processMessagePipe " + pipe + " named " + name);
        if (pipe == null) {
            throw new IOException("Should not start listening without valid pipe");
        }
        // Number of reads between commits while the backlog is drained.
        int messagesPerTransaction = 100;
        Thread t = new Thread(name) {
            @Override
            public void run() {
                long msgCount = 0;
                boolean listen = true;
                boolean autoCommit = false;
                long startTime = System.currentTimeMillis();
                try {
                    // autoCommit is turned off at thread start so the backlog is batched; a
                    // failure here is only logged and the loop still runs.
                    sqliteStorageBean.getConnection().setAutoCommit(autoCommit);
                } catch (SQLException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
                while (listen) {
                    try {
                        LOG.info("[MessagePipe] waiting for envelope...");
                        // Blocks up to 300 seconds; a null envelope is treated as the queue being
                        // empty.
                        SignalServiceEnvelope envelope = pipe.read(300, TimeUnit.SECONDS);
                        LOG.info("Envelope = " + envelope);
                        // The count grows on every read, empty ones included, so an empty read can
                        // also fall on a commit boundary. Example: with 100 per transaction, reads
                        // 100, 200 and 300 each trigger a commit whatever they returned.
                        msgCount++;
                        if (!autoCommit) {
                            if (msgCount % messagesPerTransaction == 0) {
                                LOG.info("Still receiving past messages, commit now with " + msgCount + " messages");
                                sqliteStorageBean.getConnection().commit();
                            }

                        }
                        // Checked on every read: 15 minutes is 900000 ms, after which autoCommit
                        // is forced on even if the queue never read empty.
                        if (!autoCommit && System.currentTimeMillis() - startTime > (1000 * 60) * 15) {
                            LOG.warning("After 15 minutes, we're still not in autoCommit, hard force, msgcount= " + msgCount);
                            autoCommit = true;
                            sqliteStorageBean.getConnection().setAutoCommit(autoCommit);
                        }
                        // The first empty read marks the backlog as drained and switches to
                        // autoCommit; later empty reads only log and loop.
                        if (envelope == null) {
                            LOG.info("Got indication that queue is empty, we processed backlog with count = " + msgCount);

                            if (autoCommit) {
                                LOG.warning("We're already in autoCommit");
                            } else {
                                autoCommit = true;
                                sqliteStorageBean.getConnection().setAutoCommit(autoCommit);
                                LOG.info("DB is in autocommit now");
                            }

                            continue;
                        }

                        LOG.info(name + "[PMP] got envelope " + (envelope.hashCode()) + " with type = " + envelope.getType() + " and source =  " + envelope.getSourceIdentifier() + "or " + envelope.getSourceUuid() + ", will now decrypt");

                        long s0 = System.currentTimeMillis();
                        // Receipt envelopes are counted and timed but not decrypted or processed.
                        if (!envelope.isReceipt()) {
                            boolean hasPqRatchet = false;

                            byte[] content = envelope.getEnvelope().getContent().toByteArray();
                            LOG.info("Get message with " + content.length + " bytes and type = " + envelope.getType());

                            // The post-quantum ratchet check is best effort: any Throwable leaves
                            // hasPqRatchet false and processing continues.
                            try {
                                MessageAnalyzer ma = new MessageAnalyzer(waveManager);
                                hasPqRatchet = ma.hasPqRatchet(envelope);
                            } catch (Throwable t) {
                                LOG.info("NOSIGNALMESSAGE "+t);
                            }
                            // A null decryption result is accepted by processIncomingMessage,
                            // which just returns.
                            SignalServiceCipherResult cipherResult = waveManager.mydecrypt(envelope);
                            processIncomingMessage(cipherResult, envelope.getEnvelope(), hasPqRatchet);

                        }
                        long delta = System.currentTimeMillis() - s0;
                        LOG.info("[PMP] processed content in " + delta);

                    } catch (Throwable ex) {

                        // An error ends the loop only when the pipe has been halted; otherwise it
                        // is logged and the next read starts, so one bad envelope does not stop
                        // the thread.
                        if (pipe.getWsStatus() == NetworkClient.WsStatus.HALT) {
                            listen = false;
                            LOG.info("NetworkClient used by " + pipe + " was closed. Stop processing this pipe.");
                            continue;
                        }
                        ex.printStackTrace();
                        System.err.println("Despite the above exception, we continue listening.");
                        LOG.log(Level.SEVERE, "THIS SHOULD NOT HAVE HAPPENED! Investigate logs", ex);
                    }
                }
                LOG.warning("We stopped listening for incoming messages.");
            }

        };

        t.start();
    }

    /**
     * Routes one decrypted Content. The sender is looked up or created by service id, the
     * destination is resolved by getMessageDestination and ignore rules are checked; then each
     * present part is handled in a fixed order: sync, data, typing, receipt, call, edit, null
     * message, decryption error. A disabled typing or receipt preference returns from the whole
     * method, so later parts of the same Content are skipped.
     */
    public void processIncomingMessage(SignalServiceCipherResult cipherResult, SignalServiceProtos.Envelope envelope, boolean hasPqRatchet) throws InvalidMessageException, IOException {

        if (cipherResult == null) {
            LOG.warning("We have a null cipherResult, could be a nosession exception which is handled. Just return now.");
            return;
        }
        SignalServiceProtos.Content content = cipherResult.getContent();
        EnvelopeMetadata metadata = cipherResult.getMetadata();
        LOG.info("Got cipherresult " + cipherResult + " with metadata = " + metadata + " and me164 = " + metadata.getSourceE164());

        LOG.info("servertimestamp = " + envelope.getServerTimestamp() + " and src timestamp = " + envelope.getTimestamp());

        LOG.finest("Content = " + content);

        SignalServiceAddress address = new SignalServiceAddress(metadata.getSourceServiceId(), metadata.getSourceE164());

        // A result without content stops here, after its metadata has been logged.
        if (content == null) {
            return;
        } else {
            LOG.info("Process Content " + address.getServiceId() + " and uuid = " + address.getUuid());

            // An unknown sender is created on the spot, so the code below always has a UserRecord
            // to work with.
            UserRecord sender = userService.getUserByServiceId(metadata.getSourceServiceId()).orElse(null);

            if (sender == null) {
                LOG.warning("We don't know sender yet " + metadata.getSourceServiceId() + ":" + metadata.getSourceDeviceId() + ":" + metadata.getSourceE164());
                sender = userService.getOrCreateUserByServiceId(metadata.getSourceServiceId());
            }
            RecipientRecord channelRecipient = getMessageDestination(content, sender);
            LOG.info("Sender = " + sender.key() + ", channel = " + channelRecipient);

            // getMessageDestination returns null for a group typing message whose group is not
            // stored; such a message is dropped here.
            if (channelRecipient == null) {
                LOG.severe("Thread Recipient null! Ignore this message");
                return;
            }
            LOG.info("Got message for channelRecipientKey = " + channelRecipient.key());

            ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(channelRecipient.key());
            LOG.info("channelKey = " + channelKey);

            // Ignore rules are checked against the sender's recipient and the destination; if the
            // check itself throws, the error is logged and the message is processed as if not
            // ignored.
            try {
                boolean ignoreMe = mcp.shouldIgnore(content, sender.recipient(), channelRecipient);
                if (ignoreMe) {
                    LOG.warning("IGNORE message from " + sender.aci());
                    return;
                }
                LOG.info("dont ignore message from " + sender.aci());
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Error checking ignore rules", t);
                t.printStackTrace();
            }

            if (content.hasSyncMessage()) {

                LOG.info("[MessagePipe] envelope has syncmessage");

                SignalServiceProtos.SyncMessage syncMessage = content.getSyncMessage();
                waveManager.processSyncMessage(envelope, syncMessage, sender, channelRecipient);

            }
            if (content.hasDataMessage()) {
                SignalServiceProtos.DataMessage dataMessage = content.getDataMessage();
                // Canvas and proxy payloads are handled in this bridge; every other data message
                // goes to the content processor together with the post-quantum flag.
                if (dataMessage.hasCanvasMessage()) {
                    processCanvasMessage(channelRecipient.key(), sender, dataMessage);
                } else if (dataMessage.hasProxyMessage()) {
                    processProxyMessage(dataMessage);
                } else {
                    mcp.processDataMessage(envelope, content.getDataMessage(), sender, channelRecipient, hasPqRatchet);
                }

            }
            if (content.hasTypingMessage()) {
                LOG.info("[MessagePipe] envelope has typingmessage");

                // Reading typing indicators follows the preference for sending them; when it is
                // off, this return also skips the receipt, call, edit, null and decryption-error
                // parts of the same Content.
                if (!waveManager.getAccount().getPreferences().typingIndicators()) {
                    LOG.info("We don't send typing indicators, so we shouldn't read them either.");
                    return;
                }
                mcp.processTypingMessage(content.getTypingMessage(), sender.recipient().key(), channelRecipient.key());
            }
            if (content.hasReceiptMessage()) {
                // Same rule for receipts: with read receipts disabled the method returns and the
                // later parts are skipped.
                if (!isReadReceiptsEnabled()) {
                    LOG.info("We don't have readReceipts enabled, ignore this message.");
                    return;
                }
                LOG.info("[MessagePipe] envelope has receiptmessage.");

                mcp.processReceiptMessage(content.getReceiptMessage(), envelope.getTimestamp(), sender.recipient().key());
            }
            if (content.hasCallMessage()) {
                // Age is measured from the sender's timestamp; anything older than 60000 ms is
                // only logged as old and is still passed on to the manager below.
                long timediff = System.currentTimeMillis() - envelope.getTimestamp();
                if (timediff > 60000) {
                    LOG.info("Storing but not processing old call offer mesage, elapsed time = " + timediff);
                }
                // TODO: handle too old calls!
                waveManager.processCallMessage(content, sender, metadata.getSourceDeviceId(), envelope.getTimestamp());

            }
            if (content.hasEditMessage()) {
                LOG.info("We have an edit message");
                // An edit carries a full DataMessage plus the sent timestamp of the message it
                // replaces, and both go to the content processor.
                mcp.processDataMessage(envelope, content.getEditMessage().getDataMessage(), sender, channelRecipient, content.getEditMessage().getTargetSentTimestamp(), hasPqRatchet);
            }
            if (content.hasNullMessage()) {
                // Only the sending device is affected: its session is archived and its entry in
                // the sender-key shared-with list is cleared.
                int id = cipherResult.getMetadata().getSourceDeviceId();
                SignalProtocolAddress spa = new SignalProtocolAddress(address.getServiceId(), id);
                LOG.info("Process incoming nullmessage, id = " + id + " and spa = " + spa);
                waveManager.getAciStore().archiveSession(spa);
                waveManager.getAciStore().clearSenderKeySharedWith(List.of(spa));
            }
            if (content.hasDecryptionErrorMessage()) {
                LOG.info("Content has a decriptionErrorMessage");

                try {
                    // Parses the raw DecryptionErrorMessage; an InvalidKeyException from parsing
                    // or from loading sessions is logged and the remaining devices are left
                    // untouched.
                    DecryptionErrorMessage dem = new DecryptionErrorMessage(content.getDecryptionErrorMessage().toByteArray());
                    ECPublicKey ecp = dem.getRatchetKey().orElse(null);

                    LOG.info("DeviceId = " + dem.getDeviceId() + " and timestamp = " + dem.getTimestamp() + " and dem = " + dem);

                    // archive every session of the sender whose ratchet key matches the failed one
                    List<Integer> ids = waveManager.getAciStore().getSubDeviceSessions(address.getServiceId().toServiceIdString());
                    for (Integer id : ids) {
                        SignalProtocolAddress spa = new SignalProtocolAddress(address.getServiceId(), id);
                        SessionRecord sessionRecord = waveManager.getAciStore().loadSession(spa);
                        // With no ratchet key in the error, matches is false for every device and
                        // nothing is archived. Example: with sessions for devices 1 and 2 where
                        // only device 2's current ratchet key equals the reported one, only device
                        // 2's session is archived.
                        boolean matches = ecp != null && sessionRecord.currentRatchetKeyMatches(ecp);
                        LOG.info("MATCHES " + id + "? " + matches);
                        if (matches) {
                            LOG.info("Archive session " + spa);
                            waveManager.getAciStore().archiveSession(spa);
                        }
                    }

                } catch (InvalidKeyException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }

        }
    }

    /**
     * Converts the contact proto and hands it straight to the client; nothing is stored, and the
     * client must already be set.
     */
    public void processContactMessage(SignalServiceProtos.DataMessage.Contact contact) {
        LOG.info("We got a contact message");
        LOG.finest("Contact = " + contact);
        ContactRecord contactRecord = ContactRecord.create(contact);
        waveClient.gotContactRecord(contactRecord);
    }

    /**
     * Keeps one canvas per channel in step with an incoming canvas message. Body ranges are
     * converted first, then the channel's canvas list decides between creating one (none yet) and
     * updating the first record; the stored record is read back by key and pushed to the client.
     */
    public void processCanvasMessage(RecipientKey rKey, UserRecord sender, SignalServiceProtos.DataMessage dataMessage) {
        LOG.info("Need to update canvas for recipient " + rKey);
        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(rKey);
        SignalServiceProtos.DataMessage.CanvasMessage canvasMessage = dataMessage.getCanvasMessage();

        List<SignalServiceProtos.BodyRange> bodyRangesList = canvasMessage.getBodyRangesList();
        List<BodyRange> bodyRanges = new ArrayList<>();
        for (SignalServiceProtos.BodyRange bodyRange : bodyRangesList) {
            // A range with a mention ACI becomes a mention; every other range is treated as a
            // style, mapped from the proto style number.
            if (bodyRange.hasMentionAci()) {
                bodyRanges.add(BodyRange.fromMentionAci(bodyRange.getMentionAci(), bodyRange.getStart(), bodyRange.getLength()));
            } else {
                BodyRange.Style style = EquationManager.getStyleFromProto(bodyRange.getStyle().getNumber());
                bodyRanges.add(BodyRange.fromStyle(style, bodyRange.getStart(), bodyRange.getLength()));
            }
        }

        // canvas is retrieved by channel
        List<CanvasDbRecord> records = sqliteStorageBean.getCanvasData().getByChannel(channelKey, -1);
        CanvasKey canvasKey = null;
        // With no canvas on the channel one is created from the incoming identifier, sender,
        // content, ranges and version; the long version is cast to int, so values above 2147483647
        // do not survive the cast.
        if (records.isEmpty()) {
            // there are no canvas on this channel yet.
            LOG.info("We don't have a canvas yet. New version = " + canvasMessage.getVersion());

            CreateCanvasRequest createCanvasRequest = new CreateCanvasRequest(channelKey,
                    canvasMessage.getIdentifier(), sender.recipient().key(), canvasMessage.getContent(), bodyRanges, (int) canvasMessage.getVersion());
            canvasKey = sqliteStorageBean.getCanvasData().createCanvas(createCanvasRequest);

        } else {
            // With several canvases only the first record is updated and the rest are only logged;
            // the incoming version is stored as given, without comparing it to the stored one.
            if (records.size() > 1) {
                LOG.severe("We have more than 1 canvas on channel " + channelKey);
            }
            CanvasKey key = records.get(0).key();

            LOG.info("our most recent version was " + records.get(0).version() + " and new one = " + canvasMessage.getVersion());
            UpdateCanvasRequest updateCanvasRequest = new UpdateCanvasRequest(key,
                    sender.recipient().key(), canvasMessage.getContent(), bodyRanges, (int) canvasMessage.getVersion());

            canvasKey = sqliteStorageBean.getCanvasData().updateCanvas(updateCanvasRequest);
            // TODO: update attachments of canvas
        }

        // The client is told only when create or update returned a key.
        if (canvasKey != null) {
            CanvasDbRecord canvasRecord = sqliteStorageBean.getCanvasData().findByKey(canvasKey);
            waveClient.gotCanvasUpdate(canvasRecord);
        }

    }

    /**
     * Stores the host, port, identifier and remote id from the message as a new ProxyRecord with
     * null as its first value; no existing proxy is checked first.
     */
    public void processProxyMessage(SignalServiceProtos.DataMessage dataMessage) {
        SignalServiceProtos.DataMessage.ProxyMessage msg = dataMessage.getProxyMessage();
        ProxyRecord pr = new ProxyRecord(null, msg.getHost(), msg.getPort(), msg.getIdentifier(), msg.getRemoteId());
        this.sqliteStorageBean.getProxyData().createProxy(pr);
        LOG.info("Added proxy: " + pr);
    }

    public Attachment downloadAndStoreAttachmentMedia(SignalServiceAttachment ssa, Path destinationDir) {
        if (ssa.isStream()) {
            SignalServiceAttachmentStream stream = ssa.asStream();
            InputStream is = stream.getInputStream();
            try {
                LOG.severe("Stream attachemnt not supported!");
                int len = is.available();

                byte[] b = new byte[len];
                is.read(b);

                Path tf = Files.createTempFile("att", "");
                Files.write(tf, b);

            } catch (IOException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }

        } else {
            // TODO
            Thread.dumpStack();
            throw new RuntimeException();
        }
        return null;   
    }

    /**
     * Picks where incoming content belongs, tried in this order: a group story with a master key,
     * a data message with group context, an edited data message with group context, a typing
     * message with a group id; anything else goes to the sender's own recipient.
     */
    private RecipientRecord getMessageDestination(SignalServiceProtos.Content content, UserRecord sender) {
        if (content.hasStoryMessage() && content.getStoryMessage().hasGroup() && content.getStoryMessage().getGroup().hasMasterKey()) {
            // A story for a group that is not stored falls back to the sender's recipient.
            return waveManager.getGroupRecipient(content.getStoryMessage().getGroup())
                    .orElse(sender.recipient());
        } else if (SignalServiceProtoUtil.hasGroupContext(content.getDataMessage())) {
            SignalServiceProtos.GroupContextV2 groupV2 = content.getDataMessage().getGroupV2();
            LOG.info("We have a group context");
            // Unlike the story and edit cases, a group that is not stored yet is created here
            // instead of falling back to the sender.
            return waveManager.getGroupRecipient(groupV2)
                    .orElseGet(() -> waveManager.createGroupRecipient(groupV2));
        } else if (content.hasEditMessage() && SignalServiceProtoUtil.hasGroupContext(content.getEditMessage().getDataMessage())) {
            return waveManager.getGroupRecipient(content.getEditMessage().getDataMessage().getGroupV2())
                    .orElse(sender.recipient());
        } else if (content.hasTypingMessage() && content.getTypingMessage().hasGroupId()) {
            // A group id that cannot be parsed is logged and falls through to the sender; a
            // parsable id of a group missing from storage returns null, which the caller uses to
            // drop the message.
            GroupIdentifier groupIdentifier = null;
            ByteString groupId = content.getTypingMessage().getGroupId();
            try {
                groupIdentifier = new GroupIdentifier(groupId.toByteArray());
            } catch (InvalidInputException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
            if (groupIdentifier != null) {
                Optional<GroupRecord> group = sqliteStorageBean.getGroupData().getGroupByGroupIdentifier(groupIdentifier);
                if (group.isEmpty()) {
                    LOG.warning("Grouptypingmessage with unknown group, this can be null");
                    return null;
                }
                return group.get().recipient();
            }
        }
        LOG.info("return sender as destination: " + sender.recipient());
        return sender.recipient();
    }
 
    /**
     * Sends a data message to a single destination.
     * @param serviceId the destination
     * @param message the message which will be sent
     * @param messageDbRecord the database record of the stored version
     * @return the timestamp of the message
     * @throws IOException if the unidentified access for the destination can't be created
     */
    public long sendSignalMessage(ServiceId serviceId, SignalServiceProtos.DataMessage message, MessageDbRecord messageDbRecord) throws IOException {
        // An orig timestamp of 0 marks a plain send rather than an edit.
        return sendSignalMessage(serviceId, message, messageDbRecord, 0);
    }
    
    /**
     * Returns the DataMessage timestamp right away; the send itself runs later on the two-thread
     * messageExecutorService, and its outcome only shows as a SENT receipt update and client
     * notification.
     */
    public long sendSignalMessage(ServiceId serviceId, SignalServiceProtos.DataMessage message, MessageDbRecord messageDbRecord, long origTimestamp) throws IOException {
        LOG.info("msg timestamp = " + message.getTimestamp() + " with quote? "+message.hasQuote()+" to = " + serviceId);
        SignalServiceAddress add = new SignalServiceAddress(serviceId);
        UserRecord user = userService.getUserByServiceId(serviceId).orElse(null);
        LOG.info("upk = " + user.profileKey());
        Account account = waveManager.getAccount();
        LOG.info("apk = " + account.getUser().profileKey());
        try {
            // The unidentified access pair combines the recipient's sealed-sender mode and profile
            // key with the account's profile key; certificate or input errors become an
            // IOException for the caller.
            Optional<UnidentifiedAccessPair> uap = Optional.of(UnidentifiedAccessUtil.getUnidentifiedAccessPair(user.sealedSenderMode(), user.profileKey(), account.getUser().profileKey()));
            long timestamp = message.getTimestamp();
            String destid = add.getServiceId().toString();
            // A destination equal to the account's own service id is rejected with an unchecked
            // exception before anything is queued.
            if (account.getUser().getServiceId().get().toServiceIdString().equals(destid)) {
                throw new RuntimeException();
            } else {
                CompletableFuture<SendMessageResult> sendTask = CompletableFuture.supplyAsync(() -> {
                    try {
                        LOG.info(Thread.currentThread() + ", Sending datamessage " + message.getTimestamp());
                        SignalServiceProtos.EditMessage ssem = null;
                        // A positive orig timestamp turns the send into an edit: the DataMessage
                        // is wrapped in an EditMessage that targets that timestamp.
                        if (origTimestamp > 0) {
                            ssem = SignalServiceProtos.EditMessage.newBuilder().setDataMessage(message).setTargetSentTimestamp(origTimestamp).build();
                        }
                        return sender.sendDataMessage(add, uap, ContentHint.RESENDABLE, message, true, false, ssem);
                    } catch (UntrustedIdentityException | IOException ex1) {
                        Logger.getLogger(EquationManager.class.getName()).log(Level.SEVERE, null, ex1);
                        // Checked send errors are rethrown unchecked so the future completes
                        // exceptionally and reaches the handler below.
                        throw new IllegalArgumentException(ex1);
                    }
                }, messageExecutorService);
                LOG.info(Thread.currentThread() + ", Adding sendmessagetask to futures: " + sendTask);
                // Tracked so shutdown can fail it; both handlers below remove it again.
                futures.add(sendTask);

                // On failure the error is logged and replaced by a network-failure result, so the
                // thenAccept step still runs and logs it as unsuccessful. On success with a
                // record, the stored receipt becomes SENT with the message timestamp and the
                // client is told for the record's receiver and date.
                sendTask.exceptionally(exception -> {
                    this.futures.remove(sendTask);
                    LOG.log(Level.SEVERE, "Error sending message", exception);
                    return SendMessageResult.networkFailure(add);
                })
                        .thenAccept(result -> {
                            this.futures.remove(sendTask);
                            if (result.isSuccess()) {
                                LOG.info("Succeeded sending message");
                                if (messageDbRecord != null) {
                                    sqliteStorageBean.getMessageData().updateReceiptStatus(messageDbRecord.key(), ReceiptType.SENT, timestamp);
                                    waveClient.gotReceiptMessage(null, messageDbRecord.receiverKey(), ReceiptType.SENT.getV(), List.of(messageDbRecord.dateSent()), timestamp);
                                }

                            } else {
                                LOG.warning("Result for sending message = " + result);
                            }
                            LOG.info("Need to update receipt on client msg");
                        });
            }
        } catch (InvalidCertificateException | InvalidInputException ex) {
            LOG.log(Level.SEVERE, "UntrustedIdentityException!", ex);
            throw new IOException("Could not send message to " + add, ex);
        }
        return message.getTimestamp();
    }

    /**
     * Sends to every group user in two phases inside one common-pool task. Users with unidentified
     * access go through sender key first; failed ones, or all of them on NoSessionException or
     * IOException, join the legacy list, which is then sent as a plain group data message or, for
     * a call message, through the group send with no access entries. If any recipient succeeded
     * and a record was given, the record is marked SENT.
     */
    public long sendSignalGroupMessage(SignalServiceProtos.DataMessage message, MessageDbRecord messageDbRecord, GroupRecord mygroup, long origTimestamp, SignalServiceProtos.CallMessage callMessage) throws IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException {
        boolean success = false;
        byte[] groupId = mygroup.getGroupIdentifier().serialize();
        Set<UserKey> groupUsers = waveManager.getGroupUsers(mygroup);
        UUID distribution = mygroup.distributionId();

        List<SignalServiceAddress> registered = new LinkedList<>();
        List<SignalServiceAddress> unregistered = new LinkedList<>();
        List<UnidentifiedAccess> registeredAccess = new LinkedList<>();
        List<Optional<UnidentifiedAccessPair>> unregisteredAccess = new LinkedList<>();

        // Fills the four lists so that index i of each address list lines up with index i of its
        // access list. Example: a group of three where two users yield unidentified access gives
        // two registered and one unregistered; if one sender-key result then fails, the legacy
        // list grows to two.
        dispatchUsers(groupUsers, registered, unregistered, registeredAccess, unregisteredAccess);
        CompletableFuture<Boolean> sendTask = CompletableFuture.supplyAsync(() -> {
            boolean sendSuccess = false;
            if (registered.size() > 0) {
                LOG.info("Sending to " + registered.size() + " registered members (senderkey) with distributionId = " + distribution+" and title = "+mygroup.title());
                try {
                    SignalServiceProtos.EditMessage ssem = null;
                    if (origTimestamp > 0) {
                        ssem = SignalServiceProtos.EditMessage.newBuilder().setDataMessage(message).setTargetSentTimestamp(origTimestamp).build();
                    }
                    List<SendMessageResult> results = sender.sendGroupMessage(distribution, Optional.of(groupId), registered, registeredAccess,
                            false, ContentHint.DEFAULT, message, true, false, ssem, callMessage
                    );
                    LOG.info("Results = " + results);
                    // handleSendResults throws on the first identity failure; that lands in the
                    // Throwable catch below, so the loop over this batch's results does not run.
                    handleSendResults(results);
                    for (SendMessageResult srm : results) {
                       if (!srm.isSuccess()) {
                            LOG.info("networkfailure? " + srm.isNetworkFailure() + ", unreg? " + srm.isUnregisteredFailure());
                            // Each recipient that failed through sender key is retried in the
                            // legacy phase below.
                            unregistered.add(srm.getAddress());
                            LOG.info("Failed to send to " + srm.getAddress() + " using senderkey, try legacy");
                        } else {
                            sendSuccess = true;
                        }
                    }
                } catch (NoSessionException | IOException ioe) {
                    ioe.printStackTrace();
                    LOG.info("Got IOException trying to use senderkey, send all via legacy " + ioe);
                    // When the whole sender-key send fails, every registered address is retried by
                    // legacy, each with an empty access entry.
                    for (SignalServiceAddress reg : registered) {
                        unregistered.add(reg);
                        unregisteredAccess.add(Optional.empty());
                    }
                } catch (UntrustedIdentityException ex) {
                    Logger.getLogger(SignalBridge.class.getName()).log(Level.SEVERE, null, ex);
                } catch (InvalidKeyException ex) {
                    Logger.getLogger(SignalBridge.class.getName()).log(Level.SEVERE, null, ex);
                } catch (InvalidRegistrationIdException ex) {
                    Logger.getLogger(SignalBridge.class.getName()).log(Level.SEVERE, null, ex);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            LOG.info("Sending to " + unregistered.size() + " unregistered members (legacy!) ");
            // When both lists are empty the legacy branch still runs, with an empty recipient
            // list.
            boolean onlyTargetIsSelfWithLinkedDevice = unregistered.isEmpty() && registered.isEmpty();
            if (unregistered.size() > 0 || onlyTargetIsSelfWithLinkedDevice) {
                LOG.info("OnlyUs? " + onlyTargetIsSelfWithLinkedDevice);
                try {
                        // A call message goes through sendGroupMessage with no data message and no
                        // access entries; otherwise the data message goes through
                        // sendGroupDataMessage with the legacy access list.
                        List<SendMessageResult> res = callMessage != null
                                ? sender.sendGroupMessage(distribution, Optional.of(groupId), unregistered, List.of(), false, ContentHint.DEFAULT, null, true, false, null, callMessage)
                                : sender.sendGroupDataMessage(Optional.of(groupId), unregistered, unregisteredAccess, false, ContentHint.DEFAULT, message, null, null, true);
                        boolean proofRequired = false;
                        for (SendMessageResult smr : res) {
                            // The first failed legacy result throws and is caught below, so later
                            // results are not looked at; successes counted before it still stand.
                            if (!smr.isSuccess()) {
                                LOG.warning("Failure sending to = " + smr.getAddress().getServiceId());
                                throw new RuntimeException();
                            } else {
                                sendSuccess = true;
                            }
                        }
                        if (proofRequired) {
                            throw new RuntimeException();
                        }
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, "problem with unregisteredAccess", ex);
                }

            }

            // True when at least one recipient in either phase succeeded.
            return sendSuccess;
        });

        // The SENT update uses the message timestamp and passes the account's user key and the
        // group's recipient key to the client; callers that pass no record, such as reactions,
        // canvas and call sends, skip it.
        sendTask.thenAccept(result -> {
            if (result) {
                if (messageDbRecord != null) {
                    sqliteStorageBean.getMessageData().updateReceiptStatus(messageDbRecord.key(), ReceiptType.SENT, message.getTimestamp());
                    waveClient.gotReceiptMessage(waveManager.getAccount().getUser().key(), mygroup.recipient().key(), ReceiptType.SENT.getV(), List.of(messageDbRecord.dateSent()), message.getTimestamp());
                }
            }
        });

        LOG.info("Return id for message ");
        return success ? System.currentTimeMillis() : -1L;
    }

    /**
     * Any result carrying an identity failure aborts with an unchecked exception; results without
     * one pass through.
     */
    private void handleSendResults(List<SendMessageResult> results) {
        results.stream().forEach(result -> {
            SendMessageResult.IdentityFailure identityFailure = result.getIdentityFailure();
            if (identityFailure != null) {
                LOG.warning("We need to handle identityFailyure for " + result.getAddress());
                throw new RuntimeException();
            }
        });
    }

    /**
     * Uploads attachments one at a time in list order and maps each returned pointer to its local
     * file path; null input yields an empty immutable map, and an upload IOException stops the
     * whole loop.
     */
    public Map<SignalServiceAttachment, Path> getUploadAttachmentsMap(List<Attachment> attachment) throws IOException {
        if (attachment == null) {
            return Map.of();
        }
        LOG.info("Will upload " + attachment.size() + " attachments.");
        Map<SignalServiceAttachment, Path> ssa = new HashMap<>();
        for (Attachment att : attachment) {
            SignalServiceAttachmentStream stream = AttachmentUtil.createAttachmentStream(att, networkAPI);
            SignalServiceAttachmentPointer ptr = sender.uploadAttachment(stream);

            ssa.put(ptr, att.getPath());
        }
        return ssa;
    }

    /**
     * Downloads the encrypted avatar to a temp file, decrypts it with the group's secret params,
     * deletes the temp file and returns the plaintext as an in-memory stream.
     */
    public InputStream storeGroupAvatar(String urlPath, GroupSecretParams gsp, RecipientKey recipientKey) throws IOException {

        File avatarFile = Files.createTempFile("avt", "prof").toFile();
        this.getNetworkAPI().retrieveProfileAvatar(urlPath, avatarFile);
        byte[] encryptedBytes = Files.readAllBytes(avatarFile.toPath());
        byte[] decryptedBytes = this.groupsV2Operations.forGroup(gsp).decryptAvatar(encryptedBytes);

        LOG.info("Store group avatar, encbsize = " + encryptedBytes.length + " and decbsize = " + decryptedBytes.length);
        avatarFile.delete();
        return new ByteArrayInputStream(decryptedBytes);
    }


    /**
     * Sending a direct message to a user on which there is a one to one channel
     * @param receiverKey the recipientDbkey
     * @param waveMessage the message to send
     * @return timestamp
     * @throws IOException 
     */
    public long sendMessage(RecipientKey receiverKey, io.pelvilin.equation.model.Message waveMessage) throws IOException {

        LOG.info("Start sending direct message, sender = " + waveMessage.getSenderKey() + " and receiver = " + waveMessage.getReceiverKey()+" and reckey = "+receiverKey);

        // A missing sender defaults to the account's own user and a missing receiver to the given
        // key; storeOutgoingMessage requires both.
        if (waveMessage.getSenderKey() == null) {
            waveMessage.senderKey(waveManager.getAccount().getUser().key());
        }
        if (waveMessage.getReceiverKey() == null) {
            waveMessage.receiverKey(receiverKey);
        }

        // The message is stored before anything is sent; the stored dateSent becomes the protocol
        // timestamp, so the local record and the sent message share it.
        MessageDbRecord messageDbRecord = storeOutgoingMessage(waveMessage);
        long timestamp = messageDbRecord.dateSent();
        MessageKey messageKey = messageDbRecord.key();

        ServiceId serviceId = waveManager.getServiceId(receiverKey);

        RecipientRecord channelRecipient = sqliteStorageBean.getRecipientData().findByKey(receiverKey);

        SignalServiceProtos.DataMessage.Builder dataMessageBuilder = messageRecordToDataMessageBuilder(messageDbRecord);

        Map<SignalServiceAttachment, Path> signalAttachments = processSendingAttachments(dataMessageBuilder, waveMessage.getAttachment());
        // The channel recipient's expiry timer and timer version overwrite any expiry the
        // record-based builder set; with a timer of 0 the builder keeps what it had.
        int expiration = channelRecipient.expireMessages();
        int currentExpTimerVersion = channelRecipient.expireTimerVersion();
        if (expiration > 0) {
            dataMessageBuilder.setExpireTimer(expiration).setExpireTimerVersion(currentExpTimerVersion);
        }
        MessageKey quotedMessageKey = waveMessage.getQuotedMessageKey();
        LOG.fine("Need to send message with expiration = " + expiration + " and expversion = " + currentExpTimerVersion + "  and started = " + timestamp+" and quotedMessageKey = "+quotedMessageKey);

        // Runs after the builder exists and before build, since it adds the Quote to the builder
        // and stores the quote link for this message key.
        processQuoteRecord(waveMessage, dataMessageBuilder, messageKey);

        SignalServiceProtos.DataMessage message = dataMessageBuilder.build();
        // Uploaded files are copied into the attachment directory and recorded against the message
        // key; the record is then reloaded from the store for the client.
        postProcessAttachments(messageKey, signalAttachments);
        MessageDbRecord dbRecord = sqliteStorageBean.getMessageData().findByKey(messageKey);
        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(receiverKey);
        ChannelRecord channelRecord = sqliteStorageBean.getChannelData().findByKey(channelKey);
        // lastRead only moves forward: with lastRead 1000 and timestamp 1200 it becomes 1200, and
        // with timestamp 900 it stays at 1000.
        if (timestamp > channelRecord.lastRead()) {
            sqliteStorageBean.getChannelData().updateLastRead(channelKey, messageDbRecord.dateSent());
        }
        LOG.info("Informing client about stored message");
        if (waveClient != null) {
            waveClient.gotMessageRecord(waveManager.getMessageRecordFromDb(dbRecord));
        }

        // The edit target, if any, is the message's orig timestamp; 0 means a plain send.
        return sendSignalMessage(serviceId, message, dbRecord, waveMessage.getOrigTimestamp());
    }

    /**
     * Group form of sendMessage: stores the message directly with the group's disappearing timer,
     * moves the channel's lastRead forward, builds the DataMessage, copies attachments, informs
     * the client and sends through sendSignalGroupMessage, returning the DataMessage timestamp
     * rather than that call's result.
     */
    public long sendGroupMessage(RecipientKey groupRecipientKey, io.pelvilin.equation.model.Message waveMessage) throws IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException {
        LOG.info("Start sending groupMessage");

        if (waveMessage.getSenderKey() == null) {
            waveMessage.senderKey(waveManager.getAccount().getUser().key());
        }
        if (waveMessage.getReceiverKey() == null) {
            waveMessage.receiverKey(groupRecipientKey);
        }

        long timestamp = waveMessage.getTimestamp();
        // A zero timestamp is replaced by the current time and written back into the message
        // before it is stored.
        if (timestamp == 0) {
            timestamp = System.currentTimeMillis();
        }

        GroupRecord mygroup = sqliteStorageBean.getGroupData().getGroupByRecipientKey(groupRecipientKey);
        // The disappearing timer comes from the group record, not from the recipient record used
        // for direct messages.
        InsertMessageRequest messageRequest = createInsertMessageRequest(waveMessage, timestamp, mygroup.disappearingTimer());
        waveMessage.timestamp(timestamp);
        long origTimestamp = waveMessage.getOrigTimestamp();
        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(groupRecipientKey);

        LOG.info("Storing message in our db");
        MessageKey messageKey = sqliteStorageBean.getMessageData().insertMessage(messageRequest);
        MessageDbRecord messageRecord = sqliteStorageBean.getMessageData().findByKey(messageKey);
        ChannelRecord channelRecord = sqliteStorageBean.getChannelData().findByKey(channelKey);

        if (timestamp > channelRecord.lastRead()) {
            sqliteStorageBean.getChannelData().updateLastRead(channelKey, messageRecord.dateSent());
        }

        LOG.info("send datamessage to group with recpientuuid " + groupRecipientKey + " and " + mygroup.members().size() + " members and rev " + mygroup.revision());
        SignalServiceProtos.DataMessage.Builder dataMessageBuilder = messageRecordToDataMessageBuilder(messageRecord);

        Map<SignalServiceAttachment, Path> signalAttachments = processSendingAttachments(dataMessageBuilder, waveMessage.getAttachment());

        processQuoteRecord(waveMessage, dataMessageBuilder, messageKey);

        SignalServiceProtos.DataMessage message1 = dataMessageBuilder.build();

        postProcessAttachments(messageKey, signalAttachments);
        // The client learns of the stored message before the group send is started.
        waveClient.gotMessageRecord(waveManager.getMessageRecordFromDb(messageRecord));

        LOG.fine("origTimestamp = " + origTimestamp + ", mt = " + message1.getTimestamp() + ", ts = " + timestamp);
        long sentTimestamp = sendSignalGroupMessage(message1, messageRecord, mygroup, origTimestamp, null);

        LOG.info("Message is sent with timestamp " + sentTimestamp);

        return message1.getTimestamp();
    }

    /**
     * Increments and stores the recipient's expire-timer version before sending, so the version
     * rises even when the send fails. Example: a stored version of 3 is saved and sent as 4. The
     * send is synchronous; success returns the message timestamp, anything else -1.
     */
    public long sendModifyUserTimerMessage(RecipientKey recipientKey, int timer) throws IOException {

        SignalServiceProtos.DataMessage.Builder builder = SignalServiceProtos.DataMessage.newBuilder();
        int version = sqliteStorageBean.getRecipientData().findByKey(recipientKey).expireTimerVersion() + 1;
        sqliteStorageBean.getRecipientData().setExpireTimerVersion(recipientKey, version);

        builder.setExpireTimer(timer)
                .setTimestamp(System.currentTimeMillis())
                .setFlags(SignalServiceProtos.DataMessage.Flags.EXPIRATION_TIMER_UPDATE_VALUE)
                .setExpireTimerVersion(version);
        SignalServiceProtos.DataMessage message = builder.build();

        UserDbRecord user = sqliteStorageBean.getUserData().findByRecipientKey(recipientKey);
        LOG.info("Sending to " + user.getServiceId());
        SignalServiceAddress address = new SignalServiceAddress(user.getServiceId().get());
        // Any error building unidentified access is turned into an IllegalArgumentException by
        // getUnidentifiedAccessPair.
        Optional<UnidentifiedAccessPair> uap = getUnidentifiedAccessPair(userService.getUserByUserKey(user.key()));
        try {
            SendMessageResult sendMessageResult = sender.sendDataMessage(address, uap, ContentHint.RESENDABLE, message, true, false, null);
            if (sendMessageResult.isSuccess()) {
                return message.getTimestamp();
            }
            LOG.warning("No success sending userTimerMessage: " + sendMessageResult);
        } catch (UntrustedIdentityException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return -1;
    }

    /**
     * Certificate or input errors become IllegalArgumentException, so callers see an unchecked
     * failure instead of an empty Optional.
     */
    private Optional<UnidentifiedAccessPair> getUnidentifiedAccessPair(UserRecord user) {
        try {
            return Optional.of(UnidentifiedAccessUtil.getUnidentifiedAccessPair(user.sealedSenderMode(), user.profileKey(), waveManager.getAccount().getUser().profileKey()));
        } catch (InvalidCertificateException | InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Inserts an outgoing message and returns the stored record as read back by key. Both keys are
     * required, and a zero timestamp becomes the current time.
     */
    MessageDbRecord storeOutgoingMessage(io.pelvilin.equation.model.Message waveMessage) {
        if (waveMessage.getSenderKey() == null) {
            throw new IllegalArgumentException("Won't store a message without senderkey");
        }
        if (waveMessage.getReceiverKey() == null) {
            throw new IllegalArgumentException("Won't store a message without receiverkey");
        }

        long timestamp = waveMessage.getTimestamp();
        if (timestamp == 0) {
            timestamp = System.currentTimeMillis();
        }

        RecipientRecord channelRecipient = sqliteStorageBean.getRecipientData().findByKey(waveMessage.getReceiverKey());

        InsertMessageRequest messageRequest = createInsertMessageRequest(waveMessage, timestamp, channelRecipient.expireMessages());
        
        // When the channel has message expiry, the request's expire timestamp is set to the
        // current time at insert.
        if (channelRecipient.expireMessages() > 0) {
            messageRequest.setExpireTimestamp(System.currentTimeMillis());
        }
        MessageKey messageKey = sqliteStorageBean.getMessageData().insertMessage(messageRequest);

        // The message collector is triggered only when the manager has one.
        if (waveManager.getMessageCollector() != null) {
            waveManager.getMessageCollector().trigger();
        }

        return sqliteStorageBean.getMessageData().findByKey(messageKey);
    }

    /**
     * Fills the insert request from the message fields, the chosen timestamp and the disappearing
     * timer, then passes it to the manager's edit handling with the message's orig timestamp and
     * the account's own recipient key.
     */
    private InsertMessageRequest createInsertMessageRequest(io.pelvilin.equation.model.Message waveMessage, long timestamp, int disappearingTimer) {
        InsertMessageRequest messageRequest = new InsertMessageRequest();
        messageRequest.setContent(waveMessage.getContent());
        System.err.println("CIM, senderkey = " + waveMessage.getSenderKey());
        messageRequest.setSenderKey(waveMessage.getSenderKey());
        messageRequest.setReceiverKey(waveMessage.getReceiverKey());
        messageRequest.setBodyRanges(waveMessage.getBodyRanges());
        messageRequest.setTimestamp(timestamp);
        messageRequest.setExpiration(disappearingTimer);
        waveManager.handleEditedMessage(waveMessage.getOrigTimestamp(), waveManager.getAccount().getUser().recipient().key(), messageRequest);
        return messageRequest;
    }

    private void processQuoteRecord(io.pelvilin.equation.model.Message waveMessage, SignalServiceProtos.DataMessage.Builder messageBuilder, MessageKey messageKey) {
        LOG.info("do we have a quote? " + waveMessage.getQuotedMessageKey());
        // Only when a quoted message key is set: the quoted record becomes a Quote on the builder
        // and the link from this message to the quoted one is stored.
        if (waveMessage.getQuotedMessageKey() != null) {
            MessageDbRecord quoteRecord = sqliteStorageBean.getMessageData().findByKey(waveMessage.getQuotedMessageKey());

            SignalServiceProtos.DataMessage.Quote quote = createQuote(quoteRecord);
            messageBuilder.setQuote(quote);
            waveManager.storeQuoteInfo(messageKey, waveMessage.getQuotedMessageKey(), quote);
        }
    }

    /**
     * Builds the DataMessage base from a stored record: body and dateSent as timestamp, group
     * context with revision and master key when the receiver is a group, converted body ranges,
     * and the expiry timer when it is positive.
     */
    SignalServiceProtos.DataMessage.Builder messageRecordToDataMessageBuilder(MessageDbRecord record) {
        SignalServiceProtos.DataMessage.Builder builder = SignalServiceProtos.DataMessage.newBuilder();

        builder.setBody(record.body())
                .setTimestamp(record.dateSent());
        RecipientKey receiverKey = record.receiverKey();

        GroupRecord groupRecord = sqliteStorageBean.getGroupData().getGroupByRecipientKey(receiverKey);
        // A null group lookup means the receiver is a user, and no group context is added.
        if (groupRecord != null) {
            builder.setGroupV2(SignalServiceProtos.GroupContextV2.newBuilder().setRevision(groupRecord.revision()).setMasterKey(ByteString.copyFrom(groupRecord.masterKeyBytes())));
        }

        if (record.bodyRanges().size() > 0) {
            builder.addAllBodyRanges(record.bodyRanges().stream().map(bodyRange -> createBodyRange(bodyRange)).toList());
        }
        if (record.expiresIn() > 0) {
            builder.setExpireTimer(record.expiresIn());
        }
        return builder;
    }

    /**
     * Uploads first, then adds one attachment pointer per map entry; the map is returned so
     * postProcessAttachments can copy the same files.
     */
    private Map<SignalServiceAttachment, Path> processSendingAttachments(SignalServiceProtos.DataMessage.Builder builder, List<Attachment> attachment) throws IOException {
        Map<SignalServiceAttachment, Path> ssa = getUploadAttachmentsMap(attachment);

        // Pointers are added in the HashMap's iteration order, not in the order of the input list.
        builder.addAllAttachments(ssa.entrySet().stream().map(entry -> entry.getKey().asPointer().toAttachmentPointerBuilder().build()).toList());
        return ssa;
    }

    /**
     * For each uploaded attachment the local file is copied into a directory named by the
     * account's serialized recipient key, under the pointer's file name or "rnd" plus a random
     * UUID, and recorded with its pointer. REPLACE_EXISTING means two attachments with the same
     * file name end up as a single copy.
     */
    private void postProcessAttachments(MessageKey messageKey, Map<SignalServiceAttachment, Path> signalAttachments) throws IOException {
            if (signalAttachments != null) {
                for (Map.Entry<SignalServiceAttachment, Path> entry : signalAttachments.entrySet()) {
                    SignalServiceAttachment att = entry.getKey();
                    Path path = entry.getValue();

                    String name = att.asPointer().getFileName().orElse("rnd" + UUID.randomUUID().toString());

                    Path destinationDir = waveManager.SIGNAL_FX_ATTACHMENT_DIR.resolve(waveManager.getAccount().getUser().recipient().key().serialize());
                    Files.createDirectories(destinationDir);
                    Path destinationPath = destinationDir.resolve(name);
                    Files.copy(path, destinationPath, StandardCopyOption.REPLACE_EXISTING);
                    LOG.info("PATH = " + path + " and dest = " + destinationPath);
                    sqliteStorageBean.getAttachmentData().addAttachment(messageKey, att.asPointer().toAttachmentPointerBuilder().build(), destinationPath.toString());
                }
            }
        
    }

    protected boolean isReadReceiptsEnabled() {
        // Read from the account preferences on every call, so a changed preference applies to the
        // next message.
        return waveManager.getAccount().getPreferences().readReceipts();
    }

    /**
     * Sends one READ receipt listing every timestamp, plus a sync message with one Read entry per
     * timestamp carrying the original sender's ACI. Example: timestamps [10, 20] give a receipt
     * with two timestamps and a sync message with two Read entries.
     */
    public void sendReadReceipt(List<Long> timestamps, ServiceId serviceId) throws IOException {
        LOG.info("Need to send read receipt to " + serviceId + " for " + timestamps);
        
        if (!isReadReceiptsEnabled()) {
            LOG.info("We have read receipts disabled! Don't send them.");
            return;
        }
        
        Optional<UnidentifiedAccessPair> uap = Optional.empty();
        // If unidentified access cannot be built, the error is logged and the receipt goes out
        // with an empty pair.
        try {
            UserRecord user = userService.getUserByServiceId(serviceId).orElse(null);
            Account account = waveManager.getAccount();
            uap = Optional.of(UnidentifiedAccessUtil.getUnidentifiedAccessPair(user.sealedSenderMode(), user.profileKey(), account.getUser().profileKey()));
        } catch (InvalidCertificateException | InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        SignalServiceAddress add = new SignalServiceAddress(serviceId);
        SignalServiceProtos.ReceiptMessage.Builder builder = SignalServiceProtos.ReceiptMessage.newBuilder().setType(SignalServiceProtos.ReceiptMessage.Type.READ);
        SignalServiceProtos.SyncMessage.Builder syncBuilder = SignalServiceProtos.SyncMessage.newBuilder();
        timestamps.forEach(t -> {
            builder.addTimestamp(t);
            syncBuilder.addRead(SignalServiceProtos.SyncMessage.Read.newBuilder().setTimestamp(t).setSenderAci(serviceId.toServiceIdString()));
            
        });
        
        sender.sendReceipt(add, uap, builder.build(), syncBuilder.build(), false);
    }

    /**
     * The reaction targets the original author and sent timestamp of the stored message, while the
     * reaction message itself gets the current time. A group gets a context with only the master
     * key and goes through sendSignalGroupMessage with no record; a user goes through
     * sendSignalMessage.
     */
    public long sendReaction(String emoji, MessageDbRecord messageRecord, boolean remove) throws IOException {
        ServiceId origAuthorId = userService.getUserByUserKey(messageRecord.senderKey()).getServiceId().get();
        long timestamp = messageRecord.dateSent();
        SignalServiceProtos.DataMessage.Reaction reaction = SignalServiceProtos.DataMessage.Reaction.newBuilder().setEmoji(emoji).setRemove(remove).setTargetAuthorAci(origAuthorId.toServiceIdString()).setTargetSentTimestamp(timestamp).build();
        RecipientRecord groupOrUser = waveManager.getSqliteStorageBean().getRecipientData().findByKey(messageRecord.receiverKey());
        SignalServiceProtos.DataMessage.Builder builder = SignalServiceProtos.DataMessage.newBuilder()
                .setReaction(reaction)
                .setTimestamp(System.currentTimeMillis());

        if (groupOrUser.isGroup()) {
            GroupRecord groupRecord = waveManager.getSqliteStorageBean().getGroupData().getGroupByRecipientKey(groupOrUser.key());
            builder.setGroupV2(SignalServiceProtos.GroupContextV2.newBuilder().setMasterKey(ByteString.copyFrom(groupRecord.getMasterKey().serialize())));
            LOG.log(Level.INFO, "send groupreactionmessage to group with key " + groupRecord.key() + ", and timestamp " + timestamp);
            try {
                return sendSignalGroupMessage(builder.build(), null, groupRecord, 0, null);
            } catch (Throwable t) {
                LOG.severe("Problem sending reaction to a group");
                // Every failure in the group path, checked or unchecked, is wrapped in an
                // IOException.
                throw new IOException(t);
            }
        } else {
            UserRecord userRecord = userService.getUserByRecipientKey(groupOrUser.key());
            LOG.log(Level.INFO, "send groupreactionmessage to user with aci " + userRecord.aci() + ", and timestamp " + timestamp);
            return sendSignalMessage(userRecord.getServiceId().get(), builder.build(), null);
        }
    }

    /**
     * Sends the canvas body, identifier and version to the recipient of the canvas's channel, as a
     * group message with master-key context or as a direct message; no record is passed, so no
     * SENT receipt is written.
     */
    public void sendCanvasMessage(CanvasDbRecord canvasRecord) throws IOException {
        SignalServiceProtos.DataMessage.CanvasMessage.Builder builder = SignalServiceProtos.DataMessage.CanvasMessage.newBuilder();
        SignalServiceProtos.DataMessage.CanvasMessage canvasMessage = builder
                .setContent(canvasRecord.body())
                .setIdentifier(canvasRecord.identifier())
                .setVersion(canvasRecord.version())
                .build();

        SignalServiceProtos.DataMessage.Builder messageBuilder = SignalServiceProtos.DataMessage.newBuilder()
                .setCanvasMessage(canvasMessage);
        ChannelKey channelKey = canvasRecord.channelKey();
        ChannelRecord channelRecord = sqliteStorageBean.getChannelData().findByKey(channelKey);
        RecipientRecord recipient = channelRecord.recipient();
        LOG.info("will send canvas msg to " + recipient + " with channelkey = " + channelKey);
        if (recipient.isGroup()) {
            GroupRecord groupRecord = sqliteStorageBean.getGroupData().getGroupByRecipientKey(recipient.key());
            messageBuilder.setGroupV2(SignalServiceProtos.GroupContextV2.newBuilder().setMasterKey(ByteString.copyFrom(groupRecord.masterKeyBytes())));
            try {
                sendSignalGroupMessage(messageBuilder.build(), null, groupRecord, 0, null);
            } catch (Exception ex) {
                throw new IOException(ex);
            }
        } else {
            UserRecord userRecord = userService.getUserByRecipientKey(recipient.key());
            sendSignalMessage(userRecord.getServiceId().get(), messageBuilder.build(), null);
        }
    }

    public void sendCallMessage(UserRecord recipient, SignalServiceProtos.CallMessage message) {
        ServiceId serviceId = recipient.getServiceId().get();
        Optional<UnidentifiedAccessPair> uap = Optional.empty();
        // Unidentified access is built only when the recipient is not the account itself; for
        // self, or when building fails, the call message goes out with an empty pair.
        if (!waveManager.getAccount().getUser().aci().toServiceIdString().equals(serviceId.toServiceIdString())) {
            try {
                uap = Optional.of(UnidentifiedAccessUtil.getUnidentifiedAccessPair(recipient.sealedSenderMode(), recipient.profileKey(), waveManager.getAccount().getUser().profileKey()));
            } catch (InvalidCertificateException | InvalidInputException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        }
        SignalServiceAddress ssa = new SignalServiceAddress(serviceId);
        LOG.info("Sending call message to " + ssa + " and uap = " + uap);
        try {
            sender.sendCallMessage(ssa, uap, message);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } catch (UntrustedIdentityException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    public void sendGroupCallMessage(GroupRecord groupRecord, SignalServiceProtos.CallMessage message) throws IOException {
        try {
            // Group calls reuse sendSignalGroupMessage with no data message and no record; every
            // error comes out as an IOException.
            sendSignalGroupMessage(null, null, groupRecord, 0, message);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IOException(ex);
        }
    }

    public void sendNullMessage(SignalServiceAddress addy) {
        LOG.info("Sending nullmessage to " + addy);
        sender.sendNullMessage(addy);
    }

    /**
     * Converts a stored body range to proto form: start and length always, a style only for styled
     * ranges, and the mention ACI for mentions, so one range can carry both. A style other than
     * the five listed throws IllegalArgumentException.
     */
    public SignalServiceProtos.BodyRange createBodyRange(BodyRange orig) {
        SignalServiceProtos.BodyRange.Builder builder = SignalServiceProtos.BodyRange.newBuilder()
                .setStart(orig.start())
                .setLength(orig.length());
        if (orig.isStyled()) {
            switch (orig.style()) {
                case BOLD:
                    builder.setStyle(SignalServiceProtos.BodyRange.Style.BOLD);
                    break;
                case ITALIC:
                    builder.setStyle(SignalServiceProtos.BodyRange.Style.ITALIC);
                    break;
                case SPOILER:
                    builder.setStyle(SignalServiceProtos.BodyRange.Style.SPOILER);
                    break;
                case STRIKETHROUGH:
                    builder.setStyle(SignalServiceProtos.BodyRange.Style.STRIKETHROUGH);
                    break;
                case MONOSPACE:
                    builder.setStyle(SignalServiceProtos.BodyRange.Style.MONOSPACE);
                    break;
                default:
                    throw new IllegalArgumentException("Unrecognized style");
            }
        
        }
        if (orig.isMention()) {
            builder.setMentionAci(orig.mentionAci());
        }
        return builder.build();
    }

    /**
     * The quote id is the quoted message's dateSent and the author its sender's ACI string; the
     * quoted text and all its body ranges are copied.
     */
    public SignalServiceProtos.DataMessage.Quote createQuote(MessageDbRecord quoteRecord) {
        UserKey senderKey = quoteRecord.senderKey();
        UserRecord senderRecord = userService.getUserByUserKey(senderKey);
        long id = quoteRecord.dateSent();

        ServiceId author = senderRecord.getServiceId().get();
        String text = quoteRecord.body();

        List<SignalServiceProtos.BodyRange> bodyRanges = new LinkedList<>();
        for (BodyRange br : quoteRecord.bodyRanges()) {
            bodyRanges.add(createBodyRange(br));
        }
        return SignalServiceProtos.DataMessage.Quote.newBuilder()
                .setId(id)
                .setAuthorAci(author.toServiceIdString())
                .setText(text)
                .addAllBodyRanges(bodyRanges)
                .build();
    }

    /**
     * Entry points for other components; both pass false for the post-quantum flag.
     */
    public void processDataMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.DataMessage message, UserRecord sender, RecipientRecord realDestination) {
        mcp.processDataMessage(envelope, message, sender, realDestination, false);
    }

    public void processDataMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.DataMessage dataMessage, UserRecord sender, RecipientRecord realDestination, long targetSentTimestamp) {
        mcp.processDataMessage(envelope, dataMessage, sender, realDestination, targetSentTimestamp, false);
    }

    public void processStickerPackOperationMessage(List<SignalServiceProtos.SyncMessage.StickerPackOperation> msgs) {
        throw new RuntimeException();
    }

    /**
     * Splits group users by whether unidentified access can be built: those with access go to
     * registered with their access entry, the rest to unregistered with an empty entry, keeping
     * each pair of lists aligned. Users not found are skipped, and a certificate or input error
     * aborts the split with a RuntimeException.
     */
    private void dispatchUsers(Set<UserKey> userKeys, List<SignalServiceAddress> registered,
            List<SignalServiceAddress> unregistered,
            List<UnidentifiedAccess> registeredAccess,
            List<Optional<UnidentifiedAccessPair>> unregisteredAccess) {

        for (UserKey userKey : userKeys) {
            LOG.finer("consider " + userKey);
            UserRecord user = userService.getUserByUserKey(userKey);            
            if (user != null) {
                try {
                    SignalServiceAddress ssa = new SignalServiceAddress(user.getServiceId().get());
                    UnidentifiedAccess unia = UnidentifiedAccessUtil.getUnidentifiedAccess(user.sealedSenderMode(), user.profileKey());
                    if (unia != null) {
                        LOG.fine("adding address " + userKey + " and unia = " + unia + " with ssm = " + user.sealedSenderMode());
                        registered.add(ssa);
                        registeredAccess.add(unia);
                    } else {
                        unregistered.add(ssa);
                        unregisteredAccess.add(Optional.empty());
                    }
                } catch (InvalidCertificateException | InvalidInputException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                    throw new RuntimeException(ex);
                }
            }
        }
    }
    
    /**
     * Created by registerAccount and used by confirmRegistrationCode, so a code can only be
     * confirmed after registerAccount has run on this instance.
     */
    private AccountRegistration accountRegistration;
    public RegistrationResponse registerAccount(String number, String token, String transport, WaveStore aciStore) {
        accountRegistration = new AccountRegistration(waveManager, sqliteStorageBean);
        return accountRegistration.registerAccount(number, token, transport, aciStore);
    }


    public RegistrationResponse confirmRegistrationCode(String code) {
        return accountRegistration.submitCode(code);
    }

    /**
     * Unlinks this device by its id through the network API, then shuts the bridge down; if
     * unlinking throws, shutdown is not reached.
     */
    public void unlink() throws IOException {
        int myDevice = this.aciStore.getCredentialsProvider().getDeviceId();
        networkAPI.unlink(myDevice);
        shutdown();
    }

    /**
     * Downloads the transferred backup to a temp file, imports it with the ephemeral key and ACI,
     * rebuilds the network clients and refreshes the client's user. IOExceptions are logged, so
     * the caller only learns of progress through the updates consumer.
     */
    public void requestTransfer(Consumer<String> updates, byte[] ephemeral, ServiceId.Aci aci) {
        try {
            String transferUrl = networkAPI.requestTransfer(updates);
            Path destination = Files.createTempFile("backup", ".bck");
            AttachmentUtil.storeAttachmentBackup(transferUrl, destination);
            LOG.info("Stored encrypted backup at " + destination);

            BackupImporter backupImporter = new BackupImporter(sqliteStorageBean, ephemeral, aci);
            backupImporter.setEquation(waveManager);
            backupImporter.setUpdates(updates);
            backupImporter.importBackup(destination);
            LOG.info("Backup imported, now restore messagepipes");
            // The rebuild is subject to the one-second guard in createMessagePipes and is not
            // awaited before the user refresh below.
            createMessagePipes();

            Optional<UserRecord> myUser = userService.getUserByServiceId(aci);
            LOG.info("My User = " + myUser);
            if (waveClient!=null) {
                myUser.ifPresent(user -> {
                    waveClient.updateUser(user);
                });
            }            
            LOG.info("Imported!!");
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }
    
    
    /**
     * The backup file is a 16-byte IV, AES ciphertext, then a 32-byte HMAC-SHA256. The trailing
     * MAC is read, the rest is copied to a temp file and checked with the key derived from the
     * ephemeral bytes and ACI; only on a match is it decrypted and gunzipped as a stream. Example:
     * in a 5032-byte file the MAC sits at bytes 5000 to 5031 and covers bytes 0 to 4999, IV
     * included.
     */
    public static InputStream getBackupInputStream(Path tmpPath, byte[] ephemeral, ServiceId.Aci aci) throws IOException, NoSuchAlgorithmException, java.security.InvalidKeyException, InvalidInputException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        File tmp = tmpPath.toFile();
        byte[] mac = new byte[32];
        try (RandomAccessFile raf = new RandomAccessFile(tmp, "r")) {
            // the last 32 bytes of the backup file hold the mac
            raf.seek(tmp.length() - 32);
            raf.read(mac);
        }

        File gzip = copyFileWithoutMac(tmp);

        BackupKey backupKey = new BackupKey(ephemeral);
        LOG.info("Created backup key " + backupKey);
        // The message backup key combines the backup key with the backup id derived from the ACI,
        // and supplies both the HMAC key and the AES key.
        MessageBackupKey mbk = new MessageBackupKey(backupKey, backupKey.deriveBackupId(aci));
        byte[] calcmac = getMacFromFile(gzip, mbk.getHmacKey());

        LOG.info("OLD: mac = " + Arrays.toString(mac));
        LOG.info("OLD: calcmac = " + Arrays.toString(calcmac));

        // A mismatch ends with IllegalArgumentException and nothing is decrypted.
        if (Arrays.equals(mac, calcmac)) {
            LOG.info("Mac is ok");
            InputStream cis = getCipherInputStream(gzip, mbk.getAesKey());
            GZIPInputStream gis = new GZIPInputStream(cis);
            System.err.println("GIS = " + gis);
            return gis;
        } else {
            LOG.info("Mac is not ok");
            throw new IllegalArgumentException("Backup in wrong format, mac doesn't match");
        }
    }

    /**
     * Copies all but the last 32 bytes in 4096-byte chunks, the last read capped at what is left.
     * Example: a 10032-byte file yields 10000 bytes in reads of 4096, 4096 and 1808. A file
     * shorter than 32 bytes gives a negative target and an empty copy.
     */
    static File copyFileWithoutMac(File orig) throws IOException {
        Path targetPath = Files.createTempFile("backup", ".nomac");
        File answer = targetPath.toFile();

        try (RandomAccessFile macFile = new RandomAccessFile(orig, "r");
                FileOutputStream newFile = new FileOutputStream(answer)) {
            long origSize = macFile.length();
            long targetSize = origSize - 32;

            macFile.seek(0);

            byte[] buffer = new byte[4096];
            int read;
            long left = targetSize;
            while (left > 0
                    && (read = macFile.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                newFile.write(buffer, 0, read);
                left -= read;
            }
        }

        return answer;
    }

    /**
     * Streams the whole file through HMAC-SHA256 with the given key and returns the 32-byte tag.
     */
    static byte[] getMacFromFile(File f, byte[] mackey) throws NoSuchAlgorithmException, IOException, java.security.InvalidKeyException {
        try ( FileInputStream fis = new FileInputStream(f)) {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mackey, "HmacSHA256"));

            byte[] buff = new byte[4096];
            int read;
            while ((read = fis.read(buff)) != -1) {
                mac.update(buff, 0, read);
            }
            return mac.doFinal();
        }
    }

    /**
     * Pairs a MAC key with an AES key.
     */
    public record BackupKeyMaterialType(byte[] macKey, byte[] aesKey) {

    }

    /**
     * Reads the first 16 bytes as the CBC IV and returns a decrypting stream over the rest of the
     * same file, so closing the returned stream closes the file. A short IV read is only logged.
     */
    public static InputStream getCipherInputStream(File encfile, byte[] aes) throws IOException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        FileInputStream is = new FileInputStream(encfile);
        byte[] iv = new byte[16];

        int read = is.read(iv);
        if (read < 16) {
            System.err.println("NOT ENOUGH IV");
        }
        LOG.info("IV = " + Arrays.toString(iv));
        Cipher cipher = createCipherFromKeyMaterial(aes, iv, true);
        return new CipherInputStream(is, cipher);
    }

    /**
     * AES in CBC mode with PKCS5 padding; the flag picks decrypt or encrypt mode. Any algorithm,
     * key or IV error becomes an IllegalArgumentException.
     */
    static Cipher createCipherFromKeyMaterial(byte[] aes, byte[] iv, boolean decrypt) throws NoSuchPaddingException, InvalidAlgorithmParameterException {
        try {
            SecretKeySpec spec = new SecretKeySpec(aes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            int mode = decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
            cipher.init(mode, spec, ivSpec);
            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | java.security.InvalidKeyException | InvalidAlgorithmParameterException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException("Wrong key material, couldn't create cipher", ex);
        }

    }

}
