package com.zendano.toolpackage;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads a new version of the app. */
public class UpdateApk {

	/**
	 * Saves url as BikeCeo/temp/BikeCeo.apk on external storage, where the installer can read it,
	 * with the progress in KB on pd. Run off the UI thread. Throws on any failure, and then no
	 * partial file is left.
	 */
	public File getFileFromServer(String url, ProgressDialog pd) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "BikeCeo/temp");
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("cannot create " + dir);
		File file = new File(dir, "BikeCeo.apk");

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10 * 1000);
		conn.setReadTimeout(30 * 1000);
		InputStream in = null;
		OutputStream out = null;
		boolean done = false;
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			int total = conn.getContentLength();
			if (pd != null && total > 0)
				pd.setMax(total / 1024);
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len, got = 0;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				got += len;
				if (pd != null)
					pd.setProgress(got / 1024);
			}
			if (total > 0 && got != total)
				throw new IOException("download cut short: " + got + " of " + total);
			done = true;
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
			conn.disconnect();
			if (!done)
				file.delete();
		}
		return file;
	}
}
