/*
 * Holds the sale sound as a static MediaPlayer built from a raw resource; it stays null until
 * setup runs.
 */
package com.selnovo.game.db;

import android.content.Context;
import android.media.MediaPlayer;

import com.selnovo.game.R;

/**
 * 効果音
 */
public class Sound {
	public static MediaPlayer ekibenSold;

	public static void setup(Context ctx) {
		ekibenSold = MediaPlayer.create(ctx, R.raw.sound_ekiben_sold);
	}
}
