package kz.gov.quaberex.kalkan.jce.provider.asymmetric.ecgost15;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.jce.provider.JCEECPrivateKey;
import org.bouncycastle.jce.provider.JCEECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;

/**
 * GOST 34.10-2015 private key. Encoded as PKCS#8 with the public key's algorithm identifier and
 * an OCTET STRING of d, little-endian.
 */
public class EcGost3410_2015PrivateKey extends JCEECPrivateKey {

    public EcGost3410_2015PrivateKey(String algorithm, ECPrivateKeyParameters params) {
        super(algorithm, params);
    }

    public EcGost3410_2015PrivateKey(String algorithm, ECPrivateKeyParameters params, JCEECPublicKey pubKey, ECParameterSpec spec) {
        super(algorithm, params, pubKey, spec);
    }

    public EcGost3410_2015PrivateKey(String algorithm, ECPrivateKeyParameters params, JCEECPublicKey pubKey, java.security.spec.ECParameterSpec spec) {
        super(algorithm, params, pubKey, spec);
    }

    /**
     * A key over a curve other than the GOST 34.10-2015 parameter sets keeps the library's encoding.
     */
    @Override
    public byte[] getEncoded() {
        // The identifier is chosen by the order n alone, so any curve with one set's order encodes
        // as that set.
        AlgorithmIdentifier algId = EcGost3410_2015PublicKey.algorithmIdentifier(getParameters().getN());
        if (algId == null)
            return super.getEncoded();
        // Byte length comes from the order; for example, the 256-bit set's 255-bit order gives
        // (255+7)/8 = 32.
        int len = (getParameters().getN().bitLength() + 7) / 8;
        // d is written little-endian and zero-padded to len bytes; KeyFactorySpi reads it back in
        // the same order.
        byte[] d = EcGost3410_2015PublicKey.littleEndian(getD(), len);
        return new PrivateKeyInfo(algId, new DEROctetString(d).toASN1Object()).getDEREncoded();
    }
}
