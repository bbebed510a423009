/*
 * JUnit rule that drives the app under Robolectric against a local UpdateServer. before() starts
 * the server, fills version with defaults, fakes mounted storage, free blocks and free memory, and
 * points config/urlxml.txt at the server's version.xml. Tests change version and the server
 * folder, call launch, then waitFor or waitForText while the main looper runs one task at a time,
 * and every distinct screen text is added to screens. after() stops the server, clears the statics
 * and deletes the server folder.
 */
package com.alterio.lovedance;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.autoupdate.ResourceLoader;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import updateserver.UpdateServer;

/**
 * A device with mounted storage and room on it, the stand-in server serving a folder (with a
 * version XML built from {@link #version}) and config/urlxml.txt pointing at it; launches
 * LoveDanceActivity and runs its main looper, keeping each screen it shows.
 */
public class AppRun extends ExternalResource {
	/**
	 * The folder the UpdateServer serves; serve, serveZip and writeVersion write into it.
	 */
	public File serverDir;
	public String url;
	public File resDir;
	/**
	 * A sorted map, so writeVersion writes tags in key order; tests change entries before launch.
	 */
	public final Map<String, String> version = new TreeMap<String, String>();
	/**
	 * Each distinct screen text in order, with back-to-back repeats dropped by record.
	 */
	public final List<String> screens = new ArrayList<String>();
	public LoveDanceActivity activity;
	/** Set once the app has tried to end the process (see {@link #guardExit}). */
	public boolean exited;
	/** Runs once the activity is created, before its main looper runs. */
	public Runnable afterCreate = () -> {
	};
	private UpdateServer server;
	/**
	 * When true, each newly recorded screen is also printed.
	 */
	private final boolean print;

	public AppRun(boolean print) {
		this.print = print;
	}

	@Override
	protected void before() throws IOException {
		serverDir = Files.createTempDirectory("server").toFile();
		server = new UpdateServer(serverDir, 0);
		url = "http://127.0.0.1:" + server.getPort() + "/";
		// Flat key and value pairs, copied into version two at a time; the address values point at
		// this server.
		String[] defaults = { "allresver", "1", "resver", "3", "apkver", "2009", "iver", "1", "ismaintain", "0",
				"strmaintain", "服务器维护中", "isopen", "1", "stropen", "服务器未开放", "section", "1",
				"sectionname1", "一区", "sectionip1", "127.0.0.1", "dirbase", "/alterio/lovedance/",
				"resurl", url + "res/", "apkurl", url + "lovedance.apk", "extresurl", url + "ext/",
				"feedbackurl", url + "fb/", "loginurl", url + "login.html", "billurl", url + "bill.html",
				"uploadip", "127.0.0.1", "uploadport", "7751", "downloadip", "127.0.0.1", "downloadport", "7752" };
		for (int i = 0; i < defaults.length; i += 2) {
			version.put(defaults[i], defaults[i + 1]);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The data directory gets 1 << 20 blocks, all free and available.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
		Context app = RuntimeEnvironment.getApplication();
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// Reports 1 << 30 bytes of available memory through the ActivityManager shadow.
		memory.availMem = 1L << 30;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		// Resource folder under the app's external files directory; write, read and install work
		// relative to it.
		resDir = new File(app.getExternalFilesDir(null), "alterio/lovedance");
		// The app reads this file for the version XML address, so every launch fetches version.xml
		// from this server.
		write("config/urlxml.txt", url + "version.xml");
	}

	/** Writes a file of the resource folder on the device. */
	public File write(String path, String text) throws IOException {
		File file = new File(resDir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(resDir, path).toPath()), StandardCharsets.UTF_8);
	}

	/** Resources already installed at this version, so that no first-run unpacking happens. */
	public void install(int resVersion) throws IOException {
		write("config/version8.txt", Integer.toString(resVersion));
		write("config/isFirst1413361764473.txt", "true");
		write("config/clean.txt", "true");
	}

	/** Puts a zip holding config/version.txt (and padding) on the server; returns its MD5. */
	public String serveZip(String path, int resVersion, int padding) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// Entries are a directory entry, config/version.txt holding the version number, and
		// padding written at level 0. With padding 100000, the zip comes out at just over 100000
		// bytes.
		zip.putNextEntry(new ZipEntry("config/"));
		zip.putNextEntry(new ZipEntry("config/version.txt"));
		zip.write(Integer.toString(resVersion).getBytes());
		zip.putNextEntry(new ZipEntry("data/pad" + resVersion + ".bin"));
		zip.setLevel(0);
		zip.write(new byte[padding]);
		zip.close();
		return serve(path, bytes.toByteArray());
	}

	public String serve(String path, byte[] data) throws Exception {
		// Returns the MD5 of exactly the bytes served, as lowercase hex like MD5Util's, so a test
		// can put it into version.
		File file = new File(serverDir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return md5(data);
	}

	public static String md5(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** Writes the version XML, from {@link #version}, to this file of the server's folder. */
	public void writeVersion(String name) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<version>\n");
		for (Map.Entry<String, String> e : version.entrySet()) {
			// Only & is escaped, so values must not hold < or >. Keys become tag names as they
			// are, so resver 3 gives <resver>3</resver>.
			xml.append("  <").append(e.getKey()).append('>').append(e.getValue().replace("&", "&amp;"))
					.append("</").append(e.getKey()).append(">\n");
		}
		Files.write(new File(serverDir, name).toPath(), xml.append("</version>\n").toString().getBytes("UTF-8"));
	}

	/** Starts the app afresh, as a new process would: the version XML is written first. */
	public LoveDanceActivity launch() throws Exception {
		return launch(LoveDanceActivity.class);
	}

	public LoveDanceActivity launch(Class<? extends LoveDanceActivity> activityClass) throws Exception {
		writeVersion("version.xml");
		// Dialogs still showing from an earlier launch are dismissed so they do not count as this
		// run's screens.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			dialog.dismiss();
		}
		resetStatics();
		// Dialogs known before creation, so that only new ones are picked up below.
		List<Dialog> before = new ArrayList<Dialog>(ShadowDialog.getShownDialogs());
		ActivityController<? extends LoveDanceActivity> controller = Robolectric.buildActivity(activityClass).create();
		// Runs after onCreate and before start and resume, which is the point to change state the
		// app has just set up.
		afterCreate.run();
		activity = controller.start().postCreate(null).resume().visible().get();
		// dialogs that came and went while the activity was set up
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// A dialog that has already closed does not appear in screen(), so its text is
			// recorded here directly.
			if (!before.contains(dialog) && !dialog.isShowing()) {
				StringBuilder sb = new StringBuilder();
				texts(dialog.getWindow().getDecorView(), sb);
				record(sb.toString());
			}
		}
		return activity;
	}

	public boolean gameShown() {
		// True once the content view's first child is a UnityPlayer, which only StartGame puts
		// there.
		return activity.findViewById(android.R.id.content) != null
				&& ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0
				&& ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer;
	}

	/** Runs the main looper, task by task, until the condition holds (20 s at most). */
	public void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Records the starting screen so any state reached before the loop is kept.
		snapshot();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out at screen " + screen());
			}
			// An idle looper means the work is on background threads, such as a download or an
			// unzip, so the loop sleeps briefly and polls again.
			if (looper.isIdle()) {
				Thread.sleep(5);
			} else {
				try {
					looper.runOneTask();
				} catch (SecurityException e) {
					exited = true;
				}
				// Any task may change the screen, so the screen is snapshotted after each one.
				snapshot();
			}
		}
	}

	public void waitForText(final String text) throws InterruptedException {
		waitFor(() -> screen().contains(text));
	}

	public String string(String name) {
		// Looks up a string resource by name, as ResourceUtil does, to compare with the shown
		// text.
		return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
	}

	/** The texts (and progress) of the shown dialogs and of the activity's views. */
	public String screen() {
		// Each visible text is wrapped in brackets and each determinate bar appears as its
		// percent, such as [tip][42%][1.5MB/3MB]. Showing dialogs come first, then the activity.
		StringBuilder sb = new StringBuilder();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				texts(dialog.getWindow().getDecorView(), sb);
			}
		}
		if (activity != null) {
			texts(activity.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	/** Clicks the shown button with this text. */
	public void click(String text) {
		// Searches only showing dialogs, in the order they were shown, and clicks the first
		// visible Button whose text equals the argument exactly.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			View button = dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
			if (button != null) {
				button.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + text + " at screen " + screen());
	}

	private static View find(View view, String text) {
		if (view instanceof Button && view.isShown() && text.contentEquals(((Button) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void texts(View view, StringBuilder sb) {
		// A hidden view hides its whole subtree, so its children are skipped as well.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append('[').append(((TextView) view).getText()).append(']');
		} else if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
			sb.append('[').append(((ProgressBar) view).getProgress()).append("%]");
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), sb);
		}
	}

	private void snapshot() {
		record(screen());
	}

	private void record(String screen) {
		// Empty screens and a screen equal to the last one are not added, so screens lists only
		// changes: A, A, B, A gives A, B, A.
		if (screen.length() > 0 && (screens.isEmpty() || !screens.get(screens.size() - 1).equals(screen))) {
			screens.add(screen);
			if (print) {
				System.out.println("screen: " + screen);
			}
		}
	}

	/** A new process starts with none of the last run's update screen, loader and flags. */
	private static void resetStatics() throws Exception {
		// Clears ResourceLoader's private static instance field, cancelling its timer first so
		// that timer schedules no more work from the last run.
		Field instance = ResourceLoader.class.getDeclaredField("instance");
		instance.setAccessible(true);
		ResourceLoader loader = (ResourceLoader) instance.get(null);
		if (loader != null) {
			Field timer = ResourceLoader.class.getDeclaredField("timer");
			timer.setAccessible(true);
			if (timer.get(loader) != null) {
				((Timer) timer.get(loader)).cancel();
			}
			instance.set(null, null);
		}
		// Resets these private static AutoUpdate fields: booleans to false, everything else to
		// null.
		for (String name : new String[] { "dialog", "needInstallApk", "extpackageDownloading" }) {
			Field field = AutoUpdate.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, field.getType() == boolean.class ? (Object) false : null);
		}
	}

	/** System.exit throws instead of ending the test's JVM. */
	public void guardExit() {
		// checkPermission allows everything, so only checkExit changes behavior, and waitFor
		// catches the SecurityException it throws.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
	}

	@Override
	protected void after() {
		// Removes any exit guard that guardExit set.
		System.setSecurityManager(null);
		server.stop();
		try {
			resetStatics();
			// Deletes the deepest paths first, since reverse order puts children before their
			// parents.
			Files.walk(serverDir.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
