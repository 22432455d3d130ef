package com.galtavan.galtavan;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.os0;

public final class MainActivity extends os0 {
    public static final int $stable = 0;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public final void onDestroy() {
        // Queued tasks still run, but new submissions are rejected after shutdown.
        this.executor.shutdown();
        super.onDestroy();
    }
}
