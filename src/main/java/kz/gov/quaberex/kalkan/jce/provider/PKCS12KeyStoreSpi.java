package kz.gov.quaberex.kalkan.jce.provider;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.JDKPKCS12KeyStore;

import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;

/**
 * PKCS#12 key store: the library's store, with certificates from KALKAN's X.509 factory and GOST
 * 34.10-2015 private keys (PKCS#8, as their getEncoded gives) rebuilt by KALKAN's key factory.
 * Other keys, RSA among them, are left to the library, and so are the library's default
 * encryptions.
 */
public class PKCS12KeyStoreSpi extends JDKPKCS12KeyStore {

    private final Provider provider;

    public PKCS12KeyStoreSpi() {
        // A new provider instance is used directly, so unwrapping GOST keys does not need KALKAN
        // in the installed provider list.
        this(new KalkanProvider());
    }

    private PKCS12KeyStoreSpi(Provider provider) {
        // The first identifier encrypts keys and the second encrypts certificates, the same pair
        // as the library's own store.
        super(provider, PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC,
                PKCSObjectIdentifiers.pbewithSHAAnd40BitRC2_CBC);
        this.provider = provider;
    }

    @Override
    protected PrivateKey unwrapKey(AlgorithmIdentifier algId, byte[] data, char[] password, boolean wrongPKCS12Zero)
            throws IOException {
        // Decrypts here only to read the key algorithm; for other keys, super.unwrapKey decrypts
        // the data again.
        byte[] pkcs8 = cryptData(false, algId, password, wrongPKCS12Zero, data);
        DERObjectIdentifier keyAlg = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(pkcs8))
                .getAlgorithmId().getObjectId();
        if (!keyAlg.equals(KNCAObjectIdentifiers.gost3410_2015_512) && !keyAlg.equals(KNCAObjectIdentifiers.gost3410_2015_256))
            return super.unwrapKey(algId, data, password, wrongPKCS12Zero);
        try {
            // getInstance with a Provider object skips the provider list lookup.
            return KeyFactory.getInstance("ECGOST3410-2015", provider).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        } catch (GeneralSecurityException e) {
            // unwrapKey may only throw IOException, so factory errors are wrapped with their
            // cause.
            throw new IOException("exception unwrapping private key - " + e, e);
        }
    }
}
