/*
 * Starts the app through its launcher entry and checks that the update checks were enqueued. A
 * one-off check and a periodic check must appear under their unique names, and the executor must
 * shut down once the activity is destroyed.
 */
package com.galtavan.galtavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.work.WorkInfo;

import com.galtavan.app.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: launches MainActivity as the launcher does and prints what the app did. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test
  public void launchEnqueuesTheUpdateChecks() throws Exception {
    Application app = AppHost.start("org.fdroid.fdroid");
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The launcher intent must resolve to MainActivity.
    assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    // setup drives the activity through create, start and resume.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    MainActivity activity = controller.get();
    // Offline, so the work stays enqueued.
    WorkInfo check = AppHost.awaitWork(app, "galtavan.updates.check", info -> true);
    WorkInfo periodic = AppHost.awaitWork(app, "galtavan.updates.periodic", info -> true);
    System.out.println("MainActivity started, finishing: " + activity.isFinishing());
    System.out.println("one-off check: " + check);
    System.out.println("periodic check: " + periodic);
    assertEquals(WorkInfo.State.ENQUEUED, check.getState());
    // 12 * 60 * 60 * 1000 = 43,200,000 ms, the 12-hour repeat interval.
    assertEquals(12 * 60 * 60 * 1000L, periodic.getPeriodicityInfo().getRepeatIntervalMillis());
    assertTrue(periodic.getConstraints().getRequiredNetworkType() == androidx.work.NetworkType.CONNECTED);
    // Destroying the activity is what must shut its executor down.
    controller.pause().stop().destroy();
    assertTrue(activity.executor.isShutdown());
  }
}
