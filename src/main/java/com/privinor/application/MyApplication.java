/*
 * Stores the running Application in a static field during onCreate. getAppInstance therefore
 * returns null before onCreate runs.
 */
package com.privinor.application;

import android.app.Application;

public class MyApplication extends Application {
	private static MyApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * 正在运行的应用对象（没有 Activity 的上下文时使用）
	 */
	public static MyApplication getAppInstance() {
		return instance;
	}
}
