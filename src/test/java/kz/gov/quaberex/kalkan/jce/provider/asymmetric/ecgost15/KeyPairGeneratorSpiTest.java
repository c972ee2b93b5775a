/*
 * Tests the KALKAN provider's ECGOST3410-2015 key pair generator, reached through the JCA by
 * algorithm and provider name. One generator is re-initialized by key size, by curve name and by
 * explicit domain parameters, and after each step check generates a pair and verifies it. check
 * confirms that the public point is the base point times the private scalar on the expected named
 * curve, and that both DER encodings carry the curve and digest identifiers and little-endian
 * values. The provider must be registered in the @BeforeAll hook before kpg can resolve it. A
 * separate case checks that an unsupported size, an unsupported curve name and use without
 * initialization are refused.
 */
package kz.gov.quaberex.kalkan.jce.provider.asymmetric.ecgost15;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kz.gov.quaberex.kalkan.asn1.cryptopro.ECGOST3410NamedCurves;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;

class KeyPairGeneratorSpiTest {

    @BeforeAll
    static void provider() {
        Security.addProvider(new kz.gov.quaberex.kalkan.jce.provider.KalkanProvider());
    }

    private static KeyPairGenerator kpg() throws Exception {
        return KeyPairGenerator.getInstance("ECGOST3410-2015", "KALKAN");
    }

    /** Checks Q = G * d on the named curve and the encodings of DESIGN.md. */
    private static void check(KeyPairGenerator kpg, String curve, int len) throws Exception {
        java.security.KeyPair kp = kpg.generateKeyPair();
        ECPublicKey pub = (ECPublicKey) kp.getPublic();
        ECPrivateKey priv = (ECPrivateKey) kp.getPrivate();
        // The curve is looked up independently by name, so the key's own parameters are compared
        // against it rather than trusted.
        ECDomainParameters domain = ECGOST3410NamedCurves.getByName(curve);
        // Recomputing Q from d ties the two halves of the pair together; a public key from another
        // scalar fails the next assertion.
        ECPoint q = domain.getG().multiply(priv.getD());
        assertEquals(q, pub.getQ());
        assertTrue(domain.getCurve().equals(pub.getQ().getCurve()));
        assertEquals("ECGOST3410-2015", pub.getAlgorithm());

        SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(ASN1Sequence.fromByteArray(pub.getEncoded()));
        // The parameters are a sequence of the curve OID and then the digest OID, and the 512-bit
        // digest OID is expected for the 256-bit curve too.
        ASN1Sequence params = ASN1Sequence.getInstance(spki.getAlgorithmId().getParameters());
        assertEquals(ECGOST3410NamedCurves.getOID(curve), params.getObjectAt(0));
        assertEquals(KNCAObjectIdentifiers.gost3411_2015_512, params.getObjectAt(1));
        // The key octets hold X then Y, each len bytes little-endian, so len 64 gives 128 bytes
        // and len 32 gives 64 bytes.
        byte[] xy = ((ASN1OctetString) spki.getPublicKey()).getOctets();
        assertArrayEquals(le(q.getX().toBigInteger(), len), java.util.Arrays.copyOf(xy, len));
        assertArrayEquals(le(q.getY().toBigInteger(), len), java.util.Arrays.copyOfRange(xy, len, 2 * len));

        PrivateKeyInfo pki = PrivateKeyInfo.getInstance(ASN1Sequence.fromByteArray(priv.getEncoded()));
        // The private key shares the public key's AlgorithmIdentifier exactly, and its octets are
        // d alone at the same fixed length.
        assertEquals(spki.getAlgorithmId(), pki.getAlgorithmId());
        assertArrayEquals(le(priv.getD(), len), ((ASN1OctetString) pki.getPrivateKey()).getOctets());
    }

    /**
     * Reverses the minimal unsigned big-endian bytes into a fixed-length array with the low byte
     * first, so short values are zero-padded at the end; for example v = 0x0102 and len 4 give
     * {02, 01, 00, 00}.
     */
    private static byte[] le(java.math.BigInteger v, int len) {
        byte[] be = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(v);
        byte[] out = new byte[len];
        for (int i = 0; i < be.length; i++)
            out[i] = be[be.length - 1 - i];
        return out;
    }

    @Test
    void generatesBySizeNameAndSpec() throws Exception {
        KeyPairGenerator kpg = kpg();
        // A bare size picks the ParamSetA curve of that size, with 64-byte coordinates for 512 and
        // 32-byte coordinates for 256; each initialize replaces the previous choice.
        kpg.initialize(512);
        check(kpg, "Gost3410-2015-512-ParamSetA", 64);
        kpg.initialize(256);
        check(kpg, "Gost3410-2015-256-ParamSetA", 32);
        kpg.initialize(new ECGenParameterSpec("Gost3410-2015-512-ParamSetA"));
        check(kpg, "Gost3410-2015-512-ParamSetA", 64);
        kpg.initialize(new ECGenParameterSpec("Gost3410-2015-256-ParamSetA"));
        check(kpg, "Gost3410-2015-256-ParamSetA", 32);
        ECDomainParameters d = ECGOST3410NamedCurves.getByName("Gost3410-2015-512-ParamSetA");
        // The spec carries no name, yet check still expects the 512-bit ParamSetA OID, so
        // parameters equal to a named set must be encoded under that set's identifier.
        kpg.initialize(new ECParameterSpec(d.getCurve(), d.getG(), d.getN()));
        check(kpg, "Gost3410-2015-512-ParamSetA", 64);
        // a curve of under 256 bits gives its keys too, each coordinate of its own length
        kpg.initialize(ECNamedCurveTable.getParameterSpec("prime192v1"));
        // Only completion is checked; the preemptive timeout runs the call on another thread and
        // aborts it after 10 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(10), kpg::generateKeyPair);
    }

    @Test
    void refusesUnknownSizesCurvesAndUse() throws Exception {
        // 384 is not one of the accepted sizes, and an unaccepted int size is reported as
        // InvalidParameterException.
        assertThrows(InvalidParameterException.class, () -> kpg().initialize(384));
        // A named curve from the 2001 family is refused when it is given by name.
        assertThrows(InvalidAlgorithmParameterException.class, () -> kpg().initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A")));
        // The SPI created directly and never initialized has no parameters to generate with.
        assertThrows(IllegalStateException.class, () -> new KeyPairGeneratorSpi().generateKeyPair());
    }
}
