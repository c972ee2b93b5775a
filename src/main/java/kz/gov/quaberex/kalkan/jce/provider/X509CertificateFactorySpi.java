/*
 * Passes each certificate, CRL and cert-path call unchanged to one JDK X.509 factory held for the
 * life of the instance, so parsing, encodings and exceptions are those of the SUN provider.
 */
package kz.gov.quaberex.kalkan.jce.provider;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * X.509 certificate factory: the JDK's own. Its certificates build their public keys through the
 * KeyFactory registered under the key's object identifier (KALKAN's for GOST 34.10-2015 keys, once
 * KALKAN is installed) and verify with the Signature registered under the signature's identifier.
 */
public class X509CertificateFactorySpi extends CertificateFactorySpi {

    /**
     * Created once per instance in the constructor and used by every engine method.
     */
    private final CertificateFactory jdk;

    /**
     * Construction fails with the GeneralSecurityException from getInstance when the SUN provider
     * or its X.509 factory is unavailable.
     */
    public X509CertificateFactorySpi() throws GeneralSecurityException {
        jdk = CertificateFactory.getInstance("X.509", "SUN");
    }

    @Override
    public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
        // Reads one certificate per call, consuming the stream as the JDK factory does.
        return jdk.generateCertificate(in);
    }

    @Override
    public Collection<? extends Certificate> engineGenerateCertificates(InputStream in) throws CertificateException {
        return jdk.generateCertificates(in);
    }

    @Override
    public CRL engineGenerateCRL(InputStream in) throws CRLException {
        return jdk.generateCRL(in);
    }

    @Override
    public Collection<? extends CRL> engineGenerateCRLs(InputStream in) throws CRLException {
        return jdk.generateCRLs(in);
    }

    @Override
    public CertPath engineGenerateCertPath(InputStream in) throws CertificateException {
        return jdk.generateCertPath(in);
    }

    @Override
    public CertPath engineGenerateCertPath(InputStream in, String encoding) throws CertificateException {
        return jdk.generateCertPath(in, encoding);
    }

    @Override
    public CertPath engineGenerateCertPath(List<? extends Certificate> certificates) throws CertificateException {
        // Builds a path from certificates already parsed, so no stream is read.
        return jdk.generateCertPath(certificates);
    }

    @Override
    public Iterator<String> engineGetCertPathEncodings() {
        // The encodings offered are exactly those of the JDK factory.
        return jdk.getCertPathEncodings();
    }
}
