/*
 * Holds one account manager built from the injected context and hands out authentication method
 * factories. Each factory is bound to the account that the manager reports at the time of the
 * call.
 */
package com.amazon.katoch.auth;

import android.content.Context;

import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * A class that provides the rest of the authentication bits.
 */
@Singleton
public class AccountProvider {
    private MAPAccountManager accountManager;
    private Context context;

    @Inject
    public AccountProvider(Context context) {
        this.context = context;
        this.accountManager = new MAPAccountManager(context);
    }

    public AuthenticationMethodFactory getAuthenticationMethodFactory() {
        // The account is read on every call, so a factory reflects the current sign-in rather than
        // the sign-in at construction.
        return new AuthenticationMethodFactory(this.context, this.accountManager.getAccount());
    }

    public MAPAccountManager getAccountManager() {
        return this.accountManager;
    }
}
