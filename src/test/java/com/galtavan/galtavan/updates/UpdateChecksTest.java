/*
 * Exercises the update-check flow under Robolectric against a local HTTP server whose manifest
 * body and status code each test sets, and which counts every request. setUp writes that server's
 * address into the manifestUrl preference, so UpdateManager's checks and the check worker fetch
 * from it. Tests then assert on the app_updates preferences, on WorkManager work found by unique
 * name, on the notification with id 2001 and on DownloadManager state. JUnit builds a new instance
 * for each test method, so the server, counter and body start fresh every time.
 */
package com.galtavan.galtavan.updates;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.galtavan.app.AppHost;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ReleaseInfo;
import unnamed.ReleaseValidator;
import unnamed.UpdateManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateChecksTest {
  private Application app;
  private HttpServer server;
  /**
   * The handler increments this on every manifest request, so a test can show that no fetch
   * happened at all.
   */
  private final AtomicInteger requests = new AtomicInteger();
  /**
   * Both fields are volatile because tests write them on the test thread while the handler reads
   * them on the server's thread. body must be set before any fetch, since the handler calls
   * getBytes on it.
   */
  private volatile int status = 200;
  private volatile String body;

  @Before
  public void setUp() throws Exception {
    app = AppHost.start("org.fdroid.fdroid");
    // Port 0 lets the system pick a free port, and the real port is read back below to build the
    // URL.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/manifest.json", exchange -> {
      requests.incrementAndGet();
      byte[] bytes = body.getBytes(UTF_8);
      // The length sent is the byte count of the UTF-8 encoding, not the string length, so a body
      // with non-ASCII text is still sent whole.
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    // commit() writes synchronously, so the URL is stored before any test starts a check.
    preferences().edit()
      .putString("manifestUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/manifest.json")
      .commit();
  }

  @After
  public void tearDown() {
    // A delay of 0 stops the server without waiting for exchanges still in progress.
    server.stop(0);
  }

  /**
   * Only the package, schema and build vary. The size 52428800 is 50 × 1024 × 1024 bytes, which
   * matches the 50 MB the notification test expects.
   */
  static String manifest(String packageName, int schema, long build) {
    return "{\"schemaVersion\":" + schema + ",\"packageName\":\"" + packageName + "\",\"version\":\"2.0\","
      + "\"build\":" + build + ",\"url\":\"https://updates.example/app.apk\",\"sha256\":\"AB\","
      + "\"size\":52428800,\"minSdk\":26,\"notes\":{\"pt\":\"Notas\",\"en\":\"Notes\"}}";
  }

  /**
   * The version is always 2.0, and only the build, URL and minSdk vary between callers.
   */
  static ReleaseInfo release(long build, String url, int minSdk) {
    return new ReleaseInfo("2.0", build, url, "ab", 3, minSdk, "Notes");
  }

  private SharedPreferences preferences() {
    return app.getSharedPreferences("app_updates", 0);
  }

  /**
   * Returns the notification posted with id 2001 and no tag, or null when none is showing.
   */
  private Notification notification() {
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(null, 2001);
  }

  @Test
  public void workerStoresLatestAndNotifiesOncePerBuild() throws Exception {
    body = manifest(AppHost.PACKAGE, 1, 11);
    AppHost.online(app);
    UpdateManager.initialize(app, null);
    // Waits until the unique check work has succeeded before asserting on the stored release and
    // the notification.
    AppHost.awaitWork(app, "galtavan.updates.check", info -> info.getState() == WorkInfo.State.SUCCEEDED);
    assertEquals(11, UpdateManager.loadRelease(app, "latest").build);
    assertEquals("Atualização disponível", notification().extras.getCharSequence(Notification.EXTRA_TITLE));
    assertEquals("Examplechat 2.0 · 50 MB", notification().extras.getCharSequence(Notification.EXTRA_TEXT));

    // After the notifications are cleared, a second check of the same build 11 must post nothing,
    // which shows that each build notifies only once.
    app.getSystemService(NotificationManager.class).cancelAll();
    UpdateManager.checkForUpdate(app, false);
    assertNull(notification());
  }

  @Test
  public void aBuildNotNewerClearsLatest() throws Exception {
    // The stored latest is build 11 and the server offers build 10, so the check clears latest but
    // still records lastCheck.
    preferences().edit().putString("latest", UpdateManager.toJson(release(11, "https://a.example/x", 26))).commit();
    body = manifest(AppHost.PACKAGE, 1, 10);
    UpdateManager.checkForUpdate(app, false);
    assertNull(preferences().getString("latest", null));
    assertTrue(preferences().getLong("lastCheck", 0) > 0);
  }

  @Test
  public void aFailedCheckIsRetried() throws Exception {
    // The server answers 500, and the test expects the work to go back to ENQUEUED after one
    // attempt.
    status = 500;
    body = manifest(AppHost.PACKAGE, 1, 11);
    AppHost.online(app);
    UpdateManager.initialize(app, null);
    // Back to enqueued after one run: a retry, not a failure.
    AppHost.awaitWork(app, "galtavan.updates.check",
      work -> work.getState() == WorkInfo.State.ENQUEUED && work.getRunAttemptCount() == 1);
  }

  @Test
  public void badManifestsAreRefused() {
    // Each body goes wrong in a different way: another package, schema 2, a valid manifest
    // followed by 64 KiB of spaces, and truncated JSON. Each one must throw and leave no latest
    // stored.
    String[] bodies = {
      manifest("com.other.app", 1, 11),
      manifest(AppHost.PACKAGE, 2, 11),
      manifest(AppHost.PACKAGE, 1, 11) + " ".repeat(64 * 1024),
      "{\"schemaVersion\":1"
    };
    for (String bad : bodies) {
      body = bad;
      assertThrows(Exception.class, () -> UpdateManager.checkForUpdate(app, false));
    }
    assertNull(preferences().getString("latest", null));
  }

  @Test
  public void onAPlayInstallNothingChecks() throws Exception {
    // With this install source recorded, initialize schedules no check, and a worker enqueued by
    // hand succeeds while the request count stays at 0.
    shadowOf(app.getPackageManager()).setInstallSourceInfo(AppHost.PACKAGE, "com.android.vending", "com.android.vending");
    AppHost.online(app);
    UpdateManager.initialize(app, null);
    assertTrue(AppHost.work(app, "galtavan.updates.check").isEmpty());
    WorkManager.getInstance(app)
      .enqueueUniqueWork("check", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(UpdateCheckWorker.class));
    AppHost.awaitWork(app, "check", info -> info.getState() == WorkInfo.State.SUCCEEDED);
    assertEquals(0, requests.get());
  }

  @Test
  public void packageReplacedReinitialises() throws Exception {
    preferences().edit().putString("latest", UpdateManager.toJson(release(10, "https://a.example/x", 26))).commit();
    app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(AppHost.PACKAGE));
    // Idling the main looper delivers the broadcast, so its effects are in place before the
    // asserts.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(preferences().getString("latest", null));
    assertEquals(1, AppHost.work(app, "galtavan.updates.check").size());
  }

  @Test
  public void initialiseResumesOrDropsThePendingRelease() throws Exception {
    // With the phase at verifying and downloadId 4, initialize queues work whose unique name ends
    // in that id.
    preferences().edit().putString("pending", UpdateManager.toJson(release(11, "https://a.example/x", 26)))
      .putString("phase", "verifying").putLong("downloadId", 4).commit();
    UpdateManager.initialize(app, null);
    assertEquals(1, AppHost.work(app, "galtavan.updates.verify.4").size());

    // With the pending release changed to build 10, initialize removes both pending and phase.
    preferences().edit().putString("pending", UpdateManager.toJson(release(10, "https://a.example/x", 26))).commit();
    UpdateManager.initialize(app, null);
    assertNull(preferences().getString("pending", null));
    assertNull(preferences().getString("phase", null));
  }

  @Test
  public void automaticChecksOffCancelsBoth() throws Exception {
    UpdateManager.initialize(app, "en");
    // Turning automatic checks off cancels both the one-off and the periodic work, while the
    // language given to initialize stays stored.
    UpdateManager.setAutomatic(app, false);
    assertEquals(WorkInfo.State.CANCELLED, AppHost.work(app, "galtavan.updates.check").get(0).getState());
    assertEquals(WorkInfo.State.CANCELLED, AppHost.work(app, "galtavan.updates.periodic").get(0).getState());
    assertEquals("en", preferences().getString("language", null));
  }

  @Test
  public void statusFollowsTheRelease() throws Exception {
    assertEquals("idle", UpdateManager.getUpdateStatus(app).get("phase"));
    preferences().edit().putString("latest", UpdateManager.toJson(release(11, "https://a.example/x", 26))).commit();
    assertEquals("available", UpdateManager.getUpdateStatus(app).get("phase"));

    // startDownload stores the DownloadManager id. The shadow request for that id is then set to 2
    // of 5 bytes and a running status, and getUpdateStatus must report these as downloading with
    // build 11.
    UpdateManager.startDownload(app);
    DownloadManager downloads = app.getSystemService(DownloadManager.class);
    long id = preferences().getLong("downloadId", -1);
    DownloadManager.Request request = shadowOf(downloads).getRequest(id);
    shadowOf(request).setBytesSoFar(2);
    shadowOf(request).setTotalSize(5);
    shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
    Map<String, Object> status = UpdateManager.getUpdateStatus(app);
    assertEquals("downloading", status.get("phase"));
    assertEquals(2L, status.get("downloaded"));
    assertEquals(5L, status.get("size"));
    assertEquals(11L, status.get("build"));
  }

  @Test
  public void releaseValidatorRefusals() throws Exception {
    // Build 11 with minSdk 26 passes against 10, 35 and the app's package. Each refusal below
    // changes one thing: a different package, build 10 against 10, minSdk 36 against 35, an http
    // URL, and a URL containing a space, which fails URI parsing.
    ReleaseValidator.validate(release(11, "https://a.example/x", 26), 10, 35, AppHost.PACKAGE);
    assertThrows(IllegalArgumentException.class,
      () -> ReleaseValidator.validate(release(11, "https://a.example/x", 26), 10, 35, "com.other.app"));
    assertThrows(IllegalArgumentException.class,
      () -> ReleaseValidator.validate(release(10, "https://a.example/x", 26), 10, 35, AppHost.PACKAGE));
    assertThrows(IllegalArgumentException.class,
      () -> ReleaseValidator.validate(release(11, "https://a.example/x", 36), 10, 35, AppHost.PACKAGE));
    assertThrows(IllegalArgumentException.class,
      () -> ReleaseValidator.validate(release(11, "http://a.example/x", 26), 10, 35, AppHost.PACKAGE));
    assertThrows(java.net.URISyntaxException.class,
      () -> ReleaseValidator.validate(release(11, "https://a b", 26), 10, 35, AppHost.PACKAGE));
  }
}
