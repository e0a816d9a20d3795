/*
 * Stand-in for the servlet engine's environment (not the real engine): its settings are the Java
 * system properties, such as -DCATInstallPath=example.
 */
package com.lanvebex.catjsystem.catjsyenv;

public class CATEnvironment {

    public String getValue(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }
}
