/*
 * Tests the PSID loader by feeding byte arrays to prepareFileBuffer and reading its public fields.
 * tune() writes a version 2 header whose data starts at $7C. withLoadAddress() and CODE supply the
 * data either with or without a leading load address. md5() builds the expected checksums from the
 * bytes the HVSC rule hashes. The last test writes a small HVSC DOCUMENTS folder, selects it, and
 * checks the song lengths and STIL text looked up by that checksum.
 */
package app.prinovia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PSID/RSID headers, the HVSC MD5 of a tune, and its song lengths and STIL text from an HVSC
 * folder.
 */
class PSIDTest {
    /**
     * Four $60 bytes; every expected checksum hashes them as the tune's data without any load
     * address.
     */
    private static final byte[] CODE = {0x60, 0x60, 0x60, 0x60};

    /**
     * A version 2 header (big-endian words) followed by data.
     */
    private static byte[] tune(String magic, int load, int init, int play, int songs, int start, int speed, int flags,
            int sid2, byte[] data) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(magic.getBytes(StandardCharsets.ISO_8859_1));
        // Version 2, data offset $7C, load, init, play, songs and start song follow, then the
        // 32-bit speed split into high and low words; write() keeps only the low 8 bits, so w >> 8
        // then w gives big-endian order.
        for (int w : new int[]{2, 0x7C, load, init, play, songs, start, speed >>> 16, speed & 0xFFFF}) {
            b.write(w >> 8);
            b.write(w);
        }
        // Zeroes for the three 32-byte text fields of the header.
        b.writeBytes(new byte[96]);
        b.write(flags >> 8);
        b.write(flags);
        // Start page, page length, the second SID's id and a zero; this brings the header to
        // exactly $7C bytes, matching the data offset.
        b.writeBytes(new byte[]{0, 0, (byte) sid2, 0});
        b.writeBytes(data);
        return b.toByteArray();
    }

    /**
     * Little-endian load address followed by the same four $60 bytes, for headers whose load field
     * is 0.
     */
    private static byte[] withLoadAddress(int load) {
        return new byte[]{(byte) load, (byte) (load >> 8), 0x60, 0x60, 0x60, 0x60};
    }

    /**
     * Hashes the parts in order as one stream and returns lowercase hex, the form compared with
     * psid.checksum.
     */
    private static String md5(byte[]... parts) throws Exception {
        MessageDigest d = MessageDigest.getInstance("MD5");
        for (byte[] p : parts) d.update(p);
        return HexFormat.of().formatHex(d.digest());
    }

    @Test
    void headerFields() {
        PSID psid = new PSID();
        // Id 0x42 is expected to give $D420 and 0xE0 to give $DE00, that is $D000 + id * 16.
        psid.prepareFileBuffer(tune("PSID", 0, 0x1000, 0x1003, 3, 0, 0, 0, 0x42, withLoadAddress(0x1000)));
        assertEquals("PSID", psid.header);
        assertEquals(0x1000, psid.initAddress);
        assertEquals(0x1003, psid.playAddress);
        assertEquals(3, psid.songs);
        assertEquals(1, psid.startSong, "start song 0 plays song 1");
        assertEquals(0xD420, psid.secondSIDAddress);
        assertArrayEquals(withLoadAddress(0x1000), psid.data, "data starts at the data offset");

        psid.prepareFileBuffer(tune("PSID", 0, 0x1000, 0x1003, 3, 4, 0, 0, 0xE0, withLoadAddress(0x1000)));
        assertEquals(1, psid.startSong, "a start song past the last plays song 1");
        assertEquals(0xDE00, psid.secondSIDAddress);
        // Ids 0x43, 0x80 and 0x40 are expected to give no second SID (0), while start song 2 of 3
        // is kept as it is.
        for (int odd : new int[]{0x43, 0x80, 0x40}) {
            psid.prepareFileBuffer(tune("PSID", 0, 0x1000, 0x1003, 3, 2, 0, 0, odd, withLoadAddress(0x1000)));
            assertEquals(2, psid.startSong);
            assertEquals(0, psid.secondSIDAddress, "no second SID at id " + Integer.toHexString(odd));
        }
    }

    @Test
    void aFileThatIsNotATuneOrEndsBeforeItsDataHasNoData() {
        final int[] loaded = {0};
        // Counts actionOnLoad calls so the test can check that both bad inputs still reach the
        // listener.
        PSID psid = new PSID() {
            @Override
            protected void actionOnLoad() {
                loaded[0]++;
            }
        };
        // 152 bytes, longer than a header, but without a PSID or RSID magic.
        psid.prepareFileBuffer("Notes: not a tune.\n".repeat(8).getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(0, psid.data.length);
        // Cut to $70 bytes, 12 short of the data offset.
        psid.prepareFileBuffer(Arrays.copyOf(tune("PSID", 0, 0x1000, 0x1003, 1, 1, 0, 0, 0, CODE), 0x70));
        assertEquals(0, psid.data.length, "the file ends before its data offset $7C");
        assertEquals(2, loaded[0], "both reach the listener's not-a-tune path");
    }

    @Test
    void md5FollowsTheHvscRule() throws Exception {
        PSID psid = new PSID();
        // Data after its load address, init, play, songs (little-endian), a byte per song ($3C
        // for a CIA-timed one) and, for an NTSC tune, a 2.
        psid.prepareFileBuffer(tune("PSID", 0, 0x1000, 0x1203, 2, 1, 2, 0x0008, 0, withLoadAddress(0x1000)));
        // Trace: data CODE after the load address; init $1000 as 00 10, play $1203 as 03 12, songs
        // 2 as 2 0; speed 2 sets bit 1, so song 1 adds 0 and song 2 adds $3C; flags $0008 mark
        // NTSC and add the final 2.
        assertEquals(md5(CODE, new byte[]{0x00, 0x10, 0x03, 0x12, 2, 0, 0x00, 0x3C, 2}), psid.checksum);
        // The load address in the header: every data byte counts.
        psid.prepareFileBuffer(tune("PSID", 0x1000, 0x1000, 0x1203, 1, 1, 0, 0x0004, 0, CODE));
        // Speed 0 gives one 0 for the single song; flags $0004 mark PAL, so no trailing byte.
        assertEquals(md5(CODE, new byte[]{0x00, 0x10, 0x03, 0x12, 1, 0, 0x00}), psid.checksum);
        // An RSID counts every song as CIA-timed.
        psid.prepareFileBuffer(tune("RSID", 0, 0x1000, 0, 2, 1, 0, 0x0004, 0, withLoadAddress(0x1000)));
        // Speed 0 and play 0, yet both songs add $3C.
        assertEquals(md5(CODE, new byte[]{0x00, 0x10, 0, 0, 2, 0, 0x3C, 0x3C}), psid.checksum);
    }

    @Test
    void hvscFolderGivesLengthsAndStil(@TempDir Path hvsc) throws Exception {
        byte[] file = tune("PSID", 0, 0x1000, 0x1203, 2, 1, 0, 0x0004, 0, withLoadAddress(0x1000));
        // Two non-CIA songs under PAL: two zero bytes after the song count.
        String sum = md5(CODE, new byte[]{0x00, 0x10, 0x03, 0x12, 2, 0, 0, 0});
        Path docs = Files.createDirectories(hvsc.resolve("DOCUMENTS"));
        // CRLF lines; the comment line before an MD5 entry names the tune, and "0:30" and
        // "1:02.5(G)" are expected as 30000 and 62500 ms; the all-zero entry belongs to another
        // tune.
        Files.writeString(docs.resolve("Songlengths.txt"), "[Database]\r\n; /MUSICIANS/A/Apps/Two.sid\r\n"
                + sum + "=0:30 1:02.5(G)\r\n; /MUSICIANS/A/Apps/Other.sid\r\n" + "0".repeat(32) + "=2:00\r\n");
        // Line ends differ between the two files.
        Files.writeString(docs.resolve("STIL.txt"), "### Apps ###\n/MUSICIANS/A/Apps/Two.sid\n"
                + "COMMENT: Both tunes test the player.\n(#2)\n  TITLE: The second one\n\n"
                + "/MUSICIANS/A/Apps/Other.sid\nCOMMENT: Not this.\n");

        PSID psid = new PSID();
        // The folder counts as an HVSC because it holds DOCUMENTS.
        assertTrue(psid.fileSelector.selectFile(hvsc.toFile()));
        assertEquals("Status:     Installed", PSID.psid_status.getText());
        psid.prepareFileBuffer(file);
        assertEquals("/MUSICIANS/A/Apps/Two.sid", psid.hvsc.filename);
        assertEquals(30000, psid.hvsc.getLength(1));
        assertEquals(62500, psid.hvsc.getLength(2));
        String two = psid.hvsc.getStil(2);
        assertTrue(two.contains("Both tunes test the player.") && two.contains("TITLE: The second one"), two);
        String one = psid.hvsc.getStil(1);
        // Song 1 gets the tune-wide COMMENT but not the (#2) block, and nothing from the next
        // tune's entry.
        assertTrue(one.contains("Both tunes") && !one.contains("second"), one);
        assertFalse(one.contains("Not this"));

        // A folder without the documents is not an HVSC.
        psid.fileSelector.selectFile(hvsc.resolve("DOCUMENTS").toFile());
        assertEquals("Status: Not installed", PSID.psid_status.getText());
    }
}
