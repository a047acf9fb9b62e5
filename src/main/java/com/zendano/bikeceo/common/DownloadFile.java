package com.zendano.bikeceo.common;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file in the background. The handler gets what=1 once the whole file is at
 * localPath, or what=0 if the download failed; a failure leaves any earlier file there as it was.
 */
public class DownloadFile {

	private String url;
	private String localPath;
	private Handler handler;

	public DownloadFile(String url, String localPath, Handler h) {
		this.url = url;
		this.localPath = localPath;
		this.handler = h;
	}

	public void startDownload() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = download();
				if (handler != null) {
					handler.sendEmptyMessage(ok ? 1 : 0);
				}
			}
		}).start();
	}

	private boolean download() {
		// written beside the target first, so a reader never sees half a file
		File part = new File(localPath + ".part");
		File dst = new File(localPath);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(30 * 1000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			int total = conn.getContentLength();
			int got = 0;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					got += len;
				}
			} finally {
				in.close();
				out.close();
			}
			if (total > 0 && got != total)
				return false;
			dst.delete();
			return part.renameTo(dst);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
			part.delete();
		}
	}
}
