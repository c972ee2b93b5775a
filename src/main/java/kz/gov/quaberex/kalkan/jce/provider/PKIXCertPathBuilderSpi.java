package kz.gov.quaberex.kalkan.jce.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathBuilderSpi;
import java.security.cert.CertPathParameters;

/**
 * CertPathBuilder PKIX: hands the parameters on to the JDK's PKIX builder (provider SUN), which
 * verifies the signatures with the signature provider named in the parameters.
 */
public class PKIXCertPathBuilderSpi extends CertPathBuilderSpi {

    @Override
    public CertPathBuilderResult engineBuild(CertPathParameters params)
            throws CertPathBuilderException, InvalidAlgorithmParameterException {
        CertPathBuilder builder;
        try {
            // Naming SUN keeps this lookup from resolving back to this class when KALKAN is ranked
            // first.
            builder = CertPathBuilder.getInstance("PKIX", "SUN");
        } catch (GeneralSecurityException e) {
            // A missing SUN builder is reported as a build failure, with the cause attached.
            throw new CertPathBuilderException(e);
        }
        // Parameters are passed unchanged; types that SUN rejects raise
        // InvalidAlgorithmParameterException.
        return builder.build(params);
    }
}
