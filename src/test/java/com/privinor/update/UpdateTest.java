package com.privinor.update;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.privinor.activity.ChannelManager;
import com.privinor.activity.LocalAndroidTVActivity;
import com.privinor.activity.WelcomLiveTV;
import com.privinor.bean.RecomAppInfo;
import com.privinor.host.TvBox;
import com.privinor.livetv2.R;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/** The update APK the stand-in server offers. */
	private static final File APK = new File("target/livetv2-res.apk");
	/**
	 * Fetched directly by the download test; replacing privinor_livetv2 in it gives a file the
	 * server has none of.
	 */
	private static final String APK_URL = "http://update.tvmaker.example:10086/files/privinor_livetv2.apk";

	@Test
	public void offeredUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
		TvBox.boot(WelcomLiveTV.class, new Intent());
		// runUntil returns whether the condition held in time, and the screen dump is the failure
		// message, so a timeout shows what the box was showing.
		assertTrue(TvBox.screen(), TvBox.runUntil(() -> dialogTitled(R.string.update_message_title), 15000));
		assertShowsTheNotes(dialog());
		// act clicks the positive button of the showing dialog and then runs the box for one
		// second, during which the download starts.
		TvBox.act("yes");
		assertTrue(TvBox.screen(), TvBox.runUntil(() -> dialogTitled(R.string.install_message_title), 10000));
		assertShowsTheNotes(dialog());
		// the message box under it tells the download is done
		assertTrue(TvBox.screen(), TvBox.screen().contains(" | " + text(R.string.download_success) + "\n"));
		File saved = new File(Environment.getExternalStorageDirectory(), "privinor/privinor_livetv2.apk");
		// Byte-for-byte equality with the served APK shows the whole file landed under the
		// external storage folder the installer is later pointed at.
		assertArrayEquals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(saved.toPath()));

		// the click, without the box taking the started activity
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling only the looper keeps TvBox.system from draining the started-activity queue,
		// which would leave getNextStartedActivity nothing to return.
		shadowOf(Looper.getMainLooper()).idle();
		Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(saved.getAbsolutePath(), installer.getData().getPath());
	}

	@Test
	public void menuCheckWithoutNewerVersionShowsTheVersion() throws Exception {
		// Set before boot, so the check at startup also finds no newer version.
		String newest = upToDate();
		TvBox.boot(WelcomLiveTV.class, new Intent());
		assertTrue(TvBox.screen(), TvBox.runUntil(() -> TvBox.front() instanceof LocalAndroidTVActivity, 15000));
		checkFromMenu();
		// With a version of 2.0 in update.json, the screen must contain the no-update title
		// followed by " (2.0)".
		String shown = text(R.string.update_no_message_title) + " (" + newest + ")";
		assertTrue(TvBox.screen(), TvBox.runUntil(() -> TvBox.screen().contains(shown), 10000));
		// the check at the start found nothing either, silently
		assertNull(dialog());
	}

	@Test
	public void menuCheckWithTheServerDownOffersRetry() throws Exception {
		upToDate();
		TvBox.boot(WelcomLiveTV.class, new Intent());
		assertTrue(TvBox.screen(), TvBox.runUntil(() -> TvBox.front() instanceof LocalAndroidTVActivity, 15000));
		// the server goes down; the next TvBox.boot starts it again
		TvBox.serverDown();

		// With the server stopped, the menu's check cannot connect and ends in the failure dialog.
		checkFromMenu();
		assertTrue(TvBox.screen(), TvBox.runUntil(() -> dialogTitled(R.string.update_failed_message_title), 10000));
		AlertDialog failed = dialog();
		// The positive button reads check_again, so pressing yes asks the server again.
		assertEquals(text(R.string.check_again), failed.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		TvBox.act("yes");
		// the retry asks again, and fails again
		assertTrue(TvBox.screen(), TvBox.runUntil(() -> dialogTitled(R.string.update_failed_message_title)
				&& dialog() != failed, 10000));
	}

	@Test
	public void downloadKeepsOnlyTheFileWithTheRightMd5() throws Exception {
		// No activity is launched here, so only the server is started; UpdateUtils runs alone.
		TvBox.serverUp();
		byte[] apk = Files.readAllBytes(APK.toPath());
		UpdateUtils utils = new UpdateUtils();
		List<int[]> sizes = new ArrayList<>();
		List<String> heard = new ArrayList<>();
		utils.setDownloadPrecentListener(new DownloadPrecentListener() {
			public void startDownload() {
				heard.add("start");
			}

			public void downloadSuccess() {
				heard.add("success");
			}

			public void setDownloadedSize(int downloaded, int total, float speed) {
				sizes.add(new int[] { downloaded, total });
			}
		});

		// A return of 0 means the file was fetched and its MD5 matched.
		assertEquals(0, utils.startDownload(APK_URL, "privinor", "privinor_livetv2.apk", md5(apk)));
		assertArrayEquals(apk, Files.readAllBytes(new File(utils.getFileSavePath()).toPath()));
		assertEquals("[start, success]", heard.toString());
		// The last report must give the full size as both downloaded and total, and the loop
		// checks every report advances, so no count is repeated.
		int[] last = sizes.get(sizes.size() - 1);
		assertEquals(apk.length, last[0]);
		assertEquals(apk.length, last[1]);
		for (int i = 1; i < sizes.size(); i++) {
			assertTrue(sizes.get(i)[0] > sizes.get(i - 1)[0]);
		}

		// a file that doesn't match: not kept, and not told as a connection failure
		int wrong = utils.startDownload(APK_URL, "privinor", "privinor_livetv2.apk",
				md5("other".getBytes(StandardCharsets.UTF_8)));
		// The sign of the result separates the cases: a positive value for a mismatch, -3 to -1
		// for connection failures.
		assertTrue(String.valueOf(wrong), wrong > 0);
		assertNull(utils.getFileSavePath());
		// a file the server doesn't have: a connection failure
		int missing = utils.startDownload(APK_URL.replace("privinor_livetv2", "none"), "privinor", "none.apk", md5(apk));
		assertTrue(String.valueOf(missing), missing >= -3 && missing <= -1);
	}

	@Test
	public void recommendedAppsShowWhetherTheyAreInstalled() throws Exception {
		TvBox.boot(WelcomLiveTV.class, new Intent());
		// message 48 hands the loaded list to the app-change receiver
		assertTrue(TvBox.screen(), TvBox.runUntil(() -> TvBox.front() instanceof LocalAndroidTVActivity
				&& ReflectionHelpers.getField(ReflectionHelpers.getField(TvBox.front(), "mAppChangeReceiver"),
						"mApps") != null, 15000));
		// This reference is read again after each broadcast, so the entries' installed marks must
		// change in place.
		List<RecomAppInfo> apps = ChannelManager.instance(RuntimeEnvironment.getApplication()).getRecomList();
		assertTrue(apps.size() > 1);
		// Index 1 exists because size greater than 1 was just asserted.
		String pkg = apps.get(1).getPackageName();
		int listed = apps.size();
		assertEquals("", installed(apps));

		// act registers the package with a launcher activity, broadcasts the package-added intent,
		// and runs the box one second for the receiver.
		TvBox.act("installed " + pkg);
		assertEquals(pkg + " ", installed(apps));
		TvBox.act("removed " + pkg);
		// Removal keeps the entry in the list and only clears its mark.
		assertEquals(listed, apps.size());
		assertEquals("", installed(apps));
	}

	/** The packages of the list marked installed. */
	private static String installed(List<RecomAppInfo> apps) {
		// Each marked name is followed by a space, so one installed package gives "pkg " and none
		// gives "".
		StringBuilder sb = new StringBuilder();
		for (RecomAppInfo app : apps) {
			if (app.isInstalled()) {
				sb.append(app.getPackageName()).append(' ');
			}
		}
		return sb.toString();
	}

	/** Opens the play menu and presses OK on its check-update row. */
	private static void checkFromMenu() {
		TvBox.key(KeyEvent.KEYCODE_MENU);
		// Gives the menu window time to show before the windows are searched.
		TvBox.runFor(300);
		View row = null;
		// The row may sit in a separate window, so every shown window is searched; the last match
		// wins.
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (root.isShown() && root.findViewById(R.id.check_update) != null) {
				row = root.findViewById(R.id.check_update);
			}
		}
		assertNotNull(TvBox.screen(), row);
		assertTrue(row.requestFocus());
		// TvBox.key sends OK to the focused window, which now holds the focused row.
		TvBox.key(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	/** The box already runs the newest version the server has; gives that version. */
	private static String upToDate() throws Exception {
		String newest = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/update.json").toPath()),
				StandardCharsets.UTF_8)).getString("version");
		Application app = RuntimeEnvironment.getApplication();
		// Editing the shadow package manager's stored info changes the versionName the app reads
		// for its own package.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = newest;
		return newest;
	}

	private static void assertShowsTheNotes(AlertDialog d) throws Exception {
		JSONArray notes = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/update.json").toPath()),
				StandardCharsets.UTF_8)).getJSONArray("message");
		// Each note line from update.json must appear somewhere in the dialog's message.
		String message = String.valueOf(shadowOf(d).getMessage());
		for (int i = 0; i < notes.length(); i++) {
			assertTrue(message, message.contains(notes.getString(i)));
		}
	}

	private static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only the latest dialog counts, and only while it is showing, so a dismissed one reads as
		// null.
		return d != null && d.isShowing() ? d : null;
	}

	private static boolean dialogTitled(int title) {
		AlertDialog d = dialog();
		return d != null && text(title).equals(String.valueOf(shadowOf(d).getTitle()));
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String md5(byte[] bytes) throws Exception {
		// Signum 1 keeps the digest positive, and %032x pads it to 32 hex digits, so a digest
		// starting with byte 0x0a gives "0a…" rather than losing the zero.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}
}
