package com.privinor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.widget.TextView;

import com.privinor.livetv2.R;
import com.privinor.parser.TvListParser;
import com.privinor.util.FileUtil;
import com.privinor.util.LogUtils;
import com.privinor.util.NetUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * Splash screen that prepares the channel list before opening LocalAndroidTVActivity. onCreate
 * resets saved data on a version change, builds the intent for the next screen, registers a
 * receiver for MainTask's list results, starts the update check and runs LoadDataThread. That
 * thread checks connectivity and the server list version, loads the local list when the server
 * copy is not newer, and otherwise asks MainTask to fetch from the network. Results come back as
 * LoadHandler messages, either from the thread or from the receiver, and drive the status text,
 * the dialogs, or the jump to the next screen.
 */
public class WelcomLiveTV extends Activity {

	private static final String LIVE_TV_ACTION = "android.intent.action.PrivinorLiveTV2";

	public static final int FINISH_LOAD = 1;

	public static final int CHECK_NETWORK = 2;

	public static final int HAS_NEW_XML = 3;

	public static final int LOAD_DATA_FAIL = 4;

	private TextView tvWelcomeText;

	boolean needUpdate = false;

	/**
	 * Set only when the activity is launched with LIVE_TV_ACTION.
	 */
	boolean mIsIntentStart = false;

	private LoadHandler handler;

	public Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.welcome);

		tvWelcomeText = (TextView) findViewById(R.id.welcome_text);

		checkVersion();
		initIntent();
		// The handler must exist before registerLoadReceiver and initTask, because both post to
		// it.
		handler = new LoadHandler();

		registerLoadReceiver();
		TvListParser.getNoteTextFromNet(this);
		startUpdateApk();

		initTask();

	}

	@Override
	protected void onResume() {

		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {

		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void checkVersion() {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			String version = pi.versionName;
			String lastVersion = FileUtil.parseStringData(this, "app_version");

			LogUtils.specialLog("now version is " + version);
			LogUtils.specialLog("last version is " + lastVersion);
			// A first run (no saved version) or any version change wipes all saved data, then
			// stores the new version; wiping first keeps the new version from being cleared.
			if (TextUtils.isEmpty(lastVersion) || !lastVersion.equals(version)) {
				LogUtils.specialLog("This is new version");
				FileUtil.clearSpData(this);
				FileUtil.saveStringData(this, "app_version", version);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterLoadReceiver();
		super.onDestroy();
	}

	/**
	 * Runs on the main thread; a loaded list shows the success text and posts FINISH_LOAD, and a
	 * failure posts LOAD_DATA_FAIL.
	 */
	BroadcastReceiver loadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (MainTask.UPDATE_LIVE_ACTION.equals(action)) {
				tvWelcomeText.setText(getResources().getString(
						R.string.load_list_success));
				handler.sendEmptyMessage(FINISH_LOAD);
			}
			if (MainTask.UPDATE_LIVE_FAIL_ACTION.equals(action)) {
				handler.sendEmptyMessage(LOAD_DATA_FAIL);
			}
		}
	};

	private void registerLoadReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(MainTask.UPDATE_LIVE_ACTION); // 列表load完成
		filter.addAction(MainTask.UPDATE_LIVE_FAIL_ACTION); // 列表load失败
		registerReceiver(loadReceiver, filter);
	}

	private void unregisterLoadReceiver() {
		// Paired with the registration in onCreate; onDestroy is where it is undone.
		unregisterReceiver(loadReceiver);
	}

	private void startUpdateNet() {
		LogUtils.specialLog("Welcome startUpdateNet");
		Intent intent = new Intent(this, MainTask.class);
		intent.putExtra("intent_msg", MainTask.UPDATE_LIVE);
		intent.putExtra("packageName", getPackageName());
		startService(intent);
	}

	private void startUpdateApk() {
		Intent intent = new Intent(this, MainTask.class);
		intent.putExtra("intent_msg", MainTask.UPDATE_APK);
		startService(intent);
	}

	private void initTask() {
		tvWelcomeText.setText(getResources().getString(R.string.loading_note_info));
		LoadDataThread thread = new LoadDataThread(handler);
		thread.start();
	}

	/**
	 * The next-screen intent is always built, but launch extras are copied only for
	 * LIVE_TV_ACTION; otherwise it carries an empty bundle. Missing channelIndex or menuFlag
	 * extras default to 0.
	 */
	private void initIntent() {

		Intent i = getIntent();
		String action = i.getAction();
		intent = new Intent();
		Bundle b = new Bundle();
		if (action != null && action.equals(LIVE_TV_ACTION)) {
			String channel = i.getStringExtra("channel");
			int channelIndex = i.getIntExtra("channelIndex", 0);
			int flag = i.getIntExtra("menuFlag", 0);
			mIsIntentStart = true;
			b.putInt("channelIndex", channelIndex);
			b.putInt("menuFlag", flag);
			b.putString("channel", channel);
			intent.putExtra("livetv", true);
		}

		intent.putExtras(b);
		intent.setClass(getApplicationContext(), LocalAndroidTVActivity.class);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * The only button closes the splash screen.
	 */
	private void showCheckNetDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getString(R.string.network_error));
		builder.setPositiveButton(context.getString(R.string.OK),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showLoadFailDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getString(R.string.load_data_fail_message));
		builder.setPositiveButton(context.getString(R.string.exit),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

		// Retry runs initTask again, which starts a new LoadDataThread and repeats the whole
		// version check.
		builder.setNegativeButton(context.getString(R.string.retry),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						initTask();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	class LoadDataThread extends Thread {

		private Handler handler;

		public LoadDataThread(Handler handler) {
			this.handler = handler;
		}

		/**
		 * Runs off the main thread and reports only by posting to the handler; an empty server
		 * version is treated the same as having no network.
		 */
		public void run() {

			if (NetUtil
					.isConnectingToInternet(getApplicationContext())) {
				LogUtils.specialLog("has net");
				String version = TvListParser
						.getNetVersion("http://live.tvmaker.example:10086/live/Interface.php?xmlVer=");
				LogUtils.specialLog("version : " + version);
				if (TextUtils.isEmpty(version)) {
					handler.sendEmptyMessage(CHECK_NETWORK);
				} else {

					// use the local list unless the server has a newer one
					if (!TvListParser.isXmlNewVer(WelcomLiveTV.this, version)) {
						boolean loadSuccess = ChannelManager.instance(
								WelcomLiveTV.this).loadDataLocal(
								getApplicationContext());
						LogUtils.specialLog("load local : " + loadSuccess);

						if (loadSuccess) {
							handler.sendEmptyMessage(FINISH_LOAD);
						} else {
							// A failed local load falls back to a network fetch, and its outcome
							// arrives later through loadReceiver.
							startUpdateNet();
						}
					} else {
						startUpdateNet();
					}
				}
			} else {
				handler.sendEmptyMessage(CHECK_NETWORK);
			}

		}
	}

	@SuppressLint("HandlerLeak")
	class LoadHandler extends Handler {

		public void handleMessage(final Message msg) {
			// Messages that arrive after finish, such as a late broadcast, are ignored.
			if (!isFinishing()) {
				switch (msg.what) {
				case FINISH_LOAD:
					tvWelcomeText.setText(getResources().getString(
							R.string.loading_note_complete));
					startActivity(intent);
					// Finishing after startActivity takes the splash screen off the back stack, so
					// Back from the next screen does not return here.
					finish();
					break;
				case CHECK_NETWORK:
					tvWelcomeText.setText(getResources().getString(
							R.string.net_connect_failed));
					showCheckNetDialog(WelcomLiveTV.this);
					break;
				case HAS_NEW_XML:
					tvWelcomeText.setText(getResources().getString(
							R.string.has_new_list));
					startUpdateNet();
					break;
				case LOAD_DATA_FAIL:
					tvWelcomeText.setText(getResources().getString(
							R.string.load_list_failed));
					showLoadFailDialog(WelcomLiveTV.this);
					break;
				}
			}
		}
	}

}
