/*
 * Stand-in for the servlet engine (not the real engine), and its start: serves servlets over HTTP
 * on 127.0.0.1 with the JDK's HttpServer, keeps one CATSession per client through a cookie, and
 * calls each servlet's destroy when it stops (on INT or TERM when started from main).
 *
 * java -DCATInstallPath=<install root> com.lanvebex.catjsystem.CATServletEngine <port> <path>=<servlet class>...
 * A port of 0 takes any free port.
 */
package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsymonitor.CATIMonitor;
import com.lanvebex.catjsystem.catjsymonitor.CATMonitorManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import sun.misc.Signal;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CATServletEngine {

    private static final String SESSION_COOKIE = "CATSESSIONID";

    private final CATIMonitor _mon = CATMonitorManager.get("CATServletEngine");

    private final HttpServer _server;

    private final ExecutorService _executor = Executors.newCachedThreadPool();

    private final List<CATServlet> _servlets = new ArrayList<>();

    private final Map<String, CATSession> _sessions = new ConcurrentHashMap<>();

    private final SecureRandom _random = new SecureRandom();

    /**
     * Creates the servlets, calls their init and starts serving them.
     * @param mounts each "path=servlet class"
     */
    public CATServletEngine(int port, String... mounts) throws Exception {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        CATEnvironment env = new CATEnvironment();
        for (String mount : mounts) {
            int eq = mount.indexOf('=');
            String path = mount.substring(0, eq);
            CATServlet servlet = (CATServlet) Class.forName(mount.substring(eq + 1))
                                 .getDeclaredConstructor().newInstance();
            servlet.init(env);
            _servlets.add(servlet);
            _server.createContext(path, exchange -> handle(path, servlet, exchange));
        }
        _server.setExecutor(_executor);
        _server.start();
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    /**
     * Stops serving and calls each servlet's destroy.
     */
    public void stop() {
        _server.stop(0);
        _executor.shutdown();
        for (CATServlet servlet : _servlets) {
            servlet.destroy();
        }
    }

    private void handle(String path, CATServlet servlet, HttpExchange exchange) {
        CATServletRequest request = new CATServletRequest(exchange);
        boolean failed = false;
        try {
            servlet.request(path, session(exchange), request);
        } catch (Throwable e) {
            _mon.traceException("request on " + path, e);
            failed = true;
        } finally {
            try {
                request.finish(failed);
            } catch (Exception e) {
                _mon.traceException("response on " + path, e);
            }
        }
    }

    /**
     * Returns the client's session, named by its cookie; a new one, with its cookie, otherwise.
     */
    private CATSession session(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        for (String header : headers == null ? List.<String>of() : headers) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                CATSession session = pair.length == 2 && pair[0].equals(SESSION_COOKIE) ? _sessions.get(pair[1]) : null;
                if (session != null) {
                    return session;
                }
            }
        }
        String id = new BigInteger(128, _random).toString(16);
        CATSession session = new CATSession();
        _sessions.put(id, session);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + id + "; Path=/; HttpOnly");
        return session;
    }

    public static void main(String[] args) throws Exception {
        CATServletEngine engine = new CATServletEngine(Integer.parseInt(args[0]),
                                                       Arrays.copyOfRange(args, 1, args.length));
        // Stops on INT or TERM in this thread, before the JVM's shutdown, whose hooks reset the
        // logging that destroy() traces to.
        CountDownLatch stopped = new CountDownLatch(1);
        Signal.handle(new Signal("INT"), signal -> stopped.countDown());
        Signal.handle(new Signal("TERM"), signal -> stopped.countDown());
        System.out.println("CATServletEngine serving on http://127.0.0.1:" + engine.getPort());
        stopped.await();
        engine.stop();
    }
}
