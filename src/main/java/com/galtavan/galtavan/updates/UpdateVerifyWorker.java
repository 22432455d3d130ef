/*
 * Reads the download id from the work input and passes it to UpdateManager.onDownloadComplete. If
 * anything throws, it records a "verification_failed" error for the same id and ends with failure
 * rather than retry.
 */
package com.galtavan.galtavan.updates;

import android.content.Context;

import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import unnamed.UpdateManager;

public final class UpdateVerifyWorker extends Worker {

    @Override
    public final Result doWork() {
        Context context = this.getApplicationContext();

        try {
            Object rawId = this.getInputData().getKeyValueMap().get("id");
            // Falls back to -1 when the key is missing or holds a non-Long value, such as an
            // Integer.
            long downloadId = rawId instanceof Long ? (Long) rawId : -1L;
            UpdateManager.onDownloadComplete(context, downloadId);
            return Result.success();
        } catch (Exception e) {
            // The id is read again here because the variable from the try block is out of scope in
            // the catch.
            Object rawId = this.getInputData().getKeyValueMap().get("id");
            long id = rawId instanceof Long ? (Long) rawId : -1L;
            UpdateManager.setError(context, "verification_failed", id);
            return Result.failure();
        }
    }

    public UpdateVerifyWorker(Context context, WorkerParameters params) {
        super(context, params);
    }
}
