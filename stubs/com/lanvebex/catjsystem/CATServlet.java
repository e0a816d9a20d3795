/*
 * Stand-in for the servlet engine's servlet base class (not the real engine): the engine stand-in,
 * CATServletEngine, creates each servlet, calls init, hands it every request and calls destroy.
 */
package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

import java.io.IOException;

public class CATServlet {

    /**
     * Called by the engine once, before the first request.
     */
    protected void init(CATEnvironment env) {
    }

    /**
     * Called by the engine when it stops.
     */
    protected void destroy() {
    }

    /**
     * Handles one request; the engine sends the response when this returns.
     */
    public void request(String prefix, CATSession session, CATServletRequest request) throws IOException {
    }
}
