/*
 * Drives the AndroidGame activity under Robolectric and checks, mostly through log messages, what
 * it hands to the engine class a_2 and to the ad and analytics classes, each of which logs its
 * calls here. Each test starts the activity through launch, which sets the active network first,
 * because the ad classes check connectivity when they cache or load. A test can change the network
 * afterwards to steer the game down a different ad fallback chain. Work the activity posts to the
 * main looper runs only when a test calls idle: idle(0) flushes posted commands, and idle(2500)
 * also lets the delayed first AdMob load run. AndroidGame's static fields and Chartboost's static
 * sets can outlive one test, so reset clears them before each.
 */
package com.lorrovik.efferso;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.chartboost.sdk.Chartboost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AndroidGameTest {

	/**
	 * Drives the activity's lifecycle (pause, resume, configuration changes, destroy); set by
	 * launch.
	 */
	private ActivityController<AndroidGame> controller;
	/**
	 * The activity instance that the controller's setup created, read by the instance-level
	 * assertions.
	 */
	private AndroidGame game;

	/**
	 * Runs before every test, because the flags and the cached or on-screen Chartboost ads are
	 * static and would otherwise leak from one test into the next.
	 */
	@Before
	public void reset() {
		AndroidGame.interstitial = null;
		AndroidGame.adRequested = AndroidGame.exitRequested = AndroidGame.interstitialRequested = false;
		// Empties the Chartboost stand-in: what is on screen, then what is cached
		Chartboost.onBackPressed();
		Chartboost.showInterstitial("Default");
		Chartboost.showMoreApps("Default");
		// Both shows write the single on-screen slot, so one back clears whichever came last; with
		// nothing cached, neither show does anything and this returns false.
		Chartboost.onBackPressed();
	}

	/** Launches from the manifest's launcher intent, with the given network (null for none). */
	private void launch(NetworkInfo.State state) {
		// Set before setup, because launch already caches ads: with CONNECTED, Chartboost holds
		// both an interstitial and more-apps right after launch.
		network(state);
		Context context = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// Resolving through the package manager proves the manifest declares AndroidGame as the
		// launcher; without that entry, info is null and the next line throws.
		ResolveInfo info = context.getPackageManager().resolveActivity(main, 0);
		// setup() runs create, start, postCreate, resume and visible, so every test begins on a
		// resumed, focused activity.
		controller = Robolectric.buildActivity(AndroidGame.class,
				main.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup();
		game = controller.get();
	}

	private static void network(NetworkInfo.State state) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// null removes the active network altogether. Otherwise a Wi-Fi NetworkInfo is made whose
		// detailed state has the same name, so CONNECTING yields a network that exists but reports
		// isConnected() false.
		shadowOf(cm).setActiveNetworkInfo(state == null ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
	}

	private static void idle(long ms) {
		// Advances the paused main looper's clock by ms and runs every task due by then; 0 runs
		// only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static boolean logged(String tag, String msg) {
		// Unlike last, this finds a message anywhere in the tag's history, for calls followed by
		// further logging under the same tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.equals(msg))
				return true;
		return false;
	}

	private static String last(String tag) {
		java.util.List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
		// Gives "" when the tag has no entries, so an assertEquals fails with a readable value
		// instead of throwing.
		return items.isEmpty() ? "" : items.get(items.size() - 1).msg;
	}

	private void press(int keyCode) {
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		// Runs whatever the key handling posted, such as an ad shown through the handler.
		idle(0);
	}

	private boolean touch(int action) {
		// The coordinates arrive at the engine truncated: 10.7 and 20.2 appear as "10 20" in the
		// a_2 messages.
		return game.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10.7f, 20.2f, 0));
	}

	private static Object field(Class<?> type, Object owner, String name) throws Exception {
		// The declaring class is passed in, so a private field of a superclass, such as Activity's
		// mVisibleFromClient, can be read too.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void start() {
		launch(NetworkInfo.State.CONNECTED);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
		assertTrue(game.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		assertEquals(flags, game.getWindow().getAttributes().flags & flags);
		assertEquals(AudioManager.STREAM_MUSIC, game.getVolumeControlStream());
		ViewGroup content = game.findViewById(android.R.id.content);
		assertSame(game.layout, content.getChildAt(0));
		assertSame(AndroidGame.gameView, game.layout.getChildAt(0));
		DisplayMetrics m = game.getResources().getDisplayMetrics();
		// The activity is landscape, so the larger side counts as the width: metrics of 480 by 800
		// would be logged as width:800 height:480, with a bitmap of the same size.
		int w = Math.max(m.widthPixels, m.heightPixels), h = Math.min(m.widthPixels, m.heightPixels);
		assertTrue(logged("a_2", "i sdk:" + Build.VERSION.SDK_INT + " width:" + w + " height:" + h
				+ " bitmap:" + w + "x" + h + " RGB_565"));
		assertFalse(ShadowLog.getLogsForTag("AnalyticsAgent").isEmpty());
		assertFalse(ShadowLog.getLogsForTag("StartAppSDK").isEmpty());
		assertTrue(logged("Chartboost", "startWithAppId YOUR_CHARTBOOST_APP_ID"));
		// Right after launch, AdMob has no interstitial; it is loaded and shown at some point
		// within the next 2500 ms of looper time.
		assertNull(AndroidGame.interstitial);
		idle(2500);
		assertTrue(logged("InterstitialAd", "show"));
	}

	@Test
	public void lifecycleReachesEngineAndServices() {
		launch(NetworkInfo.State.CONNECTED);
		assertTrue(Chartboost.hasInterstitial("Default") && Chartboost.hasMoreApps("Default"));
		controller.pause();
		// The engine receives code 5 on pause, 6 on resume and 7 on destroy; losing and regaining
		// window focus sends the same 5 and 6.
		assertEquals("m 5 0 0", last("a_2"));
		assertEquals("onPause", last("StartAppAd"));
		assertEquals("onPause: session closed", last("AnalyticsSession"));
		assertEquals("onPause", last("Chartboost"));
		controller.resume();
		assertEquals("m 6 0 0", last("a_2"));
		assertEquals("onResume: session opened", last("AnalyticsSession"));
		controller.windowFocusChanged(false);
		assertEquals("m 5 0 0", last("a_2"));
		controller.windowFocusChanged(true);
		assertEquals("m 6 0 0", last("a_2"));
		controller.pause().stop();
		assertEquals("onStop", last("Chartboost"));
		controller.destroy();
		assertEquals("m 7 0 0", last("a_2"));
		// Destroy clears the static instance, which is what makes the game skip the queued
		// messages below.
		assertNull(AndroidGame.instance);
		// Queued ad messages are skipped: the first AdMob load and "more"
		AndroidGame.runCommand("more");
		idle(2500);
		assertNull(AndroidGame.interstitial);
		assertTrue(Chartboost.hasMoreApps("Default"));
	}

	@Test
	public void touchesReachEngine() {
		launch(NetworkInfo.State.CONNECTED);
		assertTrue(touch(MotionEvent.ACTION_DOWN));
		assertEquals("m 1 10 20", last("a_2"));
		touch(MotionEvent.ACTION_UP);
		assertEquals("m 2 10 20", last("a_2"));
		touch(MotionEvent.ACTION_MOVE);
		assertEquals("m 3 10 20", last("a_2"));
		// A cancel is not consumed and sends the engine nothing, so the last message is still the
		// move.
		assertFalse(touch(MotionEvent.ACTION_CANCEL));
		assertEquals("m 3 10 20", last("a_2"));
	}

	@Test
	public void drawsBitmapOnlyWhileSurfaceExists() throws Exception {
		launch(NetworkInfo.State.CONNECTED);
		AndroidGame.GameView view = AndroidGame.gameView;
		Bitmap bitmap = view.getBitmap();
		Bitmap screen = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Rect[] locked = new Rect[1];
		int[] posted = new int[1];
		// This holder records the dirty rectangle it is asked to lock and counts posts, while
		// drawing lands in the screen bitmap.
		SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				locked[0] = new Rect(dirty);
				return new Canvas(screen);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				posted[0]++;
			}
		};
		// The fake is put into GameView's private holder field, while the callback is taken from
		// the holder Robolectric gave the view, where the view registered itself.
		Field f = AndroidGame.GameView.class.getDeclaredField("holder");
		f.setAccessible(true);
		f.set(view, holder);
		SurfaceHolder.Callback callback = shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next();
		bitmap.eraseColor(Color.RED);
		// Before surfaceCreated, drawing is refused and nothing is locked.
		assertFalse(view.drawRegion(0, 0, 10, 10));
		callback.surfaceCreated(holder);
		assertTrue(view.drawRegion(5, 6, 50, 60));
		assertEquals(new Rect(5, 6, 50, 60), locked[0]);
		// The bottom-right pixel lies outside 5,6 to 50,60, yet it is red: the whole bitmap is
		// drawn through the locked canvas, and only the lock uses the region.
		assertEquals(Color.RED, screen.getPixel(bitmap.getWidth() - 1, bitmap.getHeight() - 1));
		callback.surfaceChanged(holder, 0, 10, 10);
		// A size change redraws the full bitmap, giving the second post counted below.
		assertEquals(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), locked[0]);
		assertEquals(2, posted[0]);
		callback.surfaceDestroyed(holder);
		AndroidGame.renderRegion(0, 0, 10, 10);
		// After surfaceDestroyed, neither renderRegion nor drawRegion posts anything, so the count
		// stays 2.
		assertFalse(view.drawRegion(0, 0, 10, 10));
		assertEquals(2, posted[0]);
	}

	@Test
	public void soundPlaysThroughTrack() throws Exception {
		launch(NetworkInfo.State.CONNECTED);
		assertEquals(1, AndroidGame.initSound(22050, 2, 16, 4096));
		AudioTrack track = (AudioTrack) field(AndroidGame.SoundPlayer.class, AndroidGame.soundPlayer, "track");
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		// A write longer than the buffer is refused by the track itself
		assertEquals(AudioTrack.ERROR_BAD_VALUE, AndroidGame.writeSound(new short[4], 8));
		// The track's position events, as the platform posts them
		Method post = AudioTrack.class.getDeclaredMethod("postEventFromNative",
				Object.class, int.class, int.class, int.class, Object.class);
		post.setAccessible(true);
		// Code 4 is sent with a weak reference to the track, in the form the native layer uses;
		// idle(0) delivers it through the track's handler, which ends in the engine's s().
		post.invoke(null, new WeakReference<>(track), 4, 0, 0, null);
		idle(0);
		assertEquals("s", last("a_2"));
		AndroidGame.releaseSound();
		// releaseSound leaves the same track stopped.
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
	}

	@Test
	public void soundInitAndWriteBranches() throws Exception {
		launch(NetworkInfo.State.CONNECTED);
		// A third argument of 12 or a second argument of 3 makes init fail with 0; the call with
		// 100 as last argument still succeeds.
		assertEquals(0, AndroidGame.initSound(22050, 2, 12, 4096));
		assertEquals(0, AndroidGame.initSound(22050, 3, 16, 4096));
		assertEquals(1, AndroidGame.initSound(22050, 1, 8, 100));
		AndroidGame.muteSound();
		// While muted, the write reports all 8 as written even though the array holds only 4, so
		// the track is never reached; a paused track also gives 8.
		assertEquals(8, AndroidGame.writeSound(new short[4], 8));
		AndroidGame.unmuteSound();
		((AudioTrack) field(AndroidGame.SoundPlayer.class, AndroidGame.soundPlayer, "track")).pause();
		assertEquals(8, AndroidGame.writeSound(new short[4], 8));
	}

	@Test
	public void preferenceReadsBack() {
		launch(NetworkInfo.State.CONNECTED);
		assertEquals(1, AndroidGame.setPreference("scores", "best", "42"));
		assertEquals("42", AndroidGame.getPreference("scores", "best"));
	}

	@Test
	public void missingKeyAndGSensorReadEmpty() {
		launch(NetworkInfo.State.CONNECTED);
		assertEquals("", AndroidGame.getPreference("scores", "none"));
		// The "G-Sensor" file is never written through setPreference, and a value stored there
		// directly still reads back as "".
		AndroidGame.setPreference("G-Sensor", "G-State", "true");
		assertTrue(game.getSharedPreferences("G-Sensor", Context.MODE_PRIVATE).getAll().isEmpty());
		game.getSharedPreferences("G-Sensor", Context.MODE_PRIVATE).edit().putString("G-State", "true").commit();
		assertEquals("", AndroidGame.getPreference("G-Sensor", "G-State"));
	}

	@Test
	public void commandsRunThroughHandler() {
		launch(NetworkInfo.State.CONNECTED);
		// runCommand returns 1 at once and only posts the work, so the interstitial stays cached
		// until idle(0) runs it.
		assertEquals(1, AndroidGame.runCommand("ShowInterstitial"));
		assertTrue(Chartboost.hasInterstitial("Default"));
		idle(0);
		assertFalse(Chartboost.hasInterstitial("Default"));
		// Commands match without regard to case: "MORE" and "showinterstitial" work like "more"
		// and "ShowInterstitial".
		AndroidGame.runCommand("MORE");
		idle(0);
		assertFalse(Chartboost.hasMoreApps("Default"));
		AndroidGame.runCommand("exit");
		// exit finishes the activity without waiting for the looper.
		assertTrue(game.isFinishing());
	}

	@Test
	public void settingsMuteAndOpenUrl() throws Exception {
		launch(NetworkInfo.State.CONNECTED);
		AndroidGame.initSound(22050, 1, 16, 4096);
		assertEquals(1, AndroidGame.handleSetting("Sound", "false"));
		// "false" in any case mutes, so the over-long write is skipped; unmuting sends it to the
		// track, which refuses it.
		assertEquals(8, AndroidGame.writeSound(new short[4], 8));
		AndroidGame.handleSetting("sound", "true");
		assertEquals(AudioTrack.ERROR_BAD_VALUE, AndroidGame.writeSound(new short[4], 8));
		assertEquals(1, AndroidGame.handleSetting("url", "http://localhost/game"));
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("http://localhost/game"), started.getData());
	}

	@Test
	public void unknownCommandsAndValuesAreIgnored() throws Exception {
		launch(NetworkInfo.State.CONNECTED);
		AndroidGame.handleSetting("sound", "false");
		// An unrecognised value or setting name still returns 1 and leaves the sound muted.
		assertEquals(1, AndroidGame.handleSetting("sound", "maybe"));
		assertEquals(1, AndroidGame.handleSetting("volume", "true"));
		assertTrue((Boolean) field(AndroidGame.SoundPlayer.class, AndroidGame.soundPlayer, "muted"));
		assertEquals(1, AndroidGame.runCommand("dance"));
		idle(0);
		// The unknown command shows no ad, does not finish the activity and opens no activity.
		assertTrue(Chartboost.hasInterstitial("Default") && Chartboost.hasMoreApps("Default"));
		assertFalse(game.isFinishing());
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void backShowsExitAdThenExits() {
		launch(NetworkInfo.State.CONNECTED);
		idle(2500);
		// The first back puts the cached Chartboost interstitial on screen without finishing; by
		// now the first AdMob load has finished.
		press(KeyEvent.KEYCODE_BACK);
		assertFalse(Chartboost.hasInterstitial("Default"));
		assertFalse(game.isFinishing());
		// Back closes the exit ad; the AdMob exit ad is then loaded, shown and closed
		press(KeyEvent.KEYCODE_BACK);
		assertTrue(game.isFinishing());
		assertEquals("closed", last("InterstitialAd"));
	}

	@Test
	public void backClosesShownAdFirstThenMoreApps() {
		launch(NetworkInfo.State.CONNECTED);
		AndroidGame.runCommand("showinterstitial");
		idle(0);
		press(KeyEvent.KEYCODE_BACK);
		assertEquals("onBackPressed: closed Default", last("Chartboost"));
		assertTrue(Chartboost.hasMoreApps("Default"));
		// The more-apps cache survived the closed interstitial, and this back puts it on screen.
		press(KeyEvent.KEYCODE_BACK);
		assertFalse(Chartboost.hasMoreApps("Default"));
		press(KeyEvent.KEYCODE_BACK);
		// No AdMob interstitial yet: finished at once
		assertTrue(game.isFinishing());
	}

	@Test
	public void exitChainFollowsNetwork() {
		for (NetworkInfo.State state : new NetworkInfo.State[] {
				NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTING, NetworkInfo.State.CONNECTED }) {
			// Cleared on each pass, so logged sees only this run's messages.
			ShadowLog.reset();
			// Nothing cached without a network, and the first AdMob load fails
			launch(null);
			idle(2500);
			network(state);
			press(KeyEvent.KEYCODE_BACK);
			assertTrue(game.isFinishing());
			// DISCONNECTED finishes with no exit ad at all, CONNECTING shows only StartApp's exit
			// ad, and CONNECTED shows only the AdMob interstitial.
			assertEquals(state == NetworkInfo.State.CONNECTING, logged("StartAppAd", "onBackPressed: exit ad"));
			assertEquals(state == NetworkInfo.State.CONNECTED, logged("InterstitialAd", "show"));
			// Torn down before the next pass launches a new activity.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void menuShowsCachedInterstitial() {
		launch(NetworkInfo.State.CONNECTED);
		press(KeyEvent.KEYCODE_MENU);
		assertEquals("showInterstitial Default: on screen", last("Chartboost"));
	}

	@Test
	public void menuRequestCachesOrFallsBack() {
		launch(null);
		idle(2500);
		ShadowLog.reset();
		// With no network, the menu only sets the flag and makes no Chartboost call at all, not
		// even a cache attempt.
		press(KeyEvent.KEYCODE_MENU);
		assertTrue(AndroidGame.interstitialRequested);
		assertTrue(ShadowLog.getLogsForTag("Chartboost").isEmpty());
		network(NetworkInfo.State.CONNECTED);
		press(KeyEvent.KEYCODE_MENU);
		// Once connected, the menu caches; the cache callback clears the flag and shows the
		// interstitial at once.
		assertFalse(AndroidGame.interstitialRequested);
		assertEquals("showInterstitial Default: on screen", last("Chartboost"));
		// Closes it, so that the next cache starts with nothing on screen.
		Chartboost.onBackPressed();
		// A failed cache falls back to showChartboostAd: an AdMob load, failed, then StartApp
		network(NetworkInfo.State.CONNECTING);
		press(KeyEvent.KEYCODE_MENU);
		assertFalse(AndroidGame.interstitialRequested);
		// CONNECTING has a network, so the menu now reaches Chartboost, but Chartboost's own check
		// sees it is not connected, and its failure callback starts the fallback chain.
		assertEquals("loadAd: failed, no network", last("StartAppAd"));
		assertFalse(game.isFinishing());
	}

	@Test
	public void moreFallsBackInOrder() {
		launch(NetworkInfo.State.CONNECTED);
		// The chain tries cached more-apps first, then the cached interstitial, then a loaded
		// AdMob ad, then StartApp.
		AndroidGame.showChartboostAd();
		assertFalse(Chartboost.hasMoreApps("Default"));
		assertTrue(Chartboost.hasInterstitial("Default"));
		AndroidGame.showChartboostAd();
		assertFalse(Chartboost.hasInterstitial("Default"));
		// No AdMob interstitial before its first load: nothing
		AndroidGame.showChartboostAd();
		idle(0);
		assertEquals("", last("InterstitialAd"));
		// Lets the first AdMob load finish; clearing the log then leaves only the next show in the
		// history.
		idle(2500);
		ShadowLog.reset();
		AndroidGame.showChartboostAd();
		idle(0);
		assertTrue(logged("InterstitialAd", "show"));
		// With no network, the AdMob step is passed over and the chain ends at StartApp, which
		// shows and then fails to load the next ad.
		network(null);
		AndroidGame.showChartboostAd();
		idle(0);
		assertTrue(logged("StartAppAd", "showAd"));
		assertEquals("loadAd: failed, no network", last("StartAppAd"));
	}

	@Test
	public void orientationHidesContentAndKeepsActivity() throws Exception {
		launch(NetworkInfo.State.CONNECTED);
		Configuration config = new Configuration(game.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(config);
		// The same instance remains, so the orientation change was handled in place rather than by
		// recreating the activity.
		assertSame(game, controller.get());
		// What setVisible asked for; the host never shows the window itself
		assertEquals(false, field(Activity.class, game, "mVisibleFromClient"));
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(config);
		// Turning back to landscape asks for the content to be visible again.
		assertEquals(true, field(Activity.class, game, "mVisibleFromClient"));
	}
}
