/*
 * Drives the player activity on a simulated 1280x720 box with key presses, and checks what it
 * plays and shows. It covers source choice and retry, channel stepping and number entry, sources
 * served by a local engine, the ratio, favourite and guide menu rows, the channel list focus and
 * group-name spacing. Most tests go through start, which boots the splash, waits until the first
 * channel plays under the update dialog and then dismisses it. The helpers read player state by
 * reflection and from window views, and every wait fails with a dump of the screen when its
 * condition does not hold in time.
 */
package com.privinor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.StateSet;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.privinor.adapter.TypeAdapter;
import com.privinor.bean.Channel;
import com.privinor.bean.ChannelType;
import com.privinor.host.TvBox;
import com.privinor.livetv2.R;
import com.privinor.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The player (LocalAndroidTVActivity) on a 1280x720 box, reached from the splash as the app goes. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * Base address for playing(name); each stream name a test passes is appended to it.
	 */
	private static final String STREAM = "http://live.tvmaker.example:10086/stream/";

	/**
	 * Gives each test its own folder, where a file is created before start hands it to TvBox.boot,
	 * as the DIY list test does.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void playsTheChannelFromItsSourceAndAgainWhenTheStreamEnds() throws Exception {
		// Boots directly instead of calling start, because this test checks the first playback
		// itself; the update dialog is never dismissed, and only player state is read.
		Activity a = TvBox.boot(WelcomLiveTV.class, new Intent());
		// 湖南卫视's first source is the vendor's private address, looked up on the server
		waitFor(() -> playing("hunan") && "湖南卫视".equals(bar(R.id.live_control_main_channelname_txt))
				&& a.getString(R.string.show_channel_source, 1, 2).equals(bar(R.id.source_text)), 30000);

		// The current MediaPlayer is kept so the wait below can tell a new instance from it.
		MediaPlayer ended = mediaPlayer();
		shadowOf(ended).setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
		// Setting the state to completed and firing the completion listener imitates the stream
		// ending; the player must then play the same address on a fresh MediaPlayer.
		shadowOf(ended).invokeCompletionListener();
		waitFor(() -> mediaPlayer() != ended && playing("hunan"), 5000);
	}

	@Test
	public void upDownAndATypedNumberChangeChannel() throws Exception {
		start();
		// Down from the first channel of its group goes back over the start of the group into the
		// group before it.
		TvBox.act("down");
		// back over the group's first channel into the group before
		waitFor(() -> playing("cctv13") && "CCTV-13 新闻".equals(bar(R.id.live_control_main_channelname_txt)), 5000);
		TvBox.act("up");
		waitFor(() -> playing("hunan") && "湖南卫视".equals(bar(R.id.live_control_main_channelname_txt)), 5000);
		// the info bar stays a few seconds once the stream plays, then hides
		TvBox.runFor(2000);
		assertTrue(TvBox.screen(), barShown());
		waitFor(() -> !barShown(), 4000);

		TvBox.act("1");
		TvBox.act("0");
		// The typed digits show in key_num_txt before the switch, so reading it straight after the
		// second key sees 10.
		assertEquals("10", text(R.id.key_num_txt));
		waitFor(() -> playing("cctv5plus") && "CCTV-5+ 高清".equals(bar(R.id.live_control_main_channelname_txt)), 8000);
		// After the switch, the number box must be gone from every window and not just hidden;
		// attached looks it up in all window roots.
		assertFalse("the number box stays in the window\n" + TvBox.screen(), attached(R.id.key_num_txt));
	}

	@Test
	public void leftAndRightChangeSourceAndAFailingSourceMovesToTheNext() throws Exception {
		Activity a = start();
		// Each source change is detected by a new MediaPlayer instance together with the source
		// text, moving from 1 of 2 to 2 of 2 and back.
		MediaPlayer first = mediaPlayer();
		TvBox.act("right");
		waitFor(() -> mediaPlayer() != first && playing("hunan")
				&& a.getString(R.string.show_channel_source, 2, 2).equals(bar(R.id.source_text)), 5000);
		MediaPlayer second = mediaPlayer();
		TvBox.act("left");
		waitFor(() -> mediaPlayer() != second && playing("hunan")
				&& a.getString(R.string.show_channel_source, 1, 2).equals(bar(R.id.source_text)), 5000);

		// CCTV-1 综合 starts at its first source, cctv1_old, which the server no longer has
		TvBox.act("1");
		// Channel 1's first source fails, so the wait passes only once the player has moved on by
		// itself to source 2 of 2 and plays cctv1.
		waitFor(() -> playing("cctv1") && "CCTV-1 综合".equals(bar(R.id.live_control_main_channelname_txt))
				&& a.getString(R.string.show_channel_source, 2, 2).equals(bar(R.id.source_text)), 8000);
	}

	@Test
	public void aForcetvSourcePlaysFromTheEngineOnTheBox() throws Exception {
		start();
		TvBox.act("8");
		// 广东珠江's one source is a forcetv address: the engine serves it on the box's port 9906
		waitFor(() -> playingFrom("http://127.0.0.1:9906/zhujiang.ts")
				&& "广东珠江".equals(bar(R.id.live_control_main_channelname_txt)), 8000);
	}

	@Test
	public void aLetvSourcePlaysItsOwnStreamFromTheEngine() throws Exception {
		// The DIY list is written in GBK and handed to boot as a card file; its single channel
		// sits in the menu after channel 1's group, so down from channel 1 reaches it.
		File diy = tmp.newFile("diy_list.txt");
		Files.write(diy.toPath(), "乐视新闻,letv_p2p://cctv13\n".getBytes(Charset.forName("GBK")));
		start(diy);
		// Channel 1 is played first so that down steps from a known place onto the DIY channel.
		TvBox.act("1");
		waitFor(() -> playing("cctv1"), 8000);
		TvBox.act("down");
		// the DIY list's one channel: its letv stream, through the engine on the box's port 6990
		String address = "http://live.vendor.example:10086/gslb?stream_id=cctv13&tag=live&ext=m3u8&sign=live_tv"
				+ "&platid=10&splatid=1002&termid=3&playid=1&play=0&ostype=android&hwtype=C1S";
		// The expected address is the gslb request, Base64-encoded into the url parameter of the
		// local engine on port 6990, with mediatype m3u8.
		waitFor(() -> playingFrom("http://127.0.0.1:6990/play?enc=base64&url="
				+ Base64.getEncoder().encodeToString(address.getBytes()) + "&mediatype=m3u8"), 8000);
	}

	@Test
	public void theRatioMenuResizesThePicture() throws Exception {
		Activity a = start();
		// Menu, then down, selects the ratio row, and right steps its value; the first step shows
		// 16:9.
		TvBox.act("menu");
		TvBox.act("down");
		TvBox.act("right");
		assertEquals(a.getString(R.string.screen_16x9), text(R.id.player_menu_screen_size));
		assertPicture(1280, 720, 0);
		TvBox.act("right");
		assertEquals(a.getString(R.string.screen_4x3), text(R.id.player_menu_screen_size));
		// At 4:3 and 720 high, the width is 720*4/3 = 960, centred in 1280 with (1280-960)/2 = 160
		// on the left.
		assertPicture(960, 720, 160);
		TvBox.act("left");
		assertEquals(a.getString(R.string.screen_16x9), text(R.id.player_menu_screen_size));
		// Left steps back to 16:9, restoring the full 1280x720 frame at 0.
		assertPicture(1280, 720, 0);
	}

	@Test
	public void theFavouriteToggleFromTheMenu() throws Exception {
		Activity a = start();
		TvBox.act("menu");
		TvBox.act("down");
		TvBox.act("down");
		// The second down reaches the favourite row, and ok adds the playing channel, so the
		// toast, the row text and the favourites list all change together.
		TvBox.act("ok");
		assertEquals(a.getString(R.string.favorite_add_note), ShadowToast.getTextOfLatestToast());
		assertEquals(a.getString(R.string.favorite_delete), text(R.id.player_menu_favorite_text));
		assertEquals("[湖南卫视]", favourites(a).toString());

		// A second ok on the same row removes the channel again, leaving the favourites list
		// empty.
		TvBox.act("ok");
		assertEquals(a.getString(R.string.favorite_delete_note), ShadowToast.getTextOfLatestToast());
		assertEquals(a.getString(R.string.favorite_add), text(R.id.player_menu_favorite_text));
		assertEquals("[]", favourites(a).toString());
	}

	@Test
	public void theEpgLinesShowTheGuideOnlyWithTheSwitchOn() throws Exception {
		List<String[]> guide = new ArrayList<>();
		List<String> starts = new ArrayList<>();
		// Collects the guide rows for cctv13 from the stub file; split with -1 keeps trailing
		// empty fields as entries.
		for (String line : Files.readAllLines(Paths.get("stubs/data/epg.txt"))) {
			if (line.startsWith("cctv13|")) {
				String[] f = line.split("\\|", -1);
				guide.add(f);
				starts.add(f[1]);
			}
		}
		// a programme starting while the test runs would change what is on: keep clear of those minutes
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
		// Waits for up to 100 seconds while the current minute, or the one 40 seconds ahead, is a
		// programme start, because the expected lines are worked out once before the check.
		for (int n = 0; n < 100 && (starts.contains(hm.format(new Date()))
				|| starts.contains(hm.format(new Date(System.currentTimeMillis() + 40000)))); n++) {
			Thread.sleep(1000);
		}
		Activity a = start();
		// on now: the programme that started last before this minute; then the next one
		String now = hm.format(new Date());
		int on = 0;
		// Start times compare as HH:mm strings, so compareTo follows clock order. With starts
		// 08:00, 09:00 and 10:00 and now at 09:30, on stops at index 1 and the next line is 10:00.
		// A start equal to now is not chosen, because the comparison is strict.
		while (on + 1 < guide.size() && guide.get(on + 1)[1].compareTo(now) < 0) {
			on++;
		}
		String[] p = guide.get(on);
		String line1 = a.getString(R.string.epg_programe_info, p[1], p[2], p[3]);
		String[] q = on + 1 < guide.size() ? guide.get(on + 1) : null;
		// With no programme after the current one, the second line is expected to be empty.
		String line2 = q == null ? "" : a.getString(R.string.epg_programe_info, q[1], q[2], q[3]);

		TvBox.act("down");
		waitFor(() -> "CCTV-13 新闻".equals(bar(R.id.live_control_main_channelname_txt))
				&& line1.equals(bar(R.id.live_control_main_channelepg1_txt))
				&& line2.equals(bar(R.id.live_control_main_channelepg2_txt)), 5000);

		TvBox.act("menu");
		// Four downs from the top reach the guide switch row, and right turns it to closed.
		for (int row = 0; row < 4; row++) {
			TvBox.act("down");
		}
		TvBox.act("right");
		assertEquals(a.getString(R.string.function_up_close), text(R.id.player_menu_epg_show_num));
		TvBox.act("back");
		TvBox.act("up");
		waitFor(() -> playing("hunan") && "湖南卫视".equals(bar(R.id.live_control_main_channelname_txt)), 5000);
		// Gives the bar time in which guide lines could load, before checking that they stay empty
		// with the switch closed.
		TvBox.runFor(1500);
		assertEquals("", bar(R.id.live_control_main_channelepg1_txt));
		assertEquals("", bar(R.id.live_control_main_channelepg2_txt));
	}

	@Test
	public void theEpgLinesShowTheFirstAndTheLastProgrammeOfTheDay() throws Exception {
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
		// Avoids running at 00:00, 00:01 or 23:59, the start times the local server returns, so
		// which programme is current stays fixed during the test.
		for (int n = 0; n < 100 && Arrays.asList("00:00", "00:01", "23:59").contains(hm.format(new Date())); n++) {
			Thread.sleep(1000);
		}
		// Port 0 lets the system choose a free port, which is read back through getAddress to
		// build the URLs.
		HttpServer guides = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		guides.createContext("/", ex -> {
			// /A,B: programmes starting at 00:00 and at 00:01 or 23:59
			byte[] json = ("{\"epgs\":[{\"time\":\"00:00\",\"show\":\"A\"},{\"time\":\""
					+ ("/first".equals(ex.getRequestURI().getPath()) ? "23:59" : "00:01") + "\",\"show\":\"B\"}]}")
					.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, json.length);
			ex.getResponseBody().write(json);
			ex.close();
		});
		guides.start();
		try {
			Context a = RuntimeEnvironment.getApplication();
			TextView now = new TextView(a), next = new TextView(a);
			String url = "http://127.0.0.1:" + guides.getAddress().getPort();
			new EpgLoader(a).loadEpg(url + "/first", now, next);
			waitFor(() -> a.getString(R.string.epg_programe_info, "00:00", "A", "").equals(now.getText().toString())
					&& a.getString(R.string.epg_programe_info, "23:59", "B", "").equals(next.getText().toString()), 5000);
			// On /last, B at 00:01 has already started at any allowed minute, so B is current,
			// nothing follows, and the next view must end up empty.
			new EpgLoader(a).loadEpg(url + "/last", now, next);
			waitFor(() -> a.getString(R.string.epg_programe_info, "00:01", "B", "").equals(now.getText().toString()), 5000);
			assertEquals("", next.getText().toString());
		} finally {
			// Stopped in finally so the server ends even when a wait fails.
			guides.stop(0);
		}
	}

	@Test
	public void okOpensTheListOnThePlayingGroupAndLeftFocusesThatGroup() throws Exception {
		start();
		TvBox.act("ok");
		TvBox.act("left");
		// Reads the popup's group ListView by field name through reflection; these names must
		// match the activity's own fields.
		ListView groups = ReflectionHelpers.getField(ReflectionHelpers.getField(TvBox.front(), "channelListPop"),
				"mTypeListview");
		assertEquals("卫视频道", ((ChannelType) groups.getSelectedItem()).title);
		// its selector marks the row: the list has the focus in the focused window
		assertTrue(StateSet.stateSetMatches(new int[] { android.R.attr.state_window_focused,
				android.R.attr.state_focused }, groups.getSelector().getState()));
	}

	@Test
	public void aShortGroupNameIsSpacedOutWhole() {
		TypeAdapter groups = new TypeAdapter(RuntimeEnvironment.getApplication());
		ChannelType news = new ChannelType();
		news.title = "新闻台";
		groups.setList(new ArrayList<>(Arrays.asList(news)));
		TextView name = groups.getView(0, null, null).findViewById(R.id.channelTypeName);
		// Three characters come back with two spaces between each pair.
		assertEquals("新  闻  台", name.getText().toString());
	}

	/** Powers the box on until the player plays its first channel, and declines the update offer. */
	private static Activity start(File... sdFiles) throws Exception {
		// sdFiles are passed on to boot; the DIY test hands over its list this way.
		TvBox.boot(WelcomLiveTV.class, new Intent(), sdFiles);
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Both the update dialog and playback of hunan must hold at once, whichever of them
			// comes first.
			return d != null && d.isShowing() && playing("hunan");
		}, 30000);
		TvBox.act("no");
		// Dismissing the dialog must leave the player activity in front.
		assertEquals(LocalAndroidTVActivity.class, TvBox.front().getClass());
		return TvBox.front();
	}

	private static void waitFor(BooleanSupplier condition, long ms) {
		if (!TvBox.runUntil(condition, ms)) {
			// The failure message carries TvBox.screen(), so a timeout shows what was on screen.
			fail("not within " + ms + " ms:\n" + TvBox.screen());
		}
	}

	/** Whether the player plays the stand-in server's stream of that name. */
	private static boolean playing(String stream) {
		return playingFrom(STREAM + stream);
	}

	/** Whether the player plays that address. */
	private static boolean playingFrom(String address) {
		VideoView v = TvBox.player();
		// String.valueOf turns a missing URI into the text null, which matches no address instead
		// of throwing.
		return v != null && v.isPlaying() && address.equals(String.valueOf(v.getVideoURI()));
	}

	private static MediaPlayer mediaPlayer() {
		return ReflectionHelpers.getField(TvBox.player(), "mPlayer");
	}

	/** What the player's info bar shows, or showed last before it hid, in that view. */
	private static String bar(int id) {
		View bar = ReflectionHelpers.getField(TvBox.front(), "liveTVControl");
		// The view is read even while the bar is hidden, so its last values stay readable.
		return ((TextView) bar.findViewById(id)).getText().toString();
	}

	private static boolean barShown() {
		return ((View) ReflectionHelpers.getField(TvBox.front(), "liveTVControl")).isShown();
	}

	/** The text a window on screen shows in that view, or null when none shows it. */
	private static String text(int id) {
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			View v = root.findViewById(id);
			// Only shown TextViews count, so a view that is present but hidden in a window is
			// skipped.
			if (v instanceof TextView && v.isShown()) {
				return ((TextView) v).getText().toString();
			}
		}
		return null;
	}

	private static boolean attached(int id) {
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			// A view counts here whatever its visibility, which is how this differs from text.
			if (root.findViewById(id) != null) {
				return true;
			}
		}
		return false;
	}

	private static void assertPicture(int width, int height, int left) {
		VideoView v = TvBox.player();
		// Width, height and left are compared as one string, so a failure shows all three.
		assertEquals(width + "x" + height + " at " + left, v.getWidth() + "x" + v.getHeight() + " at " + v.getLeft());
	}

	private static List<String> favourites(Activity a) {
		List<String> titles = new ArrayList<>();
		List<Channel> group = ChannelManager.instance(a).getListByIndex(ChannelManager.FAV_MENU_INDEX);
		// A null favourites group counts as no favourites.
		for (Channel c : group == null ? new ArrayList<Channel>() : group) {
			titles.add(c.getTitle());
		}
		return titles;
	}
}
