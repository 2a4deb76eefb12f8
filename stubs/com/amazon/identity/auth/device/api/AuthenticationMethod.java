/*
 * Stand-in for the sign-in service's authentication method (com.amazon.identity.auth.device.api):
 * the account and the kind of credential that authorizes a connection.
 */
package com.amazon.identity.auth.device.api;

public class AuthenticationMethod {
    final String account;
    final AuthenticationType type;

    AuthenticationMethod(String account, AuthenticationType type) {
        this.account = account;
        this.type = type;
    }
}
