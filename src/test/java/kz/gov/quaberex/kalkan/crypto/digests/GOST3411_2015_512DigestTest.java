/*
 * Checks the 512-bit digest against two known message and hash pairs, compared as lower-case hex.
 * The second pair is hashed twice with different split points, so the digest must give the same
 * result however the input is divided between update calls.
 */
package kz.gov.quaberex.kalkan.crypto.digests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** RFC 6986 test examples; hashes (and M2) are written in byte order, i.e. RFC's hex reversed. */
class GOST3411_2015_512DigestTest {

    @Test
    void rfc6986Examples() {
        // Sixty-three ASCII digits, one byte short of a 64-byte block.
        byte[] m1 = "012345678901234567890123456789012345678901234567890123456789012".getBytes(StandardCharsets.US_ASCII);
        byte[] m2 = unhex("d1e520e2e5f2f0e82c20d1f2f0e8e1eee6e820e2edf3f6e82c20e2e5fef2fa20f120eceef0ff20f1f2f0e5ebe0ece8"
                + "20ede020f5f0e0e1f0fbff20efebfaeafb20c8e3eef0e5e2fb");
        // A split equal to the length leaves the second update with zero bytes, which must not
        // change the hash.
        assertEquals("1b54d01a4af5b9d5cc3d86d68d285462b19abc2475222f35c085122be4ba1ffa"
                + "00ad30f8767b3a82384c6574f024c311e2a481332b08ef7f41797891c1646f48", hash(m1, m1.length));
        String h2 = "1e88e62226bfca6f9994f1f2d51569e0daf8475a3b0fe61a5300eee46d961376"
                + "035fe83549ada2b8620fcd7c496ce5b33f0cb9dddc2b6460143b03dabac9fb28";
        assertEquals(h2, hash(m2, m2.length));
        // Splitting after 10 bytes makes the digest carry a partial block across two update calls.
        assertEquals(h2, hash(m2, 10));
    }

    /** Hashes the message in two update calls, the first one taking split bytes. */
    private static String hash(byte[] msg, int split) {
        GOST3411_2015_512Digest digest = new GOST3411_2015_512Digest();
        // The two ranges always cover the whole message once, in order.
        digest.update(msg, 0, split);
        digest.update(msg, split, msg.length - split);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        StringBuilder sb = new StringBuilder();
        for (byte b : out) {
            // Two lower-case hex digits per byte, in output order, to match the expected strings.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) {
            // Each pair of characters becomes one byte; an odd trailing character would be
            // dropped.
            r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }
}
