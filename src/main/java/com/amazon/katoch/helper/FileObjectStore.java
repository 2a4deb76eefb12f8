/*
 * Saves and loads Java-serialized objects in app-private files for callers that get false or null
 * on failure rather than exceptions. Each failure is recorded as a key-bag read or write metric
 * and logged. loadObject checks the file on disk before the cache, so after deleteFile later loads
 * return null even though the cached object stays in the map.
 */
package com.amazon.katoch.helper;

import android.content.Context;

import com.amazon.katoch.KatochLog;
import com.amazon.katoch.metrics.KatochMetrics;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * One serialized object per private file, framed by start and end marker strings; successful loads
 * and saves are cached in memory by file name.
 */
@Singleton
public class FileObjectStore {

  private final Context context;
  private final KatochMetrics metrics;
  private Map<String, Object> cache;

  @Inject
  public FileObjectStore(Context context, KatochMetrics metrics) {
    this.context = context;
    this.metrics = metrics;
    cache = new HashMap<>(1);
  }

  public boolean saveObject(String fileName, Object obj) {
    boolean status = true;
    // MODE_PRIVATE replaces any earlier contents of the file.
    try (ObjectOutput out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
      out.writeObject("<<<<<<<<<<START>>>>>>>>>>");
      out.writeObject(obj);
      out.writeObject("<<<<<<<<<<END>>>>>>>>>>");
      out.flush();
      // Cached only after the write and flush succeed; a failed save leaves the cache as it was.
      cache.put(fileName, obj);
    } catch (IOException ioe) {
      status = false;
      metrics.recordKeyBagWriteFailure(ioe.toString());
      KatochLog.log("16", "16.1 ", true);
    }
    return status;
  }

  public <T> T loadObject(String fileName, Class<T> type) {
    T obj = null;
	if(!fileExists(fileName)) {
      KatochLog.log("16","16.4 ", true);
	} else if(cache.containsKey(fileName) && type.isInstance(cache.get(fileName))) {
      obj = (T)cache.get(fileName);
	} else {
      try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))){
        String prefix = (String)in.readObject();
        if(!prefix.equals("<<<<<<<<<<START>>>>>>>>>>"))
          throw new IOException("Header missing");
        Object o = in.readObject();
        // A stored object of another type gives null and is not cached.
        if (type.isInstance(o)) {
          obj = type.cast(o);
          cache.put(fileName, obj);
        } else
          obj = null;
        String suffix = (String)in.readObject();
        if(!suffix.equals("<<<<<<<<<<END>>>>>>>>>>"))
          throw new IOException("Footer missing");
      } catch (IOException | ClassNotFoundException e) {
        metrics.recordKeyBagReadFailure(e.toString());
        KatochLog.log("16","16.2 ", e, true);
        obj = null;
      } catch(ClassCastException ex) {
        metrics.recordKeyBagReadFailure("Unable to cast read object");
        KatochLog.log("16","16.3 ", ex, true);
      }
    }
    return obj;
  }

  public boolean deleteFile(String fileName) {
    File dir = context.getFilesDir();
    File file = new File(dir, fileName);
    return file.delete();
  }

  public boolean fileExists(String fileName) {
    // getFileStreamPath resolves into the same app files directory that openFileOutput writes to
    // and deleteFile uses.
    File file = context.getFileStreamPath(fileName);
    return null != file && file.exists();
  }
}
