// Stand-in for the Signal service library's credentials of this device.
package org.whispersystems.signalservice.api.util;

import org.signal.libsignal.protocol.ServiceId;

public interface CredentialsProvider {

    ServiceId.Aci getAci();

    String getE164();

    int getDeviceId();

    String getPassword();
}
