/*
 * Wraps the server's version and update endpoints. Each method builds a new RequestAPI, sends
 * either a GET on a fixed URL or a POST with form fields, and returns the server's reply as an
 * unparsed string. The only shared state is the set of constant URL fields, so the calls need no
 * set-up and can be made in any order. Reading the reply, such as picking a download link out of
 * get_OEUR_URL, is left to the caller.
 */
package com.zendano.sdk;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

//主要方法：1.获取远程服务器中版本信息，2.获取远程服务器更新文件路径，3.获取更新日志内容


public class OEUR_API {

	//服务器中最新版本号
	private String GET_NEW_NUMBER = "http://www.cycleportal.example/bikeapi/?m=bikeceo&a=get_latest_version";
	//服务器中oeur的版本信息
	private String GET_OEUR_INFO = "http://www.cycleportal.example/bikeapi/?m=bikeceo&a=get_versions";
	//获取更新下载路径
	private String GET_OEUR_URL = "http://www.cycleportal.example/bikeapi/?m=bikeceo&a=get_downloadurl";
	//获取内存更新信息
	private String GET_UPDATE_INFO = "http://www.cycleportal.example/bikeapi/?m=bikeceo&a=get_version_upgrade";
	//获取用户更新版本信息
	private String GET_OEUR_API_VERSION = "http://www.cycleportal.example/bikeapi/?m=api&a=get_api_version";
	//设置用户更新版本信息
	private String SET_OEUR_API_VERSION = "http://www.cycleportal.example/bikeapi/?m=api&a=set_api_version";
	//推送中安装询问
	private String INSTALL_ASK = "http://www.cycleportal.example/bikeapi/?m=api&a=install_bikeceo";
	
	
	/*********************************************************************************
	   * 功能:获取远程服务器中最新版本信息
	   */
	
	public String get_latest_version() throws Exception{

		// A plain GET with no parameters. The whole response body is handed back to the caller to
		// interpret.
		RequestAPI requestapi=new RequestAPI();
	    String response=requestapi.httpget(GET_NEW_NUMBER);	   
	    return response;
		
	}
	/*********************************************************************************
	   * 功能:获取远程服务器中oeur的版本信息，直接输入编号获取路径
	   */
	
	public String get_OEUR_INFO()throws Exception{
		
		RequestAPI requestapi=new RequestAPI();
	    String response=requestapi.httpget(GET_OEUR_INFO);	   
	    return response;
	}
	
	/**
	 * Looks up the download address for one version. The version number travels in the POST body
	 * as the field "v", not in the query string.
	 */
	public String get_OEUR_URL(String number)throws Exception{
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("v", number));
		
		RequestAPI requestapi=new RequestAPI();
	    String response=requestapi.httpPost(GET_OEUR_URL,params);	   
	    return response;
	}
	
	/*********************************************************************************
	   * 功能:获取更新日志内容
	   * 参数: version 版本号
	   */
	
	public String getUpdateInfo(String version) throws Exception{
		// The version goes in the POST body under the key "version", so the server returns the
		// change log for that one version.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("version", version));
		
		RequestAPI requestapi=new RequestAPI();
	    String response=requestapi.httpPost(GET_UPDATE_INFO, params);	 
		
		return response;
		
	}
	/*********************************************************************************
	   * 功能:获取用户的ApiVersion
	   */
	
	public String getApiVersion()throws Exception{
		
		// No user or key is sent with this request; it is a bare GET on the fixed URL.
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpget(GET_OEUR_API_VERSION);
	}
	/*********************************************************************************
	   * 功能:设置用户的更新状态
	   * 参数: key 秘钥
	   * 参数: token 秘钥
	   * 参数: uid 用户ID
	   * 参数: is_start 是否拒绝
	   * 参数: sApiVersion 版本号
	   */
	
	public String setApiVersion(String key,String token,String uid,String is_start,String sApiVersion)throws Exception{
		// All five values are always added to the form, with the field name "v" carrying
		// sApiVersion. The caller must pass the key and token from its own source, for example the
		// value returned by getDestKey.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("v", sApiVersion));
		params.add(new BasicNameValuePair("key", key));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("is_start", is_start));
		RequestAPI requestapi = new RequestAPI();
		
		return requestapi.httpPost(SET_OEUR_API_VERSION, params);
	}
	
	/*********************************************************************************
	 * 功能:获取服务器端的秘钥，有变更则api会无效
	 * 返回:秘钥
	 */
	public String getDestKey(){
		// The URL is written inline here rather than kept as a field. No throws clause is needed,
		// which shows that httpget declares no checked exception.
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpget("http://www.cycleportal.example/bikeapi/?m=api&a=get_api_keyword");
	}
	
	/*********************************************************************************
	 * 功能:安装询问
	 * 参数:version:欲安装的版本
	 */
	public String installAsk(String version){
		// The version is concatenated into the query string without encoding, so it should already
		// be URL-safe.
		String url = INSTALL_ASK+"&v="+version;
		RequestAPI requestapi = new RequestAPI();
		return requestapi.httpget(url);
	}
}
