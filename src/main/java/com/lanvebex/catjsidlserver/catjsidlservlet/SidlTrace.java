/*
 * Passes entry, exit, exception and text traces to the monitor registered as "Sidl", through one
 * lazily created shared instance.
 */
package com.lanvebex.catjsidlserver.catjsidlservlet;

import com.lanvebex.catjsystem.catjsymonitor.CATIMonitor;
import com.lanvebex.catjsystem.catjsymonitor.CATMonitorManager;

/**
 *  Trace
 */
public class SidlTrace {
    
    private static SidlTrace _instance = null;
    /**
     * Looked up once when the class is initialized and shared by every instance.
     */
    private static CATIMonitor _mon = CATMonitorManager.get("Sidl");
    
    protected static SidlTrace getInstance() {
        if (_instance == null) {
            _instance = new SidlTrace();
        }
        return _instance;
    }
    
    public void traceEntry(String name, Object[] parms) {
        _mon.traceEntry(name,parms);
    }
    
    public void traceExit(String name, Object ret) {
        _mon.traceExit(name,ret);
    }
    
    public void traceException(String reason, Throwable ex) {
        _mon.traceException(reason,ex);
    }
    
    public void traceText(String text) {
        _mon.traceText(text);
    }

}
