/*
 * Relaunches the app's own launch activity in a new task after device boot, but only when the
 * stored boolean "orange_tv_is_boot_up" is true; it defaults to false when absent.
 */
package com.privinor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privinor.util.FileUtil;

public class CXBootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED") && FileUtil.parseBooleanData(context, "orange_tv_is_boot_up", false)) {
			try {
			    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			    if (launchIntent !=null ) {
				// NEW_TASK is needed because a receiver's context is not an activity.
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launchIntent);
			    }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
