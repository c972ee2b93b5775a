/*
 * IOException subtype that carries only a message string.
 */
package kz.gov.quaberex.kalkan.openssl;

import java.io.IOException;

public class PasswordException extends IOException {

    public PasswordException(String s) {
        super(s);
    }

}
