/*
 * Process-wide static state that screens share: the map manager, cache-clearing flags, the
 * signed-in account, and values one screen stores for another to read, such as profile ids, map
 * picks and the region and sight of the post being edited.
 */
package com.zenvarex.roadqu.utils;

import com.baidu.mapapi.BMapManager;
import com.zenvarex.roadqu.vo.UnreadVo;

public class RoadQuContext {
	
	//百度地图初始化
	public static final String KEY_BAIDU = "YOUR_BAIDU_MAP_KEY"; 	
	/**
	 * Starts null and nothing here creates it, so it must be assigned before any map code uses it.
	 */
	public static BMapManager mBMapMan = null; //Baidu的Map 管理
	
	public static boolean mainClearCache = false; //点击主页面是否有最新博文按钮，若有说明之前打开过热点列表，需要根据登录有无清理缓存
	public static boolean mentionClearCache = false;
	public static boolean nearClearCache = false;
	
	public static String currentAccount = ""; //当前用户登陆的账号
	public static String locationPofileLid = ""; //地标详情页的地标id	
	public static String userPofileUid = "";//用户详情页面的用户id
	public static String userPofileFrom = "";//用户详情页判断是从附近的人，热门用户过来的，上传图片传递哪个参数
	public static String userPofileNickName = "";//用户详情页面的昵称，取不到用户姓名时显示
	public static String linkFrom = "";//从详情页面点击链接的来源，diary代表日记，photo代表图片
	public static String linkUrl = "";//从详情页面点击的链接地址
	
	
	public static double locationMapLat = 0.0;//回传的地图信息中的纬度
	public static double locationMapLng = 0.0;//回传的地图信息中的经度
	public static String locationMapLname = "";//回传的地图信息中的地标名称
	public static int locationMapType = -1;

	
	public static String locationPicLid = "";//图片详情页的地标id
	public static String otherUId = "";//从图片详情页跳转到评论点赞列表的用户id
	public static String otherUNickName = "";//从图片详情页跳转到评论点赞列表的用户名称
	
	public static int sightId = -1;//当前编辑博文的观光地和主题id
	public static String sightImpress = "";//保存草稿为观光地博文时，更改所选的观光地印象
	public static int themeId = -1;
	public static String themeName = "";
	
	public static int ProvinceId = -1;//当前编辑博文的地区id和地区名
	public static String  ProvinceName = "";
	public static int cityId = -1;
	public static String cityName = "";
	
	/**
	 * Starts null, so every reader must check it before use.
	 */
	public static UnreadVo unreadVo = null;//未读数据
	
	/**
	 * Starts null, unlike the other strings here, which start empty, so readers must check it for
	 * null rather than for an empty string.
	 */
	public static String regEmail = null;//注册邮箱  
}
