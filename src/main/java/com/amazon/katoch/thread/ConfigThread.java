/*
 * Handler thread that starts itself in its constructor, so its looper is usable at once.
 */
package com.amazon.katoch.thread;

import android.os.HandlerThread;

import com.google.inject.Singleton;

@Singleton
public class ConfigThread extends HandlerThread {
  public ConfigThread() {
    super("26");
    start();
  }
}
