/*
 * Wraps the bike-activity endpoints of one HTTP service as one method per action: each request
 * method builds its request, sends it through a fresh RequestAPI and returns the server's response
 * string without parsing it. Requests take one of three shapes: a GET URL with URL-encoded query
 * parameters appended to a fixed endpoint, a POST of NameValuePair form fields, or a POST that
 * also carries up to two files through httpPostWithFile. The only shared state is the set of
 * endpoint URL fields, which no method changes, so the methods need no call order. Exceptions from
 * encoding or from RequestAPI propagate to the caller.
 */
package com.zendano.sdk;

import com.zendano.bikeceo.common.MyGlobal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Endpoint URLs already contain the "?m=activity&a=..." query, so methods append further
 * parameters starting with "&" rather than "?".
 */
public class Activity_API {
	// 根据aid获取大事件
	private String GET_ACTIVITY_BY_AID = "http://api.example/service/?m=activity&a=get_activity";
	// 最新事件列表
	private String GET_ACTIVITY_NEW = "http://api.example/service/?m=activity&a=latest_activity";
	// 事件是否跟随
	private String ACTIVITY_IS_FOLLOW = "http://api.example/service/?m=activity&a=is_follow";
	// 跟随事件
	private String FOLLOW_ACTIVITY = "http://api.example/service/?m=activity&a=follow";
	// 取消跟随事件
	private String UN_FOLLOW_ACTIVITY = "http://api.example/service/?m=activity&a=unfollow";
	// 转播事件
	private String RELAY_ARTIVITY = "http://api.example/service/?m=activity&a=relay";

	// 发表事件 写
	private String WRITE_ARTIVITY = "http://api.example/service/?m=activity&a=publish";
	/**
	 * 搜索大事件
	 */
	private String SEARCH_ACTIVITY = "http://api.example/service/?m=activity&a=search_activity";
	/**
	 * Same URL as SEARCH_ACTIVITY; searchActivity reaches it by GET with query parameters,
	 * get_more_search by POST with form fields.
	 */
	private String SEARCH_MORE_ACTIVITY = "http://api.example/service/?m=activity&a=search_activity";
	/**
	 * Same URL as GET_ACTIVITY_NEW and GET_ACTIVITY_LATEST; the three callers differ only in GET
	 * versus POST and in which parameters they send.
	 */
	private String GET_MORE_ACTIVITY = "http://api.example/service/?m=activity&a=latest_activity";
	/**
	 * 事件评论
	 */
	private String REPLAY_COMMENT_ACTIVITY = "http://api.example/service/?m=activity&a=reply_comment";
	// 大事件创建
	private String SAVE_ACTIVITY = "http://api.example/service/?m=activity&a=save_activity";
	// 活动的开始
	private String START_ACTIVITY = "http://api.example/service/?m=activity&a=start_activity";
	// 活动的结束
	private String FINISH_ACTIVITY = "http://api.example/service/?m=activity&a=finish_activity";
	// 判断是否申请活动
	private String ACTICITY_IS_APPLY = "http://api.example/service/?m=activity&a=is_apply";
	// 申请活动
	private String APPLY_ACTIVITY = "http://api.example/service/?m=activity&a=apply";
	// 取消申请
	private String UNAPPLY_ACTIVITY = "http://api.example/service/?m=activity&a=unapply";
	// 获取申请列表
	private String GET_APPLY_LIST = "http://api.example/service/?m=activity&a=get_activity_applys";
	// 获取评论最新
	private String GET_COMMENT_NEW = "http://api.example/service/?m=activity&a=get_activity_comments";
	// 获取评论
	private String GET_COMMENT_BY_PID = "http://api.example/service/?m=activity&a=get_activity_comment";
	/**
	 * Used by comment_artivity as a plain form POST, unlike REPLAY_COMMENT_ACTIVITY, which is sent
	 * with a file upload.
	 */
	private String COMMENT_ACTIVITY = "http://api.example/service/?m=activity&a=save_activity_comment";
	// 更新记录
	private String UPDATE_MY_MILLEAGE = "http://api.example/service/?m=activity&a=update_activity_route";
	//APP首页展示地点主地图
	private String GET_ACTIVITY_HOME = "http://api.example/service/?m=activity&a=get_activity_home_pics" ;
	//查询附近活动
	private String GET_ACTIVITY_NEARBY = "http://api.example/service/?m=activity&a=nearby_activity" ;
	//查询最新活动
	private String GET_ACTIVITY_LATEST = "http://api.example/service/?m=activity&a=latest_activity" ;
	//活动分类列表
	private String GET_ACTIVITY_CATS = "http://api.example/service/?m=activity&a=get_activitycats_by_parent" ;
	//根据分类ID活动列表
	private String GET_ACTIVITY_BY_CAT = "http://api.example/service/?m=activity&a=get_activity_by_cat" ;
	//把用户从活动中踢出
	private String KICK_USER_FROM_ACTIVITY = "http://api.example/service/?m=activity&a=refuse_apply" ;
	
	// 获取活动的轨迹路线
	private String GET_ACTIVITY_DATA = "http://api.example/service/?m=activity&a=get_activity_data";

	/**
	 * Converts any argument to text first, so a null argument becomes the four characters "null"
	 * instead of throwing; "a b&c" encodes to "a+b%26c", which keeps spaces and ampersands from
	 * breaking the query string.
	 */
	private static String encode(String value)
			throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	/**
	 * GET that fetches one activity; for aid "42" the URL ends in "&a=get_activity&aid=42".
	 */
	public String get_activity_by_aid(String aid) throws Exception {
		String urlinfo;
		urlinfo = GET_ACTIVITY_BY_AID + "&aid=" + encode(aid);
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(urlinfo);
		return response;
	}

	/**
	 * GET for the newest activities page; start "0" and limit "10" append "&start=0&limit=10".
	 */
	public String get_activity_new(String start, String limit) throws Exception {
		String urlinfo;
		urlinfo = GET_ACTIVITY_NEW + "&start=" + encode(start) + "&limit="
				+ encode(limit);
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(urlinfo);
		return response;
	}

	/**
	 * Asks, via GET, whether the given user follows the activity; the answer is whatever text the
	 * server returns.
	 */
	public String artivity_is_or_not_follow(String aid, String uid)
			throws Exception {
		String urlinfo;
		urlinfo = ACTIVITY_IS_FOLLOW + "&aid=" + encode(aid) + "&uid="
				+ encode(uid);
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(urlinfo);
		return response;
	}

	/**
	 * Follow and unfollow both use GET with the same aid and uid parameters and differ only in the
	 * endpoint's action name.
	 */
	public String follow_artivity(String aid, String uid) throws Exception {
		String urlinfo;
		urlinfo = FOLLOW_ACTIVITY + "&aid=" + encode(aid) + "&uid="
				+ encode(uid);
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(urlinfo);
		return response;
	}

	public String un_follow_artivity(String aid, String uid) throws Exception {
		String urlinfo;
		urlinfo = UN_FOLLOW_ACTIVITY + "&aid=" + encode(aid) + "&uid="
				+ encode(uid);
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(urlinfo);
		return response;
	}

	/**
	 * Sends the activity fields as a plain form POST to the publish endpoint; filePath is accepted
	 * but never added to the request, so no file is uploaded here.
	 */
	public String write_artivity(String uid, // 用户ID
			String title, // 活动标题
			String departure_city, // 出发城市
			String destination_place, // 目的地
			String departure_time, // 出发时间
			String assembling_place, // 集合地点
			String route, // 路线描述
			String kilometers, // 公里数
			String estimate_time, // 大约时间
			String instruction, // 注意事项
			String contact_method, // 联系方式
			String filePath) throws Exception {
		// Field names in these pairs must match what the server expects, since they become the
		// POST form keys.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("title", title));
		params.add(new BasicNameValuePair("departure_city", departure_city));
		params.add(new BasicNameValuePair("destination_place",
				destination_place));
		params.add(new BasicNameValuePair("departure_time", departure_time));
		params.add(new BasicNameValuePair("assembling_place", assembling_place));
		params.add(new BasicNameValuePair("route", route));
		params.add(new BasicNameValuePair("kilometers", kilometers));
		params.add(new BasicNameValuePair("estimate_time", estimate_time));
		params.add(new BasicNameValuePair("instruction", instruction));
		params.add(new BasicNameValuePair("contact_method", contact_method));

		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpPost(WRITE_ARTIVITY, params);
		return response;
	}

	/**
	 * GET that relays an activity with user text, so the content goes into the URL and must pass
	 * through encode.
	 */
	public String relay_artivity(String uid, String aid, String content)
			throws Exception {
		String urlinfo;
		// Example: content "nice ride!" becomes "&content=nice+ride%21".
		urlinfo = RELAY_ARTIVITY + "&uid=" + encode(uid) + "&aid="
				+ encode(aid) + "&content=" + encode(content);
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(urlinfo);
		return response;
	}

	/**
	 * Saves a comment by form POST; pid and parent_id are both sent as given, including null
	 * values, with no check.
	 */
	public String comment_artivity(String aid, String uid, String pid,
			String content, String parent_id) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("pid", pid));
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("content", content));
		params.add(new BasicNameValuePair("parent_id", parent_id));

		RequestAPI requestapi = new RequestAPI();
		String response = requestapi
				.httpPost(COMMENT_ACTIVITY, params);
		return response;
	}

	/**
	 * 评论事件
	 * 
	 * @param uid
	 * @param pid
	 * @param content
	 * @param filePath
	 *            多个图片的地址，用；隔开
	 * @return
	 * @throws Exception
	 */
	public String reply_comment_artivity(String uid, String pid,
			String content, String filePath) throws Exception {
		// Only uid, pid and content are form fields; the pictures go through the file part added
		// below.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("pid", pid));
		params.add(new BasicNameValuePair("content", content));
		RequestAPI requestapi = new RequestAPI();
		// Form field name under which httpPostWithFile sends the file paths; the trailing null,
		// null means no second file field is sent.
		String picParmas = "pics";
		// 发送请求
		String response = requestapi
				.httpPostWithFile(REPLAY_COMMENT_ACTIVITY, params,
						picParmas, filePath, null, null);
		return response;
	}

	/**
	 * 
	 * @param key
	 * @param start
	 * @param limit
	 * @param aid
	 *            为空时不传
	 * @return
	 * @throws Exception
	 */
	public String searchActivity(String key, String start, String limit,
			String aid) throws Exception {
		// Builds one of two GET URLs: aid is appended only when MyGlobal.isStringNull says it is
		// present, matching the javadoc's rule that an empty aid is not sent.
		String urlinfo = null;
		// Example: key "road trip", start "0", limit "20", aid "" gives
		// "&key=road+trip&start=0&limit=20" with no aid parameter, assuming isStringNull treats
		// the empty string as empty.
		if (!MyGlobal.isStringNull(aid)) {
			urlinfo = SEARCH_ACTIVITY + "&key=" + encode(key) + "&start="
					+ encode(start) + "&limit=" + encode(limit) + "&aid="
					+ encode(aid);
		} else {
			urlinfo = SEARCH_ACTIVITY + "&key=" + encode(key) + "&start="
					+ encode(start) + "&limit=" + encode(limit);
		}

		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(urlinfo);
		return response;
	}

	/**
	 * Sends the sign-up details by form POST; every field is added even when null, so the server
	 * sees all six keys.
	 */
	public String apply_activity(String aid, String uid, String tel,
			String gender, String qq, String name) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("tel", tel));
		params.add(new BasicNameValuePair("gender", gender));
		params.add(new BasicNameValuePair("qq", qq));
		params.add(new BasicNameValuePair("name", name));

		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpPost(APPLY_ACTIVITY, params);
		return response;
	}

	/**
	 * Withdraws a sign-up using the same aid and uid pair that apply_activity sends.
	 */
	public String unApplyActivity(String aid, String uid) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("uid", uid));
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(UNAPPLY_ACTIVITY, params);
	}

	/**
	 * Asks whether the user has applied, by POST rather than GET, unlike the follow check above.
	 */
	public String activity_is_or_not_apply(String aid, String uid)
			throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("uid", uid));
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpPost(ACTICITY_IS_APPLY, params);
		return response;
	}

	/**
	 * POSTs the paging values start and limit together with id and status filters for the
	 * applicant list of one activity.
	 */
	public String get_apply_list(String aid, String start, String limit,
			String id, String status) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		params.add(new BasicNameValuePair("id", id));
		params.add(new BasicNameValuePair("status", status));
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpPost(GET_APPLY_LIST, params);
		return response;
	}

	/**
	 * GET for a single comment, selected by pid alone.
	 */
	public String get_comment_by_pid(String pid) throws Exception {
		String urlinfo;
		urlinfo = GET_COMMENT_BY_PID + "&pid=" + encode(pid);
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(urlinfo);
		return response;
	}

	/**
	 * Unlike the methods that use MyGlobal.isStringNull, pid is dropped only when it is null; an
	 * empty string is still sent as "pid=".
	 */
	public String get_comment_new(String aid, String start, String limit,
			String pid) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		if (pid != null) {
			params.add(new BasicNameValuePair("pid", pid));
		}
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpPost(GET_COMMENT_NEW, params);
		return response;
	}

	/**
	 * 获取所有大事件
	 * 
	 * @param start
	 * @param aid
	 * @param limit
	 * @return
	 * @throws Exception
	 */
	public String get_more_activity(String start, String aid, String limit)
			throws Exception {
		// Paging for the latest-activity list by POST; aid is always sent, even when null, unlike
		// getActivityLatest, which may omit it.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("limit", limit));
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpPost(GET_MORE_ACTIVITY, params);
		return response;
	}

	/**
	 * 获取更多搜索结果
	 * 
	 * @param key
	 * @param start
	 * @param limit
	 * @param aid
	 * @return
	 * @throws Exception
	 */
	public String get_more_search(String key, String start, String aid,
			String limit) throws Exception {
		// Form order here is key, aid, start, limit, which differs from the parameter order of the
		// method; callers must pass start before aid.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("key", key));
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpPost(SEARCH_MORE_ACTIVITY, params);
		return response;
	}

	/**
	 * 断开连接
	 */
	public void shutdownConnection() {
		// Creates a new RequestAPI solely to call its shutdownConnection; no request is sent.
		RequestAPI requestapi = new RequestAPI();
		requestapi.shutdownConnection();
	}

	/**
	 * 开始活动
	 * 
	 * @param aid
	 *            事件id
	 * @param uid
	 *            用户id
	 * @return
	 * @throws Exception
	 */
	public String startActivity(String aid, String uid) throws Exception {
		// Marks the activity as started by the given user via form POST.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("uid", uid));
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(START_ACTIVITY, params);
	}

	/**
	 * 完成活动
	 * 
	 * @param aid
	 *            事件id
	 * @param uid
	 *            用户id
	 * @param mileage
	 *            公里数
	 * @return
	 * @throws Exception
	 */
	public String finishActivity(String aid, String uid, String mileage)
			throws Exception {
		// Reports the finished activity with the distance travelled as the mileage field.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("mileage", mileage));

		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(FINISH_ACTIVITY, params);
	}

	/**
	 * 创建活动，要上传图片
	 * 
	 * @param aid
	 *            不为空，更新活动
	 * @param uid
	 * @param title
	 * @param departure_city
	 * @param destination_place
	 * @param departure_time
	 * @param assembling_place
	 * @param route
	 * @param kilometers
	 * @param estimate_time
	 * @param content
	 * @param pics
	 * @param kml
	 * 
	 * @param qq
	 *            加入的qq群
	 * @param tel
	 *            加入的tel群
	 * @return
	 * @throws Exception
	 */
	public String saveActivity(String aid, String uid, String title,
			String departure_city, String destination_place,
			String departure_time, String assembling_place, String route,
			String kilometers, String estimate_time, String content,
			String pics, String kml, String qq, String tel) throws Exception {

		// Builds the create-or-update form: only uid and title are unconditional, and every other
		// text field is added only when it is not null.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// A non-null aid turns the save into an update, as the javadoc states; only null is
		// tested, so an empty aid is still sent.
		if (aid != null) {
			params.add(new BasicNameValuePair("aid", aid));
		}
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("title", title));
		// Null checks let callers update just the changed fields; passing null keeps a key out of
		// the request entirely.
		if (departure_city != null) {
			params.add(new BasicNameValuePair("departure_city",
					departure_city));
		}
		if (destination_place != null) {
			params.add(new BasicNameValuePair("destination_place",
					destination_place));
		}
		if (departure_time != null) {
			params.add(new BasicNameValuePair("departure_time",
					departure_time));
		}
		if (assembling_place != null) {
			params.add(new BasicNameValuePair("assembling_place",
					assembling_place));
		}
		if (route != null) {
			params.add(new BasicNameValuePair("route", route));
		}
		if (kilometers != null) {
			params.add(new BasicNameValuePair("kilometers", kilometers));
		}
		if (estimate_time != null) {
			params.add(new BasicNameValuePair("estimate_time",
					estimate_time));
		}
		if (content != null) {
			params.add(new BasicNameValuePair("content", content));
		}
		if (qq != null) {
			params.add(new BasicNameValuePair("qq", qq));
		}
		if (tel != null) {
			params.add(new BasicNameValuePair("tel", tel));
		}

		RequestAPI requestapi = new RequestAPI();
		// Uploads pics under field "pics" and the route file under "kml" in the same request as
		// the form fields.
		return requestapi.httpPostWithFile(SAVE_ACTIVITY, params, "pics", pics,
				"kml", kml);
	}

	/**
	 * 更新路径
	 * 
	 * @param aid
	 * @param uid
	 * @param mileage
	 *            公里数
	 * @param route_time
	 *            路途时间
	 * @param top_speed
	 *            顶峰时速度
	 * @param avg_speed
	 *            平均速度
	 * @param min_altitude
	 *            最小高度
	 * @param max_altitude
	 *            最大高度
	 * @param kml
	 *            更新路线
	 * @return
	 * @throws Exception
	 */
	public String updateMyMilleage(String aid, String uid, String mileage,
			String route_time, String top_speed, String avg_speed,
			String min_altitude, String max_altitude, String kml)
			throws Exception {
		// Every statistic is added unconditionally, so each call sends all eight fields even when
		// some values are null.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("mileage", mileage));
		params.add(new BasicNameValuePair("route_time", route_time));
		params.add(new BasicNameValuePair("top_speed", top_speed));
		params.add(new BasicNameValuePair("avg_speed", avg_speed));
		params.add(new BasicNameValuePair("min_altitude", min_altitude));
		params.add(new BasicNameValuePair("max_altitude", max_altitude));

		RequestAPI requestapi = new RequestAPI();
		// Passes null as the picture path, so only the kml route file is attached to this upload.
		return requestapi.httpPostWithFile(UPDATE_MY_MILLEAGE, params, "pics",
				null, "kml", kml);
	}
	
	/**
	 * APP首页展示地点主地图
	 * @return
	 * @throws Exception 
	 */
	public String getActivityHome() throws Exception {
		// Reads the endpoint field into a local; response stays null unless the check below passes
		// and the GET runs.
		String url = GET_ACTIVITY_HOME ;
		String response = null ;
		// When MyGlobal.isStringNull reports the URL as empty, the method returns null without
		// contacting the server.
		if(!MyGlobal.isStringNull(url)){
			RequestAPI request = new RequestAPI() ;
			response = request.httpget(url) ;
		}
		return response ;
	}
	/**
	 * 查询附近活动
	 * @param longitude 经度
	 * @param latitude 纬度
	 * @param start 查询start
	 * @param limit 查询多少条
	 * @param aid 为空时不传
	 * @return
	 * @throws Exception 
	 */
	public String getActivityNearby(String longitude,String latitude,String start,String limit,String aid) throws Exception {
		// Form POST for activities near a location; start and limit are always sent, while
		// longitude, latitude and aid are each added only when present.
		String url = GET_ACTIVITY_NEARBY ;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		// Each coordinate is checked on its own, so a call with only a latitude sends latitude
		// without longitude.
		if(!MyGlobal.isStringNull(longitude)){
			params.add(new BasicNameValuePair("longitude", longitude));
		}
		if(!MyGlobal.isStringNull(latitude)){
			params.add(new BasicNameValuePair("latitude", latitude));
			
		}
		if(!MyGlobal.isStringNull(aid)){
			params.add(new BasicNameValuePair("aid", aid));
			
		}
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpPost(url, params);
		return response;
		
	}
	/**
	 * 查看最近活动列表
	 * @param start 开始点
	 * @param limit 显示多少条
	 * @param aid 为空时不传
	 * @return
	 * @throws Exception 
	 */
	public String getActivityLatest(String start,String limit,String aid) throws Exception {
		// start and limit are always posted; aid is added only when MyGlobal.isStringNull reports
		// it as present.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		if(!MyGlobal.isStringNull(aid)){
			params.add(new BasicNameValuePair("aid", aid));
			
		}
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpPost(GET_ACTIVITY_LATEST, params);
		return response;
	}
	/**
	 * 获取活动分类列表
	 * @param parent_id 父分类id
	 * @param start 开始点
	 * @param limit 显示多少条
	 * @param cid 活动的分类id
	 * @return
	 * @throws Exception
	 */
	public String getActivityCats(String parent_id,String start,String limit,String cid) throws Exception {
		// parent_id, start and limit are always sent; cid narrows the result and is added only
		// when present.
		String url = GET_ACTIVITY_CATS ;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("parent_id", parent_id));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		if(!MyGlobal.isStringNull(cid)){
			params.add(new BasicNameValuePair("cid", cid));	
		}
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(url, params) ;
	}
	/**
	 * 
	 * @param cid 活动分类id
	 * @param start 开始点
	 * @param limit 显示多少条
	 * @param aid 为空时不传
	 * 
	 * @return
	 * @throws Exception 
	 */
	public String getActivityByCat(String cid,String start,String limit,String aid) throws Exception {
		// Lists activities in one category; cid, start and limit are always posted and aid only
		// when present.
		String url = GET_ACTIVITY_BY_CAT  ;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cid", cid));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));

		if(!MyGlobal.isStringNull(aid)){
			params.add(new BasicNameValuePair("aid", aid));
		}
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(url, params) ;
	}
	
	/**
	 * 把用户从活动中踢出去
	 * @param uid 被踢的用户uid
	 * @param aid 用户在其中的活动id ,就是大事件id
	 * @return
	 * @throws Exception 
	 */
	public String kickUserFromActivity(String uid,String aid) throws Exception {
		// Sends the removal as a GET with uid and aid in the query, calling the server's
		// refuse_apply action.
		String url = KICK_USER_FROM_ACTIVITY  ;
		// Order of the appended parameters does not matter to the query string, but both values
		// must pass through encode; uid "7", aid "42" gives "&uid=7&aid=42".
		url = url + "&uid="+encode(uid)+"&aid="+encode(aid) ;
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(url);
		return response ;
	}
	
	/**
	 * 获取事件的轨迹路线
	 * 
	 * @throws Exception 
	 */
	public String getActivityData(String aid,int start,int limit) throws Exception
	{
	  // start and limit are ints, so they are concatenated directly without encode; start 0, limit
	  // 20 gives "&start=0&limit=20".
	  String url = GET_ACTIVITY_DATA+"&aid="+encode(aid)+"&start="+start+"&limit="+limit;
	  RequestAPI request = new RequestAPI() ;
	  return request.httpget(url) ;
	}
}
