/*
 * Tests EventMessageDecoder on emsg payloads, first by a round trip through EventMessageEncoder
 * and then on a payload built byte by byte. The decode helper copies the bytes into a
 * MetadataInputBuffer and flips it. Flipping sets the limit to the bytes written and rewinds to
 * zero, so the decoder sees exactly the payload.
 */
package media.emsg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.MetadataInputBuffer;
import androidx.media3.extractor.metadata.emsg.EventMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventMessageDecoderTest {

    private static Metadata decode(byte[] bytes) {
        MetadataInputBuffer buffer = new MetadataInputBuffer();
        // data may be unset or too small until this call makes room for the payload, so it must
        // come before put.
        buffer.ensureSpaceForWrite(bytes.length);
        buffer.data.put(bytes);
        buffer.flip();
        return new EventMessageDecoder().decode(buffer);
    }

    @Test
    public void encodeThenDecodeGivesTheSameMessage() {
        // Scheme, value, a duration of 3000 ms, id 42 and three bytes of message data.
        EventMessage message = new EventMessage("urn:scheme", "v1", 3000, 42, new byte[] {1, 2, 3});

        Metadata metadata = decode(new EventMessageEncoder().encode(message));

        assertEquals(1, metadata.length());
        // EventMessage equality compares scheme, value, duration, id and the data bytes, so this
        // checks that nothing is lost on the way.
        assertEquals(message, metadata.get(0));
    }

    @Test
    public void handMadePayloadDecodes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: scheme and value as zero-terminated strings, then duration and id as big-endian
        // 64-bit numbers, then all remaining bytes as message data.
        out.writeBytes("urn:id3\0");
        // A lone terminator: the empty value, read back as "".
        out.writeBytes("\0");
        out.writeLong(1500);
        out.writeLong(7);
        out.write(new byte[] {9, 8});

        EventMessage message = (EventMessage) decode(bytes.toByteArray()).get(0);

        assertEquals("urn:id3", message.schemeIdUri);
        assertEquals("", message.value);
        assertEquals(1500, message.durationMs);
        assertEquals(7, message.id);
        assertArrayEquals(new byte[] {9, 8}, message.messageData);
    }
}
