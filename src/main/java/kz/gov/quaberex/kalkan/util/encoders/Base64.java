package kz.gov.quaberex.kalkan.util.encoders;

/**
 * Base64 encoding as strings, over the library's encoder.
 */
public class Base64 {

    public static String encodeStr(byte[] data) {
        // Base64 output is ASCII, so any ASCII-compatible default charset gives the same string.
        return new String(org.bouncycastle.util.encoders.Base64.encode(data));
    }
}
