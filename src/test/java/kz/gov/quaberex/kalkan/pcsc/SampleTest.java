/*
 * Runs Sample.main against OCSP responses that OcspResponder.main writes to
 * /private/tmp/response.bin, and checks the last line Sample prints for each. Each case row gives
 * the responder's two arguments and the expected final line, and the test is skipped when the
 * folder cannot be made.
 */
package kz.gov.quaberex.kalkan.pcsc;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kz.gov.quaberex.kalkan.stubs.OcspResponder;

class SampleTest {

    @Test
    void printsTheVerdictOfTheResponseFile() throws Exception {
        File dir = new File("/private/tmp");
        assumeTrue(dir.isDirectory() || dir.mkdirs(), "Sample's input folder /private/tmp cannot be made");
        // The first three rows differ only in the responder's first argument; the last keeps that
        // argument at "1" but changes the nonce and expects a mismatch.
        String[][] cases = {{"1", "661188bd9fd9594a", "OK"}, {"2", "661188bd9fd9594a", "Revoked: 1"},
                {"3", "661188bd9fd9594a", "Unknown status"}, {"1", "0102030405060708", "Nonce mismatch"}};
        PrintStream out = System.out;
        try {
            for (String[] c : cases) {
                // The response file is written before System.out is redirected, so only Sample's
                // output is captured.
                OcspResponder.main(new String[] {"/private/tmp/response.bin", c[0], c[1]});
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                // Autoflush makes sure everything printed reaches buf before it is read.
                System.setOut(new PrintStream(buf, true));
                Sample.main(new String[0]);
                System.setOut(out);
                assertTrue(buf.toString().endsWith(c[2] + System.lineSeparator()), buf.toString());
            }
        } finally {
            // Restores the real stream even when main or an assertion throws partway through the
            // loop.
            System.setOut(out);
        }
    }
}
