/*
 * Stand-in for the servlet engine's session (not the real engine): one per client, kept by
 * CATServletEngine across requests through a cookie.
 */
package com.lanvebex.catjsystem;

import java.util.Hashtable;

public class CATSession {

    private final Hashtable<String, Object> _properties = new Hashtable<>();

    public Object getProperty(String name) {
        return _properties.get(name);
    }

    public void setProperty(String name, Object value) {
        _properties.put(name, value);
    }
}
