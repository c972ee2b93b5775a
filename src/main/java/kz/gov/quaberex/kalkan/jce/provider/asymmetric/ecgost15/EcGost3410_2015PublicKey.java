package kz.gov.quaberex.kalkan.jce.provider.asymmetric.ecgost15;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jce.provider.JCEECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;

import kz.gov.quaberex.kalkan.asn1.cryptopro.ECGOST3410NamedCurves;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;

/**
 * GOST 34.10-2015 public key. Encoded as a SubjectPublicKeyInfo whose parameters are SEQUENCE {
 * parameter set, digest } and whose key is an OCTET STRING of X then Y, each little-endian.
 */
public class EcGost3410_2015PublicKey extends JCEECPublicKey {

    public EcGost3410_2015PublicKey(String algorithm, ECPublicKeyParameters params) {
        super(algorithm, params);
    }

    public EcGost3410_2015PublicKey(String algorithm, ECPublicKeyParameters params, ECParameterSpec spec) {
        super(algorithm, params, spec);
    }

    public EcGost3410_2015PublicKey(String algorithm, ECPublicKeyParameters params, java.security.spec.ECParameterSpec spec) {
        super(algorithm, params, spec);
    }

    /**
     * A GOST 34.310-2004 key encodes as AKPublicKeyUtil builds it; a key over a curve other than the
     * GOST 34.10-2015 parameter sets keeps the library's encoding.
     */
    @Override
    public byte[] getEncoded() {
        // Keys that KeyFactorySpi names ECGOST34310 keep the fixed 2004 identifiers; all others
        // are matched by curve order.
        AlgorithmIdentifier algId = "ECGOST34310".equals(getAlgorithm()) ? new AlgorithmIdentifier(KNCAObjectIdentifiers.gost34310_2004,
                new DERSequence(new ASN1Encodable[] {KNCAObjectIdentifiers.gost34310_2004_PKIGOVKZ_A, KNCAObjectIdentifiers.gost34311_95_TestParamSet}))
                : algorithmIdentifier(getParameters().getN());
        if (algId == null)
            return super.getEncoded();
        // Coordinate length comes from the field size, not the order: 32 bytes for a 256-bit p, 64
        // for a 512-bit p.
        int len = (getParameters().getCurve().getFieldSize() + 7) / 8;
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        // X then Y, each exactly len bytes; KeyFactorySpi splits the octets in half to read them
        // back.
        key.write(littleEndian(getQ().getX().toBigInteger(), len), 0, len);
        key.write(littleEndian(getQ().getY().toBigInteger(), len), 0, len);
        return new SubjectPublicKeyInfo(algId, new DEROctetString(key.toByteArray())).getDEREncoded();
    }

    /**
     * The algorithm identifier of a key over the parameter set of order n, or null.
     */
    static AlgorithmIdentifier algorithmIdentifier(BigInteger n) {
        // getByName never returns null for these two names, because the static block of
        // ECGOST3410NamedCurves defines both.
        for (String name : new String[] {"Gost3410-2015-256-ParamSetA", "Gost3410-2015-512-ParamSetA"}) {
            if (ECGOST3410NamedCurves.getByName(name).getN().equals(n)) {
                ASN1EncodableVector params = new ASN1EncodableVector();
                params.add(ECGOST3410NamedCurves.getOID(name));
                // The digest entry is the 512-bit GOST 34.11-2015 identifier for both key sizes.
                params.add(KNCAObjectIdentifiers.gost3411_2015_512);
                // An order of more than 256 bits gives the 512-bit key identifier; the 256-bit
                // set's 255-bit order gives the 256-bit one.
                return new AlgorithmIdentifier(n.bitLength() > 256 ? KNCAObjectIdentifiers.gost3410_2015_512
                        : KNCAObjectIdentifiers.gost3410_2015_256, new DERSequence(params));
            }
        }
        return null;
    }

    /**
     * value as len bytes, least significant first.
     */
    static byte[] littleEndian(BigInteger value, int len) {
        // toByteArray is big-endian with a possible leading sign byte. Reading from the end keeps
        // the low len bytes and zero-pads the top; for example, 0x01FF with len 4 gives ff 01 00
        // 00.
        byte[] be = value.toByteArray();
        byte[] ret = new byte[len];
        for (int i = 0; i < len && i < be.length; i++)
            ret[i] = be[be.length - 1 - i];
        return ret;
    }
}
