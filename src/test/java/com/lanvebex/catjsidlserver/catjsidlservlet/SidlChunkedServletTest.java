/*
 * Drives SidlChunkedServlet through SidlClient. Each request chunk carries a prefix naming the
 * processor, the largest output packet and the compression trigger. The reply comes back as a list
 * of chunks whose prefixes are read as little-endian ints. The tests cover input split over
 * chunks, output cut into packets, the single error chunk, and a session shared with SidlServlet.
 */
package com.lanvebex.catjsidlserver.catjsidlservlet;

import static com.lanvebex.catjsidlserver.catjsidlservlet.SidlClient.chunk;
import static com.lanvebex.catjsidlserver.catjsidlservlet.SidlClient.le;
import static com.lanvebex.catjsidlserver.catjsidlservlet.SidlClient.strings;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATSidlException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SidlChunkedServletTest {

    @Test
    public void inputOverSeveralChunksAndOutputCutAndDeflatedFromTheTrigger() throws Exception {
        byte[] input = strings("0123456789".repeat(10), "z");
        // The 113-byte input (n, then a 100-character string and a 1-character string, each with
        // its count) is split at byte 50, and only the second chunk is sent deflated.
        byte[] one = Arrays.copyOfRange(input, 0, 50);
        byte[] two = Arrays.copyOfRange(input, 50, input.length);
        List<SidlClient.Reply> chunks = new SidlClient().chunked(chunk("Echo", 1, false, one, 16, 16),
                                                                 chunk("Echo", 2, true, two, 16, 16));
        byte[] output = le(1, input);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (int i = 0; i < chunks.size(); i++) {
            SidlClient.Reply chunk = chunks.get(i);
            // The 117-byte output (call count plus the input) is cut at 16. That gives seven full
            // packets, each deflated because it reaches the trigger of 16, and a last plain packet
            // of 5 bytes.
            int size = Math.min(16, output.length - 16 * i);
            // version, packet number, compressed from 16 bytes on, uncompressed size, 0, 0
            assertArrayEquals(new int[] {1, i + 1, size == 16 ? 1 : 0, size, 0, 0}, chunk.ints(6));
            received.writeBytes(size == 16 ? SidlTabPacketTest.inflate(chunk.data, size) : chunk.data);
        }
        assertEquals((output.length + 15) / 16, chunks.size());
        assertArrayEquals(output, received.toByteArray());
    }

    @Test(timeout = 10000)
    public void anUnknownProcessorOrNoLargestPacketGivesTheErrorChunk() throws Exception {
        byte[] input = strings("a");
        // Two failing requests: a processor name with nothing registered, and a largest output
        // packet of 0.
        for (byte[] request : new byte[][] {chunk("Nobody", 1, false, input, 16, 16), chunk("Echo", 1, false, input, 0, 16)}) {
            List<SidlClient.Reply> chunks = new SidlClient().chunked(request);
            assertEquals(1, chunks.size());
            SidlClient.Reply chunk = chunks.get(0);
            assertEquals(0, chunk.data.length);
            // version, message number -1, not compressed, size 0, then the streamed exception and 0
            assertArrayEquals(new int[] {1, -1, 0, 0}, chunk.ints(4));
            CATSidlException e = chunk.exception();
            assertEquals("CATComSidlError", e.getComponent());
            assertEquals("CATComSidl_151006", e.getMsgId());
            assertEquals(0, chunk.header.getInt());
        }
    }

    @Test
    public void anHttpProcessorCountsItsCallsInTheClientsSession() throws Exception {
        byte[] input = strings();
        SidlClient client = new SidlClient();
        // The same client calls Echo through SidlServlet and then through SidlChunkedServlet. Its
        // count goes 1 then 2 because both servlets see the one session cookie, while a new client
        // starts again at 1. Only the SidlServlet reply is inflated, since the chunked trigger of
        // 65536 is not reached.
        SidlClient.Reply reply = client.sidl(2, SidlClient.execute(1, input, "Echo", 65536), input);
        assertArrayEquals(le(1, 0), SidlTabPacketTest.inflate(reply.data, 8));
        List<SidlClient.Reply> chunks = client.chunked(chunk("Echo", 1, false, input, 65536, 65536));
        assertArrayEquals(le(2, 0), chunks.get(0).data);
        chunks = new SidlClient().chunked(chunk("Echo", 1, false, input, 65536, 65536));
        assertArrayEquals(le(1, 0), chunks.get(0).data);
    }
}
