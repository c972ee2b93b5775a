/*
 * Runs KNCAOCSPChecker inside JDK PKIX validation of one end certificate against a local
 * OcspResponder, and checks which OCSPCode each good or wrong answer yields. Before each test,
 * start() builds a fresh responder with serial 1 good and 2 revoked, serves it over HTTP and
 * registers its CA in cas. stop() shuts the server afterwards. validate returns the
 * KalkanException from the failure's cause chain, so the tests compare error codes.
 */
package kz.gov.quaberex.kalkan.pkix.checker;

import static kz.gov.quaberex.kalkan.exception.OCSPCode.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigInteger;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.ocsp.RevokedStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kz.gov.quaberex.kalkan.enums.HashAlg;
import kz.gov.quaberex.kalkan.enums.HttpMethod;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.OCSPCode;
import kz.gov.quaberex.kalkan.stubs.OcspResponder;

class KNCAOCSPCheckerTest {

    /**
     * UNKNOWN is left out of the responder's table, so its serial is the one answered as unknown.
     */
    static final BigInteger GOOD = BigInteger.ONE, REVOKED = BigInteger.TWO, UNKNOWN = BigInteger.TEN;
    static final java.util.Date REVOKED_AT = new java.util.Date(1700000000000L);

    OcspResponder r;
    String url;
    /**
     * JUnit makes a new instance for each test, so the other CA added in refusesWrongAnswers does
     * not carry into other tests.
     */
    Map<X500Principal, X509Certificate> cas = new HashMap<>();

    @BeforeEach
    void start() throws Exception {
        r = new OcspResponder();
        r.table.put(GOOD, null);
        r.table.put(REVOKED, new RevokedStatus(REVOKED_AT, 1));
        url = r.start();
        cas.put(r.caCert.getSubjectX500Principal(), r.caCert);
    }

    @AfterEach
    void stop() {
        r.stop();
    }

    /** Validates the end certificate by PKIX with the checker added; the KalkanException of a failure, or null. */
    KalkanException validate(X509Certificate cert, HttpMethod method, String override, boolean nocheck) throws Exception {
        PKIXParameters p = new PKIXParameters(Set.of(new TrustAnchor(r.caCert, null)));
        // Turns off the JDK's own revocation checking, so revocation is decided only by
        // KNCAOCSPChecker.
        p.setRevocationEnabled(false);
        // The test certificates are GOST-signed, so their signatures are verified through the
        // KALKAN provider.
        p.setSigProvider("KALKAN");
        // Sends SHA-1 certificate ids and the nonce 01..08. With the override URL, a certificate
        // without an OCSP address is still checked. The flag makes the responder certificate's
        // nocheck extension required.
        p.addCertPathChecker(new KNCAOCSPChecker(cas,
                HashAlg.SHA1, method, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, override, nocheck, "KALKAN"));
        try {
            CertPathValidator.getInstance("PKIX").validate(
                    CertificateFactory.getInstance("X.509").generateCertPath(List.of(cert)), p);
            return null;
        } catch (CertPathValidatorException e) {
            // The checker's exception may arrive wrapped, so the cause chain is searched. Any
            // other failure is rethrown and fails the test.
            for (Throwable t = e; t != null; t = t.getCause())
                if (t instanceof KalkanException)
                    return (KalkanException) t;
            throw e;
        }
    }

    KalkanException validate(X509Certificate cert) throws Exception {
        return validate(cert, HttpMethod.GET, null, true);
    }

    @Test
    void validatesGoodCertificateByGetPostAndOverride() throws Exception {
        assertNull(validate(r.endCert(GOOD, url)));
        assertNull(validate(r.endCert(GOOD, url), HttpMethod.POST, null, true));
        assertNull(validate(r.endCert(GOOD, null), HttpMethod.GET, url, true));
    }

    @Test
    void revokedCarriesTimeAndReason() throws Exception {
        KalkanException e = validate(r.endCert(REVOKED, url));
        assertEquals(STATUS_REVOKED, e.getErrorCode());
        // The revocation time and reason given to the responder come back as details of the
        // exception.
        assertEquals(REVOKED_AT, e.get(KNCAOCSPChecker.REV_TIME));
        assertEquals(1, e.get(KNCAOCSPChecker.REV_REASON));
    }

    @Test
    void refusesWrongAnswers() throws Exception {
        Map<OCSPCode, Callable<X509Certificate>> cases = new LinkedHashMap<>();
        cases.put(STATUS_UNKNOWN, () -> r.endCert(UNKNOWN, url));
        cases.put(NONCES_NOT_EQUAL, () -> { r.nonce = new byte[8]; return r.endCert(GOOD, url); });
        // thisUpdate two hours and nextUpdate one hour before the answer make it already stale.
        cases.put(NEXT_UPDATE_NOT_SATISFIED, () -> { r.thisUpdate = -7200000; r.nextUpdate = -3600000L; return r.endCert(GOOD, url); });
        // An answer ten minutes old with no nextUpdate is refused, while one stamped at the
        // current time passes.
        cases.put(ALLOWED_PERIOD_NOT_SATISFIED, () -> { r.thisUpdate = -600000; return r.endCert(GOOD, url); });
        // The new certificate is signed by a fresh key under the CA's name, so it does not verify
        // against the CA.
        cases.put(OCSP_CERT_NOT_VALIDATED, () -> { r.newResponderCert(false, true); return r.endCert(GOOD, url); });
        // The responder certificate lacks id-pkix-ocsp-nocheck while the checker requires it.
        cases.put(NOCHECK_EXT_NOT_FOUND, () -> { r.newResponderCert(true, false); return r.endCert(GOOD, url); });
        cases.put(OCSP_URL_NOT_DEFINED, () -> r.endCert(GOOD, null));
        // Each lambda runs inside validate, after these resets. Every case therefore starts from
        // an honest responder with a nocheck certificate from its own CA and changes one thing.
        for (Map.Entry<OCSPCode, Callable<X509Certificate>> c : cases.entrySet()) {
            r.nonce = null;
            r.thisUpdate = 0;
            r.nextUpdate = null;
            r.newResponderCert(true, true);
            KalkanException e = validate(c.getValue().call());
            // Allowing null turns an unexpected success into an assertion failure rather than a
            // NullPointerException.
            assertEquals(c.getKey(), e == null ? null : e.getErrorCode());
        }
        // without nocheck, accepted when not required
        assertNull(validate(r.endCert(GOOD, url), HttpMethod.GET, null, false));
        // the responder of another configured CA does not vouch for this CA's certificates
        OcspResponder other = new OcspResponder("CN=Other CA,O=Stand-in,C=KZ");
        cas.put(other.caCert.getSubjectX500Principal(), other.caCert);
        // r now signs with a responder certificate that a configured CA issued validly, though not
        // the CA of the checked certificate.
        r.signAs(other);
        KalkanException e = validate(r.endCert(GOOD, url));
        assertEquals(OCSP_CERT_NOT_VALIDATED, e == null ? null : e.getErrorCode());
    }
}
