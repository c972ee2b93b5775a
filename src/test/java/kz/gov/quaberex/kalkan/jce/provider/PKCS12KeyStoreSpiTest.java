/*
 * Exercises the provider's PKCS12 store end to end. It writes GOST and RSA entries, serialises the
 * store and reads it back, then checks that keys, aliases and chain order survive the trip. It
 * also checks that a key read back can sign and that its certificate verifies the signature. One
 * GOST pair and a self-signed CA certificate are built once in setUp and shared by all tests,
 * which only read them.
 */
package kz.gov.quaberex.kalkan.jce.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kz.gov.quaberex.kalkan.stubs.TempleKeyStore;

/** KALKAN's PKCS12 store and X.509 factory, with GOST 34.10-2015-512 keys as Temple reads them. */
class PKCS12KeyStoreSpiTest {

    static final char[] PASSWORD = "Aa1234".toCharArray();
    static final String CA = "CN=CA, C=KZ";
    static KeyPair gost;
    static X509Certificate caCert;

    @BeforeAll
    static void setUp() throws Exception {
        // Registers the provider under the name "KALKAN", which every getInstance call here asks
        // for by name.
        Security.addProvider(new KalkanProvider());
        gost = gostPair();
        // Subject and issuer are the same name, and the certificate is signed with the pair's own
        // private key, so it is self-signed.
        caCert = TempleKeyStore.certificate(CA, gost.getPublic(), CA, gost.getPrivate());
    }

    @Test
    void storedKeySignsAndCertificateVerifies() throws Exception {
        KeyStore ks = store();
        ks.setKeyEntry("gost", gost.getPrivate(), PASSWORD, new Certificate[] {caCert});
        ks = reload(ks);
        // The store holds one entry, so its first alias is the only one.
        String alias = ks.aliases().nextElement();
        Signature signature = Signature.getInstance("ECGOST3410-2015-512", "KALKAN");
        signature.initSign((PrivateKey) ks.getKey(alias, PASSWORD));
        signature.update("Hello, OpenSSL!".getBytes());
        byte[] sig = signature.sign();
        // Verifies with the public key taken from the stored certificate, not the original object,
        // so the certificate's key encoding must work for verification.
        signature.initVerify((X509Certificate) ks.getCertificate(alias));
        signature.update("Hello, OpenSSL!".getBytes());
        assertTrue(signature.verify(sig));
        // One character differs, so the same signature must now be rejected.
        signature.update("Hello, OpenSSL?".getBytes());
        assertFalse(signature.verify(sig));
    }

    @Test
    void keysChainsAndPasswordSurviveTheStore() throws Exception {
        KeyPairGenerator rsaGen = KeyPairGenerator.getInstance("RSA");
        // The RSA pair comes from the default provider; its certificate is still issued by the CA
        // under the GOST key.
        rsaGen.initialize(1024);
        KeyPair rsa = rsaGen.generateKeyPair();
        X509Certificate rsaCert = TempleKeyStore.certificate("CN=RSA, C=KZ", rsa.getPublic(), CA, gost.getPrivate());
        KeyStore ks = store();
        ks.setKeyEntry("gost", gost.getPrivate(), PASSWORD, new Certificate[] {caCert});
        ks.setKeyEntry("rsa", rsa.getPrivate(), PASSWORD, new Certificate[] {rsaCert, caCert});
        KeyStore read = reload(ks);

        // Sorted because a store's enumeration order is not fixed.
        assertEquals(List.of("gost", "rsa"), Collections.list(read.aliases()).stream().sorted().toList());
        assertArrayEquals(gost.getPrivate().getEncoded(), read.getKey("gost", PASSWORD).getEncoded());
        assertArrayEquals(rsa.getPrivate().getEncoded(), read.getKey("rsa", PASSWORD).getEncoded());
        // Chains must come back in the order written, leaf first and CA last.
        assertArrayEquals(new Certificate[] {caCert}, read.getCertificateChain("gost"));
        assertArrayEquals(new Certificate[] {rsaCert, caCert}, read.getCertificateChain("rsa"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PASSWORD);
        // A password with one extra character must make loading fail with IOException.
        assertThrows(IOException.class, () -> store().load(new ByteArrayInputStream(out.toByteArray()), "Aa12345".toCharArray()));
    }

    @Test
    void certificatesGiveTheirGostKeyAndVerify() throws Exception {
        // The key read from the certificate must encode exactly like the generated public key.
        assertArrayEquals(gost.getPublic().getEncoded(), caCert.getPublicKey().getEncoded());
        caCert.verify(gost.getPublic(), "KALKAN");
        // A fresh, unrelated GOST key must not verify the CA signature.
        assertThrows(SignatureException.class, () -> caCert.verify(gostPair().getPublic(), "KALKAN"));
    }

    static KeyPair gostPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410-2015", "KALKAN");
        // 512 selects the 512-bit GOST parameters.
        generator.initialize(512);
        return generator.generateKeyPair();
    }

    static KeyStore store() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", "KALKAN");
        // Loading with null makes an empty store; a store must be loaded before entries can be
        // set.
        ks.load(null, null);
        return ks;
    }

    /** Writes ks to bytes and reads them into a new KALKAN store. */
    static KeyStore reload(KeyStore ks) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The same password protects the written bytes and is needed to read them back.
        ks.store(out, PASSWORD);
        KeyStore read = KeyStore.getInstance("PKCS12", "KALKAN");
        read.load(new ByteArrayInputStream(out.toByteArray()), PASSWORD);
        return read;
    }
}
