package com.privinor.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.privinor.bean.Channel;
import com.privinor.bean.ChannelType;
import com.privinor.bean.LastChannel;
import com.privinor.host.TvBox;
import com.privinor.parser.TvListParser;
import com.privinor.util.HttpUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The channel list from the server, matched into menus by ChannelManager. */
@RunWith(RobolectricTestRunner.class)
public class ChannelManagerTest {
	private static final String SERVER = "http://live.tvmaker.example:10086/";

	private Application app;

	/** Powers the box on (server, fresh app folder, empty ChannelManager) on a screen that loads nothing. */
	private ChannelManager boot() throws Exception {
		TvBox.boot(liveActivity.class, new Intent());
		app = RuntimeEnvironment.getApplication();
		return ChannelManager.instance(app);
	}

	/** A new app process: the singletons start empty, the app's folder stays. */
	private ChannelManager restart() {
		TvBox.newProcess();
		return ChannelManager.instance(app);
	}

	/** The viewer's own channel list on the USB stick / SD card. */
	private static void writeDiyList(byte[] content) throws Exception {
		Files.write(new File(Environment.getExternalStorageDirectory(), "diy_list.txt").toPath(), content);
	}

	private static List<String> titles(List<Channel> channels) {
		List<String> titles = new ArrayList<>();
		for (Channel c : channels) {
			titles.add(c.getTitle());
		}
		return titles;
	}

	private static String title(Channel c) {
		return c == null ? null : c.getTitle();
	}

	/** Runs a call that hands work to a new thread (the app's "Thread-N"), and waits for it to end. */
	private static void andWait(Runnable call) throws InterruptedException {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		call.run();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().startsWith("Thread-")) {
				t.join(5000);
			}
		}
	}

	@Test
	public void netListFillsTheMenusAndARestartKeepsFavouritesAndHistory() throws Exception {
		ChannelManager cm = boot();
		assertTrue(cm.loadDataNet(app));
		assertEquals(SERVER, cm.getServer());
		List<Integer> ids = new ArrayList<>();
		for (ChannelType t : cm.getTypes()) {
			ids.add(t.id);
		}
		assertEquals(Arrays.asList(1987, 1, 2, 3, 4, 3200, 3300), ids);
		assertEquals("我的收藏", cm.getMenuTitle(0));
		assertEquals("卫视频道", cm.getMenuTitle(2));
		assertEquals(Arrays.asList("湖南卫视", "浙江卫视", "北京卫视"), titles(cm.getListByIndex(2)));
		assertTrue(cm.isFavEmpty());

		// the viewer marks 湖南卫视 and watches CCTV-1 on its second source
		Channel hunan = cm.getChannel(2, 0);
		andWait(() -> cm.changeFavorite(app, hunan));
		assertEquals(Arrays.asList("湖南卫视"), titles(cm.getListByIndex(0)));
		andWait(() -> cm.changeLastChannel(1, 0, SERVER + "stream/cctv1"));

		ChannelManager again = restart();
		assertTrue(again.loadDataLocal(app));
		assertEquals(Arrays.asList("湖南卫视"), titles(again.getListByIndex(0)));
		// the favourites stay the one first menu: the last group steps round to them
		assertEquals(0, again.stepChannelList(6, ChannelManager.STEP_ADD));
		assertTrue(again.getChannel(2, 0).isFav());
		assertEquals(again.compress(2, 0), again.chooseChannel(hunan));
		assertEquals(1, again.getChannel(1, 0).getDefaultTn());
		assertEquals(0, again.getChannel(1, 1).getDefaultTn());
		LastChannel last = again.loadLastChannel(app);
		assertEquals(1, last.getType());
		assertEquals(0, last.getIndex());
	}

	@Test
	public void aReloadFindsThePlayingChannelInTheNewList() throws Exception {
		ChannelManager cm = boot();
		cm.loadDataNet(app);
		Channel playing = cm.getChannel(2, 1);

		// the list is loaded again while the player runs (MainTask, then LIVE_UPDATE_ACTION)
		cm.loadDataNet(app);
		assertEquals(Arrays.asList("湖南卫视", "浙江卫视", "北京卫视"), titles(cm.getListByIndex(2)));
		assertNotSame(playing, cm.getChannel(2, 1));
		assertEquals(cm.compress(2, 1), cm.chooseChannel(playing));
		assertEquals(cm.compress(2, 1), cm.chooseChannelIgnoreType(playing));

		Channel gone = new Channel();
		gone.setTitle("停播频道");
		gone.setTypes(new String[] { "2" });
		assertEquals(cm.compress(0, 0), cm.chooseChannel(gone));
	}

	@Test
	public void diyListLinesBecomeTheDiyMenu() throws Exception {
		ChannelManager cm = boot();
		byte[] text = ("本地台,http://diy.example/a\n" + "体育|http://diy.example/b\n" + "电影，http://diy.example/c\n"
				+ "no separator\n" + "a,b,c\n" + "x\n" + "\n" + "本地台,http://diy.example/again\n")
				.getBytes(StandardCharsets.UTF_8);
		byte[] withBom = new byte[text.length + 3];
		withBom[0] = (byte) 0xEF;
		withBom[1] = (byte) 0xBB;
		withBom[2] = (byte) 0xBF;
		System.arraycopy(text, 0, withBom, 3, text.length);
		writeDiyList(withBom);
		cm.loadDataNet(app);
		List<Channel> list = cm.getListByMenuID(3200);
		assertEquals(Arrays.asList("本地台", "体育", "电影"), titles(list));
		assertEquals(Arrays.asList("D-1", "D-2", "D-3"),
				Arrays.asList(list.get(0).getNum(), list.get(1).getNum(), list.get(2).getNum()));
		assertEquals("http://diy.example/a", list.get(0).getSource(0));
		assertEquals("http://diy.example/c", list.get(2).getSource(0));
		assertEquals("自定义列表", cm.getMenuTitle(5));
		assertEquals(0, cm.stepChannelList(6, ChannelManager.STEP_ADD));

		// without a BOM the file is read as GBK
		writeDiyList("广东台,http://diy.example/gd\n".getBytes(Charset.forName("GBK")));
		assertEquals(Arrays.asList("广东台"), titles(TvListParser.readDiyList()));

		// a list saved on Windows ends its lines with CR LF
		writeDiyList("广东台,http://diy.example/gd\r\n".getBytes(Charset.forName("GBK")));
		assertEquals("http://diy.example/gd", TvListParser.readDiyList().get(0).getSource(0));
	}

	@Test
	public void chooseChannelByNumFindsTheNumberOrFallsBackToTheFirstList() throws Exception {
		ChannelManager cm = boot();
		cm.loadDataNet(app);
		assertEquals(cm.compress(2, 1), cm.chooseChannelByNum(5));
		assertEquals(cm.compress(4, 1), cm.chooseChannelByNum(10));
		assertEquals(cm.compress(1, 0), cm.chooseChannelByNum(99));
	}

	@Test
	public void stepChannelWrapsAroundAllMenus() throws Exception {
		ChannelManager cm = boot();
		writeDiyList("本地台,http://diy.example/a\n".getBytes(Charset.forName("GBK")));
		cm.loadDataNet(app);
		assertEquals(cm.compress(1, 1), cm.stepChannel(1, 0, ChannelManager.STEP_ADD));
		assertEquals(cm.compress(2, 0), cm.stepChannel(1, 2, ChannelManager.STEP_ADD));
		assertEquals(cm.compress(1, 2), cm.stepChannel(2, 0, ChannelManager.STEP_LESSEN));
		// no favourites: the DIY list is the last menu, and its ends meet the first channel
		assertEquals("本地台", title(cm.getChannel(1, 0, false)));
		assertEquals("CCTV-1 综合", title(cm.getChannel(5, 0, true)));
		assertEquals("本地台", title(cm.getChannel(4, 1, true)));

		// with a favourite the ends meet in the favourites list
		andWait(() -> cm.changeFavorite(app, cm.getChannel(3, 0)));
		assertEquals(cm.compress(0, 0), cm.stepChannel(5, 0, ChannelManager.STEP_ADD));
		assertEquals(cm.compress(5, 0), cm.stepChannel(0, 0, ChannelManager.STEP_LESSEN));
	}

	@Test
	public void stepChannelSkipsTheFavouritesListOnceItIsEmptiedAgain() throws Exception {
		ChannelManager cm = boot();
		cm.loadDataNet(app);
		Channel letv = cm.getChannel(3, 0);
		andWait(() -> cm.changeFavorite(app, letv));
		andWait(() -> cm.changeFavorite(app, letv));
		assertTrue(cm.isFavEmpty());
		assertEquals(cm.compress(0, 0), cm.chooseChannel(0, 0));
		assertEquals("CCTV-5+ 高清", title(cm.getChannel(1, 0, false)));
		assertEquals("CCTV-1 综合", title(cm.getChannel(4, 1, true)));
	}

	@Test
	public void getSourceSignsTheTaobaoLookUpSoTheServerAnswers() throws Exception {
		ChannelManager cm = boot();
		cm.loadDataNet(app);
		Channel zhejiang = cm.getChannel(2, 1);
		String url = cm.getSource(app, zhejiang, 0);
		assertTrue(url, url.startsWith(SERVER + "live/taobao.php?tm="));
		// the signed look-up leads to the channel's stream
		assertEquals(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/data/streams/zhejiang")),
				"UTF-8"), HttpUtil.getString(url, 5000));
		assertEquals(SERVER + "stream/cctv13", cm.getSource(app, cm.getChannel(1, 2), 0));
	}
}
