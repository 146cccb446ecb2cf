// Stand-in for the Signal service library's address: a service id and an optional phone number.
package org.whispersystems.signalservice.api.push;

import java.util.Optional;
import java.util.UUID;

import org.signal.libsignal.protocol.ServiceId;

public class SignalServiceAddress {

    private final ServiceId serviceId;
    private final String e164;

    public SignalServiceAddress(ServiceId serviceId) {
        this(serviceId, null);
    }

    /**
     * Accepts a null service id, unlike the library, which rejects it; getUuid then throws.
     */
    public SignalServiceAddress(ServiceId serviceId, String e164) {
        this.serviceId = serviceId;
        this.e164 = e164;
    }

    public ServiceId getServiceId() {
        return serviceId;
    }

    public Optional<UUID> getUuid() {
        return Optional.of(serviceId.getRawUUID());
    }

    public Optional<String> getNumber() {
        return Optional.ofNullable(e164);
    }

    @Override
    public String toString() {
        return serviceId.toServiceIdString();
    }
}
