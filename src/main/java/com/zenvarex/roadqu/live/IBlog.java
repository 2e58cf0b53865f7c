/*
 * Declares the request operations the app uses for blogs, sights, users, themes, messages,
 * addresses and ciceroni lists, all through one type. Every method except transimit takes an
 * android.os.Handler, a URL and a string-to-string parameter map. Every method lets IOException
 * and JSONException reach its caller, which must handle both. Paged list methods also take an int
 * cache mode and a cache file name; the rest take only the map. The string constants give
 * implementers and callers one shared set of key names.
 */
package com.zenvarex.roadqu.live;

import android.os.Handler;

import com.zenvarex.roadqu.vo.AddressVO;
import com.zenvarex.roadqu.vo.BlogCommentVO;
import com.zenvarex.roadqu.vo.BlogVO;
import com.zenvarex.roadqu.vo.FavoriteVO;
import com.zenvarex.roadqu.vo.MessageVO;
import com.zenvarex.roadqu.vo.ProvinceCiceroniVo;
import com.zenvarex.roadqu.vo.SightVO;
import com.zenvarex.roadqu.vo.ThemeCiceroniVo;
import com.zenvarex.roadqu.vo.ThemeVO;
import com.zenvarex.roadqu.vo.UnreadVo;
import com.zenvarex.roadqu.vo.UserVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public interface IBlog {
	/**
	 * Fields of an interface are implicitly public, static and final, so these constants exist
	 * once and any implementer can use them without a class prefix.
	 */
	public static final String KEY_BLOG = "blog";
	public static final String KEY_COUNT = "count";
	public static final String KEY_SUCCESS = "success";
	public static final String KEY_DATA = "data";
	public static final String KEY_EXT_DATA = "extdatas";
	public static final String KEY_MENTION_TYPE = "mention_type";

	/**
	 * Location, theme-name and search lookups pass only the parameter map, so the list is never
	 * read from a cache file named by the caller. What the Handler is used for is left to the
	 * implementation.
	 */
	public ArrayList<BlogVO> getWeiBoListByLocation(Handler handler,
			String url, HashMap<String, String> param)
			throws IOException, JSONException;

	public ArrayList<BlogVO> getWeiBoListByThemeName(Handler handler,
			String url, HashMap<String, String> param)
			throws IOException, JSONException;

	public ArrayList<BlogVO> searchBlog(Handler handler, String url,
			HashMap<String, String> param)
			throws IOException, JSONException;

	/**
	 * The four search methods share one signature and differ only in the value type they build for
	 * each result.
	 */
	public ArrayList<SightVO> searchSight(Handler handler, String url,
			HashMap<String, String> param)
			throws IOException, JSONException;

	public ArrayList<UserVO> searchUser(Handler handler, String url,
			HashMap<String, String> param)
			throws IOException, JSONException;

	public ArrayList<ThemeVO> searchTheme(Handler handler, String url,
			HashMap<String, String> param)
			throws IOException, JSONException;

	/**
	 * Paged list: the cache mode (flag) and the cache file name (cacheAddress) are passed as
	 * separate arguments next to the parameter map. The other paged lists below (hot, message,
	 * weibo, ciceroni, theme sight) take the same shape.
	 */
	public ArrayList<SightVO> getNearSightList(Handler handler, String url,
			HashMap<String, String> param, int flag, String cacheAddress)
			throws IOException, JSONException;

	/**
	 * Friend lists follow the same cached, paged shape as the sight lists and yield UserVO
	 * entries.
	 */
	public ArrayList<UserVO> getNearFriendList(Handler handler, String url,
			HashMap<String, String> param, int flag, String cacheAddress)
			throws IOException, JSONException;

	public ArrayList<SightVO> getHotSightList(Handler handler, String url,
			HashMap<String, String> param, int flag, String cacheAddress)
			throws IOException, JSONException;

	public ArrayList<UserVO> getHotFriendList(Handler handler, String url,
			HashMap<String, String> param, int flag, String cacheAddress)
			throws IOException, JSONException;

	public ArrayList<ThemeVO> getHotThemeList(Handler handler, String url,
			HashMap<String, String> param, int flag, String cacheAddress)
			throws IOException, JSONException;

	/**
	 * The raw HashMap return type means the compiler checks nothing about its keys or values, so
	 * callers must cast whatever they read from it.
	 */
	public HashMap getNearSearchByKey(Handler handler, String url,
			HashMap<String, String> params)
			throws IOException, JSONException;

    /**
     * Lay 1 chi tiet thong tin cua 1 location cu the  <<
     */
	public SightVO getSightDetailInfo(Handler handler, String url,
			HashMap<String, String> params)
			throws IOException, JSONException;

    /**
     * Lay cac thong tin cua file version de update <<
     */
	public String getNewVersion(Handler handler, String url,
			HashMap<String, String> params)
			throws IOException, JSONException;

	/**
     * Lay cac tin nhan chua doc <<
     */
	public UnreadVo getUnread(Handler handler, String url,
			HashMap<String, String> params)
			throws IOException, JSONException;

	/**
	 * Sending and deleting return a String rather than a value object, so the caller interprets
	 * the reply text itself.
	 */
	public String sendMessage(Handler handler, String url,
			HashMap<String, String> params)
			throws IOException, JSONException;

	public String deleteMessage(Handler handler, String url,
			HashMap<String, String> params)
			throws IOException, JSONException;

	/**
	 * Inbox and outbox share one signature; only the URL and parameters tell them apart.
	 */
	public ArrayList<MessageVO> getMessageInboxList(Handler handler, String url,
			HashMap<String, String> params, int flag, String cacheAddress)
			throws IOException, JSONException;

	public ArrayList<MessageVO> getMessageOutboxList(Handler handler,
			String url, HashMap<String, String> params, int flag, String cacheAddress)
			throws IOException, JSONException;

	/**
	 * wanto, addImpress and hadbeen share the plain request shape and each returns a String.
	 */
	public String wanto(Handler handler, String url,
			HashMap<String, String> params)
			throws IOException, JSONException;
	public String addImpress(Handler handler, String url,
			HashMap<String, String> params)
			throws IOException, JSONException;

	public String hadbeen(Handler handler, String url,
			HashMap<String, String> params)
			throws IOException, JSONException;

	public ArrayList<BlogVO> getWeiBoList(Handler handler, String url,
			HashMap<String, String> params, int flag, String cacheAddress)
			throws IOException, JSONException;

	public ArrayList<BlogVO> getMentionMeWeiBoList(Handler handler, String url,
			HashMap<String, String> params, int flag, String cacheAddress)
			throws IOException, JSONException;

	/**
	 * Returns a FavoriteVO rather than a plain String, so the caller receives a structured result
	 * for the favorite action.
	 */
	public FavoriteVO onFavoriteWeibo(Handler handler, String url,
			HashMap<String, String> params)
			throws IOException, JSONException;


	/**
	 * Following and follower lists take no cache mode or cache file name, so they are requested
	 * the same way as the detail lookups.
	 */
	public ArrayList<UserVO> getMyfollowings(Handler handler, String url,
			HashMap<String, String> params)
			throws IOException, JSONException;

	public ArrayList<UserVO> getMyfollowers(Handler handler, String url,
			HashMap<String, String> params)
			throws IOException, JSONException;

	/**
	 * Comment lists are not cached either; the BlogCommentVO entries feed the comment row adapter.
	 */
	public ArrayList<BlogCommentVO> getWeiboCommentList(Handler handler,
			String url, HashMap<String, String> params)
			throws IOException, JSONException;

	public BlogVO getWeiboDetail(Handler handler, String url,
			HashMap<String, String> params)
			throws IOException, JSONException;
	/**
	 * The province and city list takes only the map, while the province ciceroni list below adds
	 * the cache mode and file name.
	 */
	public ArrayList<ProvinceCiceroniVo> getProvinceCityList(Handler handler, String url,
			 HashMap<String, String> params)
			throws IOException, JSONException;

	public ArrayList<ProvinceCiceroniVo> getProvinceCiceroniList(Handler handler, String url,
			 HashMap<String, String> params,int flag,String cacheAddress)
			throws IOException, JSONException;

	public ArrayList<ThemeCiceroniVo> getThemeCiceroniList(Handler handler, String url,
			 HashMap<String, String> params,int flag,String cacheAddress)
			throws IOException, JSONException;

	/**
	 * Address lookups use the plain shape and yield AddressVO entries.
	 */
	public ArrayList<AddressVO> getAddressList(Handler handler, String url,
			 HashMap<String, String> params)
		   throws IOException, JSONException;
	
	public ArrayList<SightVO> getThemeSightList(Handler handler, String url,
			 HashMap<String, String> params,int flag,String cacheAddress)
		   throws IOException, JSONException;
	
	/**
	 * Unlike the theme and province lists, this list takes no cache mode or cache file name, so
	 * every call reads the network.
	 */
	public ArrayList<SightVO> getCitySightList(Handler handler, String url,
			 HashMap<String,String> params) throws IOException, JSONException;

	/**
	 * Lists the blogs of one user, selected through the parameter map, with no cache arguments.
	 */
	public ArrayList<BlogVO> getBlogListByUId(Handler handler, String url,
			HashMap<String, String> param) throws IOException, JSONException;

	/**
	 * The only method with no Handler argument; it takes just the URL and the map and returns a
	 * String.
	 */
	public String transimit(String url,
            HashMap<String, String> params) throws IOException, JSONException;
}
