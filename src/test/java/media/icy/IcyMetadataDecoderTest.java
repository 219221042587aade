/*
 * Tests IcyMetadataDecoder on ICY metadata text made of key='value'; pairs. The cases expect the
 * StreamTitle and StreamUrl keys to be matched without regard to case and other keys to be
 * ignored. Bytes that are not valid UTF-8 are expected to be read as ISO-8859-1, and rawMetadata
 * keeps the input bytes. The decode helper fills a MetadataInputBuffer and takes its single entry
 * as IcyInfo.
 */
package media.icy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.media3.extractor.metadata.MetadataInputBuffer;
import androidx.media3.extractor.metadata.icy.IcyInfo;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IcyMetadataDecoderTest {

    private static IcyInfo decode(byte[] bytes) {
        MetadataInputBuffer buffer = new MetadataInputBuffer();
        buffer.ensureSpaceForWrite(bytes.length);
        buffer.data.put(bytes);
        buffer.flip();
        return (IcyInfo) new IcyMetadataDecoder().decode(buffer).get(0);
    }

    @Test
    public void titleAndUrlAreReadInAnyCase() {
        // The en dash takes three bytes in UTF-8, so the title checks that the text is decoded as
        // UTF-8 and not byte by byte.
        byte[] bytes = "streamtitle='Song \u2013 A';STREAMURL='http://example.org/a';Other='x';"
                .getBytes(StandardCharsets.UTF_8);

        IcyInfo info = decode(bytes);

        assertEquals("Song \u2013 A", info.title);
        assertEquals("http://example.org/a", info.url);
        assertArrayEquals(bytes, info.rawMetadata);
    }

    @Test
    public void bytesThatAreNotUtf8AreReadAsLatin1() {
        // In ISO-8859-1 é is the single byte 0xE9, and followed by a quote it is not valid UTF-8,
        // which forces the fallback.
        byte[] bytes = "StreamTitle='Caf\u00e9';".getBytes(StandardCharsets.ISO_8859_1);

        IcyInfo info = decode(bytes);

        assertEquals("Caf\u00e9", info.title);
        assertNull(info.url);
    }

    @Test
    public void textWithNoPairGivesNoTitleOrUrl() {
        // Even with no pair at all, decoding is expected to give one IcyInfo that holds the raw
        // bytes.
        byte[] bytes = "no pairs here".getBytes(StandardCharsets.UTF_8);

        IcyInfo info = decode(bytes);

        assertNull(info.title);
        assertNull(info.url);
        assertArrayEquals(bytes, info.rawMetadata);
    }
}
