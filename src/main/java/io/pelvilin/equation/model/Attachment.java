package io.pelvilin.equation.model;

import java.nio.file.Path;

/**
 * A local attachment file: one to send, or where an incoming one is stored.
 */
public class Attachment {

    public enum LocalDownloadStatus {
        NONE, DOWNLOADED, FAILED
    }

    private final Path path;
    private final String contentType;

    /**
     * Neither argument is checked; a null path or type is kept as given.
     */
    public Attachment(Path path, String contentType) {
        this.path = path;
        this.contentType = contentType;
    }

    public Path getPath() {
        return path;
    }

    public String getContentType() {
        return contentType;
    }
}
