/*
 * Generates GOST R 34.10-2015 elliptic-curve key pairs, either in software through the Bouncy
 * Castle ECKeyPairGenerator or on a smart-card token. Both initialize methods record the chosen
 * parameters in ecParams and initialise engine, except an AKAlgorithmParameterSpec, which only
 * sets tokenSpec. generateKeyPair checks tokenSpec first, then requires a prior software
 * initialize, and builds the key objects from whatever ecParams holds. Later initialize calls
 * never clear tokenSpec, so once a token spec is given, token generation keeps precedence.
 */
package kz.gov.quaberex.kalkan.jce.provider.asymmetric.ecgost15;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.Map;

import kz.gov.quaberex.kalkan.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import org.bouncycastle.jce.provider.asymmetric.ec.EC5Util;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import kz.gov.quaberex.kalkan.pcsc.AKGOST3410_2015PrivateKey;
import kz.gov.quaberex.kalkan.pcsc.AKPublicKeyUtil;
import kz.gov.quaberex.kalkan.pcsc.TokenDispatcher;
import kz.gov.quaberex.kalkan.pcsc.generators.AKAlgorithmParameterSpec;
import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;

public class KeyPairGeneratorSpi
    extends KeyPairGenerator
{
    ECKeyGenerationParameters           param;
    int                                 certainty = 50;
    SecureRandom                        random = new SecureRandom();
    ECKeyPairGenerator                  engine = new ECKeyPairGenerator();

    /**
     * Maps a key size in bits to its named parameter set; initialize(int, SecureRandom) accepts
     * only these two sizes.
     */
    private static Map<Integer, ECGenParameterSpec> ecParameters = new HashMap<Integer, ECGenParameterSpec>();

    Object                              ecParams = null;
    int                                 strength = 512;
    boolean                             initialised = false;
    String                              algorithm;

    /**
     * When non-null, generateKeyPair creates keys on the token that this spec names instead of
     * using engine.
     */
    private AKAlgorithmParameterSpec tokenSpec = null;

    static 
    {
        ecParameters.put(256, new ECGenParameterSpec("Gost3410-2015-256-ParamSetA"));
        ecParameters.put(512, new ECGenParameterSpec("Gost3410-2015-512-ParamSetA"));
    }
    
    public KeyPairGeneratorSpi()
	{
        super("ECGOST3410-2015");
        
        algorithm = "ECGOST3410-2015";
    }

    /**
     * Resolves the size through ecParameters and delegates to the named-spec path; for example 256
     * selects Gost3410-2015-256-ParamSetA, and any other size such as 384 throws
     * InvalidParameterException.
     */
    public void initialize(
        int             strength,
        SecureRandom    random)
    {
        this.strength = strength;
        this.random = random;
        ecParams = ecParameters.get(strength);

        if (ecParams != null)
        {
            try
            {
                initialize((ECGenParameterSpec)ecParams, random);
            }
            catch (InvalidAlgorithmParameterException e)
            {
                // This signature cannot throw the checked InvalidAlgorithmParameterException, so
                // it is rethrown unchecked.
                throw new InvalidParameterException("key size not configurable.");
            }
        }
        else
        {
            throw new InvalidParameterException("unknown key size.");
        }
    }

    /**
     * Accepts a Bouncy Castle or JDK ECParameterSpec, one of the two GOST 2015 names, or a token
     * spec, and rejects anything else.
     */
    public void initialize(
        AlgorithmParameterSpec  params,
        SecureRandom            random)
        throws InvalidAlgorithmParameterException
    {
        if (params instanceof ECParameterSpec)
        {
            ECParameterSpec p = (ECParameterSpec)params;

            ecParams = params;
            // The Bouncy Castle spec supplies curve, generator and order only, so the domain
            // parameters are built without a cofactor.
            param = new ECKeyGenerationParameters(new ECDomainParameters(p.getCurve(), p.getG(), p.getN()), random);
            
            engine.init(param);
            initialised = true;
        }
        else if (params instanceof java.security.spec.ECParameterSpec)
        {
            java.security.spec.ECParameterSpec p = (java.security.spec.ECParameterSpec)params;

            ecParams = params;
            // JDK curve and point types are converted to Bouncy Castle ones before engine can use
            // them.
            ECCurve curve = EC5Util.convertCurve(p.getCurve());
            ECPoint g = EC5Util.convertPoint(curve, p.getGenerator(), false);

            param = new ECKeyGenerationParameters(
                         new ECDomainParameters(curve, g, p.getOrder(), BigInteger.valueOf(p.getCofactor())),
                                        random);

            engine.init(param);
            initialised = true;
        }
        else if (params instanceof ECGenParameterSpec)
        {
            String parameterSpecName = ((ECGenParameterSpec)params).getName();
            // Names are checked against the two supported sets before the curve table lookup, so
            // other names in that table are refused.
            if (!parameterSpecName.equals("Gost3410-2015-256-ParamSetA") && !parameterSpecName.equals("Gost3410-2015-512-ParamSetA") ) {
                throw new InvalidAlgorithmParameterException("inappropriate curve name: " + parameterSpecName);
            }
            ECDomainParameters ecP = ECGOST3410NamedCurves.getByName(parameterSpecName);
            if (ecP == null) {
                throw new InvalidAlgorithmParameterException("unknown curve name: " + parameterSpecName);
            }
            // ecParams is replaced by an ECNamedCurveSpec, which is a JDK ECParameterSpec; the
            // cast below and the last branch of generateKeyPair rely on this.
            ecParams = new ECNamedCurveSpec(
                    parameterSpecName,
                    ecP.getCurve(),
                    ecP.getG(),
                    ecP.getN(),
                    ecP.getH(),
                    ecP.getSeed());

            java.security.spec.ECParameterSpec p = (java.security.spec.ECParameterSpec)ecParams;

            ECCurve  curve = EC5Util.convertCurve(p.getCurve());
            ECPoint  g = EC5Util.convertPoint(curve, p.getGenerator(), false);

            param = new ECKeyGenerationParameters(
                         new ECDomainParameters(curve, g, p.getOrder(), BigInteger.valueOf(p.getCofactor())),
                                        random);

            engine.init(param);
            initialised = true;
        } else if (params instanceof AKAlgorithmParameterSpec)
        {
            // Only the token spec is stored; engine, param and initialised are left as they were.
            tokenSpec = (AKAlgorithmParameterSpec) params;
        }
        else
        {
            throw new InvalidAlgorithmParameterException("parameter object not a ECParameterSpec");
        }
    }

    public KeyPair generateKeyPair()
    {
        if (tokenSpec != null) // generate the key pair on the token
        {
            AKGOST3410_2015PrivateKey privateKey = null;
            PublicKey publicKey = null;
            try
            {
                AKToken token = TokenDispatcher.INSTANCE.instantiateToken(tokenSpec.getSmartcard(),tokenSpec.getPassword());
                // Always requests a GOST512 key under the given alias, whatever curve the token
                // spec implies.
                byte keyId = token.generateKeyPair("GOST512", tokenSpec.getAlias(),false, 0);
                // The private key object holds the token and key id, so signing goes through the
                // token rather than exposing key material.
                privateKey = new AKGOST3410_2015PrivateKey(token, keyId);
                publicKey = AKPublicKeyUtil.generatePublic("GOST512", token.getPublicKey("GOST512", keyId));
            }
            catch (KalkanException e)
            {
                // Any token failure becomes an unchecked exception naming the card terminal.
                throw new IllegalStateException(tokenSpec.getSmartcard().getTerminalName()+" Key Pair Generator failed");
            }
            return new KeyPair(publicKey , privateKey);
        } else if (!initialised)
        {
            throw new IllegalStateException("EC Key Pair Generator not initialised");
        } else
        {
            // Expected coordinate length in bytes, that of the curve's field: 32 for a 256-bit
            // curve, 64 for a 512-bit one.
            int k = (param.getDomainParameters().getCurve().getFieldSize() + 7) / 8;
	        ECPublicKeyParameters pub = null;
	        ECPrivateKeyParameters priv = null;

            // regenerate until both coordinates are full length with no zero first or last byte
            boolean isCorrectPublic = false;
            // Draws fresh pairs until both public coordinates pass the checks below, printing the
            // reason for each rejection to stderr.
            while (!isCorrectPublic){
                AsymmetricCipherKeyPair pair = engine.generateKeyPair();
                pub = (ECPublicKeyParameters) pair.getPublic();
                priv = (ECPrivateKeyParameters) pair.getPrivate();

                byte[] bt_y = pub.getQ().getY().toBigInteger().toByteArray();
                byte[] bt_x = pub.getQ().getX().toBigInteger().toByteArray();

                // toByteArray gives minimal two's-complement bytes: a length below k, or exactly k
                // with a leading zero sign byte, both mean the unsigned value is shorter than k
                // bytes. With k = 64, a coordinate whose top bit is set yields 65 bytes starting
                // with 0 and is accepted.
                if (bt_x.length < k || bt_y.length < k  ){
                	System.err.println("we want longer value!");
                }else if (  (bt_x.length == k && bt_x[0] ==0) || (bt_y.length == k && bt_y[0] ==0)  ) {
                	System.err.println("first byte is 0!");
                } else if (bt_x[bt_x.length-1] ==0 || bt_y[bt_y.length-1] == 0) {
                	System.err.println("last byte is 0!");
                } else {
                    isCorrectPublic = true;
                }
            }
           	

            // The public key gets the recorded parameters, and the private key gets both them and
            // the public key.
            if (ecParams instanceof ECParameterSpec)
            {
                ECParameterSpec p = (ECParameterSpec)ecParams;

                EcGost3410_2015PublicKey pubKey = new EcGost3410_2015PublicKey(algorithm, pub, p);
                return new KeyPair(pubKey, new EcGost3410_2015PrivateKey(algorithm, priv, pubKey, p));
            }
            else if (ecParams == null)
            {
                return new KeyPair(new EcGost3410_2015PublicKey(algorithm, pub), new EcGost3410_2015PrivateKey(algorithm, priv));
            }
            else
            {
                java.security.spec.ECParameterSpec p = (java.security.spec.ECParameterSpec)ecParams;

                EcGost3410_2015PublicKey pubKey = new EcGost3410_2015PublicKey(algorithm, pub, p);
                return new KeyPair(pubKey, new EcGost3410_2015PrivateKey(algorithm, priv, pubKey, p));
            }
        }
    }
}
