/*
 * Stand-in for the outside library's image loader (stubs/): written here from its callers. The
 * picture is fetched on a background thread, kept in a disk cache in the given format, and set on
 * the ImageView on the main thread.
 */
package com.callalor.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.callalor.library.utils.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageHelper {

	private static final ExecutorService loader = Executors.newFixedThreadPool(2);

	private static final Handler main = new Handler(Looper.getMainLooper());

	private final File cacheDir;

	private ImageHelper(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public static ImageHelper getInstance(Context context) {
		return new ImageHelper(context);
	}

	public void loadBitmap(final boolean useCache, final String url, final ImageView imageView,
			final CompressFormat format) {
		if (url == null || url.length() == 0) {
			return;
		}
		loader.execute(new Runnable() {

			@Override
			public void run() {
				final Bitmap bitmap = fetch(useCache, url, format);
				if (bitmap != null) {
					main.post(new Runnable() {

						@Override
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				}
			}
		});
	}

	private Bitmap fetch(boolean useCache, String url, CompressFormat format) {
		File cached = new File(cacheDir, Integer.toHexString(url.hashCode()) + "." + format.name().toLowerCase());
		if (useCache && cached.exists()) {
			return BitmapFactory.decodeFile(cached.getPath());
		}
		try {
			byte[] bytes = HttpHelper.readAll(new URL(url).openStream());
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			if (bitmap != null && useCache) {
				FileOutputStream out = new FileOutputStream(cached);
				bitmap.compress(format, 90, out);
				out.close();
			}
			return bitmap;
		} catch (IOException e) {
			MLog.i("image " + url + " failed: " + e);
			return null;
		}
	}
}
