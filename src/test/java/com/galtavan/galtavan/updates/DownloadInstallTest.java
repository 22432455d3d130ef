/*
 * Drives the whole update path against shadows of the download manager, package parser and
 * notifications. It checks enqueuing a download, verifying the finished file, installing through a
 * content URI or first asking for the install permission, and discarding an update. Most tests
 * begin either with a completed download, which goes through DownloadManager and the verify work,
 * or with a ready APK placed by hand. Progress is read back from the "app_updates" preferences,
 * the notifications and the dialogs.
 */
package com.galtavan.galtavan.updates;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import androidx.work.WorkInfo;

import com.galtavan.app.AppHost;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.ReleaseInfo;
import unnamed.UpdateManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadInstallTest {
  /**
   * The file's contents do not matter. Its digest and length define the expected sha256 and size.
   */
  private static final byte[] APK = "the bytes of build 11".getBytes(UTF_8);
  private Application app;
  private ReleaseInfo release;
  private DownloadManager downloads;

  /** The downloads provider that DownloadManager.openDownloadedFile reads from. */
  public static class Downloads extends ContentProvider {
    /**
     * Static so that the test can point it at a file before the platform creates the provider.
     */
    static File file;

    @Override public boolean onCreate() { return true; }
    /**
     * Every URI resolves to this one file, opened read-only.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
  }

  @Before
  public void setUp() throws Exception {
    app = AppHost.start("org.fdroid.fdroid");
    downloads = app.getSystemService(DownloadManager.class);
    // Denied by default, so opening the install action shows the permission dialog unless a test
    // grants it.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    StringBuilder sha256 = new StringBuilder();
    // Lowercase hex with two digits per byte, the same format as ByteTransform.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(APK)) sha256.append(String.format("%02x", b));
    // Build 11 is above the host's build 10, minSdk 26 is low enough for the test SDK, and the url
    // uses https. The release therefore meets every ReleaseValidator rule.
    release = new ReleaseInfo("2.0", 11, "https://updates.example/app.apk", sha256.toString(), APK.length, 26, "");
    // The stored "latest" release is what the download action starts from.
    preferences().edit().putString("latest", UpdateManager.toJson(release)).commit();
  }

  private SharedPreferences preferences() {
    return app.getSharedPreferences("app_updates", 0);
  }

  private Notification notification() {
    // Update notifications are posted with a null tag and id 2001.
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(null, 2001);
  }

  // What the device's package parser reads from an archive at path.
  private void archive(File file, String version, Signature signer) {
    // Version code 11 and the host's package name match the release. The version name and signer
    // change from one test to another.
    PackageInfo info = new PackageInfo();
    info.packageName = AppHost.PACKAGE;
    info.versionName = version;
    info.setLongVersionCode(11);
    info.signingInfo = AppHost.signedBy(signer);
    shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), info);
  }

  /**
   * The "action" extra tells UpdateActivity what to do. settle makes sure the activity's
   * background work and its main-thread reply have both run before the controller is returned.
   */
  private ActivityController<UpdateActivity> open(String action) throws Exception {
    ActivityController<UpdateActivity> controller = Robolectric.buildActivity(
      UpdateActivity.class, new Intent(app, UpdateActivity.class).putExtra("action", action)).setup();
    settle(controller.get());
    return controller;
  }

  private static void settle(UpdateActivity activity) throws Exception {
    // Waiting for an empty task relies on the executor running tasks in order, so earlier tasks
    // have finished. Idling the looper then runs what they posted to the main thread.
    activity.executor.submit(() -> { }).get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void click(int button) {
    // Idling afterwards lets any dialog or finish the click triggers take effect.
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static CharSequence dialogTitle() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
  }

  // A finished download of content; returns its id.
  private long downloaded(byte[] content) throws Exception {
    // startDownload records the request's id under "downloadId".
    UpdateManager.startDownload(app);
    long id = preferences().getLong("downloadId", -1);
    Downloads.file = new File(app.getCacheDir(), "download.apk");
    Files.write(Downloads.file.toPath(), content);
    // Marks the shadow request as successful, so the verify work sees a finished download.
    shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    // Registers the provider under the "downloads" authority, from which the downloaded file is
    // read.
    Robolectric.buildContentProvider(Downloads.class).create("downloads");
    File updates = new File(app.getFilesDir(), "updates");
    // Both the partial and the final path get the same archive info, so the parsed package looks
    // the same whichever path verification reads.
    archive(new File(updates, "galtavan-11.part"), "2.0", AppHost.SIGNER);
    archive(new File(updates, "galtavan-11.apk"), "2.0", AppHost.SIGNER);
    return id;
  }

  private WorkInfo complete(long id) throws Exception {
    // The completion broadcast carries the download id. The verify work is named after that id,
    // and the call waits until the work has finished, whether it succeeded or failed.
    app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    return AppHost.awaitWork(app, "galtavan.updates.verify." + id, info -> info.getState().isFinished());
  }

  // A verified APK in place, as after a download.
  private File ready() throws Exception {
    File apk = UpdateManager.getApkFile(app, release);
    apk.getParentFile().mkdirs();
    Files.write(apk.toPath(), APK);
    archive(apk, "2.0", AppHost.SIGNER);
    // "pending" together with phase "ready" is the state a verified download leaves behind.
    preferences().edit().putString("pending", UpdateManager.toJson(release)).putString("phase", "ready").commit();
    return apk;
  }

  @Test
  public void downloadActionEnqueuesTheDownload() throws Exception {
    UpdateActivity activity = open("download").get();
    // The first enqueued request has id 0 in the shadow.
    DownloadManager.Request request = shadowOf(downloads).getRequest(0);
    assertEquals(Uri.parse(release.url), shadowOf(request).getUri());
    // The destination is a file named after build 11 inside the updates folder.
    assertTrue(shadowOf(request).getDestination().getPath().endsWith("updates/galtavan-11.apk"));
    assertEquals("downloading", preferences().getString("phase", null));
    // The activity finishes once the download has been handed off.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void downloadWithoutAReleaseIsNotStarted() throws Exception {
    // Without a stored release there is nothing to download, so the not-started dialog appears.
    // Its positive button finishes the activity.
    preferences().edit().remove("latest").commit();
    UpdateActivity activity = open("download").get();
    assertEquals("Atualização não iniciada", dialogTitle());
    click(DialogInterface.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void completedDownloadIsVerifiedAndReady() throws Exception {
    long id = downloaded(APK);
    // Verification moves the file into place, sets the phase to "ready", and posts a notification
    // with an install action.
    assertEquals(WorkInfo.State.SUCCEEDED, complete(id).getState());
    assertArrayEquals(APK, Files.readAllBytes(UpdateManager.getApkFile(app, release).toPath()));
    assertEquals("ready", preferences().getString("phase", null));
    assertEquals("Pronto para atualizar", notification().extras.getCharSequence(Notification.EXTRA_TITLE));
    assertEquals("Instalar", notification().actions[0].title);
  }

  @Test
  public void tamperedDownloadFailsVerification() throws Exception {
    // Flipping the low bit of the first byte keeps the length, so only the hash check can catch
    // the change.
    byte[] tampered = APK.clone();
    tampered[0] ^= 1;
    long id = downloaded(tampered);
    assertEquals(WorkInfo.State.FAILED, complete(id).getState());
    assertEquals("error", preferences().getString("phase", null));
    assertEquals("verification_failed", preferences().getString("error", null));
    // A failed file is deleted, so that no unverified APK can be installed.
    assertFalse(UpdateManager.getApkFile(app, release).exists());
    assertEquals("Não foi possível baixar a atualização", notification().extras.getCharSequence(Notification.EXTRA_TITLE));
  }

  @Test
  public void broadcastForAnotherDownloadDoesNothing() throws Exception {
    long id = downloaded(APK);
    // A broadcast for a different id must start no work and leave the phase at "downloading".
    app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(AppHost.work(app, "galtavan.updates.verify." + (id + 1)).isEmpty());
    assertEquals("downloading", preferences().getString("phase", null));
  }

  @Test
  public void verificationRules() throws Exception {
    File apk = ready();
    // A matching file passes. Each case below changes a single property and must throw
    // IllegalStateException.
    UpdateManager.verifyApk(app, apk, release);
    // The first two hex digits are replaced, so the expected hash differs.
    ReleaseInfo otherHash = new ReleaseInfo("2.0", 11, release.url, "00" + release.sha256.substring(2), APK.length, 26, "");
    // One byte more than the file holds.
    ReleaseInfo otherSize = new ReleaseInfo("2.0", 11, release.url, release.sha256, APK.length + 1, 26, "");
    assertThrows(IllegalStateException.class, () -> UpdateManager.verifyApk(app, apk, otherHash));
    assertThrows(IllegalStateException.class, () -> UpdateManager.verifyApk(app, apk, otherSize));
    // A version name that differs from the release's 2.0.
    archive(apk, "2.1", AppHost.SIGNER);
    assertThrows(IllegalStateException.class, () -> UpdateManager.verifyApk(app, apk, release));
    // A signer that differs from the installed app's signer.
    archive(apk, "2.0", new Signature(new byte[] {9}));
    assertThrows(IllegalStateException.class, () -> UpdateManager.verifyApk(app, apk, release));
  }

  @Test
  public void installStartsTheInstallerWithAContentUri() throws Exception {
    ready();
    // With install permission already granted, no permission dialog appears.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    // Creates the update file provider with its manifest entry for the package name plus
    // ".updates", the authority UpdateTask uses.
    Robolectric.buildContentProvider(UpdateFileProvider.class).create(app.getPackageManager()
      .resolveContentProvider(AppHost.PACKAGE + ".updates", PackageManager.GET_META_DATA));
    UpdateActivity activity = open("install").get();
    Intent installer = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("content", installer.getData().getScheme());
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Reading through the content URI must give exactly the APK bytes.
    try (InputStream in = app.getContentResolver().openInputStream(installer.getData())) {
      assertArrayEquals(APK, in.readAllBytes());
    }
    assertTrue(activity.isFinishing());
  }

  @Test
  public void installAsksForThePermissionFirst() throws Exception {
    ready();
    ActivityController<UpdateActivity> controller = open("install");
    assertEquals("Permitir atualização", dialogTitle());
    // The positive button leads to the settings screen for this package's unknown-sources
    // permission, with request code 410.
    click(DialogInterface.BUTTON_POSITIVE);
    ShadowActivity.IntentForResult settings = shadowOf(controller.get()).getNextStartedActivityForResult();
    assertEquals(410, settings.requestCode);
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
    assertEquals("package:" + AppHost.PACKAGE, settings.intent.getDataString());
    shadowOf(app).clearNextStartedActivities();

    // Recreating the activity stands for the system destroying it while settings are open. The
    // waiting flag must survive.
    UpdateActivity recreated = controller.recreate().get();
    assertTrue(recreated.waitingForSettings);
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    // Returning with request code 410 after the permission was granted goes on to start the
    // installer. The result code is not what decides this.
    recreated.onActivityResult(410, 0, null);
    settle(recreated);
    assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
  }

  @Test
  public void notNowLeavesTheUpdateNotStarted() throws Exception {
    ready();
    open("install");
    // The negative button turns the permission dialog into the not-started dialog.
    click(DialogInterface.BUTTON_NEGATIVE);
    assertEquals("Atualização não iniciada", dialogTitle());
  }

  @Test
  public void discardRemovesTheDownloadAndTheApk() throws Exception {
    long id = downloaded(APK);
    File apk = ready();
    // Discarding removes the download request, the APK, the pending release and the stored id.
    // Because "latest" is still stored, the status falls back to "available".
    UpdateManager.discardUpdate(app);
    assertEquals(0, shadowOf(downloads).getRequestCount());
    assertFalse(apk.exists());
    assertNull(preferences().getString("pending", null));
    assertEquals(-1, preferences().getLong("downloadId", -1));
    assertEquals("available", UpdateManager.getUpdateStatus(app).get("phase"));
  }
}
