/*
 * Tests the audio cache's download path: each test asks the cache service for a track and a
 * FileDownloader fetches it from an HTTP server on loopback. The tests then check the item's
 * status, the file on disk, the broadcasts recorded for the listened actions and the
 * notifications. Cases covered are a good track, a 404 answer, an HTML answer, a download stopped
 * before it runs, no active network, and a cache switch while a download is queued. Each test gets
 * a fresh server in start and loses it in stop.
 */
package com.melnolia.sirensound.loudsiren.ringtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest extends AndroidHost {
  /**
   * Body of every non-HTML answer, 50000 bytes; tests compare downloaded files to it byte for byte
   * and the notification progress to its length.
   */
  private final byte[] audio = new byte[50000];
  private HttpServer server;
  private String base;
  private Notification shown;

  /** Takes the download notification as the downloader's DOWNLOADED arrives, before it ends. */
  @Override
  void received(Intent intent) {
    super.received(intent);
    if (intent.getAction().endsWith("FileDownloader.broadcast.DOWNLOADED")) {
      // Assumes at least one notification is posted when DOWNLOADED arrives; get(0) throws on an
      // empty list.
      shown = notifications().get(0);
    }
  }

  private List<Notification> notifications() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications();
  }

  /** The audio files' web server, on loopback: one track, a missing one and an HTML page. */
  @Before
  public void start() throws Exception {
    // A fixed seed of 7 gives the same bytes on every run.
    new Random(7).nextBytes(audio);
    // Port 0 lets the system pick a free port, so base below must read the port actually bound.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // Any path ending in page.mp3 gets a short HTML body, and missing.mp3 keeps the audio body
      // but is sent with status 404.
      byte[] body = path.endsWith("page.mp3") ? "<html></html>".getBytes() : audio;
      exchange.getResponseHeaders().set("Content-Type",
          path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
      // Passing body.length sends a fixed Content-Length, e.g. 50000 for a track.
      exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/";
    listen(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
        AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ERROR,
        "com.melnolia.sirensound.loudsiren.ringtone.FileDownloader.broadcast.DOWNLOADED");
    startCacheService(new Intent(AudioCacheService.ACTION_START));
  }

  @After
  public void stop() {
    server.stop(0);
  }

  @Test
  public void aRequestedTrackIsDownloadedIntoTheCache() throws Exception {
    String uri = base + "siren.mp3";
    PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
        PendingIntent.FLAG_IMMUTABLE);
    startCacheService(new Intent(AudioCacheService.ACTION_DOWNLOAD)
        .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
        .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
        .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));

    String path = service.getItemPath(uri);
    assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItem(uri).status);
    assertTrue(service.isItemCached(uri));
    assertArrayEquals(audio, Files.readAllBytes(Paths.get(path)));
    for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING,
        AudioCacheService.BROADCAST_DOWNLOADED}) {
      assertEquals(uri, last(action).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
      assertEquals(path, last(action).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }
    // The autoplay PendingIntent must be the first broadcast sent through the application context.
    assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    assertEquals("siren.mp3", shown.extras.getString(Notification.EXTRA_TEXT));
    // Progress is counted in bytes, so a finished download shows 50000.
    assertEquals(audio.length, shown.extras.getInt(Notification.EXTRA_PROGRESS));

    // Asking again for a cached URI still returns true, but only ALREADY_IN_CACHE is expected and
    // no notification stays posted.
    assertTrue(service.download(uri));
    runStartedServices();
    assertEquals(path, last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE)
        .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    assertTrue(notifications().isEmpty());
  }

  @Test
  public void aMissingTrackOrAnHtmlAnswerEndsInError() throws Exception {
    for (String name : new String[] {"missing.mp3", "page.mp3"}) {
      // Clearing between the two names keeps last() from finding the previous name's broadcasts,
      // which the null check below relies on.
      broadcasts.clear();
      assertTrue(service.download(base + name));
      runStartedServices();
      assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(base + name).status);
      assertFalse(service.isItemCached(base + name));
      assertNull(last(AudioCacheService.BROADCAST_DOWNLOADED));
      String message = last(AudioCacheService.BROADCAST_ERROR)
          .getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
      // The message is also the assertion text, so a failure shows it; page.mp3 must name the
      // text/html type and missing.mp3 the 404.
      assertTrue(message, message.contains(name.equals("page.mp3") ? "text/html" : "404"));
    }
  }

  @Test
  public void aDownloadStoppedUnderWayIsCancelled() throws Exception {
    String uri = base + "siren.mp3";
    assertTrue(service.download(uri));
    // Builds the downloader from the start intent that download() queued, without letting it run
    // yet.
    IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(
        FileDownloader.class, shadowOf(app).getNextStartedService()).create();
    // Calling onDestroy before handleIntent makes the queued download run after the downloader has
    // been stopped; it must end CANCELLED and leave no file.
    downloader.get().onDestroy();
    downloader.handleIntent();
    idle();
    assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getItem(uri).status);
    assertFalse(new File(service.getItemPath(uri)).exists());
  }

  @Test
  public void withNoNetworkNoDownloadStarts() throws Exception {
    // A null active network makes download() return false without starting a service, though the
    // item is still registered.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(null);
    assertFalse(service.download(base + "siren.mp3"));
    assertNull(shadowOf(app).getNextStartedService());
    assertNotNull(service.getItem(base + "siren.mp3"));
    assertTrue(notifications().isEmpty());
  }

  @Test
  public void aDownloadForAnotherCacheFileIsStoredInThatFile() throws Exception {
    String uri = base + "siren.mp3";
    // The download is queued while cache a is selected and runs only after b is selected, so the
    // file path comes from cache a.
    service.selectCache("a", true);
    runStartedServices();
    assertTrue(service.download(uri));
    String path = service.getItemPath(uri);
    service.selectCache("b", true);
    runStartedServices();

    assertEquals(path, last(AudioCacheService.BROADCAST_DOWNLOADED)
        .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    assertFalse(service.isItemLoaded(uri));
    assertArrayEquals(audio, Files.readAllBytes(Paths.get(path)));
    // Reads cache a back from storage to check that the finished item was recorded there.
    CacheItem stored = AudioCacheLoader.read(app, "a").getItem(uri);
    assertTrue(stored.downloaded);
    assertEquals(path, stored.path);
    assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, stored.status);
  }
}
