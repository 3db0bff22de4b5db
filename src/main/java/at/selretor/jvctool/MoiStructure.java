/*
 * Holds the recording date and time, length, aspect ratio and quality of one movie, and renders
 * them as the strings JVCTool puts into file names. load fills the protected fields by decoding
 * fixed byte offsets of the .MOI file. When that file is missing, load uses fixed defaults and the
 * .MOD file's modification time instead. The getters only format the stored fields. One instance
 * is reused across files, and each load call overwrites the fields it assigns.
 */
package at.selretor.jvctool;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class MoiStructure
{
    /**
     * Size stated inside the .MOI at offset 2; load sets it only when that file exists.
     */
    protected long fileSize;
    protected int year;
    protected int month;     //month
    protected int day;       //day
    protected int hour;      //hour
    protected int minute;    //minute
    protected long videoLength; //millis
    protected int aspectRatio; //AspectRatio_xx constant, derived from byte 128 of the moi file
    protected int quality; //Quality_xx constant, derived from the value at offset 218 of the moi file

    /**
     * Pads to at least two digits, for example 5 becomes "05". Used for month, day, hour and
     * minute, and for minutes and seconds in getLength.
     */
    protected DecimalFormat df00 = new DecimalFormat("00");
    protected DecimalFormat df00_000 = new DecimalFormat("00.000");

    /**
     * Internal codes that the getters turn into name tokens. JVCTool compares aspectRatio with
     * AspectRatio_16by9 to pick the patch byte.
     */
    protected static final int AspectRatio_4by3 = 0;
    protected static final int AspectRatio_16by9 = 1;
    protected static final int Quality_E = 0;
    protected static final int Quality_N = 1;
    protected static final int Quality_F = 2;
    protected static final int Quality_UF = 3;


    /**
     * filePrefixName is a path without extension; ".MOI" and ".MOD" are appended to it.
     */
    public void load(String filePrefixName) throws Exception
    {
        FileInputStream ins;
        byte[] data = new byte[1024];
        int i = 0;
        if (!(new File(filePrefixName + ".MOI").exists()))
        {
            System.out.println("File:" + filePrefixName + ".MOI not existe dummy MOI values");
            // Without a .MOI the values are fixed: 16:9, fine quality and 120000 ms, which
            // getLength(false) prints as "2m00s".
            aspectRatio = AspectRatio_16by9;
            quality = Quality_F;
            videoLength = 120000;
            File f = new File(filePrefixName + ".MOD");
            // Each part is formatted from the .MOD file's last-modified time in the default time
            // zone, then parsed back to an int.
            year = Integer.parseInt(new SimpleDateFormat("yyyy").format(f.lastModified()));
            month = Integer.parseInt(new SimpleDateFormat("MM").format(f.lastModified()));
            day = Integer.parseInt(new SimpleDateFormat("dd").format(f.lastModified()));
            hour = Integer.parseInt(new SimpleDateFormat("HH").format(f.lastModified()));
            minute = Integer.parseInt(new SimpleDateFormat("mm").format(f.lastModified()));
        } else {
            ins = new FileInputStream(filePrefixName + ".MOI");
            // Reads one byte per call, and i ends as the number of bytes read. The buffer starts
            // as 1024 zero bytes and doubles whenever full, for example to 2048 after byte 1024.
            // Offsets up to 219 therefore always lie inside the array, and any position past the
            // file's end reads as zero.
            while (ins.read(data, i, 1) != -1)
            {
                i++;
                if (data.length == i)
                {   // array management a la perl... double the size if its to small
                    byte[] d = new byte[data.length * 2];
                    for (int j = 0; j < data.length; j++)
                    {
                        d[j] = data[j];
                    }
                    data = d;
                }
            }
            ins.close();
            // The four-byte size at offset 2, read in BinaryNumbers' current byte order, must
            // equal the bytes read. Otherwise load throws before assigning any field below.
            fileSize = BinaryNumbers.readUint(data, 2);
            if (fileSize != i) throw new Exception("filesize doesn't match container info " + fileSize + "!=" + i);
            // Byte 7 plus 2000 - 208, so 214 gives 2006. Bytes 8 to 11 are used unchanged as
            // month, day, hour and minute.
            year = BinaryNumbers.toUint(data[7]) + 2000 - 208;
            month = BinaryNumbers.toUint(data[8]);
            day = BinaryNumbers.toUint(data[9]);
            hour = BinaryNumbers.toUint(data[10]);
            minute = BinaryNumbers.toUint(data[11]);
            // Four-byte length in milliseconds at offset 14.
            videoLength = BinaryNumbers.readUint(data, 14);
            // Byte 128 decides the ratio: 0x51 maps to 4:3 and 0x55 to 16:9.
            if (BinaryNumbers.toUint(data[128]) == 0x51)
            {
                aspectRatio = AspectRatio_4by3;
            }
            else if (BinaryNumbers.toUint(data[128]) == 0x55)
            {
                aspectRatio = AspectRatio_16by9;
            }
            // Two-byte value at offset 218; several values map to each quality. A value without a
            // case only prints a message and does not set quality.
            switch (BinaryNumbers.readUshort(data, 218))
            {
                case 25072:
                    quality = Quality_E;
                    break;
                case 33085:
                    quality = Quality_F;
                    break;
                case 18548:
                    quality = Quality_F;
                    break;
                case 22678:
                    quality = Quality_UF;
                    break;
                case 19972:
                    quality = Quality_N;
                    break;
                case 23260:
                    quality = Quality_N;
                    break;
                case 58650:
                    quality = Quality_E;
                    break;
                case 17777:
                    quality = Quality_UF;
                    break;
                default:
                    System.out.println("invalid Quality value (" + BinaryNumbers.readUshort(data, 218) + ")");
                    break;
            }
        }

    }

    /**
     * Multi-line summary that JVCTool prints in verbose mode; the length includes milliseconds.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Content of the movie info file:\n");
        sb.append("Filesize: "+Long.toString(fileSize)+"\n");
        sb.append("Date: " + getDate() + "\n");
        sb.append("Time: " + getTime() + "\n");
        sb.append("Length: " + getLength(true));
        switch (aspectRatio)
        {
            case AspectRatio_4by3:
                sb.append("\nAspect ratio: 4:3");
                break;
            case AspectRatio_16by9:
                sb.append("\nAspect ratio: 16:9");
                break;
            default:
                sb.append("\nAspect ratio: invalid value");
                break;
        }
        switch (quality)
        {
            case Quality_E:
                sb.append("\nQuality: economy (1.5 Mbit/s)");
                break;
            case Quality_N:
                sb.append("\nQuality: normal (4.2 Mbit/s)");
                break;
            case Quality_F:
                sb.append("\nQuality: fine (5.5 Mbit/s)");
                break;
            case Quality_UF:
                sb.append("\nQuality: ultrafine (8.5 Mbit/s)");
                break;
            default:
                sb.append("\nQuality: invalid value");
                break;
        }
        return sb.toString();
    }

    /**
     * Day first: day 31, month 12, year 2006 give "31.12.2006".
     */
    public String getDate()
    {
        return df00.format(day) + "." + df00.format(month) + "." + String.valueOf(year);
    }

    public String getYear()
    {
        return String.valueOf(year);
    }

    public String getMonth()
    {
        return df00.format(month);
    }

    public String getDay()
    {
        return df00.format(day);
    }

    public String getHour()
    {
        return df00.format(hour);
    }

    public String getMinute()
    {
        return df00.format(minute);
    }

    /**
     * Hour 23 and minute 5 give "23h05".
     */
    public String getTime()
    {
        return df00.format(hour) + "h" + df00.format(minute);
    }

    /**
     * Splits whole seconds into hours, minutes and seconds.
     * Minutes are padded to two digits only after hours, and seconds only after minutes. For
     * example, 65 s gives "1m05s" and 5 s gives "5s". 3725500 ms gives "1h02m05s", or
     * "1h02m05.500s" with showMSec. The millisecond part is padded to three digits, so 5 ms
     * prints as ".005".
     */
    public String getLength(boolean showMSec)
    {
        long sec = videoLength / 1000;
        long h = sec / (60 * 60);
        sec = sec - (h * 60 * 60);
        long min = sec / 60;
        sec = sec - (min * 60);

        StringBuilder sb = new StringBuilder();
        if (h > 0)
        {
            sb.append(h);
            sb.append("h");
        }
        if (min > 0)
        {
            if (h > 0)
            {
                sb.append(df00.format(min));
            } else
            {
                sb.append(min);
            }
            sb.append("m");
        }
        if (min>0) {
            sb.append(df00.format(sec));
        } else {
            sb.append(sec);
        }
        if (showMSec)
        {
            sb.append(".");
            sb.append(new DecimalFormat("000").format(videoLength % 1000));
        }
        sb.append("s");
        return sb.toString();
    }

    /**
     * Token for $aspect$; any code other than the two constants gives "?".
     */
    public String getAspectRatio()
    {
        switch (aspectRatio)
        {
            case AspectRatio_4by3:
                return "4by3";
            case AspectRatio_16by9:
                return "16by9";
            default:
                return "?";
        }
    }

    /**
     * Token for $quality$; unknown codes give "?".
     */
    public String getQuality()
    {
        switch (quality)
        {
            case Quality_E:
                return "E";
            case Quality_N:
                return "N";
            case Quality_F:
                return "F";
            case Quality_UF:
                return "UF";
            default:
                return "?";
        }
    }

    /**
     * Text for $bandwidth$, chosen from the same quality code as getQuality.
     */
    public String getbandwidth()
    {
        switch (quality)
        {
            case Quality_E:
                return "1Mbit";
            case Quality_N:
                return "4Mbit";
            case Quality_F:
                return "5.5Mbit";
            case Quality_UF:
                return "8.5Mbit";
            default:
                return "?";
        }
    }
}
