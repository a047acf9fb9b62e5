/*
 * Contract for fetching a URL with GET and returning its body as a string.
 */
package com.zendano.sdk;

public interface RequestAPIInter {
	public String httpget(String url) throws Exception;
}
