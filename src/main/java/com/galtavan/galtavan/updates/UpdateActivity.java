/*
 * Runs the update flow on screen. onCreate starts a download (UpdateTask mode 0) when the "action"
 * extra is "download"; any other value goes to startInstall. startInstall runs UpdateTask mode 2
 * when package installs are allowed, or shows a permission dialog. waitingForSettings is kept in
 * the saved-state bundle, and while it is set, a recreated activity starts nothing. A result with
 * request code 410 clears the flag and either installs or shows the not-started dialog.
 */
package com.galtavan.galtavan.updates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ActionCancelListener;
import unnamed.ActionClickListener;
import unnamed.StringUtils;
import unnamed.UpdateManager;
import unnamed.UpdateTask;

/**
 * If UpdateManager.isUpdateSupported returns false (a Google Play install), the activity finishes at
 * once and does nothing.
 */
public final class UpdateActivity extends Activity {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written in onSaveInstanceState and read back in onCreate under the key "waitingForSettings".
     */
    public boolean waitingForSettings;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 410) {
            this.waitingForSettings = false;
            // Below Android O there is no per-app install permission, so the check counts as
            // granted there, and canRequestPackageInstalls, which needs API 26, is never called.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || this.getPackageManager().canRequestPackageInstalls()) {
                this.startInstall();
            } else {
                // The permission is still missing after returning from request 410.
                this.showUpdateNotStartedDialog();
            }
        }

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!UpdateManager.isUpdateSupported(this)) {
            this.finish();
            return;
        }
        // A null bundle means a fresh start, so there is nothing to wait for.
        boolean waiting = savedInstanceState != null && savedInstanceState.getBoolean("waitingForSettings");
        this.waitingForSettings = waiting;
        // Returns without starting a task, so recreating the activity during the wait does not
        // begin a second download or install.
        if (waiting) {
            return;
        }

        if (StringUtils.equals(this.getIntent().getStringExtra("action"), "download")) {
            this.executor.execute(new UpdateTask(this, 0));
        } else {
            this.startInstall();
        }
    }

    @Override
    public final void onDestroy() {
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("waitingForSettings", this.waitingForSettings);
        super.onSaveInstanceState(outState);
    }

    public final void startInstall() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || this.getPackageManager().canRequestPackageInstalls()) {
            this.executor.execute(new UpdateTask(this, 2));
        } else {
            // The texts pass through pickLocalizedText. The positive button uses
            // ActionClickListener mode 1, the negative button uses mode 2, and cancelling uses
            // ActionCancelListener mode 1.
            new AlertDialog.Builder(this).setTitle(this.pickLocalizedText("Permitir atualização", "Allow update")).setMessage(this.pickLocalizedText("Autorize o Parlento a instalar esta atualização nas configurações do Android. Depois, confirme a atualização no instalador.", "Allow Parlento to install this update in Android settings. Then confirm the update in the installer.")).setPositiveButton(this.pickLocalizedText("Abrir configurações", "Open settings"), new ActionClickListener(this, 1)).setNegativeButton(this.pickLocalizedText("Agora não", "Not now"), new ActionClickListener(this, 2)).setOnCancelListener(new ActionCancelListener(1, this)).show();
        }

    }

    public final void showUpdateNotStartedDialog() {
        // Both the OK button and cancelling use the mode 0 listeners.
        new AlertDialog.Builder(this).setTitle(this.pickLocalizedText("Atualização não iniciada", "Update not started")).setMessage(this.pickLocalizedText("Abra Perfil → Atualizações para verificar o download e tentar novamente.", "Open Profile → Updates to check the download and try again.")).setPositiveButton("OK", new ActionClickListener(this, 0)).setOnCancelListener(new ActionCancelListener(0, this)).show();
    }

    /**
     * Reads "language" from the app_updates preferences, defaulting to "pt" when unset. "pt" gives
     * the Portuguese text and any other value, such as "en", gives the English text.
     */
    public final String pickLocalizedText(String portugueseText, String englishText) {
        boolean portuguese = StringUtils.equals(this.getSharedPreferences("app_updates", Context.MODE_PRIVATE).getString("language", "pt"), "pt");
        if (portuguese) {
            return portugueseText;
        } else {
            return englishText;
        }
    }
}
