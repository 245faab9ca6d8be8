/*
 * Holds the server base address: the "app.server" system property, or the fixed address.
 */
package com.zendatix.app;

public final class ApiConfig {
    public static final String SERVER = System.getProperty("app.server", "https://app-server.example");

    private ApiConfig() { }
}
