/*
 * Sends each IBlog request as a blocking HttpClient call on the calling thread, parses the reply
 * with Parser and maps it into the app's value objects. Most replies are read as an envelope: its
 * "success" flag decides whether anything is parsed, its "count" is copied into every item, and
 * its "data" is JSON text that is parsed a second time. The reply texts "Connection refused" and
 * "timeout" mark a failed request. On a failed request, every method except transimit sends a
 * Message with what 55 to the caller's Handler and returns null, an empty list, map or value
 * object, or an empty string. Methods with a flag argument that reach FileUtil keep the raw reply
 * text in a file named cacheAddress in the app's cache directory. A later call with flag 0 parses
 * that text again instead of going to the network.
 */
package com.zenvarex.roadqu.live.impl;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenvarex.roadqu.core.HttpClient;
import com.zenvarex.roadqu.core.Parser;
import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.utils.CString;
import com.zenvarex.roadqu.utils.FileUtil;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.AddressVO;
import com.zenvarex.roadqu.vo.Audio;
import com.zenvarex.roadqu.vo.BlogCommentVO;
import com.zenvarex.roadqu.vo.BlogVO;
import com.zenvarex.roadqu.vo.FavoriteVO;
import com.zenvarex.roadqu.vo.MessageVO;
import com.zenvarex.roadqu.vo.Pictrue;
import com.zenvarex.roadqu.vo.ProvinceCiceroniVo;
import com.zenvarex.roadqu.vo.SightVO;
import com.zenvarex.roadqu.vo.ThemeCiceroniVo;
import com.zenvarex.roadqu.vo.ThemeVO;
import com.zenvarex.roadqu.vo.UnreadVo;
import com.zenvarex.roadqu.vo.UserVO;
import com.zenvarex.roadqu.vo.Video;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static final constants and no instance fields, so separate calls share nothing except
 * the cache files they read and write.
 */
public class BlogImpl implements IBlog {

	/**
	 * Log tag for every Log call here and for the Tools.printLog call in getWeiboDetail.
	 */
	private static final String TAG = "BlogImpl";
	/**
	 * JSON keys for the entries of the extdatas media arrays. Only getWeiBoList reads through
	 * these constants; the other blog-list methods spell the same keys as literals, so renaming a
	 * key means changing every copy.
	 */
	private static final String KEY_AUDIO = "audio";
	private static final String KEY_TYPE = "type";
	private static final String KEY_FORMAT = "format";
	private static final String KEY_URL = "url";
	private static final String KEY_DESC = "desc";
	private static final String KEY_PIC = "picture";
	private static final String KEY_ICON = "icon";
	private static final String KEY_VIDEO = "video";
	private static final String KEY_INTERNAL = "internal";
	/**
	 * Map keys under which getNearSearchByKey returns its two AddressVO lists. Their text matches
	 * the JSON section names "poi" and "area" that the method reads.
	 */
	private static final String KEY_POINT = "poi";
	private static final String KEY_AREA = "area";

	/**
	 * Loads a blog list using the flag-driven cache. It returns null after a failure marker, and
	 * an empty list when the reply does not parse or success is false. Otherwise it returns one
	 * BlogVO per element of "data", each with the envelope count, its media lists and any
	 * forwarded blog attached.
	 */
	@Override
	public ArrayList<BlogVO> getWeiBoList(final Handler handler,
			final String urlString, final HashMap<String, String> params,
			int flag, String cacheAddress) throws IOException, JSONException {
		String content = null;
		Log.v(TAG, "flag:" + flag);
		if(flag == 0) {//0:先从缓存中读取，没有缓存再去网络上获取
			// Only the presence of the file decides between network and cache. Nothing checks the
			// file's age, so flag 0 calls keep replaying the same reply until a flag 1 call
			// overwrites it.
			if ( !FileUtil.isFileExist("/data/data/com.zenvarex.roadqu/cache/" + cacheAddress)) {// 缓存不存在
				Log.d(TAG, "getWeiBoList>>>>" + urlString + " params:" + params);
				// Network fetch used only when no cache file exists yet for this cacheAddress.
				content = HttpClient.httpRequest(urlString, params);
				// The reply text is written as is, so a later flag 0 call replays exactly this
				// text through the same parsing below. A failure marker is not written, so the
				// next call asks the network again.
				if (!content.equals("Connection refused") && !content.equals("timeout"))
					FileUtil.writeFileUseWriter("/data/data/com.zenvarex.roadqu/cache/", cacheAddress,
							content);
				Log.d(TAG, "writeFileUseWriter>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			} else {// 缓存存在
				// Cached text goes through the same marker check and parser as a network reply, so
				// the parsing below cannot tell the two sources apart.
				content = FileUtil
						.readFileFromJson("/data/data/com.zenvarex.roadqu/cache/", cacheAddress);
				Log.d(TAG, "readFileFromJson>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			}
		} else if(flag == 1) {//1:直接去读网络数据，写入缓存
			Log.d(TAG, "getWeiBoList>>>>" + urlString + " params:" + params);
			// Always asks the network, then overwrites the cache file, so the next flag 0 call
			// replays this newer reply.
			content = HttpClient.httpRequest(urlString, params);
			if (!content.equals("Connection refused") && !content.equals("timeout"))
				FileUtil.writeFileUseWriter("/data/data/com.zenvarex.roadqu/cache/", cacheAddress,
						content);
		} else {//其他:直接去读网络数据，不进行缓存
			// Any flag other than 0 or 1 neither reads nor writes the file, so an existing cache
			// file for cacheAddress stays as it was.
			content = HttpClient.httpRequest(urlString, params);
		}
		Log.v(TAG, "content:" + content);

		// null is kept for the failure-marker branch, which lets callers tell a failed request
		// from an empty result; every other path returns a list.
		ArrayList<BlogVO> listVO = null;
		// Only these two exact texts count as failure. Any other text, including an empty one, is
		// handed to the parser.
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			listVO = new ArrayList<BlogVO>();
			// When Parser gives null for the reply, an empty list is returned and no handler
			// message is sent.
			JSONObject jsonObj = Parser.asJSONObject(content);
			if (jsonObj == null) {
				return listVO;
			}
			// Only "success" decides whether "data" is parsed.
			boolean sucState = Parser.getBoolean("success", jsonObj);
			String data = Parser.getRawString("data", jsonObj);
			// The total comes from the envelope, not from the array length. For example, a reply
			// with count 120 and three data elements gives three BlogVOs that each report 120.
			int total = Parser.getInt("count", jsonObj);
			if (sucState) {
				JSONArray array = Parser.asJSONArray(data);
				// jsonObj serves as the cursor for the current element and is later reassigned to
				// that element's extdatas object.
				for (int j = 0; j < array.length(); j++) {
					jsonObj = array.getJSONObject(j);
					BlogVO pVO = new BlogVO();
					pVO.setCount(total);
					pVO.setUid(Parser.getInt("uid", jsonObj));
					pVO.setAvatar(Parser.getRawString("avatar", jsonObj));
					pVO.setBid(Parser.getInt("bid", jsonObj));
					pVO.setContent(Parser.getRawString("content", jsonObj));
					pVO.setDateline(Parser.getLong("dateline", jsonObj));
					pVO.setLocation(Parser.getRawString("lname", jsonObj));
					pVO.setLid(Parser.getInt("lid", jsonObj));
					pVO.setNickname(Parser.getRawString("nickname", jsonObj));
					pVO.setSeq(Parser.getRawString("seq", jsonObj));
					pVO.setSrctype(Parser.getRawString("srctype", jsonObj));
					pVO.setComments(Parser.getInt("comments", jsonObj));
					pVO.setTransmits(Parser.getInt("transmits", jsonObj));
					pVO.setTypeId(Parser.getInt("typeid", jsonObj));
					pVO.setInvalid(true);
					// The three media flags are stored on pVO first because the extdatas blocks
					// below test them through pVO.
					pVO.setIsaudio(Parser.getBoolean("isaudio", jsonObj));
					pVO.setIsvideo(Parser.getBoolean("isvideo", jsonObj));
					pVO.setIspic(Parser.getBoolean("ispic", jsonObj));
					
					// extdatas is nested JSON text. A media list is filled only when this text is
					// non-empty and the matching flag is true, so a flag without data, or data
					// without its flag, leaves that list unset.
					String extdatas = Parser.getRawString("extdatas", jsonObj);
					if (!CString.isNullOrEmpty(extdatas)) {
						jsonObj = Parser.asJSONObject(extdatas);

						if (pVO.isIsaudio()) {
							JSONArray array2 = Parser.asJSONArray(Parser
									.getRawString(KEY_AUDIO, jsonObj));
							// When Parser gives null for the array, the list stays unset rather
							// than becoming empty.
							if (array2 != null) {
								ArrayList<Audio> list = new ArrayList<Audio>();
								for (int i = 0; i < array2.length(); i++) {
									JSONObject json = array2.getJSONObject(i);
									Audio audio = new Audio();
									audio.setType_audio(Parser.getRawString(
											KEY_TYPE, json));
									audio.setFormat_audio(Parser.getRawString(
											KEY_FORMAT, json));
									audio.setUrl_audio(Parser.getRawString(
											KEY_URL, json));
									audio.setAudio_desc(Parser.getRawString(
											KEY_DESC, json));
									list.add(audio);
								}
								pVO.setAudios(list);
							}
						}

						if (pVO.isIspic()) {
							// Parses the same extdatas text again, so the picture lookup always
							// starts from the top-level extdatas object.
							jsonObj = Parser.asJSONObject(extdatas);
							JSONArray array2 = Parser.asJSONArray(Parser
									.getRawString(KEY_PIC, jsonObj));
							if (array2 != null) {
								ArrayList<Pictrue> list = new ArrayList<Pictrue>();
								for (int i = 0; i < array2.length(); i++) {
									JSONObject json = array2.getJSONObject(i);
									Pictrue pic = new Pictrue();
									pic.setType_pic(Parser.getRawString(
											KEY_TYPE, json));
									pic.setFormat_pic(Parser.getRawString(
											KEY_FORMAT, json));
									pic.setIcon_pic(Parser.getRawString(KEY_ICON,
											json));
									pic.setUrl_pic(Parser.getRawString(KEY_URL,
											json));
									pic.setPic_desc(Parser.getRawString(KEY_DESC,
											json));
									list.add(pic);
								}
								pVO.setPictrues(list);
							}
						}

						if (pVO.isIsvideo()) {
							jsonObj = Parser.asJSONObject(extdatas);
							JSONArray array2 = Parser.asJSONArray(Parser
									.getRawString(KEY_VIDEO, jsonObj));
							if (array2 != null) {
								ArrayList<Video> list = new ArrayList<Video>();
								for (int i = 0; i < array2.length(); i++) {
									JSONObject json = array2.getJSONObject(i);
									Video video = new Video();
									video.setType_video(Parser.getRawString(
											KEY_TYPE, json));
									video.setFormat_video(Parser.getRawString(
											KEY_FORMAT, json));
									video.setIcon_video(Parser.getRawString(
											KEY_ICON, json));
									video.setUrl_video(Parser.getRawString(
											KEY_URL, json));
									video.setVideoInternal(Parser.getBoolean(
											KEY_INTERNAL, json));
									video.setVideo_desc(Parser.getRawString(
											KEY_DESC, json));
									list.add(video);
								}
								pVO.setVideos(list);
							}
						}
					}
					
					// The element is taken again from array because jsonObj may by now hold the
					// extdatas object rather than the blog element itself.
					String transimitBlog = Parser.getRawString("transimitblog",
							array.getJSONObject(j));
					// Blank text means no forwarded blog. Otherwise getTransimitBlog builds a
					// nested BlogVO and stores it on pVO.
					if (transimitBlog.trim().length() > 0)
						getTransimitBlog(pVO, transimitBlog);

					listVO.add(pVO);
				}
				Log.d(TAG, "getWeiBoList:" + listVO.size());
			}
		} else {
			// A failure marker posts what 55 to the caller's handler and leaves listVO null for
			// the return below.
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		Log.d(TAG, "getWeiBoList end>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		return listVO;
	}

	/**
	 * Parses blogs the same way as getWeiBoList but always asks the network and never touches the
	 * cache file. The media keys are written here as string literals.
	 */
	@Override
	public ArrayList<BlogVO> getBlogListByUId(Handler handler, String urlString,
			HashMap<String, String> params) throws IOException, JSONException {
		Log.d(TAG, "getBlogListByUId:" + urlString + "params:"
				+ params.toString());
		// With no cache involved, every call costs one request.
		String content = HttpClient.httpRequest(urlString, params);
		Log.v(TAG, "content:" + content);

		// null survives only the failure-marker branch. An unparsable reply or a false success
		// flag gives an empty list.
		ArrayList<BlogVO> listVO = null;
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			listVO = new ArrayList<BlogVO>();
			JSONObject jsonObj = Parser.asJSONObject(content);
			if (jsonObj == null) {
				return listVO;
			}
			boolean sucState = Parser.getBoolean("success", jsonObj);
			String data = Parser.getRawString("data", jsonObj);
			int total = Parser.getInt("count", jsonObj);
			if (sucState) {
				JSONArray array = Parser.asJSONArray(data);
				for (int j = 0; j < array.length(); j++) {
					jsonObj = array.getJSONObject(j);
					BlogVO pVO = new BlogVO();
					pVO.setCount(total);
					pVO.setUid(Parser.getInt("uid", jsonObj));
					pVO.setAvatar(Parser.getRawString("avatar", jsonObj));
					pVO.setBid(Parser.getInt("bid", jsonObj));
					pVO.setContent(Parser.getRawString("content", jsonObj));
					pVO.setDateline(Parser.getLong("dateline", jsonObj));
					pVO.setLocation(Parser.getRawString("lname", jsonObj));
					pVO.setLid(Parser.getInt("lid", jsonObj));
					pVO.setNickname(Parser.getRawString("nickname", jsonObj));
					pVO.setSeq(Parser.getRawString("seq", jsonObj));
					pVO.setSrctype(Parser.getRawString("srctype", jsonObj));
					pVO.setComments(Parser.getInt("comments", jsonObj));
					pVO.setTransmits(Parser.getInt("transmits", jsonObj));
					pVO.setTypeId(Parser.getInt("typeid", jsonObj));
					pVO.setInvalid(true);
					pVO.setIsaudio(Parser.getBoolean("isaudio", jsonObj));
					pVO.setIsvideo(Parser.getBoolean("isvideo", jsonObj));
					pVO.setIspic(Parser.getBoolean("ispic", jsonObj));
					
					String extdatas = Parser.getRawString("extdatas", jsonObj);
					if (!CString.isNullOrEmpty(extdatas)) {
						jsonObj = Parser.asJSONObject(extdatas);

						if (pVO.isIsaudio()) {
							JSONArray array2 = Parser.asJSONArray(Parser
									.getRawString("audio", jsonObj));
							if (array2 != null) {
								ArrayList<Audio> list = new ArrayList<Audio>();
								for (int i = 0; i < array2.length(); i++) {
									JSONObject json = array2.getJSONObject(i);
									Audio audio = new Audio();
									audio.setType_audio(Parser.getRawString(
											"type", json));
									audio.setFormat_audio(Parser.getRawString(
											"format", json));
									audio.setUrl_audio(Parser.getRawString(
											"url", json));
									audio.setAudio_desc(Parser.getRawString(
											"desc", json));
									list.add(audio);
								}
								pVO.setAudios(list);
							}
						}

						if (pVO.isIspic()) {
							jsonObj = Parser.asJSONObject(extdatas);
							JSONArray array2 = Parser.asJSONArray(Parser
									.getRawString("picture", jsonObj));
							if (array2 != null) {
								ArrayList<Pictrue> list = new ArrayList<Pictrue>();
								for (int i = 0; i < array2.length(); i++) {
									JSONObject json = array2.getJSONObject(i);
									Pictrue pic = new Pictrue();
									pic.setType_pic(Parser.getRawString("type",
											json));
									pic.setFormat_pic(Parser.getRawString(
											"format", json));
									pic.setIcon_pic(Parser.getRawString("icon",
											json));
									pic.setUrl_pic(Parser.getRawString("url",
											json));
									pic.setPic_desc(Parser.getRawString("desc",
											json));
									list.add(pic);
								}
								pVO.setPictrues(list);
							}
						}

						if (pVO.isIsvideo()) {
							jsonObj = Parser.asJSONObject(extdatas);
							JSONArray array2 = Parser.asJSONArray(Parser
									.getRawString("video", jsonObj));
							if (array2 != null) {
								ArrayList<Video> list = new ArrayList<Video>();
								for (int i = 0; i < array2.length(); i++) {
									JSONObject json = array2.getJSONObject(i);
									Video video = new Video();
									video.setType_video(Parser.getRawString(
											"type", json));
									video.setFormat_video(Parser.getRawString(
											"format", json));
									video.setIcon_video(Parser.getRawString(
											"icon", json));
									video.setUrl_video(Parser.getRawString(
											"url", json));
									video.setVideoInternal(Parser.getBoolean(
											"internal", json));
									video.setVideo_desc(Parser.getRawString(
											"desc", json));
									list.add(video);
								}
								pVO.setVideos(list);
							}
						}
					}
					
					// Taken again from array for the same reason as in getWeiBoList: jsonObj may
					// now point at the extdatas object.
					String transimitBlog = Parser.getRawString("transimitblog",
							array.getJSONObject(j));
					if (transimitBlog.trim().length() > 0)
						getTransimitBlog(pVO, transimitBlog);

					listVO.add(pVO);
				}
				Log.d(TAG, "getBlogListByUId:" + listVO.size());
			}
		} else {
			// Failure markers notify the handler and return null, as in the other list methods.
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		Log.d(TAG, "getBlogListByUId end>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		return listVO;
	}

	/**
	 * Parses a blog list with the same cache modes and media handling as getWeiBoList. Each row
	 * also gets mention_type and the extra comment or favorite fields that this type selects.
	 */
	@Override
	public ArrayList<BlogVO> getMentionMeWeiBoList(final Handler handler,
			final String urlString, final HashMap<String, String> params,
			int flag, String cacheAddress) throws IOException, JSONException {
		Log.d(TAG, "getMentionMeWeiBoList start:" + urlString + "params:"
				+ params.toString());
		String content = null;
		Log.v(TAG, "flag:" + flag);
		// Cache handling matches getWeiBoList, without its extra log lines.
		if(flag == 0) {//0:先从缓存中读取，没有缓存再去网络上获取
			if ( !FileUtil.isFileExist("/data/data/com.zenvarex.roadqu/cache/" + cacheAddress)) {// 缓存不存在
				content = HttpClient.httpRequest(urlString, params);
				if (!content.equals("Connection refused") && !content.equals("timeout"))
					FileUtil.writeFileUseWriter("/data/data/com.zenvarex.roadqu/cache/", cacheAddress,
							content);
			} else {// 缓存存在
				content = FileUtil
						.readFileFromJson("/data/data/com.zenvarex.roadqu/cache/", cacheAddress);
			}
		} else if(flag == 1) {//1:直接去读网络数据，写入缓存
			content = HttpClient.httpRequest(urlString, params);
			if (!content.equals("Connection refused") && !content.equals("timeout"))
				FileUtil.writeFileUseWriter("/data/data/com.zenvarex.roadqu/cache/", cacheAddress,
						content);
		} else {//其他:直接去读网络数据，不进行缓存
			content = HttpClient.httpRequest(urlString, params);
		}
		Log.v(TAG, "content:" + content);

		ArrayList<BlogVO> listVO = null;
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			listVO = new ArrayList<BlogVO>();
			JSONObject jsonObj = Parser.asJSONObject(content);
			if (jsonObj == null) {
				return listVO;
			}
			boolean sucState = Parser.getBoolean("success", jsonObj);
			String data = Parser.getRawString("data", jsonObj);
			int total = Parser.getInt("count", jsonObj);
			if (sucState) {
				JSONArray array = Parser.asJSONArray(data);
				for (int j = 0; j < array.length(); j++) {
					jsonObj = array.getJSONObject(j);
					BlogVO pVO = new BlogVO();
					pVO.setCount(total);
					pVO.setUid(Parser.getInt("uid", jsonObj));
					pVO.setAvatar(Parser.getRawString("avatar", jsonObj));
					pVO.setBid(Parser.getInt("bid", jsonObj));
					pVO.setContent(Parser.getRawString("content", jsonObj));
					pVO.setDateline(Parser.getLong("dateline", jsonObj));
					pVO.setLocation(Parser.getRawString("lname", jsonObj));
					pVO.setLid(Parser.getInt("lid", jsonObj));
					pVO.setNickname(Parser.getRawString("nickname", jsonObj));
					pVO.setSeq(Parser.getRawString("seq", jsonObj));
					pVO.setSrctype(Parser.getRawString("srctype", jsonObj));
					pVO.setComments(Parser.getInt("comments", jsonObj));
					pVO.setTransmits(Parser.getInt("transmits", jsonObj));
					pVO.setTypeId(Parser.getInt("typeid", jsonObj));
					pVO.setInvalid(true);
					pVO.setIsaudio(Parser.getBoolean("isaudio", jsonObj));
					pVO.setIsvideo(Parser.getBoolean("isvideo", jsonObj));
					pVO.setIspic(Parser.getBoolean("ispic", jsonObj));
					// mention_type selects which extra fields are read. With 2 the comment and
					// reply fields are read, with 3 the favorite fields, and with any other value,
					// such as 1, neither group is read.
					int type = Parser.getInt("mention_type", jsonObj);
					pVO.setMention_type(type);
					if(type == 2) {
						pVO.setComment_cid(Parser.getInt("comment_cid", jsonObj));
						pVO.setComment_uid(Parser.getInt("comment_uid", jsonObj));
						pVO.setComment_content(Parser.getRawString("comment_content", jsonObj));
						pVO.setComment_nickname(Parser.getRawString("comment_nickname", jsonObj));
						pVO.setComment_avatar(Parser.getRawString("comment_avatar", jsonObj));
						pVO.setComment_username(Parser.getRawString("comment_username", jsonObj));
						pVO.setComment_dateline(Parser.getLong("comment_dateline", jsonObj));
						pVO.setComment_srctypeid(Parser.getRawString("comment_srctypeid", jsonObj));
						pVO.setComment_replycid(Parser.getInt("comment_replycid", jsonObj));
						pVO.setReply_uid(Parser.getInt("reply_uid", jsonObj));
						pVO.setReply_nickname(Parser.getRawString("reply_nickname", jsonObj));
						pVO.setReply_avatar(Parser.getRawString("reply_avatar", jsonObj));
						pVO.setReply_content(Parser.getRawString("reply_content", jsonObj));
						pVO.setReply_dateline(Parser.getLong("reply_dateline", jsonObj));
					}
					
					if(type == 3) {
						// A row fills at most one of the two groups, because type holds a single
						// value.
						pVO.setFavorite_uid(Parser.getInt("favorite_uid", jsonObj));
						pVO.setFavorite_fid(Parser.getInt("favorite_fid", jsonObj));
						pVO.setFavorite_nickname(Parser.getRawString("favorite_nickname", jsonObj));
						pVO.setFavorite_avatar(Parser.getRawString("favorite_avatar", jsonObj));
						pVO.setFavorite_username(Parser.getRawString("favorite_username", jsonObj));
						pVO.setFavorite_dateline(Parser.getLong("favorite_dateline", jsonObj));
						pVO.setFavorite_srctypeid(Parser.getRawString("favorite_srctypeid", jsonObj));
					}
					
					// extdatas is still read from the blog element: jsonObj has not been
					// reassigned yet at this point, since the mention fields above read from it
					// too.
					String extdatas = Parser.getRawString("extdatas", jsonObj);
					if (!CString.isNullOrEmpty(extdatas)) {
						jsonObj = Parser.asJSONObject(extdatas);

						if (pVO.isIsaudio()) {
							JSONArray array2 = Parser.asJSONArray(Parser
									.getRawString("audio", jsonObj));
							if (array2 != null) {
								ArrayList<Audio> list = new ArrayList<Audio>();
								for (int i = 0; i < array2.length(); i++) {
									JSONObject json = array2.getJSONObject(i);
									Audio audio = new Audio();
									audio.setType_audio(Parser.getRawString(
											"type", json));
									audio.setFormat_audio(Parser.getRawString(
											"format", json));
									audio.setUrl_audio(Parser.getRawString(
											"url", json));
									audio.setAudio_desc(Parser.getRawString(
											"desc", json));
									list.add(audio);
								}
								pVO.setAudios(list);
							}
						}

						if (pVO.isIspic()) {
							jsonObj = Parser.asJSONObject(extdatas);
							JSONArray array2 = Parser.asJSONArray(Parser
									.getRawString("picture", jsonObj));
							if (array2 != null) {
								ArrayList<Pictrue> list = new ArrayList<Pictrue>();
								for (int i = 0; i < array2.length(); i++) {
									JSONObject json = array2.getJSONObject(i);
									Pictrue pic = new Pictrue();
									pic.setType_pic(Parser.getRawString("type",
											json));
									pic.setFormat_pic(Parser.getRawString(
											"format", json));
									pic.setIcon_pic(Parser.getRawString("icon",
											json));
									pic.setUrl_pic(Parser.getRawString("url",
											json));
									pic.setPic_desc(Parser.getRawString("desc",
											json));
									list.add(pic);
								}
								pVO.setPictrues(list);
							}
						}

						if (pVO.isIsvideo()) {
							jsonObj = Parser.asJSONObject(extdatas);
							JSONArray array2 = Parser.asJSONArray(Parser
									.getRawString("video", jsonObj));
							if (array2 != null) {
								ArrayList<Video> list = new ArrayList<Video>();
								for (int i = 0; i < array2.length(); i++) {
									JSONObject json = array2.getJSONObject(i);
									Video video = new Video();
									video.setType_video(Parser.getRawString(
											"type", json));
									video.setFormat_video(Parser.getRawString(
											"format", json));
									video.setIcon_video(Parser.getRawString(
											"icon", json));
									video.setUrl_video(Parser.getRawString(
											"url", json));
									video.setVideoInternal(Parser.getBoolean(
											"internal", json));
									video.setVideo_desc(Parser.getRawString(
											"desc", json));
									list.add(video);
								}
								pVO.setVideos(list);
							}
						}
					}
					
					String transimitBlog = Parser.getRawString("transimitblog",
							array.getJSONObject(j));
					if (transimitBlog.trim().length() > 0)
						getTransimitBlog(pVO, transimitBlog);

					listVO.add(pVO);
				}
				Log.d(TAG, "getMentionMeWeiBoList:" + listVO.size());
			}
			
		} else {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		Log.d(TAG, "getMentionMeWeiBoList end>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		return listVO;
	}

	// 解析转发的微博
	private void getTransimitBlog(BlogVO pVO, String transimitBlog)
			throws JSONException {
		// Builds the nested BlogVO for a forwarded blog and stores it on pVO. Only pictures are
		// read from its extdatas, so the audio and video flags are copied but those lists stay
		// unset.
		BlogVO transBlog = new BlogVO();
		JSONObject jsonObj = Parser.asJSONObject(transimitBlog);
		transBlog.setContent(Parser.getRawString("content", jsonObj));
		transBlog.setNickname(Parser.getRawString("nickname", jsonObj));
		// The forwarded blog's place is read from "location", while the outer blog rows read
		// "lname".
		transBlog.setLocation(Parser.getRawString("location", jsonObj));
		transBlog.setUid(Parser.getInt("uid", jsonObj));
		transBlog.setLid(Parser.getInt("lid", jsonObj));
		transBlog.setIsaudio(Parser.getBoolean("isaudio", jsonObj));
		transBlog.setIsvideo(Parser.getBoolean("isvideo", jsonObj));
		transBlog.setIspic(Parser.getBoolean("ispic", jsonObj));
		transBlog.setComments(Parser.getInt("comments", jsonObj));
		transBlog.setTransmits(Parser.getInt("transmits", jsonObj));
		// isdelete is read for forwarded blogs only; none of the outer rows read it.
		transBlog.setIsdelete(Parser.getBoolean("isdelete", jsonObj));
		String strPic = Parser.getRawString("extdatas", jsonObj);
		// Guarded by null checks rather than CString.isNullOrEmpty. The block is also skipped when
		// the text does not parse into an object, so empty extdatas yields no picture list.
		if(strPic != null){
			JSONObject obj = Parser.asJSONObject(strPic);
			if(obj != null){
				JSONArray picArray = Parser.asJSONArray(Parser.getRawString(
						"picture", obj));
				if(picArray != null){
					ArrayList<Pictrue> list = new ArrayList<Pictrue>();
					for (int i = 0; i < picArray.length(); i++) {
						JSONObject json = picArray.getJSONObject(i);
						Pictrue pic = new Pictrue();
						pic.setType_pic(Parser.getRawString("type",
								json));
						pic.setFormat_pic(Parser.getRawString(
								"format", json));
						pic.setIcon_pic(Parser.getRawString("icon",
								json));
						pic.setUrl_pic(Parser.getRawString("url",
								json));
						pic.setPic_desc(Parser.getRawString("desc",
								json));
						list.add(pic);
					}
					transBlog.setPictrues(list);
				}
			}
		}
		
		// The forwarded blog is attached to the outer blog only after all of its fields are set.
		pVO.setTransimitblog(transBlog);
	}

	/**
	 * Fetches one blog and its forwarded blog into a BlogVO that is never null. A failure marker,
	 * a false success flag or a caught IOException all return the empty object created first, so
	 * an empty result shows only through its unset fields.
	 */
	@Override
	public BlogVO getWeiboDetail(final Handler handler,
			final String urlString, final HashMap<String, String> params)
			throws IOException, JSONException {
		BlogVO vo = new BlogVO();
		try {
			Log.d(TAG, "getWeiboDetail>>>>" + urlString + " params:" + params);
			String content = HttpClient.httpRequest(urlString, params);
			if (!content.equals("Connection refused")&& !content.equals("timeout")) {
				JSONObject jsonObj = Parser.asJSONObject(content);
				boolean sucState = Parser.getBoolean("success", jsonObj);
				if (sucState) {
					// Here data holds a single object, not an array.
					jsonObj = Parser.asJSONObject(Parser.getRawString("data",jsonObj));
					vo.setSeq(Parser.getRawString("seq", jsonObj));
					vo.setBid(Parser.getInt("bid", jsonObj));
					vo.setUid(Parser.getInt("uid", jsonObj));
					vo.setNickname(Parser.getRawString("nickname", jsonObj));
					vo.setAvatar(Parser.getRawString("avatar", jsonObj));
					vo.setLocation(Parser.getRawString("lname", jsonObj));
					vo.setLid(Parser.getInt("lid", jsonObj));
					vo.setSrctype(Parser.getRawString("srctype", jsonObj));
					vo.setContent(Parser.getRawString("content", jsonObj));
					vo.setDateline(Parser.getLong("dateline", jsonObj));
					vo.setIsaudio(Parser.getBoolean("isaudio", jsonObj));
					vo.setIsvideo(Parser.getBoolean("isvideo", jsonObj));
					vo.setIspic(Parser.getBoolean("ispic", jsonObj));
					vo.setComments(Parser.getInt("comments", jsonObj));
					vo.setTransmits(Parser.getInt("transmits", jsonObj));
					vo.setContent(Parser.getRawString("content", jsonObj));
					// content is reused to hold the forwarded blog's JSON text.
					content = Parser.getRawString("transimitblog", jsonObj);
					BlogVO transBlogV = null;
					// An empty transimitblog stores null as the forwarded blog.
					if(!CString.isNullOrEmpty(content)){
						transBlogV = new BlogVO();
						// On this path the forwarded blog gets lname and avatar but no media
						// lists, unlike getTransimitBlog, which reads "location" and pictures.
						jsonObj = Parser.asJSONObject(content);
					    
						transBlogV.setUid(Parser.getInt("uid", jsonObj));
						transBlogV.setNickname(Parser.getRawString("nickname", jsonObj));
						transBlogV.setAvatar(Parser.getRawString("avatar", jsonObj));
						transBlogV.setComments(Parser.getInt("comments", jsonObj));
						transBlogV.setTransmits(Parser.getInt("transmits", jsonObj));
						transBlogV.setLocation(Parser.getRawString("lname", jsonObj));
						transBlogV.setLid(Parser.getInt("lid", jsonObj));
					    transBlogV.setContent(Parser.getRawString("content", jsonObj));
					    transBlogV.setIsaudio(Parser.getBoolean("isaudio", jsonObj));
				       	transBlogV.setIsvideo(Parser.getBoolean("isvideo", jsonObj));
				       	transBlogV.setIspic(Parser.getBoolean("ispic", jsonObj));
					}
					vo.setTransimitblog(transBlogV);
				}
			} else {
				Message msg = new Message();
				msg.what = 55;
				handler.sendMessage(msg);
			}
		} catch (IOException e) {
			Tools.printLog(6, TAG, "getWeiboDetail", e);
			e.printStackTrace();
		}
		return vo;
	}

	/**
	 * Returns the rows of "data" as AddressVOs, each with the envelope count. It returns null
	 * after a failure marker and an empty list for an unparsable reply or a false success flag.
	 */
	@Override
	public ArrayList<AddressVO> getAddressList(final Handler handler,
			final String urlString, final HashMap<String, String> params)
			throws IOException, JSONException {
		Log.d(TAG, "getAddressList>>>>" + urlString + " params:" + params);
		String content = HttpClient.httpRequest(urlString, params);

		ArrayList<AddressVO> listVO = null;
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			listVO = new ArrayList<AddressVO>();
			JSONObject jsonObj = Parser.asJSONObject(content);
			if (jsonObj == null) {
				// For an unparsable reply it returns an empty list and sends no handler message.
				return listVO;
			}
			boolean sucState = Parser.getBoolean("success", jsonObj);
			int total = Parser.getInt("count", jsonObj);
			if (sucState) {
				String data = Parser.getRawString("data", jsonObj);
				JSONArray array = Parser.asJSONArray(data);
				for (int j = 0; j < array.length(); j++) {
					jsonObj = array.getJSONObject(j);
					AddressVO vo = new AddressVO();
					vo.setCount(total);
					vo.setGeodist(Parser.getDouble("geodist", jsonObj));
					vo.setId(Parser.getInt("id", jsonObj));
					vo.setLid(Parser.getInt("lid", jsonObj));
					vo.setLat(Parser.getDouble("lat", jsonObj));
					vo.setLng(Parser.getDouble("lng", jsonObj));
					vo.setName(Parser.getRawString("name", jsonObj));;
					vo.setNowAddress(Parser.getRawString("address", jsonObj));
					listVO.add(vo);
				}
			}
		} else {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		return listVO;
	}

	/**
	 * Returns a FavoriteVO holding both the reply's success flag and its favorited flag. Both are
	 * recorded even when success is false. null is returned after a failure marker or a caught
	 * IOException.
	 */
	@Override
	public FavoriteVO onFavoriteWeibo(final Handler handler,
			final String urlString, final HashMap<String, String> params)
			throws IOException, JSONException {
		FavoriteVO v = null;
		Log.d(TAG, "onFavoriteWeibo>>>" + urlString + " params:"
				+ params.toString());
		try {
			String content = HttpClient.httpRequest(urlString, params);
			if (!content.equals("Connection refused")
					&& !content.equals("timeout")) {
				JSONObject jsonObj = Parser.asJSONObject(content);
				boolean sucState = Parser.getBoolean("success", jsonObj);
				// favorited is read from the top level of the reply, not from inside "data".
				boolean favorited = Parser.getBoolean("favorited", jsonObj);

				v = new FavoriteVO();
				v.setFavorited(favorited);
				v.setOperatorSuc(sucState);
			} else {
				Message msg = new Message();
				msg.what = 55;
				handler.sendMessage(msg);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * Parses comment rows into BlogCommentVOs. Here an empty reply counts as failure together with
	 * the two markers. The catch covers every Exception, so a parse error partway through returns
	 * the rows read so far instead of throwing.
	 */
	@Override
	public ArrayList<BlogCommentVO> getWeiboCommentList(final Handler handler,
			final String urlString, final HashMap<String, String> params)
			throws IOException, JSONException {
		ArrayList<BlogCommentVO> listVO = null;
		try {
			Log.d(TAG, "getWeiboCommentList>>>>" + urlString + " params:"
					+ params);
			String content = HttpClient.httpRequest(urlString, params);
			// Because the empty-body test sits with the markers, an empty reply also sends what 55
			// to the handler and leaves null.
			if (!content.equals("Connection refused")
					&& !content.equals("timeout") && !content.equals("")) {
				listVO = new ArrayList<BlogCommentVO>();
				JSONObject jsonObj = Parser.asJSONObject(content);
				boolean sucState = Parser.getBoolean("success", jsonObj);
				if (sucState) {
					String data = Parser.getRawString("data", jsonObj);
					// When success is true but data is blank, the empty list is returned.
					if (CString.isNullOrEmpty(data))
						return listVO;
					JSONArray array = Parser.asJSONArray(data);
					for (int j = 0; j < array.length(); j++) {
						jsonObj = array.getJSONObject(j);
						BlogCommentVO vo = new BlogCommentVO();
						vo.setCid(Parser.getInt("cid", jsonObj));
						vo.setAvatar(Parser.getRawString("avatar", jsonObj));
						vo.setBid(Parser.getInt("bid", jsonObj));
						vo.setUid(Parser.getInt("uid", jsonObj));
						vo.setNickname(Parser.getRawString("nickname", jsonObj));
						vo.setSrctype(Parser.getRawString("srctype", jsonObj));
						vo.setComment(Parser.getRawString("comment", jsonObj));
						vo.setDateline(Parser.getLong("dateline", jsonObj));
						listVO.add(vo);
					}
					Log.d(TAG, "getWeiboCommentList:" + listVO.size());
				}
			} else {
				Message msg = new Message();
				msg.what = 55;
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listVO;
	}

	/**
	 * Returns a raw map holding two AddressVO lists under KEY_AREA and KEY_POINT, each with its
	 * own nested count. Both keys are put only when success is true, so a failure marker or a
	 * false success flag gives an empty map.
	 */
	@Override
	public HashMap getNearSearchByKey(final Handler handler,
			final String urlString, final HashMap<String, String> params)
			throws IOException, JSONException {
		HashMap map = new HashMap();
		Log.d(TAG, "getNearSearchByKey>>>>" + urlString + " params:" + params);
		String content = HttpClient.httpRequest(urlString, params);
		// Both lists are created before the request, so a blank section still maps to an empty
		// list.
		ArrayList<AddressVO> area_list = new ArrayList<AddressVO>();
		ArrayList<AddressVO> point_list = new ArrayList<AddressVO>();
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			JSONObject jsonObj = Parser.asJSONObject(content);
			boolean sucState = Parser.getBoolean("success", jsonObj);

			if (sucState) {
				String data = Parser.getRawString("data", jsonObj);

				// data is an object with separate "area" and "poi" sections, and each section is
				// itself an envelope with data and count.
				JSONObject json_son = Parser.asJSONObject(data);

				String areaJson = Parser.getRawString("area", json_son);
				String pointJson = Parser.getRawString("poi", json_son);

				if (!CString.isNullOrEmpty(areaJson)) {
					JSONObject area_json_data = Parser.asJSONObject(areaJson);
					String aData = Parser.getRawString("data", area_json_data);
					int aCount = Parser.getInt("count", area_json_data);

					JSONArray area_array = Parser.asJSONArray(aData);
					for (int j = 0; j < area_array.length(); j++) {
						jsonObj = area_array.getJSONObject(j);
						AddressVO vo = new AddressVO();
						// Each section's count goes to its own items, so area and poi items can
						// report different totals, for example 5 and 40.
						vo.setCount(aCount);
						vo.setGeodist(Parser.getDouble("geodist", jsonObj));
						vo.setId(Parser.getInt("id", jsonObj));
						vo.setLid(Parser.getInt("lid", jsonObj));
						vo.setLat(Parser.getDouble("lat", jsonObj));
						vo.setLng(Parser.getDouble("lng", jsonObj));
						vo.setName(Parser.getRawString("name", jsonObj));
						vo.setNowAddress(Parser.getRawString("address", jsonObj));
						area_list.add(vo);
					}
					Log.d(TAG, " Near Search area_list.SIZE" + area_list.size());
				}
				// KEY_AREA is put even when the area section was blank, which keeps both keys
				// present whenever success is true.
				map.put(KEY_AREA, area_list);

				if (!CString.isNullOrEmpty(pointJson)) {
					JSONObject point_json_data = Parser.asJSONObject(pointJson);
					String aData = Parser.getRawString("data",
							point_json_data);
					int aCount = Parser.getInt("count", point_json_data);

					JSONArray point_array = Parser.asJSONArray(aData);
					for (int j = 0; j < point_array.length(); j++) {
						jsonObj = point_array.getJSONObject(j);
						AddressVO vo = new AddressVO();
						vo.setCount(aCount);
						vo.setGeodist(Parser.getDouble("geodist", jsonObj));
						vo.setId(Parser.getInt("id", jsonObj));
						vo.setLid(Parser.getInt("lid", jsonObj));
						vo.setLat(Parser.getDouble("lat", jsonObj));
						vo.setLng(Parser.getDouble("lng", jsonObj));
						vo.setName(Parser.getRawString("name", jsonObj));
						vo.setNowAddress(Parser.getRawString("address", jsonObj));
						point_list.add(vo);
					}
					Log.d(TAG, " Near Search point_list.SIZE" + point_list.size());
				}
				map.put(KEY_POINT, point_list);

			}
		} else {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		return map;
	}

	/**
	 * Maps each user row to a UserVO. The numeric counters are stored as text through
	 * String.valueOf; for example, subscribes 12 becomes "12". issubscribled stays a boolean.
	 */
	@Override
	public ArrayList<UserVO> getMyfollowers(final Handler handler,
			final String urlString, final HashMap<String, String> params)
			throws IOException, JSONException {
		Log.d(TAG, "getMyfollowers>>>>" + urlString + " params:" + params);
		String content = HttpClient.httpRequest(urlString, params);

		ArrayList<UserVO> listVO = null;
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			listVO = new ArrayList<UserVO>();
			JSONObject jsonObj = Parser.asJSONObject(content);
			if (jsonObj == null) {
				return listVO;
			}
			boolean sucState = Parser.getBoolean("success", jsonObj);
			int count = Parser.getInt("count", jsonObj);
			if (sucState) {
				String data = Parser.getRawString("data", jsonObj);
				JSONArray array = Parser.asJSONArray(data);
				// When Parser gives null for the array, the loop is skipped and an empty list is
				// returned.
				if (array != null) {
					for (int j = 0; j < array.length(); j++) {
						jsonObj = array.getJSONObject(j);
						UserVO vo = new UserVO();
						vo.setCount(count);
						vo.setAvatar(Parser.getRawString("avatar", jsonObj));
						// uid is read as an int and turned into text, unlike the message methods,
						// which read uid directly as text.
						vo.setUid(String.valueOf(Parser.getInt("uid", jsonObj)));
						vo.setSubscribes(String.valueOf(Parser.getInt(
								"subscribes", jsonObj)));
						vo.setFuns(String.valueOf(Parser.getInt("funs", jsonObj)));
						vo.setBlogs(String.valueOf(Parser.getInt("blogs", jsonObj)));
						vo.setTransmitblogs(String.valueOf(Parser.getInt(
								"transmitblogs", jsonObj)));
						vo.setComments(String.valueOf(Parser.getInt("comments",
								jsonObj)));
						vo.setNickname(Parser.getRawString("nickname", jsonObj));
						vo.setIssubscribled(Parser.getBoolean("issubscribled",
								jsonObj));
						listVO.add(vo);
					}
				}

			}
		} else {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		return listVO;
	}

	/**
	 * Uses the same mapping as getMyfollowers: count from the envelope, counters stored as
	 * strings, issubscribled kept as a boolean.
	 */
	@Override
	public ArrayList<UserVO> getMyfollowings(final Handler handler,
			final String urlString, final HashMap<String, String> params)
			throws IOException, JSONException {
		Log.d(TAG, "getMyfollowings>>>>" + urlString + " params:" + params);
		String content = HttpClient.httpRequest(urlString, params);

		ArrayList<UserVO> listVO = null;
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			listVO = new ArrayList<UserVO>();
			JSONObject jsonObj = Parser.asJSONObject(content);
			if (jsonObj == null) {
				return listVO;
			}
			boolean sucState = Parser.getBoolean("success", jsonObj);
			int total = Parser.getInt("count", jsonObj);
			if (sucState) {
				String data = Parser.getRawString("data", jsonObj);
				JSONArray array = Parser.asJSONArray(data);
				for (int j = 0; j < array.length(); j++) {
					jsonObj = array.getJSONObject(j);
					UserVO vo = new UserVO();
					vo.setCount(total);
					vo.setAvatar(Parser.getRawString("avatar", jsonObj));
					vo.setUid(String.valueOf(Parser.getInt("uid", jsonObj)));
					vo.setSubscribes(String.valueOf(Parser.getInt("subscribes",
							jsonObj)));
					vo.setFuns(String.valueOf(Parser.getInt("funs", jsonObj)));
					vo.setBlogs(String.valueOf(Parser.getInt("blogs", jsonObj)));
					vo.setTransmitblogs(String.valueOf(Parser.getInt("transmitblogs",
							jsonObj)));
					vo.setComments(String.valueOf(Parser.getInt("comments",
							jsonObj)));
					vo.setNickname(Parser.getRawString("nickname", jsonObj));
					vo.setIssubscribled(Parser.getBoolean("issubscribled",
							jsonObj));
					listVO.add(vo);
				}

			}
		} else {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		return listVO;
	}

	/**
	 * Returns "ok" when success is true and also when the reply is a failure marker. Only a reply
	 * with success false returns something else: the raw data text. No handler is taken, so a
	 * failed request shows up only in the log.
	 */
	@Override
	public String transimit(final String urlString,
			final HashMap<String, String> params) throws IOException,
			JSONException {
		Log.d(TAG, "transimit>>>>" + urlString + " params:" + params);
		// Starts as "ok", so both the marker branch and a successful reply end with that value.
		String aData = "ok";
		String content = HttpClient.httpRequest(urlString, params);
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			JSONObject jsonObj = Parser.asJSONObject(content);
			boolean sucState = Parser.getBoolean("success", jsonObj);
			// data is kept only for the log line and as the return value when success is false.
			aData = Parser.getRawString("data", jsonObj);

			Log.d(TAG, "transimit>>>>>>>>>>>>>>>>" + "sucState:" + sucState
					+ "aData:" + aData);
			if (sucState) {
				aData = "ok";
			}
		} else {
			Log.d(TAG, "transimit>>>>>>>>>>Connection refused");
			aData = "ok";
		}
		return aData;
	}

	/**
	 * Parses blogs as getBlogListByUId does, always from the network. The list is created before
	 * the marker check, so a failure marker returns an empty list rather than null.
	 */
	@Override
	public ArrayList<BlogVO> getWeiBoListByLocation(final Handler handler,
			final String urlString, final HashMap<String, String> params)
			throws IOException, JSONException {
		Log.d(TAG, "getWeiBoListByLocation:" + urlString + "params:"
				+ params.toString());
		String content = HttpClient.httpRequest(urlString, params);
		Log.v(TAG, "content:" + content);

		// Because the list is created up front, no path in this method returns null.
		ArrayList<BlogVO> listVO = new ArrayList<BlogVO>();
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			JSONObject jsonObj = Parser.asJSONObject(content);
			if (jsonObj == null) {
				return listVO;
			}
			boolean sucState = Parser.getBoolean("success", jsonObj);
			String data = Parser.getRawString("data", jsonObj);
			int total = Parser.getInt("count", jsonObj);
			if (sucState) {
				JSONArray array = Parser.asJSONArray(data);
				for (int j = 0; j < array.length(); j++) {
					jsonObj = array.getJSONObject(j);
					BlogVO pVO = new BlogVO();
					pVO.setCount(total);
					pVO.setUid(Parser.getInt("uid", jsonObj));
					pVO.setAvatar(Parser.getRawString("avatar", jsonObj));
					pVO.setBid(Parser.getInt("bid", jsonObj));
					pVO.setContent(Parser.getRawString("content", jsonObj));
					pVO.setDateline(Parser.getLong("dateline", jsonObj));
					pVO.setLocation(Parser.getRawString("lname", jsonObj));
					pVO.setLid(Parser.getInt("lid", jsonObj));
					pVO.setNickname(Parser.getRawString("nickname", jsonObj));
					pVO.setSeq(Parser.getRawString("seq", jsonObj));
					pVO.setSrctype(Parser.getRawString("srctype", jsonObj));
					pVO.setComments(Parser.getInt("comments", jsonObj));
					pVO.setTransmits(Parser.getInt("transmits", jsonObj));
					pVO.setTypeId(Parser.getInt("typeid", jsonObj));
					pVO.setInvalid(true);
					pVO.setIsaudio(Parser.getBoolean("isaudio", jsonObj));
					pVO.setIsvideo(Parser.getBoolean("isvideo", jsonObj));
					pVO.setIspic(Parser.getBoolean("ispic", jsonObj));

					String extdatas = Parser.getRawString("extdatas", jsonObj);
					if (!CString.isNullOrEmpty(extdatas)) {
						jsonObj = Parser.asJSONObject(extdatas);

						if (pVO.isIsaudio()) {
							JSONArray array2 = Parser.asJSONArray(Parser
									.getRawString("audio", jsonObj));
							if (array2 != null) {
								ArrayList<Audio> list = new ArrayList<Audio>();
								for (int i = 0; i < array2.length(); i++) {
									JSONObject json = array2.getJSONObject(i);
									Audio audio = new Audio();
									audio.setType_audio(Parser.getRawString(
											"type", json));
									audio.setFormat_audio(Parser.getRawString(
											"format", json));
									audio.setUrl_audio(Parser.getRawString(
											"url", json));
									audio.setAudio_desc(Parser.getRawString(
											"desc", json));
									list.add(audio);
								}
								pVO.setAudios(list);
							}
						}

						if (pVO.isIspic()) {
							jsonObj = Parser.asJSONObject(extdatas);
							JSONArray array2 = Parser.asJSONArray(Parser
									.getRawString("picture", jsonObj));
							if (array2 != null) {
								ArrayList<Pictrue> list = new ArrayList<Pictrue>();
								for (int i = 0; i < array2.length(); i++) {
									JSONObject json = array2.getJSONObject(i);
									Pictrue pic = new Pictrue();
									pic.setType_pic(Parser.getRawString("type",
											json));
									pic.setFormat_pic(Parser.getRawString(
											"format", json));
									pic.setIcon_pic(Parser.getRawString("icon",
											json));
									pic.setUrl_pic(Parser.getRawString("url",
											json));
									pic.setPic_desc(Parser.getRawString("desc",
											json));
									list.add(pic);
								}
								pVO.setPictrues(list);
							}
						}

						if (pVO.isIsvideo()) {
							jsonObj = Parser.asJSONObject(extdatas);
							JSONArray array2 = Parser.asJSONArray(Parser
									.getRawString("video", jsonObj));
							if (array2 != null) {
								ArrayList<Video> list = new ArrayList<Video>();
								for (int i = 0; i < array2.length(); i++) {
									JSONObject json = array2.getJSONObject(i);
									Video video = new Video();
									video.setType_video(Parser.getRawString(
											"type", json));
									video.setFormat_video(Parser.getRawString(
											"format", json));
									video.setIcon_video(Parser.getRawString(
											"icon", json));
									video.setUrl_video(Parser.getRawString(
											"url", json));
									video.setVideoInternal(Parser.getBoolean(
											"internal", json));
									video.setVideo_desc(Parser.getRawString(
											"desc", json));
									list.add(video);
								}
								pVO.setVideos(list);
							}
						}
					}

					String transimitBlog = Parser.getRawString("transimitblog",
							array.getJSONObject(j));
					if (transimitBlog.trim().length() > 0)
						getTransimitBlog(pVO, transimitBlog);

					listVO.add(pVO);
				}
				Log.d(TAG, "getWeiBoListByLocation:" + listVO.size());
			}
			
		} else {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		Log.d(TAG, "getWeiBoListByLocation end>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		return listVO;
	}

	/**
	 * Works the same as getWeiBoListByLocation, including the empty list returned after a failure
	 * marker.
	 */
	@Override
	public ArrayList<BlogVO> getWeiBoListByThemeName(final Handler handler,
			final String urlString, final HashMap<String, String> params)
			throws IOException, JSONException {
		Log.d(TAG, "getWeiBoListByThemeName:" + urlString + "params:"
				+ params.toString());
		String content = HttpClient.httpRequest(urlString, params);
		Log.v(TAG, "content:" + content);

		ArrayList<BlogVO> listVO = new ArrayList<BlogVO>();
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			JSONObject jsonObj = Parser.asJSONObject(content);
			if (jsonObj == null) {
				return listVO;
			}
			boolean sucState = Parser.getBoolean("success", jsonObj);
			String data = Parser.getRawString("data", jsonObj);
			int total = Parser.getInt("count", jsonObj);
			if (sucState) {
				JSONArray array = Parser.asJSONArray(data);
				for (int j = 0; j < array.length(); j++) {
					jsonObj = array.getJSONObject(j);
					BlogVO pVO = new BlogVO();
					pVO.setCount(total);
					pVO.setUid(Parser.getInt("uid", jsonObj));
					pVO.setAvatar(Parser.getRawString("avatar", jsonObj));
					pVO.setBid(Parser.getInt("bid", jsonObj));
					pVO.setContent(Parser.getRawString("content", jsonObj));
					pVO.setDateline(Parser.getLong("dateline", jsonObj));
					pVO.setLocation(Parser.getRawString("lname", jsonObj));
					pVO.setLid(Parser.getInt("lid", jsonObj));
					pVO.setNickname(Parser.getRawString("nickname", jsonObj));
					pVO.setSeq(Parser.getRawString("seq", jsonObj));
					pVO.setSrctype(Parser.getRawString("srctype", jsonObj));
					pVO.setComments(Parser.getInt("comments", jsonObj));
					pVO.setTransmits(Parser.getInt("transmits", jsonObj));
					pVO.setTypeId(Parser.getInt("typeid", jsonObj));
					pVO.setInvalid(true);
					pVO.setIsaudio(Parser.getBoolean("isaudio", jsonObj));
					pVO.setIsvideo(Parser.getBoolean("isvideo", jsonObj));
					pVO.setIspic(Parser.getBoolean("ispic", jsonObj));

					String extdatas = Parser.getRawString("extdatas", jsonObj);
					if (!CString.isNullOrEmpty(extdatas)) {
						jsonObj = Parser.asJSONObject(extdatas);

						if (pVO.isIsaudio()) {
							JSONArray array2 = Parser.asJSONArray(Parser
									.getRawString("audio", jsonObj));
							if (array2 != null) {
								ArrayList<Audio> list = new ArrayList<Audio>();
								for (int i = 0; i < array2.length(); i++) {
									JSONObject json = array2.getJSONObject(i);
									Audio audio = new Audio();
									audio.setType_audio(Parser.getRawString(
											"type", json));
									audio.setFormat_audio(Parser.getRawString(
											"format", json));
									audio.setUrl_audio(Parser.getRawString(
											"url", json));
									audio.setAudio_desc(Parser.getRawString(
											"desc", json));
									list.add(audio);
								}
								pVO.setAudios(list);
							}
						}

						if (pVO.isIspic()) {
							jsonObj = Parser.asJSONObject(extdatas);
							JSONArray array2 = Parser.asJSONArray(Parser
									.getRawString("picture", jsonObj));
							if (array2 != null) {
								ArrayList<Pictrue> list = new ArrayList<Pictrue>();
								for (int i = 0; i < array2.length(); i++) {
									JSONObject json = array2.getJSONObject(i);
									Pictrue pic = new Pictrue();
									pic.setType_pic(Parser.getRawString("type",
											json));
									pic.setFormat_pic(Parser.getRawString(
											"format", json));
									pic.setIcon_pic(Parser.getRawString("icon",
											json));
									pic.setUrl_pic(Parser.getRawString("url",
											json));
									pic.setPic_desc(Parser.getRawString("desc",
											json));
									list.add(pic);
								}
								pVO.setPictrues(list);
							}
						}

						if (pVO.isIsvideo()) {
							jsonObj = Parser.asJSONObject(extdatas);
							JSONArray array2 = Parser.asJSONArray(Parser
									.getRawString("video", jsonObj));
							if (array2 != null) {
								ArrayList<Video> list = new ArrayList<Video>();
								for (int i = 0; i < array2.length(); i++) {
									JSONObject json = array2.getJSONObject(i);
									Video video = new Video();
									video.setType_video(Parser.getRawString(
											"type", json));
									video.setFormat_video(Parser.getRawString(
											"format", json));
									video.setIcon_video(Parser.getRawString(
											"icon", json));
									video.setUrl_video(Parser.getRawString(
											"url", json));
									video.setVideoInternal(Parser.getBoolean(
											"internal", json));
									video.setVideo_desc(Parser.getRawString(
											"desc", json));
									list.add(video);
								}
								pVO.setVideos(list);
							}
						}
					}

					String transimitBlog = Parser.getRawString("transimitblog",
							array.getJSONObject(j));
					if (transimitBlog.trim().length() > 0)
						getTransimitBlog(pVO, transimitBlog);

					listVO.add(pVO);
				}
				Log.d(TAG, "getWeiBoListByThemeName:" + listVO.size());
			}			
		} else {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		Log.d(TAG, "getWeiBoListByThemeName end>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		return listVO;
	}

	/**
	 * Requests messages from the network on every call and maps them to MessageVOs whose uid and
	 * mid stay as text. An empty reply counts as failure, and the catch takes any Exception, so a
	 * parse error returns the rows read so far.
	 */
	@Override
	public ArrayList<MessageVO> getMessageInboxList(final Handler handler,
			final String urlString, final HashMap<String, String> params,
			int flag, String cacheAddress) throws IOException, JSONException {
		ArrayList<MessageVO> listVO = null;
		try {
			Log.d(TAG, "getWeiboCommentList>>>>" + urlString + " params:"
					+ params);
			String content = HttpClient.httpRequest(urlString, params);
			if (!content.equals("Connection refused")
					&& !content.equals("timeout") && !content.equals("")) {
				listVO = new ArrayList<MessageVO>();
				JSONObject jsonObj = Parser.asJSONObject(content);
				boolean sucState = Parser.getBoolean("success", jsonObj);
				if (sucState) {
					String data = Parser.getRawString("data", jsonObj);
					// The envelope count is read only after success is checked, but it is still
					// copied into every MessageVO.
					int total = Parser.getInt("count", jsonObj);
					if (CString.isNullOrEmpty(data))
						return listVO;
					JSONArray array = Parser.asJSONArray(data);
					for (int j = 0; j < array.length(); j++) {
						jsonObj = array.getJSONObject(j);
						MessageVO vo = new MessageVO();
						vo.setUid(Parser.getRawString("uid", jsonObj));
						vo.setAvatar(Parser.getRawString("avatar", jsonObj));
						vo.setNickName(Parser.getRawString("nickname", jsonObj));
						vo.setMid(Parser.getRawString("mid", jsonObj));
						vo.setMessage(Parser.getRawString("message", jsonObj));
						vo.setCount(total);
						vo.setDateline(Parser.getLong("dateline", jsonObj));
						listVO.add(vo);
					}
					Log.d(TAG, "getWeiboCommentList:" + listVO.size());
				}
			} else {
				Message msg = new Message();
				msg.what = 55;
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listVO;
	}

	/**
	 * Follows getMessageInboxList step for step: the same fields, the same log text and the same
	 * failure handling.
	 */
	@Override
	public ArrayList<MessageVO> getMessageOutboxList(final Handler handler,
			final String urlString, final HashMap<String, String> params,
			int flag, String cacheAddress) throws IOException, JSONException {
		ArrayList<MessageVO> listVO = null;
		try {
			Log.d(TAG, "getWeiboCommentList>>>>" + urlString + " params:"
					+ params);
			String content = HttpClient.httpRequest(urlString, params);
			if (!content.equals("Connection refused")
					&& !content.equals("timeout") && !content.equals("")) {
				listVO = new ArrayList<MessageVO>();
				JSONObject jsonObj = Parser.asJSONObject(content);
				boolean sucState = Parser.getBoolean("success", jsonObj);
				if (sucState) {
					String data = Parser.getRawString("data", jsonObj);
					int total = Parser.getInt("count", jsonObj);
					if (CString.isNullOrEmpty(data))
						return listVO;
					JSONArray array = Parser.asJSONArray(data);
					for (int j = 0; j < array.length(); j++) {
						jsonObj = array.getJSONObject(j);
						MessageVO vo = new MessageVO();
						vo.setUid(Parser.getRawString("uid", jsonObj));
						vo.setAvatar(Parser.getRawString("avatar", jsonObj));
						vo.setNickName(Parser.getRawString("nickname", jsonObj));
						vo.setMid(Parser.getRawString("mid", jsonObj));
						vo.setMessage(Parser.getRawString("message", jsonObj));
						vo.setCount(total);
						vo.setDateline(Parser.getLong("dateline", jsonObj));
						listVO.add(vo);
					}
					Log.d(TAG, "getWeiboCommentList:" + listVO.size());
				}
			} else {
				Message msg = new Message();
				msg.what = 55;
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listVO;
	}

	/**
	 * Returns "true" when success is set, the server's data text when it is not, and "" after a
	 * failure marker or a caught IOException.
	 */
	@Override
	public String sendMessage(final Handler handler, final String urlString,
			final HashMap<String, String> params) throws IOException,
			JSONException {
		String sucState = "";
		Log.d(TAG, "sendMessage>>>" + urlString + " params:"
				+ params.toString());
		try {
			String content = HttpClient.httpRequest(urlString, params);
			if (!content.equals("Connection refused")
					&& !content.equals("timeout")) {
				JSONObject jsonObj = Parser.asJSONObject(content);
				boolean state = Parser.getBoolean("success", jsonObj);
				String data = Parser.getRawString("data", jsonObj);

				if (state) {
					sucState = "true";
				} else {
					sucState = data;
				}
			} else {
				Message msg = new Message();
				msg.what = 55;
				handler.sendMessage(msg);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sucState;
	}

	/**
	 * Gives the same three-way result as sendMessage: "true", the data text, or "".
	 */
	@Override
	public String deleteMessage(final Handler handler, final String urlString,
			final HashMap<String, String> params) throws IOException,
			JSONException {
		String sucState = "";
		Log.d(TAG, "deleteMessage>>>" + urlString + " params:"
				+ params.toString());
		try {
			String content = HttpClient.httpRequest(urlString, params);
			if (!content.equals("Connection refused")
					&& !content.equals("timeout")) {
				JSONObject jsonObj = Parser.asJSONObject(content);
				boolean state = Parser.getBoolean("success", jsonObj);
				String data = Parser.getRawString("data", jsonObj);

				if (state) {
					sucState = "true";
				} else {
					sucState = data;
				}
			} else {
				Message msg = new Message();
				msg.what = 55;
				handler.sendMessage(msg);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sucState;
	}
	
	/**
	 * Maps sight rows to SightVOs. sightaddr joins provincename and cityname with no separator, so
	 * "A" and "B" become "AB".
	 */
	@Override
	public ArrayList<SightVO> searchSight(final Handler handler,
			final String urlString, final HashMap<String, String> params)
			throws IOException, JSONException {
		Log.d(TAG, "searchSight>>>>" + urlString + " params:" + params);
		String content = HttpClient.httpRequest(urlString, params);

		ArrayList<SightVO> listVO = null;
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			listVO = new ArrayList<SightVO>();
			JSONObject jsonObj = Parser.asJSONObject(content);
			if (jsonObj == null) {
				return listVO;
			}
			boolean sucState = Parser.getBoolean("success", jsonObj);

			int count = Parser.getInt("count", jsonObj);
			if (sucState) {
				String data = Parser.getRawString("data", jsonObj);
				JSONArray array = Parser.asJSONArray(data);
				// When Parser gives null for the array, the loop is skipped and an empty list is
				// returned.
				if (array != null) {
					for (int j = 0; j < array.length(); j++) {
						jsonObj = array.getJSONObject(j);
						SightVO vo = new SightVO();
						vo.setId(Parser.getInt("id", jsonObj));
						vo.setAvatar(Parser.getRawString("avatar", jsonObj));
						vo.setCount(count);
						vo.setType(Parser.getRawString("type", jsonObj));
						vo.setName(Parser.getRawString("name", jsonObj));
						vo.setDescription(Parser.getRawString("description", jsonObj));
						// Both parts are plain string concatenation, so a missing part contributes
						// whatever text Parser gives for it.
						vo.setSightaddr(Parser.getRawString("provincename", jsonObj)
								+ Parser.getRawString("cityname", jsonObj));
						String strImpress = Parser.getRawString("impress", jsonObj);
						// Drops the first and last character, which removes the brackets from a
						// value such as "[x,y]" and leaves "x,y". Blank text leaves impress unset.
						if(strImpress.trim().length() != 0)
							vo.setImpress(strImpress.substring("[".length(), strImpress.length()-"]".length()));
						listVO.add(vo);
					}
				}

			}
		} else {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		return listVO;
	}
	
	/**
	 * Returns one SightVO, or null after a failure marker, an unparsable reply or a false success
	 * flag.
	 */
	@Override
	public SightVO getSightDetailInfo(final Handler handler,
			final String urlString, final HashMap<String, String> params)
			throws IOException, JSONException {
		Log.d(TAG, "getSightDetailInfo>>>>" + urlString + " params:" + params);
		String content = HttpClient.httpRequest(urlString, params);

		SightVO vo = null;
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			
			JSONObject jsonObj = Parser.asJSONObject(content);
			if (jsonObj == null) {
				// vo is still null here, so an unparsable reply returns null without a handler
				// message.
				return vo;
			}
			boolean sucState = Parser.getBoolean("success", jsonObj);
			if (sucState) {
				String data = Parser.getRawString("data", jsonObj);
				jsonObj = Parser.asJSONObject(data);
				vo = new SightVO();
				vo.setId(Parser.getInt("id", jsonObj));
				vo.setAvatar(Parser.getRawString("avatar", jsonObj));
				vo.setName(Parser.getRawString("name", jsonObj));
				vo.setDescription(Parser.getRawString("description", jsonObj));
				vo.setSightaddr(Parser.getRawString("address", jsonObj));
				// owner first receives the raw text. When that text parses as an object, the
				// nickname inside replaces it; otherwise the raw text stays.
				vo.setOwner(Parser.getRawString("owner", jsonObj));
				String strOwner = Parser.getRawString("owner", jsonObj);
				JSONObject ownerObj = Parser.asJSONObject(strOwner);
				if (ownerObj != null) {
					vo.setOwner(Parser.getRawString("nickname", ownerObj));
				}
				vo.setProvincename(Parser.getRawString("provincename", jsonObj));
				vo.setCityname(Parser.getRawString("cityname", jsonObj));
				vo.setLat(Parser.getDouble("lat", jsonObj));
				vo.setLng(Parser.getDouble("lng", jsonObj));
				vo.setBlog(Parser.getInt("blog", jsonObj));
				vo.setPicture(Parser.getInt("picture", jsonObj));
				// lid is filled from the same "id" key as id, so the two always match here.
				vo.setLid(Parser.getInt("id", jsonObj));
				vo.setGonecount(Parser.getInt("gonecount", jsonObj));
				vo.setWantcount(Parser.getInt("wantcount", jsonObj));
				
				String strImpress = Parser.getRawString("impress", jsonObj);
				if(strImpress.trim().length() != 0)
					vo.setImpress(strImpress.substring("[".length(), strImpress.length()-"]".length()));
				
			}
		} else {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		return vo;
	}
	
	/**
	 * Gives the same three-way result as sendMessage: "true", the data text, or "".
	 */
	@Override
	public String wanto(final Handler handler, final String urlString,
			final HashMap<String, String> params) throws IOException,
			JSONException {
		String sucState = "";
		Log.d(TAG, "wanto>>>>>>>>>>>>>>>>" + urlString + " params:"
				+ params.toString());
		try {
			String content = HttpClient.httpRequest(urlString, params);
			if (!content.equals("Connection refused")
					&& !content.equals("timeout")) {
				JSONObject jsonObj = Parser.asJSONObject(content);
				boolean state = Parser.getBoolean("success", jsonObj);
				String data = Parser.getRawString("data", jsonObj);

				if (state) {
					sucState = "true";
				} else {
					sucState = data;
				}
			} else {
				Message msg = new Message();
				msg.what = 55;
				handler.sendMessage(msg);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sucState;
	}
	
	/**
	 * Gives the same three-way result as sendMessage: "true", the data text, or "".
	 */
	@Override
	public String hadbeen(final Handler handler, final String urlString,
			final HashMap<String, String> params) throws IOException,
			JSONException {
		String sucState = "";
		Log.d(TAG, "hadbeen>>>>>>>>>>>>>>>>>" + urlString + " params:"
				+ params.toString());
		try {
			String content = HttpClient.httpRequest(urlString, params);
			if (!content.equals("Connection refused")
					&& !content.equals("timeout")) {
				JSONObject jsonObj = Parser.asJSONObject(content);
				boolean state = Parser.getBoolean("success", jsonObj);
				String data = Parser.getRawString("data", jsonObj);

				if (state) {
					sucState = "true";
				} else {
					sucState = data;
				}
			} else {
				Message msg = new Message();
				msg.what = 55;
				handler.sendMessage(msg);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sucState;
	}
	
	/**
	 * Maps user rows to UserVOs. For each row the "blog" array is walked, and every element
	 * overwrites lastblog, so only the final element remains.
	 */
	@Override
	public ArrayList<UserVO> searchUser(final Handler handler,
			final String urlString, final HashMap<String, String> params)
			throws IOException, JSONException {
		Log.d(TAG, "searchUser>>>>" + urlString + " params:" + params);
		String content = HttpClient.httpRequest(urlString, params);

		ArrayList<UserVO> listVO = null;
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			listVO = new ArrayList<UserVO>();
			JSONObject jsonObj = Parser.asJSONObject(content);
			if (jsonObj == null) {
				return listVO;
			}
			boolean sucState = Parser.getBoolean("success", jsonObj);
			int count = Parser.getInt("count", jsonObj);
			if (sucState) {
				String data = Parser.getRawString("data", jsonObj);
				JSONArray array = Parser.asJSONArray(data);
				if (array != null) {
					for (int j = 0; j < array.length(); j++) {
						jsonObj = array.getJSONObject(j);
						UserVO vo = new UserVO();
						vo.setCount(count);
						vo.setAvatar(Parser.getRawString("avatar", jsonObj));
						vo.setUid(String.valueOf(Parser.getInt("uid", jsonObj)));
						vo.setNickname(Parser.getRawString("nickname", jsonObj));
						String strBlog = Parser.getRawString("blog", jsonObj);
						JSONArray blogs = Parser.asJSONArray(strBlog);
						// The null test sits in the loop condition, so a missing blog array just
						// skips the loop.
						for (int i = 0; blogs != null && i < blogs.length(); i++) {
							// jsonObj is reused here. The outer loop reassigns it at the top of
							// every row, and the user fields above have already been read.
							jsonObj = blogs.getJSONObject(i);
							BlogVO pVO = new BlogVO();
							pVO.setContent(Parser.getRawString("content", jsonObj));
							pVO.setDateline(Parser.getLong("dateline", jsonObj));
							pVO.setSrctype(Parser.getRawString("srctype", jsonObj));
							vo.setLastblog(pVO);
						}
						listVO.add(vo);
					}
				}

			}
		} else {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		return listVO;
	}
	
	/**
	 * Blog search, parsed like getBlogListByUId. It returns null after a failure marker and an
	 * empty list for an unparsable reply or a false success flag.
	 */
	@Override
	public ArrayList<BlogVO> searchBlog(final Handler handler,
			final String urlString, final HashMap<String, String> params)
			throws IOException, JSONException {
		Log.d(TAG, "searchBlog>>>>>>>>>>>" + urlString + " params:" + params);
		String content = HttpClient.httpRequest(urlString, params);
		ArrayList<BlogVO> listVO = null;
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			listVO = new ArrayList<BlogVO>();
			JSONObject jsonObj = Parser.asJSONObject(content);
			if (jsonObj == null) {
				return listVO;
			}
			boolean sucState = Parser.getBoolean("success", jsonObj);
			String data = Parser.getRawString("data", jsonObj);
			int total = Parser.getInt("count", jsonObj);
			if (sucState) {
				JSONArray array = Parser.asJSONArray(data);
				for (int j = 0; j < array.length(); j++) {
					jsonObj = array.getJSONObject(j);
					BlogVO pVO = new BlogVO();
					pVO.setCount(total);
					pVO.setUid(Parser.getInt("uid", jsonObj));
					pVO.setAvatar(Parser.getRawString("avatar", jsonObj));
					pVO.setBid(Parser.getInt("bid", jsonObj));
					pVO.setContent(Parser.getRawString("content", jsonObj));
					pVO.setDateline(Parser.getLong("dateline", jsonObj));
					pVO.setLocation(Parser.getRawString("lname", jsonObj));
					pVO.setLid(Parser.getInt("lid", jsonObj));
					pVO.setNickname(Parser.getRawString("nickname", jsonObj));
					pVO.setSeq(Parser.getRawString("seq", jsonObj));
					pVO.setSrctype(Parser.getRawString("srctype", jsonObj));
					pVO.setComments(Parser.getInt("comments", jsonObj));
					pVO.setTransmits(Parser.getInt("transmits", jsonObj));
					pVO.setTypeId(Parser.getInt("typeid", jsonObj));
					pVO.setInvalid(true);
					pVO.setIsaudio(Parser.getBoolean("isaudio", jsonObj));
					pVO.setIsvideo(Parser.getBoolean("isvideo", jsonObj));
					pVO.setIspic(Parser.getBoolean("ispic", jsonObj));
					
					String extdatas = Parser.getRawString("extdatas", jsonObj);
					if (!CString.isNullOrEmpty(extdatas)) {
						jsonObj = Parser.asJSONObject(extdatas);

						if (pVO.isIsaudio()) {
							JSONArray array2 = Parser.asJSONArray(Parser
									.getRawString("audio", jsonObj));
							if (array2 != null) {
								ArrayList<Audio> list = new ArrayList<Audio>();
								for (int i = 0; i < array2.length(); i++) {
									JSONObject json = array2.getJSONObject(i);
									Audio audio = new Audio();
									audio.setType_audio(Parser.getRawString(
											"type", json));
									audio.setFormat_audio(Parser.getRawString(
											"format", json));
									audio.setUrl_audio(Parser.getRawString(
											"url", json));
									audio.setAudio_desc(Parser.getRawString(
											"desc", json));
									list.add(audio);
								}
								pVO.setAudios(list);
							}
						}

						if (pVO.isIspic()) {
							jsonObj = Parser.asJSONObject(extdatas);
							JSONArray array2 = Parser.asJSONArray(Parser
									.getRawString("picture", jsonObj));
							if (array2 != null) {
								ArrayList<Pictrue> list = new ArrayList<Pictrue>();
								for (int i = 0; i < array2.length(); i++) {
									JSONObject json = array2.getJSONObject(i);
									Pictrue pic = new Pictrue();
									pic.setType_pic(Parser.getRawString("type",
											json));
									pic.setFormat_pic(Parser.getRawString(
											"format", json));
									pic.setIcon_pic(Parser.getRawString("icon",
											json));
									pic.setUrl_pic(Parser.getRawString("url",
											json));
									pic.setPic_desc(Parser.getRawString("desc",
											json));
									list.add(pic);
								}
								pVO.setPictrues(list);
							}
						}

						if (pVO.isIsvideo()) {
							jsonObj = Parser.asJSONObject(extdatas);
							JSONArray array2 = Parser.asJSONArray(Parser
									.getRawString("video", jsonObj));
							if (array2 != null) {
								ArrayList<Video> list = new ArrayList<Video>();
								for (int i = 0; i < array2.length(); i++) {
									JSONObject json = array2.getJSONObject(i);
									Video video = new Video();
									video.setType_video(Parser.getRawString(
											"type", json));
									video.setFormat_video(Parser.getRawString(
											"format", json));
									video.setIcon_video(Parser.getRawString(
											"icon", json));
									video.setUrl_video(Parser.getRawString(
											"url", json));
									video.setVideoInternal(Parser.getBoolean(
											"internal", json));
									video.setVideo_desc(Parser.getRawString(
											"desc", json));
									list.add(video);
								}
								pVO.setVideos(list);
							}
						}
					}
					
					String transimitBlog = Parser.getRawString("transimitblog",
							array.getJSONObject(j));
					if (transimitBlog.trim().length() > 0)
						getTransimitBlog(pVO, transimitBlog);

					listVO.add(pVO);
				}
			}
		} else {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		return listVO;
	}
	
	/**
	 * Maps theme rows to ThemeVOs that hold only tid and name, plus the envelope count.
	 */
	@Override
	public ArrayList<ThemeVO> searchTheme(final Handler handler,
			final String urlString, final HashMap<String, String> params)
			throws IOException, JSONException {
		Log.d(TAG, "searchTheme>>>>" + urlString + " params:" + params);
		String content = HttpClient.httpRequest(urlString, params);

		ArrayList<ThemeVO> listVO = null;
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			listVO = new ArrayList<ThemeVO>();
			JSONObject jsonObj = Parser.asJSONObject(content);
			if (jsonObj == null) {
				return listVO;
			}
			boolean sucState = Parser.getBoolean("success", jsonObj);
			int count = Parser.getInt("count", jsonObj);
			if (sucState) {
				String data = Parser.getRawString("data", jsonObj);
				JSONArray array = Parser.asJSONArray(data);
				if (array != null) {
					for (int j = 0; j < array.length(); j++) {
						jsonObj = array.getJSONObject(j);
						ThemeVO vo = new ThemeVO();
						vo.setCount(count);
						vo.setTid(Parser.getInt("tid", jsonObj));
						vo.setName(Parser.getRawString("name", jsonObj));
						listVO.add(vo);
					}
				}

			}
		} else {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		return listVO;
	}
	
	/**
	 * Returns the "verno" text from the data object when success is true, and "" otherwise,
	 * including after a failure marker or a caught IOException.
	 */
	@Override
	public String getNewVersion(final Handler handler, final String urlString,
			final HashMap<String, String> params) throws IOException,
			JSONException {
		String version = "";
		Log.d(TAG, "getNewVersion>>>" + urlString + " params:"
				+ params.toString());
		try {
			String content = HttpClient.httpRequest(urlString, params);
			if (!content.equals("Connection refused")
					&& !content.equals("timeout")) {
				JSONObject jsonObj = Parser.asJSONObject(content);
				boolean state = Parser.getBoolean("success", jsonObj);
				String data = Parser.getRawString("data", jsonObj);

				if (state) {
					// getString throws JSONException when verno is absent. Only IOException is
					// caught below, so that exception reaches the caller.
					version = Parser.asJSONObject(data).getString("verno");
				} else {
					version = "";
				}
			} else {
				Message msg = new Message();
				msg.what = 55;
				handler.sendMessage(msg);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * Returns "ok", the server's data text when success is false, or "" after a failure marker or
	 * a caught IOException.
	 */
	@Override
	public String addImpress(final Handler handler, final String urlString,
			final HashMap<String, String> params) throws IOException,
			JSONException {
		String result = "";
		Log.d(TAG, "addImpress>>>" + urlString + " params:"
				+ params.toString());
		try {
			String content = HttpClient.httpRequest(urlString, params);
			if (!content.equals("Connection refused")
					&& !content.equals("timeout")) {
				JSONObject jsonObj = Parser.asJSONObject(content);
				boolean state = Parser.getBoolean("success", jsonObj);
				String data = Parser.getRawString("data", jsonObj);

				if (state) {
					result = "ok";
				} else {
					result = data;
				}
			} else {
				Message msg = new Message();
				msg.what = 55;
				handler.sendMessage(msg);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Sight list using the cache modes of getWeiBoList. Besides the fields searchSight reads, each
	 * row keeps geodist.
	 */
	@Override
	public ArrayList<SightVO> getNearSightList(final Handler handler,
			final String urlString, final HashMap<String, String> params,
			int flag, String cacheAddress) throws IOException, JSONException {

		String content = null;
		Log.v(TAG, "flag:" + flag);
		if(flag == 0) {//0:先从缓存中读取，没有缓存再去网络上获取
			if ( !FileUtil.isFileExist("/data/data/com.zenvarex.roadqu/cache/" + cacheAddress)) {// 缓存不存在
				Log.d(TAG, "getNearSightList>>>>" + urlString + " params:" + params);
				content = HttpClient.httpRequest(urlString, params);
				if (!content.equals("Connection refused") && !content.equals("timeout"))
					FileUtil.writeFileUseWriter("/data/data/com.zenvarex.roadqu/cache/", cacheAddress,
							content);
				Log.d(TAG, "writeFileUseWriter>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			} else {// 缓存存在
				content = FileUtil
						.readFileFromJson("/data/data/com.zenvarex.roadqu/cache/", cacheAddress);
				Log.d(TAG, "readFileFromJson>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			}
		} else if(flag == 1) {//1:直接去读网络数据，写入缓存
			Log.d(TAG, "getNearSightList>>>>" + urlString + " params:" + params);
			content = HttpClient.httpRequest(urlString, params);
			if (!content.equals("Connection refused") && !content.equals("timeout"))
				FileUtil.writeFileUseWriter("/data/data/com.zenvarex.roadqu/cache/", cacheAddress,
						content);
		} else {//其他:直接去读网络数据，不进行缓存
			content = HttpClient.httpRequest(urlString, params);
		}
		Log.v(TAG, "content:" + content);

		ArrayList<SightVO> listVO = null;
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			listVO = new ArrayList<SightVO>();
			JSONObject jsonObj = Parser.asJSONObject(content);
			if (jsonObj == null) {
				return listVO;
			}
			boolean sucState = Parser.getBoolean("success", jsonObj);

			int count = Parser.getInt("count", jsonObj);
			if (sucState) {
				String data = Parser.getRawString("data", jsonObj);
				JSONArray array = Parser.asJSONArray(data);
				if (array != null) {
					for (int j = 0; j < array.length(); j++) {
						jsonObj = array.getJSONObject(j);
						SightVO vo = new SightVO();
						vo.setId(Parser.getInt("id", jsonObj));
						vo.setAvatar(Parser.getRawString("avatar", jsonObj));
						vo.setCount(count);
						vo.setType(Parser.getRawString("type", jsonObj));
						vo.setName(Parser.getRawString("name", jsonObj));
						// geodist is read as a double, as in the address lists.
						vo.setGeodist(Parser.getDouble("geodist", jsonObj));
						vo.setDescription(Parser.getRawString("description", jsonObj));
						vo.setSightaddr(Parser.getRawString("provincename", jsonObj)
								+ Parser.getRawString("cityname", jsonObj));
						String strImpress = Parser.getRawString("impress", jsonObj);
						// A blank "impress" leaves the field unset, as in getHotSightList.
						if(strImpress.trim().length() != 0)
							vo.setImpress(strImpress.substring("[".length(), strImpress.length()-"]".length()));
						listVO.add(vo);
					}
				}

			}
		} else {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		return listVO;
	}
	
	/**
	 * Cached sight list keyed by lid. Rows add visitcount and blogcount and have no sightaddr.
	 */
	@Override
	public ArrayList<SightVO> getHotSightList(final Handler handler,
			final String urlString, final HashMap<String, String> params,
			int flag, String cacheAddress) throws IOException, JSONException {

		String content = null;
		Log.v(TAG, "flag:" + flag);
		if(flag == 0) {//0:先从缓存中读取，没有缓存再去网络上获取
			if ( !FileUtil.isFileExist("/data/data/com.zenvarex.roadqu/cache/" + cacheAddress)) {// 缓存不存在
				Log.d(TAG, "getHotSightList>>>>" + urlString + " params:" + params);
				content = HttpClient.httpRequest(urlString, params);
				if (!content.equals("Connection refused") && !content.equals("timeout"))
					FileUtil.writeFileUseWriter("/data/data/com.zenvarex.roadqu/cache/", cacheAddress,
							content);
				Log.d(TAG, "writeFileUseWriter>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			} else {// 缓存存在
				content = FileUtil
						.readFileFromJson("/data/data/com.zenvarex.roadqu/cache/", cacheAddress);
				Log.d(TAG, "readFileFromJson>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			}
		} else if(flag == 1) {//1:直接去读网络数据，写入缓存
			Log.d(TAG, "getHotSightList>>>>" + urlString + " params:" + params);
			content = HttpClient.httpRequest(urlString, params);
			if (!content.equals("Connection refused") && !content.equals("timeout"))
				FileUtil.writeFileUseWriter("/data/data/com.zenvarex.roadqu/cache/", cacheAddress,
						content);
		} else {//其他:直接去读网络数据，不进行缓存
			content = HttpClient.httpRequest(urlString, params);
		}
		Log.v(TAG, "content:" + content);

		ArrayList<SightVO> listVO = null;
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			listVO = new ArrayList<SightVO>();
			JSONObject jsonObj = Parser.asJSONObject(content);
			if (jsonObj == null) {
				return listVO;
			}
			boolean sucState = Parser.getBoolean("success", jsonObj);

			int count = Parser.getInt("count", jsonObj);
			if (sucState) {
				String data = Parser.getRawString("data", jsonObj);
				JSONArray array = Parser.asJSONArray(data);
				if (array != null) {
					for (int j = 0; j < array.length(); j++) {
						jsonObj = array.getJSONObject(j);
						SightVO vo = new SightVO();
						// Both id and lid come from "lid", so code that reads either one gets the
						// same value.
						vo.setId(Parser.getInt("lid", jsonObj));
						vo.setLid(Parser.getInt("lid", jsonObj));
						vo.setAvatar(Parser.getRawString("avatar", jsonObj));
						vo.setCount(count);
						vo.setDescription(Parser.getRawString("description", jsonObj));
						// The name is read from "lname" here, while the other sight lists read
						// "name".
						vo.setName(Parser.getRawString("lname", jsonObj));
						vo.setVisitcount(Parser.getInt("visitcount", jsonObj));
						vo.setBlogcount(Parser.getInt("blogcount", jsonObj));
						String strImpress = Parser.getRawString("impress", jsonObj);
						if(strImpress.trim().length() != 0)
							vo.setImpress(strImpress.substring("[".length(), strImpress.length()-"]".length()));
						listVO.add(vo);
					}
				}

			}
		} else {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		return listVO;
	}
	
	/**
	 * Cached user list. Each row carries lname, dateline, geodist, the tag names joined into one
	 * string, and the row's "content" text stored as blogs.
	 */
	@Override
	public ArrayList<UserVO> getNearFriendList(final Handler handler,
			final String urlString, final HashMap<String, String> params,
			int flag, String cacheAddress) throws IOException, JSONException {
		Log.v(TAG, "flag:" + flag);
		String content = null;
		if(flag == 0) {//0:先从缓存中读取，没有缓存再去网络上获取
			if ( !FileUtil.isFileExist("/data/data/com.zenvarex.roadqu/cache/" + cacheAddress)) {// 缓存不存在
				Log.d(TAG, "getNearFriendList>>>>" + urlString + " params:" + params);
				content = HttpClient.httpRequest(urlString, params);
				if (!content.equals("Connection refused") && !content.equals("timeout"))
					FileUtil.writeFileUseWriter("/data/data/com.zenvarex.roadqu/cache/", cacheAddress,
							content);
				Log.d(TAG, "writeFileUseWriter>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			} else {// 缓存存在
				content = FileUtil
						.readFileFromJson("/data/data/com.zenvarex.roadqu/cache/", cacheAddress);
				Log.d(TAG, "readFileFromJson>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			}
		} else if(flag == 1) {//1:直接去读网络数据，写入缓存
			Log.d(TAG, "getNearFriendList>>>>" + urlString + " params:" + params);
			content = HttpClient.httpRequest(urlString, params);
			if (!content.equals("Connection refused") && !content.equals("timeout"))
				FileUtil.writeFileUseWriter("/data/data/com.zenvarex.roadqu/cache/", cacheAddress,
						content);
		} else {//其他:直接去读网络数据，不进行缓存
			content = HttpClient.httpRequest(urlString, params);
		}
		Log.v(TAG, "content:" + content);
		ArrayList<UserVO> listVO = null;
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			listVO = new ArrayList<UserVO>();
			JSONObject jsonObj = Parser.asJSONObject(content);
			if (jsonObj == null) {
				return listVO;
			}
			boolean sucState = Parser.getBoolean("success", jsonObj);
			int count = Parser.getInt("count", jsonObj);
			if (sucState) {
				String data = Parser.getRawString("data", jsonObj);
				JSONArray array = Parser.asJSONArray(data);
				if (array != null) {
					for (int j = 0; j < array.length(); j++) {
						jsonObj = array.getJSONObject(j);
						UserVO vo = new UserVO();
						vo.setCount(count);
						vo.setUid(String.valueOf(Parser.getInt("uid", jsonObj)));
						vo.setAvatar(Parser.getRawString("avatar", jsonObj));
						vo.setNickname(Parser.getRawString("nickname", jsonObj));
						vo.setLname(Parser.getRawString("lname", jsonObj));
						vo.setDateline(Parser.getLong("dateline", jsonObj));
						vo.setGeodist(Parser.getDouble("geodist", jsonObj));
						String tagsName = Parser.getRawString("utags", jsonObj);
						JSONArray tagArray = Parser.asJSONArray(tagsName);
						String strTags = "";
						if (tagArray != null) {
							for (int z = 0; z < tagArray.length(); z++) {
								JSONObject obj = tagArray.getJSONObject(z);
								String tag = Parser.getRawString("tagname",
										obj);
								// Each tag is prefixed with a comma, and the leading comma is cut
								// off below. For example, tags "a" and "b" build ",a,b" and end as
								// "a,b"; no tags leave "".
								strTags += ",";
								strTags += tag;
							}
						}
						// equalsIgnoreCase against "" acts as an emptiness test, so the cut runs
						// only when at least one tag was appended.
						if (!strTags.equalsIgnoreCase(""))
							strTags = strTags.substring(",".length(),
									strTags.length());
						vo.setUtags(strTags);
						// blogs holds this row's "content" text directly, whereas getHotFriendList
						// digs it out of a "blog" array.
						String strBlog = Parser.getRawString("content", jsonObj);
						vo.setBlogs(strBlog);
						listVO.add(vo);
					}
				}
			}
		} else {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		return listVO;
	}
	
	/**
	 * Works like getNearFriendList but reads no dateline. blogs holds the content of the last
	 * element of the "blog" array, or "" when that array is missing or empty.
	 */
	@Override
	public ArrayList<UserVO> getHotFriendList(final Handler handler,
			final String urlString, final HashMap<String, String> params,
			int flag, String cacheAddress) throws IOException, JSONException {
		Log.v(TAG, "flag:" + flag);
		String content = null;
		if(flag == 0) {//0:先从缓存中读取，没有缓存再去网络上获取
			if ( !FileUtil.isFileExist("/data/data/com.zenvarex.roadqu/cache/" + cacheAddress)) {// 缓存不存在
				Log.d(TAG, "getHotFriendList>>>>" + urlString + " params:" + params);
				content = HttpClient.httpRequest(urlString, params);
				if (!content.equals("Connection refused") && !content.equals("timeout"))
					FileUtil.writeFileUseWriter("/data/data/com.zenvarex.roadqu/cache/", cacheAddress,
							content);
				Log.d(TAG, "writeFileUseWriter>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			} else {// 缓存存在
				content = FileUtil
						.readFileFromJson("/data/data/com.zenvarex.roadqu/cache/", cacheAddress);
				Log.d(TAG, "readFileFromJson>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			}
		} else if(flag == 1) {//1:直接去读网络数据，写入缓存
			Log.d(TAG, "getHotFriendList>>>>" + urlString + " params:" + params);
			content = HttpClient.httpRequest(urlString, params);
			if (!content.equals("Connection refused") && !content.equals("timeout"))
				FileUtil.writeFileUseWriter("/data/data/com.zenvarex.roadqu/cache/", cacheAddress,
						content);
		} else {//其他:直接去读网络数据，不进行缓存
			content = HttpClient.httpRequest(urlString, params);
		}
		Log.v(TAG, "content:" + content);

		ArrayList<UserVO> listVO = null;
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			listVO = new ArrayList<UserVO>();
			JSONObject jsonObj = Parser.asJSONObject(content);
			if (jsonObj == null) {
				return listVO;
			}
			boolean sucState = Parser.getBoolean("success", jsonObj);
			int count = Parser.getInt("count", jsonObj);
			if (sucState) {
				String data = Parser.getRawString("data", jsonObj);
				JSONArray array = Parser.asJSONArray(data);
				if (array != null) {
					for (int j = 0; j < array.length(); j++) {
						jsonObj = array.getJSONObject(j);
						UserVO vo = new UserVO();
						vo.setCount(count);
						vo.setUid(String.valueOf(Parser.getInt("uid", jsonObj)));
						vo.setAvatar(Parser.getRawString("avatar", jsonObj));
						vo.setNickname(Parser.getRawString("nickname", jsonObj));
						vo.setLname(Parser.getRawString("lname", jsonObj));
						vo.setGeodist(Parser.getDouble("geodist", jsonObj));
						String strUtags = Parser.getRawString("utags", jsonObj);
						JSONArray tagArray = Parser.asJSONArray(strUtags);
						String strTags = "";
						if (tagArray != null) {
							for (int z = 0; z < tagArray.length(); z++) {
								JSONObject obj = tagArray.getJSONObject(z);
								String tag = Parser.getRawString("tagname", obj);
								strTags += ",";
								strTags += tag;
							}
						}
						if (!strTags.equalsIgnoreCase(""))
							strTags = strTags.substring(",".length(), strTags.length());
						vo.setUtags(strTags);

						String strBlog = Parser.getRawString("blog", jsonObj);
						JSONArray blogs = Parser.asJSONArray(strBlog);
						String lastBlogContent = "";
						if (blogs != null) {
							// Each pass overwrites lastBlogContent, so with three blogs only the
							// third one's content is kept.
							for (int z = 0; z < blogs.length(); z++) {
								JSONObject obj = blogs.getJSONObject(z);
								lastBlogContent = Parser.getRawString("content", obj);
							}
						}
						vo.setBlogs(lastBlogContent);
						listVO.add(vo);
					}
				}
			}
		} else {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		return listVO;
	}
	
	/**
	 * Cached list of id and name pairs, each with the envelope count. It returns null after a
	 * failure marker and an empty list for an unparsable reply or a false success flag.
	 */
	@Override
	public ArrayList<ProvinceCiceroniVo> getProvinceCiceroniList(final Handler handler,
			final String urlString, final HashMap<String, String> params,
			int flag ,String cacheAddress) throws IOException, JSONException {
		String content = null;
		Log.v(TAG, "flag:" + flag);
		if(flag == 0) {//0:先从缓存中读取，没有缓存再去网络上获取
			if ( !FileUtil.isFileExist("/data/data/com.zenvarex.roadqu/cache/" + cacheAddress)) {// 缓存不存在
				Log.d(TAG, "getProvinceCiceroniList>>>>>>>>>>>>>>>>>" + urlString + " params:" + params);
				content = HttpClient.httpRequest(urlString, params);
				if (!content.equals("Connection refused") && !content.equals("timeout"))
					FileUtil.writeFileUseWriter("/data/data/com.zenvarex.roadqu/cache/", cacheAddress,
							content);
				Log.d(TAG, "writeFileUseWriter>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			} else {// 缓存存在
				content = FileUtil
						.readFileFromJson("/data/data/com.zenvarex.roadqu/cache/", cacheAddress);
				Log.d(TAG, "readFileFromJson>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			}
		} else if(flag == 1) {//1:直接去读网络数据，写入缓存
			Log.d(TAG, "getProvinceCiceroniList>>>>>>>>>>>>>>>>>" + urlString + " params:" + params);
			content = HttpClient.httpRequest(urlString, params);
			if (!content.equals("Connection refused") && !content.equals("timeout"))
				FileUtil.writeFileUseWriter("/data/data/com.zenvarex.roadqu/cache/", cacheAddress,
						content);
		} else {//其他:直接去读网络数据，不进行缓存
			content = HttpClient.httpRequest(urlString, params);
		}
		Log.v(TAG, "content:" + content);

		ArrayList<ProvinceCiceroniVo> listVO = null;
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			listVO = new ArrayList<ProvinceCiceroniVo>();
			JSONObject jsonObj = Parser.asJSONObject(content);
			if (jsonObj == null) {
				return listVO;
			}
			boolean sucState = Parser.getBoolean("success", jsonObj);
			int count = Parser.getInt("count", jsonObj);
			if (sucState) {
				String data = Parser.getRawString("data", jsonObj);
				JSONArray array = Parser.asJSONArray(data);
				if (array != null) {
					for (int j = 0; j < array.length(); j++) {
						jsonObj = array.getJSONObject(j);
						ProvinceCiceroniVo vo = new ProvinceCiceroniVo();
						vo.setCount(count);
						vo.setId(Parser.getInt("id", jsonObj));
						vo.setName(Parser.getRawString("name", jsonObj));
						listVO.add(vo);
					}
				}
			}
		} else {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		return listVO;
	}
	
	/**
	 * Network-only list of id and name pairs. count is the reply total and number is each item's
	 * own "count"; for example, a reply count of 30 and an item count of 7 give count 30 and
	 * number 7.
	 */
	@Override
	public ArrayList<ProvinceCiceroniVo> getProvinceCityList(final Handler handler,
			final String urlString, final HashMap<String, String> params)
			throws IOException, JSONException {
		Log.d(TAG, "getProvinceCityList>>>>" + urlString + " params:" + params);
		String content = HttpClient.httpRequest(urlString, params);

		ArrayList<ProvinceCiceroniVo> listVO = null;
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			listVO = new ArrayList<ProvinceCiceroniVo>();
			JSONObject jsonObj = Parser.asJSONObject(content);
			if (jsonObj == null) {
				return listVO;
			}
			boolean sucState = Parser.getBoolean("success", jsonObj);
			int count = Parser.getInt("count", jsonObj);
			if (sucState) {
				String data = Parser.getRawString("data", jsonObj);
				JSONArray array = Parser.asJSONArray(data);
				if (array != null) {
					for (int j = 0; j < array.length(); j++) {
						jsonObj = array.getJSONObject(j);
						ProvinceCiceroniVo vo = new ProvinceCiceroniVo();
						vo.setCount(count);
						vo.setId(Parser.getInt("id", jsonObj));
						vo.setName(Parser.getRawString("name", jsonObj));
						// Inside an element, "count" belongs to that item, not to the envelope
						// read above.
						vo.setNumber(Parser.getInt("count", jsonObj));
						listVO.add(vo);
					}
				}
			}
		} else {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		return listVO;
	}
	
	/**
	 * Maps sight rows as searchSight does, always from the network, with the same joined sightaddr
	 * and bracket stripping.
	 */
	@Override
	public ArrayList<SightVO> getCitySightList(final Handler handler,
			final String urlString, final HashMap<String, String> params)
			throws IOException, JSONException {
		Log.d(TAG, "getCitySightList>>>>" + urlString + " params:" + params);
		String content = HttpClient.httpRequest(urlString, params);

		ArrayList<SightVO> listVO = null;
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			listVO = new ArrayList<SightVO>();
			JSONObject jsonObj = Parser.asJSONObject(content);
			if (jsonObj == null) {
				return listVO;
			}
			boolean sucState = Parser.getBoolean("success", jsonObj);

			int count = Parser.getInt("count", jsonObj);
			if (sucState) {
				String data = Parser.getRawString("data", jsonObj);
				JSONArray array = Parser.asJSONArray(data);
				if (array != null) {
					for (int j = 0; j < array.length(); j++) {
						jsonObj = array.getJSONObject(j);
						SightVO vo = new SightVO();
						vo.setId(Parser.getInt("id", jsonObj));
						vo.setAvatar(Parser.getRawString("avatar", jsonObj));
						vo.setCount(count);
						vo.setName(Parser.getRawString("name", jsonObj));
						vo.setDescription(Parser.getRawString("description", jsonObj));
						vo.setSightaddr(Parser.getRawString("provincename", jsonObj)
								+ Parser.getRawString("cityname", jsonObj));
						String strImpress = Parser.getRawString("impress", jsonObj);
						if(strImpress.trim().length() != 0)
							vo.setImpress(strImpress.substring("[".length(), strImpress.length()-"]".length()));
						listVO.add(vo);
					}
				}

			}
		} else {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		return listVO;
	}
	
	/**
	 * Lists themes with the flag-driven cache modes. As in getProvinceCityList, count is the
	 * reply total and number is the item's own "count".
	 */
	@Override
	public ArrayList<ThemeCiceroniVo> getThemeCiceroniList(final Handler handler,
			final String urlString, final HashMap<String, String> params,
			int flag, String cacheAddress) throws IOException, JSONException {
		Log.v(TAG, "flag:" + flag);
		String content = null;
		if(flag == 0) {//0:先从缓存中读取，没有缓存再去网络上获取
			if ( !FileUtil.isFileExist("/data/data/com.zenvarex.roadqu/cache/" + cacheAddress)) {// 缓存不存在
				Log.d(TAG, "getThemeCiceroniList>>>>>>>>>>>>>>>>>" + urlString + " params:" + params);
				content = HttpClient.httpRequest(urlString, params);
				if (!content.equals("Connection refused") && !content.equals("timeout"))
					FileUtil.writeFileUseWriter("/data/data/com.zenvarex.roadqu/cache/", cacheAddress,
							content);
				Log.d(TAG, "writeFileUseWriter>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			} else {// 缓存存在
				content = FileUtil
						.readFileFromJson("/data/data/com.zenvarex.roadqu/cache/", cacheAddress);
				Log.d(TAG, "readFileFromJson>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			}
		} else if(flag == 1) {//1:直接去读网络数据，写入缓存
			Log.d(TAG, "getThemeCiceroniList>>>>>>>>>>>>>>>>>" + urlString + " params:" + params);
			content = HttpClient.httpRequest(urlString, params);
			if (!content.equals("Connection refused") && !content.equals("timeout"))
				FileUtil.writeFileUseWriter("/data/data/com.zenvarex.roadqu/cache/", cacheAddress,
						content);
		} else {//其他:直接去读网络数据，不进行缓存
			content = HttpClient.httpRequest(urlString, params);
		}
		Log.v(TAG, "content:" + content);

		// null after a failure marker and empty for an unparsable reply or a false success flag,
		// as in the other cached lists.
		ArrayList<ThemeCiceroniVo> listVO = null;
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			listVO = new ArrayList<ThemeCiceroniVo>();
			JSONObject jsonObj = Parser.asJSONObject(content);
			if (jsonObj == null) {
				return listVO;
			}
			boolean sucState = Parser.getBoolean("success", jsonObj);
			int count = Parser.getInt("count", jsonObj);
			if (sucState) {
				String data = Parser.getRawString("data", jsonObj);
				JSONArray array = Parser.asJSONArray(data);
				if (array != null) {
					for (int j = 0; j < array.length(); j++) {
						jsonObj = array.getJSONObject(j);
						ThemeCiceroniVo vo = new ThemeCiceroniVo();
						vo.setId(Parser.getInt("id", jsonObj));
						vo.setCount(count);
						vo.setNumber(Parser.getInt("count", jsonObj));
						vo.setName(Parser.getRawString("name", jsonObj));
						listVO.add(vo);
					}
				}
			}
		} else {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		return listVO;
	}

	/**
	 * Always asks the network and never touches the cache. Rows fill lid rather than id, and
	 * sightaddr and impress are built as in searchSight.
	 */
	@Override
	public ArrayList<SightVO> getThemeSightList(final Handler handler,
			final String urlString, final HashMap<String, String> params
			, int flag ,String cacheAddress) throws IOException, JSONException {
		Log.d(TAG, "getThemeSightList>>>>>>>>>>>>>>>>>" + urlString + " params:" + params);
		String content = HttpClient.httpRequest(urlString, params);

		ArrayList<SightVO> listVO = null;
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			listVO = new ArrayList<SightVO>();
			JSONObject jsonObj = Parser.asJSONObject(content);
			if (jsonObj == null) {
				return listVO;
			}
			boolean sucState = Parser.getBoolean("success", jsonObj);

			int count = Parser.getInt("count", jsonObj);
			if (sucState) {
				String data = Parser.getRawString("data", jsonObj);
				JSONArray array = Parser.asJSONArray(data);
				if (array != null) {
					for (int j = 0; j < array.length(); j++) {
						jsonObj = array.getJSONObject(j);
						SightVO vo = new SightVO();
						// Only lid is set, so id on these SightVOs is left at its default.
						vo.setLid(Parser.getInt("lid", jsonObj));
						vo.setAvatar(Parser.getRawString("avatar", jsonObj));
						vo.setCount(count);
						vo.setName(Parser.getRawString("name", jsonObj));
						vo.setDescription(Parser.getRawString("description", jsonObj));
						vo.setSightaddr(Parser.getRawString("provincename", jsonObj)
								+ Parser.getRawString("cityname", jsonObj));
						String strImpress = Parser.getRawString("impress", jsonObj);
						if(strImpress.trim().length() != 0)
							vo.setImpress(strImpress.substring("[".length(), strImpress.length()-"]".length()));
						listVO.add(vo);
					}
				}

			}
		} else {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		return listVO;
	}
	
	/**
	 * Returns an UnreadVo with five counters from the data object. A failure marker returns it
	 * blank after notifying the handler; a false success flag returns it blank without any notice.
	 */
	@Override
	public UnreadVo getUnread(final Handler handler,
			final String urlString, final HashMap<String, String> params)
			throws IOException, JSONException {
		Log.d(TAG, "getUnread>>>>>>>>>>>>>>>>>>>>>>" + urlString + " params:" + params);
		String content = HttpClient.httpRequest(urlString, params);
		// Created before the request, so the failure-marker branch still returns an object.
		UnreadVo vo = new UnreadVo();
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			JSONObject jsonObj = Parser.asJSONObject(content);
			// An unparsable reply sets vo to null, which is the only path in this method that
			// returns null.
			if (jsonObj == null) {
				vo = null;
			} else {
				boolean sucState = Parser.getBoolean("success", jsonObj);
				if (sucState) {
					String data = Parser.getRawString("data", jsonObj);
					jsonObj = Parser.asJSONObject(data);
					vo.setMentions(Parser.getInt("mentions", jsonObj));
					vo.setComments(Parser.getInt("comments", jsonObj));
					vo.setMessages(Parser.getInt("messages", jsonObj));
					vo.setNewfuns(Parser.getInt("newfuns", jsonObj));
					vo.setBlogs(Parser.getInt("blogs", jsonObj));
				}
			}
		}else {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		return vo;
	}
	
	/**
	 * Cached theme list. Each row adds desc to the tid and name that searchTheme reads.
	 */
	@Override
	public ArrayList<ThemeVO> getHotThemeList(final Handler handler,
			final String urlString, final HashMap<String, String> params,
			int flag, String cacheAddress) throws IOException, JSONException {

		Log.v(TAG, "flag:" + flag);
		String content = null;
		if(flag == 0) {//0:先从缓存中读取，没有缓存再去网络上获取
			if ( !FileUtil.isFileExist("/data/data/com.zenvarex.roadqu/cache/" + cacheAddress)) {// 缓存不存在
				Log.d(TAG, "getHotThemeList>>>>" + urlString + " params:" + params);
				content = HttpClient.httpRequest(urlString, params);
				if (!content.equals("Connection refused") && !content.equals("timeout"))
					FileUtil.writeFileUseWriter("/data/data/com.zenvarex.roadqu/cache/", cacheAddress,
							content);
				Log.d(TAG, "writeFileUseWriter>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			} else {// 缓存存在
				content = FileUtil
						.readFileFromJson("/data/data/com.zenvarex.roadqu/cache/", cacheAddress);
				Log.d(TAG, "readFileFromJson>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			}
		} else if(flag == 1) {//1:直接去读网络数据，写入缓存
			Log.d(TAG, "getHotThemeList>>>>" + urlString + " params:" + params);
			content = HttpClient.httpRequest(urlString, params);
			if (!content.equals("Connection refused") && !content.equals("timeout"))
				FileUtil.writeFileUseWriter("/data/data/com.zenvarex.roadqu/cache/", cacheAddress,
						content);
		} else {//其他:直接去读网络数据，不进行缓存
			content = HttpClient.httpRequest(urlString, params);
		}
		Log.v(TAG, "content:" + content);

		ArrayList<ThemeVO> listVO = null;
		if (!content.equals("Connection refused") && !content.equals("timeout")) {
			listVO = new ArrayList<ThemeVO>();
			JSONObject jsonObj = Parser.asJSONObject(content);
			if (jsonObj == null) {
				return listVO;
			}
			boolean sucState = Parser.getBoolean("success", jsonObj);

			int count = Parser.getInt("count", jsonObj);
			if (sucState) {
				String data = Parser.getRawString("data", jsonObj);
				JSONArray array = Parser.asJSONArray(data);
				if (array != null) {
					for (int j = 0; j < array.length(); j++) {
						jsonObj = array.getJSONObject(j);
						ThemeVO vo = new ThemeVO();
						vo.setCount(count);
						vo.setTid(Parser.getInt("tid", jsonObj));
						vo.setName(Parser.getRawString("name", jsonObj));
						// desc is read only here; searchTheme leaves it unset.
						vo.setDesc(Parser.getRawString("desc", jsonObj));
						listVO.add(vo);
					}
				}

			}
		} else {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}
		return listVO;
	}
}
