package com.zendano.sdk;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Groups_API {

	private String GET_FOLLOWS_DYNAMICS = "http://api.service.example/api/?m=my&a=my_follows_dynamics";

	/**
	 * News of the users uid follows, as a JSON array. lastId is the id of the last row shown, or
	 * null for the newest page.
	 */
	public String get_groups_date(String uid, String lastId, String start, String limit) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		if (lastId != null)
			params.add(new BasicNameValuePair("id", lastId));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(GET_FOLLOWS_DYNAMICS, params);
	}
}
