package kz.gov.quaberex.kalkan.jce.provider;

import java.security.Provider;

/**
 * The KALKAN security provider: GOST 34.10-2015 keys and signatures, GOST 34.11-2015 digests,
 * token key stores and the services of the OCSP check.
 */
public class KalkanProvider extends Provider {

    public static final String PROVIDER_NAME = "KALKAN";

    private static final String ECGOST15 = "kz.gov.quaberex.kalkan.jce.provider.asymmetric.ecgost15.";

    public KalkanProvider() {
        super(PROVIDER_NAME, "1.0", "KALKAN security provider");

        put("KeyPairGenerator.ECGOST3410-2015", ECGOST15 + "KeyPairGeneratorSpi");
    }
}
