package kz.gov.quaberex.kalkan.util;

/**
 * Null-safe byte array helpers.
 */
public final class Arrays {

    private Arrays() {
    }

    /**
     * Returns a copy of data in reverse order.
     */
    public static byte[] invert(byte[] data) {
        // data must not be null, since data.length is read.
        return ByteUtils.inverseCopyByte(data, 0, data.length);
    }

    public static boolean areEqual(byte[] a, byte[] b) {
        // Two nulls count as equal; a null and an array do not.
        return java.util.Arrays.equals(a, b);
    }

    public static int hashCode(byte[] data) {
        return java.util.Arrays.hashCode(data);
    }
}
