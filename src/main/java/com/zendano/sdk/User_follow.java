/*
 * Checks, creates and removes a follow relation between uid and fuid, and lists the users a uid
 * follows. All four calls are GET requests through a new RequestAPI, each returning the raw body
 * or null.
 */
package com.zendano.sdk;

public class User_follow {
	private String USER_IS_OR_UN_FOLLOW = "http://www.ridehub.example/bikeapi/?m=user&a=is_follow";
	private String FOLLOW_USER = "http://www.ridehub.example/bikeapi/?m=user&a=follow_user";
	private String UNFOLLOW_USER = "http://www.ridehub.example/bikeapi/?m=user&a=unfollow_user";
	private String FOLLOW_USER_LIST = "http://www.ridehub.example/bikeapi/?m=user&a=user_follows";
	
	public String is_or_un_follow (String uid, String fuid) throws Exception {
		// uid and fuid are concatenated unencoded, so callers must pass URL-safe values such as
		// numeric ids.
		String urlinfo = this.USER_IS_OR_UN_FOLLOW + "&" + "uid=" + uid + "&fuid=" + fuid;
		
		RequestAPI  requestapi=new RequestAPI();
		String response = requestapi.httpget(urlinfo);
		return response;
	}
	
	public String follow_user (String uid, String fuid) throws Exception {
		String urlinfo = this.FOLLOW_USER + "&" + "uid=" + uid + "&fuid=" + fuid;
		
		RequestAPI  requestapi=new RequestAPI();
		String response = requestapi.httpget(urlinfo);
		return response;
	}
	
	public String unfollow_user (String uid, String fuid) throws Exception {
		String urlinfo = this.UNFOLLOW_USER + "&" + "uid=" + uid + "&fuid=" + fuid;
		
		RequestAPI  requestapi=new RequestAPI();
		String response = requestapi.httpget(urlinfo);
		return response;
	}
	
	/**
	 * Only uid is sent; any paging is left to the server's defaults.
	 */
	public String get_user_follows (String uid)throws Exception {
		String urlinfo = this.FOLLOW_USER_LIST + "&" + "uid=" +uid;
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(urlinfo);
		return response;
	}
	
	public void shutdownConnection() {
		RequestAPI  requestapi = new RequestAPI();
		requestapi.shutdownConnection();
	}
}
