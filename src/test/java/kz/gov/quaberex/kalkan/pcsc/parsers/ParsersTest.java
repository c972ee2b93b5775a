/*
 * Tests three parsers of card file contents on byte arrays built by hand: the file length in a TLV
 * header, the three names of a DG11 record, and a map file of one-byte ids to zero-terminated
 * names. The map file is also extended and shrunk. Each test compares the parsed results with
 * values worked out from its bytes.
 */
package kz.gov.quaberex.kalkan.pcsc.parsers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ParsersTest {

    @Test
    void tlvReadsFileLengthOnlyFromAWellFormedHeader() {
        // Outer tag 62 of length 4 holds tag 80 of length 2 with bytes 01 2C, which read
        // big-endian give 300. Each next line spoils the outer tag, the outer length or the inner
        // tag and expects -1.
        assertEquals(300, new TLVParser(new byte[] {0x62, 4, (byte) 0x80, 2, 0x01, 0x2C}).getFileLen());
        assertEquals(-1, new TLVParser(new byte[] {0x63, 4, (byte) 0x80, 2, 0x01, 0x2C}).getFileLen());
        assertEquals(-1, new TLVParser(new byte[] {0x62, 5, (byte) 0x80, 2, 0x01, 0x2C}).getFileLen());
        assertEquals(-1, new TLVParser(new byte[] {0x62, 4, (byte) 0x81, 2, 0x01, 0x2C}).getFileLen());
        assertEquals(-1, new TLVParser(null).getFileLen());
    }

    @Test
    void dg11ReadsTheThreeNamesInUtf8() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(new byte[] {0x5C, 4, 0x5F, 0x0E, 0x5F, 0x2B, (byte) 0xA0, 0});
        // The two 5F0F fields differ only in order: the first is expected back as the second name
        // and the second as the first name.
        field(body, 0x0E, "Иванов");
        field(body, 0x0F, "Петрович");
        field(body, 0x0F, "Иван");
        // The body is 53 bytes: 8 of tag list, then 3 header bytes plus 12, 16 and 8 bytes of
        // UTF-8 for each name. So it fits the one-byte length after tag 6B.
        byte[] dg11 = new byte[body.size() + 2];
        dg11[0] = 0x6B;
        dg11[1] = (byte) body.size();
        System.arraycopy(body.toByteArray(), 0, dg11, 2, body.size());

        DG11Parser parser = new DG11Parser(dg11);
        assertEquals("Иванов", parser.getLastname());
        assertEquals("Иван", parser.getFirstname());
        assertEquals("Петрович", parser.getSecondname());

        dg11[0] = 0x6C;
        assertEquals("", new DG11Parser(dg11).getLastname());
    }

    private static void field(ByteArrayOutputStream out, int tag, String value) {
        byte[] b = value.getBytes(StandardCharsets.UTF_8);
        out.writeBytes(new byte[] {0x5F, (byte) tag, (byte) b.length});
        out.writeBytes(b);
    }

    @Test
    void mapFileReadsAddsAndRemovesAliases() throws Exception {
        // A 4-byte header is followed by entries of an id byte and a zero-terminated name. The
        // next id is one above the largest, here 3.
        byte[] map = {1, 0, 0, 0x10, 1, 'A', 'B', 0, 2, 'C', 0};
        MapFileParser parser = new MapFileParser(map);
        assertEquals(Map.of((byte) 1, "AB", (byte) 2, "C"), parser.getMapFile());
        assertEquals(Byte.valueOf((byte) 2), parser.getRevMapFile().get("C"));
        assertEquals(3, parser.getNewId());

        byte[] added = parser.updateData("D", false);
        assertArrayEquals(new byte[] {1, 0, 0, 0x10, 1, 'A', 'B', 0, 2, 'C', 0, 3, 'D', 0}, added);
        assertEquals(added.length, parser.getSize());

        assertArrayEquals(new byte[] {1, 0, 0, 0x10, 2, 'C', 0}, parser.updateData("AB", true));
        assertEquals(Map.of((byte) 2, "C"), new MapFileParser(parser.getMapData()).getMapFile());

        MapFileParser empty = new MapFileParser(null);
        // Without data only the 4-byte header is counted and ids start at 1.
        assertEquals(1, empty.getNewId());
        assertEquals(4, empty.getSize());
    }
}
