/*
 * Shows a paged list of themes fetched from a server and opens a theme's sight list when a row is
 * tapped; the bottom tab buttons switch to other screens. Fetches run on worker threads, which
 * post message codes to mHandler; the handler applies the results to the views on the UI thread.
 * getThemeFromServer loads the first page and replaces mListSource. When the list stops with the
 * footer in view, loadMoreThemeList fetches the page at mStartpos into mTempListSource, and
 * CMD_SHOW_MORE appends it. onScroll records the visible range that onScrollStateChanged uses to
 * choose between loading more, refreshing, or doing nothing.
 */
package com.zenvarex.roadqu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.live.impl.ThemeCiceroniAdapter;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.PostIinfoVO;
import com.zenvarex.roadqu.vo.ThemeCiceroniVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class ThemeCiceroniActivity extends BaseActivity implements View.OnClickListener,
		OnScrollListener, OnItemClickListener{
	private static final String TAG = "ThemeCiceroniActivity";
	private Context mContext;
	private LinearLayout loadmore_layout, refreshLayout;// 到达尾部时候，出现的LAYOUT
	private ImageButton btn_back;
	/**
	 * Index of the last visible row, counting the footer, as set by onScroll. With 20 rows plus
	 * the footer at index 20, first visible 12 and 9 visible gives 12+9-1=20, which equals
	 * getCount() and triggers a page load.
	 */
	private int mLastItem = 0;
	/**
	 * Offset of the page being requested. getThemeFromServer resets it to 0, each load-more adds
	 * PAGE_SIZE, and CMD_LOAD_MORE_FAIL subtracts it again.
	 */
	private int mStartpos = 0;
	/**
	 * Blocks a second page request while one is in flight; CMD_SHOW_MORE or CMD_LOAD_MORE_FAIL
	 * clears it.
	 */
	private boolean mLoadingMore = false;// 正在加载下一页
	private static final int PAGE_SIZE = 20;
	/**
	 * Static, so every instance of this activity shares it. CMD_SHOW_LISTVIEW takes it from the
	 * first row's count, and onScroll compares against it to drop the footer.
	 */
	private static int mTotalCount = 0;
	/**
	 * Set when the first visible row changes and consumed by a top-of-list refresh, so resting at
	 * the top without moving does not refetch.
	 */
	private boolean autoRefresh = false;
	public static final String KEY_CURRENT_USER = "CurrentUser";
	private int firstvisibleItem;
	private IBlog mBlog;
	/**
	 * Message codes handled by mHandler; only their distinct values matter.
	 */
	private static final int CMD_SHOW_MORE = 101;
	private static final int CMD_REFRESH_ON = 111;
	private static final int CMD_REFRESH_OFF = 11;
	private static final int CMD_NET_FAIL = 55;
	private static final int CMD_NO_DATA = 110;
	private static final int CMD_SHOW_PROGRESS_BAR = 103;
	private static final int CMD_CLOSE_PROGRESS_BAR = 104;
	private static final int CMD_SHOW_LISTVIEW = 100;
	private static final int CMD_LOAD_MORE_ALBUMSLIST = 107;
	private static final int CMD_LOAD_MORE_FAIL = 108;
	private static final int ACTIVITY_REQUEST_CODE_NEARMAIN = 99;

	/**
	 * Caps paging: a page is requested only while mLastItem is at most 200, and onScroll removes
	 * the footer once mLastItem reaches 200.
	 */
	private static final int maxTotalCount = 200;

	private ThemeCiceroniAdapter mAdapter = null;
	private ListView mListView;// 要显示的LIST
	private LinearLayout loadingLayout;

	private ProgressBar progressBar;
	private LinearLayout.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	private LinearLayout.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT);
	private LinearLayout layoutProgress;

	/**
	 * Replaced whole by each first-page fetch and read by both the worker and the UI thread. It
	 * becomes null if the first fetch returns null while the list is empty.
	 */
	private ArrayList<ThemeCiceroniVo> mListSource = new ArrayList<ThemeCiceroniVo>();// 总的数据，ListView需要显示的数据
	private ArrayList<ThemeCiceroniVo> mTempListSource = new ArrayList<ThemeCiceroniVo>();// 加载更多时取得的数据
	/**
	 * A value of 1 shows the refresh bar instead of the progress overlay and is passed through to
	 * the fetch.
	 */
	private int isRefresh = 1;
	private ImageButton btnRefresh;

	/**
	 * Rebuilds the adapter over the current rows without the loading footer, so an empty result
	 * shows no loading row.
	 */
	private void clearOldData() {
		// 重建adapter，保留已有的数据
		if (mListView.getFooterViewsCount() > 0) {
			mListView.removeFooterView(loadingLayout);
		}
		mAdapter = new ThemeCiceroniAdapter(ThemeCiceroniActivity.this, mListView);
		mAdapter.setDataSource(mListSource);
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		// The layout must be set before init, because init looks views up by id.
		super.onCreateWithCustomHeader(savedInstanceState, R.layout.theme_ciceroni);
		mContext = this;
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showNotify(TAG);
		setTailButtonClickStyle(R.id.main_tab_near);
	}

	/**
	 * Builds the loading footer row, wires the views, then starts the first fetch; mBlog is
	 * assigned before getThemeFromServer because the worker calls it.
	 */
	private void init() {
		refreshLayout = (LinearLayout) findViewById(R.id.refresh_layout);
		LinearLayout layout = new LinearLayout(ThemeCiceroniActivity.this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		progressBar = new ProgressBar(ThemeCiceroniActivity.this);
		layout.addView(progressBar, WClayoutParams);
		TextView textView = new TextView(ThemeCiceroniActivity.this);
		textView.setText(getString(R.string.menuLoadingData));
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextColor(Color.BLACK);
		layout.addView(textView, FFlayoutParams);
		layout.setGravity(Gravity.CENTER);
		// The footer view, not yet attached; CMD_SHOW_LISTVIEW adds it only while rows remain to
		// load.
		loadingLayout = new LinearLayout(ThemeCiceroniActivity.this);
		loadingLayout.setBackgroundColor(Color.TRANSPARENT);
		loadingLayout.setBackgroundResource(0);
		loadingLayout.addView(layout, WClayoutParams);
		loadingLayout.setGravity(Gravity.CENTER);
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);

		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btnRefresh = (ImageButton) findViewById(R.id.btn_refresh);
		btnRefresh.setOnClickListener(this);

		loadmore_layout = (LinearLayout) findViewById(R.id.loadmore_layout);
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);

		mBlog = RoadQuManager.buildBlogImpl();
		setTailButtonClickStyle(R.id.main_tab_near);
		getThemeFromServer();
	}
	
	/**
	 * Routes the bottom tab buttons to onClick, and only when the base footer layout exists.
	 */
	@Override
	protected void initFooter() {
		super.initFooter();
		displayUnread();
		if(layoutFooter != null) {
			btn_home_near.setOnClickListener(this);
			btn_home_camera.setOnClickListener(this);
			btn_home_me.setOnClickListener(this);
			btn_home_more.setOnClickListener(this);
			btn_home_mention.setOnClickListener(this);
		}
	}

	/**
	 * Created when the activity is constructed, so it runs on the main thread. Each case removes
	 * queued messages with the same code, so repeated posts of one code collapse.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CMD_REFRESH_ON:
				btnRefresh.setBackgroundResource(R.drawable.btn_refresh_focus);
				refreshLayout.setVisibility(View.VISIBLE);
				removeMessages(CMD_REFRESH_ON);
				break;
			case CMD_REFRESH_OFF:
				btnRefresh.setBackgroundResource(R.drawable.btn_refresh);
				refreshLayout.setVisibility(View.GONE);
				removeMessages(CMD_REFRESH_OFF);
				break;
			case CMD_NO_DATA:
				clearOldData();
				Tools.showLongToast(mContext,
						getString(R.string.near_no_data));
				removeMessages(CMD_NO_DATA);
				break;
			case CMD_LOAD_MORE_ALBUMSLIST:
				loadmore_layout.setVisibility(View.VISIBLE);
				removeMessages(CMD_LOAD_MORE_ALBUMSLIST);
				break;
			case CMD_SHOW_PROGRESS_BAR:
				layoutProgress.setVisibility(View.VISIBLE);
				removeMessages(CMD_SHOW_PROGRESS_BAR);
				break;
			case CMD_CLOSE_PROGRESS_BAR:
				layoutProgress.setVisibility(View.GONE);
				removeMessages(CMD_CLOSE_PROGRESS_BAR);
				break;
			case CMD_SHOW_LISTVIEW:
				// Example: the first row reports 45 in total and 20 rows are loaded; 20 < 45 adds
				// the footer, and the footer-count check keeps it from being added twice.
				mTotalCount = 0;
				if (mListSource != null) {
					if (mListSource.size() != 0)
						mTotalCount = mListSource.get(0).getCount();// 取得总数据
					// 加载完数据后, 给适配器设置新的数据源
					mAdapter = new ThemeCiceroniAdapter(ThemeCiceroniActivity.this,
							mListView);
					mAdapter.setDataSource(mListSource);
					if (mAdapter.getCount() < mTotalCount && mListView.getFooterViewsCount() < 1)
						mListView.addFooterView(loadingLayout);
				}
				// If mListSource is null, the previous adapter is set again.
				mListView.setAdapter(mAdapter);
				removeMessages(CMD_SHOW_LISTVIEW);
				break;
			case CMD_SHOW_MORE:
				if (mTempListSource != null && mAdapter != null) {
					// Appends the fetched page to the shown rows, then tells the adapter to
					// redraw.
					mListSource.addAll(mTempListSource); 
					mAdapter.notifyDataSetChanged();
					loadmore_layout.setVisibility(View.GONE);
				}
				// Cleared even when nothing was appended, so a later scroll can request again.
				mLoadingMore = false;
				removeMessages(CMD_SHOW_MORE);
				break;
			// The page was not loaded: the start position steps back, so the next scroll asks for
			// it again.
			case CMD_LOAD_MORE_FAIL:
				mStartpos -= PAGE_SIZE;
				mLoadingMore = false;
				removeMessages(CMD_LOAD_MORE_FAIL);
				break;
			case CMD_NET_FAIL:
				// Hides both indicators before the toast, whichever of them was showing.
				mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
				mHandler.sendEmptyMessage(CMD_REFRESH_OFF);
				showLongToast(getString(R.string.menuNetFail));
				removeMessages(CMD_NET_FAIL);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Also filters out the footer row, whose position equals the row count.
		if (mListSource != null && position < mListSource.size()) {
			if (position < mListSource.size()) {
				Intent it = new Intent(this,ThemeSightListActivity.class);
				// The chosen theme is handed over through RoadQuContext static fields rather than
				// intent extras.
				RoadQuContext.themeId = mListSource.get(position).getId();
				RoadQuContext.themeName = mListSource.get(position).getName();
				startActivity(it);
				startAnim();
			}
		}
	}
	
	/**
	 * Reads the user id from the clicked row's uIdText view and opens that user's profile the same
	 * way, through RoadQuContext.
	 */
	OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			LinearLayout row = (LinearLayout) v;
			TextView text = (TextView) row.findViewById(R.id.uIdText);
			Intent it = new Intent();
			RoadQuContext.userPofileUid = text.getText().toString();
			RoadQuContext.userPofileNickName = "";
			RoadQuContext.userPofileFrom = "detail";
			it.setClass(ThemeCiceroniActivity.this, UserPofileActivity.class);
			startActivity(it);
			startAnim();
		}
	};

	/**
	 * Back closes this screen and the refresh button refetches the first page; the near tab opens
	 * DiscoverActivity and also finishes this one.
	 */
	@Override
	public void onClick(View v) {
		Intent itemintent = new Intent();
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_refresh:
			isRefresh = 1;
			getThemeFromServer();
			break;
		case R.id.main_tab_me:
			itemintent.setClass(mContext, MainBlogActivity.class);
			startActivity(itemintent);
			startAnim();
			break;
		case R.id.main_tab_near: 
			itemintent.setClass(mContext, DiscoverActivity.class);
			startActivity(itemintent);
			startAnim();
			finish();
			break;
		case R.id.main_tab_camera:
			itemintent.setClass(mContext, PostWeiboActivity.class);
			// Clears earlier post state before marking this post as coming from an image.
			PostIinfoVO.clearAll();
	        PostIinfoVO.setFrom("image");
			startActivity(itemintent);
			startAnim();
			break;
		case R.id.main_tab_mention:
			itemintent.setClass(mContext, MentionBlogActivity.class);
			startActivity(itemintent);
			startAnim();
			break;
		case R.id.main_tab_more:
			itemintent.setClass(mContext, MoreMenuActivity.class);
			startActivity(itemintent);
			startAnim();
			break;
		case R.id.nowAddressHint:
			Intent it = new Intent();
			it.setClass(mContext, NearActivity.class);
			startActivityForResult(it, ACTIVITY_REQUEST_CODE_NEARMAIN);
			startAnim();
			break;
		default:
			break;
		}
	}

	/**
	 * When scrolling stops with the footer in view and no page is loading, the next page is
	 * requested; startpos steps 0, 20, 40 and so on. Past index 200 no more pages are requested. Otherwise, if the list moved
	 * and came to rest at the top, the first page is fetched again as a refresh.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 当不滚动时
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			// 判断是否滚动到底部
			if (mAdapter != null && mLastItem == mAdapter.getCount()
					&& mLastItem <= maxTotalCount && !mLoadingMore) {
				// Set before the request so another idle event during the fetch does not start a
				// duplicate.
				mLoadingMore = true;
				mStartpos += PAGE_SIZE;
				Log.d(TAG, "loadMoreHotFriendList>>>>>>>>>>>>>>>>");
				loadMoreThemeList();
			} else {
				// Runs only if the list moved since the last refresh, as flagged by onScroll.
				if (mAdapter != null && firstvisibleItem == 0 && autoRefresh) {
					autoRefresh = false;

					isRefresh = 1;
					Log.d(TAG, "getHotFriendListFromServer>>>>>>>>>>>>>>>>");
					getThemeFromServer();
				}
			}
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Any change of the first visible row arms a refresh for the next time scrolling stops at
		// the top.
		if (firstvisibleItem != firstVisibleItem)
			autoRefresh = true;
		firstvisibleItem = firstVisibleItem;
		// 计算最后可见条目的索引
		mLastItem = firstVisibleItem + visibleItemCount - 1;
		// Example: 15 rows in total, first 0 and 15 visible gives 15 >= 15, so the footer goes
		// once every row is on screen.
		if ((firstVisibleItem + visibleItemCount) >= mTotalCount
				|| mLastItem >= maxTotalCount)
			mListView.removeFooterView(loadingLayout);
	}

	private void getThemeFromServer() {
		if (Tools.isNetworkAvailable(this)) {
			if (isRefresh !=1) {
				mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
			} else {
				mHandler.sendEmptyMessage(CMD_REFRESH_ON);
			}
			// Paging restarts from the first page after each refresh.
			mStartpos =0;
			HashMap<String, String> params = new HashMap<String, String>();
			// Without a token no request is made.
			if (getToken() == null) {
				return;
			}
			params.put("token", getToken());
			params.put("startpos", String.valueOf(mStartpos));
			params.put("eachpage", String.valueOf(PAGE_SIZE));

			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						int size;
						if (mListSource == null) {
							size = 0;
						} else {
							size = mListSource.size();
						}
						// Fetches only when nothing is loaded yet or a refresh was asked for;
						// otherwise the current rows are shown again.
						if (size == 0 || isRefresh == 1) {
							ArrayList<ThemeCiceroniVo> list = mBlog.getThemeCiceroniList(mHandler,
									"https://www.trailapp.example/api/mobile/area/poitaglist",
									params, isRefresh, "themelist");
							// A failed refresh (null) keeps the rows already shown.
							if (list != null || size == 0) {
								mListSource = list;
							}
						}
						// A null list posts neither the list nor the no-data message.
						if (mListSource != null) {
							if (mListSource.size() > 0) {
								mHandler.sendEmptyMessage(CMD_SHOW_LISTVIEW);
							} else {
								mHandler.sendEmptyMessage(CMD_NO_DATA);
							}
						}
						mHandler.sendEmptyMessage(CMD_REFRESH_OFF);
					} catch (IOException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(CMD_NET_FAIL);
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(CMD_NET_FAIL);
					}
					// Runs after both the success and failure paths, so the overlay always closes
					// when it was used.
					if (isRefresh != 1)
						mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
				}
			};
			new Thread(r).start();
		} else {
			mHandler.sendEmptyMessage(CMD_NET_FAIL);
		}
	}

	/**
	 * Fetches the page at mStartpos on a worker thread. The rows are appended to the list on the
	 * UI thread through CMD_SHOW_MORE (an empty page appends nothing); a failed page posts
	 * CMD_LOAD_MORE_FAIL.
	 */
	private void loadMoreThemeList() {
		if (Tools.isNetworkAvailable(this)) {
			Log.d(TAG, "loadMoreAlbumsData>>>>>>>>>>>>>>>");
			HashMap<String, String> params = new HashMap<String, String>();
			if (getToken() == null) {
				return;
			}
			params.put("token", getToken());
			params.put("startpos", String.valueOf(mStartpos));
			params.put("eachpage", String.valueOf(PAGE_SIZE));
			Runnable r = new Runnable() { // 新起一条线程用来访问网络
				@Override
				public void run() {
					// Empties the previous page's list before the new page replaces it.
					if (mTempListSource != null) {
						mTempListSource.clear();
					}
					try {
						// Passes 2 as the refresh argument instead of the activity's flag, so page
						// loads differ from first-page fetches.
						mTempListSource = mBlog.getThemeCiceroniList(mHandler,
								"https://www.trailapp.example/api/mobile/area/poitaglist",
								params, 2, "themelist");
						if (mTempListSource != null)
							mHandler.sendEmptyMessage(CMD_SHOW_MORE);
						else
							mHandler.sendEmptyMessage(CMD_LOAD_MORE_FAIL);
					} catch (IOException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(CMD_NET_FAIL);
						// Both messages are posted so the user sees the network toast and the page
						// offset rolls back.
						mHandler.sendEmptyMessage(CMD_LOAD_MORE_FAIL);
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(CMD_NET_FAIL);
						mHandler.sendEmptyMessage(CMD_LOAD_MORE_FAIL);
					}
				}
			};
			new Thread(r).start();
		} else {
			// Example: a load-more has just moved mStartpos from 0 to 20; the rollback returns it
			// to 0, so the next scroll to the footer asks for offset 20 again.
			mHandler.sendEmptyMessage(CMD_NET_FAIL);
			mHandler.sendEmptyMessage(CMD_LOAD_MORE_FAIL);
		}
	}
}
