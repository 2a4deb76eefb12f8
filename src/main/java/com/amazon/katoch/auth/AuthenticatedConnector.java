package com.amazon.katoch.auth;

import com.amazon.identity.auth.device.api.AuthenticatedURLConnection;
import com.amazon.identity.auth.device.api.AuthenticationType;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.katoch.exception.AuthenticationException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A class that provides factory methods for authenticated http connections (that have OAuth tokens attached to them).
 *
 */
@Singleton
public class AuthenticatedConnector {
    private final AccountProvider accountProvider;
    private final MAPAccountManager accountManager;

    @Inject
    protected AuthenticatedConnector(AccountProvider accountProvider) {
        this.accountProvider = accountProvider;
        // The account manager is taken once here, but the account it reports is read again on
        // every isSignedIn call.
        this.accountManager = accountProvider.getAccountManager();
    }

    /**
     *
     * @return True if the user is signed in
     */
    public boolean isSignedIn() {
        // A null account name and an empty one both count as signed out.
        return this.accountManager.getAccount() != null && this.accountManager.getAccount().length() > 0;
    }

    /**
     * Open a URL connection that will authenticate the calls with an access token. The user must
     * already be signed in if they want to call this method.
     *
     * @param url The url to be opened.
     *
     * @throws AuthenticationException if the user is not signed in.
     *
     * @return The HttpUrlConnection object.
     */
    public HttpURLConnection openConnection(URL url) {
        // Fails fast with an unchecked exception rather than opening a connection that has no
        // account to authorize it.
        if (!this.isSignedIn()) {
            throw new AuthenticationException("Authentication failed. Please Sign in onto the device");
        }

        // A new OAuth authentication method is built for each connection from the account present
        // at call time.
        return AuthenticatedURLConnection.openConnection(
                url,
                this.accountProvider.getAuthenticationMethodFactory().
                        newAuthenticationMethod(AuthenticationType.OAuth)
        );
    }
}
