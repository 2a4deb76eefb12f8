/*
 * Stand-in for the sign-in service's authentication method factory
 * (com.amazon.identity.auth.device.api).
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

/**
 * Pairs the account given at construction with each requested authentication type.
 */
public class AuthenticationMethodFactory {
    private final String account;

    public AuthenticationMethodFactory(Context context, String account) {
        this.account = account;
    }

    public AuthenticationMethod newAuthenticationMethod(AuthenticationType type) {
        return new AuthenticationMethod(account, type);
    }
}
