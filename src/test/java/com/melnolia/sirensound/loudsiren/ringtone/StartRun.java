package com.melnolia.sirensound.loudsiren.ringtone;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's services in Robolectric, the stand-in for the device, doing Android's part and
 * no more, and prints the broadcasts that come back. Run it with: mvn -q test -Dtest=StartRun
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun extends AndroidHost {
  @Override
  void received(Intent intent) {
    System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
  }

  @Test
  public void start() throws Exception {
    String playlist = PlaylistManager.getPrefix() + "broadcast.";
    listen(playlist + "PLAYLIST_LOADED", playlist + "PLAYLIST_NOT_LOADED", playlist + "ERROR");
    startCacheService(new Intent(AudioCacheService.ACTION_START));
    System.out.println("started " + service.getClass().getSimpleName() + ", channel "
        + AudioCacheService.NOTIFICATION_CHANNEL_ID);
    Object bound = ((ServiceBinder<?>) service.onBind(new Intent())).getService();
    System.out.println("bound " + bound + ", cache directory " + service.getCacheDirectory());
    app.startService(PlaylistManager.createLoadIntent(app, "playlist"));
    runStartedServices();
  }
}
