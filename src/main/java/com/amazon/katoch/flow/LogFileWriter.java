package com.amazon.katoch.flow;

import android.content.Context;
import android.util.Log;

import com.amazon.katoch.helper.DrmStateManager;
import com.amazon.katoch.metrics.KatochMetrics;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Provides the ability to write to a text-based log file. Will handle file rotation in order to
 * keep the log file under a certain size.
 */
public class LogFileWriter implements LogSink {
  /**
   * At most two files exist. Each can pass maxSize by one line, because rotation happens only
   * after a write crosses the limit.
   */
  private static String primaryFileName = "primary_debug.log";
  private static String secondaryFileName = "secondary_debug.log";

  private static final byte[] lineSeparatorBytes = System.lineSeparator().getBytes();
  private final File primaryFile;
  private final Context context;
  private final KatochMetrics metrics;

  // Max file size for the log file in bytes. Once the log file is larger than this, it is rotated.
  private final long maxSize;
  private final DrmStateManager config;
  // The size of the primary log file in bytes.
  private long currentSize;
  // Stream used for writing to the log file. This is lazy-loaded.
  private OutputStream stream = null;

  @Inject
  public LogFileWriter(Context context, KatochMetrics metrics, DrmStateManager config) {
    this.context = context;
    this.metrics = metrics;
    // The limit comes from config.getDebugLogSize() and is compared against byte counts.
    maxSize = config.getDebugLogSize();
    this.config = config;

    primaryFile = context.getFileStreamPath(primaryFileName);
  }

  // Must be synchronized since this could be accessed from multiple threads at once.
  @Override
  public synchronized void write(String logLine) {
    // Lines are dropped, not buffered, while debug logging is disabled in the config.
    if (logLine == null || !config.isDebugEnabled()) {
      return;
    }

    try {
      // If the file is somehow deleted, make sure we create it again.
      if (stream == null || !primaryFile.exists()) {
        // The stream of a deleted file is closed before the file is opened again.
        if (stream != null) {
          stream.close();
        }
        stream = context.openFileOutput(primaryFileName, Context.MODE_APPEND);
        // The size is re-read after opening, so it matches an existing file's length or is 0 for a
        // new file.
        updateSize();
      }

      // The size is counted in encoded bytes, not characters. For example, "é" adds 2 bytes.
      byte[] lineBytes = logLine.getBytes("UTF-8");
      stream.write(lineBytes);
      stream.write(lineSeparatorBytes);
      stream.flush();

      // For example, a 10-byte line with a one-byte separator adds 11.
      currentSize += lineBytes.length + lineSeparatorBytes.length;

      // The comparison is strict, so a file of exactly maxSize bytes is not rotated yet.
      if (currentSize > maxSize) {
        rotate();
      }
    } catch (IOException e) {
      Log.e("32", "33.1 ");
      metrics.recordRuntimeError(KatochMetrics.writeErrorMetric, e.getMessage());
    }
  }

  /**
   * Moves the log file to the secondary log file, replacing an older secondary log file.
   * In the case of failure, it only logs it. The next write then reopens the primary file.
   */
  private void rotate() {
    metrics.recordDebugSecondaryLogUsage();
    File secondaryFile = context.getFileStreamPath(secondaryFileName);

    // Renaming the current file to the secondary file name. It's no longer viable to write to the
    // original stream, because all subsequent content needs to be written to the file with the
    // primary name.
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException e) {
        Log.e("32", "33.4 ");
      }
    }
    // If the rename fails, the primary file keeps its content. The next write reopens it, re-reads
    // its size and tries to rotate again.
    if (!primaryFile.renameTo(secondaryFile)) {
      Log.i("32", "33.3 ");
    }

    // Removing the reference so that a new one will be created when appending to the primary file
    // name.
    stream = null;
  }

  /**
   * The returned buffer is not flipped: its position sits after the last byte read. It is null
   * only if allocation did not happen, and it may be partly filled if a read throws.
   */
  @Override
  public ByteBuffer read() {
    ByteBuffer buffer = null;
    try {
      // The older file is read first so that the logs are in order.
      File secondaryFile = context.getFileStreamPath(secondaryFileName);

      // Sized from both lengths at this moment. Bytes added to either file after this point are
      // not read.
      buffer = ByteBuffer.allocate((int) (secondaryFile.length() + primaryFile.length()));
      readFileInto(secondaryFile, buffer);
      readFileInto(primaryFile, buffer);
      // Recording metric after reading the log is complete.
      metrics.recordDebugLogsRead();
    } catch (IOException e) {
      Log.e("32", "33.2 ");
      metrics.recordRuntimeError(KatochMetrics.readErrorMetric,e.getMessage());
    }

    return buffer;
  }

  /**
   * A missing file adds nothing to the buffer.
   */
  private void readFileInto(File file, ByteBuffer buffer) throws IOException {
    if (file.exists()) {
      try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r")) {
        randomAccessFile.getChannel().read(buffer);
      }
    }
  }

  private void updateSize() {
    if (primaryFile.exists()) {
      currentSize = primaryFile.length();
    } else {
      currentSize = 0;
    }
  }
}
