/*
 * Wraps the service's user-account HTTP endpoints as one method per call, and each method returns
 * the raw response string from RequestAPI without parsing it. The endpoint URLs are instance
 * fields that already carry a query string. GET-style methods append "&name=value" pairs to that
 * URL and call httpget. The other methods collect NameValuePair lists and call httpPost, or
 * httpPostWithFile for the avatar. Every method builds a fresh RequestAPI, so My_API keeps no
 * request state between calls, and optional arguments are dropped when null, -1 or judged empty by
 * MyGlobal.isStringNull, depending on the method.
 */
package com.zendano.sdk;

import com.zendano.bikeceo.common.MyGlobal;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds no state besides the endpoint strings, so one instance can serve any number of calls; the
 * fields are plain instance fields rather than constants, and no method reassigns them.
 */
public class My_API {

	/**
	 * Every endpoint below already contains "?m=...&a=...", which is why the methods append their
	 * parameters starting with "&" rather than "?".
	 */
	private String UPDATE_USER_INFO = "http://api.service.example/api/?m=my&a=update_account";
	private String UPDATE_USER_PASSWORD = "http://api.service.example/api/?m=my&a=update_password";


	/**
	 * GET_MY_INFO and GET_MY_INF hold the same URL; get_my_info uses the first and getMyInfo the
	 * second, so both methods send the same request.
	 */
	private String GET_MY_INFO = "http://api.service.example/api/?m=user&a=get_user";
	private String GET_MY_FOLLOWS = "http://api.service.example/api/?m=my&a=my_follows";
	private String GET_MY_FANS = "http://api.service.example/api/?m=my&a=my_fans";
	private String GET_ARTICLE_PUBLISHED = "http://api.service.example/api/?m=my&a=my_articles";
	private String GET_ACTIVITY_PUBLISHED = "http://api.service.example/api/?m=my&a=my_activitys";
	private String GET_FOLLOWS_COUNT = "http://api.service.example/api/?m=my&a=my_followed_article_activity_count";
	private String UPLOAD_AVARTAR = "http://api.service.example/api/?m=my&a=upload_avartar";
	private String SEARCH_MY_FOLLOWS = "http://api.service.example/api/?m=my&a=search_follows";
	private String SEARCH_USERS = "http://api.service.example/api/?m=user&a=search_user";
	
	private String GET_NEW_SIGNATURE = "http://api.service.example/api/?m=my&a=my_signature";
	private String ADD_SIGNATURE = "http://api.service.example/api/?m=my&a=write_signature";
	private String GET_MY_DYNAMICS = "http://api.service.example/api/?m=my&a=my_dynamics";


	private String FEEDBACK = "http://api.service.example/api/?m=app&a=feedback";

	private String GET_MY_INF = "http://api.service.example/api/?m=user&a=get_user";

	private String UPDATE_MY_POSITION = "http://api.service.example/api/?m=my&a=update_my_position";
	private String GET_MY_RIDE_STATUS = "http://api.service.example/api/?m=my&a=my_ride_status";

	private String GET_MY_MILLEAGE_LIST = "http://api.service.example/api/?m=my&a=my_routes";

	private String GET_MY_REMIND_COUNTS = "http://api.service.example/api/?m=my&a=my_remind_counts";
	private String GET_MY_REMIND_LIST = "http://api.service.example/api/?m=my&a=my_reminds";
	private String SEND_PRIVATE_MSG = "http://api.service.example/api/?m=my&a=send_message";
	private String SET_MSG_HAS_READ = "http://api.service.example/api/?m=my&a=read_remind";
	private String GET_MSG_DETAILS = "http://api.service.example/api/?m=my&a=get_dynamic_remind";

	private String LOGIN = "http://api.service.example/api/?m=my&a=account_login";
	private String FORGET_PASSWORD = "http://api.service.example/api/?m=my&a=account_forget";
	private String REGISTER = "http://api.service.example/api/?m=my&a=account_register";

	private String GET_ACTIVITY_MYFOLLOWS = "http://api.service.example/api/?m=my&a=my_followed_activitys";
	private String GET_ARTICLE_MYFOLLOWS = "http://api.service.example/api/?m=my&a=my_followed_articles";

	private String GET_EQUIPMENT = "http://api.service.example/api/?m=my&a=my_bike";
	private String UPDATE_EQUIPMENT = "http://api.service.example/api/?m=my&a=update_my_bike";

	private String GET_MY_ACTIVITY_BUILD = "http://api.service.example/api/?m=my&a=my_founded_activitys";
	private String GET_MY_ACTIVITY_JOIN = "http://api.service.example/api/?m=my&a=my_joined_activitys";
	private String GET_ALL_NEARBY_FRIENDS = "http://api.service.example/api/?m=my&a=get_nearby_users";
	private String READ_MSG_ONEKEY = "http://api.service.example/api/?m=my&a=read_all_remind";
	private String GET_ALL_NEARBY_MOTORS = "http://api.service.example/api/?m=shop&a=get_nearby_shops";
	private String GET_RECOMMEND_USERS = "http://api.service.example/api/?m=my&a=get_recommend_users";
	
	private String FOLLOW_MANY_USERS = "http://api.service.example/api/?m=user&a=follow_users";
	
	private String GET_BAIDU_PUSH_TOKEN = "http://api.service.example/api/?m=my&a=my_device_token";
	private String UPDATE_BAIDU_PUSH_TOKEN = "http://api.service.example/api/?m=my&a=update_my_device_token";
	
	private String GET_PRIVATE_LIST = "http://api.service.example/api/?m=my&a=rec_messages_record";

	/**
	 * Issues a GET with only uid; a null uid becomes the literal text "null" in the query, because
	 * Java string concatenation turns null into that word.
	 */
	public String getMyInfo(String uid) throws Exception {
		String url = GET_MY_INF;
		url += "&uid=" + uid;
		RequestAPI request = new RequestAPI();
		return request.httpget(url);
	}

	/**
	 * All four values are posted as strings, in the order uid, longitude, latitude, altitude,
	 * exactly as the caller formatted them; no range or format check is made here.
	 */
	public String updateMyPosition(String uid, String longitude, String latitude, String altitude) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("longitude", longitude));
		params.add(new BasicNameValuePair("latitude", latitude));
		params.add(new BasicNameValuePair("altitude", altitude));

		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(UPDATE_MY_POSITION, params);
	}

	/**
	 * Same single-uid GET shape as getMyInfo, but this method declares no checked exception, so
	 * callers are not forced to catch one.
	 */
	public String getMyStatus(String uid) {
		String url = GET_MY_RIDE_STATUS;
		url += "&uid=" + uid;

		RequestAPI request = new RequestAPI();

		return request.httpget(url);
	}

	/**
	 * Posts the paging fields start and limit together with uid and id; every pair is added
	 * unconditionally, including those whose value is null.
	 */
	public String getMyMilleageList(String uid, String start, String limit, String id) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		params.add(new BasicNameValuePair("id", id));

		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(GET_MY_MILLEAGE_LIST, params);
	}

	/**
	 * Both values go into the query as given; for example, uid "42" and reminds_status "0" produce
	 * the endpoint URL followed by "&uid=42&reminds_status=0".
	 */
	public String getRemindCounts(String uid, String reminds_status) throws Exception {
		String url = GET_MY_REMIND_COUNTS;
		url += "&uid=" + uid + "&reminds_status=" + reminds_status;

		RequestAPI request = new RequestAPI();
		return request.httpget(url);
	}

	public String getMyRemindList(String uid, String start, String limit, String status, String id) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		// status is the only optional field here, and it is left out when null or empty;
		// getMyRemindList("42", "0", "20", "", "7") posts uid, start, limit and id but no status.
		if (status != null && !status.equals(""))
			params.add(new BasicNameValuePair("status", status));
		params.add(new BasicNameValuePair("id", id));

		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(GET_MY_REMIND_LIST, params);
	}

	/**
	 * 发私信或发消息
	 * @param uid
	 * @param rec_uid
	 * @param content
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public String sendPrivateMsg(String uid, String rec_uid, String content, String id) throws Exception {
		// uid, rec_uid and content are always posted, and the pairs are sent in the order they are
		// added.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("rec_uid", rec_uid));
		params.add(new BasicNameValuePair("content", content));
		// id is added only when MyGlobal.isStringNull(id) returns false, so callers can pass null
		// to leave it out of the body.
		if(!MyGlobal.isStringNull(id)) {
			params.add(new BasicNameValuePair("id", id));
		}

		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(SEND_PRIVATE_MSG, params);
	}

	/**
	 * 设置已读消息
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public String setMsgHasRead(String id) throws Exception {
		// The request carries only id and no uid; the id is appended unchanged, and a null id is
		// sent as the text "null".
		String url = SET_MSG_HAS_READ;
		url += "&id=" + id;

		RequestAPI request = new RequestAPI();
		return request.httpget(url);
	}

	/**
	 * Builds exactly the same query shape as setMsgHasRead, and only the endpoint field differs,
	 * so the two are easy to mix up when editing a URL.
	 */
	public String getMsgDetails(String id) throws Exception {
		String url = GET_MSG_DETAILS;
		url += "&id=" + id;

		RequestAPI request = new RequestAPI();
		return request.httpget(url);
	}
	
	/**
	 * 用户注册并保存个人信息
	 * @param email
	 * @param user_name
	 * @param password
	 * @param confirm_password
	 * @param gender
	 * @param birth
	 * @param reside_province
	 * @param reside_city
	 * @param bicycle_model
	 * @param hobby
	 * @param introduce
	 * @return
	 * @throws Exception
	 */
	public String saveMyInfo(String email, String user_name, String password,
			String confirm_password, String gender, String birth, String reside_province,
			String reside_city, String bicycle_model, String hobby, String introduce) throws Exception {
		// Posts to the same REGISTER endpoint as register. Here the first four fields are always
		// sent, and each remaining field is sent only when it is not null. A caller with no gender
		// therefore omits that pair instead of sending one with a null value.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("user_name", user_name));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("confirm_password", confirm_password));
		if(gender != null)
			params.add(new BasicNameValuePair("gender", gender));
		if(birth != null)
			params.add(new BasicNameValuePair("birth", birth));
		if(reside_province != null)
			params.add(new BasicNameValuePair("reside_province", reside_province));
		if(reside_city != null)
			params.add(new BasicNameValuePair("reside_city", reside_city));
		if(bicycle_model != null)
			params.add(new BasicNameValuePair("bicycle_model", bicycle_model));
		if(hobby != null)
			params.add(new BasicNameValuePair("hobby", hobby));
		if(introduce != null)
			params.add(new BasicNameValuePair("introduce", introduce));

		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(REGISTER, params);
	}
	

	public String getEquipment(String uid) throws Exception {

		// Single-uid GET; the uid is appended as given, so a null uid is sent as the text "null".
		String url = GET_EQUIPMENT;
		url += "&uid=" + uid;
		RequestAPI request = new RequestAPI();
		return request.httpget(url);
	}

	public String updateEquipment(String uid, String model_name, String frame_model, String brake_system, String drive_system) throws Exception {
		// All five pairs are posted whatever their values; none of the equipment fields is
		// optional in this request.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("model_name", model_name));
		params.add(new BasicNameValuePair("frame_model", frame_model));
		params.add(new BasicNameValuePair("brake_system", brake_system));
		params.add(new BasicNameValuePair("drive_system", drive_system));

		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(UPDATE_EQUIPMENT, params);
	}

	public String getMyActivityBuild(String uid, String start, String limit, String aid) throws Exception {
		// aid is optional and is left out only when null; an empty string is still posted as an
		// aid pair, unlike the methods here that test with MyGlobal.isStringNull.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		if(aid != null)
			params.add(new BasicNameValuePair("aid", aid));

		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(GET_MY_ACTIVITY_BUILD, params);
	}

	public String getMyActivityJoin(String uid, String start, String limit, String aid) throws Exception {
		// Same body as getMyActivityBuild apart from the endpoint and the optional value: aid is
		// posted under the key id here, and only when it is not null.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		if(aid != null)
			params.add(new BasicNameValuePair("id", aid));

		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(GET_MY_ACTIVITY_JOIN, params);
	}

	public String getNearbyFriends(double longitude, double latitude, int gender, int start, int limit, String uid) throws Exception {
		// Builds a GET query in which -1 means no gender filter and no limit, while start is
		// always sent. For example, longitude 113.3, latitude 23.1, gender -1, start 0 and limit
		// 20 give "&longitude=113.3&latitude=23.1&start=0&limit=20". "&uid=" is appended when
		// MyGlobal.isStringNull(uid) is false.
		String url = GET_ALL_NEARBY_FRIENDS;
		url += "&longitude=" + longitude;
		url += "&latitude=" + latitude;
		if(gender != -1) {
			url += "&gender=" + gender;
		}
		url += "&start=" + start;
		if(limit != -1) {
			url += "&limit=" + limit;
		}
		if(!MyGlobal.isStringNull(uid)) {
			url += "&uid=" + uid;
		}
		
		RequestAPI request = new RequestAPI();
		return request.httpget(url);
	}
	
	public String getNearbyMotors(double longitude, double latitude, String cid, int start,
			int limit, String shop_id) throws Exception {
		// Same coordinate query as getNearbyFriends, but limit is always appended with no -1
		// check, and shop_id is added only when MyGlobal.isStringNull(shop_id) returns false.
		String url = GET_ALL_NEARBY_MOTORS;
		url += "&longitude=" + longitude;
		url += "&latitude=" + latitude;
		if(cid != null) {
			url += "&gender=" + cid;
		}
		url += "&start=" + start;
		url += "&limit=" + limit;
		if(!MyGlobal.isStringNull(shop_id)) {
			url += "&shop_id=" + shop_id;
		}
		
		RequestAPI request = new RequestAPI();
		return request.httpget(url);
	}

	public String readMsgOnekey(String uid) throws Exception{
		// Takes only uid, unlike setMsgHasRead, which takes a single message id.
		String url = READ_MSG_ONEKEY;
		url += "&uid=" + uid;
		RequestAPI request = new RequestAPI();
		return request.httpget(url);
	}
	
	//登录
	public String login(String account, String password) throws Exception {
		// The account and password go in the POST body rather than the URL; the response string is
		// returned as is, so any success check is up to the caller.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("account", account));
		params.add(new BasicNameValuePair("password", password));
		
		RequestAPI requestapi = new RequestAPI();
		String response =  requestapi.httpPost(LOGIN, params);
		
		return response;
	}
	
	//忘记密码
	public String forget_password(String account) throws Exception {
		// Posts only the account value; no uid or other field is needed for this request.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("account", account));
		
		RequestAPI requestapi = new RequestAPI();
		String response =  requestapi.httpPost(FORGET_PASSWORD, params);
		
		return response;
	}
	
	//注册
	public String register(String email, String user_name, String password,
			String confirm_password, String gender,	String birth, String reside_province,
			String reside_city, String bicycle_model, String hobby,
			String introduce) throws Exception {
		// Every pair is added unconditionally, so null optional values reach httpPost as pairs
		// with null values; saveMyInfo posts to the same endpoint but drops null optional fields.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("user_name", user_name));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("confirm_password", confirm_password));		
		params.add(new BasicNameValuePair("gender", gender));
		params.add(new BasicNameValuePair("birth", birth));
		params.add(new BasicNameValuePair("reside_province", reside_province));
		params.add(new BasicNameValuePair("reside_city", reside_city));
		params.add(new BasicNameValuePair("bicycle_model", bicycle_model));
		params.add(new BasicNameValuePair("hobby", hobby));
		params.add(new BasicNameValuePair("introduce", introduce));
		RequestAPI requestapi = new RequestAPI();
		String response =  requestapi.httpPost(REGISTER, params);
		return response;
	}
	
	//完善信息
	public String update_info(String uid, String user_name, String gender, String birth, String reside_province, 
			String reside_city, String hobby, String introduce) throws Exception {
		// Posts uid plus seven profile fields to UPDATE_USER_INFO. Unlike register, it sends no
		// email, password or bicycle_model, and all eight pairs are sent even when null.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("user_name", user_name));		
		params.add(new BasicNameValuePair("gender", gender));
		params.add(new BasicNameValuePair("birth", birth));
		params.add(new BasicNameValuePair("reside_province", reside_province));
		params.add(new BasicNameValuePair("reside_city", reside_city));
		params.add(new BasicNameValuePair("hobby", hobby));
		params.add(new BasicNameValuePair("introduce", introduce));
		RequestAPI requestapi = new RequestAPI();
		String response =  requestapi.httpPost(UPDATE_USER_INFO, params);
		return response;
	}


	
	
	//更新密码
	public String update_password(String uid, String oldpassword, String password, String confirm_password) throws Exception {
		// All four values are posted as given; nothing here checks that password equals
		// confirm_password or that it differs from oldpassword.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("oldpassword", oldpassword));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("confirm_password", confirm_password));
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(UPDATE_USER_PASSWORD, params);
	}
	
	
	//其它成员的用户信息
	// 获取用户基本信息
	// 参数：
	// uid : 被查看者的用户uid
	public String get_my_info(String uid)  throws Exception {
		// Builds the URL in one concatenation; the request is identical to the one getMyInfo
		// sends.
		String urlinfo = GET_MY_INFO + "&uid=" + uid;
		RequestAPI requestapi = new RequestAPI();
		String response =  requestapi.httpget(urlinfo);
		return response;
	}
	
	
	public String get_my_accout(String uid) throws Exception {
		// This endpoint URL is written inline instead of in a field, so a change of host must be
		// made here as well as in the fields above.
		String urlinfo = "http://api.service.example/api/?m=my&a=my_profile&uid=" + uid;
		RequestAPI requestapi = new RequestAPI();
		String response =  requestapi.httpget(urlinfo);
		return response;

	}	
	
	
	/**
	 * Like get_my_accout, this method builds its URL inline, with a different action name; uid is
	 * appended unchanged.
	 */
	public String getMyAccount(String uid) throws Exception {
		//参数：
		// uid : 用户uid
		String urlinfo = "http://api.service.example/api/?m=my&a=my_account&uid=" + uid;
		RequestAPI requestapi = new RequestAPI();
		String response =  requestapi.httpget(urlinfo);
		return response;

	}
	
	// 获取我关注的人
	// uid : 
	// 开始：start
	// 分页获取条数：limit
	public String get_myFollows(String uid, String start, String limit) throws Exception {
		// Same three-field paging body as get_myFans_info, get_article_published,
		// get_activity_published and get_my_dynamics; only the endpoint field differs between
		// them.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		RequestAPI requestapi = new RequestAPI();
		String response =  requestapi.httpPost(GET_MY_FOLLOWS,params);
		return response;	
		
	}
	
	

	// 获取粉丝信息
	// 参数：
	// uid : 用户id 开始：start
	// 分页获取条数：limit
	public String get_myFans_info(String uid, String start, String limit) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(GET_MY_FANS,params);		

	}
	
	
	
	// 获取我发布的文章
	// 参数：
	// uid : 
	// 开始：start
	// 分页获取条数：limit
	public String get_article_published(String uid, String start, String limit) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(GET_ARTICLE_PUBLISHED,params);
	}	
	
	
	
	// 获取我所有发布的活动
	// 参数：
	// uid : 
	// 开始：start
	// 分页获取条数：limit
	public String get_activity_published(String uid, String start, String limit) throws Exception {		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(GET_ACTIVITY_PUBLISHED,params);
	}	
	
	
	
	// 获取我关注的活动信息
	// 参数：
	// uid : 
	// 开始：start
	// 分页获取条数：limit
	// aid
	// status 状态（可为空）
	public String get_myfollows_activity(String uid, String start, String limit, String aid, String status) throws Exception {		
		// aid and status are each added only when not null, so an empty string is still posted,
		// while null drops the field.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		if(aid != null)
			params.add(new BasicNameValuePair("aid", aid));
		if(status != null)
			params.add(new BasicNameValuePair("status", status));
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(GET_ACTIVITY_MYFOLLOWS,params);
	}		
	
	
	// 获取我关注的关注的自行车文章信息
	// 参数：
	// uid : 
	// 开始：start
	// 分页获取条数：limit
	// aid
	// type（可为空）
	public String get_myfollows_article(String uid, String start, String limit,
			String aid, String type) throws Exception {		
		// Follows the same rule as get_myfollows_activity: aid and type are omitted only when
		// null, not when empty.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		if(aid != null)
			params.add(new BasicNameValuePair("aid", aid));
		if(type != null)
			params.add(new BasicNameValuePair("type", type));
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(GET_ARTICLE_MYFOLLOWS,params);
	}		
	

	// 获取我文章、活动、关注的人数和粉丝数
	// 	uid : 
	public String get_follows_count(String uid) throws Exception {		
		// Sends its single uid in a POST body, while other single-uid lookups in this class, such
		// as getEquipment, use a GET query.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(GET_FOLLOWS_COUNT,params);
	}		
	
	
	//上传头像	
	public String upload_avartar(String uid, String avartarPath) throws Exception {
		// uid travels as an ordinary form field; the file at avartarPath is handed to
		// httpPostWithFile under the part name "avartar", and the last two arguments are passed as
		// null.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));		
		RequestAPI requestapi = new RequestAPI();
		String picParmas = "avartar";
		return requestapi.httpPostWithFile(UPLOAD_AVARTAR, params, picParmas, avartarPath, null, null);
	}
	
	
	// 搜索我关注的人
	// uid 自己uid
	// 开始：start
	// 分页获取条数：limit
	// 查找的用户关键字：key
	public String search_follows(String uid, String key, String start, String limit) throws Exception {		
		// key is posted unconditionally, so an empty or null search string is still sent as a
		// pair, along with uid, start and limit.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("key", key));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(SEARCH_MY_FOLLOWS,params);		
	}
	
	
	/**
	 * Unlike search_follows, uid is optional here and is included only when
	 * MyGlobal.isStringNull(uid) returns false, so a search can be made with no uid.
	 */
	public String searchUsers(String key, String start, String limit, String uid) throws Exception {		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("key", key));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		if(!MyGlobal.isStringNull(uid)) {
			params.add(new BasicNameValuePair("uid", uid));
		}
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(SEARCH_USERS, params);		
	}
	
	
	// 获取最新的个性签名
	// 参数:
	// uid
	public String get_new_signature(String uid) throws Exception {	
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(GET_NEW_SIGNATURE,params);		
	}
	
	

	// 添加个性签名
	// 参数:
	// uid
	// signature
	public String add_new_signature(String uid, String signature) throws Exception {	
		// Both uid and signature are always posted; no length or content check is made on
		// signature here.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("signature", signature));
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(ADD_SIGNATURE,params);		
	}

	// 获取动态信息
	// 参数
	// uid
	// 开始：start
	// 分页获取条数：limit
	public String get_my_dynamics(String uid, String start, String limit) throws Exception {	
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(GET_MY_DYNAMICS,params);		
	}
	
	
	
	//提交意见反馈
	public String feedback(String email, String user_name, String feed_email,
			String feed_name, String subject, String body) throws Exception {	
		// Posts six fields and no uid: email and user_name go alongside separate feed_email and
		// feed_name values, and all six are sent even when null.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("user_name", user_name));
		params.add(new BasicNameValuePair("feed_email", feed_email));
		params.add(new BasicNameValuePair("feed_name", feed_name));
		params.add(new BasicNameValuePair("subject", subject));
		params.add(new BasicNameValuePair("body", body));
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(FEEDBACK,params);	
	}
	
	
	// 收到的私信和收到的消息
	//参数
	//uid
	//对方的uid：rec_uid
	//开始：start
	//分页获取条数：limit
	public String getPrivateMsgList(String uid, String rec_uid, String start, String limit, String id) throws Exception {
		// id is optional and uses the same MyGlobal.isStringNull check as sendPrivateMsg; uid,
		// rec_uid, start and limit are always posted.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("rec_uid", rec_uid));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		if(!MyGlobal.isStringNull(id)) {
			params.add(new BasicNameValuePair("id", id));
		}
		
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(GET_PRIVATE_LIST, params);	
	}
	
	
	/**
	 * The coordinates are strings here, unlike the double parameters of getNearbyFriends, so their
	 * text is posted exactly as the caller formats it.
	 */
	public String getRecommendList(String uid, String longitude, String latitude, String start, String limit) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("longitude", longitude));
		params.add(new BasicNameValuePair("latitude", latitude));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(GET_RECOMMEND_USERS, params);	
	}

	
	/**
	 * The whole uid_set string is posted under the key users; this method neither splits nor joins
	 * ids, so its format is up to the caller.
	 */
	public String FollowManyUsers(String uid, String uid_set) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("users", uid_set));
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(FOLLOW_MANY_USERS, params);
	}
	
	/**
	 * All four pairs are posted unconditionally to UPDATE_BAIDU_PUSH_TOKEN, in the order uid,
	 * type, token, channel.
	 */
	public String updateBaiduPushToken(String uid, String type, String token, String channel) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("type", type));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("channel", channel));
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(UPDATE_BAIDU_PUSH_TOKEN, params);
	}
	
	/**
	 * Creates a new RequestAPI and calls shutdownConnection on it, since My_API holds no
	 * RequestAPI instance of its own to close.
	 */
	public void shutdownConnection() {
		RequestAPI requestapi = new RequestAPI();
		requestapi.shutdownConnection();
	}
}
