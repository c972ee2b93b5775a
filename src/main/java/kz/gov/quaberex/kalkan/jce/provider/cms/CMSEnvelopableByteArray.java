/*
 * Marks byte-array content for enveloping; all behaviour is inherited.
 */
package kz.gov.quaberex.kalkan.jce.provider.cms;

public class CMSEnvelopableByteArray
    extends CMSProcessableByteArray
{
    public CMSEnvelopableByteArray(
        byte[]  data)
    {
        super(data);
    }
}
