/*
 * Serializes an EventMessage into the byte layout EventMessageDecoder reads. Scheme and value are
 * written as null-terminated strings, then durationMs and id as big-endian longs, then the message
 * bytes. Each instance keeps one output buffer and each encode call resets it, so calls on one
 * instance must not overlap.
 */
package media.emsg;

import androidx.media3.extractor.metadata.emsg.EventMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Encodes event messages into the EMSG box format.
 */
public final class EventMessageEncoder {

    /**
     * Starts at 512 bytes and grows as needed. It is kept between calls and cleared at the start
     * of each encode.
     */
    private final ByteArrayOutputStream byteArrayOutputStream;
    private final DataOutputStream dataOutputStream;

    public EventMessageEncoder() {
        byteArrayOutputStream = new ByteArrayOutputStream(512);
        dataOutputStream = new DataOutputStream(byteArrayOutputStream);
    }

    /** Serializes the given message into a byte array in the EMSG format. */
    public byte[] encode(EventMessage eventMessage) {
        // Without this reset, the output would also contain the bytes of earlier messages.
        byteArrayOutputStream.reset();
        try {
            writeNullTerminatedString(dataOutputStream, eventMessage.schemeIdUri);
            // A null value is written as an empty string, which is a lone terminator byte, so the
            // decoder's not-null check still passes.
            String value = eventMessage.value != null ? eventMessage.value : "";
            writeNullTerminatedString(dataOutputStream, value);
            dataOutputStream.writeLong(eventMessage.durationMs);
            dataOutputStream.writeLong(eventMessage.id);
            dataOutputStream.write(eventMessage.messageData);
            dataOutputStream.flush();
            // toByteArray returns a new array, so later calls that reuse the buffer leave earlier
            // results unchanged.
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            // Should never happen.
            throw new RuntimeException(e);
        }
    }

    /**
     * writeBytes keeps only the low eight bits of each char, so a string reads back unchanged only
     * if every character is at most U+00FF.
     */
    private static void writeNullTerminatedString(DataOutputStream dataOutputStream, String value)
            throws IOException {
        dataOutputStream.writeBytes(value);
        // Null terminator.
        dataOutputStream.writeByte(0);
    }
}
