/*
 * End-to-end tests of SidlServlet over HTTP through SidlClient, whose shared engine mounts it
 * together with SidlChunkedServlet. The operation byte picks the step: 1 stores an input packet, 2
 * stores the last packet and runs the named processor, and 3 fetches the next output packet. Also
 * checked are processor registration, the GET page, unsupported commands, destroy on stop, and
 * errors returned as streamed exceptions.
 */
package com.lanvebex.catjsidlserver.catjsidlservlet;

import static com.lanvebex.catjsidlserver.catjsidlservlet.SidlClient.execute;
import static com.lanvebex.catjsidlserver.catjsidlservlet.SidlClient.le;
import static com.lanvebex.catjsidlserver.catjsidlservlet.SidlClient.packet;
import static com.lanvebex.catjsidlserver.catjsidlservlet.SidlClient.strings;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATSidlException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class SidlServletTest {

    @Test
    public void startRegistersEveryProcessorOfTheInstallRoot() throws Exception {
        // Starting the shared engine runs the servlets' init with the example install root as
        // CATInstallPath, after which Echo is expected in _SidlProcessors.
        SidlClient.engine();
        SidlServlet.SidlProcessorDefinition echo =
            (SidlServlet.SidlProcessorDefinition) SidlServlet._SidlProcessors.get("Echo");
        assertEquals("echo.Echo", echo.getClassName());
        assertTrue(echo.getInstance() instanceof echo.Echo);
    }

    @Test
    public void getAnswersAPageNamingTheServletAndAnotherCmdIsNotImplemented() throws Exception {
        SidlClient client = new SidlClient();
        for (String path : new String[] {SidlClient.SIDL, SidlClient.CHUNKED}) {
            String page = new String(client.exchange("GET", path, null), StandardCharsets.UTF_8);
            assertEquals(200, client.status);
            String name = path.equals(SidlClient.SIDL) ? "SidlServlet" : "SidlChunkedServlet";
            assertTrue(page, page.contains("<h1>" + name + "</h1>"));
            // Any cmd other than the Sidl request must give 501 on both servlets, whatever the
            // body.
            client.exchange("POST", path + "?cmd=Other", new byte[8]);
            assertEquals(501, client.status);
        }
    }

    @Test
    public void stoppingTheEngineDestroysEachServlet() throws Exception {
        List<String> traces = new Vector<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                traces.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger logger = Logger.getLogger("Sidl");
        logger.setLevel(Level.FINE);
        logger.addHandler(handler);
        try {
            // A second engine is started and stopped here, so the shared engine keeps serving. Its
            // two mounted servlets account for the two expected destroy traces at FINE.
            SidlClient.startEngine().stop();
        } finally {
            logger.removeHandler(handler);
            // A null level makes the Sidl logger inherit its parent's level again.
            logger.setLevel(null);
        }
        assertEquals(2, Collections.frequency(traces, "SidlServlet.destroy()"));
    }

    @Test
    public void oneRequestReturnsTheProcessorsOutputDeflated() throws Exception {
        byte[] input = strings("a", "b\u00e9");
        SidlClient.Reply reply = new SidlClient().sidl(2, execute(1, input, "Echo", 65536), input);
        byte[] output = le(1, strings("a", "b\u00e9"));
        // packet 1 of 1, deflated, its size, 0, the whole output's length, 0
        assertArrayEquals(new int[] {1, 0, 1, 1, output.length, 0, output.length, 0}, reply.ints(8));
        assertArrayEquals(output, SidlTabPacketTest.inflate(reply.data, output.length));
    }

    @Test
    public void inputInSeveralPacketsIsReadWhole() throws Exception {
        byte[] input = strings("first", "second");
        byte[] one = Arrays.copyOfRange(input, 0, 6);
        // The 23-byte input is cut at 6 and 15, so the packets split both a count and a string.
        // Packet 2 goes deflated, and each stored packet answers 1, 0, 0.
        byte[] two = Arrays.copyOfRange(input, 6, 15);
        byte[] three = Arrays.copyOfRange(input, 15, input.length);
        SidlClient client = new SidlClient();
        SidlClient.Reply reply = client.sidl(1, packet(1, false, one), one);
        assertArrayEquals(new int[] {1, 0, 0}, reply.ints(3));
        reply = client.sidl(1, packet(2, true, two), SidlTabPacketTest.deflate(two));
        assertArrayEquals(new int[] {1, 0, 0}, reply.ints(3));
        reply = client.sidl(2, execute(3, three, "Echo", 65536), three);
        byte[] output = le(1, input);
        assertArrayEquals(new int[] {1, 0, 1, 1, output.length}, reply.ints(5));
        assertArrayEquals(output, SidlTabPacketTest.inflate(reply.data, output.length));
    }

    @Test
    public void outputLongerThanTheLargestPacketIsFetchedPacketByPacket() throws Exception {
        String text = "0123456789".repeat(10);
        byte[] input = strings(text, "z");
        SidlClient client = new SidlClient();
        // A largest packet of 16 cuts the 117-byte output into seven 16-byte packets and a last
        // one of 5 bytes. Only the first packet comes with the execute reply.
        SidlClient.Reply reply = client.sidl(2, execute(1, input, "Echo", 16), input);
        byte[] output = le(1, input);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        int[] header = reply.ints(8);
        assertArrayEquals(new int[] {1, 0, 1, 1, 16, 0, output.length, 0}, header);
        for (int number = 1; ; number++) {
            byte[] data = header[3] == 1 ? SidlTabPacketTest.inflate(reply.data, header[4]) : reply.data;
            received.writeBytes(data);
            if (received.size() >= output.length) {
                break;
            }
            // Operation 3, with header 1 and no data, fetches the next packet. Its header has the
            // packet number at index 2, and the compressed flag and size at 3 and 4, the same
            // positions as the first header, so the decoding line above serves both.
            reply = client.sidl(3, le(1), new byte[0]);
            header = reply.ints(6);
            assertEquals(number + 1, header[2]);
        }
        assertArrayEquals(output, received.toByteArray());
        // 117 % 16 = 5, the size of the last packet.
        assertEquals(output.length % 16, header[4]);
    }

    @Test(timeout = 10000)
    public void errorsComeBackAsStreamedExceptions() throws Exception {
        byte[] input = strings("a");
        // The header size reads 99 in big-endian, followed by operation 2 and only six bytes, far
        // short of 99.
        byte[] sizePastTheBody = {0, 0, 0, 99, 2, 1, 0, 0, 0, 0, 0};
        SidlClient[] clients = {new SidlClient(), new SidlClient(), new SidlClient(), new SidlClient(), new SidlClient()};
        // The cases are: an unknown processor, input starting at packet 2, operation 7, a header
        // size past the body, and a largest packet of 0. Each client has its own session, so every
        // case starts fresh.
        SidlClient.Reply[] replies = {
            clients[0].sidl(2, execute(1, input, "Nobody", 65536), input),
            clients[1].sidl(1, packet(2, false, input), input),
            clients[2].sidl(7, packet(1, false, input), input),
            clients[3].sidl(sizePastTheBody),
            clients[4].sidl(2, execute(1, input, "Echo", 0), input),
        };
        for (SidlClient.Reply reply : replies) {
            CATSidlException e = SidlClient.error(reply);
            assertEquals("CATComSidlError", e.getComponent());
            assertEquals("CATComSidl_151006", e.getMsgId());
        }
    }
}
