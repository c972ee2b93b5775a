package kz.gov.quaberex.kalkan.util.encoders;

/**
 * Lower-case hex encoding as strings, over the library's encoder.
 */
public class Hex {

    public static String encodeStr(byte[] data) {
        // Hex output is ASCII, so any ASCII-compatible default charset gives the same string.
        return new String(org.bouncycastle.util.encoders.Hex.encode(data));
    }

    public static byte[] decode(String data) {
        return org.bouncycastle.util.encoders.Hex.decode(data);
    }
}
