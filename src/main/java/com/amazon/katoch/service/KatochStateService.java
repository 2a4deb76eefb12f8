package com.amazon.katoch.service;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.amazon.katoch.KatochLog;
import com.amazon.katoch.states.StateHandler;
import com.google.inject.Inject;

import roboguice.service.RoboService;

/**
 * A Service that passes the intents it is started with to the Katoch state machine.
 * It holds a wake lock while running and stops itself once the state machine is idle.
 */
public class KatochStateService extends RoboService implements IntentHandler {
  @Inject private StateHandler stateManager;
  @Inject private PowerManager.WakeLock wakeLock;

  /**
   * The wake lock has no timeout and is released only in onDestroy, so the service must reach
   * stopSelf once the state machine is idle.
   */
  @SuppressLint("WakelockTimeout") @Override public int onStartCommand(
      final Intent intent,
      final int flags,
      final int startId) {

    KatochLog.info("20", "20.1 " + intent.getStringExtra("sourceIntent"));

    // Only one wake lock is necessary, so it is acquired only if not already held.
    if (!wakeLock.isHeld()) {
      wakeLock.acquire();
    }

    // This service is passed as the callback, and handleIntent then checks for idleness.
    stateManager.enqueue(intent, this);
    KatochLog.info("20", "20.2 ");

    // The service is not restarted with the same intent after being killed.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    if (wakeLock.isHeld()) {
      wakeLock.release();
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * The idle check runs on the main thread when the post executes, not when this callback fires,
   * so work enqueued in between keeps the service running.
   */
  @Override
  public synchronized void handleIntent(Intent intent) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override public void run() {
        if (stateManager.isIdle()) {
          stopSelf();
        }
      }
    });
  }
}
