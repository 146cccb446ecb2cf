/*
 * Maps a recipient to its avatar file in the avatars folder under the storage root.
 */
package io.pelvilin.equation.util;

import io.pelvilin.clientdata.recipient.RecipientKey;

import java.io.File;
import java.nio.file.Path;

public class AvatarHelper {

    private final Path avatarDir;

    public AvatarHelper(Path storageRoot) {
        this.avatarDir = storageRoot.resolve("avatars");
    }

    public File getAvatarFile(RecipientKey recipientKey) {
        // The file name is the recipient key's serialized form; the path is built whether or not
        // the file exists.
        return avatarDir.resolve(recipientKey.serialize()).toFile();
    }
}
