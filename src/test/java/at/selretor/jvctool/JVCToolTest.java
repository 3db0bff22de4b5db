/*
 * Runs JVCTool end to end on temporary folders that mimic a camera directory, with MOD files built
 * from repeated sequence headers and MOI files of 256 bytes. Each test passes command line options
 * to run, which captures standard output, then checks the resulting file names, the patched aspect
 * bytes and the untouched sources. Argument errors are tested in a separate JVM because they end
 * the process with exit code 1.
 */
package at.selretor.jvctool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JVCToolTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String NAME = "2006.12.31-23.59-00_16by9_UF(8.5Mbit)_19s.mpg";

    /**
     * A 256 byte MOI for 2006-12-31 hour:59 in the layout MoiStructure.load reads.
     */
    static byte[] moi(int hour, long length, int aspect, int quality)
    {
        byte[] b = new byte[256];
        // Bytes 4 and 5 hold the size that load compares with the real file length; with b[4] = 1
        // it is 256, matching the array.
        b[4] = 1;
        b[7] = (byte) 214;
        b[8] = 12;
        b[9] = 31;
        b[10] = (byte) hour;
        b[11] = 59;
        // Writes the length big-endian into bytes 14 to 17; it is read as milliseconds, so 19000
        // gives "19s".
        for (int i = 0; i < 4; i++)
        {
            b[14 + i] = (byte) (length >> (24 - 8 * i));
        }
        b[128] = (byte) aspect;
        b[218] = (byte) (quality >> 8);
        b[219] = (byte) quality;
        return b;
    }

    /**
     * Two sequence headers with the given aspect byte, each one after a stray first prefix byte.
     */
    static byte[] mod(int aspect)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int h = 0; h < 2; h++)
        {
            // The stray byte before each prefix checks that the header search does not rely on the
            // headers starting at offset 0.
            b.write(0x1e);
            for (int p : JVCTool._sequenceHeaderPrefix)
            {
                b.write(p);
            }
            b.write(aspect);
        }
        return b.toByteArray();
    }

    private File camera(byte[] moi) throws Exception
    {
        File dir = tmp.newFolder();
        Files.write(new File(dir, "MOV001.MOD").toPath(), mod(0));
        if (moi != null)
        {
            Files.write(new File(dir, "MOV001.MOI").toPath(), moi);
        }
        return dir;
    }

    private static String run(String... args) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Autoflush makes every println reach the buffer; the finally block restores the real
        // stream even when run throws.
        System.setOut(new PrintStream(b, true));
        try
        {
            new JVCTool(args).run();
        }
        finally
        {
            System.setOut(out);
        }
        return b.toString();
    }

    private static byte[] read(File dir, String name) throws Exception
    {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    private static String[] list(File dir)
    {
        String[] l = dir.list();
        Arrays.sort(l);
        return l;
    }

    @Test
    public void copyModePatchesEveryHeaderOfTheCopyOnly() throws Exception
    {
        // 0x55 maps to 16by9 and 22678 to UF, which together with hour 23 and 19000 ms give NAME.
        File src = camera(moi(23, 19000, 0x55, 22678));
        File dest = tmp.newFolder();
        run("-s", src.getPath(), "-d", dest.getPath());
        assertArrayEquals(new String[] {NAME}, list(dest));
        // Both headers carry the 16:9 byte in the copy while the source MOD keeps its zeros.
        assertArrayEquals(mod(JVCTool._aspect16by9), read(dest, NAME));
        assertArrayEquals(mod(0), read(src, "MOV001.MOD"));
    }

    @Test
    public void renameModeMovesAndPatchesInPlace() throws Exception
    {
        // 0x51 maps to 4by3; without -s the MOD is renamed in its own folder and the MOI stays
        // behind.
        File dir = camera(moi(23, 19000, 0x51, 22678));
        run("-d", dir.getPath());
        String name = "2006.12.31-23.59-00_4by3_UF(8.5Mbit)_19s.mpg";
        assertArrayEquals(new String[] {name, "MOV001.MOI"}, list(dir));
        assertArrayEquals(mod(JVCTool._aspect4by3), read(dir, name));
    }

    @Test
    public void formatFillsPlaceholdersAndSanitizes() throws Exception
    {
        // 3725500 ms is 1 h, 2 min and 5.5 s, so $length$ gives 1h02m05s and $length+$
        // 1h02m05.500s.
        File dir = camera(moi(7, 3725500, 0x55, 25072));
        run("-d", dir.getPath(), "-f", "$Y$ $M$ $D$ $h$ $m$ $date$ $time$ $length$ $length+$ $aspect$ "
                + "$quality$ $bandwidth$ $index$ $$ a/b:c");
        // Single digit hours are padded to 07, $$ yields one $, and the slash and colon of a/b:c
        // become underscores.
        assertArrayEquals(new String[] {"2006 12 31 07 59 31.12.2006 07h59 1h02m05s 1h02m05.500s 16by9 E 1Mbit 00 $ "
                + "a_b_c.mpg", "MOV001.MOI"}, list(dir));
    }

    @Test
    public void indexCountsWrittenFilesOnly() throws Exception
    {
        File src = tmp.newFolder();
        for (int i = 1; i <= 3; i++)
        {
            Files.write(new File(src, "MOV00" + i + ".MOD").toPath(), mod(0));
            Files.write(new File(src, "MOV00" + i + ".MOI").toPath(), moi(10 + i, 19000, 0x55, 22678));
        }
        File dest = tmp.newFolder();
        // An empty file already holds the first target name, so that source must be skipped.
        new File(dest, "11-00.mpg").createNewFile();
        run("-s", src.getPath(), "-d", dest.getPath(), "-f", "$h$-$index$");
        // 11-00 is left empty, 12 gets index 00 and 13 gets 01, so the index counts only files
        // actually written.
        assertArrayEquals(new String[] {"11-00.mpg", "12-00.mpg", "13-01.mpg"}, list(dest));
        assertEquals(0, new File(dest, "11-00.mpg").length());
    }

    @Test
    public void indexWidthGrowsWithTheDirectory() throws Exception
    {
        File dir = camera(moi(23, 19000, 0x55, 22678));
        // With 320 stray files plus the MOD and MOI the folder holds 322 entries, for which the
        // index is expected three digits wide.
        for (int i = 0; i < 320; i++)
        {
            new File(dir, "x" + i).createNewFile();
        }
        run("-d", dir.getPath(), "-f", "$index$");
        assertTrue(new File(dir, "000.mpg").isFile());
    }

    @Test
    public void moiIsTakenAlong() throws Exception
    {
        File dir = camera(moi(23, 19000, 0x55, 22678));
        run("-d", dir.getPath(), "-m");
        String moi = NAME.replace(".mpg", ".moi");
        assertArrayEquals(new String[] {moi, NAME}, list(dir));
        assertArrayEquals(moi(23, 19000, 0x55, 22678), read(dir, moi));
    }

    @Test
    public void pretendOnlyPrints() throws Exception
    {
        File src = camera(moi(23, 19000, 0x55, 22678));
        File dest = tmp.newFolder();
        String out = run("-s", src.getPath(), "-d", dest.getPath(), "-p", "-m");
        // Pretend mode prints the planned copy with canonical paths but leaves the destination
        // empty and the source unchanged.
        assertTrue(out, out.contains("copying '" + src.getCanonicalPath() + File.separator + "MOV001.MOD' to '"
                + dest.getCanonicalPath() + File.separator + NAME + "'"));
        assertEquals(0, dest.list().length);
        assertArrayEquals(new String[] {"MOV001.MOD", "MOV001.MOI"}, list(src));
    }

    @Test
    public void verbosePrintsTheMoi() throws Exception
    {
        String out = run("-d", camera(moi(23, 19000, 0x55, 22678)).getPath(), "-v", "-p");
        // The verbose dump lists the file size, the date, the time, the length with milliseconds,
        // the aspect ratio and the quality.
        assertTrue(out, out.contains("Filesize: 256\nDate: 31.12.2006\nTime: 23h59\nLength: 19.000s\n"
                + "Aspect ratio: 16:9\nQuality: ultrafine (8.5 Mbit/s)"));
    }

    @Test
    public void modWithoutMoiGetsDefaults() throws Exception
    {
        File dir = camera(null);
        // Without an MOI the name takes the MOD's modification time and the defaults 16by9,
        // F(5.5Mbit) and 2m00s.
        new File(dir, "MOV001.MOD").setLastModified(
                new SimpleDateFormat("yyyy.MM.dd-HH.mm").parse("2007.03.04-05.06").getTime());
        run("-d", dir.getPath());
        assertArrayEquals(mod(JVCTool._aspect16by9), read(dir, "2007.03.04-05.06-00_16by9_F(5.5Mbit)_2m00s.mpg"));
    }

    @Test
    public void brokenMoiStopsTheRun() throws Exception
    {
        byte[] moi = moi(23, 19000, 0x55, 22678);
        // Raises the size recorded in the MOI to 257 while the file stays 256 bytes long.
        moi[5] = 1;
        File dir = camera(moi);
        Exception e = assertThrows(Exception.class, () -> run("-d", dir.getPath()));
        assertEquals("filesize doesn't match container info 257!=256", e.getMessage());
        // The failure happens before any file is renamed, so both files keep their camera names.
        assertArrayEquals(new String[] {"MOV001.MOD", "MOV001.MOI"}, list(dir));
    }

    @Test
    public void argumentErrorsPrintUsageAndExit1() throws Exception
    {
        // Each row pairs with the message at the same index; the empty message only requires that
        // the usage text follows.
        String[][] args = {{}, {"x"}, {"-d"}, {"-s"}, {"-f"}, {"-s", "/no/such/dir"}};
        String[] messages = {"", "invalid argument 'x'", "parameter <dir> missing for option -d",
                "parameter <dir> missing for option -s", "parameter <format> missing for option -f",
                "'/no/such/dir' is not an existing directory"};
        File log = tmp.newFile();
        for (int i = 0; i < args.length; i++)
        {
            List<String> cmd = new ArrayList<String>(Arrays.asList(
                    System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", JVCTool.class.getName()));
            cmd.addAll(Arrays.asList(args[i]));
            // Standard error is merged into the log, and each run rewrites the log, so it holds
            // only the current output.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
            assertEquals(1, p.waitFor());
            String out = new String(Files.readAllBytes(log.toPath()));
            assertTrue(out, out.startsWith(messages[i]) && out.contains("usage: JVCTool [options]"));
        }
    }
}
