/*
 * Registers each service of the KALKAN provider as a mapping from "Type.Name" to the name of the
 * class that implements it; the JCA framework loads and instantiates that class by reflection when
 * getInstance asks this provider for the service. alias adds both the dotted and the
 * "OID."-prefixed form of an identifier, so a lookup by the identifier found in a key or
 * certificate reaches the same class as the plain name. Token key stores are registered under the
 * type names from TokenDispatcher, each pointing at a nested class of AKKeyStoreSpi.
 */
package kz.gov.quaberex.kalkan.jce.provider;

import java.security.Provider;

import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.pcsc.TokenDispatcher;

/**
 * The KALKAN security provider: GOST 34.10-2015 keys and signatures, GOST 34.11-2015 digests,
 * PKCS#12 and token key stores, X.509 certificates and the services of the OCSP check.
 */
public class KalkanProvider extends Provider {

    public static final String PROVIDER_NAME = "KALKAN";

    private static final String PROVIDER = "kz.gov.quaberex.kalkan.jce.provider.";
    private static final String ECGOST15 = PROVIDER + "asymmetric.ecgost15.";
    /**
     * The trailing $ joins the nested class name, as the binary name of a nested class requires.
     */
    private static final String AKSTORE = "kz.gov.quaberex.kalkan.pcsc.AKKeyStoreSpi$";

    public KalkanProvider() {
        super(PROVIDER_NAME, "1.0", "KALKAN security provider");

        put("KeyPairGenerator.ECGOST3410-2015", ECGOST15 + "KeyPairGeneratorSpi");

        put("MessageDigest.GOST3411-2015-512", ECGOST15 + "DigestSpi");
        alias("MessageDigest", KNCAObjectIdentifiers.gost3411_2015_512.getId(), "GOST3411-2015-512");
        put("MessageDigest.SHA-1", "org.bouncycastle.jce.provider.JDKMessageDigest$SHA1");
        // Maps the dotted SHA-1 identifier to the SHA-1 entry above.
        alias("MessageDigest", "1.3.14.3.2.26", "SHA-1");

        put("Signature.ECGOST3410-2015-512", ECGOST15 + "SignatureSpi");
        // Gives the same 512-bit signature a second name, ECGOST3410-2015.
        put("Alg.Alias.Signature.ECGOST3410-2015", "ECGOST3410-2015-512");
        alias("Signature", KNCAObjectIdentifiers.gost3411_2015_with_gost3410_2015_512.getId(), "ECGOST3410-2015-512");

        // One key factory answers both the X.509 type and the GOST name, and the two identifier
        // aliases below point at the GOST name.
        put("KeyFactory.X.509", ECGOST15 + "KeyFactorySpi");
        put("KeyFactory.ECGOST3410-2015", ECGOST15 + "KeyFactorySpi");
        alias("KeyFactory", KNCAObjectIdentifiers.gost3410_2015_512.getId(), "ECGOST3410-2015");
        alias("KeyFactory", KNCAObjectIdentifiers.gost3410_2015_256.getId(), "ECGOST3410-2015");

        put("KeyStore.PKCS12", PROVIDER + "PKCS12KeyStoreSpi");
        put("CertificateFactory.X.509", PROVIDER + "X509CertificateFactorySpi");
        put("CertStore.Collection", "org.bouncycastle.jce.provider.CertStoreCollectionSpi");
        put("CertPathBuilder.PKIX", PROVIDER + "PKIXCertPathBuilderSpi");

        put("KeyStore." + TokenDispatcher.KZIDCARD, AKSTORE + "KZIDCard");
        put("KeyStore." + TokenDispatcher.KAZTOKEN, AKSTORE + "Kaztoken");
        put("KeyStore." + TokenDispatcher.ETOKEN72K, AKSTORE + "EToken72K");
        put("KeyStore." + TokenDispatcher.ETOKEN5110, AKSTORE + "EToken5110");
        put("KeyStore." + TokenDispatcher.JACARTA, AKSTORE + "JaCarta");
        put("KeyStore." + TokenDispatcher.AKEY, AKSTORE + "AKey");
    }

    /**
     * Registers an object identifier under its dotted form and with the "OID." prefix.
     */
    private void alias(String type, String oid, String name) {
        // For example, type KeyFactory and the 256-bit key identifier give
        // Alg.Alias.KeyFactory.1.2.643.7.1.1.1.1 and Alg.Alias.KeyFactory.OID.1.2.643.7.1.1.1.1,
        // both naming ECGOST3410-2015.
        put("Alg.Alias." + type + "." + oid, name);
        put("Alg.Alias." + type + ".OID." + oid, name);
    }
}
