/*
 * Identifies an enveloped-data recipient by certificate selector fields plus a raw key identifier.
 * equals and hashCode agree on the same four values (key identifier, subject key identifier,
 * serial number and issuer string), so ids work as map keys.
 */
package kz.gov.quaberex.kalkan.jce.provider.cms;

import java.math.BigInteger;
import java.security.cert.X509CertSelector;

import kz.gov.quaberex.kalkan.util.Arrays;

/**
 * identifies a recipient of an enveloped data object.
 */
public class RecipientId
    extends X509CertSelector
{
    byte[]  keyIdentifier = null;

    /**
     * set the key identifier
     */
    public void setKeyIdentifier(
        byte[]  keyIdentifier)
    {
        this.keyIdentifier = keyIdentifier;
    }
    public byte[] getKeyIdentifier()
	{
		return keyIdentifier;
	}
    public int hashCode()
    {
        // Combines the parts by XOR; a null serial number or issuer contributes nothing.
        int code = Arrays.hashCode(keyIdentifier) ^ Arrays.hashCode(getSubjectKeyIdentifier());

        BigInteger serialNumber = getSerialNumber();
        if (serialNumber != null)
        {
            code ^= serialNumber.hashCode();
        }

        String issuer = getIssuerAsString(); 
        if (issuer != null)
        {
            code ^= issuer.hashCode();
        }

        return code;
    }

    public boolean equals(
        Object  o)
    {
        if (!(o instanceof RecipientId))
        {
            return false;
        }

        RecipientId id = (RecipientId)o;

        // All four values must match; two nulls count as equal.
        return Arrays.areEqual(keyIdentifier, id.keyIdentifier)
            && Arrays.areEqual(getSubjectKeyIdentifier(), id.getSubjectKeyIdentifier())
            && equalsObj(getSerialNumber(), id.getSerialNumber())
            && equalsObj(getIssuerAsString(), id.getIssuerAsString());
    }

    private boolean equalsObj(
        Object  o1,
        Object  o2)
    {
        return (o1 != null) ? o1.equals(o2) : o2 == null;
    }
}
