/*
 * Keeps one in-memory current call plus the call_record table. An incoming offer stores a RINGING
 * or MISSED row and may become current; answer, busy and hangup messages move an existing row on.
 * Local calls go prepare, then startOutgoingCall, which stores the row and sends the offer.
 * accept, ignore and hangup send a message and then update the row. Sync events from linked
 * devices insert, update or delete rows. setState changes only RINGING or ACCEPTED rows, so a
 * final state stays once set. All SQL goes through run().
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.call.CallRecord;
import io.pelvilin.equation.call.CallRecord.Direction;
import io.pelvilin.equation.call.CallRecord.State;
import io.pelvilin.equation.call.CallRecord.Type;
import io.pelvilin.equation.model.Call;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.signal.util.UuidUtil;
import io.pelvilin.equation.user.UserRecord;

import java.io.IOException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.internal.SignalServiceProtos;
import org.whispersystems.signalservice.internal.SignalServiceProtos.CallMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.CallEvent;

/**
 * Call signaling over Signal call messages (offer, answer, busy, hangup), every call kept as a row of
 * table call_record. The media engine is the device's: the opaque fields carry stand-in bytes.
 */
public class WaveCallManager {

    private static final Logger LOG = Logger.getLogger(WaveCallManager.class.getName());
    /**
     * The trailing space lets WHERE or ORDER BY be appended; the column order matches how run()
     * builds a CallRecord.
     */
    private static final String SELECT = "SELECT call_id, peer, direction, type, state, start_time, end_time FROM call_record ";

    private final EquationManager equation;
    private final SecureRandom random = new SecureRandom();
    /**
     * Read only when prepare creates a new call; changing it does not alter the current call.
     */
    private volatile boolean video;
    private volatile Call current;

    public WaveCallManager(EquationManager equation) {
        this.equation = equation;
        // end_time 0 marks a call that has not ended.
        run("CREATE TABLE IF NOT EXISTS call_record (call_id INTEGER PRIMARY KEY, peer TEXT NOT NULL, direction TEXT NOT NULL, "
                + "type TEXT NOT NULL, state TEXT NOT NULL, start_time INTEGER NOT NULL, end_time INTEGER NOT NULL)");
    }

    public void processCallMessage(SignalServiceProtos.Content content, UserRecord sender, int sourceDeviceId, long envelopeTimestamp) {
        CallMessage message = content.getCallMessage();
        if (message.hasOffer()) {
            CallMessage.Offer offer = message.getOffer();
            boolean isVideo = offer.getType() == CallMessage.Offer.Type.OFFER_VIDEO_CALL;
            // An offer whose envelope is, for example, 90 seconds old is stored as MISSED and
            // never becomes current.
            boolean tooOld = System.currentTimeMillis() - envelopeTimestamp > 60000;
            LOG.info("Call offer " + offer.getId() + " from " + sender.aci() + (tooOld ? ", too old: missed" : ""));
            // INSERT OR REPLACE means a repeated offer with the same id overwrites the row,
            // including its state.
            store(offer.getId(), sender.recipient().key(), Direction.INCOMING, isVideo ? Type.VIDEO : Type.AUDIO,
                    tooOld ? State.MISSED : State.RINGING, envelopeTimestamp);
            if (!tooOld) {
                // Becomes the current incoming one-to-one call and replaces any call that was
                // current before.
                current = new Call(offer.getId(), sender.recipient().key(), false, isVideo, false);
            }
            return;
        }
        // Message kinds other than these three give -1 and are dropped.
        long id = message.hasAnswer() ? message.getAnswer().getId() : message.hasBusy() ? message.getBusy().getId()
                : message.hasHangup() ? message.getHangup().getId() : -1;
        CallRecord call = id < 0 ? null : find(id);
        // a member's busy or hangup does not end our group call
        if (call == null || (call.type() == Type.GROUP && !message.hasAnswer())) {
            return;
        }
        LOG.info("Call message for " + id + " from " + sender.aci() + " in state " + call.state());
        State next;
        if (message.hasAnswer()) {
            // An answer moves only our own outgoing call to ACCEPTED; on an incoming call the
            // state is passed back unchanged.
            next = call.direction() == Direction.OUTGOING ? State.ACCEPTED : call.state();
        } else if (message.hasBusy()) {
            next = State.BUSY;
        } else {
            next = switch (message.getHangup().getType()) {
                case HANGUP_DECLINED -> State.DECLINED;
                case HANGUP_BUSY -> State.BUSY;
                // A normal hangup while an incoming call still rings counts as MISSED; in every
                // other state it gives ENDED.
                default -> call.state() == State.RINGING && call.direction() == Direction.INCOMING ? State.MISSED : State.ENDED;
            };
        }
        setState(id, next);
    }

    public void processCallEvent(SignalServiceProtos.SyncMessage.CallEvent event) {
        LOG.info("Call event " + event.getEvent() + " for call " + event.getId());
        // Deletes by id whether or not the row exists.
        if (event.getEvent() == CallEvent.Event.DELETE) {
            run("DELETE FROM call_record WHERE call_id = ?", event.getId());
            return;
        }
        State state = switch (event.getEvent()) {
            case ACCEPTED -> State.ACCEPTED;
            case NOT_ACCEPTED -> State.DECLINED;
            // Other events map to null: a known call keeps its state, and a new row is stored as
            // ENDED.
            default -> null;
        };
        if (find(event.getId()) != null) {
            if (state != null) {
                setState(event.getId(), state);
            }
            return;
        }
        RecipientKey peer = peer(event.getConversationId());
        // An event whose conversation maps to no recipient is dropped.
        if (peer != null) {
            Type type = switch (event.getType()) {
                case VIDEO_CALL -> Type.VIDEO;
                case GROUP_CALL, AD_HOC_CALL -> Type.GROUP;
                default -> Type.AUDIO;
            };
            store(event.getId(), peer, event.getDirection() == CallEvent.Direction.OUTGOING ? Direction.OUTGOING : Direction.INCOMING,
                    type, state == null ? State.ENDED : state, event.getTimestamp());
        }
    }

    /** Call links are rooms that this library does not host or join, so an update is only logged. */
    public void processCallLinkUpdate(SignalServiceProtos.SyncMessage.CallLinkUpdate update) {
        LOG.info("Ignoring call link update " + update.getType());
    }

    /** Clears the log (of one conversation) up to the event's timestamp; records have no read state. */
    public void processCallLogEvent(SignalServiceProtos.SyncMessage.CallLogEvent event) {
        LOG.info("Call log event " + event.getType());
        switch (event.getType()) {
            // Deletes every row, across all peers, that started at or before the event's
            // timestamp.
            case CLEAR -> run("DELETE FROM call_record WHERE start_time <= ?", event.getTimestamp());
            case CLEAR_IN_CONVERSATION -> {
                RecipientKey peer = peer(event.getConversationId());
                if (peer != null) {
                    run("DELETE FROM call_record WHERE start_time <= ? AND peer = ?", event.getTimestamp(), peer.serialize());
                }
            }
            // Other log event types change nothing.
            default -> {
            }
        }
    }

    public List<CallRecord> getAllCalls() {
        // Oldest call first.
        return run(SELECT + "ORDER BY start_time");
    }

    public void enableVideoCall(boolean videoOn) {
        video = videoOn;
    }

    /** With offer false this is the answering side: the ringing call from that recipient is returned. */
    public Call prepareOutgoingCall(RecipientKey recipientKey, boolean offer) {
        return prepare(recipientKey, offer, false);
    }

    public Call prepareOutgoingGroupCall(RecipientKey recipientKey, boolean offer) {
        return prepare(recipientKey, offer, true);
    }

    public void startOutgoingCall() {
        Call call = current;
        // A call must first come from prepareOutgoingCall or prepareOutgoingGroupCall in its
        // creating path, so that outgoing is set.
        if (call == null || !call.outgoing()) {
            throw new IllegalStateException("No outgoing call prepared");
        }
        // The group flag wins over video when choosing the stored type.
        store(call.callId(), call.peer(), Direction.OUTGOING, call.group() ? Type.GROUP : call.video() ? Type.VIDEO : Type.AUDIO,
                State.RINGING, System.currentTimeMillis());
        // The row is stored before sending; if a one-to-one send throws, the row stays RINGING.
        send(call, CallMessage.newBuilder().setOffer(CallMessage.Offer.newBuilder().setId(call.callId()).setOpaque(opaque())
                .setType(call.video() ? CallMessage.Offer.Type.OFFER_VIDEO_CALL : CallMessage.Offer.Type.OFFER_AUDIO_CALL)));
    }

    public void startOutgoingGroupCall() {
        // The group flag set by prepareOutgoingGroupCall routes the offer to the group in send().
        startOutgoingCall();
    }

    public void acceptCall() {
        Call call = current;
        if (call != null && !call.outgoing()) {
            // The state changes only after the answer is sent; an exception from a one-to-one send
            // leaves the row as it was.
            send(call, CallMessage.newBuilder().setAnswer(CallMessage.Answer.newBuilder().setId(call.callId()).setOpaque(opaque())));
            setState(call.callId(), State.ACCEPTED);
        }
    }

    public void hangupCall(Call call) {
        sendCallHangupMessage(call);
    }

    public void ignoreCall() {
        Call call = current;
        if (call != null && !call.outgoing()) {
            // The peer's processCallMessage turns HANGUP_DECLINED into DECLINED for its own row.
            send(call, hangup(call, CallMessage.Hangup.Type.HANGUP_DECLINED));
            setState(call.callId(), State.DECLINED);
        }
    }

    public void sendCallHangupMessage(Call call) {
        send(call, hangup(call, CallMessage.Hangup.Type.HANGUP_NORMAL));
        // The call need not be current; current is cleared only when its id matches.
        setState(call.callId(), State.ENDED);
    }

    private Call prepare(RecipientKey recipientKey, boolean offer, boolean group) {
        Call call = current;
        // Only an answering request for the same peer's incoming call reuses it; any other request
        // replaces current with a new outgoing call.
        if (!offer && call != null && !call.outgoing() && call.peer().equals(recipientKey)) {
            return call;
        }
        // Ids run from 1 to Long.MAX_VALUE - 1, never 0 or negative, so they cannot clash with the
        // -1 used in processCallMessage.
        current = new Call(random.nextLong(1, Long.MAX_VALUE), recipientKey, group, video, true);
        return current;
    }

    private static CallMessage.Builder hangup(Call call, CallMessage.Hangup.Type type) {
        return CallMessage.newBuilder().setHangup(CallMessage.Hangup.newBuilder().setId(call.callId()).setType(type));
    }

    /** Stand-in for the media engine's session description. */
    private ByteString opaque() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return ByteString.copyFrom(bytes);
    }

    private void send(Call call, CallMessage.Builder message) {
        SignalBridge bridge = equation.getSignalBridge();
        // An exception from a one-to-one send reaches the caller, while a group send's IOException
        // is only logged.
        if (!call.group()) {
            bridge.sendCallMessage(equation.getUserService().getUserByRecipientKey(call.peer()), message.build());
            return;
        }
        try {
            bridge.sendGroupCallMessage(equation.getGroupRecordByRecipientKey(call.peer()), message.build());
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Could not send group call message", ex);
        }
    }

    /** The recipient of a conversation id: 16 ACI bytes for a user, else a known group's identifier. */
    private RecipientKey peer(ByteString conversationId) {
        // 16 bytes is the length of a UUID, read as an ACI; the user is created if unknown.
        if (conversationId.size() == 16) {
            ServiceId.Aci aci = new ServiceId.Aci(UuidUtil.fromByteString(conversationId));
            return equation.getUserService().getOrCreateUserByServiceId(aci).recipient().key();
        }
        GroupRecord group = equation.getGroupByGroupIdentifier(conversationId.toByteArray());
        return group == null ? null : group.recipient().key();
    }

    private void store(long callId, RecipientKey peer, Direction direction, Type type, State state, long start) {
        // New rows always start with end_time 0.
        run("INSERT OR REPLACE INTO call_record VALUES (?, ?, ?, ?, ?, ?, 0)", callId, peer.serialize(), direction.name(),
                type.name(), state.name(), start);
    }

    /** Moves a ringing or running call on; a state past those ends it. */
    private void setState(long callId, State state) {
        // Every state except RINGING and ACCEPTED ends the call: DECLINED, for example, stores the
        // current time as end_time.
        boolean ends = state != State.RINGING && state != State.ACCEPTED;
        // The state guard leaves rows already in a final state alone, so a late hangup cannot turn
        // DECLINED into ENDED.
        run("UPDATE call_record SET state = ?, end_time = ? WHERE call_id = ? AND state IN ('RINGING', 'ACCEPTED')",
                state.name(), ends ? System.currentTimeMillis() : 0L, callId);
        Call call = current;
        // Current is cleared even when the guard matched no row.
        if (ends && call != null && call.callId() == callId) {
            current = null;
        }
    }

    private CallRecord find(long callId) {
        List<CallRecord> calls = run(SELECT + "WHERE call_id = ?", callId);
        // call_id is the primary key, so there is at most one row.
        return calls.isEmpty() ? null : calls.get(0);
    }

    /** Runs one statement with its parameters; returns the rows of a query. */
    private List<CallRecord> run(String sql, Object... args) {
        List<CallRecord> calls = new ArrayList<>();
        try {
            Connection connection = equation.getSqliteStorageBean().getConnection();
            // Statements are serialized on the shared connection object against other code that
            // locks the same object.
            synchronized (connection) {
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    for (int i = 0; i < args.length; i++) {
                        // JDBC parameter indexes start at 1.
                        ps.setObject(i + 1, args[i]);
                    }
                    // execute() returns true only for a query, so updates give an empty list.
                    if (ps.execute()) {
                        try (ResultSet rs = ps.getResultSet()) {
                            while (rs.next()) {
                                // The peer column is parsed back as a UUID string, so
                                // RecipientKey.serialize() must produce that form.
                                calls.add(new CallRecord(rs.getLong(1), new RecipientKey(UUID.fromString(rs.getString(2))),
                                        Direction.valueOf(rs.getString(3)), Type.valueOf(rs.getString(4)),
                                        State.valueOf(rs.getString(5)), rs.getLong(6), rs.getLong(7)));
                            }
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            // SQL failures become unchecked exceptions carrying the statement text.
            throw new IllegalStateException("Call records: " + sql, ex);
        }
        return calls;
    }
}
