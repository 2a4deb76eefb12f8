/*
 * Uploads the log sink's buffer to the debug URL from DrmStateManager as one HTTP POST and maps
 * the response to a result code. execute reads the buffer, turns it into a byte array and sends
 * it. Error responses give RETRY, other unsuccessful ones give FAILURE, and success gives SUCCESS.
 * A buffer without a backing array is recorded in metrics and fails without sending any request.
 */
package com.amazon.katoch.states.debug;

import android.net.Uri;

import com.amazon.katoch.KatochLog;
import com.amazon.katoch.metrics.KatochMetrics;
import com.amazon.katoch.flow.LogSink;
import com.amazon.katoch.helper.DrmStateManager;
import com.amazon.katoch.helper.SyncResult2;
import com.amazon.katoch.service.HttpRequestClient;
import com.amazon.katoch.service.Response;
import com.amazon.katoch.states.BaseState;
import com.amazon.katoch.states.StateHandler;
import com.google.inject.Inject;

import java.nio.ByteBuffer;
import java.util.Arrays;

/*
 * State for uploading the debug log buffer.
 */
public class DebugUploadState extends BaseState {
    private final HttpRequestClient httpClient;
    private final LogSink logSink;
    private final DrmStateManager drmStateManager;
    private final KatochMetrics metrics;

    @Inject
    DebugUploadState(
            DrmStateManager drmStateManager,
            HttpRequestClient httpClient,
            KatochMetrics metrics,
            LogSink logSink) {
        this.drmStateManager = drmStateManager;
        this.httpClient = httpClient;
        this.metrics = metrics;
        this.logSink = logSink;
    }

    @Override
    public SyncResult2 execute(StateHandler.StateRequest request) {
        return uploadDebugData();
    }

    @Override
    public SyncResult2 precheck(StateHandler.StateRequest request) {
        return loadKeys();  //super call
    }

    /**
     * POSTs the debug buffer to the configured endpoint.
     */
    private SyncResult2 uploadDebugData() {
        Uri debugUrl = Uri.parse(drmStateManager.getDebugUrl());
        ByteBuffer logBuffer = logSink.read();
        SyncResult2 result;
        // ByteBuffer.array() throws for direct or read-only buffers, so this check must run before
        // toByteArray.
        if (!logBuffer.hasArray()) {
            metrics.recordDebugBufferNotArray();
            result = SyncResult2.FAILURE;
        } else {
            byte[] payload = toByteArray(logBuffer);
            Response response = httpClient.execute(
                    debugUrl.toString(), "POST", payload);
            // isError is tested before isSuccessful, so a response flagged as an error becomes
            // RETRY even if it would also fail the second check.
            if (response.isError()) {
                metrics.recordServiceResponse("DebugRetry", response.getStatusCode(), response.getErrorBody());
                KatochLog.error("32", "32.1 code: " + response.getStatusCode() + ", ErrorString : " + response.getErrorBody(), true);
                result = SyncResult2.RETRY;
            } else if (!response.isSuccessful()) {
                metrics.recordServiceResponse("DebugNonRetry", response.getStatusCode(), response.getErrorBody());
                KatochLog.error("32", "32.2 ", true);
                result = SyncResult2.FAILURE;
            } else {
                result = SyncResult2.SUCCESS;
            }
        }
        return result;
    }

    private byte[] toByteArray(ByteBuffer logBuffer) {
        byte[] payload;

        // Can assume array is true
        if (logBuffer.arrayOffset() == 0) {
            // With offset 0 the whole backing array is sent as is, without a copy.
            payload = logBuffer.array();
        } else {
            int offset = logBuffer.arrayOffset();
            // Copies from arrayOffset to the end of the backing array and ignores position and
            // limit; with offset 4 on a 10-byte array, 6 bytes are sent.
            payload = Arrays.copyOfRange(logBuffer.array(), offset, logBuffer.array().length);
        }

        return payload;
    }
}
