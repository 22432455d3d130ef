/*
 * Hosts the Flutter UI and starts UpdateManager.initialize on a single background thread when
 * created, then shuts that thread's executor down when destroyed.
 */
package com.galtavan.galtavan;

import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.UpdateManager;

public final class MainActivity extends FlutterActivity {
    /**
     * Each activity instance gets its own executor, and after shutdown in onDestroy it accepts no
     * new tasks.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the update checks off the main thread.
        this.executor.execute(() -> UpdateManager.initialize(this, null));
    }

    @Override
    public final void onDestroy() {
        this.executor.shutdown();
        super.onDestroy();
    }
}
