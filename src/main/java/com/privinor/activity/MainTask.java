/*
 * Runs update jobs as an IntentService, picking the job by the "intent_msg" extra: an app update
 * check or a channel list refresh from the network. Results go out as broadcasts, which
 * WelcomLiveTV and other receivers pick up. When an update is found, its address, checksum,
 * messages and the current version are stored in public static fields before HAS_UPDATE_ACTION is
 * sent, so receivers read the details from those fields. A missing or unknown message does
 * nothing.
 */
package com.privinor.activity;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.privinor.application.MyApplication;
import com.privinor.livetv2.R;
import com.privinor.update.UpdateUtils;
import com.privinor.util.LogUtils;

public class MainTask extends IntentService {

	public static final String UPDATE_LIVE_ACTION = "com.privinor.livetv2.LIVE_UPDATE_ACTION";

	public static final String UPDATE_LIVE_FAIL_ACTION = "com.privinor.livetv2.LIVE_UPDATE_FAIL_ACTION";

	public static final String CHECK_UPDATE_FAIL_ACTION = "com.privinor.livetv2.CHECK_UPDATE_FAIL_ACTION";

	public static final String DOWNLOAD_FAILED = "com.privinor.livetv2.APK_DOWNLOAD_FAILED";

	public static final String HAS_UPDATE_ACTION = "com.privinor.livetv2.APK_HAS_UPDATE_ACTION";

	public static final String INSTALL_APK_ACTION = "com.privinor.livetv2.APK_INSTALL_ACTION";

	public static final String UPDATE_APK = "update_apk";

	public static final String UPDATE_LIVE = "update_live";

	/**
	 * Shared with receivers and written only by checkUpdate; they hold the last successful check
	 * until the next one overwrites them.
	 */
	public static String downloadAddress = "";
	
	public static String downloadMd5 = "";
	
	public static String[] updateMsgs;
	
	public static String nowVersion;

	private UpdateUtils mUpdateUtils;

	public MainTask() {
		super("main_task");
	}

	/**
	 * IntentService delivers intents one at a time on its worker thread, so the lazy UpdateUtils
	 * setup and the network calls below never run on the main thread.
	 */
	@SuppressLint("SdCardPath")
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(null == mUpdateUtils){
			mUpdateUtils = new UpdateUtils();
		}
		
		String msg = intent.getStringExtra("intent_msg");

		if (UPDATE_APK.equals(msg)) {
			// is_user_check defaults to false, so a launch without it stays silent on failure.
			boolean isUserPress = intent.getBooleanExtra("is_user_check",
					false);
			checkUpdate(isUserPress);
			return;
		} else if (UPDATE_LIVE.equals(msg)) {
			LogUtils.specialLog("onHandleIntent ");
			String packageName = intent.getStringExtra("packageName");
			String path = "/data/data/" + packageName + "/tvlist.so";
			updateDataFromNet(path);
			return;
		}
	}

	

	/**
	 * Loads the channel list through the ChannelManager singleton and broadcasts success or
	 * failure; WelcomLiveTV listens for both actions.
	 */
	private void updateDataFromNet(String path) {

		boolean indicator = ChannelManager.instance(
				MyApplication.getAppInstance()).loadDataNet(this);
		LogUtils.specialLog("updateDataFromNet : " + indicator);
		if (indicator) {
			Intent intent = new Intent(UPDATE_LIVE_ACTION);
			sendBroadcast(intent);
		} else {
			Intent intent = new Intent(UPDATE_LIVE_FAIL_ACTION);
			sendBroadcast(intent);
		}
	}

	private void checkUpdate(boolean isUserPress) {
		String url = "http://update.tvmaker.example:10086/update/index.php?product=orange2TV&version=";
		LogUtils.specialLog("updateApk : " + url);
		nowVersion = getVersionCode();
		// A result of 0 means update details are ready to read; any other value is handled as a
		// failure code.
		int value = mUpdateUtils.setUpdateAddress(url, nowVersion);
		LogUtils.specialLog("updateApk() check : " +value);
		if(value == 0){
			downloadAddress = mUpdateUtils.getUpdateInfo().getUrl();
			downloadMd5 = mUpdateUtils.getUpdateInfo().getMd5();
			LogUtils.specialLog("1 downloadAddress : "+downloadAddress +"  downloadMd5 : "+downloadMd5);
			Intent intent = new Intent(HAS_UPDATE_ACTION);
			updateMsgs = mUpdateUtils.getMessage();
			sendBroadcast(intent);
		}else{
			// failures are only reported when the user asked for the check
			if(isUserPress){
				updateFailed(value);
			}
		}
	}

	/**
	 * Maps the failure code to the text in the "update_info" extra; -1 and any code not listed
	 * share the generic failure message.
	 */
	private void updateFailed(int value) {
		Intent intent = new Intent(CHECK_UPDATE_FAIL_ACTION);
		Resources res = getResources();
		switch (value) {
		case -1:
			intent.putExtra("update_info",
					res.getString(R.string.update_failed_message_title));
			break;
		case -2:
			intent.putExtra("update_info",
					res.getString(R.string.update_empty_message_title));
			break;
		case -3:
			intent.putExtra("update_info",
					res.getString(R.string.update_no_message_title));
			break;
		default:
			intent.putExtra("update_info",
					res.getString(R.string.update_failed_message_title));
			break;
		}
		sendBroadcast(intent);
	}

	/**
	 * Returns the package versionName, falling back to "V1.0.0" if the package lookup fails.
	 */
	public String getVersionCode() {
		String verCode = "V1.0.0";
		try {
			verCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verCode;
	}
}
