/*
 * Computes the Streebog 512-bit hash incrementally. update collects bytes into a 64-byte buffer
 * and compresses each full buffer with block, which folds it into the chaining value h through g,
 * advances the bit counter n and adds the block into the checksum sigma. doFinal pads and
 * compresses the partial tail, runs g twice with a zero counter over n and then sigma, writes h
 * out and resets, so one instance can hash message after message. The static tables T and K are
 * built once at class initialisation and are only read afterwards; h, n, sigma and the buffer
 * belong to each instance.
 */
package kz.gov.quaberex.kalkan.crypto.digests;

import org.bouncycastle.crypto.ExtendedDigest;

/**
 * GOST R 34.11-2012 ("Streebog") hash function with a 512-bit result, as specified in RFC 6986.
 * The result is the 512-bit hash vector written least significant byte first (the usual byte
 * order of Streebog implementations; RFC 6986 prints the same vector most significant byte first).
 */
public class GOST3411_2015_512Digest implements ExtendedDigest {

    /** S-box Pi. */
    private static final String PI = "fceedd11cf6e3116fbc4fada23c5044de977f0db932e99ba1736f1bb14cd5fc1f918655ae25cef21811c3c428b018e4f058402aee36a8fa0060bed987fd4d31f"
            + "eb342c51eac848abf22a68a2fd3aceccb5700e56080c7612bf7213479cb75d8715a19629107b9ac7f391786f9d9eb2b13275193dff358a7e6d54c680c3bd0d57"
            + "dff524a93ea843c9d779d6f67c22b903e00fecde7a94b0bcdce828504e330a4aa79760731e0062441ab83882649f2641ad454692275e552f8ca3a57d69d5953b"
            + "0758b34086ac1df730376be488d9e789e11b83494c3ff8fe8d53aa90cad88561207167a42d2b095bcb9b25d0bee56c5259a674d2e6f4b4c0d166afc2394b63b6";

    /** Rows of the matrix A of the linear transform l, first row first. */
    private static final String A = "8e20faa72ba0b47047107ddd9b505a38ad08b0e0c3282d1cd8045870ef14980e6c022c38f90a4c073601161cf205268d1b8e0b0e798c13c883478b07b2468764"
            + "a011d380818e8f405086e740ce47c9202843fd2067adea1014aff010bdd875080ad97808d06cb40405e23c0468365a028c711e02341b2d0146b60f011a83988e"
            + "90dab52a387ae76f486dd4151c3dfdb924b86a840e90f0d2125c354207487869092e94218d243cba8a174a9ec8121e5d4585254f64090fa0accc9ca9328a8950"
            + "9d4df05d5f661451c0a878a0a1330aa660543c50de970553302a1e286fc58ca718150f14b9ec46dd0c84890ad27623e00642ca05693b9f700321658cba93c138"
            + "86275df09ce8aaa8439da0784e745554afc0503c273aa42ad960281e9d1d5215e230140fc080298471180a8960409a42b60c05ca30204d215b068c651810a89e"
            + "456c34887a3805b9ac361a443d1c8cd2561b0d22900e46692b838811480723ba9bcf4486248d9f5dc3e9224312c8c1a0effa11af0964ee50f97d86d98a327728"
            + "e4fa2054a80b329c727d102a548b194e39b008152acb82279258048415eb419d492c024284fbaec0aa16012142f35760550b8e9e21f7a530a48b474f9ef5dc18"
            + "70a6a56e2440598e3853dc371220a2471ca76e95091051ad0edd37c48a08a6d807e095624504536c8d70c431ac02a736c83862965601dd1b641c314b2b8ee083";

    /** Iteration constants C_1..C_12 as printed in RFC 6986 (most significant byte first). */
    private static final String C = "b1085bda1ecadae9ebcb2f81c0657c1f2f6a76432e45d016714eb88d7585c4fc4b7ce09192676901a2422a08a460d31505767436cc744d23dd806559f2a64507"
            + "6fa3b58aa99d2f1a4fe39d460f70b5d7f3feea720a232b9861d55e0f16b501319ab5176b12d699585cb561c2db0aa7ca55dda21bd7cbcd56e679047021b19bb7"
            + "f574dcac2bce2fc70a39fc286a3d843506f15e5f529c1f8bf2ea7514b1297b7bd3e20fe490359eb1c1c93a376062db09c2b6f443867adb31991e96f50aba0ab2"
            + "ef1fdfb3e81566d2f948e1a05d71e4dd488e857e335c3c7d9d721cad685e353fa9d72c82ed03d675d8b71333935203be3453eaa193e837f1220cbebc84e3d12e"
            + "4bea6bacad4747999a3f410c6ca923637f151c1f1686104a359e35d7800fffbdbfcd1747253af5a3dfff00b723271a167a56a27ea9ea63f5601758fd7c6cfe57"
            + "ae4faeae1d3ad3d96fa4c33b7a3039c02d66c4f95142a46c187f9ab49af08ec6cffaa6b71c9ab7b40af21f66c2bec6b6bf71c57236904f35fa68407a46647d6e"
            + "f4c70e16eeaac5ec51ac86febf240954399ec6c7e6bf87c9d3473e33197a93c90992abc52d822c3706476983284a05043517454ca23c4af38886564d3a14d493"
            + "9b1f5b424d93c9a703e7aa020c6e41414eb7f8719c36de1e89b4443b4ddbc49af4892bcb929b069069d18d2bd1a5c42f36acc2355951a8d9a47f0dd4bf02e71e"
            + "378f5a541631229b944c9ad8ec165fde3a7d3a1b258942243cd955b7e00d0984800a440bdbb2ceb17b2b8a9aa6079c540e38dc92cb1f2a607261445183235adb"
            + "abbedea680056f52382ae548b2e4f3f38941e71cff8a78db1fffe18a1b3361039fe76702af69334b7a1e6c303b7652f43698fad1153bb6c374b4c7fb98459ced"
            + "7bcd9ed0efc889fb3002c6cd635afe94d8fa6bbbebab076120018021148466798a1d71efea48b9caefbacd1d7d476e98dea2594ac06fd85d6bcaa4cd81f32d1b"
            + "378ee767f11631bad21380b00449b17acda43c32bcdf1d77f82012d430219f9b5d80ef9d1891cc86e71da4aa88e12852faf417d5d9b21b9948bc924af11bd720";

    /** Combined S, P and L transforms: T[j][x] is the contribution of byte x in byte position j. */
    private static final long[][] T = new long[8][256];

    /** Iteration constants as 64-bit words, least significant word first. */
    private static final long[][] K = new long[12][8];

    static {
        // Each T entry folds the S-box, the byte transposition and the linear map together: for
        // byte x at position j, the bits of PI[x] select rows of A, so lps needs only table
        // lookups and XORs.
        for (int j = 0; j < 8; j++) {
            for (int x = 0; x < 256; x++) {
                // PI holds 256 entries of two hex digits each; entry x is read at characters 2x
                // and 2x + 1.
                int p = Integer.parseInt(PI.substring(2 * x, 2 * x + 2), 16);
                for (int b = 0; b < 8; b++) {
                    if ((p >>> b & 1) != 0) {
                        // Bit b of the substituted byte in input position j selects row 63 - 8j -
                        // b of A; for j = 0 and b = 0 that is row 63, the last 16-digit word of A.
                        T[j][x] ^= word(A, 63 - 8 * j - b);
                    }
                }
            }
        }
        for (int i = 0; i < 12; i++) {
            for (int w = 0; w < 8; w++) {
                // C prints each 512-bit constant most significant word first, so the last of its
                // eight words becomes K[i][0]; for i = 0 and w = 0 this reads word 7 of C.
                K[i][w] = word(C, 8 * i + 7 - w);
            }
        }
    }

    /**
     * Chaining value, all zero after construction and after reset.
     */
    private final long[] h = new long[8];
    /**
     * Count of message bits compressed so far, kept as a 512-bit little-endian number.
     */
    private final long[] n = new long[8];
    /**
     * Sum mod 2^512 of all message blocks, the padded final block included.
     */
    private final long[] sigma = new long[8];
    private final byte[] buf = new byte[64];
    /**
     * Number of bytes waiting in buf; it stays between 0 and 63 between calls, because a full
     * buffer is compressed at once.
     */
    private int off;

    public String getAlgorithmName() {
        return "GOST3411-2015-512";
    }

    public int getDigestSize() {
        return 64;
    }

    public int getByteLength() {
        return 64;
    }

    public void update(byte in) {
        buf[off++] = in;
        // A full buffer is compressed immediately, so a message of exactly 64 bytes leaves off at
        // 0, and doFinal then compresses a block holding only padding.
        if (off == 64) {
            block(512);
            off = 0;
        }
    }

    /**
     * Has no bounds check of its own; a bad offset or length fails at the array access partway
     * through, after the earlier bytes are already absorbed.
     */
    public void update(byte[] in, int inOff, int len) {
        for (int i = 0; i < len; i++) {
            update(in[inOff + i]);
        }
    }

    public int doFinal(byte[] out, int outOff) {
        // Pads the tail with one 01 byte followed by zeros; off is below 64 here, so buf[off]
        // exists. For empty input buf becomes 01 then 63 zero bytes, and block is told 0 bits.
        buf[off] = 1;
        for (int i = off + 1; i < 64; i++) {
            buf[i] = 0;
        }
        // The length passed is the count of real bits in the tail, 8 * off, not 512, so n ends
        // equal to the message length in bits.
        block(8 * off);
        long[] zero = new long[8];
        // Finalisation: g with a zero counter over the length n, then over the checksum sigma.
        g(zero, n);
        g(zero, sigma);
        for (int i = 0; i < 64; i++) {
            // Byte i comes from word i / 8, low byte first, so out[outOff] is the least
            // significant byte of h[0].
            out[outOff + i] = (byte) (h[i / 8] >>> 8 * (i % 8));
        }
        // Resetting after output leaves the instance ready for a new message.
        reset();
        return 64;
    }

    public void reset() {
        for (int i = 0; i < 8; i++) {
            h[i] = 0;
            n[i] = 0;
            sigma[i] = 0;
        }
        off = 0;
    }

    /** Compresses the buffer as a message block holding the given number of bits. */
    private void block(int bits) {
        // Packs buf into eight words with byte 8w as the least significant byte of word w; the
        // loop runs from byte 63 down so that each shift pushes the bytes read earlier upward.
        long[] m = new long[8];
        for (int i = 63; i >= 0; i--) {
            m[i / 8] = m[i / 8] << 8 | (buf[i] & 0xff);
        }
        // g must see the counter value from before this block, so the order g, then add to n, then
        // add to sigma matters.
        g(n, m);
        long[] len = new long[8];
        // bits is at most 512, so the length fits in the lowest word.
        len[0] = bits;
        add(n, len);
        add(sigma, m);
    }

    /** Compression function: h = E(LPS(h ^ N), m) ^ h ^ m. */
    private void g(long[] nn, long[] m) {
        // The first round key is LPS(h xor N); each of the twelve rounds then advances the message
        // path s with the current key and afterwards moves the key schedule k on with the round
        // constant.
        long[] k = lps(xor(h, nn));
        long[] s = m;
        for (int i = 0; i < 12; i++) {
            s = lps(xor(s, k));
            k = lps(xor(k, K[i]));
        }
        for (int i = 0; i < 8; i++) {
            // After the loop k holds the thirteenth round key, which completes E on s; the added h
            // and m give the feedback of the compression function.
            h[i] ^= s[i] ^ k[i] ^ m[i];
        }
    }

    private static long[] lps(long[] x) {
        long[] r = new long[8];
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                // Output word i takes byte i of every input word j, which performs the
                // transposition P, while T[j] supplies S and L.
                r[i] ^= T[j][(int) (x[j] >>> 8 * i) & 0xff];
            }
        }
        return r;
    }

    private static long[] xor(long[] a, long[] b) {
        long[] r = new long[8];
        for (int i = 0; i < 8; i++) {
            r[i] = a[i] ^ b[i];
        }
        return r;
    }

    /** a = (a + b) mod 2^512. */
    private static void add(long[] a, long[] b) {
        // Word-by-word addition with carry; a carry out of the top word is dropped, which gives
        // the reduction mod 2^512.
        long carry = 0;
        for (int i = 0; i < 8; i++) {
            long x = a[i];
            long y = b[i];
            a[i] = x + y + carry;
            // The carry out is the top bit of (x AND y) OR ((x OR y) AND NOT sum); for x = y =
            // 2^63 with no carry in, the sum is 0 and the carry is 1.
            carry = ((x & y) | ((x | y) & ~a[i])) >>> 63;
        }
    }

    private static long word(String s, int i) {
        // parseUnsignedLong accepts 16 hex digits whose value exceeds Long.MAX_VALUE, where
        // parseLong would throw; word i sits at characters 16i to 16i + 15.
        return Long.parseUnsignedLong(s.substring(16 * i, 16 * i + 16), 16);
    }
}
