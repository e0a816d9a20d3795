/*
 * Stand-in for the servlet engine's request (not the real engine): one HTTP exchange of the JDK's
 * HttpServer. The status and headers go out on the first byte of the body, on sendError, or when
 * CATServletEngine finishes the exchange.
 */
package com.lanvebex.catjsystem;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class CATServletRequest {

    private final HttpExchange _exchange;

    private long _contentLength = -1;

    private boolean _sent;

    private final OutputStream _output = new OutputStream() {
        public void write(int b) throws IOException {
            body().write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            body().write(b, off, len);
        }

        public void flush() throws IOException {
            body().flush();
        }
    };

    CATServletRequest(HttpExchange exchange) {
        _exchange = exchange;
    }

    public String getMethod() {
        return _exchange.getRequestMethod();
    }

    /**
     * Returns the decoded value of a parameter of the URL's query, or null when it is absent.
     */
    public String getParameter(String name) {
        String query = _exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                if (name.equals(URLDecoder.decode(key, StandardCharsets.UTF_8))) {
                    return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    /**
     * Returns the request's Content-Length, or -1 when it has none.
     */
    public int getContentLength() {
        String length = _exchange.getRequestHeaders().getFirst("Content-Length");
        return length == null ? -1 : Integer.parseInt(length.trim());
    }

    public InputStream getInput() {
        return _exchange.getRequestBody();
    }

    public void setContentType(String type) {
        _exchange.getResponseHeaders().set("Content-Type", type);
    }

    public void setContentLength(int length) {
        _contentLength = length;
    }

    public OutputStream getOutput() {
        return _output;
    }

    /**
     * Sends the status with an empty body.
     */
    public void sendError(int status) throws IOException {
        send(status, -1);
    }

    private OutputStream body() throws IOException {
        if (!_sent) {
            // a length of 0 makes the JDK's server send the body in chunks
            send(200, _contentLength > 0 ? _contentLength : 0);
        }
        return _exchange.getResponseBody();
    }

    private void send(int status, long length) throws IOException {
        if (_sent) {
            throw new IOException("response already sent");
        }
        _sent = true;
        _exchange.sendResponseHeaders(status, length);
    }

    /**
     * Sends what is not sent yet (status 200 with no body, or 500 after a failure) and closes the
     * exchange.
     */
    void finish(boolean failed) throws IOException {
        try {
            if (!_sent) {
                send(failed ? 500 : 200, -1);
            }
        } finally {
            _exchange.close();
        }
    }
}
