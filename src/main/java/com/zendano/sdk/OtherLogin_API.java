/*
 * Sends account-related form posts and returns each raw response string. One method posts a
 * message to the public QQ Weibo endpoint. The other two call the site's account API: one to log
 * in or bind a third-party account, and one to check whether a bind exists. Each call builds its
 * own parameter list and a new RequestAPI, so no state carries over between calls.
 */
package com.zendano.sdk;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

//主要方法：登录，绑定账号

public class OtherLogin_API {

	/**
	 * One endpoint serves both login and bind; the "action" field sent by login chooses between
	 * them.
	 */
	private String LOGINSTR="http://www.cycleportal.example/bikeapi/?m=my&a=oauth_account";
	
	//是否已绑定第三方方法
	private String IS_OR_NOT_BIDING = "http://www.cycleportal.example/bikeapi/?m=my&a=is_bind";
	
	
	/*********************************************************************************
	   * 功能: qq weibo share
	   * 参数：appid
	   * 参数：openid
	   * 参数：access_token
	   * 参数：format 未使用
	   * 参数: content
	   */
	public String sendQQWeibo(String appid,String openid,String access_token,String format,String content)throws Exception{
		// The appid is sent under the key "oauth_consumer_key". The format argument is never
		// added, so the endpoint's default format applies.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("oauth_consumer_key", appid));
		params.add(new BasicNameValuePair("openid", openid));
		params.add(new BasicNameValuePair("access_token", access_token));
		params.add(new BasicNameValuePair("content", content));		
		
		// Unlike the other calls, this one goes to an external HTTPS endpoint rather than the
		// site's own API.
		return new RequestAPI().httpPost("https://graph.qq.com/t/add_t", params);
	}
	
	
	/*********************************************************************************
	   * 功能: 登录
	   * 参数: type 类型：1为本站账号，2为新浪微博，3为腾讯微博，6为车圈
	   * 参数：action 操作:login:登录，bind:绑定
	   * 参数：token 交互秘钥
	   * 参数：key 网站秘钥
	   * 参数: uid 其它
	   * 参数: email 其它
	   * 参数: user_name 其它
	   * 参数: password 其它
	   * 参数: confirm_password 其它
	   * 返回数据模型: 
	   * 		用户ID（主要）、旧钥、旧Token、昵称
	   * 备注: 账号登录模型，如果username为空则不是该类型账号:issimulated,要判断是否有效值,0待审核，1通过审核，2屏蔽，11，登记官,22小编，33管理员注册时为0;用户类型user_type:1骑友，2车店，3俱乐部,4机构媒体，5车商，6车厂，7赛事，8个人
	   */
	public String login(String type,String action,String token,String key,String uid,String email,String user_name,String password,String confirm_password)throws Exception{
		// All nine fields are always added, even those that do not matter for the chosen type or
		// action. Callers pass values for them anyway.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", type));
		params.add(new BasicNameValuePair("action", action));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("key", key));
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("user_name", user_name));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("confirm_password", confirm_password));
		
		RequestAPI requestapi=new RequestAPI();
	    String response=requestapi.httpPost(LOGINSTR, params);
	    return response;	    
	}
	
	/*********************************************************************************
	   * 功能: 是否已绑定第三方方法
	   * 参数: uid 用户ID
	   * 参数：type 类型：1为本站账号，2为新浪微博，3为腾讯微博，6为车圈
	   * 备注: 该方法绑定成功用户；绑定账号方法：oauth_makeup替换，等未测试
	   */
	public String is_or_not_bind(String uid,String type)throws Exception{
		// Both values go in the POST body; type uses the same codes as in login.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("type", type));
		
		RequestAPI requestapi=new RequestAPI();
	    String response=requestapi.httpPost(IS_OR_NOT_BIDING, params);
	    return response;	   
		
	}
	
}
