package com.privinor.activity;

import android.content.Intent;

import com.privinor.host.TvBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashLoadsTheListFromTheServerAndOpensThePlayer() throws Exception {
		TvBox.boot(WelcomLiveTV.class, new Intent());
		TvBox.runFor(4000);
		assertEquals(LocalAndroidTVActivity.class, TvBox.front().getClass());
		assertTrue(TvBox.screen(), TvBox.player().isPlaying());
	}
}
