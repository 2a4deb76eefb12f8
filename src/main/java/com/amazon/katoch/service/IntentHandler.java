/*
 * Contract for code that reacts to an incoming Android Intent.
 */
package com.amazon.katoch.service;

import android.content.Intent;

public interface IntentHandler {
    void handleIntent(Intent intent);
}
