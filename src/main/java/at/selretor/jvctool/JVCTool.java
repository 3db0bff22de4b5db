/*
 * Renames or copies movie files from a source directory into a destination directory under names
 * built from their companion info files. It then rewrites the byte after each occurrence of a
 * fixed byte prefix in each new file with an aspect value taken from that info. main builds the
 * tool, whose constructor runs parseArgs and resolves both directories to canonical paths. run
 * lists and sorts the source directory and loads a MoiStructure for each MOV*.MOD entry. It fills
 * the name format's placeholders from that structure, moves or copies the file and finally calls
 * patch on the result. The flags set by parseArgs steer run: pretend skips every file change,
 * verbose prints each loaded structure, and the MOI flag carries the info files along.
 */
package at.selretor.jvctool;

import at.selretor.util.FileUtil;
import at.selretor.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Vector;

public class JVCTool
{
    /**
     * Canonical directory paths ending in the separator, so file names can be appended directly.
     * run compares the two strings to choose between moving and copying.
     */
    protected String _srcDirName;
    protected String _destDirName;

    protected File _destDir;
    protected File _srcDir;

    /**
     * Template for destination names; run appends ".mpg" before replacing the $...$ placeholders.
     */
    protected String _fileNameFormat = _defaultFormat;

    protected boolean _pretend = false;
    protected boolean _verbose = false;
    protected boolean _processMoi = false;

    /**
     * Minimum digit count for the $index$ placeholder.
     */
    protected int _indexWidth = 2;

    /**
     * patch searches the output file for this exact byte sequence and overwrites the single byte
     * that follows each occurrence.
     */
    public static final int[] _sequenceHeaderPrefix =
        {0x1e, 0x60, 0xe8, 0x00, 0x00, 0x01, 0xb3, 0x2d, 0x02, 0x40};
    public static final int[] _sequenceHeaderSuffix =
        {0x14, 0xc0, 0xa3, 0x80, 0x00, 0x00, 0x01, 0xb5};
    /**
     * Byte values patch writes: run uses 0x33 when the info reports AspectRatio_16by9 and 0x23 for
     * any other value.
     */
    public static final int _aspect16by9 = 0x33;
    public static final int _aspect4by3 = 0x23;
    public static final int[] _4by3Header =
        {0x1e, 0x60, 0xe8, 0x00, 0x00, 0x01, 0xb3, 0x2d, 0x02, 0x40, 0x23, 0x14, 0xc0, 0xa3, 0x80, 0x00, 0x00,
         0x01, 0xb5};
    public static final String _defaultFormat = "$Y$.$M$.$D$-$h$.$m$-$index$_$aspect$_$quality$($bandwidth$)_$length$";

    /**
     * parseArgs runs first because it sets _destDir and may exit the process. When -s is absent,
     * the source becomes the destination, which makes run move files instead of copying them.
     * Canonical paths make differently written names of the same directory compare equal.
     */
    public JVCTool(String[] args) throws Exception
    {
        parseArgs(args);
        _destDirName = _destDir.getCanonicalPath() + File.separator;
        if (_srcDir == null)
        {
            _srcDir = _destDir;
            _srcDirName = _destDirName;
        }
        _srcDirName = _srcDir.getCanonicalPath() + File.separator;
    }

    /**
     * Only the second character of each '-x' token is read, so "-dest" acts as "-d". Any option
     * takes the following token as its parameter unless that token starts with '-'; this holds
     * even for -m, -p and -v, which ignore it. Letters without a case fall through the switch
     * without effect. Every error prints usage and exits with status 1.
     */
    protected void parseArgs(String[] args)
    {
        if (args.length < 1)
        {
            printUsage();
            System.exit(1);
        }
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].length() < 2 || args[i].charAt(0) != '-')
            {
                System.out.println("invalid argument '" + args[i] + "'");
                printUsage();
                System.exit(1);
            }
            char o = args[i].charAt(1);
            String p = null;
            // A directory name beginning with '-' can't be given, since such a token is left to be
            // read as the next option.
            if (args.length > i + 1)
            {
                p = args[i + 1];
                if (p.startsWith("-"))
                    p = null;
                else
                    i++;
            }
            switch (o)
            {
                case 'd':  //destination
                    if (p == null)
                    {
                        System.out.println("parameter <dir> missing for option -d");
                        printUsage();
                        System.exit(1);
                    }
                    _destDir = new File(p);
                    // The directory must already exist; nothing here creates it.
                    if (!_destDir.isDirectory())
                    {
                        System.out.println("'" + p + "' is not an existing directory");
                        printUsage();
                        System.exit(1);
                    }
                    break;
                case 's': //source
                    if (p == null)
                    {
                        System.out.println("parameter <dir> missing for option -s");
                        printUsage();
                        System.exit(1);
                    }
                    _srcDir = new File(p);
                    if (!_srcDir.isDirectory())
                    {
                        System.out.println("'" + p + "' is not an existing directory");
                        printUsage();
                        System.exit(1);
                    }
                    break;
                case 'f': //file name format
                    if (p == null)
                    {
                        System.out.println("parameter <format> missing for option -f");
                        printUsage();
                        System.exit(1);
                    }
                    _fileNameFormat = p;
                    break;
                case 'm': //process moi files (*.moi)
                    _processMoi = true;
                    break;
                case 'p': //pretend
                    _pretend = true;
                    break;
                case 'v': //verbose
                    _verbose = true;
                    break;
            }
        }
        // -d is the only required option; the constructor defaults the source to it.
        if (_destDir == null)
        {
            System.out.println("option -d missing");
            printUsage();
            System.exit(1);
        }
    }

    /**
     * Works in two passes. The first streams the file byte by byte and records the position after
     * each full match of _sequenceHeaderPrefix. The second opens the same file for read/write and
     * writes aspectRatio at each recorded position. Because positions are collected before the
     * file is reopened, it is never read and written at the same time.
     */
    protected void patch(String name, int aspectRatio) throws Exception
    {
        System.out.println("patching file '" + name + "' with aspect ratio " + aspectRatio);
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(name));
        int matched = 0;
        int readin = 0;
        int offset = -1;
        Vector<Integer> indices = new Vector<Integer>();
        while (readin >= 0)
        {
            // offset is the zero-based position of the byte just read, so the first byte is at 0.
            offset++;
            readin = in.read();
            if (readin < 0)
            {
                break;
            }
            // After a mismatch the scan restarts at 1 if the byte equals the prefix's first byte,
            // otherwise at 0. Because 0x1e occurs only at the start of the prefix, this restart
            // cannot skip an overlapping occurrence.
            if (readin == _sequenceHeaderPrefix[matched])
            {
                ++matched;
            }
            else
            {
                matched = (readin == _sequenceHeaderPrefix[0]) ? 1 : 0;
                continue;
            }
            if (matched >= _sequenceHeaderPrefix.length)
            {
                System.out.print(".");
                // offset is the last prefix byte, so offset + 1 is the byte right after the prefix,
                // the one to overwrite.
                indices.add(offset + 1);
                // Resetting after a full match lets the search go on to later occurrences in the
                // same file.
                matched = 0;
            }
        }
        in.close();

        RandomAccessFile ra = new RandomAccessFile(new File(name), "rw");
        // pos is the file pointer after the previous write, and skipBytes moves relative to it.
        // Indices are recorded in rising order, so each skip is non-negative. Example: indices 110
        // and 500 give skip 110, write (pointer 111, pos 111), then skip 389 to reach 500.
        int pos = 0;
        System.out.println("\npatching " + indices.size() + " sequence headers");
        for (int i = 0; i < indices.size(); i++)
        {
            int index = indices.elementAt(i);
            ra.skipBytes(index - pos);
            pos = index + 1;
            // write(int) stores only the low eight bits, here 0x33 or 0x23, and advances the
            // pointer by one.
            ra.write(aspectRatio);
        }
        ra.close();
    }

    /**
     * Handles only entries whose names start with "MOV" and end with ".MOD", compared
     * case-sensitively. Every other directory entry is ignored.
     */
    public void run() throws Exception
    {
        // The sort fixes the order in which files are processed, and so which index each one
        // receives.
        String[] l = _srcDir.list();
        Arrays.sort(l); //let's hope the file names are sorted in chronological order...
        MoiStructure ms = new MoiStructure();
        // The index digit count comes from the number of directory entries (all entries, not only
        // MOD files) and is never below _indexWidth. For example, 1500 entries give ceil(3.18) =
        // 4 digits, pattern "0000".
        int n = (int) Math.ceil(Math.log10(l.length));
        if (n < _indexWidth) n = _indexWidth;
        // Builds a DecimalFormat pattern of n zeros, so index 7 with n = 2 prints as "07".
        String f = "";
        for (int i = 0; i < n; i++)
        {
            f += "0";
        }
        DecimalFormat df = new DecimalFormat(f);

        int index = 0;
        for (int i = 0; i < l.length; i++)
        {
            if (l[i].endsWith(".MOD") && l[i].startsWith("MOV"))
            {
                System.out.println();
                System.out.println("processing file '" + _srcDirName + l[i] + "'");
                // load gets the path without its extension and appends ".MOI" or ".MOD" itself.
                ms.load(_srcDirName + FileUtil.getNameWithoutExtension(l[i]));
                if (_verbose)
                {
                    System.out.println(ms);
                }
                // The .mpg extension is appended before substitution. Placeholders are replaced
                // one after another, from the innermost call outward. $length$ and $length+$ are
                // distinct strings, so neither replacement disturbs the other. "$$" becomes "$"
                // only after every placeholder has been replaced.
                String destFileName = StringUtil.sanitizeFileName(StringUtil.replaceAll(
                        StringUtil.sanitizeFileName(
                        StringUtil.replaceAll(StringUtil.replaceAll(StringUtil.replaceAll(StringUtil.replaceAll(
                        StringUtil.replaceAll(StringUtil.replaceAll(StringUtil.replaceAll(StringUtil.replaceAll(
                        StringUtil.replaceAll(StringUtil.replaceAll(StringUtil.replaceAll(StringUtil.replaceAll(
                        StringUtil.replaceAll(
                                _fileNameFormat + ".mpg",
                                "$Y$", ms.getYear()),
                                "$M$", ms.getMonth()),
                                "$D$", ms.getDay()),
                                "$h$", ms.getHour()),
                                "$m$", ms.getMinute()),
                                "$date$", ms.getDate()),
                                "$time$", ms.getTime()),
                                "$length$", ms.getLength(false)),
                                "$length+$", ms.getLength(true)),
                                "$aspect$", ms.getAspectRatio()),
                                "$quality$", ms.getQuality()),
                                "$bandwidth$", ms.getbandwidth()),
                                "$index$", df.format(index))),
                        "$$", "$"));
                // When the target name already exists, the source is left untouched and index does
                // not advance.
                if (new File(_destDirName + destFileName).exists())
                {
                    System.out.println(_destDirName + destFileName + " already exists, skipped not overwrite ");
                }
                else
                {
                    // Incremented only for files that get a new name, including in pretend mode.
                    // The name above used the value before this step, so numbering starts at 0 and
                    // is not interrupted by skipped files.
                    index++;
                    String dest = _destDirName + destFileName;
                    String src = _srcDirName + l[i];
                    // Equal canonical directories mean renaming in place; otherwise the source
                    // stays and a copy is made.
                    if (_srcDirName.equals(_destDirName))
                    {
                        System.out.println("moving '" + src + "' to '" + dest + "'");
                        if (!_pretend)
                        {
                            FileUtil.move(src, dest, null);
                            if (_processMoi)
                            {
                                // The info-file names come from replacing the last four
                                // characters: ".MOD" in the source and ".mpg" in the destination.
                                FileUtil.move(
                                        src.substring(0, src.length() - 4) + ".MOI",
                                        dest.substring(0, dest.length() - 4) + ".moi",
                                        null);
                            }
                        }
                    }
                    else
                    {
                        System.out.println("copying '" + src + "' to '" + dest + "'");
                        if (!_pretend)
                        {
                            FileUtil.copy(src, dest, null);
                            if (_processMoi)
                            {
                                FileUtil.copy(
                                        src.substring(0, src.length() - 4) + ".MOI",
                                        dest.substring(0, dest.length() - 4) + ".moi",
                                        null);
                            }
                        }
                    }
                    // Patching needs the destination file to exist, so it is skipped in pretend
                    // mode.
                    if (!_pretend)
                    {
                        if (ms.aspectRatio == MoiStructure.AspectRatio_16by9)
                        {
                            patch(dest, _aspect16by9);
                        }
                        else
                        {
                            patch(dest, _aspect4by3);
                        }
                    }
                }
            }
        }
    }

    /**
     * Prints to standard output; parseArgs calls it before each error exit.
     */
    public static final void printUsage()
    {
        System.out.println("JVCTool " + StringUtil.extractCVSRevision("$Revision: 1.9 $") + " " +
                StringUtil.extractCVSDate("$Date: 2006-07-21 17:58:39 $"));
        System.out.println();
        System.out.println("usage: JVCTool [options]");
        System.out.println("  -d <dir>  ... destination directory");
        System.out.println("  -s <dir>  ... source directory");
        System.out.println("  -f <format> ... format for renamed/copied files");
        System.out.println("   default: \"" + _defaultFormat + "\"");
        System.out.println("  -m ... rename & copy moi files");
        System.out.println("  -p ... pretend i.e. do nothing but show what would be done");
        System.out.println("  -v ... verbose output");
        System.out.println();
        System.out.println("if source and destination directory are the same, -s may be omitted.");
        System.out.println("if source and destination directory are the same, the files will be");
        System.out.println("renamed, otherwise they will be copied");
        System.out.println();
        System.out.println("the name of the copied/renamed files is specified by option -f.");
        System.out.println("the string passed is the destination file name, which may contain");
        System.out.println("placeholders that will be substituted when the files are actually");
        System.out.println("renamed or copied. format placeholders:");
        System.out.println("$date$ ... video creation date (e.g. 2006.12.31)");
        System.out.println("$time$ ... video creation time (e.g. 23h59)");
        System.out.println("$length$ ... video length (e.g. 1h59m59s)");
        System.out.println("$length+$ ... video length (e.g. 1h59m59.999s)");
        System.out.println("$aspect$ ... video aspect ratio (e.g. 16by9)");
        System.out.println("$quality$ ...video quality (e.g. UF)");
        System.out.println("$bandwidth$ ... video bandwidth (e.g. 8.5Mbit)");
        System.out.println("$Y$ ... video creation year (e.g. 2006)");
        System.out.println("$M$ ... video creation month (e.g. 12)");
        System.out.println("$D$ ... video creation day (e.g. 31)");
        System.out.println("$h$ ... video creation hour (e.g. 23)");
        System.out.println("$m$ ... video creation minute (e.g. 59)");
        System.out.println("$$ ... the $ sign itself");
        System.out.println("the default format \"" + _defaultFormat + "\"");
        System.out.println("produces filenames like:");
        System.out.println("  2006.12.31-23.59-00$_16by9_UF(8.5Mbit)_19s.mpg");

    }

    /**
     * An exception from construction or run is printed and ends the process with status 1; success
     * exits with 0. parseArgs may already have exited with 1.
     */
    public static void main(String[] args)
    {
        try
        {
            JVCTool jvct = new JVCTool(args);
            jvct.run();
            System.out.println("done.");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }
}
