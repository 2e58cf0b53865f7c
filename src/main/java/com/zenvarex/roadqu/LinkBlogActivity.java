/*
 * Shows the posts behind a link tapped in a post's text. It parses the link from
 * RoadQuContext.linkUrl and loads either location posts or topic posts in pages of PAGE_SIZE.
 * Loader methods run requests on new threads and report back by sending command codes to mHandler.
 * mHandler updates views on the UI thread: it builds the adapter, appends pages, toggles the
 * progress layout and shows toasts. Paging starts when the list comes to rest with the footer row
 * visible. The scroll listener is detached while a page loads and reattached once that page is
 * appended.
 */
package com.zenvarex.roadqu;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.live.impl.WeiboDataAdapter;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.BlogVO;
import com.zenvarex.roadqu.vo.PostIinfoVO;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * 点击微博文本中的链接弹出的activity，如果是地点的微博链接，那么显示该地点相关的微博；如果是话题链接，那么显示该话题相关的微博。
 */
public class LinkBlogActivity extends BaseActivity implements
		View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	private final static String TAG = "LinkBlogActivity";

	/**
	 * Message codes for mHandler.what: CMD_SHOW_LISTVIEW through CMD_SHOW_NODATE are 100, 101,
	 * 103, 104 and 105, and CMD_NET_FAIL is 55; handleMessage only needs them to differ from each
	 * other.
	 */
	private final static int CMD_SHOW_LISTVIEW = 100;
	private final static int CMD_SHOW_MORE = CMD_SHOW_LISTVIEW + 1;
	private final static int CMD_NET_FAIL = 55;
	private final static int CMD_SHOW_PROGRESS_BAR = CMD_SHOW_LISTVIEW + 3;
	private final static int CMD_CLOSE_PROGRESS_BAR = CMD_SHOW_LISTVIEW + 4;
	private final static int CMD_SHOW_NODATE = CMD_SHOW_LISTVIEW + 5;

	private ImageButton btnBack;
	private ImageButton publicBlog;
	private TextView titleText;
	private ListView mListView;
	private LinearLayout layoutProgress;

	/**
	 * Index of the last visible list row, set in onScroll and compared with the adapter count in
	 * onScrollStateChanged to decide when to load the next page.
	 */
	private int mLastItem = 0;
	/**
	 * Offset sent as "startpos": the first-page loaders reset it to 0, and each further page adds
	 * PAGE_SIZE before the request, giving 0, 10, 20 and so on.
	 */
	private int mStartpos = 0;
	private static final int PAGE_SIZE = 10;// 每页条数
	/**
	 * Total post count the server reports, read from the first post in the first page; being
	 * static, one value is shared by every instance of this activity.
	 */
	private static int mTotalCount = 0;

	/**
	 * Wrap-content params for the footer's spinner and inner row; FFlayoutParams lets the loading
	 * text fill the rest of the row.
	 */
	private LinearLayout.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);

	private LinearLayout.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);

	private ProgressBar progressBar;
	private LinearLayout loadingLayout;

	/**
	 * Rows shown in the list: a first-page loader replaces it, CMD_SHOW_LISTVIEW hands it to a new
	 * adapter, and CMD_SHOW_MORE appends later pages to it.
	 */
	private ArrayList<BlogVO> mWeiboListSource = new ArrayList<BlogVO>();
	/**
	 * Latest extra page: a load-more thread clears it, replaces it with the fetched page, and then
	 * CMD_SHOW_MORE copies it into mWeiboListSource.
	 */
	private ArrayList<BlogVO> mMoreWeiboList = new ArrayList<BlogVO>();
	private WeiboDataAdapter mAdapter = null;

	/**
	 * Compared against the link type ignoring case; init only starts a load for KEY_LOCATION and
	 * KEY_THEME.
	 */
	private static final String KEY_LOCATION = "location";
	private static final String KEY_THEME = "theme";
	private static final String KEY_USER = "user";

	/**
	 * Filled in init from the colon-separated parts of RoadQuContext.linkUrl: the type, the id or
	 * topic name sent to the server, and the header title.
	 */
	private String linkType;
	private String linkValue;
	private String linkTitle;
	private IBlog mBlog;

	// Handle all click event
	@Override
	public void onClick(View v) {
		Intent it = new Intent();
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_PublicBlog:
			it.setClass(this, PostWeiboActivity.class);
			// Clears the static post state before setting it, so nothing from an earlier post
			// carries over; the topic name passed on is linkValue.
			PostIinfoVO.clearAll();
			PostIinfoVO.setFrom("themePofile");
			PostIinfoVO.setThemename(linkValue);
			startActivity(it);
			startAnim();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		// Sets the layout through BaseActivity's custom header; init must run afterwards so every
		// findViewById there resolves.
		super.onCreateWithCustomHeader(savedInstanceState, R.layout.weibo_other_list);
		init();
	}

	/**
	 * 添加事件
	 */
	private void bindEvent() {
		Log.d(TAG, "bindEvent>>>>>>>>>>>>>>>>");
		// Called from CMD_SHOW_MORE once a page is appended, so scrolling to the bottom can
		// request the next page again.
		mListView.setOnScrollListener(this);
	}

	/**
	 * 移除事件
	 */
	private void unbindEvent() {
		Log.d(TAG, "unbindEvent>>>>>>>>>>>>>>>>");
		// Called by the load-more methods before starting a request, so further idle-at-bottom
		// events cannot start a second load while one is running.
		mListView.setOnScrollListener(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 显示消息
		showNotify(TAG);
	}

	private void showToast() {
		Tools.showLongToast(LinkBlogActivity.this, getString(R.string.near_no_data));
	}

	private void init() {
		// Fields are taken by position. For "theme:abc:Hello world", the type is theme, the value
		// is abc and the title is "Hello world". A link with fewer than three parts throws here.
		linkType = RoadQuContext.linkUrl.split(":")[0];
		linkValue = RoadQuContext.linkUrl.split(":")[1];
		linkTitle = RoadQuContext.linkUrl.split(":")[2];
		String from = RoadQuContext.linkFrom;
		// Titles longer than six characters keep their first six plus "...", so "Hello world"
		// becomes "Hello ...".
		if (linkTitle.length() > 6) {
			linkTitle = linkTitle.substring(0, 6) + "...";
		}

		btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText(linkTitle);
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
		
		// 加载更多布局
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		progressBar = new ProgressBar(this);
		layout.addView(progressBar, WClayoutParams);
		TextView textView = new TextView(this);
		textView.setText(getString(R.string.menuLoadingData));
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextColor(Color.BLACK);
		layout.addView(textView, FFlayoutParams);
		layout.setGravity(Gravity.CENTER);
		loadingLayout = new LinearLayout(this);
		loadingLayout.setBackgroundColor(Color.TRANSPARENT);
		loadingLayout.setBackgroundResource(0);
		loadingLayout.addView(layout, WClayoutParams);
		loadingLayout.setGravity(Gravity.CENTER);
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
		publicBlog = (ImageButton) findViewById(R.id.btn_PublicBlog);
		// The publish button works only when the link came from "detail"; from any other source it
		// is hidden.
		if (from.equals("detail")) {
			publicBlog.setOnClickListener(this);
		} else {
			publicBlog.setVisibility(View.GONE);
		}

		// 微博列表
		mListView = (ListView) findViewById(R.id.weiboListView);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);

		// Every loader calls getBlogListByUId on this object with its own endpoint and parameters.
		mBlog = RoadQuManager.buildBlogImpl();

		// The link type picks the first-page loader; any other type loads nothing and the list
		// stays empty.
		if (linkType.equalsIgnoreCase(KEY_LOCATION)) {
			getLocationBlogs();
		} else if (linkType.equalsIgnoreCase(KEY_THEME)) {
			// getThemeBlogs declares UnsupportedEncodingException; here it is only printed.
			try {
				getThemeBlogs();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mListView == null || mWeiboListSource == null) {
			return;
		}
		// Positions below the list size are posts; the footer takes the position equal to the
		// size. With 10 posts and the footer showing, tapping position 10 opens nothing.
		if (mListView.getFooterViewsCount() == 0
				|| (mListView.getFooterViewsCount() == 1 && position < mWeiboListSource
						.size())) {
			Intent it = new Intent();
			// The tapped post is handed to WeiboDetailListActivity through BlogVO's static setter,
			// not through the intent.
			BlogVO.setDetailblog(mWeiboListSource.get(position));
			it.setClass(this, WeiboDetailListActivity.class);
			startActivity(it);
			startAnim();
		}
	}

	// 向上滑屏动作
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Index of the last visible row. For example, with first row 5 and 6 rows visible it is
		// 10.
		mLastItem = firstVisibleItem + visibleItemCount - 1;
		// Once the visible range reaches the server total the footer is dropped. With a total of
		// 12, first row 6 and 6 rows visible, 6 + 6 >= 12 removes it.
		if (firstVisibleItem + visibleItemCount >= mTotalCount) {
			mListView.removeFooterView(loadingLayout);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When the footer shows, the last visible index equals getCount(). With 10 posts the
		// footer sits at index 10, so resting there triggers a load. mStartpos is raised before
		// the loader reads it.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mAdapter != null
				&& mLastItem == mAdapter.getCount()) {
			mStartpos += PAGE_SIZE;
			if (linkType.equalsIgnoreCase(KEY_LOCATION)) {
				loadMoreLocationBlogs();
			} else if(linkType.equalsIgnoreCase(KEY_THEME)){
				try {
					loadMoreThemeBlogs();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Given to the adapter through setListener. It expects the clicked view to be a LinearLayout
	 * holding R.id.uIdText, stores that uid in RoadQuContext, and opens UserPofileActivity.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			LinearLayout layout = (LinearLayout) v;
			TextView text = (TextView) layout.findViewById(R.id.uIdText);
			Intent it = new Intent();
			RoadQuContext.userPofileUid = text.getText().toString();
			RoadQuContext.userPofileNickName = "";
			RoadQuContext.userPofileFrom = "detail";

			it.setClass(LinkBlogActivity.this, UserPofileActivity.class);
			startActivity(it);
			startAnim();
		}
	};

	// 显示异步线程消息
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CMD_SHOW_LISTVIEW:// 显示listview
				if (mWeiboListSource != null) {
					// The total comes from the first post's getCount(), or stays 0 for an empty
					// list, which also keeps the footer off.
					mTotalCount = 0;
					if (mWeiboListSource.size() != 0) {
						mTotalCount = mWeiboListSource.get(0).getCount();
					}
					mAdapter = new WeiboDataAdapter(LinkBlogActivity.this, mListView);
					mListView.setVisibility(View.VISIBLE);
					mAdapter.setDataSource(mWeiboListSource);
					mAdapter.setListener(listener);
					// The footer is added only when fewer posts are shown than the total and none
					// is attached yet, and before setAdapter, since older ListView versions reject
					// footers added after an adapter is set.
					if (mAdapter.getCount() < mTotalCount && mListView.getFooterViewsCount() < 1) {
						mListView.addFooterView(loadingLayout);
					}
					mListView.setAdapter(mAdapter);
				}
				// Drops any queued duplicate of this command; each case below does the same for
				// its own code.
				removeMessages(CMD_SHOW_LISTVIEW);
				break;
			case CMD_SHOW_MORE:
				if (mMoreWeiboList != null) {
					// The new page is appended in place, so notifyDataSetChanged on the existing
					// adapter is enough to show it.
					mWeiboListSource.addAll(mMoreWeiboList);
				}
				bindEvent();
				mAdapter.notifyDataSetChanged();
				removeMessages(CMD_SHOW_MORE);
				break;
			case CMD_NET_FAIL:
				showLongToast(getString(R.string.menuNetFail));
				// Any request failure, including one for a later page, shows the toast, hides the
				// progress layout and closes the activity.
				sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
				removeMessages(CMD_NET_FAIL);
				finish();
				break;
			case CMD_SHOW_PROGRESS_BAR:// 显示异步进度条
				layoutProgress.setVisibility(View.VISIBLE);
				removeMessages(CMD_SHOW_PROGRESS_BAR);
				break;
			case CMD_CLOSE_PROGRESS_BAR:// 隐藏异步进度条
				layoutProgress.setVisibility(View.GONE);
				removeMessages(CMD_CLOSE_PROGRESS_BAR);
				break;
			case CMD_SHOW_NODATE:// 显示无数据显示Toast
				showToast();
				removeMessages(CMD_SHOW_NODATE);
				break;
			default:
				break;
			}

		}
	};

	/**
	 * 获取其他用户微博列表
	 */
	private void getUserBlogs() {
		// Same flow as getLocationBlogs but against the account blog list endpoint, with linkValue
		// sent as the id.
		if (Tools.isNetworkAvailable(this)) {
			Log.d(TAG, "getUserBlogs>>>>>>>>>>>>>>>>>>>..");
			mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
			mStartpos = 0;
			HashMap<String, String> params = new HashMap<String, String>();
			String url = "https://www.blogsite.example/api/mobile/account/myblogs";
			// Nothing is requested unless getToken() returns a token; the parameters are token,
			// id, startpos 0 and eachpage 10.
			if (getToken()!=null) {
				params.put("token", getToken());
				params.put("id", linkValue);
				params.put("startpos", String.valueOf(mStartpos));
				params.put("eachpage", String.valueOf(PAGE_SIZE));
				Runnable r = new Runnable() {
					public void run() {
						try {
							// The worker thread assigns the field and then posts a command. A null
							// result posts neither the list command nor the no-data command, only
							// the closing of the progress layout.
							mWeiboListSource = mBlog.getBlogListByUId(mHandler, url, params);
							if (mWeiboListSource != null) {
								if (mWeiboListSource.size() > 0) {
									mHandler.sendEmptyMessage(CMD_SHOW_LISTVIEW); // 显示listview
								} else {
									mHandler.sendEmptyMessage(CMD_SHOW_NODATE);
								}
							}
						} catch (IOException e) {
							mHandler.sendEmptyMessage(CMD_NET_FAIL);
							Tools.printLog(Log.ERROR, TAG, "LinkBlogActivitygetMyAttention:"
									+ e.getMessage(), e);
						} catch (JSONException je) {
							mHandler.sendEmptyMessage(CMD_NET_FAIL);
							Tools.printLog(Log.ERROR, TAG, "LinkBlogActivitygetMyAttention:"
									+ je.getMessage(), je);
						}
						// Sent after either branch of the try, so the progress layout closes on
						// success, on an empty result and on failure.
						mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);// 隐藏异步进度条
					}
				};
				new Thread(r).start();
			}
		} else {
			mHandler.sendEmptyMessage(CMD_NET_FAIL); // 显示网络异常诊断
		}
	}

	/**
	 * 获取更多其他用户微博列表
	 */
	private void loadMoreUserBlogs() {
		// The load-more variant: it does not show the progress layout and does not reset
		// mStartpos, so it fetches the page that onScrollStateChanged just chose.
		if (Tools.isNetworkAvailable(this)) {
			Log.d(TAG, "loadMoreUserBlogs>>>>>>>>>>>>>>>>>>>..");
			String url = "https://www.blogsite.example/api/mobile/account/myblogs";
			HashMap<String, String> params = new HashMap<String, String>();
			unbindEvent();
			if (getToken()!=null) {
				params.put("token", getToken());
				params.put("id", linkValue);
				params.put("startpos", String.valueOf(mStartpos));
				params.put("eachpage", String.valueOf(PAGE_SIZE));
				Runnable r = new Runnable() {
					public void run() {
						if(mMoreWeiboList!= null) {
							mMoreWeiboList.clear();
						}
						try {
							mMoreWeiboList = mBlog.getBlogListByUId(mHandler, url, params);
							// A null or empty page posts nothing, so the scroll listener stays
							// detached and no further pages are requested.
							if (mMoreWeiboList != null && mMoreWeiboList.size() > 0) {
								mHandler.sendEmptyMessage(CMD_SHOW_MORE); // 加载更多listview
							}
						} catch (IOException e) {
							mHandler.sendEmptyMessage(CMD_NET_FAIL);
							e.printStackTrace();
						} catch (JSONException e) {
							mHandler.sendEmptyMessage(CMD_NET_FAIL);
							e.printStackTrace();
						}
					}
				};
				new Thread(r).start();
			}
		} else {
			mHandler.sendEmptyMessage(CMD_NET_FAIL); // 显示网络异常诊断
		}
	}

	/**
	 * 获取地点相关微博列表
	 */
	private void getLocationBlogs() {
		if (Tools.isNetworkAvailable(this)) {
			Log.d(TAG, "getLocationBlogs>>>>>>>>>>>>>>>>>>>..");
			mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
			mStartpos = 0;
			HashMap<String, String> params = new HashMap<String, String>();
			// Location posts are fetched with linkValue sent unencoded as "id", starting at offset
			// 0.
			String url = "https://www.blogsite.example/api/mobile/area/poibloglist";
			if (getToken()!=null) {
				params.put("token", getToken());
				params.put("id", linkValue);
				params.put("startpos", String.valueOf(mStartpos));
				params.put("eachpage", String.valueOf(PAGE_SIZE));
				Runnable r = new Runnable() {
					public void run() {
						try {
							mWeiboListSource = mBlog.getBlogListByUId(mHandler, url, params);
							if (mWeiboListSource != null) {
								if (mWeiboListSource.size() > 0) {
									mHandler.sendEmptyMessage(CMD_SHOW_LISTVIEW); // 显示listview
								} else {
									mHandler.sendEmptyMessage(CMD_SHOW_NODATE);
								}
							}
						} catch (IOException e) {
							mHandler.sendEmptyMessage(CMD_NET_FAIL);
							Tools.printLog(Log.ERROR, TAG, "LinkBlogActivitygetMyAttention:"
									+ e.getMessage(), e);
						} catch (JSONException je) {
							mHandler.sendEmptyMessage(CMD_NET_FAIL);
							Tools.printLog(Log.ERROR, TAG, "LinkBlogActivitygetMyAttention:"
									+ je.getMessage(), je);
						}
						mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);// 隐藏异步进度条
					}
				};
				new Thread(r).start();
			}
		} else {
			mHandler.sendEmptyMessage(CMD_NET_FAIL); // 显示网络异常诊断
		}
	}

	/**
	 * 获取更多地点相关微博列表
	 */
	private void loadMoreLocationBlogs() {
		if (Tools.isNetworkAvailable(this)) {
			Log.d(TAG, "loadMoreLocationBlogs>>>>>>>>>>>>>>>>>>>..");
			// Uses the same endpoint and parameters as getLocationBlogs but with the advanced
			// mStartpos. Results go to mMoreWeiboList, not to the shown list.
			String url = "https://www.blogsite.example/api/mobile/area/poibloglist";
			HashMap<String, String> params = new HashMap<String, String>();
			unbindEvent();
			if (getToken()!=null) {
				params.put("token", getToken());
				params.put("id", linkValue);
				params.put("startpos", String.valueOf(mStartpos));
				params.put("eachpage", String.valueOf(PAGE_SIZE));
				Runnable r = new Runnable() {
					public void run() {
						if(mMoreWeiboList!= null) {
							mMoreWeiboList.clear();
						}
						try {
							mMoreWeiboList = mBlog.getBlogListByUId(mHandler, url, params);
							if (mMoreWeiboList != null && mMoreWeiboList.size() > 0) {
								mHandler.sendEmptyMessage(CMD_SHOW_MORE); // 加载更多listview
							}
						} catch (IOException e) {
							mHandler.sendEmptyMessage(CMD_NET_FAIL);
							e.printStackTrace();
						} catch (JSONException e) {
							mHandler.sendEmptyMessage(CMD_NET_FAIL);
							e.printStackTrace();
						}
					}
				};
				new Thread(r).start();
			}
		} else {
			mHandler.sendEmptyMessage(CMD_NET_FAIL); // 显示网络异常诊断
		}
	}

	/**
	 * 获取话题相关微博列表
	 */
	private void getThemeBlogs() throws UnsupportedEncodingException {
		if (Tools.isNetworkAvailable(this)) {
			Log.d(TAG, "getThemeBlogs>>>>>>>>>>>>>>>>>>>..");
			mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
			mStartpos = 0;
			HashMap<String, String> params = new HashMap<String, String>();
			// Topic posts are fetched by name rather than id; the name goes through
			// URLEncoder.encode first.
			String url = "https://www.blogsite.example/api/mobile/tag/bloglist";
			if (getToken()!=null) {
				params.put("token", getToken());
				// The one-argument URLEncoder.encode uses the platform default charset; the
				// location loaders send their id without encoding.
				params.put("name", URLEncoder.encode(linkValue));
				params.put("startpos", String.valueOf(mStartpos));
				params.put("eachpage", String.valueOf(PAGE_SIZE));
				Runnable r = new Runnable() {
					public void run() {
						try {
							mWeiboListSource = mBlog.getBlogListByUId(mHandler, url, params);
							if (mWeiboListSource != null) {
								if (mWeiboListSource.size() > 0) {
									mHandler.sendEmptyMessage(CMD_SHOW_LISTVIEW); // 显示listview
								} else {
									mHandler.sendEmptyMessage(CMD_SHOW_NODATE);
								}
							}
						} catch (IOException e) {
							mHandler.sendEmptyMessage(CMD_NET_FAIL);
							Tools.printLog(Log.ERROR, TAG, "LinkBlogActivitygetMyAttention:"
									+ e.getMessage(), e);
						} catch (JSONException je) {
							mHandler.sendEmptyMessage(CMD_NET_FAIL);
							Tools.printLog(Log.ERROR, TAG, "LinkBlogActivitygetMyAttention:"
									+ je.getMessage(), je);
						}
						mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);// 隐藏异步进度条
					}
				};
				new Thread(r).start();
			}
		} else {
			mHandler.sendEmptyMessage(CMD_NET_FAIL); // 显示网络异常诊断
		}
	}

	/**
	 * 获取更多话题相关微博列表
	 * @throws UnsupportedEncodingException
	 */
	private void loadMoreThemeBlogs() throws UnsupportedEncodingException {
		if (Tools.isNetworkAvailable(this)) {
			Log.d(TAG, "loadMoreThemeBlogs>>>>>>>>>>>>>>>>>>>..");
			String url = "https://www.blogsite.example/api/mobile/tag/bloglist";
			HashMap<String, String> params = new HashMap<String, String>();
			unbindEvent();
			if (getToken()!=null) {
				params.put("token", getToken());
				// Encoded the same way as in getThemeBlogs, so every page of a topic is requested
				// with an identical name.
				params.put("name", URLEncoder.encode(linkValue));
				params.put("startpos", String.valueOf(mStartpos));
				params.put("eachpage", String.valueOf(PAGE_SIZE));
				Runnable r = new Runnable() {
					public void run() {
						if(mMoreWeiboList!= null) {
							mMoreWeiboList.clear();
						}
						try {
							// The fetched page replaces mMoreWeiboList. Only a non-empty page
							// reaches CMD_SHOW_MORE, which appends it and reattaches the scroll
							// listener.
							mMoreWeiboList = mBlog.getBlogListByUId(mHandler, url, params);
							if (mMoreWeiboList != null && mMoreWeiboList.size() > 0) {
								mHandler.sendEmptyMessage(CMD_SHOW_MORE); // 加载更多listview
							}
						} catch (IOException e) {
							mHandler.sendEmptyMessage(CMD_NET_FAIL);
							e.printStackTrace();
						} catch (JSONException e) {
							mHandler.sendEmptyMessage(CMD_NET_FAIL);
							e.printStackTrace();
						}
					}
				};
				new Thread(r).start();
			}
		} else {
			mHandler.sendEmptyMessage(CMD_NET_FAIL); // 显示网络异常诊断
		}
	}
}
