package media.emsg;

import parsing.ByteReader;
import parsing.Checks;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.emsg.EventMessage;

import java.nio.ByteBuffer;
import java.util.Arrays;

import metadata.InputBuffer;
import metadata.MetadataDecoder;

/**
 * Decodes Event Message (emsg) box.
 */
public final class EventMessageDecoder extends MetadataDecoder {

    @Override
    protected Metadata decode(InputBuffer inputBuffer, ByteBuffer buffer) {
        ByteReader emsgData = new ByteReader(buffer.array(), buffer.limit());
        return new Metadata(parseEventMessage(emsgData));
    }

    /**
     * Reads two null-terminated strings and then two longs. Every byte left up to the limit
     * becomes the message data.
     */
    public EventMessage parseEventMessage(ByteReader emsgData) {
        String schemeIdUri = Checks.requireNonNull(emsgData.readNullTerminatedString());
        String value = Checks.requireNonNull(emsgData.readNullTerminatedString());
        long timescale = emsgData.readLong();
        long presentationTimeUs = emsgData.readLong();
        // This copies from the current position to the limit, so a box with no trailing bytes
        // yields a zero-length array.
        byte[] messageData = Arrays.copyOfRange(emsgData.getData(), emsgData.getPosition(), emsgData.getLimit());
        return new EventMessage(schemeIdUri, value, timescale, presentationTimeUs, messageData);
    }
}
