package com.lanvebex.catjsidlserver.catjsidlservlet;

import com.lanvebex.catjsystem.CATServletEngine;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Test client: the engine started once in-process, as the README starts it, and HTTP exchanges
 * with it that keep the session cookie as a client does.
 */
class SidlClient {

    static final String SIDL = "/sidl";
    static final String CHUNKED = "/sidlchunked";

    private static CATServletEngine _engine;

    static synchronized CATServletEngine startEngine() throws Exception {
        System.setProperty("CATInstallPath", "example");
        return new CATServletEngine(0, SIDL + "=" + SidlServlet.class.getName(),
                                    CHUNKED + "=" + SidlChunkedServlet.class.getName());
    }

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
            c.setFixedLengthStreamingMode(body.length);
            c.getOutputStream().write(body);
        }
        status = c.getResponseCode();
        String setCookie = c.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            _cookie = setCookie.split(";")[0];
        }
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return in == null ? new byte[0] : in.readAllBytes();
    }
}
