package kz.gov.quaberex.kalkan.util;

/**
 * Byte array helpers of the token drivers and parsers.
 */
public class ByteUtils {

    /**
     * Returns the first index at or after from where pattern occurs in data, or -1.
     */
    public static int indexOf(byte[] data, byte[] pattern, int from) {
        // A negative from counts as 0, and a pattern longer than the remaining data gives -1; an
        // empty pattern matches at max(from, 0) when that is within data.
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j])
                j++;
            if (j == pattern.length)
                return i;
        }
        return -1;
    }

    /**
     * Returns len bytes of src from offset, in reverse order.
     */
    public static byte[] inverseCopyByte(byte[] src, int offset, int len) {
        // offset + len must lie within src. E.g. src {1, 2, 3, 4}, offset 1, len 2 gives {3, 2}.
        byte[] ret = new byte[len];
        for (int i = 0; i < len; i++)
            ret[i] = src[offset + len - 1 - i];
        return ret;
    }
}
