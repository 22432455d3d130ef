/*
 * Prepares Robolectric's application as the host for each test. It first resets the static
 * WorkManager, androidx startup and FileProvider state left by the previous test, then records the
 * installer and the app's own build 10, version 1.0 and signer, and finally runs the startup
 * initializers. It also offers helpers that put the device online and read or wait for unique work
 * by name.
 */
package com.galtavan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;

/** The host's part in the tests: installer, own build and signer, WorkManager, network. */
public final class AppHost {
  /**
   * The package whose own package info start rewrites.
   */
  public static final String PACKAGE = "com.galtavan.app";
  public static final Signature SIGNER = new Signature(new byte[] {1, 2, 3, 4});

  /**
   * Must run before anything touches WorkManager in a test. Otherwise a stale instance bound to
   * the previous test's application would be reused.
   */
  public static Application start(String installer) throws Exception {
    for (Field field : new Field[] {
      WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"),
      WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
      AppInitializer.class.getDeclaredField("sInstance")}) {
      field.setAccessible(true);
      field.set(null, null);
    }
    // FileProvider caches each authority's roots, and every test has new app folders.
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    Application app = RuntimeEnvironment.getApplication();
    ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
    // The installer package is recorded as both the installing and the initiating package.
    packageManager.setInstallSourceInfo(PACKAGE, installer, installer);
    PackageInfo own = packageManager.getInternalMutablePackageInfo(PACKAGE);
    own.versionName = "1.0";
    // Version code 10 is below the test release's build 11, so that release counts as newer.
    own.setLongVersionCode(10);
    own.signingInfo = signedBy(SIGNER);
    // Creating the startup provider runs the initializers declared in the manifest, as a real app
    // start would.
    Robolectric.setupContentProvider(InitializationProvider.class, PACKAGE + ".androidx-startup");
    return app;
  }

  /** A validated internet connection, which work with a CONNECTED constraint waits for. */
  public static void online(Context app) {
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    // The capabilities are attached to the currently active network.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
  }

  /**
   * The tests compare this signer against the signer of a downloaded archive.
   */
  public static SigningInfo signedBy(Signature signer) {
    SigningInfo signingInfo = new SigningInfo();
    shadowOf(signingInfo).setSignatures(new Signature[] {signer});
    return signingInfo;
  }

  public static List<WorkInfo> work(Context context, String uniqueName) throws Exception {
    // get blocks until WorkManager answers, and returns an empty list when no work has that name.
    return WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueName).get();
  }

  /** Polls the unique work, idling the main looper, until its first entry matches. */
  public static WorkInfo awaitWork(Context context, String uniqueName, Predicate<WorkInfo> done) throws Exception {
    // 500 passes of 20 ms each allow about ten seconds. Idling the main looper on every pass lets
    // callbacks posted to the main thread run.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      List<WorkInfo> infos = work(context, uniqueName);
      // Only the first entry is tested, so a name with several works is judged by whichever comes
      // first.
      if (!infos.isEmpty() && done.test(infos.get(0))) return infos.get(0);
      Thread.sleep(20);
    }
    throw new AssertionError("work " + uniqueName + " is " + work(context, uniqueName));
  }
}
