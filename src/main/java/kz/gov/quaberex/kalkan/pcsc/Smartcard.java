/*
 * Immutable value that pairs a storage type name with the terminal name of its reader.
 */
package kz.gov.quaberex.kalkan.pcsc;

import lombok.Value;

@Value
public class Smartcard {
    private final String type;

    private final String terminalName;
}
