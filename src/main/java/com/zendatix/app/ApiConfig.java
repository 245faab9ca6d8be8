/*
 * Holds the fixed server base address as a public constant.
 */
package com.zendatix.app;

public final class ApiConfig {
    public static final String SERVER = "https://app-server.example";

    private ApiConfig() { }
}
