/*
 * Stand-in for the sign-in service's authenticated connections (com.amazon.identity.auth.device.api):
 * the URL's own connection, with an authorization header naming the account.
 */
package com.amazon.identity.auth.device.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class AuthenticatedURLConnection {

    public static HttpURLConnection openConnection(URL url, AuthenticationMethod method) {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Authorization", method.type + " " + method.account);
            return connection;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** No credentials could be had for the account. */
    public static class NoCredentialsException extends IOException {
        public NoCredentialsException(String message) {
            super(message);
        }
    }
}
