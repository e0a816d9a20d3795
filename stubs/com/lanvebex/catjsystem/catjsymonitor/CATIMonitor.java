/*
 * Stand-in for the servlet engine's trace monitor (not the real engine).
 */
package com.lanvebex.catjsystem.catjsymonitor;

public interface CATIMonitor {

    void traceEntry(String name, Object[] parms);

    void traceExit(String name, Object ret);

    void traceException(String reason, Throwable ex);

    void traceText(String text);
}
