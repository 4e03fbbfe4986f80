/*
 * Each test writes two BMP pictures into a fresh temporary folder, runs the converter in a child
 * JVM through ConverterDriver with the chosen dialog answers, and then checks the test.bin,
 * test.txt and test.h files it leaves in that folder. The child's working directory is that
 * folder, so the pictures it reads and the files it writes are all there. writePictures must run
 * before run, and run must finish before any output file is read.
 */
package javaapplication8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the converter in a child JVM on P0 = 4x1 (white, 0x800000, 0x00FF00, 0x0000FF) and
 * P1 = 3x2 of 0x123456.
 */
public class ConverterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Start-Address counts array elements: as uint8 with three bytes per RGB24 pixel, P1 starts at
     * 4 × 3 = 12.
     */
    private static final String TABLE = " Filename       , Width      , Height    , Start-Address \r\n"
            + "0              , 4    , 1   , 0 \r\n"
            + "1              , 3    , 2   , 12 \r\n";

    @Before
    public void writePictures() throws Exception {
        write("P0.bmp", 4, 1, 0xFFFFFF, 0x800000, 0x00FF00, 0x0000FF);
        write("P1.bmp", 3, 2, 0x123456);
    }

    /** Runs the program with these answers and returns what its message dialogs said. */
    private String run(int arrayFormat, int outputFormat, String count) throws Exception {
        File out = new File(folder.getRoot(), "out.log");
        // The child reuses this JVM's java binary and classpath so it can load ConverterDriver,
        // and stderr is merged into out.log so exceptions show up there too.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "javaapplication8.ConverterDriver",
                "" + arrayFormat, "" + outputFormat, count)
                .directory(folder.getRoot()).redirectErrorStream(true).redirectOutput(out).start();
        // A child stuck on a dialog is killed after 60 seconds so the test cannot wait forever.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        assertEquals(0, process.exitValue());
        return read("out.log");
    }

    private void write(String name, int width, int height, int... colours) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < width * height; i++) {
            // Pixels are filled row by row, and the colours repeat cyclically, so a single colour
            // fills all six pixels of P1.
            image.setRGB(i % width, i / width, colours[i % colours.length]);
        }
        ImageIO.write(image, "bmp", new File(folder.getRoot(), name));
    }

    private byte[] bytes(String name) throws Exception {
        return Files.readAllBytes(new File(folder.getRoot(), name).toPath());
    }

    private String read(String name) throws Exception {
        return new String(bytes(name));
    }

    /**
     * Keeps the low 8 bits of each int, so byte values such as 0xff can be written as plain
     * literals.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void rgb24AsUint8() throws Exception {
        // Answers are array format 0 (uint8), output format 0 (RGB24) and a count of 2 pictures.
        run(0, 0, "2");
        assertArrayEquals(bytes(0xff, 0xff, 0xff, 0x80, 0, 0, 0, 0xff, 0, 0, 0, 0xff,
                0x12, 0x34, 0x56, 0x12, 0x34, 0x56, 0x12, 0x34, 0x56,
                0x12, 0x34, 0x56, 0x12, 0x34, 0x56, 0x12, 0x34, 0x56), bytes("test.bin"));
        assertEquals(TABLE, read("test.txt"));
        String h = read("test.h");
        assertTrue(h, h.startsWith("static const uint8_t _picarray2[30UL + 1] = {0xff ,0xff ,0xff ,0x80 ,0x00 ,"));
        assertTrue(h, h.endsWith(",0x12 ,0x34 ,0x56 };"));
    }

    @Test
    public void rgb565AsUint16() throws Exception {
        run(1, 1, "2");
        // RGB565 for 0x123456 is (0x12>>3)<<11 | (0x34>>2)<<5 | 0x56>>3 = 0x11AA, which is stored
        // low byte first.
        assertArrayEquals(bytes(0xff, 0xff, 0x00, 0x80, 0xe0, 0x07, 0x1f, 0x00,
                0xaa, 0x11, 0xaa, 0x11, 0xaa, 0x11, 0xaa, 0x11, 0xaa, 0x11, 0xaa, 0x11), bytes("test.bin"));
        assertTrue(read("test.txt").endsWith("1              , 3    , 2   , 4 \r\n"));
        assertEquals("static const uint16_t _picarray[10UL + 1] = {0xffff ,0x8000 ,0x07e0 ,0x001f ,0x11aa "
                + ",0x11aa ,0x11aa ,0x11aa ,0x11aa ,0x11aa };", read("test.h"));
        // Shrinking P1 to 3x1 gives 7 RGB8 bytes, so the last uint16 is padded: 0x05 then 0 gives
        // 0x0005.
        write("P1.bmp", 3, 1, 0x123456);
        run(1, 2, "2");
        assertEquals("static const uint16_t _picarray[4UL + 1] = {0x80ff ,0x031c ,0x0505 ,0x0005 };", read("test.h"));
    }

    @Test
    public void rgb8KeepsTheTopBitsOfEachChannel() throws Exception {
        run(0, 2, "2");
        // Each byte is RRRGGGBB. For 0x123456 that is 000, 001, 01, giving 0x05.
        assertArrayEquals(bytes(0xff, 0x80, 0x1c, 0x03, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05), bytes("test.bin"));
    }

    @Test
    public void rgb24AsUint24() throws Exception {
        run(2, 0, "2");
        assertTrue(read("test.txt").endsWith("1              , 3    , 2   , 4 \r\n"));
        assertEquals("static const uint24_t _picarray[10UL + 1] = {0xffffff ,0x800000 ,0x00ff00 ,0x0000ff ,0x123456 "
                + ",0x123456 ,0x123456 ,0x123456 ,0x123456 ,0x123456 };", read("test.h"));
        run(2, 2, "1");
        // Packing into uint24 puts the first byte highest, and the last entry is padded with
        // zeros.
        assertEquals("static const uint24_t _picarray[2UL + 1] = {0xff801c ,0x030000 };", read("test.h"));
    }

    @Test
    public void emptyCountShowsTheErrorAndWritesEmptyFiles() throws Exception {
        // ConverterDriver prints each message dialog's text, so the error text appears in the
        // returned log.
        assertTrue(run(0, 0, "").contains("Files Placed?"));
        assertEquals(0, bytes("test.bin").length);
        assertEquals("static const uint8_t _picarray2[0UL + 1] = {};", read("test.h"));
    }

    @Test
    public void missingPictureShowsTheErrorAndKeepsThoseBeforeIt() throws Exception {
        // There is no P2.bmp, so the third picture fails, but the two before it are still written.
        assertTrue(run(0, 0, "3").contains("Files Placed?"));
        assertEquals(TABLE, read("test.txt"));
        assertTrue(read("test.h").startsWith("static const uint8_t _picarray2[30UL + 1] = {"));
    }
}
