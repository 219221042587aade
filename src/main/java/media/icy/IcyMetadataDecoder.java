package media.icy;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.icy.IcyInfo;

import com.google.common.base.Ascii;
import com.google.common.base.Charsets;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.media3.extractor.metadata.MetadataInputBuffer;
import androidx.media3.extractor.metadata.SimpleMetadataDecoder;

/**
 * Decodes ICY stream metadata.
 */
public final class IcyMetadataDecoder extends SimpleMetadataDecoder {
    /**
     * Matches key='value'; pairs in the metadata text.
     */
    private static final Pattern STREAM_INFO_PATTERN = Pattern.compile("(.+?)='(.*?)';", Pattern.DOTALL);
    /**
     * Both decoders keep state between calls, so each is reset after use. Concurrent decode calls
     * on one instance would interfere.
     */
    private final CharsetDecoder utf8Decoder;
    private final CharsetDecoder fallbackDecoder;

    /**
     * Creates a new instance for parsing ICY metadata using UTF-8.
     */
    public IcyMetadataDecoder() {
        this.utf8Decoder = Charsets.UTF_8.newDecoder();
        this.fallbackDecoder = Charsets.ISO_8859_1.newDecoder();
    }

    /**
     * Tries UTF-8 first, then ISO-8859-1, and returns null only if both fail. The buffer is always
     * rewound so the caller can still read the raw bytes.
     */
    private String decodeText(ByteBuffer byteBuffer) {
        String text = null;
        try {
            text = this.utf8Decoder.decode(byteBuffer).toString();
        } catch (CharacterCodingException e) {
            // A failed decode leaves the decoder mid-stream and the buffer advanced. Both must be
            // reset before the retry.
            this.utf8Decoder.reset();
            ((Buffer)byteBuffer).rewind();
            try {
                text = this.fallbackDecoder.decode(byteBuffer).toString();
            } catch (CharacterCodingException ignored) {
                // Not decodable with either charset; text stays null.
            } finally {
                this.fallbackDecoder.reset();
                ((Buffer)byteBuffer).rewind();
            }
        } finally {
            this.utf8Decoder.reset();
            ((Buffer)byteBuffer).rewind();
        }
        return text;
    }

    @Override
    protected Metadata decode(MetadataInputBuffer inputBuffer, ByteBuffer buffer) {
        String metadata = this.decodeText(buffer);
        // decodeText rewound the buffer to position 0, so this copies bytes 0 through limit.
        byte[] rawMetadata = new byte[buffer.limit()];
        buffer.get(rawMetadata);

        // Undecodable text still yields one entry with the raw bytes and no title or URL.
        if (metadata == null) {
            Metadata.Entry[] entries = {
                new IcyInfo(rawMetadata, null, null)
            };
            return new Metadata(entries);
        }

        String streamTitle = null;
        String streamUrl = null;

        Matcher matcher = STREAM_INFO_PATTERN.matcher(metadata);
        // Each search resumes where the previous match ended. With DOTALL, values may span
        // lines. Example: "StreamTitle='A';StreamUrl='u';" gives title A and URL u. Keys are
        // compared case-insensitively, and a repeated key keeps its last value.
        for (int i = 0; matcher.find(i); i = matcher.end()) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            if (key != null) {
                switch (Ascii.toLowerCase(key)) {
                    case "streamtitle":
                        streamTitle = value;
                        break;
                    case "streamurl":
                        streamUrl = value;
                        break;
                    default:
                        // Do nothing.
                        break;
                }
            }
        }

        Metadata.Entry[] entries = {
                new IcyInfo(rawMetadata, streamTitle, streamUrl)
        };
        return new Metadata(entries);
    }
}
