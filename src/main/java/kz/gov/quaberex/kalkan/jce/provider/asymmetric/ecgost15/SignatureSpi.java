/*
 * Computes and checks GOST 34.10-2015 signatures over a GOST 34.11-2015 512-bit digest.
 * Initialisation picks one of two signing paths: a software key is converted to library parameters
 * and loaded into the signer, while a token key is only remembered. Every update feeds the shared
 * digest. Sign and verify finish that digest. Signing then either sends the hash to the token or
 * signs in software and packs the two numbers into fixed-width halves. An init call must come
 * first, because it sets the key state and resets the digest.
 */
package kz.gov.quaberex.kalkan.jce.provider.asymmetric.ecgost15;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.bouncycastle.jce.provider.asymmetric.ec.ECUtil;

import kz.gov.quaberex.kalkan.crypto.digests.GOST3411_2015_512Digest;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.pcsc.AKGOST3410_2015PrivateKey;

/**
 * Signature ECGOST3410-2015-512: GOST 34.11-2015-512 digest, GOST 34.10-2015 signature as s then
 * r, each as long as the curve order, big-endian. A key on a token signs on its token.
 */
public class SignatureSpi extends java.security.SignatureSpi {

    /**
     * Holds all message bytes fed since the last init; hash() finishes it.
     */
    private final GOST3411_2015_512Digest digest = new GOST3411_2015_512Digest();
    private final ECGOST3410Signer signer = new ECGOST3410Signer();
    /**
     * Set only for software keys and public keys; null when the private key lives on a token.
     */
    private ECKeyParameters key;
    /**
     * Non-null only after engineInitSign with a token key; engineSign tests it first to choose the
     * token path.
     */
    private AKGOST3410_2015PrivateKey tokenKey;

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        // Any other key type is re-read from its X.509 encoding by this package's key factory, so
        // it must yield an ECPublicKey before it can be used.
        if (!(publicKey instanceof ECPublicKey)) {
            // a key whose encoding the key factory reads, as certificates hand out
            try {
                publicKey = new KeyFactorySpi().engineGeneratePublic(new X509EncodedKeySpec(publicKey.getEncoded()));
            } catch (Exception e) {
                // Any failure while re-reading the key, including a null encoding, ends here with
                // the key's algorithm name in the message.
                throw new InvalidKeyException("unsupported key: " + publicKey.getAlgorithm());
            }
            if (!(publicKey instanceof ECPublicKey))
                throw new InvalidKeyException("not a GOST public key: " + publicKey.getAlgorithm());
        }
        // ECUtil turns the JCA key into library parameters; the cast relies on it returning EC
        // parameters.
        init(false, (ECKeyParameters) ECUtil.generatePublicKeyParameter(publicKey), null);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        // A token key skips the conversion: its private value is not exported, so the signer is
        // left untouched and signing goes to the card.
        if (privateKey instanceof AKGOST3410_2015PrivateKey)
            init(true, null, (AKGOST3410_2015PrivateKey) privateKey);
        else
            init(true, (ECKeyParameters) ECUtil.generatePrivateKeyParameter(privateKey), null);
    }

    private void init(boolean forSigning, ECKeyParameters key, AKGOST3410_2015PrivateKey tokenKey) {
        this.key = key;
        this.tokenKey = tokenKey;
        // With a token key the signer keeps whatever state an earlier init gave it, and engineSign
        // never uses it.
        if (key != null)
            signer.init(forSigning, key);
        // Drops data left from an earlier session, so re-initialising starts a new message.
        digest.reset();
    }

    @Override
    protected void engineUpdate(byte b) {
        digest.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) {
        digest.update(b, off, len);
    }

    private byte[] hash() {
        // Sized from the digest itself: 64 bytes for the 512-bit hash.
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return hash;
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        if (tokenKey != null) {
            try {
                // The card receives the finished hash, not the message, together with the
                // algorithm name "GOST512" and the key's id on the card.
                return tokenKey.getToken().sign("GOST512", hash(), tokenKey.getKeyId());
            } catch (KalkanException e) {
                throw new SignatureException(e);
            }
        }
        // The library signer returns r at index 0 and s at index 1; they are written below as s
        // first, then r.
        BigInteger[] rs = signer.generateSignature(hash());
        // Field width is the byte length of the curve order, rounded up: a 512-bit order gives
        // (512+7)/8 = 64, so the signature is 128 bytes.
        int len = (key.getParameters().getN().bitLength() + 7) / 8;
        byte[] sig = new byte[2 * len];
        put(rs[1], sig, 0, len);
        put(rs[0], sig, len, len);
        return sig;
    }

    private static void put(BigInteger value, byte[] out, int off, int len) {
        // toByteArray may add a leading zero sign byte, for example 65 bytes for a 64-byte value
        // whose top bit is set.
        byte[] b = value.toByteArray();
        // Copying only the last n bytes drops that sign byte. A shorter value lands right-aligned,
        // and the fresh array supplies the leading zeros.
        int n = Math.min(b.length, len);
        System.arraycopy(b, b.length - n, out, off + len - n, n);
    }

    @Override
    protected boolean engineVerify(byte[] sig) throws SignatureException {
        // Splits into halves in signing order, s then r. With an odd length the last byte is
        // ignored, for example 129 bytes gives two 64-byte halves.
        int len = sig.length / 2;
        byte[] s = new byte[len];
        byte[] r = new byte[len];
        System.arraycopy(sig, 0, s, 0, len);
        System.arraycopy(sig, len, r, 0, len);
        // Both halves are read as unsigned big-endian numbers, and the signer takes r before s.
        return signer.verifySignature(hash(), new BigInteger(1, r), new BigInteger(1, s));
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        // The old string-keyed parameter API always throws this unchecked exception.
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new UnsupportedOperationException("engineGetParameter unsupported");
    }
}
