/*
 * Shows a paged list of provinces from the server and opens a city list for the province the user
 * taps. Worker threads call mBlog.getProvinceCiceroniList and post message codes to mHandler,
 * which updates the views and adapter on the thread that built the activity. getProvinceFromServer
 * loads the first page from offset 0. loadMoreProvinceList fetches the next page of PAGE_SIZE rows
 * when scrolling stops at the bottom. Both share mListSource, mStartpos, mLoadingMore and
 * isRefresh, and scrolling back to the top after a move triggers a fresh first-page load.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.live.impl.ProvinceCityAdapter;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.PostIinfoVO;
import com.zenvarex.roadqu.vo.ProvinceCiceroniVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * 
 * 功能描述：周边：省份列表  
 */
public class ProvinceCiceroniActivity extends BaseActivity implements
		View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	/**
	 * Log tag, also passed to showNotify on every resume.
	 */
	private static final String TAG = "ProvinceCiceroniActivity";

	// App运行环境。
	private Context mContext = null;

	public static final String KEY_CURRENT_USER = "CurrentUser";

	/**
	 * Request code used when the nowAddressHint view starts NearActivity for a result.
	 */
	private static final int ACTIVITY_REQUEST_CODE_NEARMAIN = 99;
	
	// 通信状态---网络错误
	private final static int CMD_NET_FAIL = 55;

	// 关闭进度条
	private final static int CMD_CLOSE_PROGRESS_BAR = 104;

	// 显示进度条
	private final static int CMD_SHOW_PROGRESS_BAR = 103;

	// 恢复按钮
	private final static int CMD_REFRESH_OFF = 11;

	// 刷新按钮显示
	private final static int CMD_REFRESH_ON = 111;

	// 刷新区域显示
	private final static int CMD_SHOW_LISTVIEW = 100;

	// 分页加载更多
	private final static int CMD_SHOW_MORE = 101;

	// 没有数据
	private final static int CMD_NO_DATA = 110;

	// 加载更多提示显示
	private final static int CMD_LOAD_MORE_ALBUMSLIST = 107;

	// 加载更多失败
	private final static int CMD_LOAD_MORE_FAIL = 108;

	// 显示刷新按钮
	private ImageButton btnRefresh = null;

	// 刷新区域
	private LinearLayout refreshLayout = null;

	// 数据接口
	private IBlog mBlog;

	// 自定义头部UI
	private ImageButton btn_back = null;
	/**
	 * Works as a button: a click opens DiscoverSearchActivity instead of searching here.
	 */
	private EditText searchFrame = null;

	// 加载更多
	private LinearLayout loadmore_layout = null;

	// 进度条显示
	private LinearLayout layoutProgress = null;
	/**
	 * Cap on paging: a new page starts only while mLastItem is at most 200, and onScroll drops the
	 * loading footer once mLastItem reaches 200.
	 */
	private final static int maxTotalCount = 200;
	/**
	 * Server-reported total, read from the first row's getCount() in CMD_SHOW_LISTVIEW; it decides
	 * whether the loading footer is added and when onScroll removes it.
	 */
	private static int mTotalCount = 0;
	// 底部更多进度条
	private LinearLayout loadingLayout;
	/**
	 * Spinner inside the loading footer row built in init.
	 */
	private ProgressBar progressBar;
	// 省份列表页面元素
	private ListView mListView = null;
	// 最后一个可见条目
	private int mLastItem = 0;
	// 第一个可见条目
	private int firstvisibleItem;

	// 起始位置
	private int mStartpos = 0;
	// 正在加载更多：这一页加载结束前不再开始新的加载
	private boolean mLoadingMore = false;
	// 每页显示条目数
	private final static int PAGE_SIZE = 50;
	// 下拉获取最新数据
	private boolean isAuto = false;

	/**
	 * Built in onCreate before init runs, because init uses both parameter sets to lay out the
	 * footer row.
	 */
	private LinearLayout.LayoutParams WClayoutParams;
	// 指定layout的项的style(FF)
	private LinearLayout.LayoutParams FFlayoutParams;

	/**
	 * Null until the first list arrives, so onScrollStateChanged does nothing before then; rebuilt
	 * on each CMD_SHOW_LISTVIEW and in clearOldData.
	 */
	private ProvinceCityAdapter mAdapter = null;
	// 附近省份数据列表
	private ArrayList<ProvinceCiceroniVo> mListSource = new ArrayList<ProvinceCiceroniVo>();
	/**
	 * Holds one load-more page: filled on a worker thread, then appended to mListSource by
	 * CMD_SHOW_MORE.
	 */
	private ArrayList<ProvinceCiceroniVo> mTempListSource = new ArrayList<ProvinceCiceroniVo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreateWithCustomHeader(savedInstanceState, R.layout.province_ciceroni);
		this.mContext = this;
		WClayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		FFlayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		// init also starts the first fetch, so all views and mBlog must be set up before it.
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showNotify(TAG); // 此方法事用来显示新状态栏通知。
		// Marks the "near" tab again on each resume, since other screens may have changed the
		// footer state.
		setTailButtonClickStyle(R.id.main_tab_near);
		
	}

	/**
	 * 附近页面初始化方法
	 */
	private void init() {
		// 刷新按钮
		refreshLayout = (LinearLayout) findViewById(R.id.refresh_layout);

		// 更多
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

		// The spinner and text row is wrapped in loadingLayout, the view that is added to and
		// removed from the ListView as its footer.
		loadingLayout = new LinearLayout(this);
		loadingLayout.setBackgroundColor(Color.TRANSPARENT);
		loadingLayout.setBackgroundResource(0);
		loadingLayout.addView(layout, WClayoutParams);
		loadingLayout.setGravity(Gravity.CENTER);

		// 进度条显示
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);

		// 返回
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		// 刷新
		btnRefresh = (ImageButton) findViewById(R.id.btn_refresh);
		btnRefresh.setOnClickListener(this);

		// 更多
		loadmore_layout = (LinearLayout) findViewById(R.id.loadmore_layout);

		// 列表
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);

		searchFrame = (EditText) findViewById(R.id.searchFrame);
		// The search box takes focus at start.
		searchFrame.requestFocus();
		searchFrame.setOnClickListener(this);

		// mBlog must exist before getProvinceFromServer, because the worker thread calls it.
		mBlog = RoadQuManager.buildBlogImpl();
		// 标识“附近”按钮为选中状态
		setTailButtonClickStyle(R.id.main_tab_near);
		
		// 获取省份信息
		getProvinceFromServer();
	}

	/**
	 * 底部菜单方法
	 */
	@Override
	protected void initFooter() {
		super.initFooter();
		displayUnread();
		if (null != layoutFooter) {
			// 首页
			btn_home_near.setOnClickListener(this);

			// 拍照
			btn_home_camera.setOnClickListener(this);

			// 我
			btn_home_me.setOnClickListener(this);

			// 更多
			btn_home_more.setOnClickListener(this);

			// 提醒
			btn_home_mention.setOnClickListener(this);
		}
	}

	/**
	 * 列表项选中事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions at or past the list size are ignored; for example, a tap on the loading footer
		// at position size() does nothing.
		if (mListSource != null && position < mListSource.size()){
			if (position < mListSource.size()) {
				// The chosen province goes into static RoadQuContext fields, not intent extras.
				RoadQuContext.ProvinceId = mListSource.get(position).getId();
				RoadQuContext.ProvinceName = mListSource.get(position).getName();
				Intent it = new Intent(this, ProvinceCityListActivity.class);
				startActivity(it);
				startAnim();
			}
		}
	}

	/**
	 * 单击事件监听
	 */
	@Override
	public void onClick(View v) {
		// One intent is reused by every navigation case below.
		Intent itemintent = new Intent();
		switch (v.getId()) {
		// 返回
		case R.id.btn_back:
			finish();
			break;

		// 刷新
		case R.id.btn_refresh:
			// Setting isRefresh to 1 shows the refresh banner rather than the progress overlay,
			// and forces a refetch even when rows are already shown.
			isRefresh = 1;
			// 获取省份信息
			getProvinceFromServer();
			break;
			
		case R.id.searchFrame:
			itemintent.setClass(this, DiscoverSearchActivity.class);
			startActivity(itemintent);
			startAnim();
			break;

		case R.id.main_tab_me:
			itemintent.setClass(mContext, MainBlogActivity.class);
			startActivity(itemintent);
			startAnim();
			break;
			
		// The near tab opens DiscoverActivity and closes this screen.
		case R.id.main_tab_near:
			itemintent.setClass(mContext, DiscoverActivity.class);
			startActivity(itemintent);
			startAnim();
			
			finish();
			break;
			
		case R.id.main_tab_camera:
			itemintent.setClass(mContext, PostWeiboActivity.class);
			// Post data is cleared and its source set to "image" before the post screen opens.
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
			itemintent.setClass(mContext, NearActivity.class);
			startActivityForResult(itemintent,
					ACTIVITY_REQUEST_CODE_NEARMAIN);
			startAnim();
			break;

		default:
			break;
		}
	}

	/******************************************************
	 * 方法名 ：public void onScrollStateChanged(AbsListView view,
	 * int scrollState) 功能 ：当滚动状态改变时调用 说明 ：
	 * 
	 * @return void
	 *****************************************************/
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Paging and auto-refresh are decided only once scrolling has stopped.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (mAdapter != null) {
				/**
				 * 以最后一个可见条目为准： firstVisibleItem(第一个可见条目) visibleItemCount（当前可见条目）
				 * totalItemCount (可见的满屏可见条目)
				 * mLastItem(最后一个可见条目)只是当前可见部分。 mAdapter.getCount(总数据) 且超过200条后停止加载
				 **/

				// LoadMore
				if (mLastItem == mAdapter.getCount() && mLastItem <= maxTotalCount && !mLoadingMore) {
					// Set before the request, so later idle events cannot start a second page;
					// CMD_SHOW_MORE or CMD_LOAD_MORE_FAIL clears it.
					mLoadingMore = true;
					// The offset moves before the request, for example 0 to 50 to 100;
					// CMD_LOAD_MORE_FAIL moves it back.
					mStartpos += PAGE_SIZE;
					Log.d(TAG, "loadMoreHotFriendList>>>>>>>>>>>>>>>>");
					loadMoreProvinceList();
				}
				// AutoRefresh
				else if (firstvisibleItem == 0 && isAuto) {
					// Cleared so the top-of-list refresh fires once; onScroll sets it again only
					// after the first visible row changes.
					isAuto = false;
					isRefresh = 1;
					Log.d(TAG, "getHotFriendListFromServer>>>>>>>>>>>>>>>>");
					getProvinceFromServer();
				}
			}
		}
	}

	/******************************************************
	 * 方法名 ：public void onScroll(AbsListView view, int firstVisibleItem, int
	 * visibleItemCount, int totalItemCount) 功能 ：当滚动时调用 说明
	 * ：滚动的时候函数判断我们的ListView是否滚动到了底部,获取具体的滚动信息 firstVisibleItem:当前第一个可见条目位置
	 * visibleItemCount:当前可见条目 totalItemCount:可见的满屏可见条目 mLastItem:最后一个可见条目
	 * 
	 *****************************************************/
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// isAuto is only set after a real movement of the first visible row, so a list that has
		// never scrolled does not auto-refresh.
		if (this.firstvisibleItem != firstVisibleItem) {
			isAuto = true;
		}

		this.firstvisibleItem = firstVisibleItem;
		// Index of the last visible row; for example, first 40 with 11 visible gives 50.
		mLastItem = firstVisibleItem + visibleItemCount - 1;
		// The footer is removed once the visible range reaches the server total or the 200 cap;
		// for example, with mTotalCount 34, first 20 and 15 visible, 35 >= 34 removes it.
		if (firstVisibleItem + visibleItemCount >= mTotalCount
				|| mLastItem >= maxTotalCount) {
			// 移除底部进度条
			mListView.removeFooterView(loadingLayout);
		}
	}
	
	/**
	 * 清空原来数据
	 */
	private void clearOldData(){
		//同时移除底部进度条
		if(mListView.getFooterViewsCount()>0){
			// Removal is only attempted when a footer is present.
			mListView.removeFooterView(loadingLayout);
		}
		// A fresh adapter over mListSource replaces the old rows; on CMD_NO_DATA that list is
		// empty.
		mAdapter= new ProvinceCityAdapter(this,mListView);
		mAdapter.setDataSource(mListSource);
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 默认获取省份列表 首页加载
	 */
	private int isRefresh = 1;

	/**
	 * Loads the first page: it shows a waiting indicator, resets the offset to 0, and fetches on a
	 * new thread.
	 */
	private void getProvinceFromServer() {
		// With no network, only CMD_NET_FAIL is sent, which shows a toast and hides both
		// indicators.
		if (Tools.isNetworkAvailable(this)) {
			// isRefresh 1 shows the refresh banner; any other value shows the full progress
			// overlay, which is closed again at the end of run.
			if (isRefresh != 1) {
				// 显示进度条
				mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
			} else {
				// 刷新等待
				mHandler.sendEmptyMessage(CMD_REFRESH_ON);
			}
			// 设置起始位置
			mStartpos = 0;
			// 设置参数
			HashMap<String, String> params = new HashMap<String, String>();
			// No request is made without a token.
			if (getToken() == null) {
				return;
			} else {
				params.put("token", getToken());
				params.put("startpos", String.valueOf(mStartpos));
				params.put("eachpage", String.valueOf(PAGE_SIZE));
			}

			// The network call runs off the UI thread; its results reach the views only through
			// mHandler messages.
			Runnable r = new Runnable() {
				@Override
				public void run() {
					// 加载的数据格式，JSON字符串数组。
					try {
						// A fetch happens only when nothing is loaded yet or a refresh was asked
						// for.
						if (mListSource == null
								|| mListSource.size() == 0 || isRefresh == 1) {
							ArrayList<ProvinceCiceroniVo> list = mBlog.getProvinceCiceroniList(mHandler,
									"https://www.travelapp.example/api/mobile/location/allprovinces", 
									params, isRefresh, "Province");
							// 刷新失败(null)时保留已显示的列表
							if (list != null || mListSource == null || mListSource.size() == 0) {
								// A null result keeps the rows already shown; on a first load it
								// leaves mListSource null, so neither CMD_SHOW_LISTVIEW nor
								// CMD_NO_DATA is sent.
								mListSource = list;
							}
						}
						// 获取省份信息成功
						if (mListSource != null) {
							// Non-empty results rebuild the list; an empty result sends
							// CMD_NO_DATA, which clears the list and shows a toast.
							if (mListSource.size() > 0){
								mHandler.sendEmptyMessage(CMD_SHOW_LISTVIEW);
							} else {
								mHandler.sendEmptyMessage(CMD_NO_DATA);
							}
						}
						// 关闭刷新按钮
						mHandler.sendEmptyMessage(CMD_REFRESH_OFF);
					} catch (IOException e) {
						// Network or parse errors send CMD_NET_FAIL, which also posts messages
						// that close the overlay and the banner.
						e.printStackTrace();
						mHandler.sendEmptyMessage(CMD_NET_FAIL);
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(CMD_NET_FAIL);
					}
					// 默认获取不需要关闭进度条
					if (isRefresh != 1) {
						// The overlay is closed only on the path that opened it.
						mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
					}
				}
			};
			// Each call starts its own thread.
			new Thread(r).start();
		} else {
			// 网络不可用
			mHandler.sendEmptyMessage(CMD_NET_FAIL);
		}
	}

	/**
	 * 加载更多省份
	 */
	private void loadMoreProvinceList() {
		// With no network, both failure codes are sent: one shows the toast, the other rolls back
		// mStartpos and clears mLoadingMore.
		if (Tools.isNetworkAvailable(this)) {
			Log.d(TAG, "loadMoreAlbumsData>>>>>>>>>>>>>>>");

			// 设置参数
			HashMap<String, String> params = new HashMap<String, String>();
			if (getToken() == null) {
				return;
			} else {
				params.put("token", getToken());
				// mStartpos was already moved forward by onScrollStateChanged.
				params.put("startpos", String.valueOf(mStartpos));
				params.put("eachpage", String.valueOf(PAGE_SIZE));
			}

			Runnable r = new Runnable() {
				@Override
				public void run() {
					// The old page is emptied before the call replaces the field with the new
					// result.
					if (mTempListSource != null) {
						mTempListSource.clear();
					}
					// 加载的数据格式，JSON字符串数组。
					try {
						/* 调用加载更多列表接口 */
						mTempListSource = mBlog.getProvinceCiceroniList(mHandler,
								"https://www.travelapp.example/api/mobile/location/allprovinces", 
								params, 2, "Province");
						// A non-null page, even an empty one, goes to CMD_SHOW_MORE; null counts
						// as a failed load.
						if (mTempListSource != null) {
							// 添加底部更多加载
							mHandler.sendEmptyMessage(CMD_SHOW_MORE);
						} else {
							mHandler.sendEmptyMessage(CMD_LOAD_MORE_FAIL);
						}
					} catch (IOException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(CMD_NET_FAIL);
						// Both codes are sent so the user sees the error and the offset is rolled
						// back.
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
			// 网络不可用
			mHandler.sendEmptyMessage(CMD_NET_FAIL);
			mHandler.sendEmptyMessage(CMD_LOAD_MORE_FAIL);
		}
	}

	/**
	 * 更新界面
	 */
	private final Handler mHandler = new Handler() {
		// Each case ends by removing queued messages of its own code, so repeats already waiting
		// are dropped.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 刷新
			case CMD_REFRESH_OFF:
				// Refresh off: normal button image, banner hidden; CMD_REFRESH_ON below reverses
				// both.
				btnRefresh.setBackgroundResource(R.drawable.btn_refresh);
				refreshLayout.setVisibility(View.GONE);
				removeMessages(CMD_REFRESH_OFF);
				break;
			case CMD_REFRESH_ON:
				btnRefresh.setBackgroundResource(R.drawable.btn_refresh_focus);
				refreshLayout.setVisibility(View.VISIBLE);
				removeMessages(CMD_REFRESH_ON);
				break;

			// 进度条开关
			case CMD_CLOSE_PROGRESS_BAR:
				layoutProgress.setVisibility(View.GONE);
				removeMessages(CMD_CLOSE_PROGRESS_BAR);
				break;
			case CMD_SHOW_PROGRESS_BAR:
				layoutProgress.setVisibility(View.VISIBLE);
				removeMessages(CMD_SHOW_PROGRESS_BAR);
				break;

			// 加载更多
			case CMD_LOAD_MORE_ALBUMSLIST:
				loadmore_layout.setVisibility(View.VISIBLE);
				removeMessages(CMD_LOAD_MORE_ALBUMSLIST);
				break;

			// 重新获取数据
			case CMD_SHOW_LISTVIEW:
				// The total is reset first, so a list without rows leaves it at 0 and adds no
				// footer.
				mTotalCount = 0;
				if (mListSource != null) {
					if (mListSource.size() != 0) {
						mTotalCount = mListSource.get(0).getCount();
					}
					mAdapter = new ProvinceCityAdapter(ProvinceCiceroniActivity.this, mListView);
					mAdapter.setDataSource(mListSource);
					// The footer is added only while fewer rows are loaded than the total; for
					// example, 50 of 120 adds it and 50 of 34 does not. The count check keeps it
					// to a single footer.
					if (mAdapter.getCount() < mTotalCount){
						if (mListView.getFooterViewsCount() < 1){
							mListView.addFooterView(loadingLayout);
						}
					}
				}
				mListView.setAdapter(mAdapter);
				removeMessages(CMD_SHOW_LISTVIEW);
				break;

			// 加载更多成功
			case CMD_SHOW_MORE:
				// 刷新列表可见
				if ((mTempListSource != null) && (mAdapter != null)) {
					// The page is appended to mListSource, then the adapter is told its data
					// changed.
					mListSource.addAll(mTempListSource);
					mAdapter.notifyDataSetChanged();// 通知数据发生改变。
					loadmore_layout.setVisibility(View.GONE);
				}
				// Cleared in every case so the next bottom stop can request another page.
				mLoadingMore = false;
				removeMessages(CMD_SHOW_MORE);
				break;
			// 加载更多失败：退回起始位置，下次滚动重新加载这一页
			case CMD_LOAD_MORE_FAIL:
				// Steps back one page, for example 100 to 50, so the next stop at the bottom
				// requests the same page again.
				mStartpos -= PAGE_SIZE;
				mLoadingMore = false;
				removeMessages(CMD_LOAD_MORE_FAIL);
				break;
			// 网络错误
			case CMD_NET_FAIL:
				// Posts close-overlay and refresh-off before the toast, so no waiting indicator is
				// left showing.
				mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
				mHandler.sendEmptyMessage(CMD_REFRESH_OFF);
				showLongToast(getString(R.string.menuNetFail));
				removeMessages(CMD_NET_FAIL);
				break;

			// 清空原有数据
			case CMD_NO_DATA:
				// clearOldData drops the footer and binds a new adapter over the now-empty
				// mListSource.
				clearOldData();
				// 没有找到数据
				Tools.showLongToast(mContext, getString(R.string.near_no_data));
				removeMessages(CMD_NO_DATA);
				break;

			// 跳转到登录页
			case 44:
				// Code 44 opens SignActivity and closes this screen.
				Intent itemintent = new Intent();
				itemintent.setClass(mContext, SignActivity.class);
				startActivity(itemintent);
				startAnim();
				removeMessages(44);
				finish();
				break;

			default:
				break;

			}
		}
	};

}
