/*
 * Turns encoded key specs into key objects. A public key read from X.509 bytes is either RSA,
 * handed to the default RSA key factory, or an elliptic-curve key whose algorithm name comes from
 * algorithm and whose curve comes from domain. A private key read from PKCS#8 bytes also gets its
 * public key, computed from the curve generator. littleEndian reverses byte order because these
 * encodings store numbers least significant byte first, and any failure other than
 * InvalidKeySpecException is wrapped in one.
 */
package kz.gov.quaberex.kalkan.jce.provider.asymmetric.ecgost15;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;

import kz.gov.quaberex.kalkan.asn1.cryptopro.ECGOST3410NamedCurves;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;

/**
 * KeyFactory X.509 and ECGOST3410-2015: reads X.509 public keys of RSA, GOST 34.10-2015 and GOST
 * 34.310-2004, and PKCS#8 private keys of GOST 34.10-2015 (encodings as in the key classes).
 */
public class KeyFactorySpi extends java.security.KeyFactorySpi {

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof X509EncodedKeySpec))
            throw new InvalidKeySpecException("unsupported key spec: " + keySpec);
        try {
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(ASN1Sequence.fromByteArray(((X509EncodedKeySpec) keySpec).getEncoded()));
            DERObjectIdentifier alg = info.getAlgorithmId().getObjectId();
            // RSA keys go, with the original spec, to KeyFactory.getInstance("RSA"), which takes
            // the most preferred installed provider.
            if (alg.equals(PKCSObjectIdentifiers.rsaEncryption))
                return KeyFactory.getInstance("RSA").generatePublic(keySpec);
            // algorithm runs before domain, so an unknown key identifier is reported as such
            // rather than as an unknown curve.
            String algorithm = algorithm(alg);
            ECDomainParameters domain = domain(info.getAlgorithmId());
            // The key is an OCTET STRING of X then Y of equal length; a key of another ASN.1 type
            // fails the cast and is reported through the generic catch.
            byte[] xy = ((ASN1OctetString) info.getPublicKey()).getOctets();
            // For a 512-bit curve the 128 octets split into X from bytes 0 to 63 and Y from bytes
            // 64 to 127.
            int len = xy.length / 2;
            ECPublicKeyParameters q = new ECPublicKeyParameters(domain.getCurve().createPoint(
                    littleEndian(xy, 0, len), littleEndian(xy, len, len), false), domain);
            return new EcGost3410_2015PublicKey(algorithm, q, spec(domain));
        } catch (InvalidKeySpecException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidKeySpecException("cannot read public key: " + e, e);
        }
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof PKCS8EncodedKeySpec))
            throw new InvalidKeySpecException("unsupported key spec: " + keySpec);
        try {
            PrivateKeyInfo info = PrivateKeyInfo.getInstance(ASN1Sequence.fromByteArray(((PKCS8EncodedKeySpec) keySpec).getEncoded()));
            String algorithm = algorithm(info.getAlgorithmId().getObjectId());
            ECDomainParameters domain = domain(info.getAlgorithmId());
            ECNamedCurveSpec spec = spec(domain);
            byte[] d = ((ASN1OctetString) info.getPrivateKey()).getOctets();
            // d is stored least significant byte first; bytes {0x01, 0x02} give 0x0201 = 513.
            BigInteger x = littleEndian(d, 0, d.length);
            // The public key is recomputed as G multiplied by d rather than read from the
            // encoding, and is stored in the private key with the same spec.
            EcGost3410_2015PublicKey pub = new EcGost3410_2015PublicKey(algorithm,
                    new ECPublicKeyParameters(domain.getG().multiply(x), domain), spec);
            return new EcGost3410_2015PrivateKey(algorithm, new ECPrivateKeyParameters(x, domain), pub, spec);
        } catch (InvalidKeySpecException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidKeySpecException("cannot read private key: " + e, e);
        }
    }

    private static String algorithm(DERObjectIdentifier alg) throws InvalidKeySpecException {
        if (alg.equals(KNCAObjectIdentifiers.gost3410_2015_512) || alg.equals(KNCAObjectIdentifiers.gost3410_2015_256))
            return "ECGOST3410-2015";
        if (alg.equals(KNCAObjectIdentifiers.gost34310_2004))
            return "ECGOST34310";
        throw new InvalidKeySpecException("unknown key algorithm: " + alg.getId());
    }

    /**
     * The curve that the parameters SEQUENCE { parameter set, digest } name.
     */
    private static ECDomainParameters domain(AlgorithmIdentifier algId) throws InvalidKeySpecException {
        // Only the first element, the parameter set, selects the curve; the digest identifier
        // after it is not read. Parameters that are not a sequence, or whose first element is not
        // an identifier, end in the callers' generic catch.
        DERObjectIdentifier oid = (DERObjectIdentifier) ASN1Sequence.getInstance(algId.getParameters()).getObjectAt(0);
        // Identifiers not defined in ECGOST3410NamedCurves fall through to the library's GOST
        // 34.10-2001 table.
        ECDomainParameters domain = ECGOST3410NamedCurves.getByOID(oid);
        if (domain == null)
            throw new InvalidKeySpecException("unknown curve: " + oid.getId());
        return domain;
    }

    private static ECNamedCurveSpec spec(ECDomainParameters domain) {
        // Wraps any domain in a named spec under the fixed name GOST.
        return new ECNamedCurveSpec("GOST", domain.getCurve(), domain.getG(), domain.getN(), domain.getH());
    }

    /**
     * Reverses len bytes starting at off into big-endian order and reads them as unsigned, so a
     * set top bit never makes the value negative.
     */
    private static BigInteger littleEndian(byte[] data, int off, int len) {
        byte[] be = new byte[len];
        for (int i = 0; i < len; i++)
            be[i] = data[off + len - 1 - i];
        return new BigInteger(1, be);
    }

    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        // Keys cannot be turned back into specs through this factory.
        throw new InvalidKeySpecException("not supported");
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        // Keys from other providers are not converted.
        throw new InvalidKeyException("not supported");
    }
}
