package com.amazon.katoch;

import static org.junit.Assert.assertNotNull;

import com.amazon.katoch.flow.LogSink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationBuildsItsInjector() {
        KatochApplication app = (KatochApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.getInjector().getInstance(LogSink.class));
    }
}
