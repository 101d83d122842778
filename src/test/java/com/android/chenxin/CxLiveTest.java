/*
 * Checks three live-TV paths on a simulated box under Robolectric. Typing a channel number on the
 * player plays the address the channel server returns. THttp reports an HTTP error status, and
 * throws IOException when no host answers. cxLive.LoadLivePriv maps a private source to a server
 * stream only when both host and key match. SERVER is the base every expected address is built
 * from, and the tests that talk to the server call TvBox.serverUp first.
 */
package com.android.chenxin;

import android.content.Intent;
import android.view.KeyEvent;

import com.android.jtsysex.net.THttp;
import com.privinor.activity.LocalAndroidTVActivity;
import com.privinor.activity.WelcomLiveTV;
import com.privinor.host.TvBox;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class CxLiveTest {
	/** The channel list's server, as the list's header names it. */
	private static final String SERVER = "http://live.tvmaker.example:10086/";

	@Test
	public void streamhostChannelPlaysTheAddressTheServerGives() throws Exception {
		// The run begins at the splash activity, and the wait below passes only once the player
		// activity is in front with a dialog showing over it.
		TvBox.boot(WelcomLiveTV.class, new Intent());
		// the update offer comes up over the player: put it away first
		assertTrue(TvBox.screen(), TvBox.runUntil(() -> TvBox.front() instanceof LocalAndroidTVActivity
				&& ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 15000));
		// The dialog is declined before any digits are sent, because while it shows it would take
		// the keys instead of the player.
		TvBox.act("no");
		// channel 10, CCTV-5+, has one source: http://live.streamhost.example:10086/cctv5plus
		TvBox.key(KeyEvent.KEYCODE_1);
		TvBox.key(KeyEvent.KEYCODE_0);
		// The two digits form the number 10, and the wait passes only when the video URI equals
		// SERVER + stream/cctv5plus rather than the source written in the list.
		assertTrue(TvBox.screen(), TvBox.runUntil(() -> TvBox.player().isPlaying()
				&& (SERVER + "stream/cctv5plus").equals(String.valueOf(TvBox.player().getVideoURI())), 10000));
	}

	@Test
	public void httpErrorsReachTheCaller() throws Exception {
		TvBox.serverUp();
		THttp http = new THttp(SERVER + "no/such/page");
		// Get only has to return nonzero here; the exact status, 404 for the missing page, is read
		// from getState afterwards.
		assertNotEquals(0, http.Get());
		assertEquals(404, http.getState());

		// nothing listens on port 1: no answer at all
		THttp unreachable = new THttp("http://live.tvmaker.example:1/live/Interface.php",
				RuntimeEnvironment.getApplication(), true);
		try {
			// Post must throw here, since a refused connection has no HTTP status to report.
			unreachable.Post("operater=live64tn&data=%7B%7D");
			fail("no IOException");
		} catch (IOException expected) {
		}
	}

	@Test
	public void privateSourcesOnlyGoToTheServerWhenTheyAreOurs() throws Exception {
		TvBox.serverUp();
		cxLive live = new cxLive(RuntimeEnvironment.getApplication());
		// In this case the part after '_' in the path, hunan, names the stream under SERVER.
		assertEquals(SERVER + "stream/hunan",
				live.LoadLivePriv(SERVER, "http://privlive.example/streamhost.example/live_hunan"));
		// not the private host, or no key after '_': the fallback address
		assertEquals("http://127.0.0.1", live.LoadLivePriv(SERVER, "http://other.streamhost.example/live_hunan"));
		// The private host without a key after '_' also falls back, so both the host and the key
		// are required.
		assertEquals("http://127.0.0.1", live.LoadLivePriv(SERVER, "http://privlive.example/streamhost.example/hunan"));
	}
}
