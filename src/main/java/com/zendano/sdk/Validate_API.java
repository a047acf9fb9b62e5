/*
 * Sends one field per call to the server's validate action so that email, user name, password or
 * confirmation can be checked individually. Each call returns the server's raw reply, or null on
 * failure.
 */
package com.zendano.sdk;

import java.net.URLEncoder;

public class Validate_API {
	private String MODULER_VALIDATE_URL = "http://www.ridehub.example/bikeapi/?m=user&a=validate";

	public String email_validate(String email) throws Exception{
		// Values are URL-encoded as UTF-8, so characters such as "@" or "+" arrive intact.
		String urlinfo = this.MODULER_VALIDATE_URL + "&email=" + URLEncoder.encode(email, "UTF-8");
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(urlinfo);
		return response;
	}
	
	public String user_name_validate(String user_name) throws Exception{
		String urlinfo = this.MODULER_VALIDATE_URL + "&user_name=" + URLEncoder.encode(user_name, "UTF-8");
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(urlinfo);
		return response;
	}
	
	public String password_validate(String password) throws Exception{
		// The password travels in the query string; httpget masks it to "password=***" before
		// logging.
		String urlinfo = this.MODULER_VALIDATE_URL + "&password=" + URLEncoder.encode(password, "UTF-8");
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(urlinfo);
		return response;
	}
	
	public String confirm_password(String confirm_password) throws Exception{
		// This value is appended without encoding, so it must already be URL-safe.
		String urlinfo = this.MODULER_VALIDATE_URL + "&confirm_password=" + confirm_password;
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(urlinfo);
		return response;
	}
	
	public void shutdownConnection() {
		RequestAPI requestapi = new RequestAPI();
		requestapi.shutdownConnection();
	}
}
