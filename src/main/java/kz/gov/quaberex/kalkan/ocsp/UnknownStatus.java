/*
 * A certificate status that carries no data beyond its type.
 */
package kz.gov.quaberex.kalkan.ocsp;

public class UnknownStatus 
    implements CertificateStatus {
}
