/*
 * Reads the running app's own package record from PackageManager and exposes its version name,
 * version code and package name. When the lookup fails it gives empty text or 0 instead.
 */
package com.android.jtsysex.system;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class TPackage {
	private PackageManager packageManager;
	private Context context;
	public TPackage(Context context){
        this.context=context;
        packageManager=context.getPackageManager();
    }
	/**
	 * Looks up the calling package by its own name. NameNotFoundException is printed and turned
	 * into null, which each caller maps to a default.
	 */
	private PackageInfo queryPackageInfo(int flags) {
		PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException  e) {
             e.printStackTrace();
        }
        return packInfo;
    }
	private String getVersionName(int flags){
		PackageInfo packInfo = queryPackageInfo(flags);
		return packInfo == null ? "" : packInfo.versionName;
	}
	/**
	 * The flag only adds activity data to the query; the version name comes from the same package
	 * record.
	 */
	public String getActivityVersion(){
		return getVersionName(PackageManager.GET_ACTIVITIES);
	}
	public String getServiceVersion(){
		return getVersionName(PackageManager.GET_SERVICES);
	}
	public String getAppVersion(){
		return getVersionName(0);
	}
	public String getAppPackageName(){
		PackageInfo packInfo = queryPackageInfo(0);
		return packInfo == null ? "" : packInfo.packageName;
	}

	public int getAppVersionCode(){
		PackageInfo packInfo = queryPackageInfo(0);
		return packInfo == null ? 0 : packInfo.versionCode;
	}
}
