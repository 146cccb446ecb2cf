// Stand-in for the Signal service library's envelope metadata: who sent a decrypted envelope.
package org.whispersystems.signalservice.api.crypto;

import org.signal.libsignal.protocol.ServiceId;

public class EnvelopeMetadata {

    private final ServiceId sourceServiceId;
    private final String sourceE164;
    private final int sourceDeviceId;

    public EnvelopeMetadata(ServiceId sourceServiceId, String sourceE164, int sourceDeviceId) {
        this.sourceServiceId = sourceServiceId;
        this.sourceE164 = sourceE164;
        this.sourceDeviceId = sourceDeviceId;
    }

    public ServiceId getSourceServiceId() {
        return sourceServiceId;
    }

    public String getSourceE164() {
        return sourceE164;
    }

    public int getSourceDeviceId() {
        return sourceDeviceId;
    }

    @Override
    public String toString() {
        return sourceServiceId + "." + sourceDeviceId;
    }
}
