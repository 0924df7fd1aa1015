/*
 * Stand-in for the jp.myem.lib library, which no registry serves: an ImageView that loads its
 * image from a URL off the main thread and shows it. When nothing answers it stays empty.
 */
package jp.myem.lib.img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlImageView extends ImageView {
	public UrlImageView(Context context) {
		super(context);
	}

	public UrlImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(final String url) {
		Thread loader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
					con.setConnectTimeout(5000);
					con.setReadTimeout(5000);
					InputStream in = con.getInputStream();
					final Bitmap bmp = BitmapFactory.decodeStream(in);
					in.close();
					con.disconnect();
					if (bmp != null) {
						post(new Runnable() {
							@Override
							public void run() {
								setImageBitmap(bmp);
							}
						});
					}
				} catch (Exception e) { }
			}
		});
		loader.setDaemon(true);
		loader.start();
	}
}
