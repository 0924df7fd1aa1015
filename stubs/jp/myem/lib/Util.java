/*
 * Stand-in for the jp.myem.lib library, which no registry serves: resource look-ups, money
 * formatting, and sizes and positions given on a 640 x 960 design screen, scaled to the
 * display's width.
 */
package jp.myem.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

public class Util {
	private static final float DESIGN_WIDTH = 640f;

	public static int getId(Context ctx, String name, String type) {
		return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
	}

	public static int getDrawableId(Context ctx, String name) {
		return getId(ctx, name, "drawable");
	}

	public static Bitmap setBitmapSize(Activity act, Bitmap bmp, int w, int h) {
		return Bitmap.createScaledBitmap(bmp, scale(act, w), scale(act, h), true);
	}

	public static void setImageSize(Activity act, View v, int w, int h) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.width = scale(act, w);
		lp.height = scale(act, h);
		v.setLayoutParams(lp);
	}

	public static void setPosition(Activity act, View v, int x, int y) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
		lp.leftMargin = scale(act, x);
		lp.topMargin = scale(act, y);
		v.setLayoutParams(lp);
	}

	public static String toMoneyFormat(int money) {
		return String.format(Locale.US, "%,d", money);
	}

	private static int scale(Activity act, int size) {
		return Math.round(size * act.getResources().getDisplayMetrics().widthPixels / DESIGN_WIDTH);
	}
}
