package kz.gov.quaberex.kalkan.jce.provider.cms;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Content source for CMS generators, which stream it through write.
 */
public interface CMSProcessable
{
    /**
     * Generic routine to copy out the data we want processed.
     */
    public void write(
            OutputStream out)
        throws IOException, CMSException;

    /**
     * Return the underlying data.
     */
    public Object getContent();
}
