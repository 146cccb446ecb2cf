/*
 * Decrypts group avatars. forGroup wraps a GroupSecretParams in a GroupOperations that holds a
 * ClientZkGroupCipher; decryptAvatar decrypts an encrypted blob, parses it as a GroupAttributeBlob
 * and returns its avatar bytes. The constructor does not keep its arguments.
 */
package io.pelvilin.equation.groups;

import java.io.IOException;

import org.signal.libsignal.zkgroup.VerificationFailedException;
import org.signal.libsignal.zkgroup.groups.ClientZkGroupCipher;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.storageservice.protos.groups.GroupAttributeBlob;

public class GroupsV2Operations {

    public GroupsV2Operations(ClientZkOperations clientZkOperations, int maxGroupSize) {
    }

    public GroupOperations forGroup(GroupSecretParams groupSecretParams) {
        return new GroupOperations(groupSecretParams);
    }

    public class GroupOperations {

        private final ClientZkGroupCipher cipher;

        GroupOperations(GroupSecretParams groupSecretParams) {
            this.cipher = new ClientZkGroupCipher(groupSecretParams);
        }

        /**
         * Verification failures are wrapped in IOException; a blob with no avatar set gives an
         * empty array.
         */
        public byte[] decryptAvatar(byte[] encrypted) throws IOException {
            try {
                return GroupAttributeBlob.parseFrom(cipher.decryptBlob(encrypted)).getAvatar().toByteArray();
            } catch (VerificationFailedException ex) {
                throw new IOException(ex);
            }
        }
    }
}
