/*
 * Checked exception that carries only a message, passed to Exception.
 */
package kz.gov.quaberex.kalkan.jce.provider;

public class PKIXNameConstraintValidatorException
    extends Exception
{
    public PKIXNameConstraintValidatorException(
        String    msg)
    {
        super(msg);
    }
}
