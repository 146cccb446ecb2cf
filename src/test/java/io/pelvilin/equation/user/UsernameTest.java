/*
 * Runs the username flow between two peers registered through TestPeers. Peer a reserves and
 * confirms a name based on "alice" and finds itself by it, while peer b can neither confirm that
 * reservation nor find the name. A username link passed back to updateUsernameLink keeps its
 * entropy.
 */
package io.pelvilin.equation.user;

import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.equation.TestPeers;
import io.pelvilin.equation.TestPeers.Peer;

import org.junit.jupiter.api.Test;
import org.signal.libsignal.usernames.Username;

import static org.junit.jupiter.api.Assertions.*;

class UsernameTest {

    @Test
    void reservedConfirmedFoundAndLinkedButNotTakenTwice() throws Exception {
        Peer a = TestPeers.register();
        Peer b = TestPeers.register();
        Username name = a.manager().reserveUsername("alice");
        // The reserved name is the nickname followed by a dot and a suffix.
        assertTrue(name.getUsername().startsWith("alice."));
        assertTrue(a.manager().confirmReservation(name));
        assertEquals(name.getUsername(), a.user().username());
        assertEquals(a.user().key(), a.manager().searchByUsername(name.getUsername()).key());
        assertFalse(b.manager().confirmReservation(name));
        assertNull(b.manager().searchByUsername(name.getUsername()));

        a.manager().updateUsernameLink(null);
        UsernameLink link = a.manager().getSqliteStorageBean().account().getUsernameLink();
        a.manager().updateUsernameLink(link);
        UsernameLink next = a.manager().getSqliteStorageBean().account().getUsernameLink();
        assertArrayEquals(link.entropy(), next.entropy());
    }
}
