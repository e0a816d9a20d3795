/*
 * Tests SidlTabPacket and supplies deflate and inflate helpers that the servlet tests reuse to
 * build and check packets. Received packets, plain or deflated, must read as one continuous byte
 * sequence. Stored output past a size trigger must be kept deflated. SidlInputStreamPacket must
 * read from the table into any offset of a caller's buffer.
 */
package com.lanvebex.catjsidlserver.catjsidlservlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATSidlException;

import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.junit.Test;

public class SidlTabPacketTest {

    static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        byte[] buffer = new byte[data.length + 64];
        // copyOf keeps only the byte count that the single deflate call returns, out of a buffer
        // of the input's length plus 64.
        byte[] out = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
        deflater.end();
        return out;
    }

    static byte[] inflate(byte[] data, int size) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        byte[] out = new byte[size];
        // Exactly size bytes and a finished stream are required, so data whose declared size is
        // wrong fails here.
        assertEquals(size, inflater.inflate(out));
        assertEquals(true, inflater.finished());
        inflater.end();
        return out;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** Stores text as a received packet, deflated. */
    private static void storeDeflated(SidlTabPacket tab, String text) throws Exception {
        byte[] z = deflate(ascii(text));
        tab.StoreReceivedData(true, z, 0, z.length, text.length());
    }

    @Test
    public void receivedPacketsAreReadAcrossTheirBounds() throws Exception {
        SidlTabPacket tab = new SidlTabPacket();
        // Offset 2 and length 3 store only ABC. The last argument is the uncompressed size, which
        // for deflated data is the text length.
        tab.StoreReceivedData(false, ascii("xxABC"), 2, 3, 3);
        storeDeflated(tab, "DEFGH");
        tab.StoreReceivedData(false, ascii("IJ"), 0, 2, 2);
        assertEquals(10, tab.GetLength());

        byte[] bytes = new byte[4];
        // The first 4 bytes span packets 1 and 2 (ABC, then D). The next 4 end at H, leaving the
        // position at 8 with 2 bytes left, too few for a read of 3.
        tab.GetBytes(bytes, 0, 4);
        assertArrayEquals(ascii("ABCD"), bytes);
        tab.GetBytes(bytes, 0, 4);
        assertArrayEquals(ascii("EFGH"), bytes);
        assertEquals(8, tab.GetPos());
        assertEquals("NOTENOUTHDATA", assertThrows(CATSidlException.class, () -> tab.GetBytes(bytes, 0, 3)).getMsgId());
    }

    @Test
    public void storedDataIsDeflatedPastTheTrigger() throws Exception {
        SidlTabPacket tab = new SidlTabPacket();
        byte[] data = ascii("AAAAAAAAAAB");
        // Ten bytes are stored deflated and one byte stays plain. So packet 1 has no plain data,
        // only GetPacketDataZ. Packets count from 1, and a third packet does not exist.
        tab.CompressDataAndStore(data, 0, 10);
        tab.CompressDataAndStore(data, 10, 1);
        assertEquals(2, tab.GetNbPacket());
        assertEquals(1, tab.IsCompressed(1));
        assertNull(tab.GetPacketData(1));
        assertArrayEquals(ascii("AAAAAAAAAA"), inflate(tab.GetPacketDataZ(1), tab.GetPacketSize(1)));
        assertEquals(0, tab.IsCompressed(2));
        assertArrayEquals(ascii("B"), tab.GetPacketData(2));
        assertEquals("PACKETINTERNALERROR",
                     assertThrows(CATSidlException.class, () -> tab.GetPacketSize(3)).getMsgId());
    }

    @Test
    public void packetTubeReadsAtTheBuffersOffset() throws Exception {
        SidlTabPacket tab = new SidlTabPacket();
        tab.StoreReceivedData(false, ascii("ABCD"), 0, 4, 4);
        storeDeflated(tab, "EFGH");
        SidlInputStreamPacket in = new SidlInputStreamPacket(tab);
        in.open();
        byte[] buffer = ascii("........");
        // ABC lands at offsets 5 to 7. The next read takes D from packet 1 and EFG from deflated
        // packet 2 into offsets 1 to 4.
        in.readFully(buffer, 5, 3);
        assertArrayEquals(ascii(".....ABC"), buffer);
        assertEquals(4, in.read(buffer, 1, 4));
        assertArrayEquals(ascii(".DEFGABC"), buffer);
        // Offset 8 lies past the 8-byte buffer. Since available is still 1, the failed call
        // consumed nothing and left H.
        assertThrows(CATSidlException.class, () -> in.readFully(buffer, 8, 1));
        assertEquals(1, in.available());
    }
}
