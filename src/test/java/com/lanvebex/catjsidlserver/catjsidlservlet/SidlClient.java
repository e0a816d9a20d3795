package com.lanvebex.catjsidlserver.catjsidlservlet;

import static org.junit.Assert.assertArrayEquals;

import com.lanvebex.catjsidlserver.catjsidlservlet.itf.CATSidlException;
import com.lanvebex.catjsystem.CATServletEngine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Test client: the engine started once in-process, as the README starts it, and HTTP exchanges
 * with it that keep the session cookie as a client does.
 */
class SidlClient {

    static final String SIDL = "/sidl";
    static final String CHUNKED = "/sidlchunked";

    private static CATServletEngine _engine;

    /**
     * Starts a new engine on every call, on any free port. It sets the JVM-wide CATInstallPath to
     * "example", where Echo's processor is found.
     */
    static synchronized CATServletEngine startEngine() throws Exception {
        System.setProperty("CATInstallPath", "example");
        return new CATServletEngine(0, SIDL + "=" + SidlServlet.class.getName(),
                                    CHUNKED + "=" + SidlChunkedServlet.class.getName());
    }

    /**
     * One engine shared by every test and never stopped. Synchronized, so concurrent first calls
     * start only one.
     */
    static synchronized CATServletEngine engine() throws Exception {
        if (_engine == null) {
            _engine = startEngine();
        }
        return _engine;
    }

    private String _cookie;

    /** Status of the last exchange. */
    int status;

    /** Sends a request, with the session cookie once there is one; returns the response's body. */
    byte[] exchange(String method, String pathAndQuery, byte[] body) throws Exception {
        URL url = new URL("http://127.0.0.1:" + engine().getPort() + pathAndQuery);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        if (_cookie != null) {
            c.setRequestProperty("Cookie", _cookie);
        }
        if (body != null) {
            c.setDoOutput(true);
            // Sends a Content-Length for the body rather than chunked transfer encoding.
            c.setFixedLengthStreamingMode(body.length);
            c.getOutputStream().write(body);
        }
        // The request goes out here, so the response headers, Set-Cookie among them, can only be
        // read after this line.
        status = c.getResponseCode();
        String setCookie = c.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            // Keeps only name=value, since a Cookie header carries no attributes such as Path. A
            // reply without Set-Cookie keeps the previous cookie.
            _cookie = setCookie.split(";")[0];
        }
        // getInputStream throws at status 400 and above, so the error stream is read then. It may
        // be null when there is no body.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return in == null ? new byte[0] : in.readAllBytes();
    }

    /** Ints little-endian, strings as their byte count then UTF-8, and bytes as they are. */
    static byte[] le(Object... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object value : values) {
            if (value instanceof Integer) {
                out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((Integer) value).array());
            } else if (value instanceof String) {
                byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
                out.writeBytes(le(bytes.length, bytes));
            } else {
                out.writeBytes((byte[]) value);
            }
        }
        return out.toByteArray();
    }

    /** Echo's input, or its output after its call count: n, then the n strings. */
    static byte[] strings(String... strings) {
        // strings("a") gives {1, 0, 0, 0, 1, 0, 0, 0, 'a'}, and strings() gives four zero bytes.
        return le(strings.length, le((Object[]) strings));
    }

    /** A reply's control header (little-endian) or chunk prefix, and its data. */
    static class Reply {
        final ByteBuffer header;
        final byte[] data;

        Reply(byte[] header, byte[] data) {
            // Only getInt follows this order. Each call to ints or exception moves the position
            // on, so calls must follow the header's layout.
            this.header = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            this.data = data;
        }

        /** Reads the next ints of the header. */
        int[] ints(int count) {
            int[] ints = new int[count];
            for (int i = 0; i < count; i++) {
                ints[i] = header.getInt();
            }
            return ints;
        }

        /** Reads the streamed exception that ends the header, after its byte count. */
        CATSidlException exception() {
            byte[] stream = new byte[header.getInt()];
            header.get(stream);
            return CATSidlException.unstream(stream);
        }
    }

    /** Control header of operations 1 and 2: version, packet number, compressed, size, 0. */
    static byte[] packet(int number, boolean deflated, byte[] data) {
        // A 5-byte packet gives the ints 1, number, 0, 5, 0: 20 bytes.
        return le(1, number, deflated ? 1 : 0, data.length, 0);
    }

    /** Control header of operation 2: a packet's, then the processor, the largest output packet and 0. */
    static byte[] execute(int number, byte[] data, String processor, int maxPacket) {
        return le(packet(number, false, data), processor, maxPacket, 0);
    }

    /** A SidlServlet request: the control header's size (big-endian), the operation, the header and the data. */
    Reply sidl(int operation, byte[] header, byte[] data) throws Exception {
        // 5 = the 4-byte header size + 1 operation byte. ByteBuffer is big-endian by default,
        // while the header inside is little-endian.
        return sidl(ByteBuffer.allocate(5 + header.length + data.length)
                    .putInt(header.length).put((byte) operation).put(header).put(data).array());
    }

    Reply sidl(byte[] body) throws Exception {
        // The reply's first 4 bytes (big-endian) give its header size; all that follows the header
        // is data.
        ByteBuffer reply = ByteBuffer.wrap(exchange("POST", SIDL + "?cmd=Sidl%20Request", body));
        byte[] replyHeader = new byte[reply.getInt()];
        reply.get(replyHeader);
        byte[] replyData = new byte[reply.remaining()];
        reply.get(replyData);
        return new Reply(replyHeader, replyData);
    }

    /** Checks a SidlServlet error header and returns its exception. */
    static CATSidlException error(Reply reply) {
        assertArrayEquals(new int[] {1, CATSidlException.E_FAIL, 1, 0, 0, 0, 0}, reply.ints(7));
        return reply.exception();
    }

    /** A SidlChunkedServlet request chunk: prefix size and data size (big-endian), prefix, data. */
    static byte[] chunk(String processor, int number, boolean deflated, byte[] data, int maxPacket, int trigger) {
        // The prefix carries the uncompressed size, and the size before it the size of the bytes
        // actually sent, deflated or not.
        byte[] prefix = le(1, number, deflated ? 1 : 0, data.length, 0, processor, maxPacket, trigger);
        byte[] sent = deflated ? SidlTabPacketTest.deflate(data) : data;
        return ByteBuffer.allocate(8 + prefix.length + sent.length)
               .putInt(prefix.length).putInt(sent.length).put(prefix).put(sent).array();
    }

    /** Sends the chunks to SidlChunkedServlet and returns the reply's chunks. */
    List<Reply> chunked(byte[]... chunks) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] chunk : chunks) {
            body.writeBytes(chunk);
        }
        ByteBuffer reply = ByteBuffer.wrap(exchange("POST", CHUNKED + "?cmd=Sidl%20Request", body.toByteArray()));
        List<Reply> replies = new ArrayList<>();
        // Each reply chunk is its prefix size and data size (big-endian), then both. A cut reply
        // throws BufferUnderflowException.
        while (reply.hasRemaining()) {
            byte[] prefix = new byte[reply.getInt()];
            byte[] data = new byte[reply.getInt()];
            reply.get(prefix).get(data);
            replies.add(new Reply(prefix, data));
        }
        return replies;
    }
}
