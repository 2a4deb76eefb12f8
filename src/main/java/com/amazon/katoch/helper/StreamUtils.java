/*
 * Reads a whole stream as UTF-8 text, joining its lines with the platform line separator.
 */
package com.amazon.katoch.helper;

import com.amazon.katoch.KatochLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class StreamUtils {

  public static String readStreamToString(InputStream stream) {
    // Stays null for a null stream or a read error; an empty stream gives an empty string.
    String result = null;

    if (stream != null) {
      InputStreamReader in = null;
      BufferedReader reader = null;

      try {
        in = new InputStreamReader(new BufferedInputStream(stream), StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder(1024);

        reader = new BufferedReader(in);

        String line = reader.readLine();

        if (line != null) {
          sb.append(line);
        }

        // The separator goes before each later line, so a final line break is dropped: a, newline,
        // b, newline becomes a, separator, b.
        for (line = reader.readLine(); line != null; line = reader.readLine()) {
          sb.append(System.lineSeparator()).append(line);
        }

        result = sb.toString();

      } catch (IOException e) {
          KatochLog.logError("1","1.1 ");
      } finally {
        // Closing the reader also closes the caller's stream.
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException e) {
            KatochLog.logError("1", "1.2 ");
          }
        }

        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
            KatochLog.logError("1", "1.3 ");
          }
        }
      }
    }

    return result;
  }
}
