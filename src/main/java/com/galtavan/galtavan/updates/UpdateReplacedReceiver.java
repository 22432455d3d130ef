/*
 * Reruns UpdateManager.initialize whenever this app's own package is replaced, so update setup is
 * restored after each upgrade.
 */
package com.galtavan.galtavan.updates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.StringUtils;
import unnamed.UpdateManager;

public final class UpdateReplacedReceiver extends BroadcastReceiver {
   @Override
   public final void onReceive(Context context, Intent intent) {
      if (StringUtils.equals(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) {
         UpdateManager.initialize(context, null);
      }
   }
}
