package kz.gov.quaberex.kalkan.stubs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;

/**
 * Stand-in for the key store file that {@code pcsc.Temple} reads, which is its owner's own and
 * cannot be had: generates a GOST 34.10-2015 512-bit key pair through KALKAN and a self-signed
 * certificate for it, and writes both through KALKAN's PKCS12 store (password Aa1234) at the
 * path in Temple, making its folders.
 */
public class TempleKeyStore {

    /** The file that pcsc.Temple loads. */
    static final String PATH = "/Users/user/xcode/gost/gost/GOST512_92614abffe38ce680fa1deb5a3e3f509147597e8.p12";

    public static void main(String[] args) throws Exception {
        Security.addProvider(new KalkanProvider());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410-2015", KalkanProvider.PROVIDER_NAME);
        generator.initialize(512);
        KeyPair pair = generator.generateKeyPair();
        String dn = "CN=Temple stand-in, O=KALKAN, C=KZ";
        char[] password = "Aa1234".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12", KalkanProvider.PROVIDER_NAME);
        ks.load(null, null);
        ks.setKeyEntry("temple", pair.getPrivate(), password,
                new Certificate[] {certificate(dn, pair.getPublic(), dn, pair.getPrivate())});
        File file = new File(PATH);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, password);
        }
        System.out.println("Wrote " + file);
    }

    /**
     * A certificate of key for subject, signed GOST 34.10-2015-512 by signer in issuer's name
     * through KALKAN (installed), read through KALKAN's X.509 factory.
     */
    public static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey signer)
            throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(new BigInteger(64, new SecureRandom()));
        generator.setIssuerDN(new X500Principal(issuer));
        generator.setSubjectDN(new X500Principal(subject));
        generator.setNotBefore(new Date());
        generator.setNotAfter(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
        generator.setPublicKey(key);
        generator.setSignatureAlgorithm(KNCAObjectIdentifiers.gost3411_2015_with_gost3410_2015_512.getId());
        byte[] der = generator.generate(signer, KalkanProvider.PROVIDER_NAME).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509", KalkanProvider.PROVIDER_NAME)
                .generateCertificate(new ByteArrayInputStream(der));
    }
}
