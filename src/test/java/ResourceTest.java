/*
 * Loads the generated archives from the classpath and checks their little-endian layout. The data
 * archive comes in 32 parts that are joined into one buffer: 31 parts of 10240 bytes plus a last
 * part of 4127 give 321567 bytes. Its offset table starts at byte 12. Each image archive keeps its
 * end at byte 4, its entry count at byte 8 and its entry offsets from byte 12, and every entry
 * must decode as an image.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The generated resources: the data archive's layout, and every image archive entry decodes. */
public class ResourceTest {
    /**
     * Fails the test if the resource is missing, and closes the stream after reading all of it.
     */
    private static byte[] read(String name) throws Exception {
        try (InputStream in = ResourceTest.class.getResourceAsStream("/" + name)) {
            assertNotNull(name, in);
            return in.readAllBytes();
        }
    }

    @Test
    public void dataArchiveHoldsEveryEntryInOrder() throws Exception {
        ByteBuffer stream = ByteBuffer.allocate(321567).order(ByteOrder.LITTLE_ENDIAN);
        for (int l = 1; l <= 32; l++) {
            byte[] part = read(String.format("_Jar%03d.jar", l));
            assertEquals(l == 32 ? 4127 : 10240, part.length);
            stream.put(part);
        }
        // The first entry cannot start before the end of the table, at 12 + 4 * 3880 = 15532. Each
        // offset must be no smaller than the one before it and no larger than the whole size.
        int previous = 12 + 4 * 3880;
        for (int id = 0; id < 3880; id++) {
            int offset = stream.getInt(12 + 4 * id);
            assertTrue("entry " + id, offset >= previous && offset <= 321567);
            previous = offset;
        }
    }

    @Test
    public void imageArchiveEntriesDecode() throws Exception {
        for (String name : new String[] {"img_title", "img_bt_base", "img_ryu", "img_honda", "img_blanka",
                "img_guile", "img_ken", "img_cunli", "img_zengief", "img_dhalsim", "img_vega", "img_sagat",
                "img_bison", "img_balrog"}) {
            ByteBuffer archive = ByteBuffer.wrap(read(name + ".jar")).order(ByteOrder.LITTLE_ENDIAN);
            int end = archive.getInt(4), count = archive.getInt(8);
            for (int i = 0; i < count; i++) {
                // An entry runs from its own offset to the next entry's offset; the last entry
                // runs to the archive's end value.
                int from = archive.getInt(12 + 4 * i), to = i + 1 < count ? archive.getInt(16 + 4 * i) : end;
                assertNotNull(name + " entry " + i, ImageIO.read(new ByteArrayInputStream(archive.array(), from, to - from)));
            }
        }
        assertEquals(10846, read("img_bt_base.jar").length);
    }
}
