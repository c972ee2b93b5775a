/*
 * Marks byte-array content for signing; all behaviour is inherited.
 */
package kz.gov.quaberex.kalkan.jce.provider.cms;

public class CMSSignableByteArray
    extends CMSProcessableByteArray
{
    public CMSSignableByteArray(
        byte[]  data)
    {
        super(data);
    }
}
