/*
 * Decodes an emsg payload into a one-entry Metadata. The payload holds two null-terminated
 * strings, then two 64-bit big-endian longs, then message bytes up to the limit, which is the
 * layout EventMessageEncoder writes.
 */
package media.emsg;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Assertions;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.emsg.EventMessage;

import java.nio.ByteBuffer;
import java.util.Arrays;

import androidx.media3.extractor.metadata.MetadataInputBuffer;
import androidx.media3.extractor.metadata.SimpleMetadataDecoder;

/**
 * Decodes Event Message (emsg) box.
 */
public final class EventMessageDecoder extends SimpleMetadataDecoder {

    @Override
    protected Metadata decode(MetadataInputBuffer inputBuffer, ByteBuffer buffer) {
        // Parsing starts at index 0 of the backing array and stops at the buffer's limit. The
        // buffer's position is not used, and the buffer must expose an array.
        ParsableByteArray emsgData = new ParsableByteArray(buffer.array(), buffer.limit());
        return new Metadata(parseEventMessage(emsgData));
    }

    public EventMessage parseEventMessage(ParsableByteArray emsgData) {
        // readNullTerminatedString returns null once no bytes remain, so a truncated payload fails
        // here with an exception.
        String schemeIdUri = Assertions.checkNotNull(emsgData.readNullTerminatedString());
        String value = Assertions.checkNotNull(emsgData.readNullTerminatedString());
        long timescale = emsgData.readLong();
        long presentationTimeUs = emsgData.readLong();
        // Copies the rest of the payload. For example, strings "a\0b\0" (4 bytes) plus two longs
        // (16 bytes) leave position 20, so a limit of 25 gives 5 message bytes.
        byte[] messageData = Arrays.copyOfRange(emsgData.getData(), emsgData.getPosition(), emsgData.limit());
        return new EventMessage(schemeIdUri, value, timescale, presentationTimeUs, messageData);
    }
}
