package kz.gov.quaberex.kalkan.util.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Streams {

    /**
     * Returns a stream of the UTF-8 bytes of s, e.g. a terminal name for a token key store.
     */
    public static InputStream fromString(String s) {
        // UTF-8 matches how AKKeyStoreSpi.engineLoad decodes the stream, so the name arrives
        // unchanged.
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }
}
