package com.zendano.sdk;

public class Homepage_Api {

	private String GET_HOMEPAGE_UP = "http://api.service.example/api/?m=user&a=get_user";

	/**
	 * Header of another user's home page: {avatar, user_name, follows, fans, ride_mileage}, or
	 * "false". Same endpoint as My_API.get_my_info. The last two arguments are always null at the
	 * call site and are not sent.
	 */
	public String get_homepage_up(String fuid, String unused1, String unused2) throws Exception {
		String urlinfo = GET_HOMEPAGE_UP + "&uid=" + fuid;
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpget(urlinfo);
	}
}
