/*
 * Tests the debug log against the local server: a debug topic broadcast must upload what the sink
 * holds and run no provisioning, and the log file writer must spill into a second file past its
 * configured size while reading back older lines first. Each test starts the server with an
 * account and a screen-off host, and stops the server afterward.
 */
package com.amazon.katoch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.amazon.katoch.example.StartApp;
import com.amazon.katoch.flow.LogFileWriter;
import com.amazon.katoch.helper.DrmStateManager;
import com.amazon.katoch.helper.PreferenceStore;

import localserver.ProvisioningServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {
    private ProvisioningServer server;
    private KatochApplication app;

    @Before
    public void start() throws Exception {
        server = StartApp.startServer("account");
        app = (KatochApplication) StartApp.prepareHost(false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void debugBroadcastUploadsTheLogAndEndsTheDebugJob() throws Exception {
        // The third argument sends the line to the sink too, so the upload can be searched for its
        // tab-separated tag and message.
        KatochLog.log("test", "before upload", true);
        app.sendBroadcast(new Intent("com.amazon.dcp.messaging.topic.KatochDebugTopic"));
        StartApp.runStartedServices(app);

        assertEquals(1, server.getDebugUploads().size());
        String uploaded = new String(server.getDebugUploads().get(0), StandardCharsets.UTF_8);
        assertTrue(uploaded, uploaded.contains("\ttest\tbefore upload"));
        // debugLog joins secondary then primary, so the files on disk must begin with exactly the
        // uploaded text.
        assertTrue(StartApp.debugLog(app).startsWith(uploaded));
        assertTrue(server.getConfirmedStatuses().isEmpty());
        assertEquals(0, app.getInjector().getInstance(PreferenceStore.class).getStateCount());
    }

    @Test
    public void logRotatesPastItsSizeAndReadsOlderFirst() throws Exception {
        // Loads the configuration first, which supplies the log size limit the checks below depend
        // on.
        app.getInjector().getInstance(DrmStateManager.class).refreshConfig();
        LogFileWriter writer = app.getInjector().getInstance(LogFileWriter.class);
        StringBuilder written = new StringBuilder();
        // 700 lines of 100 bytes pass the configured 65536 bytes once.
        for (int i = 0; i < 700; i++) {
            // %099d zero-pads i to 99 digits, so with the newline each line is 100 bytes; 5, for
            // example, becomes 98 zeros then 5.
            String line = String.format("%099d", i);
            writer.write(line);
            written.append(line).append('\n');
        }

        assertTrue(app.getFileStreamPath("secondary_debug.log").length() > 65536);
        // Together the two files hold all 70000 bytes, so the rotation moved lines rather than
        // dropping any.
        assertEquals(700 * 100 - app.getFileStreamPath("secondary_debug.log").length(),
                app.getFileStreamPath("primary_debug.log").length());
        ByteBuffer read = writer.read();
        // Only the bytes up to the buffer's position were read, so decoding stops there.
        assertEquals(written.toString(), new String(read.array(), 0, read.position(), StandardCharsets.UTF_8));
    }
}
