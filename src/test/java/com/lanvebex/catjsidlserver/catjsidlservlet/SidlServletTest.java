package com.lanvebex.catjsidlserver.catjsidlservlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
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
            SidlClient.startEngine().stop();
        } finally {
            logger.removeHandler(handler);
            logger.setLevel(null);
        }
        assertEquals(2, Collections.frequency(traces, "SidlServlet.destroy()"));
    }
}
