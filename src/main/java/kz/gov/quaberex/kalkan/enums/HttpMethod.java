package kz.gov.quaberex.kalkan.enums;

/**
 * How an OCSP request is sent.
 */
public enum HttpMethod {
    GET,
    POST
}
