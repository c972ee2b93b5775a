/*
 * Common type for certificate statuses; its GOOD constant is declared as null.
 */
package kz.gov.quaberex.kalkan.ocsp;

public interface CertificateStatus {

    CertificateStatus GOOD = null;
}
