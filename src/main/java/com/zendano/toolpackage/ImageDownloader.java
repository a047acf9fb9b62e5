package com.zendano.toolpackage;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.zendano.bikeceo.common.MyGlobal;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Pictures for list rows, in front of AsyncImageLoader and its memory and disk caches. A view
 * shows the last URL asked for it, so a recycled row never gets the late picture of its old item.
 * Call on the UI thread.
 */
public class ImageDownloader {

	/** CORRECT: every view ends up with the picture of its latest request. */
	public enum Mode {
		CORRECT
	}

	private volatile AsyncImageLoader loader = new AsyncImageLoader();
	/** The URL each view waits for. */
	private final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();

	private final AsyncImageLoader.ImageDownloadCallBack callBack = new AsyncImageLoader.ImageDownloadCallBack() {
		@Override
		public void downloaded(String url, Bitmap bitmap, ImageView iv) {
			if (!MyGlobal.isBitmapEnable(bitmap))
				return;
			// AsyncImageLoader answers only the first view that asked for a URL
			for (Map.Entry<ImageView, String> e : wanted.entrySet()) {
				if (url.equals(e.getValue()) && e.getKey() != null) {
					e.getKey().setImageBitmap(bitmap);
				}
			}
		}
	};

	/** CORRECT is the only mode, and what download always does. */
	public void setMode(Mode mode) {
	}

	/**
	 * Blank and "null" URLs are ignored; the view keeps what it shows. Anything else that isn't
	 * http is a file on the phone, shown at once if it can be read.
	 */
	public void download(String url, ImageView iv) {
		if (iv == null)
			return;
		url = url == null ? null : url.trim();
		if (MyGlobal.isStringNull(url) || !(url.regionMatches(true, 0, "http://", 0, 7)
				|| url.regionMatches(true, 0, "https://", 0, 8))) {
			wanted.remove(iv);
			if (!MyGlobal.isStringNull(url))
				loader.getDrawableFromLocal(url, iv, callBack, null);
			return;
		}
		wanted.put(iv, url);
		loader.downloadDrawableFromURL(url, iv, callBack);
	}

	/** Drops the disk copy and this instance's memory cache, so the next download fetches anew. */
	public void deleteCacheFile(String url) {
		if (MyGlobal.isStringNull(url))
			return;
		loader.deleteCacheFile(url);
		// a fresh loader rather than removeCache, which recycles a bitmap a view may still show
		loader = new AsyncImageLoader();
	}
}
