/*
 * Tests the KALKAN ECGOST3410-2015 signature, together with public keys rebuilt from raw token key
 * data by AKPublicKeyUtil and parsed by the provider's X.509 key factory. gost makes a fresh pair
 * of the given size, and verify runs a whole verification on a new Signature instance, so no
 * signing state carries into a check. The cases cover round trips at both sizes, keys rebuilt from
 * GOST512, GOST and RSA raw data with their exact encodings, and refusal of foreign keys and of
 * encodings with an unknown parameter set.
 */
package kz.gov.quaberex.kalkan.jce.provider.asymmetric.ecgost15;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kz.gov.quaberex.kalkan.asn1.cryptopro.ECGOST3410NamedCurves;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;
import kz.gov.quaberex.kalkan.pcsc.AKPublicKeyUtil;

class SignatureSpiTest {

    private static final byte[] MESSAGE = "sample".getBytes();

    @BeforeAll
    static void provider() {
        Security.addProvider(new KalkanProvider());
    }

    private static KeyPair gost(int size) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECGOST3410-2015", "KALKAN");
        kpg.initialize(size);
        return kpg.generateKeyPair();
    }

    /**
     * A new instance per call keeps each verification independent of the signer and of earlier
     * verifications.
     */
    private static boolean verify(PublicKey key, byte[] message, byte[] sig) throws Exception {
        Signature signature = Signature.getInstance("ECGOST3410-2015", "KALKAN");
        signature.initVerify(key);
        signature.update(message);
        return signature.verify(sig);
    }

    @Test
    void signsAndVerifiesWithEachKeySize() throws Exception {
        for (int size : new int[] {256, 512}) {
            KeyPair kp = gost(size);
            // Signing uses the "-512" name while verify uses the plain name; both are expected to
            // accept keys of either size.
            Signature signature = Signature.getInstance("ECGOST3410-2015-512", "KALKAN");
            signature.initSign(kp.getPrivate());
            signature.update(MESSAGE);
            byte[] sig = signature.sign();
            // The signature is two values of the key's coordinate length, so 256 gives 64 bytes
            // and 512 gives 128.
            assertEquals(size / 4, sig.length);
            assertTrue(verify(kp.getPublic(), MESSAGE, sig));
            assertFalse(verify(kp.getPublic(), "samplf".getBytes(), sig));
            // Flipping one bit of the signature must make verification fail, as must a one-letter
            // change of the message above.
            sig[3] ^= 1;
            assertFalse(verify(kp.getPublic(), MESSAGE, sig));
        }
        assertEquals(64, MessageDigest.getInstance("GOST3411-2015-512").digest(MESSAGE).length);
    }

    @Test
    void generatesPublicKeysFromTokenKeyData() throws Exception {
        KeyPair kp = gost(512);
        byte[] spki = kp.getPublic().getEncoded();
        // The last 128 bytes of the 512-bit encoding are X then Y, 64 bytes each, which is the raw
        // form the token utility takes.
        PublicKey pub = AKPublicKeyUtil.generatePublic("GOST512", java.util.Arrays.copyOfRange(spki, spki.length - 128, spki.length));
        Signature signature = Signature.getInstance("ECGOST3410-2015", "KALKAN");
        signature.initSign(kp.getPrivate());
        signature.update(MESSAGE);
        assertTrue(verify(pub, MESSAGE, signature.sign()));

        ECDomainParameters a = ECGOST3410NamedCurves.getByOID(CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_A);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECGOST3410-2015", "KALKAN");
        // Explicit parameters of the 2001 CryptoPro A curve yield a 256-bit key whose coordinates
        // feed the older "GOST" raw format below.
        kpg.initialize(new ECParameterSpec(a.getCurve(), a.getG(), a.getN()));
        ECPublicKey old = (ECPublicKey) kpg.generateKeyPair().getPublic();
        // raw is X then Y, 32 bytes each, little-endian, which is the layout
        // generatePublic("GOST", ...) reads.
        byte[] raw = new byte[64];
        System.arraycopy(EcGost3410_2015PublicKey.littleEndian(old.getQ().getX().toBigInteger(), 32), 0, raw, 0, 32);
        System.arraycopy(EcGost3410_2015PublicKey.littleEndian(old.getQ().getY().toBigInteger(), 32), 0, raw, 32, 32);
        PublicKey gost = AKPublicKeyUtil.generatePublic("GOST", raw);
        assertEquals(old.getQ(), ((ECPublicKey) gost).getQ());
        // The expected encoding is assembled by hand from the 2004 algorithm OID, its parameter
        // OIDs and the raw point; the rebuilt key must match it byte for byte and decode back to
        // an equal key.
        byte[] built = new SubjectPublicKeyInfo(new AlgorithmIdentifier(KNCAObjectIdentifiers.gost34310_2004, new DERSequence(new ASN1Encodable[] {
                KNCAObjectIdentifiers.gost34310_2004_PKIGOVKZ_A, KNCAObjectIdentifiers.gost34311_95_TestParamSet})), new DEROctetString(raw)).getDEREncoded();
        assertArrayEquals(built, gost.getEncoded());
        assertEquals(gost, KeyFactory.getInstance("X.509", "KALKAN").generatePublic(new X509EncodedKeySpec(built)));

        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        RSAPublicKey rsaKey = (RSAPublicKey) rsa.generateKeyPair().getPublic();
        byte[] modulus = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(rsaKey.getModulus());
        // A set top bit would make the bytes negative if read as signed, so this case shows that
        // the utility reads the modulus as unsigned.
        assertTrue((modulus[0] & 0x80) != 0);
        RSAPublicKey got = (RSAPublicKey) AKPublicKeyUtil.generatePublic("RSA", modulus);
        assertEquals(rsaKey.getModulus(), got.getModulus());
        // Only the modulus is passed, so the exponent is fixed at 65537.
        assertEquals(BigInteger.valueOf(65537), got.getPublicExponent());
        // A type name the utility does not handle is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> AKPublicKeyUtil.generatePublic("DSA", modulus));
    }

    @Test
    void refusesWrongKeysAndUnknownEncodings() throws Exception {
        KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signature = Signature.getInstance("ECGOST3410-2015", "KALKAN");
        assertThrows(InvalidKeyException.class, () -> signature.initVerify(rsa.getPublic()));
        assertThrows(InvalidKeyException.class, () -> signature.initSign(rsa.getPrivate()));

        KeyFactory kf = KeyFactory.getInstance("X.509", "KALKAN");
        KeyPair ec = KeyPairGenerator.getInstance("EC").generateKeyPair();
        // An EC key from the default provider carries an algorithm the KALKAN X.509 factory does
        // not parse.
        assertThrows(InvalidKeySpecException.class, () -> kf.generatePublic(new X509EncodedKeySpec(ec.getPublic().getEncoded())));
        byte[] spki = gost(512).getPublic().getEncoded();
        byte[] curve = ECGOST3410NamedCurves.getOID("Gost3410-2015-512-ParamSetA").getDEREncoded();
        // Finds the encoded curve OID inside the encoding so that only its last arc is changed,
        // which leaves an unknown parameter set the factory must refuse.
        int at = indexOf(spki, curve);
        spki[at + curve.length - 1] = 9; // parameter set 1.2.643.7.1.2.1.2.9
        assertThrows(InvalidKeySpecException.class, () -> kf.generatePublic(new X509EncodedKeySpec(spki)));
    }

    /**
     * Returns the first offset at which part occurs; part must occur in data, since the loop has
     * no end condition of its own.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; ; i++)
            if (java.util.Arrays.equals(java.util.Arrays.copyOfRange(data, i, i + part.length), part))
                return i;
    }
}
