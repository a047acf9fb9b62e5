package com.zendano.sdk;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

//主要方法：发布文章章节，获取文章章节，等

public class Article_SectionAPI {

	//获取文章的章节
	private String GET_SECTION="http://www.cycleportal.example/bikeapi/?m=article&a=get_sections";
	//根据章节获取评论
	private String GET_SECTION_COMMENTS="http://www.cycleportal.example/bikeapi/?m=article&a=get_section_comments";
	//在文章章节中发布文章
	private String PUBLISH_ARTICLE_BY_SECTIONS="http://www.cycleportal.example/bikeapi/?m=section&a=publish";
	//发布新的章节
	private String PUBLISH_NEW_SECTION="http://www.cycleportal.example/bikeapi/?m=section&a=section";
	
	
	//是否赞过
	private String IS_OR_NOT_PRAISE="http://www.cycleportal.example/bikeapi/?m=article&a=is_praise";
	//文章点赞
	private String PRAISE="http://www.cycleportal.example/bikeapi/?m=article&a=praise";
	//取消点赞
	private String UNPRAISE="http://www.cycleportal.example/bikeapi/?m=article&a=unpraise";
	
	//关注章节
	private String FOLLOW_SECTION="http://www.cycleportal.example/bikeapi/?m=trip&a=follow_section";
	//是否关注章节
	private String IS_OR_NOT_FOLLOW_SECTION="http://www.cycleportal.example/bikeapi/?m=trip&a=is_follow_section";
	//取消关注章节
	private String UNFOLLOW_SECTION="http://www.cycleportal.example/bikeapi/?m=trip&a=unfollow_section";
	//评论章节
	private String COMMENT_SECTION="http://www.cycleportal.example/bikeapi/?m=trip&a=save_section_comment";
	//回复章节评论
	private String REPLY_SECTION_COMMENT="http://www.cycleportal.example/bikeapi/?m=trip&a=save_section_comment";
	
	
	/*********************************************************************************
	   * 功能: 获取文章的章节
	   * 参数：aid 文章id
	   * 参数：count 每页数量
	   * 参数：sid 加载至某章节（不包含本章节），取负值时，获取头条
	   * 返回数据模型: 
	   * 		id: 章节ID
			img: 章节图片
			content: 内容
			title: 章节抬头
			praise_number: 赞数量
			comment_number: 评论数量
			user_id: 用户ID
			user_name: 用户名称
			user_avatar: 用户头像
			dateline: 录制时间戳
			last_updatetime: 最后更新时间戳
			record_gps: 记录里程数
			trail_gps: 行走坐标示意串
			gps_latitude: 纬度
			gps_longitude: 经度
			is_praise: 是否已点赞
			is_comment: 是否已评论文章
			is_attention: 是否已关注章节
			total_record_gps_num: 本文章总进度
	   */
	public String get_sections(String aid,String count,String sid)throws Exception
	{
		  List<NameValuePair> params = new ArrayList<NameValuePair>();
	      params.add(new BasicNameValuePair("aid", aid));
	      params.add(new BasicNameValuePair("count", count));
	      params.add(new BasicNameValuePair("sid", sid));
	      
	      RequestAPI requestapi=new RequestAPI();
	      String response=requestapi.httpPost(GET_SECTION, params);
	      return response;
		
	}	
	
	/*********************************************************************************
	   * 功能: 根据章节获取评论
	   * 参数: sid 章节ID
	   * 参数：start 起始行数
	   * 参数：limit 查询数量
	   * 参数：pid 最后一条评论ID，返回此条以上评论
	   * 返回数据模型: 
	   * 		id: 评论ID
			pid: 父评论ID
			content: 内容
			d: 创建时间戳
			sort_order: 排序
			user_id: 评论人ID
			user_name: 评论人名称
			user_avator: 评论人头像
	   */
	public String get_section_commnets(String sid,String start,String limit,String pid)throws Exception
	{
		  List<NameValuePair> params = new ArrayList<NameValuePair>();
	      params.add(new BasicNameValuePair("sid", sid));
	      params.add(new BasicNameValuePair("start", start));
	      params.add(new BasicNameValuePair("limit", limit));
	      params.add(new BasicNameValuePair("pid", pid));
	     
	      
	      RequestAPI requestapi=new RequestAPI();
	      String response=requestapi.httpPost(GET_SECTION_COMMENTS, params);
	      return response;
	}
	
	/*********************************************************************************
	   * 功能: 在文章章节中发布文章
	   * 参数: uid 文章发布者ID
	   * 参数：title 文章抬头
	   * 参数：content 文章内容
	   * 参数：cid 所发布文章的栏目ID
	   * 参数：filePath 图片路径
	   */
	public String publis_article_by_sections(String uid, String title, String content, String cid, String filePath)throws Exception
	{
		  List<NameValuePair> params = new ArrayList<NameValuePair>();
	      params.add(new BasicNameValuePair("uid", uid));
	      params.add(new BasicNameValuePair("title", title));
	      params.add(new BasicNameValuePair("content", content));
	      params.add(new BasicNameValuePair("cid", cid));
		  String picParams = "pics";
		  
	      RequestAPI requestapi=new RequestAPI();
	      String response=requestapi.httpPostWithFile(PUBLISH_ARTICLE_BY_SECTIONS, params, picParams, filePath,null,null);
	      return response;
	}	
	/*********************************************************************************
	   * 功能: 发布新的章节
	   * 参数: uid 用户ID
	   * 参数：aid 文章id
	   * 参数：content 章节内容
	   * 参数：pics：文章图片
	   */
	public String publish_new_section(String uid, String aid, String content, String filePath)throws Exception
	{
		  List<NameValuePair> params = new ArrayList<NameValuePair>();
	      params.add(new BasicNameValuePair("uid", uid));
	      params.add(new BasicNameValuePair("aid", aid));
	      params.add(new BasicNameValuePair("content", content));
		  String picParams = "pics";
		  
	      RequestAPI requestapi=new RequestAPI();
	      String response=requestapi.httpPostWithFile(PUBLISH_NEW_SECTION, params, picParams, filePath,null,null);
	      return response;
	}	
	
	
	
	
	/*********************************************************************************
	   * 功能: 评论章节
	   * 参数: uid 评论人ID
	   * 参数：sid 章节id
	   * 参数：content 评论内容
	   * 参数： pics：图片
	   */
	public String comment_section(String uid, String sid, String content, String filePath)throws Exception
	{
		  List<NameValuePair> params = new ArrayList<NameValuePair>();
	      params.add(new BasicNameValuePair("uid", uid));
	      params.add(new BasicNameValuePair("sid", sid));
	      params.add(new BasicNameValuePair("content", content));
		  String picParams = "pics";
		  
	      RequestAPI requestapi=new RequestAPI();
	      String response=requestapi.httpPostWithFile(COMMENT_SECTION, params, picParams, filePath,null,null);
	      return response;
	}	
	/*********************************************************************************
	   * 功能: 是否关注章节
	   * 参数: uid 当前用户ID
	   * 参数：sid 章节ID
	   * 返回数据模型: 
	   *			 index: 索引
		  msg: 消息
		  msg_code: 消息码 1参数缺失
		  rs: 返回数据模型
		  is_true: 是：true 否：false
	   */
	public String is_or_not_follow_section(String uid, String sid)throws Exception
	{
		String urlinfo=IS_OR_NOT_FOLLOW_SECTION+"&uid="+uid+"&sid="+sid;
		
	      RequestAPI requestapi=new RequestAPI();
	      String response=requestapi.httpget(urlinfo);
	      return response;
	}	
	/*********************************************************************************
	   * 功能: 关注章节
	   * 参数: uid 当前用户ID
	   * 参数：sid 章节ID
	   */
	public String follow_section(String uid, String sid)throws Exception
	{
		String urlinfo=FOLLOW_SECTION+"&uid="+uid+"&sid="+sid;
		
	      RequestAPI requestapi=new RequestAPI();
	      String response=requestapi.httpget(urlinfo);
	      return response;
	}	
	
	/*********************************************************************************
	   * 功能: 取消关注章节
	   * 参数: uid 当前用户ID
	   * 参数：sid 章节ID
	   */
	public String unfollow_section(String uid, String sid)throws Exception
	{
		String urlinfo=UNFOLLOW_SECTION+"&uid="+uid+"&sid="+sid;
		
	      RequestAPI requestapi=new RequestAPI();
	      String response=requestapi.httpget(urlinfo);
	      return response;
	}	
	/*********************************************************************************
	   * 功能: 是否赞过
	   * 参数: uid 用户ID
	   * 参数：aid 文章ID
	   * 返回数据模型: 
	   *		index: 索引
		  msg: 消息
		  msg_code: 消息码 1参数缺失
		  rs: 返回数据模型
		  is_true: 是：true 否：false
	   */
	public String is_or_not_praise(String uid, String aid)throws Exception
	{
		String urlinfo=IS_OR_NOT_PRAISE+"&aid="+aid+"&uid="+uid;
		
	      RequestAPI requestapi=new RequestAPI();
	      String response=requestapi.httpget(urlinfo);
	      return response;
	}	
	/*********************************************************************************
	   * 功能: 文章点赞
	   * 参数: uid 用户ID
	   * 参数：aid 文章ID
	   */
	public String praise(String uid, String aid)throws Exception
	{
		String urlinfo=PRAISE+"&aid="+aid+"&uid="+uid;
		
	      RequestAPI requestapi=new RequestAPI();
	      String response=requestapi.httpget(urlinfo);
	      return response;
	}	
	/*********************************************************************************
	   * 功能: 取消点赞
	   * 参数: uid 用户ID
	   * 参数：aid 文章ID
	   */
	public String unpraise(String uid, String aid)throws Exception
	{
		String urlinfo=UNPRAISE+"&aid="+aid+"&uid="+uid;
		
	      RequestAPI requestapi=new RequestAPI();
	      String response=requestapi.httpget(urlinfo);
	      return response;
	}	
	/*********************************************************************************
	   * 功能: 回复章节评论
	   * 参数: sid 当前章节ID
	   * 参数：uid 当前用户ID
	   * 参数：pid 要回复的章节评论ID
	   * 参数： content 回复内容
	   * 参数：parent_id 要回复的评论的父评论ID，同评论章节时为0
	   */
	public String reply_section_comment(String sid, String uid, String pid, String content, String parent_id)throws Exception
	{
		  List<NameValuePair> params = new ArrayList<NameValuePair>();
	      params.add(new BasicNameValuePair("sid", sid));
	      params.add(new BasicNameValuePair("uid", uid));
	      params.add(new BasicNameValuePair("pid", pid));
	      params.add(new BasicNameValuePair("content", content));
	      params.add(new BasicNameValuePair("parent_id", parent_id));
	      
		   RequestAPI requestapi=new RequestAPI();
		   String response=requestapi.httpPost(REPLY_SECTION_COMMENT, params);
		   return response;
	}
	
	
	
}
