package analytics;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import analytics.util.Logger;

/**
 * Utility class for security operations.
 */
public abstract class SecurityUtils {
    /**
     * HMAC MD5 key, stored as a byte array.
     */
    public static String getKeyString() {
        // Rebuilt on every call and converted with the platform default charset.
        final byte[] KEY_BYTES = new byte[] {
            0x50, 0x4c, 0x41, 0x43, 0x45,
            0x48, 0x4f, 0x4c, 0x44, 0x45,
            0x52
        };
        return new String(KEY_BYTES);
    }

    /**
     * HMAC MD5 digest.
     *
     * @param data The input data to sign.
     * @param key The key used for the HMAC.
     * @return The hexadecimal string of the HMAC, or null if computing it fails.
     */
    public static String hmacMd5Hex(String data, String key) {
        // Stays null when the key is rejected or HmacMD5 is unavailable. A null data or key throws
        // instead.
        String result = null;
        try {
            // gets an HMAC-MD5 secret key
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5");
            // get HMAC-MD5 instance and initial with key
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(signingKey);
            // Data is encoded as US-ASCII, so characters outside ASCII become '?' before signing.
            // The key uses UTF-8.
            byte[] rawMac = mac.doFinal(data.getBytes(StandardCharsets.US_ASCII));
            StringBuilder sb = new StringBuilder();
            for (byte b : rawMac) {
                // Masking with 0xFF avoids sign extension, and padding keeps two characters per
                // byte. For example, 0x0A gives "0a", so the 16-byte digest gives 32 hex
                // characters.
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            result = sb.toString();
            return result;

        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            Logger.error("SeSecurityUtils", "get h mac failed");
        }
        return result;
    }

}
