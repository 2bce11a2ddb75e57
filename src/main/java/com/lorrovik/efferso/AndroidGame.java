/*
 * Runs a full-screen game in one activity. It sizes an RGB_565 bitmap to the screen in the chosen
 * orientation and passes it, with touch, focus and lifecycle events, to a_2. GameView then copies
 * regions of that bitmap to a SurfaceView whenever renderRegion is called. The static helpers for
 * sound, preferences, commands and settings reach the activity through the static instance field,
 * which is set in onCreate and cleared in onDestroy. Ads are driven through the static handler
 * with message codes 1, 2 and 3, and the exitRequested flag carries a pending exit across ad
 * callbacks until one of them finishes the activity.
 */
package com.lorrovik.efferso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.analytics.sdk.AnalyticsAgent;
import com.analytics.sdk.AnalyticsSession;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.google.android.gms.a_2;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

public class AndroidGame extends Activity {

	/**
	 * Created lazily by loadInterstitialAd. exitGame and showChartboostAd check it for null to
	 * decide whether an AdMob ad can be tried at all.
	 */
	public static InterstitialAd interstitial = null;
	/**
	 * Set by every loadInterstitialAd call and cleared at the end of the listener's a() callback,
	 * so that callback shows an ad only while a request is outstanding.
	 */
	public static boolean adRequested = false;
	/**
	 * Marks that the activity should finish once the current ad closes or fails. The callback that
	 * acts on it clears it first.
	 */
	public static boolean exitRequested = false;
	/**
	 * Set by showMenuAd when nothing is cached, so the delegate shows the interstitial as soon as
	 * caching ends. Caches started from onStart leave it false and are never shown automatically.
	 */
	public static boolean interstitialRequested = false;
	public static StartAppAd startAppAd = null;
	public static AndroidGame instance = null;
	public FrameLayout layout = null;
	public static GameView gameView = null;
	public static SoundPlayer soundPlayer = null;
	/**
	 * Message codes: 1 shows a Chartboost ad, 2 shows the menu ad, 3 loads an AdMob interstitial.
	 * Each is ignored while instance is null, that is, before onCreate or after onDestroy.
	 */
	public static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (AndroidGame.instance!=null) {
					showChartboostAd();	
				}
			} else if (msg.what == 3) {
				if (AndroidGame.instance!=null)
					loadInterstitialAd();
			} else if (msg.what == 2) {
				if (AndroidGame.instance!=null)
					showMenuAd();
			}
		}
	};
	/**
	 * Never changed in this class. It picks the requested orientation, which screen side becomes
	 * the width, and which orientation onConfigurationChanged keeps visible.
	 */
	public boolean landscape = true;

	public ChartboostDelegate chartboostDelegate = new ChartboostDelegate() {

		@Override
		public void didCacheInterstitial(String location) {
			if (interstitialRequested) {
				interstitialRequested = false;
				Chartboost.showInterstitial("Default");
			}
		}

		@Override
		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
			// Falls back to More Apps, then the cached interstitial, then an AdMob load, through
			// showChartboostAd.
			if (interstitialRequested) {
				interstitialRequested = false;
				showChartboostAd();
			}
			super.didFailToLoadInterstitial(location, error);
		}

		@Override
		public void didDismissInterstitial(String location) {
			// When a back-press interstitial closes, exitGame continues the exit, which may show
			// an AdMob ad before finishing.
			if (exitRequested) {
				exitRequested = false;
				exitGame();
			}

		}

		@Override
		public void didDismissMoreApps(String location) {
			if (exitRequested) {
				exitRequested = false;
				exitGame();
			}

		}

	};

	/**
	 * Every call issues a fresh request. The listener then decides whether to show it, fall back
	 * to a StartApp ad, or finish the activity.
	 */
	public static void loadInterstitialAd() {
		adRequested = true;
		if (interstitial == null) {
			interstitial = new InterstitialAd(instance);
			interstitial
					.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
		}

		if (interstitial != null) {
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitial.loadAd(adRequest);
			interstitial.setAdListener(new AdListener() {

				@Override
				public void c() {

					if (exitRequested) {
						exitRequested = false;

						instance.finish();
					}	
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {


					// With no network a pending exit finishes at once. With a network the StartApp
					// back-press ad runs before finishing. With no pending exit, a StartApp ad is
					// shown instead.
					if (exitRequested &&!isNetworkAvailable()) {
						exitRequested = false;
						instance.finish();
					}	else
						if (exitRequested) {
							exitRequested = false;
							startAppAd.onBackPressed();
							instance.finish();
						} else showStartAppAd();


				}

				@Override
				public void a() {
					// Example: exitRequested true and the ad not loaded skips both show branches
					// and finishes the activity.
					if (interstitial.isLoaded() && adRequested)
						interstitial.show();
					else
						if (!exitRequested && adRequested) showStartAppAd();
						else
							instance.finish();
					adRequested = false;

				}
			});
		}
	}

	/**
	 * Tries More Apps, then an interstitial, then an AdMob load. The last step happens only once
	 * interstitial exists, which is after the delayed load that onCreate schedules.
	 */
	public static void showChartboostAd() {
		if (Chartboost.hasMoreApps("Default"))
			Chartboost.showMoreApps("Default");
		else if (Chartboost.hasInterstitial("Default")) {
			Chartboost.showInterstitial("Default");
		} else if (interstitial!=null)
			handler.sendEmptyMessageDelayed(3, 0);

	}

	public static void showMenuAd() {
		if (Chartboost.hasInterstitial("Default")) {
			Chartboost.showInterstitial("Default");
		} else {
			// Even without a network the flag stays set, so a later successful cache will still
			// show the ad.
			interstitialRequested = true;
			if (isNetworkAvailable())
				Chartboost.cacheInterstitial("Default");
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come first, because the handler, the ad callbacks and every static helper read
		// instance.
		instance =  this;
		AnalyticsAgent.init("YOUR_ANALYTICS_APP_KEY");

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setVolumeControlStream( AudioManager.STREAM_MUSIC);


		Display display = getWindowManager().getDefaultDisplay();  
		DisplayMetrics outMetrics = new DisplayMetrics ();  
		display.getMetrics(outMetrics);

		int width;
		int height;
		if (landscape) {
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
			// Example: metrics of 1080x1920 in landscape give width 1920 and height 1080, whatever
			// the current rotation.
			width = Math.max(outMetrics.widthPixels, outMetrics.heightPixels);
			height = Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
		} 
		else {
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
			width = Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
			height = Math.max(outMetrics.widthPixels, outMetrics.heightPixels);		  
		}

		layout = new FrameLayout(this);
		soundPlayer = new SoundPlayer();
		gameView  =  new GameView(this, width, height, Bitmap.Config.RGB_565);

		// gameView has to exist already, since its bitmap is passed along with the SDK level and
		// size.
		a_2.i(Build.VERSION.SDK_INT, width, height, gameView.getBitmap(), new a_2());

		layout.addView(gameView);
		this.setContentView(layout);


		Chartboost.startWithAppId(this, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
		Chartboost.setLoggingLevel(CBLogging.Level.ALL);
		Chartboost.setDelegate(chartboostDelegate);

		Chartboost.onCreate(this);


		StartAppSDK.init(this, "YOUR_STARTAPP_DEVELOPER_ID",
				"YOUR_STARTAPP_APP_ID", true);

		startAppAd = new StartAppAd(this);

		// After 2500 ms, message 3 creates and loads the AdMob interstitial, so exit and fallback
		// paths have one to use.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				handler.sendEmptyMessageDelayed(3, 0);
			}
		},2500);


	}

	public static void showStartAppAd() {
		if (startAppAd != null) {
			startAppAd.showAd();
			// Loads the next ad right after showing, so a later call has one ready.
			startAppAd.loadAd();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		Chartboost.onStart(this);
		// Caching here lets the hasInterstitial and hasMoreApps checks in onBackPressed and
		// showChartboostAd find ads ready.
		Chartboost.cacheInterstitial("Default");
		Chartboost.cacheMoreApps("Default");

	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (startAppAd != null)
			startAppAd.onPause();
		AnalyticsSession.onPause(this);

		Chartboost.onPause(this);
		// Code 5 is the same one sent when the window loses focus; code 6 in onResume matches
		// regaining focus.
		a_2.m(5, 0, 0);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (startAppAd != null)
			startAppAd.onResume();
		AnalyticsSession.onResume(this);

		Chartboost.onResume(this);
		a_2.m(6, 0, 0);

	}

	@Override
	public void onStop() {
		super.onStop();
		Chartboost.onStop(this);
	}

	@Override
	public void onDestroy() {
		// Sent while instance is still set, before it is cleared.
		a_2.m(7, 0, 0);
		Chartboost.onDestroy(this);
		instance = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// If an interstitial is on screen, close it.
		if (Chartboost.onBackPressed())
			return;
		else if (Chartboost.hasInterstitial("Default")) {
			// The delegate's dismiss callback sees exitRequested and calls exitGame, so the exit
			// finishes after the ad.
			exitRequested = true;
			Chartboost.showInterstitial("Default");
		}
		else if (Chartboost.hasMoreApps("Default")) {
			exitRequested = true;
			Chartboost.showMoreApps("Default");
		}
		else exitGame();  

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The menu key is consumed and never reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU ) {

			showMenuAd();

			return true;

		} 


		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int)event.getX();
		int y = (int)event.getY();
		// Coordinates are truncated to whole pixels. Move, down and up map to codes 3, 1 and 2;
		// any other action goes to the superclass and its result is returned.
		if(action == MotionEvent.ACTION_MOVE) a_2.m(3, x, y);
		else if(action == MotionEvent.ACTION_DOWN) a_2.m(1, x, y);
		else if(action == MotionEvent.ACTION_UP) a_2.m(2, x, y);
		else return super.onTouchEvent(event);
		return(true);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus )  a_2.m(6, 0, 0);
		else a_2.m(5, 0, 0);
		super.onWindowFocusChanged(hasFocus);
	}

	public static boolean isNetworkAvailable() {
		// Reads instance, so it needs onCreate to have run.
		ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		// if no network is available networkInfo will be null, otherwise check if we are connected
		if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	private static void exitGame() {
		// With an interstitial object the exit waits for the ad listener to finish the activity;
		// without one it finishes at once.
		if (interstitial != null) {
			exitRequested = true;
			loadInterstitialAd();

		} else
			instance.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Hides the window while the device is in the orientation the game does not use.
		if (landscape) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) setVisible(true);
			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) setVisible(false);
		} else {
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) setVisible(true);
			else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) setVisible(false);
		}

	}

	public static void unmuteSound() {

		soundPlayer.unmute();
	}

	public static void releaseSound() {

		soundPlayer.release();
	}

	public static void muteSound() {

		soundPlayer.mute();
	}

	public static int initSound(int sampleRate
			, int channels
			, int resolution
			, int bufsize) {

		return soundPlayer.init(sampleRate, channels, resolution, bufsize);
	}

	public static int writeSound(short[] buffer, int length) {

		return soundPlayer.write(buffer, length);
	}

	/**
	 * The "G-Sensor" file is never stored. Any other file gets the value committed synchronously
	 * to private SharedPreferences. Always returns 1.
	 */
	public static int setPreference(String file, String key, String value) {

		if (file.equalsIgnoreCase("G-Sensor")) {

			if (instance != null) {
				if (key.equalsIgnoreCase("G-State")) {
					value.equalsIgnoreCase("true");
				}
			}
		} else {
			SharedPreferences sp = instance.getSharedPreferences(file, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(key, value);
			editor.commit();
		}

		return 1;
	}

	public static int runCommand(String command) {

		if (command.equalsIgnoreCase("showinterstitial")) {
			// Ad work is posted to the handler, not run directly on the caller's thread.
			if (handler!=null)	handler.sendEmptyMessageDelayed(2,0);
		} else if (command.equalsIgnoreCase("more")) {
			if (handler!=null)	handler.sendEmptyMessageDelayed(1, 0);
		} else if (command.equalsIgnoreCase("showkeypad")) {


		} else if (command.equalsIgnoreCase("hidekeypad")) {


		} else if (command.equalsIgnoreCase("scoreboard")) {


		} else if (command.equalsIgnoreCase("exit")) {
			instance.finish();
		}

		return 1;
	}

	/**
	 * A "url" key opens value with ACTION_VIEW through instance. Unknown keys do nothing, and the
	 * result is always 1.
	 */
	public static int handleSetting(String key, String value) {

		if (key.equalsIgnoreCase("score")) {

		}  else 
			if (key.equalsIgnoreCase("sound")) {

				if (value.equalsIgnoreCase("true"))
					soundPlayer.unmute();
				else
					if (value.equalsIgnoreCase("false"))
						soundPlayer.mute();
			} else 
				if (key.equalsIgnoreCase("ads")) {
					if (value.equalsIgnoreCase("true"))
						;
					else
						if (value.equalsIgnoreCase("false"))
							;
				} else if (key.equalsIgnoreCase("url")) {

					Uri uri = Uri.parse(value);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					instance.startActivity(intent);
				}


		return 1;
	}

	/**
	 * Keeps a bitmap the size of the screen as the back buffer and copies parts of it to the
	 * surface on request.
	 */
	public final class GameView extends SurfaceView implements
	SurfaceHolder.Callback {

		
		public final Bitmap getBitmap() {
			return bitmap;
		}

		@Override
		public final void surfaceChanged(SurfaceHolder holder, int format,
				int newWidth, int newHeight) {
			// Redraws the whole back buffer at its original size.
			drawRegion(0, 0, width, height);
			Log.d("GameView","Update: width:"+width
					+" height:"+height);

		}

		@Override
		public final void surfaceDestroyed(SurfaceHolder holder) {
			surfaceReady = false;
		}

		/**
		 * Guards drawRegion so that no lock is tried between surfaceDestroyed and the next
		 * surfaceCreated.
		 */
		private boolean surfaceReady = false;

		private Bitmap bitmap;
		private SurfaceHolder holder;
		private int width;
		private int height;

		private int surfaceFormat;

		public GameView(Context context, int width, int height, Bitmap.Config config) {
			super(context);
			this.width = width;
			this.height = height;
			surfaceFormat = PixelFormat.RGB_565;
			holder = this.getHolder();
			holder.addCallback(this);

			bitmap = Bitmap.createBitmap(width, height, config);

		}

		@Override
		public final void surfaceCreated(SurfaceHolder holder) {
			holder.setFormat(surfaceFormat);
			surfaceReady = true;
			Log.d("GameView","surfaceCreated: width:"+width
					+" height:"+height);
		}

		/**
		 * Only the given rectangle is locked, but the whole bitmap is drawn at the origin; the
		 * locked canvas clips it to that area. Returns false, dropping the frame, when the surface
		 * is not ready or the lock fails.
		 */
		public final boolean drawRegion(int l, int t, int r, int b) {
			if (surfaceReady) {

				Canvas backBufferCanvas = holder.lockCanvas(new Rect(l, t, r, b));
				if (backBufferCanvas != null) {
					backBufferCanvas.drawBitmap(bitmap, 0, 0, null);
					holder.unlockCanvasAndPost(backBufferCanvas);
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * Calls made before onCreate builds gameView are ignored.
	 */
	public static void renderRegion(int l, int t, int r, int b)  {
		if (gameView != null)
			gameView.drawRegion(l, t, r, b);
	}  

	/**
	 * Returns "" for a missing key and always for the "G-Sensor" file, which setPreference never
	 * writes.
	 */
	public static String getPreference(String file, String key) {

		if (!file.equalsIgnoreCase("G-Sensor")) {
			SharedPreferences sp = instance.getSharedPreferences(file, Context.MODE_PRIVATE);
			return sp.getString(key, "");
		}

		return "";

	}
	public final class SoundPlayer {
		private final class PlaybackListener implements AudioTrack.OnPlaybackPositionUpdateListener {

			@Override
			public final void onMarkerReached(AudioTrack track) {
				// Both the marker and the periodic position callbacks forward to a_2.s() with no
				// arguments.
				a_2.s();
			}

			@Override
			public final void onPeriodicNotification(AudioTrack track) {
				a_2.s();
			}

		}
		/**
		 * Null until init succeeds and after release or a failed init.
		 */
		private AudioTrack track;
		private PlaybackListener listener = new PlaybackListener();
		private boolean muted=false;

		public final void mute() {
			muted = true; 
		}

		public final void unmute() {
			muted = false;
		}

		public final int write(short[] data, int length) {
			// While muted, length is reported as written, so the caller's count advances without
			// any audio output.
			if (muted) return length;
			if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
				return track.write(data, 0, length);
			return length;
		}

		/**
		 * Any existing track is stopped and released first. Unsupported resolution or channel
		 * counts return 0 before a new track is built.
		 */
		public final int init(int sampleRate, int channels, int resolution, int bufsize) {


			if (track != null) {
				track.stop();
				track.release();
				track = null;
			}
			int format;

			if (resolution == 16)
				format = AudioFormat.ENCODING_PCM_16BIT;
			else if (resolution == 8)
				format = AudioFormat.ENCODING_PCM_8BIT;
			else return 0;

			int channelconfig;
			if (channels == 2)
				channelconfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			else if (channels == 1)
				channelconfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			else return 0;

			int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
					channelconfig, format); 

			int chunksize;
			// Example: 16-bit stereo gives a divisor of 16*2*2/8 = 8, so a buffer raised to 8192
			// bytes gives a chunk of 1024. A large enough buffer keeps the fixed 4096.
			if (bufsize < minBufferSize) {
				bufsize = minBufferSize;
				chunksize = bufsize / (resolution * 2 * channels / 8);
			}
			else chunksize = 4096;


			track =new AudioTrack (AudioManager.STREAM_MUSIC 
					, sampleRate
					, channelconfig
					, format 
					, bufsize
					, AudioTrack.MODE_STREAM); 

			track.setPlaybackPositionUpdateListener(listener);
			// The period is in frames, and each elapsed period calls onPeriodicNotification and
			// with it a_2.s().
			track.setPositionNotificationPeriod(chunksize);

			// A new track that failed to initialise or is not in the stopped state is released and
			// cleared, and init reports failure.
			if (track.getState() != AudioTrack.STATE_INITIALIZED
					|| track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
				track.release();
				track = null;
				return 0;
			} else {
				track.play(); 
			}

			return 1;
		}

		/**
		 * Calls made after track is already null do nothing but reset the field.
		 */
		public final void release() {
			if (track != null) {
				track.stop();
				track.release();
			}

			track = null;
		}

	}
}
