package io.pelvilin.equation.provision;

import org.whispersystems.signalservice.internal.ProvisioningProtos;

/**
 * Implemented by the app that links this device to an existing account.
 */
public interface ProvisioningClient {

    /** The link (provisioning address and public key) that the primary device scans. */
    void gotProvisioningUrl(String url);

    /** The decrypted message from the primary; hand it to EquationAPI.createAccount. */
    void gotProvisionMessage(ProvisioningProtos.ProvisionMessage message);
}
