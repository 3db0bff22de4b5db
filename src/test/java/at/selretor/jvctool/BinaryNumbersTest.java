/*
 * Checks that the BinaryNumbers readers decode bytes in big-endian and little-endian order and
 * keep 32 bit results unsigned. The byte order is a static switch shared by all callers, so tests
 * flip it directly and an after hook sets it back.
 */
package at.selretor.jvctool;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class BinaryNumbersTest
{
    @After
    public void restoreByteOrder()
    {
        // Runs even when an assertion fails, so later tests never start in little-endian mode.
        BinaryNumbers.bigEndian = true;
    }

    @Test
    public void readsBothByteOrders()
    {
        byte[] a = {0x01, 0x02, (byte) 0x83, 0x04};
        assertEquals(0x01028304L, BinaryNumbers.readUint(a, 0));
        assertEquals(0x8304, BinaryNumbers.readUshort(a, 2));
        assertEquals((short) 0x8304, BinaryNumbers.readShort(a, 2));
        assertEquals(0x83, BinaryNumbers.toUint(a[2]));
        BinaryNumbers.bigEndian = false;
        // Little-endian reads 01 02 83 04 from the last byte down, giving 0x04830201.
        assertEquals(0x04830201L, BinaryNumbers.readUint(a, 0));
        assertEquals(0x8302, BinaryNumbers.readUshort(a, 1));
        assertEquals((short) 0x8302, BinaryNumbers.readShort(a, 1));
    }

    @Test
    public void readUintStaysUnsignedFrom2Pow31()
    {
        // 0xFFFE0102 is above 2^31 and must come back as the positive long 4294836482, not a
        // negative int widened.
        assertEquals(4294836482L, BinaryNumbers.readUint(new byte[] {(byte) 0xFF, (byte) 0xFE, 0x01, 0x02}, 0));
        BinaryNumbers.bigEndian = false;
        assertEquals(4294836482L, BinaryNumbers.readUint(new byte[] {0x02, 0x01, (byte) 0xFE, (byte) 0xFF}, 0));
    }
}
