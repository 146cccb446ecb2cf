// Stand-in for the Signal service library's root data store: hands out the ACI protocol store.
package org.whispersystems.signalservice.api;

import org.signal.libsignal.protocol.state.SignalProtocolStore;

public interface SignalServiceDataStore {

    SignalProtocolStore aci();
}
