/*
 * Shows a paged list of blog posts for the user whose id and nickname are held in RoadQuContext.
 * Pages are fetched on background threads, and the results are applied on the UI thread through
 * mHandler. init builds the views and getUserBlogs loads the first page. When scrolling stops at
 * the end of the list, onScrollStateChanged advances mStartpos and loadMoreUserBlogs fetches the
 * next page, which CMD_SHOW_MORE appends to mWeiboListSource. A footer loading row is kept while
 * fewer posts are loaded than the total reported by the server; tapping a post opens its detail
 * screen, and the adapter's click listener opens a user profile.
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
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.live.impl.WeiboDataAdapter;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.BlogVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

// 用户微博列表页面
public class UserBlogActivity extends BaseActivity implements
		OnClickListener, OnScrollListener, OnItemClickListener {

	private static final String TAG = "OtherBlogActivity";

	/**
	 * Message codes that the worker threads post and mHandler dispatches on; the code only needs
	 * them to be distinct.
	 */
	private static final int CMD_CLOSE_PROGRESS_BAR = 104; // 关闭滚动条
	private static final int CMD_SHOW_PROGRESS_BAR = 103; // 显示滚动条
	private static final int CMD_SHOW_LISTVIEW = 100; // 显示并绑定ListView
	private static final int CMD_SHOW_MORE = 101; // 向ListView中继续添加数据
	private static final int CMD_NET_FAIL = 55; // 网络连接失败
	private static final int CMD_SHOW_NODATE = 105; // 没有数据

	/**
	 * Sent as "eachpage", and also the step by which mStartpos advances for each further page.
	 */
	private static final int PAGE_SIZE = 10; // 每页显示的条数

	/**
	 * Index of the last visible row, including any footer; onScrollStateChanged compares it with
	 * the adapter count to detect the end of the list.
	 */
	private int mLastItem = 0;
	private ListView mListView;

	/**
	 * Offset of the page to request, sent as "startpos"; getUserBlogs resets it to 0 and each
	 * load-more raises it by PAGE_SIZE first, so requests go 0, 10, 20.
	 */
	private int mStartpos = 0;

	private ImageButton publicBlog;

	private LinearLayout layoutProgress;

	private ProgressBar progressBar;

	/**
	 * Footer row holding a spinner and text; it is attached only while the server reports more
	 * posts than are loaded.
	 */
	private LinearLayout loadingLayout;
	private LayoutParams WClayoutParams = new LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	private LayoutParams FFlayoutParams = new LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

	private String otherUId;
	private String otherUNickName;

	private ImageButton btnBack;

	private TextView titleText;

	private IBlog mBlog;

	/**
	 * Total post count, taken from the first item of the first page; it is static, so all
	 * instances share it.
	 */
	private static int mTotalCount = 0;
	
	/**
	 * Every post shown; the first-page fetch replaces it and each later page is appended to it.
	 */
	private ArrayList<BlogVO> mWeiboListSource = new ArrayList<BlogVO>();
	
	/**
	 * Holds the most recently fetched extra page until CMD_SHOW_MORE appends it to
	 * mWeiboListSource.
	 */
	private ArrayList<BlogVO> mMoreWeiboList = new ArrayList<BlogVO>();

	private WeiboDataAdapter mAdapter = null;

	private String mUrlString = "https://www.blogsite.example/api/mobile/account/myblogs";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreateWithCustomHeader(savedInstanceState,
				R.layout.weibo_other_list);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showNotify("UserBlogActivity");
	}

	private void bindEvent() {
		Log.d(TAG, "bindEvent>>>>>>>>>>>>>>>>");
		mListView.setOnScrollListener(this);
	}

	private void unbindEvent() {
		Log.d(TAG, "unbindEvent>>>>>>>>>>>>>>>>");
		mListView.setOnScrollListener(null);
	}

	private void init() {

		otherUId = RoadQuContext.otherUId;
		otherUNickName = RoadQuContext.otherUNickName;
		
		// Nicknames longer than 6 characters are cut for the title; a 9-character name becomes its
		// first 6 characters plus "...".
		if (otherUNickName.length() > 6) {
			otherUNickName = otherUNickName.substring(0, 6) + "...";
		}

		btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText(otherUNickName);

		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);

		publicBlog = (ImageButton) findViewById(R.id.btn_PublicBlog);
		publicBlog.setVisibility(View.GONE);

		// The footer is built here but kept off the list; mHandler adds it only when more posts
		// remain.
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
		loadingLayout.setBackgroundResource(0x00000000);
		loadingLayout.addView(layout, WClayoutParams);
		loadingLayout.setGravity(Gravity.CENTER);

		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
		mListView = (ListView) findViewById(R.id.weiboListView);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);

		mBlog = RoadQuManager.buildBlogImpl();

		// Runs last because the worker and mHandler use mBlog and mListView, which must already be
		// set.
		getUserBlogs();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (mListView == null || mWeiboListSource == null) {
			return;
		}
		// A position past the loaded posts is the footer row; with 10 posts, position 10 is the
		// loading footer.
		if (position >= mWeiboListSource.size()) {
			return;
		}

		if ((mListView.getFooterViewsCount() == 0)
				|| (mListView.getFooterViewsCount() == 1)) {
			// 跳转到微博详情页面
			Intent it = new Intent(UserBlogActivity.this,
					WeiboDetailListActivity.class);
			// The detail screen takes the chosen post from BlogVO's static detail field, so it
			// must be set before starting the activity.
			BlogVO.setDetailblog(mWeiboListSource.get(position));
			startActivity(it);
			startAnim();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// With firstVisibleItem 5 and visibleItemCount 6, mLastItem is 10, which is the footer's
		// index when 10 posts are loaded.
		mLastItem = firstVisibleItem + visibleItemCount - 1;
		Log.d(TAG, "onScroll>>>>>>>>>>>>>>>firstItem:" + firstVisibleItem
				+ " ; mLastItem:" + mLastItem + ";mTotalCount:" + mTotalCount);
		// Once the rows reachable on screen cover mTotalCount, the footer goes; with a total of
		// 12, first 3 and 9 visible gives 12 ≥ 12 and removes it.
		if (firstVisibleItem + visibleItemCount >= mTotalCount) {
			mListView.removeFooterView(loadingLayout);
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A further page is loaded only when scrolling settles with the last visible index equal
		// to the adapter count, i.e. the row just past its items is showing.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			if (mAdapter != null && mLastItem == mAdapter.getCount()) {
				mStartpos = mStartpos + PAGE_SIZE;
				Log.d(TAG, "loadMoreUserBlogs>>>>>>>>>>>>>>>>>>");
				loadMoreUserBlogs();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}

	private void getUserBlogs() {
		// Without a network, CMD_NET_FAIL shows a toast and closes the screen.
		if (Tools.isNetworkAvailable(UserBlogActivity.this)) {
			mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
			mStartpos = 0;
			final HashMap<String, String> params = new HashMap<String, String>();
			// No request is sent when there is no token.
			if ((getToken() != null)) {
				params.put("token", getToken());
				params.put("id", otherUId);
				params.put("startpos", String.valueOf(mStartpos));
				params.put("eachpage", String.valueOf(PAGE_SIZE));

				Runnable r = new Runnable() {
					public void run() {
						try {

							// Runs on the worker thread; the result replaces mWeiboListSource,
							// which mHandler then reads on the UI thread.
							mWeiboListSource = mBlog.getBlogListByUId(
									(Handler) mHandler, mUrlString, params);

							if (mWeiboListSource != null) {
								if (mWeiboListSource.size() > 0) {
									mHandler.sendEmptyMessage(CMD_SHOW_LISTVIEW);
								} else {
									mHandler.sendEmptyMessage(CMD_SHOW_NODATE);
								}
							}
						} catch (IOException e) {
							mHandler.sendEmptyMessage(CMD_NET_FAIL);
							Tools.printLog(Log.ERROR, TAG,
									"OtherBlogActivitygetMyAttention:"
											+ e.getMessage(), e);
						} catch (JSONException je) {
							mHandler.sendEmptyMessage(CMD_NET_FAIL);
							Tools.printLog(Log.ERROR, TAG,
									"OtherBlogActivitygetMyAttention:"
											+ je.getMessage(), je);
						}
						// Reached after success and after either caught failure, so the progress
						// layout is hidden in each case.
						mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
					}
				};
				new Thread(r).start();

			}
		} else {
			mHandler.sendEmptyMessage(CMD_NET_FAIL);
		}
	}

	private void loadMoreUserBlogs() {

		if (Tools.isNetworkAvailable(UserBlogActivity.this)) {
			final HashMap<String, String> params = new HashMap<String, String>();

			// Scroll events are detached so further idle events cannot start a second load;
			// CMD_SHOW_MORE reattaches them.
			unbindEvent();

			if ((getToken() != null)) {
				params.put("token", getToken());
				params.put("id", otherUId);
				params.put("startpos", String.valueOf(mStartpos));
				params.put("eachpage", String.valueOf(PAGE_SIZE));

				Runnable r = new Runnable() {
					public void run() {

						if (mMoreWeiboList != null) {
							mMoreWeiboList.clear();
						}

						try {
							mMoreWeiboList = mBlog.getBlogListByUId(
									(Handler) mHandler, mUrlString, params);
							if ((mMoreWeiboList != null)
									&& (mMoreWeiboList.size() > 0)) {
								mHandler.sendEmptyMessage(CMD_SHOW_MORE);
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
			mHandler.sendEmptyMessage(CMD_NET_FAIL);
		}
	}

	/**
	 * The handler belongs to the thread that creates the activity, so every view change requested
	 * by the workers runs on the UI thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CMD_SHOW_LISTVIEW:
				// 微博列表
				if (mWeiboListSource != null) {
					if (mWeiboListSource.size() != 0) {
						// The server's total is read from the first post's count field.
						mTotalCount = mWeiboListSource.get(0).getCount();
					}

					mAdapter = new WeiboDataAdapter(UserBlogActivity.this,
							mListView);

					mListView.setVisibility(View.VISIBLE);

					mAdapter.setDataSource(mWeiboListSource);
					mAdapter.setListener(listener);

					// The footer is added before setAdapter, and only when more posts remain and
					// no footer is attached yet.
					if ((mAdapter.getCount() < mTotalCount)
							&& (mListView.getFooterViewsCount() < 1)) {
						mListView.addFooterView(loadingLayout);
					}

					mListView.setAdapter(mAdapter);
				}
				removeMessages(CMD_SHOW_LISTVIEW);
				break;
			case CMD_SHOW_MORE:
				// 附加的微博列表
				if (mMoreWeiboList != null) {
					// The new page is appended to the shared list, and notifyDataSetChanged then
					// refreshes the rows.
					mWeiboListSource.addAll(mMoreWeiboList);
				}

				// Reattaches the scroll listener that loadMoreUserBlogs detached.
				bindEvent();

				mAdapter.notifyDataSetChanged();
				removeMessages(CMD_SHOW_MORE);
				break;
			case CMD_SHOW_PROGRESS_BAR:
				layoutProgress.setVisibility(View.VISIBLE);
				removeMessages(CMD_SHOW_PROGRESS_BAR);
				break;
			case CMD_CLOSE_PROGRESS_BAR:
				layoutProgress.setVisibility(View.GONE);
				removeMessages(CMD_CLOSE_PROGRESS_BAR);
				break;
			case CMD_NET_FAIL:
				showLongToast(getString(R.string.menuNetFail));
				// Any network or parse failure ends this screen after the toast.
				mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
				removeMessages(CMD_NET_FAIL);
				finish();
				break;
			case CMD_SHOW_NODATE:
				showLongToast(getString(R.string.near_no_data));
				removeMessages(CMD_SHOW_NODATE);
			default:
			}
		}

	};

	/**
	 * Passed to the adapter; the clicked view must be a LinearLayout containing uIdText, whose
	 * text is used as the profile user id.
	 */
	View.OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			LinearLayout layout = (LinearLayout) v;

			TextView tWeibouUid = (TextView) layout
					.findViewById(R.id.uIdText);

			Intent it = new Intent();
			// The profile screen reads its target from these RoadQuContext static fields, so they
			// are set before it starts.
			RoadQuContext.userPofileUid = tWeibouUid.getText().toString();
			RoadQuContext.userPofileNickName = "";
			RoadQuContext.userPofileFrom = "detail";

			it.setClass(UserBlogActivity.this, UserPofileActivity.class);
			UserBlogActivity.this.startActivity(it);
			UserBlogActivity.this.startAnim();

		}
	};
}
