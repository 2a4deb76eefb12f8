/*
 * Classifies HTTP status codes with static checks: which ones a caller may retry and which count
 * as success.
 */
package com.amazon.katoch.helper;

import java.net.HttpURLConnection;

public final class HttpStatus {
    public static boolean isRetryableStatus(int status) {
        return status == HttpURLConnection.HTTP_FORBIDDEN // 403
                || status == 429
                || status == 420
                || status >= HttpURLConnection.HTTP_INTERNAL_ERROR && status <= HttpURLConnection.HTTP_VERSION // Server errors
                ;
    }

    public static boolean isSuccessStatus(int status) {
        // Success is the 2xx range, 200 through 299 inclusive.
        return status >= HttpURLConnection.HTTP_OK && status < 300;
    }
}
