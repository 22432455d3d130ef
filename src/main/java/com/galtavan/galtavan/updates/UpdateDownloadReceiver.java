/*
 * Receives download-complete broadcasts and, only where updates are supported, passes the download
 * id to UpdateManager.scheduleVerify.
 */
package com.galtavan.galtavan.updates;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.StringUtils;
import unnamed.UpdateManager;

public final class UpdateDownloadReceiver extends BroadcastReceiver {
   @Override
   public final void onReceive(Context context, Intent intent) {
      if (StringUtils.equals(intent.getAction(), DownloadManager.ACTION_DOWNLOAD_COMPLETE) && UpdateManager.isUpdateSupported(context)) {
         // Becomes -1 when the broadcast has no id extra, and is passed on unchanged.
         long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
         UpdateManager.scheduleVerify(context, downloadId);
      }
   }
}
