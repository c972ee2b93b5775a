/*
 * Callback contract that supplies a password as a char array when asked.
 */
package kz.gov.quaberex.kalkan.openssl;

public interface PasswordFinder {

    char[] getPassword();

}
