// Stand-in for the Signal service library's result of sending to one address.
package org.whispersystems.signalservice.api.messages;

import org.whispersystems.signalservice.api.push.SignalServiceAddress;

public class SendMessageResult {

    /**
     * Empty in this stub; the library's IdentityFailure carries the recipient's new identity key.
     */
    public static class IdentityFailure {
    }

    private final SignalServiceAddress address;
    private final boolean success;
    private final boolean networkFailure;
    private final boolean unregisteredFailure;

    private SendMessageResult(SignalServiceAddress address, boolean success, boolean networkFailure, boolean unregisteredFailure) {
        this.address = address;
        this.success = success;
        this.networkFailure = networkFailure;
        this.unregisteredFailure = unregisteredFailure;
    }

    public static SendMessageResult success(SignalServiceAddress address) {
        return new SendMessageResult(address, true, false, false);
    }

    public static SendMessageResult networkFailure(SignalServiceAddress address) {
        return new SendMessageResult(address, false, true, false);
    }

    public static SendMessageResult unregisteredFailure(SignalServiceAddress address) {
        return new SendMessageResult(address, false, false, true);
    }

    public SignalServiceAddress getAddress() {
        return address;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isNetworkFailure() {
        return networkFailure;
    }

    public boolean isUnregisteredFailure() {
        return unregisteredFailure;
    }

    /**
     * Identity failures are not reported by this stand-in: always null.
     */
    public IdentityFailure getIdentityFailure() {
        return null;
    }

    @Override
    public String toString() {
        return "SendMessageResult[" + address + ", success=" + success + ", network=" + networkFailure + ", unregistered=" + unregisteredFailure + "]";
    }
}
