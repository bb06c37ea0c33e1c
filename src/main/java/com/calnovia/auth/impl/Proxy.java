package com.calnovia.auth.impl;

/**
 * An HTTP proxy to send requests through, with the credentials it asks for if any.
 */
public class Proxy {

    private final String host;
    private final int port;
    private final String username;
    private final String password;

    public Proxy(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isAuthenticationRequired() {
        return username != null;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
