/*
 * Checks the byte-array tubes: an output tube fills a SidlBytesHolder's value, and an input tube
 * over that array must give back the same values in the order they were written. The second test
 * fixes the open and close rules: each tube is opened once before use and can be closed only while
 * open.
 */
package com.lanvebex.catjsidlserver.catjsidlservlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATSidlException;

import org.junit.Test;

public class SidlBytesTubesTest {

    @Test
    public void valuesWrittenToBytesAreReadBack() throws Exception {
        SidlBytesHolder holder = new SidlBytesHolder();
        SidlOutputStreamBytes out = new SidlOutputStreamBytes(holder);
        out.open();
        out.writeInt(-2);
        out.writeDouble(1.0);
        out.writeString("h\u00e9");
        // A null string is written as count -1 with no bytes and reads back as null. The empty
        // string differs: its count is 0.
        out.writeString(null);
        out.writeString("");
        // Offset 1 and length 2 copy only 8 and 7, the two bytes that end the expected array.
        out.write(new byte[] {9, 8, 7}, 1, 2);
        out.close();
        // ints little-endian; a double as its low word then its high word; a string as its byte count then UTF-8
        assertArrayEquals(new byte[] {-2, -1, -1, -1, 0, 0, 0, 0, 0, 0, -16, 63, 3, 0, 0, 0, 'h', -61, -87,
                                      -1, -1, -1, -1, 0, 0, 0, 0, 8, 7}, holder.value);

        SidlInputStreamBytes in = new SidlInputStreamBytes(holder.value);
        in.open();
        assertEquals(-2, in.readInt());
        assertEquals(1.0, in.readDouble(), 0);
        assertEquals("h\u00e9", in.readString());
        assertNull(in.readString());
        assertEquals("", in.readString());
        byte[] bytes = new byte[4];
        assertEquals(2, in.available());
        // Three bytes are asked for at offset 1, but only 2 remain, so 2 is returned and bytes[0]
        // and bytes[3] stay 0. At the end, read gives -1 while readInt throws.
        assertEquals(2, in.read(bytes, 1, 3));
        assertArrayEquals(new byte[] {0, 8, 7, 0}, bytes);
        assertEquals(-1, in.read(bytes));
        assertEquals("NOTENOUTHDATA", assertThrows(CATSidlException.class, in::readInt).getMsgId());
        in.close();
    }

    @Test
    public void tubesRefuseUseOutsideTheirOpenState() throws Exception {
        SidlOutputStreamBytes out = new SidlOutputStreamBytes(new SidlBytesHolder());
        assertEquals("STREAMNOTOPEN", assertThrows(CATSidlException.class, () -> out.writeInt(1)).getMsgId());
        assertEquals("STREAMNOTOPEN", assertThrows(CATSidlException.class, out::close).getMsgId());
        out.open();
        assertEquals("STREAMALREADYOPEN", assertThrows(CATSidlException.class, out::open).getMsgId());

        SidlInputStreamBytes in = new SidlInputStreamBytes(new byte[4]);
        assertThrows(CATSidlException.class, in::readInt);
        assertEquals("STREAMNOTOPEN", assertThrows(CATSidlException.class, in::available).getMsgId());
        in.open();
        assertEquals("STREAMALREADYOPEN", assertThrows(CATSidlException.class, in::open).getMsgId());
        in.close();
        // Once closed, the input tube refuses reads again, and a second close reports
        // STREAMNOTOPEN.
        assertThrows(CATSidlException.class, in::readInt);
        assertEquals("STREAMNOTOPEN", assertThrows(CATSidlException.class, in::close).getMsgId());
    }
}
