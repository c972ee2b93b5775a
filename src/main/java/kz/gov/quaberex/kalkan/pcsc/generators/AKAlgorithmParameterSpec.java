package kz.gov.quaberex.kalkan.pcsc.generators;

import java.security.spec.AlgorithmParameterSpec;

import kz.gov.quaberex.kalkan.pcsc.Smartcard;

/**
 * Asks a key pair generator to generate the pair on a token: the card, the key alias on it and
 * the PIN.
 */
public class AKAlgorithmParameterSpec implements AlgorithmParameterSpec {
    private final Smartcard smartcard;
    private final String alias;
    private final char[] password;

    public AKAlgorithmParameterSpec(Smartcard smartcard, String alias, char[] password) {
        this.smartcard = smartcard;
        this.alias = alias;
        // The password array is kept as given, not copied, so clearing it afterwards also clears
        // what getPassword returns.
        this.password = password;
    }

    public Smartcard getSmartcard() {
        return smartcard;
    }

    public String getAlias() {
        return alias;
    }

    public char[] getPassword() {
        return password;
    }
}
