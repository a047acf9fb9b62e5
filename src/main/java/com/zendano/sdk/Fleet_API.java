package com.zendano.sdk;

import com.zendano.bikeceo.common.MyGlobal;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Fleet_API {

	//车队操作API
	//获取所有车队
	private String GET_FLEET_LIST = "http://www.cycleportal.example/bikeapi/?m=team&a=latest_teams";
	//获取附近车队
	private String GET_NEARBY_FLEET_LIST = "http://www.cycleportal.example/bikeapi/?m=team&a=get_nearby_teams";
	//获取我创建的或者加入的车队
	private String GET_MY_FLEET_LIST = "http://www.cycleportal.example/bikeapi/?m=my&a=my_joined_teams";
	//获取车队成员
	private String GET_FLEET_MEMBER = "http://www.cycleportal.example/bikeapi/?m=team&a=get_team_members";
	//保存新建车队信息
	private String SAVE_FLEET = "http://www.cycleportal.example/bikeapi/?m=team&a=save_team";
	//获取车队详细信息
	private String GET_FLEET_DETAILS = "http://www.cycleportal.example/bikeapi/?m=team&a=get_team";
	//根据uid判断是否为创建人
	private String GET_FLEET_DETAILS_BY_UID = "http://www.cycleportal.example/bikeapi/?m=my&a=my_founded_team";	
	//拒绝车队加入 
	private String REJECT_FLEET_MEMBER = "http://www.cycleportal.example/bikeapi/?m=team&a=refuse_member";	
	//同意加入车队
	private String AGREE_FLEET_MEMBER = "http://www.cycleportal.example/bikeapi/?m=team&a=apply_member";
	//是否是团队成员
	private String IS_FLEET_MEMBER = "http://www.cycleportal.example/bikeapi/?m=team&a=is_member";
	//是否正在申请加入
	private String IS_FLEET_JOIN = "http://www.cycleportal.example/bikeapi/?m=team&a=is_join";
	//删除某个车队
	private String DELETE_FLEET = "http://www.cycleportal.example/bikeapi/?m=team&a=dissolve_apply";
	//申请加入车队
	private String JOIN_FLEET = "http://www.cycleportal.example/bikeapi/?m=team&a=join";
	//申请退出某个车队
	private String EXIT_FLEET = "http://www.cycleportal.example/bikeapi/?m=team&a=unjoin";
	
	
	 /*********************************************************************************
	   * 功能:获取所有车队
	   * 参数: uid 当前登录用户ID（可选）
	   * @param（START） start 起始行数，取负值时表示按最后起，如-10,10
	   * @param (LIMIT) limit 查询数量(无取负值,为20)
	   * @param (ID) id 加载至此supply_id（不包含本supply_id，可选），取负值时，获取头条
	   * @param (STATUS) status 状态,等于1没审核通过的也会加载出来，为空或其它则不加载（可选）
	   * 返回数据模型: 
	   * 			create_reason: 创建原因
					is_recommend: 是否推荐：1：推荐，0：否
					dateline: 录制时间戳
					last_update: 最后更新时间戳
					reside_province: 居住省份
					reside_city: 居住城市
					bike_tips: 保养建议
					latest_members: 最新加入的用户ID号，最多六名用户（含头像和ID）
				leader_uid: 队长用户ID
				leader_name: 队长名称（默认为昵称）
				leader_avator: 队长头像
				leader_nick_name: 队长昵称
				area: 所属地区
				members: 成员人数
				member_number: 成员上限
				longitude: 经度
				latitude: 纬度
				address_gps: 当前位置，需要转化为缓存
				id: 车队ID
				name: 车队名称
				summary: 介绍
				status: 开车状态：0为未审核，1为审核通过，2暂停，3为申请解散,4为成功解散
				icon: 车队图标
	   */
	public String getFleetList(String uid,String start,String limit,String lastId,String status)throws Exception{
		String url;
		if(!MyGlobal.isStringNull(uid)){
			url = GET_MY_FLEET_LIST;
			url += "&uid="+uid;
		}else{
			url = GET_FLEET_LIST;
		}
		
		url += "&start="+start;
		url += "&limit="+limit;
		if(lastId != null){
			url += "&id="+lastId;
		}
		if(status != null){
			url += "&status="+status;
		}
		
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(url);
		return response;
	}
	
	 /*********************************************************************************
	   * 功能:获取附近车队
	   * 参数: longitude 经度
	   * @param（ latitude） latitude 纬度
	   * @param(START) start 起始行数，取负值时表示按最后起，如-10,10
	   * @param（LIMIT） limit 查询数量(无取负值,为20)
	   * @param（ID） id 当前supply_id（不含），取负值时，获取头条
	   */
	public String getNearbyFleetList(double longitude,double latitude,String start,String limit,String lastId)throws Exception{
		String url = GET_NEARBY_FLEET_LIST;
		url += "&longitude="+longitude;
		url += "&latitude="+latitude;
		url += "&start="+start;
		url += "&limit="+limit;
		if(lastId != null){
			url += "&id="+lastId;
		}
		
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(url);
		return response;
	}
	/*********************************************************************************
	   * 功能: 保存新建车队信息
	   * 参数: fid 车队ID，为0或空时为创建新车队
	   * 参数：uid 当前登录用户ID
	   * 参数：name 车队名称
	   * 参数：desc 车队介绍
	   * 参数：reside_province 居住省份
	   * 参数：reside_city 居住城市
	   * 参数：avartarPath 头像路径 
	   */
	public String saveFleet(String fid,String uid,String name,String desc,String avartarPath,String reside_province,String reside_city)throws Exception{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if(fid != null){
			params.add(new BasicNameValuePair("id", fid));
		}
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("create_reason", desc));
		if(reside_province != null){
			params.add(new BasicNameValuePair("reside_province", reside_province));
		}
		if(reside_city != null){
			params.add(new BasicNameValuePair("reside_city", reside_city));
		}
		
		RequestAPI requestapi = new RequestAPI();
		String picParmas = "pics";
		return requestapi.httpPostWithFile(SAVE_FLEET, params, picParmas, avartarPath,null,null);
	}
	/*********************************************************************************
	   * 功能: 获取车队详细信息
	   * 参数: fid 车队ID
	   */
	public String getFleetDetails(String fid)throws Exception{
		String url = GET_FLEET_DETAILS;
		if(fid != null){
			url += "&id="+fid;
		}
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(url);
		return response;	
	}
	/*********************************************************************************
	   * 功能:根据uid判断是否为创建人
	   * 参数: uid 用户ID
	   * 返回数据模型: 
	   * 			id: 车队ID
				uid: 创建人ID
				verify_uid: 审核人ID
				verify_datetime: 审核时间
				dissolve_uid: 解散人ID
				dissolve_datetime: 解散时间
				dissolve_recend: 解散原因
				recend: 操作人备注
				icon: 车队图标
				is_recommend: 是否推荐：1：推荐，0：否
				dateline: 录制时间戳
				last_update: 最后更新时间戳
				create_reason: 创建原因
				name: 车队名称
				summary: 介绍
				status: 开车状态：0为未审核，1为审核通过，2暂停，3为申请解散,4为成功解散
				province: 省份
				city: 城市
				address: 地址
				address_gps: 当前位置，需要转化为缓存
				longitude: 经度
				latitude: 纬度
	   */
	public String getFleetDetails1(String uid)throws Exception{
		String url = GET_FLEET_DETAILS_BY_UID;
		if(uid != null){
			url += "&uid="+uid;
		}
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(url);
		return response;	
	}
	/*********************************************************************************
	   * 功能:是否是团队成员
	   * 参数: uid 用户ID
	   * 参数：fid 车队ID
	   */
	public String isMember(String uid,String fid)throws Exception{
		String url = IS_FLEET_MEMBER;
		if(fid != null){
			url += "&id="+fid;
			url += "&uid="+uid;
		}
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(url);
		return response;	
	}
	/*********************************************************************************
	   * 功能: 是否正在申请加入
	   * 参数: uid 要加入的用户ID
	   * 参数：fid 车队ID
	   */
	public String isJoining(String uid,String fid)throws Exception{
		String url = IS_FLEET_JOIN;
		if(fid != null){
			url += "&id="+fid;
			url += "&uid="+uid;
		}
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(url);
		return response;	
	}
	
	//删除某个车队
	public String deleteFleet(String fid,String uid)throws Exception{
		String url = DELETE_FLEET;
		if(fid != null){
			url += "&id="+fid;
			url += "&uid="+uid;
			url += "&dissolve_reason=deletefleet";
		}
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(url);
		return response;
	}
	
	//同意车队成员加入
	public String agreeFleetMember(String fuid,String mid)throws Exception{
		String url = AGREE_FLEET_MEMBER;
		if(fuid!=null&&mid!=null){
			url += "&uid="+fuid;
			url += "&mid="+mid;
		}
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(url);
		return response;
	}
	//拒绝车队成员加入
	public String rejectFleetMember(String fuid,String mid)throws Exception{
		String url = REJECT_FLEET_MEMBER;
		if(fuid!=null&&mid!=null){
			url += "&uid="+fuid;
			url += "&mid="+mid;
		}
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(url);
		return response;
	}
	

	 /*********************************************************************************
	   * 功能: 获取车队成员
	   * 参数: id 车队id
	   * 参数：start 起始行数，取负值时表示按最新起，如-10,10
	   * 参数：limit 查询数量（无取负值，取负值为20）
	   * 参数：mid 最后一个member_id,（无头条功能）
	   * 参数：status 状态:1：审核通过,0：待审核，2：拒绝加入。不填写或其它，加载所有
	   * 返回数据模型: 
	   * 		id: 会员ID
			average: 时速
			total_distance: 总里程
			star: 星等
			medal: 勋章
			ranking: 排名
			user_id: 会员用户ID
			user_name: 会员名称
			user_avatar: 会员头像
			province: 所在省名
			city: 所在市名
			last_updatetime: 最后更新时间戳
			is_admin: 管理员：1为管理员，0为普通成员
			ordering: 排序
	   */
	public String getFleetMember(String fid,String start,String limit,String mid,String status)throws Exception{
		 List<NameValuePair> params = new ArrayList<NameValuePair>();
	     params.add(new BasicNameValuePair("id", fid));
	     params.add(new BasicNameValuePair("start", start));
	     params.add(new BasicNameValuePair("limit", limit));
	     if(mid != null){
	    	 params.add(new BasicNameValuePair("mid", mid));
	     }
	     if(status != null){
	    	 params.add(new BasicNameValuePair("status", status));
	     }
	     
	      RequestAPI requestapi=new RequestAPI();
	      String response=requestapi.httpPost(GET_FLEET_MEMBER, params);
	      return response;
	}
	/*********************************************************************************
	   * 功能: 申请加入车队
	   * 参数: id 车队ID
	   * 参数：uid 用户ID
	   * 参数：tel 联系电话（可选）
	   * 参数：qq qq（可选）
	   */
	public String joinFleet(String fid,String uid,String tel,String qq)throws Exception{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
	    params.add(new BasicNameValuePair("id", fid));
	    params.add(new BasicNameValuePair("uid", uid));
	    if(tel != null){
	    	params.add(new BasicNameValuePair("tel", tel));
	    }
	    if(qq != null){
	    	params.add(new BasicNameValuePair("qq", qq));
	    }
	    
	    RequestAPI requestapi=new RequestAPI();
	    String response=requestapi.httpPost(JOIN_FLEET, params);
	    return response;
	}
	
	public String exitFleet(String fid,String uid)throws Exception{
		String url = EXIT_FLEET;
		if(fid != null && uid != null){
			url += "&id="+fid;
			url += "&uid="+uid;
		}
		RequestAPI requestapi = new RequestAPI();
		String response = requestapi.httpget(url);
		return response;
	}
	
	/*********************************************************************************
	   * 功能:关闭连接
	   */
	public void shutdownConnection(){
		  RequestAPI requestapi=new RequestAPI();
		  requestapi.shutdownConnection();
	}
}
