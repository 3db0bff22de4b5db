/*
 * Decodes unsigned and signed integers from byte arrays at a given offset. The static bigEndian
 * flag is shared by all callers and chooses the byte order on every call.
 */
package at.selretor.jvctool;

public class BinaryNumbers
{
    public static boolean bigEndian = true;

    /**
     * The top byte is multiplied by 256L so the sum is computed as a long. Values above
     * Integer.MAX_VALUE then stay positive, for example bytes FF FF FF FF give 4294967295.
     */
    public static long readUint(byte[] a, int offset)
    {
        if(bigEndian)
            return toUint(a[0+offset])*256L*256*256+
                    toUint(a[1+offset])*256*256+
                    toUint(a[2+offset])*256+
                    toUint(a[3+offset]);
        else
            return toUint(a[0+offset])+
                    toUint(a[1+offset])*256+
                    toUint(a[2+offset])*256*256+
                    toUint(a[3+offset])*256L*256*256;
    }

    public static int readUshort(byte[] a, int offset)
    {
        if(bigEndian)
            return toUint(a[0+offset])*256+
                    toUint(a[1+offset]);
        else
            return toUint(a[0+offset])+
                    toUint(a[1+offset])*256;
    }

    public static short readShort(byte[] a, int offset)
    {
        if(bigEndian)
            return (short)((a[0+offset]<<8)+
                    toUint(a[1+offset]));
        else
            return (short)((a[1+offset]<<8)+
                    toUint(a[0+offset]));
    }

    /**
     * Keeps the low seven bits and adds 128 when the sign bit is set, so byte -1 gives 127 + 128 =
     * 255 and the result is always in 0..255.
     */
    public static int toUint(byte b)
    {
        return (b&0x7f)+((b<0) ? 128 : 0);
    }

}
