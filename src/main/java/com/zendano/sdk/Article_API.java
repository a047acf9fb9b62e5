/*
 * Wraps the HTTP endpoints for four kinds of content (articles, live rides, trips and diaries),
 * which callers select with the int type constants. Each request method first picks a base URL
 * from the private string fields, either by comparing the type code in an if/else chain or by
 * reading one field directly. GET-style methods then append raw query parameters to that URL by
 * string concatenation. POST-style methods instead build a NameValuePair list, plus optional file
 * paths for the upload variant. Every call builds a fresh RequestAPI and returns its response
 * string unparsed; the URL fields are only read, so no state carries over between calls.
 */
package com.zendano.sdk;

import com.zendano.bikeceo.common.MyGlobal;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Article_API {
	/**
	 * Type codes passed as the int type argument. Each dispatching method compares against them in
	 * an if/else chain, so a value outside 0–3 selects no endpoint.
	 */
	public static final int ARTICLE = 0;
	public static final int LIVE = 1;
	public static final int TRIP = 2;
	public static final int DIARY = 3;

	/**
	 * Each field from here to REPLY_COMMENT_ARTICLE serves one of the underscore-named methods
	 * near the end. Several hold the same string as a typed field below: GET_ARTILE_BY_AID matches
	 * GET_ARTICLE_DETAILS, and GET_ARTICLE_NEW and GET_MORE_ARTICLE match GET_ARTICLE_LIST. Moving
	 * an endpoint may therefore mean editing both copies.
	 */
	private String GET_ARTILE_BY_AID = "http://www.service.example/api/?m=article&a=get_article";// 行车文章的URL
	private String ARTILE_IS_FOLLOW = "http://www.service.example/api/?m=article&a=is_follow";// 问号文章是否是关注的URL
	private String UN_FOLLOW_ARTICLE = "http://www.service.example/api/?m=article&a=unfollow";// 取消关注字段的URL
	private String WRITE_ARTICLE = "http://www.service.example/api/?m=article&a=publish";// 发布文章URL
	private String RELAY_ARTICLR = "http://www.service.example/api/?m=article&a=relay";// 转发文章URL
	private String GET_ARTICLE_NEW = "http://www.service.example/api/?m=article&a=latest_article";// 问号最新文章URL
	private String GET_COMMENT_BY_PID = "http://www.service.example/api/?m=article&a=get_article_comment";// 根据PID得到评论的URL
	private String GET_COMMENT_NEW = "http://www.service.example/api/?m=article&a=get_article_comments";// 问号最评论URL
	private String GET_MORE_ARTICLE = "http://www.service.example/api/?m=article&a=latest_article";// 问号最多URL
	private String SEARCH_MORE_ARTICL = "http://www.service.example/api/?m=article&a=search_article";// 查找最多文章URL
	private String REPLY_COMMENT_ARTICLE = "http://www.service.example/api/?m=article&a=reply_comment";// 回复评论文章URL


	/** 问号begin **/
	private String GET_ARTICLE_LIST = "http://www.service.example/api/?m=article&a=latest_article";// 获取动态列表
	/**
	 * From here on, fields are picked by the type-dispatching methods, one group per type
	 * constant, each with list, details, sections, search, follow and comment endpoints.
	 */
	private String GET_ARTICLE_DETAILS = "http://www.service.example/api/?m=article&a=get_article";// 获取动态详情
	private String GET_ARTICLE_SECTIONS = "http://www.service.example/api/?m=article&a=get_sections";// 获取骑行的部分列表
	private String SAVE_ARTICLE_SECTIONS = "http://www.service.example/api/?m=article&a=save_section";// 保存骑行的部分
	private String SEARCH_ARTICLE = "http://www.service.example/api/?m=article&a=search_article";// 获取搜索
	private String IS_FOLLOW_ARTICLE_SECTION = "http://www.service.example/api/?m=article&a=is_follow_section";// 获取部分文章是否是关注
	private String FOLLOW_ARTICLE_SECTION = "http://www.service.example/api/?m=article&a=follow_section";// 点赞部分骑行
	private String UNFOLLOW_ARTICLE_SECTION = "http://www.service.example/api/?m=article&a=unfollow_section";// 取消关注部分文章
	private String FOLLOW_ARTICLE = "http://www.service.example/api/?m=article&a=follow";// 关注骑行问号的URL
	private String UNFOLLOW_ARTICLE = "http://www.service.example/api/?m=article&a=unfollow";// 取消关注骑行问号的URL
	private String IS_FOLLOW_ARTICLE = "http://www.service.example/api/?m=article&a=is_follow";// 问号文章是否是关注的URL
	private String COMMENT_ARTICLE_SECTION = "http://www.service.example/api/?m=article&a=save_section_comment";// 问号部分评论URL
	private String GET_ARTICLE_SECTIONS_COMMENT_LIST = "http://www.service.example/api/?m=article&a=get_section_comments";// 问号部分评论列表URL
	private String COMMENT_ARTICLE = "http://www.service.example/api/?m=article&a=save_article_comment";// 问号文章评论URL
	private String GET_ARTICLE_COMMENT_LIST = "http://www.service.example/api/?m=article&a=get_article_comments";// 问号文章评列列表URL

	/**
	 * Read only by saveTripSection, which posts here instead of the trip group's
	 * SAVE_TRIP_SECTIONS.
	 */
	private String SAVE_TRIP_SECTION = "http://www.service.example/api/?m=my&a=save_offline_route_section";// 离线路线部分保存

	/** 公里begin **/
	private String GET_LIVE_LIST = "http://www.service.example/api/?m=live&a=latest_article";// 实时同行列表URL
	private String GET_LIVE_DETAILS = "http://www.service.example/api/?m=live&a=get_article";// 实时同行详情URL
	private String GET_LIVE_SECTIONS = "http://www.service.example/api/?m=live&a=get_sections";// 实时同行详情部分URL
	private String SAVE_LIVE_SECTIONS = "http://www.service.example/api/?m=live&a=save_section";// 实时新增部分URL
	private String SEARCH_LIVE = "http://www.service.example/api/?m=live&a=search_article";// 公里查找URL
	/**
	 * Read only by startPersonLive.
	 */
	private String SAVE_LIVE_PERSON = "http://www.service.example/api/?m=live&a=save_live";// 保存私人定制公里URL
	/**
	 * getLiveList reads this field directly; like the other live-only methods, it takes no type
	 * code.
	 */
	private String GET_LIVE_LIST_NEW = "http://www.service.example/api/?m=live&a=last_rides";// 实时同行新列表URL
	private String GET_LIVE_LIST_NEW_ACTIVITY = "http://www.service.example/api/?m=live&a=last_live_activitys";// 实时同行活动列表URL
	private String GET_LIVE_DETAILS_NEW = "http://www.service.example/api/?m=live&a=get_user_live";// 实时同行新详情URL
	private String JOIN_LIVE_ACTIVITY = "http://www.service.example/api/?m=live&a=join_live";// 参加活动
	private String FINISH_LIVE = "http://www.service.example/api/?m=live&a=finish_live";// 完成实时同行
	private String FINISH_LIVE_NEW = "http://www.service.example/api/?m=live&a=finish_live_to_route";// 完成公里并保存为路线
	/**
	 * Read only by finishLiveOnkey. It shares its module with SAVE_TRIP_SECTION rather than the
	 * live group.
	 */
	private String FINISH_LIVE_ONEKEY = "http://www.service.example/api/?m=my&a=save_offline_route_article";// 完成公里一键
	private String GET_ALL_LIVE_FRIENDS = "http://www.service.example/api/?m=live&a=get_live_applys";// 获取同行所有的好友URL
	private String FOLLOW_LIVE = "http://www.service.example/api/?m=live&a=follow";// 关注公里的URL
	private String IS_FOLLOW_LIVE = "http://www.service.example/api/?m=live&a=is_follow";// 公里文章是否是关注的URL
	private String UNFOLLOW_LIVE = "http://www.service.example/api/?m=live&a=unfollow";// 取消关注公里的URL
	private String GET_LIVE_COMMENT_LIST = "http://www.service.example/api/?m=live&a=get_article_comments";// 公里文章详情的评论列表URL
	private String COMMENT_LIVE = "http://www.service.example/api/?m=live&a=save_article_comment";// 公里文章评论URL
	private String GET_LIVE_SECTIONS_COMMENT_LIST = "http://www.service.example/api/?m=live&a=get_section_comments";// 公里部分评论列表URL
	private String COMMENT_LIVE_SECTION = "http://www.service.example/api/?m=live&a=save_section_comment";// 公里部分评论URL
	private String IS_FOLLOW_LIVE_SECTION = "http://www.service.example/api/?m=live&a=is_follow_section";// 公里部分是否是关注的URL
	private String FOLLOW_LIVE_SECTION = "http://www.service.example/api/?m=live&a=follow_section";// 公里部分关注的URL
	private String UNFOLLOW_LIVE_SECTION = "http://www.service.example/api/?m=live&a=unfollow_section";// 公里部分取消关注的URL

	/** 分享begin **/
	private String GET_TRIP_LIST = "http://www.service.example/api/?m=trip&a=latest_article";// 分享列表URL
	private String GET_TRIP_DETAILS = "http://www.service.example/api/?m=trip&a=get_article";// 分享详情URL
	private String GET_TRIP_SECTIONS = "http://www.service.example/api/?m=trip&a=get_sections";// 分享详情部分详情URL
	private String SAVE_TRIP_SECTIONS = "http://www.service.example/api/?m=trip&a=save_section";// 分享详情部分保存URL
	private String SEARCH_TRIP = "http://www.service.example/api/?m=trip&a=search_article";// 分享查找URL
	private String IS_FOLLOW_TRIP_SECTION = "http://www.service.example/api/?m=trip&a=is_follow_section";// 分享部分是否是关注URL
	private String FOLLOW_TRIP_SECTION = "http://www.service.example/api/?m=trip&a=follow_section";// 关注分享部分URL
	private String UNFOLLOW_TRIP_SECTION = "http://www.service.example/api/?m=trip&a=unfollow_section";// 取消关注分享部分URL
	private String FOLLOW_TRIP = "http://www.service.example/api/?m=trip&a=follow";// 关注分享URL
	private String IS_FOLLOW_TRIP = "http://www.service.example/api/?m=trip&a=is_follow";// 分享文章是否是关注的URL
	private String UNFOLLOW_TRIP = "http://www.service.example/api/?m=trip&a=unfollow";// 取消关注分享的URL
	private String COMMENT_TRIP_SECTION = "http://www.service.example/api/?m=trip&a=save_section_comment";// 分享部分评论URL
	private String GET_TRIP_SECTIONS_COMMENT_LIST = "http://www.service.example/api/?m=trip&a=get_section_comments";// 分享部分评论列表URL
	private String GET_TRIP_COMMENT_LIST = "http://www.service.example/api/?m=trip&a=get_article_comments";// 分享文章详情的评论列表URL
	private String COMMENT_TRIP = "http://www.service.example/api/?m=trip&a=save_article_comment";// 分享评论URL
	/**
	 * These three are reached only with type TRIP. The select, hot and new fields below are chosen
	 * by getArticleByOthers, which uses the type codes ARTICLE, LIVE and TRIP as selectors.
	 */
	private String GET_TRIP_HOME = "http://www.service.example/api/?m=trip&a=get_article_home_pics";// 分享首页URL
	private String GET_TRIP_CATS = "http://www.service.example/api/?m=trip&a=get_articlecats_by_parent";// 分享首页归类URL
	private String GET_TRIP_BY_CATS = "http://www.service.example/api/?m=trip&a=get_articles_by_cat";// 根据归类数据
	private String GET_TRIP_SELECT = "http://www.service.example/api/?m=trip&a=selected_article";// 分享精选文章的URL
	private String GET_TRIP_HOT = "http://www.service.example/api/?m=trip&a=hotest_article";// 分享最热URL
	private String GET_TRIP_NEW = "http://www.service.example/api/?m=trip&a=newest_article";// 分享最新文章URL

	/** 日记begin **/
	private String GET_DIARY_LIST = "http://www.service.example/api/?m=diary&a=latest_article";// 日记列表URL
	private String GET_DIARY_DETAILS = "http://www.service.example/api/?m=diary&a=get_article";// 日记详情URL
	private String GET_DIARY_SECTIONS = "http://www.service.example/api/?m=diary&a=get_sections";// 日记详情部分详情URL
	private String SAVE_DIARY_SECTIONS = "http://www.service.example/api/?m=diary&a=add_route_section";// 日记详情部分保存URL
	private String SEARCH_DIARY = "http://www.service.example/api/?m=diary&a=search_article";// 日记查找URL
	private String IS_FOLLOW_DIARY_SECTION = "http://www.service.example/api/?m=diary&a=is_follow_section";// 日记部分是否是关注URL
	private String FOLLOW_DIARY_SECTION = "http://www.service.example/api/?m=diary&a=follow_section";// 关注日记部分URL
	private String UNFOLLOW_DIARY_SECTION = "http://www.service.example/api/?m=diary&a=unfollow_section";// 取消关注日记部分URL
	private String FOLLOW_DIARY = "http://www.service.example/api/?m=diary&a=follow";// 关注日记URL
	private String IS_FOLLOW_DIARY = "http://www.service.example/api/?m=diary&a=is_follow";// 日记文章是否是关注的URL
	private String UNFOLLOW_DIARY = "http://www.service.example/api/?m=diary&a=unfollow";// 取消关注日记的URL
	private String COMMENT_DIARY_SECTION = "http://www.service.example/api/?m=article&a=save_section_comment";// 日记部分评论URL
	/**
	 * Read only by shareDiary2Trip; RECYCLE_DIARY below is read only by recycleDiary.
	 */
	private String SHARE_DIARY_TO_TRIP = "http://www.service.example/api/?m=diary&a=share_diary_to_trip";// 日记同步到分享URL
	private String COMMENT_DIARY = "http://www.service.example/api/?m=diary&a=save_article_comment";// 日记评论URL
	private String GET_DIARY_COMMENT_LIST = "http://www.service.example/api/?m=diary&a=get_article_comments";// 日记评论列表URL
	private String RECYCLE_DIARY = "http://www.service.example/api/?m=diary&a=hide_user_route";// 日记删除的URL

	/*
	 * 获取文章列表
	 */
	public String getArticleList(int type, String start, String limit,
			String aid) throws Exception {
		// Stays null and is returned as is when the type matches no branch. For example, type 4
		// returns null without any network call, so callers must null-check the result.
		String response = null;
		String url = null;

		// Mapping: 0 gives the article list, 1 live, 2 trip, 3 diary.
		if (type == ARTICLE)
			url = GET_ARTICLE_LIST;
		else if (type == LIVE)
			url = GET_LIVE_LIST;
		else if (type == TRIP)
			url = GET_TRIP_LIST;
		else if (type == DIARY)
			url = GET_DIARY_LIST;

		// Stops before building a request when no branch matched.
		if (url == null || url.equals(""))
			return response;

		// start, limit and aid are forwarded exactly as given; nothing is parsed or validated
		// here, and aid is sent even when null.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		params.add(new BasicNameValuePair("aid", aid));

		// A new RequestAPI per call; the body it returns is handed back to the caller unchanged.
		RequestAPI request = new RequestAPI();
		response = request.httpPost(url, params);
		return response;
	}

	/*
	 * 获取文章详情
	 */
	public String getArticleDetails(int type, String aid) throws Exception {
		// Same dispatch and null rule as getArticleList, but the request is a GET with aid in the
		// URL.
		String response = null;
		String url = null;

		if (type == ARTICLE)
			url = GET_ARTICLE_DETAILS;
		else if (type == LIVE)
			url = GET_LIVE_DETAILS;
		else if (type == TRIP)
			url = GET_TRIP_DETAILS;
		else if (type == DIARY)
			url = GET_DIARY_DETAILS;

		if (url == null || url.equals(""))
			return response;

		// The base URL already carries a query string, so parameters start with & instead of ?.
		// aid is appended without URL encoding and must already be query-safe; aid 42 appends
		// &aid=42. Because += builds a new local String, the field keeps its value and repeated
		// calls do not pile up parameters.
		url += "&aid=" + aid;

		RequestAPI request = new RequestAPI();
		response = request.httpget(url);
		return response;
	}

	/*
	 * 获取文章详情部分
	 */
	public String getArticleSections(int type, String aid, String start,
			String limit,String sid) throws Exception {
		// Same dispatch and null rule as getArticleList; all four type codes map to a sections
		// endpoint.
		String response = null;
		String url = null;

		if (type == ARTICLE)
			url = GET_ARTICLE_SECTIONS;
		else if (type == LIVE)
			url = GET_LIVE_SECTIONS;
		else if (type == TRIP)
			url = GET_TRIP_SECTIONS;
		else if (type == DIARY)
			url = GET_DIARY_SECTIONS;

		if (url == null || url.equals(""))
			return response;

		// All four fields go out unconditionally, in the order aid, start, limit, sid.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		params.add(new BasicNameValuePair("sid", sid));

		RequestAPI request = new RequestAPI();
		response = request.httpPost(url, params);
		return response;
	}

	/*
	 * 新增文章部分
	 */
	public String saveArticleSection(int type,String sid, String uid, String aid,
			String content, String imgfilePath) throws Exception {
		// Same dispatch and null rule as getArticleList, sending a multipart upload instead of a
		// plain form.
		String response = null;
		String url = null;

		if (type == ARTICLE)
			url = SAVE_ARTICLE_SECTIONS;
		else if (type == LIVE)
			url = SAVE_LIVE_SECTIONS;
		else if (type == TRIP)
			url = SAVE_TRIP_SECTIONS;
		else if (type == DIARY)
			url = SAVE_DIARY_SECTIONS;

		if (url == null || url.equals(""))
			return response;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// sid is sent only when MyGlobal.isStringNull(sid) is false, so one method covers calls
		// with and without a section id.
		if (!MyGlobal.isStringNull(sid))
			params.add(new BasicNameValuePair("sid", sid));
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("content", content));

		// The image path goes in the first file slot under form name pics. The trailing nulls
		// leave the second slot (name and path) empty; finishLive and startPersonLive fill that
		// slot with kml.
		String picParmas = "pics";
		RequestAPI request = new RequestAPI();
		response = request.httpPostWithFile(url, params, picParmas,
				imgfilePath, null, null);
		return response;
	}

	/*
	 * 查找文章
	 */
	public String searchArticle(int type, String key, String start,
			String limit, String aid) throws Exception {
		// Same dispatch and null rule as getArticleList.
		String response = null;
		String url = null;

		if (type == ARTICLE)
			url = SEARCH_ARTICLE;
		else if (type == LIVE)
			url = SEARCH_LIVE;
		else if (type == TRIP)
			url = SEARCH_TRIP;
		else if (type == DIARY)
			url = SEARCH_DIARY;

		if (url == null || url.equals(""))
			return response;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("key", key));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		// aid is optional here, unlike in search_more_article, which always sends it.
		if (!MyGlobal.isStringNull(aid))
			params.add(new BasicNameValuePair("aid", aid));

		RequestAPI request = new RequestAPI();
		response = request.httpPost(url, params);
		return response;
	}

	/*
	 * 获取同行列表
	 */
	public String getLiveList(String start, String limit, String uid)
			throws Exception {
		// Not dispatched by type: it always posts to GET_LIVE_LIST_NEW, and sends uid where
		// getArticleList sends aid.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		params.add(new BasicNameValuePair("uid", uid));

		RequestAPI request = new RequestAPI();
		return request.httpPost(GET_LIVE_LIST_NEW, params);
	}

	/*
	 * 获取同行活动列表
	 */
	public String getActivityLiveList(String start, String limit, String uid)
			throws Exception {
		// Same fields and order as getLiveList; only the endpoint differs.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		params.add(new BasicNameValuePair("uid", uid));

		RequestAPI request = new RequestAPI();
		return request.httpPost(GET_LIVE_LIST_NEW_ACTIVITY, params);
	}
	/*
	 * 获取同行详情
	 */
	public String getLiveDetails(String uid) throws Exception {
		// uid is appended raw, as in getArticleDetails. The local copy keeps the field unchanged.
		String url = GET_LIVE_DETAILS_NEW;
		url += "&uid=" + uid;

		RequestAPI request = new RequestAPI();
		return request.httpget(url);
	}

	/*
	 * 加入活动
	 */
	public String joinLiveActivity(String aid, String uid, String gender,
			String name, String qq, String tel) throws Exception {
		// All six fields are sent unconditionally, including qq and tel, so the contact details
		// travel in the POST body rather than the URL.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("gender", gender));
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("qq", qq));
		params.add(new BasicNameValuePair("tel", tel));

		RequestAPI request = new RequestAPI();
		return request.httpPost(JOIN_LIVE_ACTIVITY, params);
	}

	/*
	 * 完成同行
	 */
	public String finishLive(String aid, String uid, String mileage,
			String route_time, String top_speed, String avg_speed,
			String min_altitude, String max_altitude, String kml, String title,
			long create_time) throws Exception {
		// The ride statistics are strings passed through untouched. create_time is a long where -1
		// means "not given": -1 sends no create_time field, while 12345 sends create_time=12345.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("mileage", mileage));
		params.add(new BasicNameValuePair("route_time", route_time));
		params.add(new BasicNameValuePair("top_speed", top_speed));
		params.add(new BasicNameValuePair("avg_speed", avg_speed));
		params.add(new BasicNameValuePair("min_altitude", min_altitude));
		params.add(new BasicNameValuePair("max_altitude", max_altitude));

		// 判断下时间是否给了
		if (create_time != -1)
			params.add(new BasicNameValuePair("create_time", String.valueOf(create_time)));

		// title is optional here, whereas finishLiveOnkey always sends it.
		if (!MyGlobal.isStringNull(title))
			params.add(new BasicNameValuePair("title", title));
		// No image (null path under pics). The kml argument fills the second file slot named kml,
		// the same position startPersonLive fills with kmlPath, and the request goes to
		// FINISH_LIVE_NEW.
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPostWithFile(FINISH_LIVE_NEW, params,
				"pics", null, "kml", kml);
	}

	/*
	 * 完成同行一键
	 */
	public String finishLiveOnkey(String uid, String mileage, String route_time,
			String top_speed, String avg_speed, String min_altitude,
			String max_altitude, String kml, String title, long create_time)
			throws Exception {
		// Same statistics and create_time rule as finishLive, but without aid, posting to
		// FINISH_LIVE_ONEKEY.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("mileage", mileage));
		params.add(new BasicNameValuePair("route_time", route_time));
		params.add(new BasicNameValuePair("top_speed", top_speed));
		params.add(new BasicNameValuePair("avg_speed", avg_speed));
		params.add(new BasicNameValuePair("min_altitude", min_altitude));
		params.add(new BasicNameValuePair("max_altitude", max_altitude));

		// 判断下时间是否给了
		if (create_time != -1)
			params.add(new BasicNameValuePair("create_time", String.valueOf(create_time)));
		// A title flagged by MyGlobal.isStringNull is replaced by an empty string. Both title and
		// content are then always present and carry the same value.
		String sTitle = "";
		if (!MyGlobal.isStringNull(title))
			sTitle = title;
		params.add(new BasicNameValuePair("title", sTitle));
		params.add(new BasicNameValuePair("content", sTitle));

		// kml travels in the second file slot, as in finishLive.
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPostWithFile(FINISH_LIVE_ONEKEY,
				params, "pics", null, "kml", kml);
	}

	/*
	 * 开始私人定制公里
	 */
	public String startPersonLive(String lid, String uid, String content,
			String tiltle, String departure_city, String destination_place,
			String assembling_place, String route, String kilometers,
			String estimate_time, String kmlPath, String qq, String tel)
			throws Exception {
		// lid decides the request shape. With lid null, only uid, content and title go out, with
		// title taken from the tiltle parameter. With any non-null lid, lid plus the eight details
		// from departure_city to tel are added. The test is a plain null check, not
		// MyGlobal.isStringNull, so an empty lid counts as present.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (lid != null)
			params.add(new BasicNameValuePair("lid", lid));
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("content", content));
		params.add(new BasicNameValuePair("title", tiltle));
		if (lid != null)
			params.add(new BasicNameValuePair("departure_city", departure_city));
		if (lid != null)
			params.add(new BasicNameValuePair("destination_place",
					destination_place));
		if (lid != null)
			params.add(new BasicNameValuePair("assembling_place",
					assembling_place));
		if (lid != null)
			params.add(new BasicNameValuePair("route", route));
		if (lid != null)
			params.add(new BasicNameValuePair("kilometers", kilometers));
		if (lid != null)
			params.add(new BasicNameValuePair("estimate_time", estimate_time));
		if (lid != null)
			params.add(new BasicNameValuePair("qq", qq));
		if (lid != null)
			params.add(new BasicNameValuePair("tel", tel));

		// No image path; kmlPath goes into the second file slot named kml.
		RequestAPI requestapi = new RequestAPI();
		String picParmas = "pics";
		return requestapi.httpPostWithFile(SAVE_LIVE_PERSON,
				params, picParmas, null, "kml", kmlPath);
	}

	/*
	 * 获取同行所有的好友
	 */
	public String getLiveFriends(String aid) throws Exception {
		// aid is appended raw, as a GET parameter.
		String url = GET_ALL_LIVE_FRIENDS;
		url += "&aid=" + aid;

		RequestAPI request = new RequestAPI();
		return request.httpget(url);
	}

	/*
	 * 文章部分是否已经关注
	 */
	public String isSectionFollow(int type, String sid, String uid) {
		// The branch order differs from the methods above, but all four type codes still map to an
		// endpoint; any other code returns null with no request.
		String response = null;
		String url = null;

		if (type == ARTICLE)
			url = IS_FOLLOW_ARTICLE_SECTION;
		else if (type == TRIP)
			url = IS_FOLLOW_TRIP_SECTION;
		else if (type == DIARY)
			url = IS_FOLLOW_DIARY_SECTION;
		else if (type == LIVE)
			url = IS_FOLLOW_LIVE_SECTION;

		if (url == null || url.equals(""))
			return response;

		// sid comes first, then uid; sid 5 and uid 9 append &sid=5&uid=9. Neither value is
		// encoded.
		url += "&sid=" + sid + "&uid=" + uid;

		RequestAPI request = new RequestAPI();
		// The follow and unfollow calls below also use GET with their parameters in the URL, even
		// though they change state on the server.
		response = request.httpget(url);
		return response;
	}

	/*
	 * 点赞部分
	 */
	public String followSection(int type, String sid, String uid) {
		// Same dispatch, null rule and URL shape as isSectionFollow; only the endpoint group
		// differs.
		String response = null;
		String url = null;

		if (type == ARTICLE)
			url = FOLLOW_ARTICLE_SECTION;
		else if (type == TRIP)
			url = FOLLOW_TRIP_SECTION;
		else if (type == DIARY)
			url = FOLLOW_DIARY_SECTION;
		else if (type == LIVE)
			url = FOLLOW_LIVE_SECTION;

		if (url == null || url.equals(""))
			return response;

		url += "&sid=" + sid + "&uid=" + uid;

		RequestAPI request = new RequestAPI();
		response = request.httpget(url);
		return response;
	}

	/*
	 * 取消点赞部分
	 */
	public String unFollowSection(int type, String sid, String uid) {
		// Mirrors followSection, using the unfollow endpoints.
		String response = null;
		String url = null;

		if (type == ARTICLE)
			url = UNFOLLOW_ARTICLE_SECTION;
		else if (type == TRIP)
			url = UNFOLLOW_TRIP_SECTION;
		else if (type == DIARY)
			url = UNFOLLOW_DIARY_SECTION;
		else if (type == LIVE)
			url = UNFOLLOW_LIVE_SECTION;

		if (url == null || url.equals(""))
			return response;

		url += "&sid=" + sid + "&uid=" + uid;

		RequestAPI request = new RequestAPI();
		response = request.httpget(url);
		return response;
	}

	/*
	 * 文章有没被关注
	 */
	public String isArticleFollow(int type, String aid, String uid) {
		// Same shape as isSectionFollow, but keyed by aid instead of sid, producing &aid=…&uid=….
		String response = null;
		String url = null;

		if (type == ARTICLE)
			url = IS_FOLLOW_ARTICLE;
		else if (type == TRIP)
			url = IS_FOLLOW_TRIP;
		else if (type == DIARY)
			url = IS_FOLLOW_DIARY;
		else if (type == LIVE)
			url = IS_FOLLOW_LIVE;

		if (url == null || url.equals(""))
			return response;

		url += "&aid=" + aid + "&uid=" + uid;

		RequestAPI request = new RequestAPI();
		response = request.httpget(url);
		return response;
	}

	/*
	 * 关注文章
	 */
	public String followArticle(int type, String aid, String uid) {
		// Same URL shape as isArticleFollow. follow_article issues the identical request for the
		// ARTICLE type.
		String response = null;
		String url = null;

		if (type == ARTICLE)
			url = FOLLOW_ARTICLE;
		else if (type == TRIP)
			url = FOLLOW_TRIP;
		else if (type == DIARY)
			url = FOLLOW_DIARY;
		else if (type == LIVE)
			url = FOLLOW_LIVE;

		if (url == null || url.equals(""))
			return response;

		url += "&aid=" + aid + "&uid=" + uid;

		RequestAPI request = new RequestAPI();
		response = request.httpget(url);
		return response;
	}

	/*
	 * 取消关注文章
	 */
	public String unFollowArticle(int type, String aid, String uid) {
		// Mirrors followArticle. un_follow_article issues the identical request for ARTICLE,
		// because UN_FOLLOW_ARTICLE holds the same string as UNFOLLOW_ARTICLE.
		String response = null;
		String url = null;

		if (type == ARTICLE)
			url = UNFOLLOW_ARTICLE;
		else if (type == TRIP)
			url = UNFOLLOW_TRIP;
		else if (type == DIARY)
			url = UNFOLLOW_DIARY;
		else if (type == LIVE)
			url = UNFOLLOW_LIVE;

		if (url == null || url.equals(""))
			return response;

		url += "&aid=" + aid + "&uid=" + uid;

		RequestAPI request = new RequestAPI();
		response = request.httpget(url);
		return response;
	}

	/*
	 * 评论部分
	 */
	public String commentSection(int type, String sid, String pid, String uid,
			String content, String parent_id) throws Exception {
		// All four type codes select a section-comment endpoint.
		String url = null;
		if (type == ARTICLE)
			url = COMMENT_ARTICLE_SECTION;
		else if (type == TRIP)
			url = COMMENT_TRIP_SECTION;
		else if (type == DIARY)
			url = COMMENT_DIARY_SECTION;
		else if (type == LIVE)
			url = COMMENT_LIVE_SECTION;

		// sid, uid and content are always sent. pid and parent_id are dropped when
		// MyGlobal.isStringNull flags them.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sid", sid));
		if (!MyGlobal.isStringNull(pid))
			params.add(new BasicNameValuePair("pid", pid));
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("content", content));
		if (!MyGlobal.isStringNull(parent_id))
			params.add(new BasicNameValuePair("parent_id", parent_id));

		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(url, params);
	}

	/*
	 * 评论文章
	 */
	public String commentArticle(int type, String aid, String pid, String uid,
			String content, String parent_id) throws Exception {
		// All four type codes select an article-comment endpoint.
		String url = null;
		if (type == ARTICLE)
			url = COMMENT_ARTICLE;
		else if (type == DIARY)
			url = COMMENT_DIARY;
		else if (type == LIVE)
			url = COMMENT_LIVE;
		else if (type == TRIP)
			url = COMMENT_TRIP;

		// Unlike commentSection, pid and parent_id are always included, even when null.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("pid", pid));
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("content", content));
		params.add(new BasicNameValuePair("parent_id", parent_id));

		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(url, params);
	}

	/*
	 * 获取文章评论列表
	 */
	public String getArticleCommentList(int type, String aid, String start,
			String limit, String pid) throws Exception {
		// All four type codes map. The ARTICLE case posts the same fields, in the same order, to
		// the same endpoint as get_comment_new.
		String url = null;
		if (type == ARTICLE)
			url = GET_ARTICLE_COMMENT_LIST;
		else if (type == DIARY)
			url = GET_DIARY_COMMENT_LIST;
		else if (type == LIVE)
			url = GET_LIVE_COMMENT_LIST;
		else if (type == TRIP)
			url = GET_TRIP_COMMENT_LIST;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		params.add(new BasicNameValuePair("pid", pid));

		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(url, params);
	}

	/*
	 * 获取部分评论
	 */
	public String getCommentSectionsList(int type, String sid, String start,
			String limit, String pid) throws Exception {
		// Only ARTICLE, TRIP and LIVE choose a URL here.
		String url = null;
		if (type == ARTICLE)
			url = GET_ARTICLE_SECTIONS_COMMENT_LIST;
		else if (type == TRIP)
			url = GET_TRIP_SECTIONS_COMMENT_LIST;
		else if (type == LIVE)
			url = GET_LIVE_SECTIONS_COMMENT_LIST;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sid", sid));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		params.add(new BasicNameValuePair("pid", pid));

		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(url, params);
	}

	/*
	 * 新增同行部分
	 */
	public String saveLiveSection(String sid, String uid, String aid,
			String content, String imgfilePath,long create_time) throws Exception {
		// Fixed to the live endpoint with no type code. The guard copies saveArticleSection's and
		// does not return early while SAVE_LIVE_SECTIONS holds a non-empty string.
		String response = null;
		String url = SAVE_LIVE_SECTIONS;

		if (url == null || url.equals(""))
			return response;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (!MyGlobal.isStringNull(sid))
			params.add(new BasicNameValuePair("sid", sid));
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("content", content));
		// create_time is always sent, including -1, unlike finishLive, which drops -1.
		params.add(new BasicNameValuePair("create_time", String.valueOf(create_time)));

		String picParmas = "pics";
		RequestAPI request = new RequestAPI();
		response = request.httpPostWithFile(url, params, picParmas,
				imgfilePath, null, null);
		return response;
	}

	/*
	 * 新增行记一段
	 */
	public String saveTripSection(String sid, String uid, String aid,
			String content, String imgfilePath,long create_time) throws Exception {
		// Posts to SAVE_TRIP_SECTION, not SAVE_TRIP_SECTIONS, and sends the article id under key
		// id instead of aid; the rest matches saveLiveSection.
		String response = null;
		String url = SAVE_TRIP_SECTION;

		if (url == null || url.equals(""))
			return response;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (!MyGlobal.isStringNull(sid))
			params.add(new BasicNameValuePair("sid", sid));
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("id", aid));
		params.add(new BasicNameValuePair("content", content));
		params.add(new BasicNameValuePair("create_time", String.valueOf(create_time)));

		String picParmas = "pics";
		RequestAPI request = new RequestAPI();
		response = request.httpPostWithFile(url, params, picParmas,
				imgfilePath, null, null);
		return response;
	}

	/*
	 * 日记同步到分享
	 */
	public String shareDiary2Trip(String aid, String uid) throws Exception {
		// Diary-only GET with aid then uid appended raw. The null guard does not return early
		// while the field holds a non-empty string.
		String response = null;
		String url = SHARE_DIARY_TO_TRIP;

		if (url == null || url.equals(""))
			return response;
		url += "&aid=" + aid + "&uid=" + uid;

		RequestAPI request = new RequestAPI();
		response = request.httpget(url);
		return response;
	}

	/*
	 * 获取分享首页
	 */
	public String getArticleHome(int type) throws Exception {
		// Only TRIP has a home endpoint; any other type leaves url null. The guard is done through
		// MyGlobal.isStringNull rather than the inline test used by the other methods.
		String response = null;
		String url = null;

		if (type == TRIP)
			url = GET_TRIP_HOME;
		if (MyGlobal.isStringNull(url))
			return response;

		RequestAPI request = new RequestAPI();
		response = request.httpget(url);
		return response;
	}

	/*
	 * 获取分享首页归类
	 */
	public String getArticleCats(int type, String parent_id, String start,
			String limit, String cid) throws Exception {
		// Only TRIP selects GET_TRIP_CATS. cid is optional, while parent_id, start and limit are
		// always sent.
		String url = null;

		if (type == TRIP)
			url = GET_TRIP_CATS;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("parent_id", parent_id));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		if (!MyGlobal.isStringNull(cid))
			params.add(new BasicNameValuePair("cid", cid));

		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(url, params);
	}

	/*
	 * 根据归类获取文章列表
	 */
	public String getArticleByCats(int type, String cid, String start,
			String limit, String aid) throws Exception {
		// Only TRIP selects GET_TRIP_BY_CATS. aid is optional, cid always sent.
		String url = null;
		if (type == TRIP)
			url = GET_TRIP_BY_CATS;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cid", cid));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		if (!MyGlobal.isStringNull(aid))
			params.add(new BasicNameValuePair("aid", aid));

		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(url, params);
	}

	/*
	 * 获取文章列表 最新最热 精华
	 */
	public String getArticleByOthers(int type, String start, String limit,
			String aid) throws Exception {
		// Here the type codes act as a sort selector within the trip group: ARTICLE picks
		// GET_TRIP_SELECT, LIVE picks GET_TRIP_HOT, TRIP picks GET_TRIP_NEW. DIARY and all other
		// values select nothing.
		String url = null;
		if (type == ARTICLE)
			url = GET_TRIP_SELECT;
		else if (type == LIVE)
			url = GET_TRIP_HOT;
		else if (type == TRIP)
			url = GET_TRIP_NEW;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		if (!MyGlobal.isStringNull(aid))
			params.add(new BasicNameValuePair("aid", aid));

		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpPost(url, params);
	}

	// 根据行车问号的ID得到文章的类容
	public String get_article_by_aid(String aid) throws Exception {

		// Issues the same GET as getArticleDetails(ARTICLE, aid), since both fields hold the same
		// string, but without the type dispatch.
		String urlinfo = GET_ARTILE_BY_AID + "&aid=" + aid;
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(urlinfo);
		return response;
	}

	// 得到最新的文章的内容
	public String get_article_new(String start, String limit) throws Exception {

		// Same endpoint as getArticleList(ARTICLE, …), but sent as a GET with no aid. start 0 and
		// limit 20 append &start=0&limit=20.
		String urlinfo = GET_ARTICLE_NEW + "&start=" + start + "&limit="
				+ limit;
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(urlinfo);

		return response;
	}

	// 得到这个文章是不是已经关注了
	public String article_is_or_not_follow(String aid, String uid)
			throws Exception {

		// The same request as isArticleFollow(ARTICLE, aid, uid), through a duplicate field.
		String urlinfo = ARTILE_IS_FOLLOW + "&aid=" + aid + "&uid=" + uid;
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(urlinfo);

		return response;

	}

	// 关注这篇文章
	public String follow_article(String aid, String uid) throws Exception {

		// Uses the typed FOLLOW_ARTICLE field, so it matches followArticle(ARTICLE, aid, uid).
		String urlinfo = FOLLOW_ARTICLE + "&aid=" + aid + "&uid=" + uid;
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(urlinfo);

		return response;

	}

	// 取消关注这篇文章
	public String un_follow_article(String aid, String uid) throws Exception {

		// Equivalent to unFollowArticle(ARTICLE, aid, uid).
		String urlinfo = UN_FOLLOW_ARTICLE + "&aid=" + aid + "&uid=" + uid;
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(urlinfo);

		return response;

	}

	// 发表文章
	public String write_article(String uid, String cid, String title,
			String content, String filePath) throws Exception {

		// cid is sent unconditionally; the optional image goes under pics in the first file slot.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("cid", cid));
		params.add(new BasicNameValuePair("title", title));
		params.add(new BasicNameValuePair("content", content));

		RequestAPI requestapi = new RequestAPI();
		String response = null;
		String picParmas = "pics";
		// Any exception from the upload is printed and swallowed, so failure reaches the caller as
		// a null return despite the throws clause.
		try {
			response = requestapi.httpPostWithFile(WRITE_ARTICLE, params,
					picParmas, filePath, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;

	}

	// 评论文章
	public String comment_article(String uid, String aid, String content,
			String filePath) throws Exception {

		// Posts to the same COMMENT_ARTICLE endpoint as commentArticle(ARTICLE, …), but sends no
		// pid or parent_id and can attach an image.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("content", content));

		RequestAPI requestapi = new RequestAPI();
		String response = null;
		String picParmas = "pics";
		// Exceptions are swallowed here as in write_article, so null signals failure.
		try {
			response = requestapi.httpPostWithFile(COMMENT_ARTICLE, params,
					picParmas, filePath, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	// 回复评论
	public String reply_comment_article(String uid, String pid, String content,
			String filePath) throws Exception {

		// Same shape as comment_article but keyed by pid. With no try/catch, upload errors
		// propagate to the caller instead of becoming null.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("pid", pid));
		params.add(new BasicNameValuePair("content", content));

		RequestAPI requestapi = new RequestAPI();
		String picParmas = "pics";
		String response = requestapi.httpPostWithFile(
				REPLY_COMMENT_ARTICLE, params, picParmas, filePath,
				null, null);

		return response;
	}

	// 转发文章
	public String relay_article(String uid, String aid, String content)
			throws Exception {

		// content is the only value in this class that gets URL-encoded, as UTF-8, so "hi there"
		// becomes hi+there. uid and aid are appended raw and must already be query-safe.
		String urlinfo = RELAY_ARTICLR + "&uid=" + uid + "&aid=" + aid
				+ "&content=" + URLEncoder.encode(content, "UTF-8");
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(urlinfo);

		return response;

	}

	// 搜索文章
	public String search_article(String key, String start, String limit)
			throws Exception {

		// GET form of searchArticle(ARTICLE, …). key is not encoded, so a key with spaces or &
		// must be encoded by the caller.
		String urlinfo = SEARCH_ARTICLE + "&key=" + key + "&start=" + start
				+ "&limit=" + limit;
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(urlinfo);
		return response;
	}

	// 根据PID查找评论
	public String get_comment_by_pid(String pid) throws Exception {

		// pid is appended raw as the only parameter.
		String urlinfo = GET_COMMENT_BY_PID + "&pid=" + pid;
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(urlinfo);

		return response;

	}

	// 获取最新评论
	public String get_comment_new(String aid, String start, String limit,
			String pid) throws Exception {

		// Posts the same fields, in the same order, to the same endpoint as
		// getArticleCommentList(ARTICLE, …).
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));
		params.add(new BasicNameValuePair("pid", pid));

		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpPost(GET_COMMENT_NEW, params);

		return response;

	}

	// 得到更多的文章的信息
	public String get_more_article(String start, String aid, String limit)
			throws Exception {

		// Same endpoint as getArticleList(ARTICLE, …), but the arguments are ordered (start, aid,
		// limit) rather than (start, limit, aid), so swapping call sites needs care.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("limit", limit));

		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpPost(GET_MORE_ARTICLE, params);

		return response;
	}

	// 查找更多的文章
	public String search_more_article(String key, String aid, String start,
			String limit) throws Exception {

		// Same endpoint as searchArticle(ARTICLE, …), but aid is always sent, even when null.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("key", key));
		params.add(new BasicNameValuePair("aid", aid));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("limit", limit));

		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpPost(SEARCH_MORE_ARTICL, params);

		return response;
	}

	// 删除日记
	public String recycleDiary(String uid, String aid) throws Exception {
		// uid then aid are appended raw to a GET.
		String url = RECYCLE_DIARY + "&uid=" + uid + "&aid=" + aid;
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(url);

		return response;
	}

	/**
	 * This class keeps no RequestAPI between calls, so this acts on a fresh instance like every
	 * other method here; what actually gets closed is decided inside RequestAPI.
	 */
	public void shutdownConnection() {
		RequestAPI requestapi = new RequestAPI();
		requestapi.shutdownConnection();

	}
}
