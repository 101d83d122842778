/*
 * Covers the app's start paths on a simulated box: the splash loading the list from the server or
 * reusing the saved one, and the dialogs for no network and a failed download. It also covers
 * starting by intent action with a channel name, the boot broadcast, the two buttons of
 * liveActivity and exiting on a quick second back press. guard produces server failures and blocks
 * System.exit by installing a SecurityManager that refuses connections made from inside one named
 * method and turns exit into an exception. Every test that installs the guard restores the
 * previous manager in a finally block.
 */
package com.privinor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.privinor.bean.Channel;
import com.privinor.host.TvBox;
import com.privinor.livetv2.R;
import com.privinor.util.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The Robolectric application, taken when the test instance is created and used for services,
	 * strings and starting activities.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void splashLoadsTheListFromTheServerAndOpensThePlayer() throws Exception {
		TvBox.boot(WelcomLiveTV.class, new Intent());
		assertTrue(TvBox.screen(), TvBox.runUntil(StartTest::playing, 10000));
		assertEquals(LocalAndroidTVActivity.class, TvBox.front().getClass());
	}

	@Test
	public void splashUsesTheLocalListWhenTheServerVersionIsUnchanged() throws Exception {
		TvBox.boot(WelcomLiveTV.class, new Intent());
		assertTrue(TvBox.runUntil(StartTest::playing, 10000));
		// The list the first load saved, changed so that a read of it shows.
		Path list = new File(TvBox.DATA, "tvlist.so").toPath();
		// Changes one title in the saved list file, so that a later read of the local file shows
		// through ChannelManager.
		String local = new String(Files.readAllBytes(list), StandardCharsets.UTF_8).replace("CCTV-13 新闻", "CCTV-13 本地");
		Files.write(list, local.getBytes(StandardCharsets.UTF_8));

		// The splash again, in the same process: it hands its intent to the player when loaded.
		Activity player = TvBox.front();
		Intent first = player.getIntent();
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application context.
		app.startActivity(new Intent(app, WelcomLiveTV.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		// The player getting a new intent instance marks that the second splash has finished
		// loading and handed over.
		assertTrue(TvBox.runUntil(() -> player.getIntent() != first, 10000));
		// The file is unchanged, so the unchanged server version meant the list was not downloaded
		// again.
		assertEquals(local, new String(Files.readAllBytes(list), StandardCharsets.UTF_8)); // not downloaded again
		// FindChannel finds the edited title, so the manager's list came from the local file.
		assertNotNull(ChannelManager.instance(app).FindChannel("CCTV-13 本地", new Channel.FindData()));
	}

	@Test
	public void noNetworkOrNoServerVersionGivesTheNetworkDialog() throws Exception {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the splash must show the network error dialog.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity splash = TvBox.boot(WelcomLiveTV.class, new Intent());
		assertTrue(TvBox.runUntil(StartTest::dialogShowing, 5000));
		assertEquals(app.getString(R.string.network_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Answering yes finishes the splash.
		TvBox.act("yes");
		assertTrue(splash.isFinishing());

		shadowOf(cm).setActiveNetworkInfo(network);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		// Second case: the network is back, but connections made from getNetVersion are refused,
		// and the same error must appear in a new dialog.
		SecurityManager before = guard("com.privinor.parser.TvListParser.getNetVersion");
		try {
			TvBox.boot(WelcomLiveTV.class, new Intent());
			// Comparing with first makes sure the wait sees the new dialog and not the old one.
			assertTrue(TvBox.runUntil(() -> dialogShowing() && ShadowAlertDialog.getLatestAlertDialog() != first, 5000));
		} finally {
			System.setSecurityManager(before);
		}
		assertEquals(app.getString(R.string.network_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void failedListDownloadGivesTheDialogWhoseRetryLoadsAgain() throws Exception {
		// Connections from loadDataNet are refused only during the first boot; once the manager is
		// restored, the retry can reach the server.
		SecurityManager before = guard("com.privinor.activity.ChannelManager.loadDataNet");
		try {
			TvBox.boot(WelcomLiveTV.class, new Intent());
			assertTrue(TvBox.runUntil(StartTest::dialogShowing, 10000));
		} finally {
			System.setSecurityManager(before);
		}
		assertEquals(app.getString(R.string.load_data_fail_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// On this dialog the no button is the retry, and it must lead on to playback.
		TvBox.act("no"); // retry
		assertTrue(TvBox.screen(), TvBox.runUntil(StartTest::playing, 10000));
		assertEquals(LocalAndroidTVActivity.class, TvBox.front().getClass());
	}

	@Test
	public void startByActionWithAChannelNameOpensThatChannel() throws Exception {
		// The action carries a channel title, and the URI check shows that this channel plays and
		// not the first one.
		TvBox.boot(WelcomLiveTV.class, new Intent("android.intent.action.PrivinorLiveTV2").putExtra("channel", "CCTV-1 高清"));
		assertTrue(TvBox.screen(), TvBox.runUntil(StartTest::playing, 10000));
		assertEquals("http://live.tvmaker.example:10086/stream/cctv1hd", TvBox.player().getVideoURI().toString());
	}

	@Test
	public void bootCompletedStartsTheAppOnlyWithTheBootFlag() throws Exception {
		Activity live = TvBox.boot(liveActivity.class, new Intent());
		// Without the stored boot flag, the boot broadcast leaves liveActivity in front.
		TvBox.act("boot");
		assertEquals(live, TvBox.front());

		// Once orange_tv_is_boot_up is saved as true, the same broadcast starts the app through to
		// playback.
		FileUtil.saveBooleanData(app, "orange_tv_is_boot_up", true);
		TvBox.act("boot");
		assertTrue(TvBox.screen(), TvBox.runUntil(StartTest::playing, 10000));
	}

	@Test
	public void liveActivityButtonsStartTheirActions() throws Exception {
		Activity live = TvBox.boot(liveActivity.class, new Intent());
		live.findViewById(R.id.btn_live).performClick();
		// Each click is checked by the action of the next intent the activity started.
		assertEquals("com.VST.V1.ACTION.startLive", shadowOf(live).getNextStartedActivity().getAction());
		live.findViewById(R.id.btn_back).performClick();
		assertEquals("com.vst.v1.live.ACTION_LIVE_BACK", shadowOf(live).getNextStartedActivity().getAction());
	}

	@Test
	public void secondBackWithinTwoSecondsExits() throws Exception {
		TvBox.boot(WelcomLiveTV.class, new Intent());
		assertTrue(TvBox.runUntil(StartTest::playing, 10000));
		// The update dialog is dismissed first, because it would take the back keys.
		TvBox.runUntil(StartTest::dialogShowing, 5000); // the update offer (the server has a newer version) takes keys first
		TvBox.act("no");
		Activity player = TvBox.front();
		// guard(null) matches no method, so connections stay allowed and only the exit check
		// matters.
		SecurityManager before = guard(null);
		try {
			TvBox.key(KeyEvent.KEYCODE_BACK);
			assertEquals(app.getString(R.string.exit_text), ShadowToast.getTextOfLatestToast());
			long first = SystemClock.uptimeMillis();
			// Lets more than 2100 ms of uptime pass, beyond the two-second window.
			TvBox.runUntil(() -> SystemClock.uptimeMillis() - first > 2100, 10000);
			TvBox.key(KeyEvent.KEYCODE_BACK); // over two seconds later: the note again
			// The press outside the window only shows the note again, and the player stays.
			assertFalse(player.isFinishing());
			try {
				// A third press within two seconds of the second calls System.exit(0), which the
				// guard turns into a SecurityException with the message exit 0.
				TvBox.key(KeyEvent.KEYCODE_BACK);
				fail("no exit");
			} catch (SecurityException e) {
				assertEquals("exit 0", e.getMessage());
			}
			assertTrue(player.isFinishing());
		} finally {
			System.setSecurityManager(before);
		}
	}

	private static boolean playing() {
		return TvBox.front() instanceof LocalAndroidTVActivity && TvBox.player().isPlaying();
	}

	private static boolean dialogShowing() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing();
	}

	/**
	 * Guards the JVM until the caller puts back the manager returned: connections made from inside
	 * the method cut ("class.method") are refused, as if the server did not answer, and System.exit
	 * throws instead of ending the tests.
	 */
	private static SecurityManager guard(String cut) {
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// The empty overrides allow every other permission, including the setSecurityManager
			// call that later restores the old manager.
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkPermission(Permission p, Object context) {
			}

			@Override
			public void checkConnect(String host, int port) {
				// Walks the calling thread's whole stack, so a connection is refused when cut
				// appears anywhere up the stack and not only as the direct caller; with cut null,
				// no frame matches.
				for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
					if ((e.getClassName() + "." + e.getMethodName()).equals(cut)) {
						throw new SecurityException("no server for " + cut);
					}
				}
			}

			@Override
			public void checkExit(int status) {
				// Every exit is refused whatever its status, so the JVM running the tests keeps
				// going.
				throw new SecurityException("exit " + status);
			}
		});
		// The caller must pass this back to System.setSecurityManager; it is null when no manager
		// was installed before.
		return before;
	}
}
