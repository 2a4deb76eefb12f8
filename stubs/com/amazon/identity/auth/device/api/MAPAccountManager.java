/*
 * Stand-in for the sign-in service's account manager (com.amazon.identity.auth.device.api). The
 * signed-in account is the system property katoch.account; without it the device is signed out.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

public class MAPAccountManager {
    public MAPAccountManager(Context context) {
    }

    public String getAccount() {
        return System.getProperty("katoch.account");
    }
}
