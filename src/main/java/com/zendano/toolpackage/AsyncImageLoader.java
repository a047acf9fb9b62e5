/*
 * Loads bitmaps into ImageViews by checking three places in turn: an in-memory map of soft
 * references, a disk cache directory on external storage, and finally a network download on a
 * worker thread. A download is streamed to a temporary file and renamed into the disk cache. It is
 * then decoded with a sample size taken from the limits set by setMaxWH, or from the file size
 * when no limits are set. The result goes back through a Handler, which stores it in the map,
 * clears the in-progress entry and passes it to the caller's callback. Call setMaxWH before
 * loading if bounded decoding is wanted.
 */
package com.zendano.toolpackage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.common.MyUtil;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步下载图片
 * 
 */

public class AsyncImageLoader {
	/**
	 * Keyed by URL, or by file path for getDrawableFromLocal lookups; the VM may clear a soft
	 * reference, so a present key can still yield null from get().
	 */
	private HashMap<String, SoftReference<Bitmap>> imgCache = null;
	/**
	 * URLs whose download is in flight; a repeat request while a URL is listed returns without
	 * work and never updates its ImageView.
	 */
	private ArrayList<String> downloadingUrls = null;
	/**
	 * When either value is -1, downloads are decoded by file-size sampling and disk cache hits by
	 * a plain full-size decode.
	 */
	private int maxWidth = -1, maxHeight = -1;

	public AsyncImageLoader() {
		imgCache = new HashMap<String, SoftReference<Bitmap>>();
		downloadingUrls = new ArrayList<String>();
	}

	/**
	 * The entry is recycled and removed only if its bitmap is still usable, so a key whose
	 * reference was already cleared stays in the map.
	 */
	public void removeCache(String url) {
		if(imgCache==null || imgCache.get(url)==null)
			return;
		
		Bitmap bitmap = imgCache.get(url).get();
		if (MyGlobal.isBitmapEnable(bitmap)) {
			bitmap.recycle();
			imgCache.remove(url);
			bitmap = null;
			System.gc();
		}
	}

	/**
	 * Recycling frees pixel memory, so views still showing these bitmaps must be given new ones
	 * after this call.
	 */
	public void clearCache() {
		if (imgCache != null) {
			for (Map.Entry<String, SoftReference<Bitmap>> entry : imgCache
					.entrySet()) {
				Bitmap bitmap = entry.getValue().get();
				if (MyGlobal.isBitmapEnable(bitmap)) {
					bitmap.recycle();
					bitmap = null;
				}
			}
			imgCache.clear();
		}
	}

	/**
	 * Called on the Handler's thread after a download; the bitmap is null when the download or
	 * decode failed, and the callback, not the loader, must put it into the view.
	 */
	public interface ImageDownloadCallBack {
		public void downloaded(String mImgUrl, Bitmap bitmap, ImageView iv);
	}

	/**
	 * Memory and disk hits set the image directly without the callback; only a miss in both starts
	 * a download, whose result goes to the callback instead.
	 */
	public void downloadDrawableFromURL(final String url,
			final ImageView imageView,
			final ImageDownloadCallBack imageDownloadCallBack) {
		if (imageView == null)
			return;

		// A cleared reference or unusable bitmap falls through to the disk lookup rather than
		// returning.
		if (imgCache.containsKey(url)) {
			Bitmap bitmap = imgCache.get(url).get();
			if (MyGlobal.isBitmapEnable(bitmap)) {
				imageView.setImageBitmap(bitmap);
				return;
			}
		}

		// A disk hit is also put into the memory map, so the next request for this URL is served
		// from memory.
		Bitmap bmLocal = getLocalCache(url);
		if (MyGlobal.isBitmapEnable(bmLocal)) {
			imageView.setImageBitmap(bmLocal);
			imgCache.put(url, new SoftReference<Bitmap>(bmLocal));
			Log.d("", "bimap from local file bitmap  " + bmLocal + "  url  "
					+ url);
		} else {
			if (downloadingUrls == null) {
				downloadingUrls = new ArrayList<String>();
			}

			if (downloadingUrls != null) {
				if (downloadingUrls.contains(url)) {
					return;
				} else {
					downloadingUrls.add(url);
				}
			}

			// A Handler built without a Looper binds to the calling thread's Looper, so this
			// method needs a thread that has one; handleMessage then updates the map and list on
			// that same thread.
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {

					Bitmap downloadedDrawable = (Bitmap) msg.obj;

					// A failed download stores a reference to null here, and later lookups fall
					// through to disk.
					imgCache.put(url, new SoftReference<Bitmap>(downloadedDrawable));
					// Removed only when the message is handled, so a repeat request in between is
					// still dropped.
					if (downloadingUrls != null && downloadingUrls.contains(url)) {
						downloadingUrls.remove(url);
					}
					imageDownloadCallBack.downloaded(url, downloadedDrawable,
							imageView);
				}
			};

			// Network I/O and decoding run off the calling thread; only the finished bitmap is
			// handed back by message.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Bitmap drawable = downloadDrawable(url);

					Log.i("下载", "1");
					Message message = handler.obtainMessage();
					message.obj = drawable;
					handler.sendMessage(message);
				}
			}).start();

		}
	}

	private Bitmap downloadDrawable(String imgURL) {
		Bitmap bitmap = getBitMap(imgURL);

		return bitmap;
	}

	/**
	 * Downloads the image into the disk cache, then decodes that file with bounded scaling if both
	 * limits are set, otherwise with file-size sampling.
	 */
	private Bitmap getBitMap(String imgUrl) {
		Bitmap bitmap = null;
		String imgFileName = getFileNameFromUrl(imgUrl);

		// The download is written to a temporary file, moved to this path once complete and then
		// decoded from it, so the disk copy serves later getLocalCache calls. After a network
		// failure the decode still runs on whatever file is at this path.
		String sCacheFile = "/mnt/sdcard/BikeCeo/data/cache/imgs/" + imgFileName;

		File fCacheDir = new File("/mnt/sdcard/BikeCeo/data/cache/imgs/");

		if (!fCacheDir.exists()) {
			fCacheDir.mkdirs();
		}

		URL url;
		try {
			url = new URL(imgUrl);

			HttpURLConnection conn = null;
			InputStream inputStream = null;
			FileOutputStream outStream = null;
			BufferedInputStream inStream = null;
			// Writing to a ".tmp" sibling means a partly downloaded file never sits at the path
			// that getLocalCache reads.
			File file = new File(sCacheFile + ".tmp");
			boolean downloaded = false;
			try {
				conn = (HttpURLConnection) url
						.openConnection();
				// The connect phase and each read are both limited.
				conn.setConnectTimeout(5 * 1000);
				conn.setReadTimeout(5 * 1000);
				inputStream = conn.getInputStream();

				outStream = new FileOutputStream(file);
				inStream = new BufferedInputStream(
						inputStream);
				int len = -1;
				int total = 0;
				byte[] buffer = new byte[512];

				while ((len = inStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
					total += len;

				}
				outStream.close();
				inStream.close();
				inputStream.close();
				// renameTo returns false on failure, which leaves downloaded false so the finally
				// block deletes the temporary file.
				downloaded = file.renameTo(new File(sCacheFile));

			} catch (IOException e) {
				e.printStackTrace();

			} finally {
				closeQuietly(outStream);
				closeQuietly(inStream);
				closeQuietly(inputStream);
				if (conn != null) {
					conn.disconnect();
				}
				if (!downloaded) {
					file.delete();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();

		}

		// Both limits must be set; setting only one still selects the size-based decoder.
		if (maxHeight != -1 && maxWidth != -1) {
			bitmap = getFormatBitmap(sCacheFile);
		} else {
			bitmap = getSmallBitmap(sCacheFile);
		}

		return bitmap;
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private String getFileNameFromUrl(String url) {
		String imgUrl = null;
		int pos = url.length();

		for (int i = 0; i < 5; i++) {
			int prev = url.lastIndexOf("/", pos - 1);
			if (prev < 0)
				break;
			pos = prev;
		}

		if (pos < url.length())
			imgUrl = url.substring(pos + 1);

		if (imgUrl != null) {
			imgUrl = imgUrl.replace("/", "_");
		}

		return imgUrl;
	}

	/**
	 * Without limits this decodes the cached file at full size with no sampling, unlike the
	 * download path, which samples by file size.
	 */
	private Bitmap getLocalCache(String imageUrl) {
		String bitmapName = getFileNameFromUrl(imageUrl);
		String cacheFilePath = "/mnt/sdcard/BikeCeo/data/cache/imgs/"
				+ bitmapName;
		Bitmap bitmapCache = null;

		if (!MyGlobal.isStringNull(cacheFilePath)) {
			File file = new File(cacheFilePath);
			if (file.exists()) {
				try {
					if (maxHeight != -1 && maxWidth != -1) {
						bitmapCache = getFormatBitmap(cacheFilePath);
					} else {
						bitmapCache = BitmapFactory.decodeFile(cacheFilePath);
					}
				} catch (OutOfMemoryError e) {
					System.gc();
				}
			}
		}

		return bitmapCache;
	}

	/**
	 * Takes the argument as a file path directly, not as a URL to map into the cache directory.
	 * Without limits it uses getSmallBitmap, which also applies rotation.
	 */
	private Bitmap tryGetBitmapFromLocalSystem(String imageUrl) {
		Bitmap bitmapCache = null;

		String cacheFilePath = imageUrl;
		if (!MyGlobal.isStringNull(cacheFilePath)) {

			File file = new File(cacheFilePath);
			if (file.exists()) {
				try {
					if (maxHeight != -1 && maxWidth != -1) {
						bitmapCache = getFormatBitmap(cacheFilePath);
					} else {
						bitmapCache = getSmallBitmap(cacheFilePath);
					}

				} catch (OutOfMemoryError e) {
					System.gc();
				}
			}
		}

		return bitmapCache;

	}

	/**
	 * 依据最大宽和最大高缩放图像，并保持原图像的等比。
	 * 
	 * @param filePath
	 *            原始图像文件路径。
	 * @return 缩放后的图像。
	 */
	private Bitmap getFormatBitmap(String filePath) {
		Bitmap bm = null;
		if (maxHeight != -1 && maxWidth != -1) {
			InputStream input = null;

			try {
				input = new FileInputStream(filePath);
			} catch (FileNotFoundException e1) {

				e1.printStackTrace();
			}

			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, options);

				options.inSampleSize = getFormatInSampleSize(options);
				Bitmap.Config config = Bitmap.Config.RGB_565;
				options.inPreferredConfig = config;
				options.inJustDecodeBounds = false;

				if (input != null) {
					bm = BitmapFactory.decodeStream(input, null, options);
					if (MyGlobal.isBitmapEnable(bm)) {
						int srcWidth = bm.getWidth();
						int srcHeight = bm.getHeight();
						// smaller than the limits in both directions: scale up
						if (srcWidth < maxWidth && srcHeight < maxHeight) {
							float scaleWidth = maxWidth;
							float scaleHeight = maxHeight;

							float scale = Math.max(scaleWidth / srcWidth,
									scaleHeight / srcHeight);

							Matrix matrix = new Matrix();
							matrix.postScale(scale, scale);
							bm = Bitmap.createBitmap(bm, 0, 0, srcWidth,
									srcHeight, matrix, true);
						}
					}

					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (OutOfMemoryError e) {
				System.gc();
			} finally {
				closeQuietly(input);
			}
		}

		return bm;
	}

	/**
	 * 通过文件路径获取缩小后的图片
	 */
	private Bitmap getSmallBitmap(String filePath) {
		File file = new File(filePath);
		// A missing file has length 0, which keeps the sample size at 1.
		int size = (int) file.length();
		Bitmap bitmapCompress = null;

		InputStream input = null;
		try {
			input = new FileInputStream(filePath);
		} catch (FileNotFoundException e1) {

			e1.printStackTrace();
		}

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);

			options.inSampleSize = calculateInSampleSize(options, size);
			Bitmap.Config config = Bitmap.Config.RGB_565;
			options.inPreferredConfig = config;
			options.inJustDecodeBounds = false;

			if (input != null) {
				bitmapCompress = BitmapFactory.decodeStream(input, null,
						options);

				int degree = MyUtil.readPictureDegree(filePath);
				if (degree != 0 && degree != 1) {
					bitmapCompress = MyUtil
							.rotaingImageView(degree, bitmapCompress);
				}
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (OutOfMemoryError e) {
			System.gc();
		} finally {
			closeQuietly(input);
		}

		return bitmapCompress;
	}

	/**
	 * 
	 * 计算保持原图像等比的图像压缩比例。
	 * 
	 * @param options
	 *            options
	 * @return 压缩比例。
	 */
	public int getFormatInSampleSize(BitmapFactory.Options options) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (width >= maxWidth || height >= maxHeight) {
			double reqWidth = maxWidth;
			double reqHeight = maxHeight;
			double wScale = width / reqWidth;
			double hScale = height / reqHeight;
			if (height > reqHeight || width > reqWidth) {
				inSampleSize = (int) Math.ceil(wScale > hScale ? wScale
						: hScale);
			}
		}

		return inSampleSize;
	}

	/**
	 * Files of 92160 bytes (90 KB) or less keep their full size. Larger ones are sampled toward a
	 * target of 122880 pixels (16*15*512) with the same aspect ratio. For example, a 1600x1200
	 * image gives ratio 0.75, a target width of sqrt(163840) ≈ 404.8 and a target height of ≈
	 * 303.6. Both ratios are ceil(3.95) = 4.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int size) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		double sampleSize = width;
		double sampleHeight = height;

		if (size > 90 * 1024) {
			double scale = (double) size / (width * height);
			double radio = (double) height / width;
			// The width is chosen so that width × (ratio × width) equals the target area.
			sampleSize = Math.sqrt(16 * 15 * 512 / radio);
			sampleHeight = radio * sampleSize;
		}

		if (height > sampleHeight || width > sampleSize) {

			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = (int) Math.ceil(height / sampleHeight);
			final int widthRatio = (int) Math.ceil(width / sampleSize);

			// Choose the largest ratio as inSampleSize value, so that both
			// dimensions fit within the requested height and width.
			inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	/**
	 * Works like downloadDrawableFromURL but dismisses the dialog on memory and disk hits. Disk
	 * hits are not added to the memory map, and a duplicate or downloading request leaves the
	 * dialog for the caller or callback to dismiss.
	 */
	public void downloadDrawableFromURL1(final String url,
			final ImageView imageView,
			final ImageDownloadCallBack imageDownloadCallBack,
			final ImageLoadingDialog loadingDialog) {
		if (imageView == null)
			return;

		if (imgCache.containsKey(url)) {
			Bitmap bitmap = imgCache.get(url).get();
			if (MyGlobal.isBitmapEnable(bitmap)) {
				imageView.setImageBitmap(bitmap);

				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}

				return;
			}
		}

		Bitmap bmLocal = getLocalCache(url);
		if (MyGlobal.isBitmapEnable(bmLocal)) {
			imageView.setImageBitmap(bmLocal);
			Log.d("", "bimap from local file bitmap  " + bmLocal + "  url  "
					+ url);

			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		} else {
			if (downloadingUrls == null) {
				downloadingUrls = new ArrayList<String>();
			}

			if (downloadingUrls != null) {
				if (downloadingUrls.contains(url)) {
					return;
				} else {
					downloadingUrls.add(url);
				}
			}

			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {

					Bitmap downloadedDrawable = (Bitmap) msg.obj;

					imgCache.put(url, new SoftReference<Bitmap>(downloadedDrawable));
					if (downloadingUrls != null && downloadingUrls.contains(url)) {
						downloadingUrls.remove(url);
					}
					imageDownloadCallBack.downloaded(url, downloadedDrawable,
							imageView);
				}
			};

			new Thread(new Runnable() {
				@Override
				public void run() {
					Bitmap drawable = downloadDrawable(url);

					Log.i("下载", "1");
					Message message = handler.obtainMessage();
					message.obj = drawable;
					handler.sendMessage(message);
				}
			}).start();

		}
	}

	/**
	 * Loads only from a local path and never calls the callback. The result is not stored in the
	 * memory map, and the dialog is dismissed on every path that returns.
	 */
	public void getDrawableFromLocal(final String imgPath,
			final ImageView imageView,
			final ImageDownloadCallBack imageDownloadCallBack,
			final ImageLoadingDialog loadingDialog) {
		if (imageView == null) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			
			return;
		}

		if (imgCache.containsKey(imgPath)) {
			Bitmap bitmap = imgCache.get(imgPath).get();
			if (MyGlobal.isBitmapEnable(bitmap)) {
				imageView.setImageBitmap(bitmap);

				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}

				return;
			}
		}

		Bitmap bmLocalFile = tryGetBitmapFromLocalSystem(imgPath);
		if (MyGlobal.isBitmapEnable(bmLocalFile)) {
			imageView.setImageBitmap(bmLocalFile);

			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		} else {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		}
	}

	/**
	 * Deletes only the disk copy; call removeCache as well to drop the in-memory bitmap.
	 */
	public void deleteCacheFile(String imgUrl) {
		String bitmapName = getFileNameFromUrl(imgUrl);
		String cacheFilePath = "/mnt/sdcard/BikeCeo/data/cache/imgs/"
				+ bitmapName;
		File file = new File(cacheFilePath);
		if (file != null && file.exists()) {
			file.delete();
		}
	}

	/**
	 * Affects only later decodes, since bitmaps already cached keep their size; passing -1 for
	 * either value turns bounded decoding off.
	 */
	public void setMaxWH(int maxwidth, int maxheight) {
		maxWidth = maxwidth;
		maxHeight = maxheight;
	}
}
