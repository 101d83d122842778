/*
 * Started service with no work of its own; onBind returns null, so it cannot be bound. The static
 * helpers start or stop any service class by an explicit Intent.
 */
package com.privinor.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * 播放器运行期间保持启动的后台服务（在清单中声明）。
 */
public class cxService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void StartService(Context context, Class<?> cls) {
		context.startService(new Intent(context, cls));
	}

	public static void StopService(Context context, Class<?> cls) {
		context.stopService(new Intent(context, cls));
	}
}
