/*
 * Tests TumarBinStoreUtils helpers on one shared instance: date formatting, reducing a DN to its
 * values, and key usage checks on a certificate. The key usage case builds a self-signed GOST 2015
 * certificate with only the digital signature bit set. That case needs the KALKAN provider
 * registered before generating the key and signing.
 */
package kz.gov.quaberex.kalkan.jce.provider.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.Test;

import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;

class TumarBinStoreUtilsTest {

    private final TumarBinStoreUtils utils = new TumarBinStoreUtils();

    @Test
    void formatsDatesInAlmatyAndKeepsDnValues() {
        // The expected text fixes both the day.month.year hour:minute:second pattern and the time
        // zone the helper formats in; a null date gives null.
        assertEquals("01.01.2020 06:00:00", utils.parseDateToString(new Date(1577836800000L)));
        assertNull(utils.parseDateToString(null));
        // Attribute names are dropped and the values are joined with ", " in their original order.
        assertEquals("A, KZ", utils.parseDnString("CN=A,C=KZ"));
        // A component without "=" throws ArrayIndexOutOfBoundsException, so callers must pass
        // well-formed DNs.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> utils.parseDnString("CN=A,KZ"));
    }

    @Test
    void readsKeyUsageBits() throws Exception {
        // Security.addProvider does nothing when a provider of the same name is already installed,
        // so repeating it across tests does no harm.
        Security.addProvider(new KalkanProvider());
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECGOST3410-2015", "KALKAN");
        kpg.initialize(512);
        KeyPair kp = kpg.generateKeyPair();
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.ONE);
        gen.setIssuerDN(new X500Principal("CN=Test"));
        gen.setSubjectDN(new X500Principal("CN=Test"));
        gen.setNotBefore(new Date());
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        gen.setPublicKey(kp.getPublic());
        // The algorithm is given as a dotted OID, and generate signs with the KALKAN provider
        // named below.
        gen.setSignatureAlgorithm("1.2.643.7.1.1.3.3");
        // The extension holds digitalSignature alone, so the key encipherment check must report
        // false.
        gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
        X509Certificate cert = gen.generate(kp.getPrivate(), "KALKAN");

        assertTrue(utils.containsDigitalSignatureUsage(cert));
        assertFalse(utils.containsKeyEnciphermentUsage(cert));
        // A null certificate yields false from both checks rather than an exception.
        assertFalse(utils.containsDigitalSignatureUsage(null));
        assertFalse(utils.containsKeyEnciphermentUsage(null));
    }
}
