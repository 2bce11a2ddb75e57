// Stand-in for the game's engine, native in the real game: it logs what the shell hands it
// and has no game logic.
package com.google.android.gms;

import android.graphics.Bitmap;
import android.util.Log;

public class a_2 {

	/** Init: the SDK level, the screen size and the bitmap the engine draws into. */
	public static void i(int sdk, int width, int height, Bitmap bitmap, a_2 engine) {
		Log.d("a_2", "i sdk:" + sdk + " width:" + width + " height:" + height
				+ " bitmap:" + bitmap.getWidth() + "x" + bitmap.getHeight() + " " + bitmap.getConfig());
	}

	/** A message: 1 down, 2 up, 3 move (with x, y), 5 pause, 6 resume, 7 destroy. */
	public static void m(int code, int x, int y) {
		Log.d("a_2", "m " + code + " " + x + " " + y);
	}

	/** The sound track asks for more samples. */
	public static void s() {
		Log.d("a_2", "s");
	}
}
