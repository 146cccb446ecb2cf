/*
 * Turns protobuf bytes into a UUID.
 */
package io.pelvilin.equation.signal.util;

import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;
import java.util.UUID;

public class UuidUtil {

    /** The UUID of 16 big-endian bytes. */
    public static UUID fromByteString(ByteString bytes) {
        ByteBuffer buffer = bytes.asReadOnlyByteBuffer();
        // The first eight bytes give the most significant half and the next eight the least; fewer
        // than 16 bytes throws BufferUnderflowException.
        return new UUID(buffer.getLong(), buffer.getLong());
    }
}
