package com.melnolia.sirensound.loudsiren.ringtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the services: Robolectric only records a started service, so the
 * recorded ones are run here, and local broadcasts are delivered by idling the main looper.
 */
abstract class AndroidHost {
  final Application app = RuntimeEnvironment.getApplication();
  final List<Intent> broadcasts = new ArrayList<>();
  AudioCacheService service;

  /** Each test is a new process: the static singletons and registries start empty. */
  @Before
  public void newProcess() {
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    PlaylistManager.setCurrentPlaylist(null);
    AudioService.playlist = null;
  }

  /** Records every local broadcast of these actions. */
  void listen(String... actions) {
    IntentFilter filter = new IntentFilter();
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String action : actions) {
      filter.addAction(action);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received(intent);
      }
    }, filter);
  }

  void received(Intent intent) {
    broadcasts.add(intent);
  }

  /** The last recorded broadcast of that action, or null. */
  Intent last(String action) {
    Intent found = null;
    for (Intent intent : broadcasts) {
      if (action.equals(intent.getAction())) {
        found = intent;
      }
    }
    return found;
  }

  /** Starts AudioCacheService as the app does and runs it, with all that it starts in turn. */
  AudioCacheService startCacheService(Intent intent) throws Exception {
    app.startService(intent.setClass(app, AudioCacheService.class));
    runStartedServices();
    return service;
  }

  /**
   * Runs each recorded service start until none is left: AudioCacheService as one lasting
   * instance, an IntentService as a new instance that handles the intent and stops.
   */
  void runStartedServices() throws Exception {
    for (Intent intent = next(); intent != null; intent = next()) {
      Class<?> cls = Class.forName(intent.getComponent().getClassName());
      if (cls == AudioCacheService.class) {
        if (service == null) {
          service = Robolectric.buildService(AudioCacheService.class, intent).create().get();
        }
        service.onStartCommand(intent, 0, 1);
      } else {
        Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent)
            .create().handleIntent().destroy();
      }
    }
    idle();
  }

  private Intent next() {
    idle();
    return shadowOf(app).getNextStartedService();
  }

  void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits for work on other threads (FileDeleter) until the condition holds, for 5 s at most. */
  void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
  }
}
