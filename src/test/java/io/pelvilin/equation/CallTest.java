/*
 * Drives one-to-one calls between two registered peers through their managers and checks the call
 * records each side stores. The caller prepares and starts a call. The test then polls the other
 * side's record list until the expected state appears, so each action waits for asynchronous
 * delivery before the next one. The peers are shared by all tests, so records from earlier calls
 * stay in the lists being searched, and matching is always by call id. Call-event and call-log
 * sync messages go straight into processSyncMessage, with no network round trip.
 */
package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;

import io.pelvilin.equation.TestPeers.Peer;
import io.pelvilin.equation.call.CallRecord;
import io.pelvilin.equation.call.CallRecord.Direction;
import io.pelvilin.equation.call.CallRecord.State;
import io.pelvilin.equation.call.CallRecord.Type;
import io.pelvilin.equation.model.Call;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.whispersystems.signalservice.internal.SignalServiceProtos.CallMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.CallEvent;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.CallLogEvent;

class CallTest {

    /**
     * Created once for the class and reused by every test, so call histories build up from one
     * test to the next.
     */
    private static Peer alice;
    private static Peer bob;

    @BeforeAll
    static void peers() throws Exception {
        alice = TestPeers.register();
        bob = TestPeers.register();
    }

    /** Polls the peer's call records until the call is in that state. */
    private static CallRecord await(Peer peer, long callId, State state) throws InterruptedException {
        // Deadline two minutes from now; the loop re-reads the whole list every 200 ms until it
        // finds a match or passes the deadline.
        long end = System.currentTimeMillis() + 120_000;
        while (true) {
            List<CallRecord> calls = peer.manager().getAllCalls();
            for (CallRecord call : calls) {
                // Both id and state must match, so an earlier state of the same call (RINGING
                // while waiting for ACCEPTED) is skipped and polling goes on.
                if (call.callId() == callId && call.state() == state) {
                    return call;
                }
            }
            if (System.currentTimeMillis() > end) {
                // The message includes the last list read, to show which states were actually
                // reached.
                throw new AssertionError("No call " + callId + " in state " + state + ": " + calls);
            }
            Thread.sleep(200);
        }
    }

    private static Call call(Peer from, Peer to) {
        // The callee is addressed by the key the caller holds for it. Preparing comes before
        // starting, and the returned Call gives the id both sides use later.
        Call call = from.manager().prepareOutgoingCall(to.keyAt(from), true);
        from.manager().startOutgoingCall();
        return call;
    }

    @Test
    void audioCallOfferedAcceptedAndHungUp() throws Exception {
        Call call = call(alice, bob);
        // Bob's record names Alice by the key Bob holds for her, not by Alice's own key.
        CallRecord ringing = await(bob, call.callId(), State.RINGING);
        assertEquals(alice.keyAt(bob), ringing.peer());
        assertEquals(Direction.INCOMING, ringing.direction());
        assertEquals(Type.AUDIO, ringing.type());
        // acceptCall takes no call id; it runs only after the RINGING wait, so Bob has a ringing
        // call to accept.
        bob.manager().acceptCall();
        await(alice, call.callId(), State.ACCEPTED);
        alice.manager().hangupCall(call);
        // Hanging up an accepted call must stamp a non-zero end time on the callee's record.
        assertTrue(await(bob, call.callId(), State.ENDED).endTime() > 0);
        CallRecord mine = await(alice, call.callId(), State.ENDED);
        assertEquals(bob.keyAt(alice), mine.peer());
        assertEquals(Direction.OUTGOING, mine.direction());
    }

    @Test
    void ignoredMissedAndTooOldCalls() throws Exception {
        // Video is on only for this one call and is switched off again at once, so later calls on
        // the shared peers stay audio.
        alice.manager().enableVideoCall(true);
        Call ignored = call(alice, bob);
        alice.manager().enableVideoCall(false);
        assertEquals(Type.VIDEO, await(bob, ignored.callId(), State.RINGING).type());
        bob.manager().ignoreCall();
        // Ignoring shows up as DECLINED on both sides, the caller's as well as the callee's.
        await(alice, ignored.callId(), State.DECLINED);
        await(bob, ignored.callId(), State.DECLINED);

        // hung up before it was answered: missed on the callee's side
        Call missed = call(alice, bob);
        await(bob, missed.callId(), State.RINGING);
        alice.manager().hangupCall(missed);
        await(bob, missed.callId(), State.MISSED);

        // an offer older than a minute is stored as missed and does not ring
        Content old = Content.newBuilder().setCallMessage(CallMessage.newBuilder()
                .setOffer(CallMessage.Offer.newBuilder().setId(77))).build();
        // The offer is stamped 61 seconds in the past, one second beyond the cutoff in the comment
        // above.
        bob.manager().processCallMessage(old, bob.manager().getUserByRecipientKey(alice.keyAt(bob)), 1,
                System.currentTimeMillis() - 61_000);
        // Accepting right after does not turn the stale offer into an accepted call; id 77 still
        // ends as MISSED.
        bob.manager().acceptCall();
        await(bob, 77, State.MISSED);
    }

    @Test
    void syncedCallEventsAndLogClear() throws Exception {
        EquationManager manager = alice.manager();
        Call call = call(alice, bob);
        await(alice, call.callId(), State.RINGING);
        // Serves as the clear cut-off and as the base for the synced event, which is stamped 1000
        // ms later.
        long clearUpTo = System.currentTimeMillis();
        // The conversation id is Bob's ACI in service-id binary form, so Alice's manager can map
        // the event to her key for Bob.
        ByteString bobAci = ByteString.copyFrom(bob.user().aci().toServiceIdBinary());
        SyncMessage later = SyncMessage.newBuilder().setCallEvent(CallEvent.newBuilder().setId(42).setConversationId(bobAci)
                .setTimestamp(clearUpTo + 1000).setType(CallEvent.Type.VIDEO_CALL).setDirection(CallEvent.Direction.INCOMING)
                .setEvent(CallEvent.Event.ACCEPTED)).build();
        SyncMessage clear = SyncMessage.newBuilder().setCallLogEvent(CallLogEvent.newBuilder()
                .setType(CallLogEvent.Type.CLEAR).setTimestamp(clearUpTo)).build();
        Envelope envelope = Envelope.newBuilder().setTimestamp(clearUpTo).build();
        manager.processSyncMessage(envelope, later, alice.user(), alice.user().recipient());
        // Order matters: the later event is stored first. The clear then removes the ringing call,
        // which began before clearUpTo, and keeps the event stamped 1000 ms after it, so exactly
        // one record remains.
        manager.processSyncMessage(envelope, clear, alice.user(), alice.user().recipient());
        List<CallRecord> calls = manager.getAllCalls();
        assertEquals(1, calls.size(), calls.toString());
        // The end time is 0 because the synced ACCEPTED event carries no end.
        assertEquals(new CallRecord(42, bob.keyAt(alice), Direction.INCOMING, Type.VIDEO, State.ACCEPTED, clearUpTo + 1000, 0),
                calls.get(0));

        // A delete needs only the id; no type, direction or timestamp is set.
        SyncMessage delete = SyncMessage.newBuilder().setCallEvent(CallEvent.newBuilder().setId(42)
                .setEvent(CallEvent.Event.DELETE)).build();
        manager.processSyncMessage(envelope, delete, alice.user(), alice.user().recipient());
        assertTrue(manager.getAllCalls().isEmpty());
    }
}
