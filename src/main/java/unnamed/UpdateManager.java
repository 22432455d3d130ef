/*
 * Runs an in-app update flow for installs that did not come from Google Play. It fetches a small
 * JSON manifest, records a newer release in shared preferences and downloads the APK through
 * DownloadManager. It then copies the file into internal storage and checks its size, SHA-256,
 * package identity and signers before returning it for install. State lives in one preferences
 * file under keys such as "latest", "pending", "phase", "downloadId", "error" and "notified", and
 * phase moves through downloading, verifying, ready or error. checkForUpdate fills "latest",
 * startDownload turns it into "pending", onDownloadComplete promotes it to ready, and getReadyApk
 * verifies the file again before handing it out.
 */
package unnamed;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.galtavan.app.R;
import com.galtavan.galtavan.updates.UpdateActivity;
import com.galtavan.galtavan.updates.UpdateCheckWorker;
import com.galtavan.galtavan.updates.UpdateVerifyWorker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateManager {
  /**
   * Name of the preferences file that holds all update state; it happens to share its string with
   * the notification channel id below.
   */
  private static final String PREFS = "app_updates";
  private static final String UPDATE_CHANNEL = "app_updates";
  private static final String DEFAULT_MANIFEST_URL = "https://media.examplechat.example/downloads/android-latest.json";

  private static final String UPDATE_WORK = "galtavan.updates.periodic";
  private static final String UPDATE_VERIFY_WORK = "galtavan.updates.verify";
  /**
   * Manifest size cap, 64 * 1024 = 65,536 bytes; checkForUpdate rejects anything longer.
   */
  private static final int MAX_MANIFEST_BYTES = 64 * 1024;

  /**
   * Held around read-modify-write sequences on the update preferences, so that a check, a download
   * start and a completion cannot interleave their edits to "phase", "pending" and "downloadId".
   */
  public static final Object LOCK = new Object();

  public static void initialize(@NonNull Context context, @Nullable String language) {
    if (!isUpdateSupported(context)) return;

    // Any language other than "pt" is stored as "en", so localize and parseRelease only ever see
    // these two values once a language has been passed in.
    if (language != null) {
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString("language", language.equals("pt") ? "pt" : "en")
        .apply();
    }

    // Notification channels exist only from API 26; below that the channel id passed to
    // NotificationBuilder is simply not used for grouping.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
        UPDATE_CHANNEL,
        localize(context, "Atualizações do aplicativo", "App updates"),
        NotificationManager.IMPORTANCE_DEFAULT
      );
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      manager.createNotificationChannel(channel);
    }

    synchronized (LOCK) {

      var preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      ReleaseInfo pending = loadRelease(context, "pending");
      ReleaseInfo latest = loadRelease(context, "latest");
      // When nothing is stored, Long.MAX_VALUE makes the comparison false, so only a stored
      // release that is not newer than the installed build is dropped; for example a stored build
      // 40 with installed build 42 is removed.
      if ((latest != null ? latest.build : Long.MAX_VALUE) <= getVersionCode(getOwnPackageInfo(context))) {
        preferences.edit().remove("latest").commit();
      }
      // A pending build at or below the installed one means that update is already installed or
      // outdated, so its download, file and state are discarded; otherwise a verification
      // interrupted in the "verifying" phase is rescheduled for the stored download id.
      if (pending != null && pending.build <= getVersionCode(getOwnPackageInfo(context))) {
        discardUpdate(context);
      } else if (pending != null && ObjectUtils.same(preferences.getString("phase", ""), "verifying")) {
        scheduleVerify(context, preferences.getLong("downloadId", -1));
      }

    }

    // Reapplying the saved setting (true by default) re-enqueues or cancels the periodic work, and
    // KEEP leaves an existing schedule untouched.
    setAutomatic(context, context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("automatic", true));
    // A one-shot check also runs when automatic checks are on and the last check is at least 6
    // hours old (21,600,000 ms); a zero "lastCheck" means never checked, so the first start always
    // qualifies.
    if (
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("automatic", true)
        && System.currentTimeMillis()
        - context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("lastCheck", 0) >= 6 * 60 * 60 * 1000L
    ) {
      var workScheduler = WorkScheduler.getInstance(context);
      WorkRequestBuilder builder = new WorkerRequestBuilder(UpdateCheckWorker.class, false);
      builder.workSpec.constraints = createConstraints();
      // KEEP means a check already queued under this name is not replaced, so repeated initialize
      // calls do not stack checks.
      workScheduler.enqueueUnique(
        "galtavan.updates.check",
        ExistingPolicy.KEEP,
        (OneTimeRequest) builder.build()
      );
    }
  }

  public static void setAutomatic(@NonNull Context context, boolean enabled) {
    if (!isUpdateSupported(context)) return;

    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putBoolean("automatic", enabled)
      .apply();

    var workScheduler = WorkScheduler.getInstance(context);
    // Enabling registers a unique 12-hour periodic check with KEEP; disabling cancels both the
    // periodic work and any pending one-shot check.
    if (enabled) {
      WorkRequestBuilder builder = new WorkerRequestBuilder(UpdateCheckWorker.class, 1);
      WorkSpecification spec = builder.workSpec;
      // Repeat every 12 hours; the flex window is kept between 5 minutes and the interval.
      spec.intervalDuration = 12 * 60 * 60 * 1000L;
      spec.flexDuration = RangeUtils.coerceIn(12 * 60 * 60 * 1000L, 5 * 60 * 1000L, 12 * 60 * 60 * 1000L);
      builder.workSpec.constraints = createConstraints();
      List<PeriodicRequest> requests = Collections.singletonList((PeriodicRequest) builder.build());
      new WorkChain(workScheduler, UPDATE_WORK, ExistingPolicy.KEEP, requests, 0).enqueue();
    } else {
      workScheduler.cancelUniqueWork(UPDATE_WORK);
      workScheduler.cancelUniqueWork("galtavan.updates.check");
    }
  }

  @WorkerThread
  @NonNull
  public static Map<String, Object> getUpdateStatus(@NonNull Context context) throws IOException {
    // Package info is read first because even unsupported installs report their installed version
    // name.
    PackageInfo pi = getOwnPackageInfo(context);
    if (!isUpdateSupported(context)) {
      return MapUtils.mapOf(new KeyValuePair[] {
        new KeyValuePair("supported", false),
        new KeyValuePair("installedVersion", pi.versionName)
      });
    }

    var sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Stored phase defaults to "idle" when absent; a pending release takes priority over the
    // latest announced one for the version, size and notes reported.
    String phase = sp.getString("phase", "idle");
    if (phase == null) phase = "idle";
    ReleaseInfo pending = loadRelease(context, "pending");
    ReleaseInfo active = pending;
    if (active == null) {
      active = loadRelease(context, "latest");
    }
    long totalSize = active != null ? active.size : 0L;

    long downloaded = 0;
    // While downloading, the live DownloadManager row supplies progress; a successful row
    // schedules verification and reports "verifying" without writing that phase back, while a
    // failed or missing row is persisted as a "download_failed" error.
    if (phase.equals("downloading")) {
      DownloadManager downloadManager = getDownloadManager(context);
      Cursor cursor = downloadManager.query(
        new DownloadManager.Query().setFilterById(sp.getLong("downloadId", -1))
      );
      try {
        if (cursor.moveToFirst()) {
          downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
          // COLUMN_TOTAL_SIZE_BYTES is -1 until the size is known, so taking the max keeps the
          // manifest size in that case.
          totalSize = Math.max(
            totalSize,
            cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
          );
          int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
          if (status == DownloadManager.STATUS_SUCCESSFUL) {
            scheduleVerify(context, sp.getLong("downloadId", -1));
            phase = "verifying";
          } else if (status == DownloadManager.STATUS_FAILED) {
            setError(context, "download_failed", null);
            phase = "error";
          }
        } else {
          setError(context, "download_failed", null);
          phase = "error";
        }
      } finally {
        cursor.close();
      }
    }
    // With no pending release the phase is derived only from whether a newer release is known, so
    // a stale "error" or "downloading" value is not reported.
    if (pending == null) {
      phase = active != null ? "available" : "idle";
    }
    return MapUtils.mapOf(new KeyValuePair[] {
      new KeyValuePair("supported", true),
      new KeyValuePair("installedVersion", pi.versionName),
      new KeyValuePair("installedBuild", getVersionCode(pi)),
      new KeyValuePair("phase", phase),
      new KeyValuePair("version", active != null ? active.version : null),
      new KeyValuePair("build", active != null ? active.build : null),
      new KeyValuePair("size", totalSize),
      new KeyValuePair("downloaded", downloaded),
      new KeyValuePair("notes", active != null ? active.notes : null),
      new KeyValuePair("error", sp.getString("error", null)),
      new KeyValuePair("automatic", sp.getBoolean("automatic", true)),
      new KeyValuePair("notifications", areNotificationsEnabled(context)),
      new KeyValuePair("checked", (sp.getLong("lastCheck", 0) > 0))
    });
  }

  @WorkerThread
  public static void checkForUpdate(@NonNull Context context, boolean background)
    throws IOException, URISyntaxException, JSONException {
    if (!isUpdateSupported(context)) return;

    // The manifest URL can be overridden in preferences under "manifestUrl"; otherwise the
    // built-in default is fetched.
    HttpURLConnection connection = (HttpURLConnection) new URL(
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("manifestUrl", DEFAULT_MANIFEST_URL)
    ).openConnection();
    try {
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(20_000);
      // With redirects disabled a 3xx reply is not followed and fails the 200 check below, so the
      // manifest is only read from the configured URL.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("Cache-Control", "no-cache");
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IllegalArgumentException("Failed requirement.");
      }

      byte[] bytes;
      try (InputStream inputStream = connection.getInputStream();
           ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096];
        // Reads at most one byte past the limit so an oversized manifest can be detected.
        while (outputStream.size() <= MAX_MANIFEST_BYTES) {
          // Each read is capped by the remaining allowance; at 65,536 buffered bytes the cap is
          // one byte, and if that byte arrives the size becomes 65,537 and the loop ends.
          int read = inputStream.read(
            buffer,
            0,
            Math.min(buffer.length, MAX_MANIFEST_BYTES + 1 - outputStream.size())
          );
          if (read < 0) break;
          outputStream.write(buffer, 0, read);
        }
        bytes = outputStream.toByteArray();
      }
      // A body that reached 65,537 bytes is rejected here; a body of exactly 65,536 bytes passes.
      if (bytes.length > MAX_MANIFEST_BYTES) {
        throw new IllegalArgumentException("Failed requirement.");
      }
      JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
      // Only schema 1 manifests for this exact package name are accepted, before any version
      // comparison.
      if (json.getInt("schemaVersion") != 1
        || !ObjectUtils.same(json.getString("packageName"), context.getPackageName())) {
        throw new IllegalArgumentException("Failed requirement.");
      }
      // A manifest that is not newer than the installed build clears "latest" and any error and
      // still records the check time.
      if (json.getLong("build") <= getVersionCode(getOwnPackageInfo(context))) {
        synchronized (LOCK) {
          var sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
          sp.edit().remove("latest")
            .putLong("lastCheck", System.currentTimeMillis())
            .remove("error")
            .apply();
          // The shared notification id 2001 is only cancelled when no download is pending, so a
          // download, verify or ready notice stays visible.
          if (loadRelease(context, "pending") == null) {
            new NotificationHelper(context).cancel(null, 2001);
          }
        }
        return;
      }
      // parseRelease validates the release before anything is stored, so an invalid manifest
      // leaves the previous "latest" in place.
      ReleaseInfo release = parseRelease(context, json);
      synchronized (LOCK) {
        var sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sp.edit()
          .putString("latest", toJson(release))
          .putLong("lastCheck", System.currentTimeMillis())
          .remove("error")
          .apply();
        // Notify when the check was user-initiated or automatic checks are on, no download is
        // pending, this build was not already announced, and notifications are allowed; "notified"
        // stores the announced build so each build is announced once.
        if ((
          !background
            || context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("automatic", true)
        ) && loadRelease(context, "pending") == null
          && sp.getLong("notified", 0) != release.build
          && areNotificationsEnabled(context)
        ) {
          showNotification(context, "available", release);
          sp.edit().putLong("notified", release.build).apply();
        }
      }
    } finally {
      connection.disconnect();
    }
  }

  @WorkerThread
  public static void startDownload(@NonNull Context context) throws URISyntaxException, JSONException {
    synchronized (LOCK) {
      if (!isUpdateSupported(context)) {
        throw new IllegalStateException("Check failed.");
      }
      var sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      // A download already in progress, being verified or ready makes this call a no-op, so
      // repeated taps do not restart it.
      if (CollectionUtils.contains(
        ListUtils.listOf(new String[] {"downloading", "verifying", "ready"}),
        sp.getString("phase", "")
      )) {
        return;
      }

      ReleaseInfo release = loadRelease(context, "latest");
      if (release == null) throw new IllegalStateException("No release available");
      // Any earlier download and any earlier verified copy in internal storage are removed before
      // the new one starts, so only one pending APK exists at a time.
      long oldDownloadId = sp.getLong("downloadId", -1);
      if (oldDownloadId >= 0) getDownloadManager(context).remove(oldDownloadId);
      ReleaseInfo oldPendingRelease = loadRelease(context, "pending");
      if (oldPendingRelease != null) getApkFile(context, oldPendingRelease).delete();
      // Validated again against the current installed build and SDK because "latest" may have been
      // stored before either changed.
      ReleaseValidator.validate(
        release,
        getVersionCode(getOwnPackageInfo(context)),
        Build.VERSION.SDK_INT,
        context.getPackageName()
      );

      // Same external path the request targets below; a leftover file there from an earlier
      // attempt is deleted before enqueueing.
      File destination = new File(
        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
        "updates/galtavan-" + release.build + ".apk"
      );
      File parent = destination.getParentFile();
      if (parent != null) parent.mkdirs();
      if (destination.exists()) destination.delete();

      DownloadManager downloadManager = getDownloadManager(context);
      DownloadManager.Request request = new DownloadManager.Request(Uri.parse(release.url))
        .setTitle("Examplechat " + release.version)
        .setDescription(localize(context, "Baixando atualização", "Downloading update"))
        .setMimeType("application/vnd.android.package-archive")
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        .setDestinationInExternalFilesDir(
          context,
          Environment.DIRECTORY_DOWNLOADS,
          "updates/galtavan-" + release.build + ".apk"
        );
      long downloadId = downloadManager.enqueue(request);

      // commit writes synchronously, so the pending release and download id are on disk before the
      // lock is released and a completion callback can match them.
      sp.edit()
        .putString("pending", toJson(release))
        .putString("phase", "downloading")
        .putLong("downloadId", downloadId)
        .remove("error")
        .commit();
      // The "available" notice is replaced by DownloadManager's own progress notification.
      new NotificationHelper(context).cancel(null, 2001);
    }
  }

  @WorkerThread
  public static void onDownloadComplete(@NonNull Context context, long downloadId)
    throws IOException, URISyntaxException, NoSuchAlgorithmException {
    ReleaseInfo release;
    synchronized (LOCK) {
      var sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      // Completions for any id other than the current one are ignored, as are calls with no
      // pending release.
      if (sp.getLong("downloadId", -1) != downloadId) return;
      release = loadRelease(context, "pending");
      if (release == null) return;
      // If a verified copy already exists in internal storage, it is checked again and promoted
      // straight to ready without copying.
      if (getApkFile(context, release).exists()) {
        verifyApk(context, getApkFile(context, release), release);
        sp.edit()
          .putString("phase", "ready")
          .remove("downloadId")
          .remove("error")
          .commit();
        getDownloadManager(context).remove(downloadId);
        showNotification(context, "ready", release);
        return;
      }
      DownloadManager downloadManager = getDownloadManager(context);
      Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
      boolean complete;
      try {
        complete = cursor.moveToFirst()
          && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
      } finally {
        cursor.close();
      }
      // Reaching here without a successful DownloadManager row is treated as a failure; otherwise
      // the phase becomes "verifying" before the slow copy starts.
      if (!complete) {
        throw new IllegalStateException("Check failed.");
      }
      sp.edit().putString("phase", "verifying").apply();
      showNotification(context, "verifying", release);
    }

    // The copy and hashing happen outside LOCK so other calls are not blocked; the file is written
    // under a ".part" name, for example galtavan-42.part, and only renamed once verified.
    File updates = new File(context.getFilesDir(), "updates");
    updates.mkdirs();
    File partial = new File(updates, "galtavan-" + release.build + ".part");
    File destination = getApkFile(context, release);
    try {
      try (ParcelFileDescriptor descriptor = getDownloadManager(context).openDownloadedFile(downloadId);
           InputStream stream = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
           FileOutputStream outputStream = new FileOutputStream(partial)) {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        int read;
        while ((read = stream.read(buffer)) >= 0) {
          total += read;
          // Reading stops as soon as more bytes than the announced size arrive, so an oversized
          // download is never fully copied.
          if (total > release.size) {
            throw new IllegalStateException("Check failed.");
          }
          outputStream.write(buffer, 0, read);
        }
      }
      verifyApk(context, partial, release);
      synchronized (LOCK) {
        var sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // If another download replaced this one while the copy ran outside the lock, this result
        // is dropped.
        if (sp.getLong("downloadId", -1) != downloadId) {
          partial.delete();
          return;
        }
        if (destination.exists()) destination.delete();
        if (!partial.renameTo(destination)) {
          throw new IllegalStateException("Check failed.");
        }
        sp.edit()
          .putString("phase", "ready")
          .remove("downloadId")
          .remove("error")
          .commit();
        // The DownloadManager entry is removed once the internal copy is in place, which also
        // drops its external file.
        getDownloadManager(context).remove(downloadId);
        showNotification(context, "ready", release);
      }
    } finally {
      // Runs on every exit; after a successful rename the part path no longer exists, so only
      // failed or superseded copies are removed here.
      partial.delete();
    }
  }

  @WorkerThread
  public static void scheduleVerify(@NonNull Context context, long downloadId) {
    // Negative ids and ids that no longer match the stored download are ignored.
    if (downloadId < 0) return;
    if (context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("downloadId", -1) != downloadId) return;
    var workScheduler = WorkScheduler.getInstance(context);
    WorkRequestBuilder builder = new WorkerRequestBuilder(UpdateVerifyWorker.class, false);
    DataBuilder dataBuilder = new DataBuilder(0);
    dataBuilder.put(downloadId, "id");
    builder.workSpec.input = dataBuilder.build();
    // The unique name includes the id, for example download 17 gives "galtavan.updates.verify.17",
    // and KEEP stops duplicate verify jobs for the same download.
    workScheduler.enqueueUnique(
      UPDATE_VERIFY_WORK + "." + downloadId,
      ExistingPolicy.KEEP,
      (OneTimeRequest) builder.build()
    );
  }

  public static void setError(@NonNull Context context, @NonNull String code, @Nullable Long downloadId) {
    synchronized (LOCK) {
      // A download id, when given, must still be the current one, so late errors from a replaced
      // download do not overwrite the state; null skips the check.
      if (downloadId != null
        && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("downloadId", -1) != downloadId) {
        return;
      }
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString("phase", "error")
        .putString("error", code)
        .apply();
      // The error notice is only shown when a release is pending, since it names that release.
      ReleaseInfo release = loadRelease(context, "pending");
      if (release != null) showNotification(context, "error", release);
    }
  }

  @Nullable
  @WorkerThread
  public static File getReadyApk(@NonNull Context context)
    throws IOException, URISyntaxException, NoSuchAlgorithmException {
    // An APK is only handed out in the "ready" phase, and it is verified again right before use
    // because the file may have changed since it was promoted.
    if (!isUpdateSupported(context) || !ObjectUtils.same(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("phase", ""), "ready")) {
      Failures.illegalState("Check failed.");
      return null;
    }
    ReleaseInfo release = loadRelease(context, "pending");
    if (release == null) {
      Failures.illegalState("No ready release");
      return null;
    }
    File apk = getApkFile(context, release);
    verifyApk(context, apk, release);
    return apk;
  }

  /**
   * Does not take LOCK itself; initialize calls it while holding the lock.
   */
  public static void discardUpdate(@NonNull Context context) {
    var sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    long downloadId = sp.getLong("downloadId", -1);
    if (downloadId >= 0) {
      getDownloadManager(context).remove(downloadId);
      // The verify job name matches the one built in scheduleVerify, so a queued verification for
      // this download is dropped as well.
      WorkScheduler.getInstance(context).cancelUniqueWork(UPDATE_VERIFY_WORK + "." + downloadId);
    }
    ReleaseInfo release = loadRelease(context, "pending");
    if (release != null) getApkFile(context, release).delete();
    // "latest" is kept, so the status reverts to "available" and the release can be downloaded
    // again.
    sp.edit()
      .remove("pending")
      .remove("phase")
      .remove("downloadId")
      .remove("error")
      .apply();
    new NotificationHelper(context).cancel(null, 2001);
  }

  @NonNull
  public static ReleaseInfo parseRelease(@NonNull Context context, @NonNull JSONObject json)
    throws URISyntaxException, JSONException {
    if (json.getInt("schemaVersion") != 1) {
      Failures.illegalArgument("Failed requirement.");
      return null;
    }
    JSONObject notes = json.optJSONObject("notes");
    // Notes prefer the stored language, defaulting to "pt", then "en", then an empty string; with
    // language "pt" and notes {"en":"Fixes"} the result is "Fixes".
    String language = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("language", "pt");
    if (language == null) language = "pt";
    ReleaseInfo release = new ReleaseInfo(
      json.getString("version"),
      json.getLong("build"),
      json.getString("url"),
      json.getString("sha256").toLowerCase(Locale.ROOT),
      json.getLong("size"),
      json.getInt("minSdk"),
      notes == null
        ? ""
        : notes.optString(
          language,
          notes.optString("en", "")
        )
    );
    // Validation uses the manifest's own package name; checkForUpdate has already matched it
    // against this app's name.
    ReleaseValidator.validate(
      release,
      getVersionCode(getOwnPackageInfo(context)),
      Build.VERSION.SDK_INT,
      json.getString("packageName")
    );
    return release;
  }

  @NonNull
  public static String toJson(@NonNull ReleaseInfo release) throws JSONException {
    return new JSONObject()
      .put("schemaVersion", 1)
      .put("packageName", "com.galtavan.app")
      .put("version", release.version)
      .put("build", release.build)
      .put("url", release.url)
      .put("sha256", release.sha256)
      .put("size", release.size)
      .put("minSdk", release.minSdk)
      .put("notes", new JSONObject().put("pt", release.notes).put("en", release.notes))
      .toString();
  }

  @Nullable
  public static ReleaseInfo loadRelease(@NonNull Context context, @NonNull String key) {
    try {
      String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
      if (json == null) return null;
      JSONObject object = new JSONObject(json);
      return new ReleaseInfo(
        Objects.requireNonNull(object.getString("version")),
        object.getLong("build"),
        Objects.requireNonNull(object.getString("url")),
        Objects.requireNonNull(object.getString("sha256")),
        object.getLong("size"),
        object.getInt("minSdk"),
        Objects.requireNonNull(object.getJSONObject("notes").optString("en"))
      );
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * The verified copy lives in internal storage, named by build; build 42 gives
   * updates/galtavan-42.apk.
   */
  public static File getApkFile(@NonNull Context context, @NonNull ReleaseInfo release) {
    return new File(context.getFilesDir(), "updates/galtavan-" + release.build + ".apk");
  }

  public static void verifyApk(@NonNull Context context, @NonNull File file, @NonNull ReleaseInfo release)
    throws IOException, URISyntaxException, NoSuchAlgorithmException {
    // Checks run cheapest first: release rules, then exact size, then the full SHA-256, and only
    // then parsing the archive.
    ReleaseValidator.validate(
      release,
      getVersionCode(getOwnPackageInfo(context)),
      Build.VERSION.SDK_INT,
      context.getPackageName()
    );
    // A missing path, a directory or a length different from the announced size fails before any
    // hashing.
    if (!(file.isFile() && file.length() == release.size)) {
      Failures.illegalState("Check failed.");
      return;
    }
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (FileInputStream inputStream = new FileInputStream(file)) {
      byte[] buffer = new byte[64 * 1024];
      int read;
      while ((read = inputStream.read(buffer)) >= 0) {
        digest.update(buffer, 0, read);
      }
    }
    String actual = ArrayUtils.joinToString(digest.digest(), "", new ByteTransform(0), 30);
    if (!actual.equals(release.sha256)) {
      Failures.illegalState("Check failed.");
      return;
    }

    // Signing data is requested the same way as in getOwnPackageInfo, so both signer sets come
    // from the same API level branch.
    PackageInfo apkInfo = context.getPackageManager().getPackageArchiveInfo(
      file.getAbsolutePath(),
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES
        : PackageManager.GET_SIGNATURES
    );
    if (apkInfo == null) {
      Failures.illegalState("Invalid APK");
      return;
    }
    String packageName = apkInfo.packageName;
    long versionCode = getVersionCode(apkInfo);
    String versionName = apkInfo.versionName;
    Set installedSignatures = getSignatureHashes(getOwnPackageInfo(context));
    Set apkSignatures = getSignatureHashes(apkInfo);
    // The archive must be this app, the announced release, and signed by the installed app's signers.
    if (!(packageName.equals("com.galtavan.app")
        && versionCode == release.build
        && ObjectUtils.same(versionName, release.version)
        && !installedSignatures.isEmpty()
        && installedSignatures.equals(apkSignatures))) {
      Failures.illegalState("Check failed.");
    }
  }

  public static DownloadManager getDownloadManager(@NonNull Context context) {
    return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
  }

  @NonNull
  public static WorkConstraints createConstraints() {
    LinkedHashSet<Object> triggers = new LinkedHashSet<>();
    return new WorkConstraints(
      new NetworkRequestHolder(null),
      NetworkRequirement.CONNECTED,
      false,
      false,
      false,
      false,
      -1L,
      -1L,
      CollectionUtils.toSet(triggers)
    );
  }

  public static boolean areNotificationsEnabled(@NonNull Context context) {
    // App-wide notification blocking is checked first; on API 26 and later, a channel the user set
    // to no importance also counts as disabled.
    if (!new NotificationHelper(context).notificationManager.areNotificationsEnabled()) {
      return false;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel channel = manager.getNotificationChannel(UPDATE_CHANNEL);
      if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
        return false;
      }
    }
    return true;
  }

  public static void showNotification(
    @NonNull Context context,
    @NonNull String phase,
    @NonNull ReleaseInfo release
  ) {
    if (!areNotificationsEnabled(context)) {
      return;
    }

    // The "ready" phase opens the install action; every other phase opens download. The request
    // codes 2 and 1 keep the two PendingIntents separate, and FLAG_UPDATE_CURRENT refreshes their
    // extras.
    String action = phase.equals("ready") ? "install" : "download";
    Intent intent = new Intent(context, UpdateActivity.class).putExtra("action", action);
    PendingIntent pendingIntent = PendingIntent.getActivity(
      context,
      action.equals("install") ? 2 : 1,
      intent,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
    String title;
    switch (phase) {
      case "verifying" -> title = localize(context, "Verificando atualização", "Verifying update");
      case "ready" -> title = localize(context, "Pronto para atualizar", "Ready to update");
      case "error" ->
          title = localize(context, "Não foi possível baixar a atualização", "Could not download update");
      default -> title = localize(context, "Atualização disponível", "Update available");
    }
    NotificationBuilder builder = new NotificationBuilder(context, UPDATE_CHANNEL);
    builder.notification.icon = R.drawable.ic_stat_update;
    builder.contentTitle = NotificationBuilder.limitCharSequenceLength(title);
    // Size uses integer division by 1,048,576, so 15,728,640 bytes shows as 15 MB and anything
    // under 1 MiB shows as 0 MB.
    builder.contentText = NotificationBuilder.limitCharSequenceLength(
      "Examplechat " + release.version + " · " + release.size / (1024 * 1024) + " MB"
    );
    builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, phase.equals("verifying"));
    builder.setFlag(Notification.FLAG_AUTO_CANCEL, !phase.equals("verifying"));
    // Verifying is shown as an ongoing, alert-once notice with indeterminate progress and no tap
    // action; the other phases auto-cancel when tapped.
    if (phase.equals("verifying")) {
      builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
      builder.progressMax = 0;
      builder.progress = 0;
      builder.progressIndeterminate = true;
    } else {
      builder.contentIntent = pendingIntent;
      builder.addAction(
        0,
        pendingIntent,
        phase.equals("ready")
          ? localize(context, "Instalar", "Install")
          : localize(context, "Baixar", "Download")
      );
    }
    try {
      // Every phase posts under id 2001, so each notice replaces the previous one; a
      // SecurityException from missing notification permission is ignored.
      new NotificationHelper(context).notify(null, 2001, builder.build());
    } catch (SecurityException ignored) {
    }
  }

  @NonNull
  public static PackageInfo getOwnPackageInfo(@NonNull Context context) {
    try {
      // Signing certificates are requested so getSignatureHashes can compare the installed signers
      // with those of a downloaded archive.
      return Objects.requireNonNull(
        context.getPackageManager().getPackageInfo(
          context.getPackageName(),
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES
        )
      );
    } catch (PackageManager.NameNotFoundException e) {
      throw sneakyThrow(e);
    }
  }

  // In-app updates are only offered when Google Play is not the installer.
  public static boolean isUpdateSupported(@NonNull Context context) {
    try {
      String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        ? context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName()
        : context.getPackageManager().getInstallerPackageName(context.getPackageName());
      // A null installer, as with sideloaded or adb installs, counts as supported.
      return !ObjectUtils.same(installer, "com.android.vending");
    } catch (PackageManager.NameNotFoundException e) {
      throw sneakyThrow(e);
    }
  }

  public static long getVersionCode(@NonNull PackageInfo packageInfo) {
    // From API 28 the long version code also carries the major part; older versions only have the
    // int field.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return packageInfo.getLongVersionCode();
    }
    return packageInfo.versionCode;
  }

  @NonNull
  public static Set getSignatureHashes(@NonNull PackageInfo packageInfo)
      throws IOException, NoSuchAlgorithmException {
    Signature[] signatures = null;
    // On API 28 and later only the current APK content signers are used; a missing signingInfo or
    // signatures array gives an empty set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      SigningInfo signingInfo = packageInfo.signingInfo;
      if (signingInfo != null) {
        signatures = signingInfo.getApkContentsSigners();
      }
    } else {
      signatures = packageInfo.signatures;
    }
    if (signatures == null) return ImmutableEmptySet.INSTANCE;
    List<String> hashes = new ArrayList<>(signatures.length);
    for (Signature signature : signatures) {
      // A new digest instance per signature keeps each hash independent; collecting into a set
      // means signer order does not affect the comparison in verifyApk.
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
      hashes.add(ArrayUtils.joinToString(digest, "", new ByteTransform(1), 30));
    }
    return CollectionUtils.toSet(hashes);
  }

  @NonNull
  public static String localize(@NonNull Context context, @NonNull String pt, @NonNull String en) {
    // Portuguese is the default until a language other than "pt" has been stored by initialize.
    return ObjectUtils.same(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("language", "pt"), "pt")
      ? pt
      : en;
  }

  // Rethrows a checked exception without declaring or wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast is erased, so the original checked exception propagates unchanged; the
    // declared return type lets callers write throw sneakyThrow(e) so the compiler sees that path
    // end.
    throw (T) thrown;
  }
}
