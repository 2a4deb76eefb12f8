/*
 * Publishes a persistence flag under this package's name through a system service looked up by
 * name and a publishFeature method found by reflection. The constructor resolves both once, and
 * enablePersistence and disablePersistence pass true or false to the same publish call. If the
 * service or class is missing, the method stays null and publishing only logs a warning.
 */
package com.amazon.katoch.util;

import android.content.Context;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.reflect.Method;

@Singleton
public class PersistenceManager {

  private Object        manager;
  private Method        publishMethod;

  @Inject
  public PersistenceManager(final Context context) {
    try {
      // A null service means publishMethod is never looked up, which publish checks for.
      manager = context.getSystemService("runtimepersistentservice");
      if (manager == null) {
        Log.w("41", "PersistenceManager: Could not load the persistence manager");
      } else {
        publishMethod = Class.forName("com.amazon.fireos.runtimepersistent.RuntimePersistentManager")
            .getMethod("publishFeature", String.class, boolean.class);
      }
    } catch (final ReflectiveOperationException roe) {
      // A reflection failure is only logged: the object is still built, and each publish becomes a
      // logged no-op.
      Log.e("41", "Failed to get RuntimePersistentManager" + roe);
    }

  }

  private void publish(final boolean enable) {
    try {
      if (publishMethod == null) {
        Log.w("41", "setPersistent: Persistent Manager is not available");
      } else {
        Log.i("41", "Publishing persistence as: " + enable);
        // Errors from invoke, including exceptions thrown by the target, are caught below and
        // logged, so callers get no exception from them.
        publishMethod.invoke(manager, "com.amazon.katoch", enable);
      }
    } catch (final Exception e) {
      Log.e("41", "Failed to publish feature to RuntimePersistentManager" + e);
    }
  }

  public void enablePersistence() {
    publish(true);
  }

  public void disablePersistence() {
      publish(false);
  }
}
