/*
 * Runs blocking HTTP GET, form POST and multipart POST calls against the server and returns the
 * response body as a string only on status 200, or null on any other status or on a caught
 * exception. Each call builds a new DefaultHttpClient with its own timeouts. Each call also reuses
 * a static cookie store that is captured only when the version-setting URL answers exactly "true",
 * so that call must succeed before later requests carry the session cookies. Every request ends by
 * aborting itself and shutting down its client's connection manager. For uploads, the picture is
 * downsampled, may be rotated, and is recompressed to JPEG in a fixed temp file before it is
 * attached.
 */
package com.zendano.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.common.MyUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

// Class that connects to the server to request and retrieve data
public class RequestAPI implements RequestAPIInter{
	
	public static final int CONNECTION_TIMEOUT = 5000;
	/**
	 * Only a reply of exactly "true" from this URL, compared with equals against the full request
	 * URL, causes the cookie store to be saved.
	 */
	private static final String URL_SET_VERSION = "http://www.ridehub.example/bikeapi/?m=api&a=set_api_version";

	/**
	 * Each request method replaces this client, so shutdownConnection acts only on the one most
	 * recently created by this instance.
	 */
	private DefaultHttpClient httpClient;
	
	/**
	 * Static, so it is shared by every instance, and it stays null until a version call succeeds;
	 * each new client adopts it when it is set.
	 */
	private static CookieStore cookieStore = null;
	


	/**
	 * Exceptions from execute or reading are printed and swallowed, so callers see null rather
	 * than the throws clause declared by the interface.
	 */
	@Override
	public String httpget(String url) {
		String s_url;
		HttpResponse response = null;
		String responseData = null;
		s_url = url;
		HttpParams httpParams = new BasicHttpParams();
		//Set connection timeout
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		//Set socket timeout
	    HttpConnectionParams.setSoTimeout(httpParams, 10000);
		// Creates a new HttpClient
		httpClient = new DefaultHttpClient(httpParams);
		if(cookieStore != null)
			httpClient.setCookieStore(cookieStore);
		
		HttpGet request = new HttpGet(s_url);
		
		try {
			response = httpClient.execute(request);
			
			
			// Checking response
			if (response.getStatusLine().getStatusCode() == 200) {
				// Read the response
				responseData = EntityUtils.toString(response.getEntity());
				// Password values in the query are masked before logging
				Log.d("sisosos", "http response get: " + "url: " + url.replaceAll("password=[^&]*", "password=***") + "data len : " + responseData.getBytes().length);
				
				if(url.equals(URL_SET_VERSION) && !MyGlobal.isStringNull(responseData) && responseData.equals("true"))
				{
					// Save cookie value
					cookieStore = httpClient.getCookieStore();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		finally
		{
			// Runs after success too; the body has already been copied into responseData, so
			// closing the connection here loses nothing.
			request.abort();
			shutdownConnection();
		}
		
		
		return responseData;
	}
	
	/* Method to make POST request to server */
	public String httpPost(String url, List<NameValuePair> params) throws Exception {
		String s_url;
		HttpResponse response = null;
		String responseData = null;
		s_url = url;
		HttpParams httpParameters = new BasicHttpParams();
		//Set connection timeout
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		//Set socket timeout
	    HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		// Creates a new HttpClient and Post header
		httpClient = new DefaultHttpClient(httpParameters);
		if(cookieStore != null)
			httpClient.setCookieStore(cookieStore);
		
		HttpPost request = new HttpPost(s_url);
		// This line runs before the try, so an encoding failure here propagates to the caller
		// instead of being caught below.
		request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

		try {
			response = httpClient.execute(request);

			// Checking response
			if (response.getStatusLine().getStatusCode() == 200) {
				// Read the response
				responseData = EntityUtils.toString(response.getEntity());
				Log.d("sisosos", "http response post: " + "url: " + url + "data" + responseData.getBytes().length);
				
				if(url.equals(URL_SET_VERSION) && !MyGlobal.isStringNull(responseData) && responseData.equals("true"))
				{
					// Save cookie value
					cookieStore = httpClient.getCookieStore();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		finally
		{
			request.abort();
			shutdownConnection();
		}
		
		return responseData;
	}
	
	/* Method to make POST request to server with file uploading */
	public String httpPostWithFile(String url,List<NameValuePair> params,String picParams, String imgFilePath,String fParams, String filePath) throws Exception{
		String s_url;
		HttpResponse response = null;
		String responseData = null;
		
		s_url = url;
		HttpParams httpParameters = new BasicHttpParams();
		//Set connection timeout
		ConnManagerParams.setTimeout(httpParameters, 10000);
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				30000);
		//Set socket timeout
		HttpConnectionParams.setSoTimeout(httpParameters, 300000);
		// Creates a new HttpClient and Post header
		httpClient = new DefaultHttpClient(httpParameters);
		if(cookieStore != null)
			httpClient.setCookieStore(cookieStore);
		
		HttpPost request = new HttpPost(s_url);
		MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		// The old temp picture is deleted first, so if decoding or compression fails no file
		// exists and no stale image part is sent.
		if (imgFilePath != null && !imgFilePath.equals("")) {
			// Compress the image into the temp file before uploading
			new File("/mnt/sdcard/BikeCeo/temp/temp_pic.jpg").delete();
			getimage(imgFilePath);

			File file = new File("/mnt/sdcard/BikeCeo/temp/temp_pic.jpg");
			Log.i("file", "" + file.length());
			if (file.exists()) {
				ContentBody cbFile = new FileBody(file, "image/jpg");
				
				mpEntity.addPart(picParams, cbFile);
			}
		}
		
		// The second file is attached as is, with FileBody's default content type, and is skipped
		// when the path does not exist.
		if (filePath != null && !filePath.equals("")) {
			
			File file = new File(filePath);
			if (file.exists()) {
				ContentBody cbFile = new FileBody(file);
				mpEntity.addPart(fParams, cbFile);
			}
		}

		// Text fields become UTF-8 string parts added after any file parts, in list order.
		for (int index = 0; index < params.size(); index++) {
			StringBody contentBody = new StringBody(params.get(index).getValue(), Charset.forName("UTF-8"));
			mpEntity.addPart(params.get(index).getName(), contentBody);
		}

		request.setEntity(mpEntity);

		try {
			response = httpClient.execute(request);

			if (response.getStatusLine().getStatusCode() == 200) {
				// Read the response
				responseData = EntityUtils.toString(response.getEntity());
				
				if(url.equals(URL_SET_VERSION) && !MyGlobal.isStringNull(responseData) && responseData.equals("true"))
				{
					// Save cookie value
					cookieStore = httpClient.getCookieStore();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			request.abort();
			shutdownConnection();
		}
		return responseData;
	}
	
	public void shutdownConnection() {
		try {
			// A client that was never created leaves nothing to shut down, and shutdown errors are
			// only printed.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Writes a reduced JPEG of srcPath to the temp file; when decoding yields null, nothing is
	 * written.
	 */
	private void getimage(String srcPath) {
		Bitmap bitmap = null;
		
		bitmap = getSmallBitmap(srcPath);
		
		if(bitmap != null){
			put_inSdcard(bitmap);
			// Recycling frees the pixel memory now, since the data is already in the file.
			bitmap.recycle();
			System.gc();
		}
	}

	public Bitmap getSmallBitmap(String filePath)
	{
		File f = new File(filePath);
		// The byte length on disk, not the pixel count, decides whether the image is reduced at
		// all.
		int file_size = (int)f.length();
		
		
		
		Bitmap bitmap = null;  
		InputStream is = null;    
		try
		{
			is = new FileInputStream(filePath);   
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		try
		{    
			BitmapFactory.Options options = new BitmapFactory.Options();                 
			// This first pass only fills outWidth and outHeight without allocating pixels; it
			// reads the path directly, so the stream is left unread for the real decode.
			options.inJustDecodeBounds = true;     
			BitmapFactory.decodeFile(filePath,options);
			// Calculate InSampleSize    
			options.inSampleSize = calculateInSampleSize(options, file_size);    
			// RGB_565 uses less memory than the default ARGB_8888
            options.inPreferredConfig = Bitmap.Config.RGB_565;
			// Decode bitmap using InSampleSize after configuration
			options.inJustDecodeBounds = false;     
			if(is!=null)
			{  

				bitmap = BitmapFactory.decodeStream(is,null,options);
				// A degree of 0 or 1 leaves the bitmap as decoded, and any other value is passed
				// to MyUtil.rotaingImageView.
				int exitValue = MyUtil.readPictureDegree(filePath);
				if(exitValue != 0 && exitValue != 1)
					bitmap = MyUtil.rotaingImageView(exitValue, bitmap);
				try
				{
					is.close();    
				} 
				catch (IOException e)
				{
					e.printStackTrace();  
				}
			}
		}
		catch(OutOfMemoryError ex)
		{
			if(is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			System.gc(); 
		}    
		return bitmap;
	}

	/**
	 * Files up to 90 KB keep their own size as the target, so the result is 1. For larger files, a
	 * 3000x4000 image gives radio 1.333, sw = sqrt(122880/1.333) ≈ 303.6 and sh ≈ 404.8; both
	 * ratios round up to 10, so the result is 10, which BitmapFactory then rounds down to a power
	 * of two (8).
	 */
	public int calculateInSampleSize(BitmapFactory.Options options,int file_size)
	{    
		int height = options.outHeight;    

		int width = options.outWidth;    

		int inSampleSize = 1;    

		// Target size defaults to the original dimensions
		double sw = width;
		double sh = height;

		if(file_size > 90 * 1024)
		{
			double size = (double) file_size / (width * height);
			double radio = (double) height / width;
			// Scale to about 120K pixels keeping the aspect ratio
			sw = Math.sqrt(120 * 1024 / radio);
			sh = radio * sw;

		}
		


		if(height > sh || width > sw)
		{
			final int heightRatio = (int)Math.ceil(height / sh);
			final int widthRatio = (int)Math.ceil(width / sw);
			inSampleSize = heightRatio>widthRatio?heightRatio:widthRatio;
		}

		return inSampleSize;

	}     

	//把Bitmap类型的图片保存到本地
	public void put_inSdcard(Bitmap b)
	{    
		// Always overwrites the same temp path at JPEG quality 70; the file is deleted when
		// compress returns false or throws, so no partial image is left for upload.
		FileOutputStream fos = null;
		File dir = new File("/mnt/sdcard/BikeCeo/temp");
		if(!dir.exists())       
			dir.mkdirs();              

		File file = new File("/mnt/sdcard/BikeCeo/temp/temp_pic.jpg");
		try {     
			fos = new FileOutputStream(file);      
			if(b.compress(Bitmap.CompressFormat.JPEG, 70, fos))      
			{      
				fos.flush();     
				fos.close();      
			}
			else
			{
				fos.close();
				file.delete();
			}
		} catch (Exception e)
		{     
			e.printStackTrace();
			if(fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException ce)
				{
				}
			}
			file.delete();
		}      
	}  
}
