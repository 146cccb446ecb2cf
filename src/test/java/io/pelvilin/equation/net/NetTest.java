/*
 * Sends three messages between two newly registered peers: a to b, b's reply, then a to b again,
 * each awaited at the recipient's Recorder for up to two minutes, so first contact in each
 * direction and a follow-up send are all covered.
 */
package io.pelvilin.equation.net;

import io.pelvilin.equation.TestPeers;
import io.pelvilin.equation.TestPeers.Peer;
import io.pelvilin.equation.model.Message;

import org.junit.jupiter.api.Test;

public class NetTest {

    @Test
    public void messagesGoBothWaysThroughPrekeyBundleThenSession() throws Exception {
        Peer a = TestPeers.register();
        Peer b = TestPeers.register();
        a.manager().sendMessage(b.keyAt(a), new Message("hi"));
        b.client().awaitMessage(m -> "hi".equals(m.body()));
        b.manager().sendMessage(a.keyAt(b), new Message("hello"));
        a.client().awaitMessage(m -> "hello".equals(m.body()));
        a.manager().sendMessage(b.keyAt(a), new Message("again"));
        b.client().awaitMessage(m -> "again".equals(m.body()));
    }
}
