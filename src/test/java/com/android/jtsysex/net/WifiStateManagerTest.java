/*
 * Fakes a connectivity manager whose only network is a connected wifi one, then checks the two
 * state checks of WifiStateManager. CheckNetWork and NetworkAction on a connectivity broadcast
 * must each report the expected wifi code. Each test builds its own manager through wifiOnly, so
 * the shadow setup always comes before construction.
 */
package com.android.jtsysex.net;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The network state on a box with wifi only: no ethernet and no mobile interface. */
@RunWith(RobolectricTestRunner.class)
public class WifiStateManagerTest {

	private static WifiStateManager wifiOnly() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// Ethernet and mobile are set to null, so any state the manager reports can only come from
		// the wifi entry.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// The wifi entry is both connected and available (the true argument), like a box on a live
		// network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		return new WifiStateManager(app);
	}

	@Test
	public void checkNetWorkSeesTheWifi() {
		assertEquals(WifiStateManager.NET_WIFI_STATE_FULL, wifiOnly().CheckNetWork());
	}

	@Test
	public void networkActionSeesTheWifi() {
		// the box's wifi has no access point's BSSID, so its level is 0
		assertEquals(WifiStateManager.NET_WIFI_STATE_0,
				wifiOnly().NetworkAction(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
	}
}
