/*
 * Fetches user data: a profile by uid via GET, an avatar via form POST, and a keyword search with
 * paging via GET. Each call uses a new RequestAPI and returns its raw body, or null on failure.
 */
package com.zendano.sdk;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class User_API {
	private String USER_INFO_URL = "http://www.ridehub.example/bikeapi/?m=user&a=get_user";
	private String USER_HEAD_URL = "http://www.ridehub.example/bikeapi/?m=user&a=avatar";
	private String SEARCH_USER = "http://www.ridehub.example/bikeapi/?m=user&a=search_user";
	
	public String getUserInfo(String uid) throws Exception{
		// uid is appended as given, so it must already be URL-safe.
		String urlinfo = this.USER_INFO_URL + "&" +"uid=" + uid ;  
		RequestAPI  requestapi=new RequestAPI();
		String response = requestapi.httpget(urlinfo);
		return response;
	}
	
	public String getUserHead(String uid, String type) throws Exception{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("type", type));
		
		RequestAPI  requestapi=new RequestAPI();
		// uid and type travel as UTF-8 form fields, so no manual encoding is needed here.
		String response = requestapi.httpPost(this.USER_HEAD_URL, params);
		return response;
	}
	
	public String search_user(String key, String start, String limit) throws Exception{
		// Only key is URL-encoded; start and limit are appended as given and must already be
		// URL-safe.
		String urlinfo = this.SEARCH_USER + "&key=" + URLEncoder.encode(key, "UTF-8") + "&start=" + start + "&limit=" + limit ;  
		RequestAPI  requestapi=new RequestAPI();
		String response = requestapi.httpget(urlinfo);
		
		return response;
	}
	
	public void shutdownConnection() {
		RequestAPI requestapi = new RequestAPI();
		requestapi.shutdownConnection();
	}
}
