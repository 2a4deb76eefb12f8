/*
 * Guice module binding LogSink to LogFileWriter, whose single shared instance is created as soon
 * as the injector starts.
 */
package com.amazon.katoch.inject;

import com.amazon.katoch.flow.LogFileWriter;
import com.amazon.katoch.flow.LogSink;
import com.google.inject.AbstractModule;

public class CoreModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(LogSink.class).to(LogFileWriter.class).asEagerSingleton();
    }
}
