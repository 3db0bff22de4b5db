/*
 * Tests how MoiStructure decodes quality codes and aspect bytes from an MOI file and how it
 * formats the video length.
 */
package at.selretor.jvctool;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MoiStructureTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadMapsQualityCodesAndAspect() throws Exception
    {
        int[] codes = {25072, 58650, 19972, 23260, 33085, 18548, 22678, 17777};
        String[] qualities = {"E", "E", "N", "N", "F", "F", "UF", "UF"};
        File f = new File(tmp.getRoot(), "MOV001.MOI");
        MoiStructure ms = new MoiStructure();
        for (int i = 0; i < codes.length; i++)
        {
            // Two codes map to each quality, and even rows use aspect 0x51 (4by3) while odd rows
            // use 0x55 (16by9).
            Files.write(f.toPath(), JVCToolTest.moi(23, 19000, i % 2 == 0 ? 0x51 : 0x55, codes[i]));
            // load is given the path without extension and reads the .MOI next to it; one instance
            // is reused across all loads.
            ms.load(tmp.getRoot() + File.separator + "MOV001");
            assertEquals(qualities[i], ms.getQuality());
            assertEquals(i % 2 == 0 ? "4by3" : "16by9", ms.getAspectRatio());
        }
    }

    @Test
    public void getLengthPadsOnlyAfterALargerUnit()
    {
        long[] lengths = {5000, 65000, 3725500, 3605000};
        // Minutes and seconds are padded to two digits only after a larger unit, and a zero minute
        // part is dropped, so 3605000 ms gives 1h5s.
        String[] expected = {"5s", "1m05s", "1h02m05s", "1h5s"};
        MoiStructure ms = new MoiStructure();
        for (int i = 0; i < lengths.length; i++)
        {
            ms.videoLength = lengths[i];
            assertEquals(expected[i], ms.getLength(false));
        }
        assertEquals("1h5.000s", ms.getLength(true));
        ms.videoLength = 3725005;
        // Milliseconds always take three digits, so 5 ms becomes .005.
        assertEquals("1h02m05.005s", ms.getLength(true));
    }
}
