/*
 * Stand-in for the servlet engine's monitor manager (not the real engine): a named monitor writes
 * through the JDK's logging, to the logger of that name; texts are logged at FINE, entries and
 * exits at FINER, exceptions at WARNING.
 */
package com.lanvebex.catjsystem.catjsymonitor;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CATMonitorManager {

    public static CATIMonitor get(String name) {
        Logger logger = Logger.getLogger(name);
        return new CATIMonitor() {
            public void traceEntry(String method, Object[] parms) {
                logger.log(Level.FINER, "entry " + method, parms);
            }

            public void traceExit(String method, Object ret) {
                logger.log(Level.FINER, "exit " + method, ret);
            }

            public void traceException(String reason, Throwable ex) {
                logger.log(Level.WARNING, reason, ex);
            }

            public void traceText(String text) {
                logger.fine(text);
            }
        };
    }
}
