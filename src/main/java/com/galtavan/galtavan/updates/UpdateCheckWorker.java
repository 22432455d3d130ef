/*
 * Runs one automatic update check in the background through UpdateManager.checkForUpdate(context,
 * true).
 */
package com.galtavan.galtavan.updates;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import unnamed.UpdateManager;

public final class UpdateCheckWorker extends Worker {

    @Override
    public final Result doWork() {
        Context context = this.getApplicationContext();
        // Google Play installs and disabled automatic checks report success, so WorkManager schedules
        // no retry. Automatic checks are on when unset.
        if (!UpdateManager.isUpdateSupported(context)) {
            return Result.success();
        } else {
            SharedPreferences preferences = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
            // A stored false turns automatic checks off, and the run still ends as success.
            if (!preferences.getBoolean("automatic", true)) {
                return Result.success();
            } else {
                try {
                    UpdateManager.checkForUpdate(context, true);
                    return Result.success();
                } catch (Exception e) {
                    // getRunAttemptCount starts at 0, so failing runs 0, 1 and 2 ask for a retry
                    // and a failing run 3 gives up, for at most four runs.
                    return this.getRunAttemptCount() < 3 ? Result.retry() : Result.failure();
                }
            }
        }

    }

    public UpdateCheckWorker(Context context, WorkerParameters params) {
        super(context, params);
    }
}
