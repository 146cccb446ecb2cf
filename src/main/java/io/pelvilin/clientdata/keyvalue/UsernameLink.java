package io.pelvilin.clientdata.keyvalue;

import java.util.UUID;

/**
 * A username link: the server's handle of the encrypted username and the entropy that encrypts it.
 */
public record UsernameLink(UUID serverId, byte[] entropy) {
}
