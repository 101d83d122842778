package com.privinor.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.drarilin.android.ForceTV;
import com.privinor.activity.ChannelManager;
import com.privinor.activity.WelcomLiveTV;
import com.privinor.db.LiveDataHelper;
import com.privinor.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The TV box that hosts the app here. Robolectric stands in for Android; this class does what the
 * system would: it launches the activities the app starts, runs its services, delivers its
 * broadcasts, keeps the main looper running while background threads work, plays streams through
 * Robolectric's MediaPlayer and hands remote-control keys to the focused window. The vendor's
 * stand-in server (stubs/server) answers on 127.0.0.1:10086.
 *
 * Started by the README's start command: {@code TvBox [Activity] [file for external storage ...]},
 * then one key a line on standard input (up down left right ok menu back 0-9, wait N, boot, yes, no,
 * installed PKG, removed PKG, shot FILE); the screen is printed after each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvBox {
	public static final String PKG = "com.privinor.livetv2";
	/** The app's own folder, where the code keeps tvlist.so and recom_list.so. */
	public static final File DATA = new File("/data/data/" + PKG);
	private static server.VendorServer vendorServer;
	private static final List<ActivityController<? extends Activity>> running = new ArrayList<>();

	public static void main(String[] args) {
		System.setProperty("box.args", String.join("\n", args));
		Result result = new JUnitCore().run(TvBox.class);
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String[] args = System.getProperty("box.args", "").split("\n");
		String name = args[0].isEmpty() ? "WelcomLiveTV" : args[0];
		List<File> files = new ArrayList<>();
		for (int i = 1; i < args.length; i++) {
			files.add(new File(args[i]));
		}
		boot(Class.forName("com.privinor.activity." + name).asSubclass(Activity.class), new Intent(),
				files.toArray(new File[0]));
		// until the splash has handed over to a playing player, or shows a dialog
		runUntil(() -> front() instanceof WelcomLiveTV ? ShadowAlertDialog.getLatestDialog() != null
				: player() == null || player().isPrepared(), 30000);
		System.out.println(screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().isEmpty()) {
				continue;
			}
			System.out.println("> " + line.trim());
			act(line.trim());
			System.out.println(screen());
		}
	}

	/**
	 * Powers the box on as after an install: the stand-in server, a fresh app folder, mounted external
	 * storage holding the given files, the device's media player; then launches the activity.
	 */
	public static <T extends Activity> T boot(Class<T> activity, Intent intent, File... sdFiles)
			throws Exception {
		serverUp();
		newProcess();
		running.clear();
		DATA.mkdirs();
		for (File f : DATA.listFiles()) {
			f.delete();
		}
		// a box is driven by its remote control, never in touch mode
		ReflectionHelpers.callStaticMethod(ShadowWindowManagerGlobal.class, "setInTouchMode",
				ReflectionHelpers.ClassParameter.from(boolean.class, false));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sd = Environment.getExternalStorageDirectory();
		sd.mkdirs();
		for (File f : sdFiles) {
			Files.copy(f.toPath(), new File(sd, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> answers(ReflectionHelpers.getField(source, "dataSource"))
				? new ShadowMediaPlayer.MediaInfo(3600000, 300) : null);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoWidth", 1280);
			ReflectionHelpers.setField(shadow, "videoHeight", 720);
		});
		return activity.cast(launch(intent.setClass(RuntimeEnvironment.getApplication(), activity)));
	}

	/** The vendor's stand-in server comes up (once). */
	public static void serverUp() throws java.io.IOException {
		if (vendorServer == null) {
			vendorServer = server.VendorServer.start(new File("stubs/data"), 10086);
		}
	}

	/** The vendor's server goes down, until the next serverUp. */
	public static void serverDown() {
		vendorServer.stop();
		vendorServer = null;
	}

	/** A new app process: the app's singletons start empty; its files stay. */
	public static void newProcess() {
		ReflectionHelpers.setStaticField(ChannelManager.class, "INSTANCE", null);
		ReflectionHelpers.setStaticField(ChannelManager.class, "m_online", null);
		ReflectionHelpers.setStaticField(LiveDataHelper.class, "instance", null);
	}

	/** Whether a stream's address answers 200, following redirects as the device's player does. */
	private static boolean answers(String address) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
			c.setConnectTimeout(3000);
			c.setReadTimeout(3000);
			int code = c.getResponseCode();
			c.disconnect();
			return code == 200;
		} catch (Exception e) {
			return false;
		}
	}

	private static Activity launch(Intent intent) {
		for (ActivityController<? extends Activity> c : running) {
			if (c.get().getClass().getName().equals(intent.getComponent().getClassName())) {
				c.newIntent(intent);
				return c.get();
			}
		}
		ActivityController<? extends Activity> c = Robolectric
				.buildActivity(classOf(intent).asSubclass(Activity.class), intent).setup();
		running.add(c);
		return c.get();
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return Object.class;
		}
	}

	/** The activity in front. */
	public static Activity front() {
		return running.isEmpty() ? null : running.get(running.size() - 1).get();
	}

	/** Runs the box for ms of real time: the main looper, with started activities and services. */
	public static void runFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			long t = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			system();
			long slept = 20 - (System.currentTimeMillis() - t);
			if (slept > 0) {
				try {
					Thread.sleep(slept);
				} catch (InterruptedException e) {
					return;
				}
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the box until the condition holds, for ms of real time at most; whether it holds. */
	public static boolean runUntil(java.util.function.BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			runFor(100);
		}
		return condition.getAsBoolean();
	}

	/** What the system does between two turns of the main looper. */
	private static void system() {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			Class<?> c = classOf(i);
			if (Service.class.isAssignableFrom(c)) {
				Robolectric.buildService(c.asSubclass(Service.class), i).create().startCommand(0, 1);
			}
		}
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			if (i.getComponent() != null && Activity.class.isAssignableFrom(classOf(i))) {
				launch(i);
			} else {
				System.out.println("[system] started " + i);
			}
		}
		for (int x = running.size() - 1; x >= 0; x--) {
			if (running.get(x).get().isFinishing()) {
				running.remove(x).pause().stop().destroy();
			}
		}
		// the window manager gives the window focus to the focused window alone
		View focused = focusedWindow();
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (root.getViewRootImpl() != null && root.hasWindowFocus() != (root == focused)) {
				((ShadowViewRootImpl) Shadow.extract(root.getViewRootImpl())).callWindowFocusChanged(root == focused);
			}
		}
	}

	/** One line of input: a key, or what the system does. */
	public static void act(String line) throws Exception {
		String[] w = line.split("\\s+");
		Application app = RuntimeEnvironment.getApplication();
		switch (w[0]) {
		case "wait":
			runFor((long) (Double.parseDouble(w[1]) * 1000));
			return;
		case "boot":
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			break;
		case "yes":
		case "no":
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && d.isShowing()) {
				d.getButton(w[0].equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE)
						.performClick();
			}
			break;
		case "installed":
		case "removed":
			install(w[1], w[0].equals("installed"));
			break;
		case "shot":
			shot(new File(w[1]));
			return;
		default:
			String k = line.toUpperCase();
			k = k.equals("OK") ? "DPAD_CENTER" : k.matches("UP|DOWN|LEFT|RIGHT") ? "DPAD_" + k : k;
			key(KeyEvent.keyCodeFromString("KEYCODE_" + k));
		}
		runFor(1000);
	}

	/** Installs or removes a package with a launcher activity, and says so in the broadcast. */
	private static void install(String pkg, boolean installed) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		if (installed) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			shadowOf(app.getPackageManager()).installPackage(info);
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		} else {
			// the launcher activity goes with its package
			shadowOf(app.getPackageManager()).clearIntentFilterForActivity(main);
			shadowOf(app.getPackageManager()).removeActivity(main);
			shadowOf(app.getPackageManager()).removePackage(pkg);
		}
		app.sendBroadcast(new Intent(installed ? Intent.ACTION_PACKAGE_ADDED : Intent.ACTION_PACKAGE_REMOVED,
				Uri.fromParts("package", pkg, null)));
	}

	/** The focused window: the top shown one that takes focus. */
	private static View focusedWindow() {
		View target = null;
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
			if (root.isShown() && (lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
				target = root;
			}
		}
		return target;
	}

	/** A key down and up, to the focused window. */
	public static void key(int code) {
		View target = focusedWindow();
		if (target != null) {
			boolean handled = target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			// An unhandled arrow moves the focus, as the window's view root does.
			int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
					: code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
					: code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
					: code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
			View focused = target.findFocus();
			View next = handled || direction == 0 || focused == null ? null : focused.focusSearch(direction);
			if (next != null) {
				next.requestFocus(direction);
			}
		}
	}

	/** What the screen shows: each window's texts, the latest toast, and what plays. */
	public static String screen() {
		StringBuilder sb = new StringBuilder();
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (root.isShown()) {
				CharSequence title = ((WindowManager.LayoutParams) root.getLayoutParams()).getTitle();
				sb.append('[').append(title.length() > 0 ? title : root.getClass().getSimpleName()).append(']');
				texts(root, sb);
				sb.append('\n');
			}
		}
		Dialog d = ShadowAlertDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			sb.append("[dialog on screen]\n");
		}
		if (ShadowToast.getLatestToast() != null) {
			sb.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		VideoView v = player();
		if (v != null) {
			sb.append("[player] ").append(v.getVideoURI()).append(" prepared=").append(v.isPrepared())
					.append(" playing=").append(v.isPlaying()).append('\n');
		}
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(" | ").append(((TextView) v).getText().toString().replace('\n', ' '));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** The player's surface in the front activity, if it has one. */
	public static VideoView player() {
		Activity a = front();
		return a == null ? null : find(a.getWindow().getDecorView());
	}

	private static VideoView find(View v) {
		if (v instanceof VideoView) {
			return (VideoView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				VideoView found = find(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void shot(File file) throws Exception {
		View root = front().getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (w.isShown()) {
				// placed on the screen as its window's gravity and offsets say
				WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
				Rect at = new Rect();
				Gravity.apply(lp.gravity, w.getWidth(), w.getHeight(), new Rect(0, 0, b.getWidth(), b.getHeight()),
						lp.x, lp.y, at);
				Canvas c = new Canvas(b);
				c.translate(at.left, at.top);
				w.draw(c);
			}
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[shot] " + file);
	}

	/**
	 * The forcetv native library, as on a box that has it: it loads, and its start runs the engine's
	 * stand-in (stubs/forcetv). Registered in robolectric.properties, which has ForceTV instrumented.
	 */
	@Implements(ForceTV.class)
	public static class TvForceTV {
		@Implementation
		protected static int start(int port, int cacheSize) {
			return forcetv.ForceEngine.start(port, cacheSize);
		}
	}

	/**
	 * The box's framework configuration, as a TV's: a view not yet in a window is out of touch mode
	 * (config_defaultInTouchMode), as the remote-driven box is. Registered in robolectric.properties.
	 */
	@Implements(Resources.class)
	public static class TvResources extends ShadowResources {
		@RealObject
		private Resources real;

		@Implementation
		protected boolean getBoolean(int id) {
			return id != com.android.internal.R.bool.config_defaultInTouchMode
					&& reflector(ResourcesReflector.class, real).getBoolean(id);
		}

		@ForType(Resources.class)
		interface ResourcesReflector {
			@Direct
			boolean getBoolean(int id);
		}
	}
}
