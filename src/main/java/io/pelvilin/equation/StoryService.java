/*
 * Looks up the attachment records tied to a story message and deletes the file behind each one. A
 * failure to delete is logged and the loop moves on to the next file. Only files on disk are
 * touched.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.message.MessageDbRecord;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stories: removes the local contents of a deleted story.
 */
public class StoryService {

    private static final Logger LOG = Logger.getLogger(StoryService.class.getName());

    private final EquationManager equation;

    public StoryService(EquationManager equation) {
        this.equation = equation;
    }

    public void deleteStoryContents(MessageDbRecord record) {
        for (AttachmentRecord attachment : equation.getSqliteStorageBean().getAttachmentData().findByMessageKey(record.key())) {
            try {
                // Attachments without a path have no local file and are skipped.
                if (attachment.path() != null) {
                    // A file that is already gone is not an error.
                    Files.deleteIfExists(Path.of(attachment.path()));
                }
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Could not delete " + attachment.path(), ex);
            }
        }
    }
}
