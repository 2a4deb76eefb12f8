package com.amazon.katoch.flow;

import java.nio.ByteBuffer;

/**
 * A general interface for writing to a log file and reading it back out.
 */
public interface LogSink {
  /**
   * Writes a single line to the log file.
   * @param line A single line.
   */
  void write(String line);

  /**
   * Returns the stored log content as raw bytes.
   */
  ByteBuffer read();
}
