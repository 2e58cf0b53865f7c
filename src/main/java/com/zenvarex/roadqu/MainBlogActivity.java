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
import com.zenvarex.roadqu.live.impl.WeiboDataAdapter;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.BlogVO;
import com.zenvarex.roadqu.vo.PostIinfoVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * 首页：我和我收听的人的微博
 */
public class MainBlogActivity extends BaseActivity implements OnClickListener, OnScrollListener, OnItemClickListener {

	private final static String TAG = "MainBlogActivity";

	private static final int PAGE_SIZE = 10;
	private int mTotalCount = 0;
	private int mLastItem = 0;
	private int mStartpos = 0;
	private int firstvisibleItem; // 列表当前第一个可见项
	private boolean autoRefresh = false;
	private int isRefresh = 0; // 0:先读缓存,1:刷新并写缓存
	private Context mContext;

	private LinearLayout loadingLayout; // footer触发更多数据的 布局
	private LinearLayout refreshLayout;
	private LinearLayout layoutProgress;
	private ListView mListView;
	private ImageButton btnRefresh;

	private ArrayList<BlogVO> mWeiboListSource = new ArrayList<BlogVO>();
	private ArrayList<BlogVO> mMoreWeiboList = new ArrayList<BlogVO>();
	private WeiboDataAdapter mAdapter = null;
	private IBlog mBlog;

	private static final int CMD_SHOW_LISTVIEW = 100;
	private static final int CMD_SHOW_MORE = 101;
	private static final int CMD_SHOW_PROGRESS_BAR = 103;
	private static final int CMD_CLOSE_PROGRESS_BAR = 104;
	private static final int CMD_NET_FAIL = 55;
	private static final int CMD_NO_DATE = 106;
	private static final int CMD_REFRESH_ON = 107;
	private static final int CMD_REFRESH_OFF = 108;

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CMD_NET_FAIL:
				showLongToast(getString(R.string.menuNetFail));
				layoutProgress.setVisibility(View.GONE);
				refreshOff();
				break;
			case CMD_SHOW_LISTVIEW:
				mTotalCount = mWeiboListSource.size() != 0 ? mWeiboListSource.get(0).getCount() : 0;
				firstvisibleItem = 0;
				mAdapter = new WeiboDataAdapter(mContext, mListView);
				mAdapter.setDataSource(mWeiboListSource);
				mAdapter.setListener(listener);
				if (mAdapter.getCount() < mTotalCount && mListView.getFooterViewsCount() < 1) {
					mListView.addFooterView(loadingLayout);
				}
				mListView.setAdapter(mAdapter);
				break;
			case CMD_SHOW_MORE:
				mWeiboListSource.addAll(mMoreWeiboList);
				mAdapter.notifyDataSetChanged();
				mListView.setOnScrollListener(MainBlogActivity.this);
				break;
			case CMD_SHOW_PROGRESS_BAR:
				layoutProgress.setVisibility(View.VISIBLE);
				break;
			case CMD_CLOSE_PROGRESS_BAR:
				layoutProgress.setVisibility(View.GONE);
				break;
			case CMD_NO_DATE:
				if (mListView.getFooterViewsCount() > 0) {
					mListView.removeFooterView(loadingLayout);
				}
				mAdapter = new WeiboDataAdapter(mContext, mListView);
				mAdapter.setDataSource(mWeiboListSource);
				mListView.setAdapter(mAdapter);
				showLongToast(getString(R.string.near_no_data));
				break;
			case CMD_REFRESH_ON:
				btnRefresh.setBackgroundResource(R.drawable.btn_refresh_focus);
				refreshLayout.setVisibility(View.VISIBLE);
				break;
			case CMD_REFRESH_OFF:
				refreshOff();
				break;
			}
		}
	};

	private void refreshOff() {
		btnRefresh.setBackgroundResource(R.drawable.btn_refresh);
		refreshLayout.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreateWithCustomHeader(savedInstanceState, R.layout.weibo_main_list);
		init();
	}

	@Override
	protected void initFooter() {
		super.initFooter();
		displayUnread();
		if (layoutFooter != null) {
			btn_home_near.setOnClickListener(this);
			btn_home_camera.setOnClickListener(this);
			btn_home_me.setOnClickListener(this);
			btn_home_more.setOnClickListener(this);
			btn_home_mention.setOnClickListener(this);
		}
	}

	private void init() {
		mContext = this;
		refreshLayout = (LinearLayout) findViewById(R.id.refresh_layout);
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
		btnRefresh = (ImageButton) findViewById(R.id.btn_refresh);
		btnRefresh.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.weiboListView);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);

		LinearLayout lay = new LinearLayout(this);
		lay.addView(new ProgressBar(this));
		TextView textView = new TextView(this);
		textView.setText(getString(R.string.menuLoadingData));
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextColor(Color.BLACK);
		lay.addView(textView);
		loadingLayout = new LinearLayout(this);
		loadingLayout.addView(lay);
		loadingLayout.setGravity(Gravity.CENTER);

		mBlog = RoadQuManager.buildBlogImpl();
		if (RoadQuContext.mainClearCache) {
			// 切换过账号或刚发过博文，不读缓存
			RoadQuContext.mainClearCache = false;
			isRefresh = 1;
		}
		getWeiboList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showNotify(TAG);
		setTailButtonClickStyle(R.id.main_tab_me);
	}

	private void getWeiboList() {
		if (!Tools.isNetworkAvailable(this)) {
			mHandler.sendEmptyMessage(CMD_NET_FAIL);
			return;
		}
		if (getToken() == null) {
			return;
		}
		mHandler.sendEmptyMessage(isRefresh != 1 ? CMD_SHOW_PROGRESS_BAR : CMD_REFRESH_ON);
		mStartpos = 0;
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", getToken());
		params.put("startpos", String.valueOf(mStartpos));
		params.put("eachpage", String.valueOf(PAGE_SIZE));
		final int flag = isRefresh;
		new Thread() {
			@Override
			public void run() {
				try {
					ArrayList<BlogVO> list = mBlog.getWeiBoList(mHandler,
							"https://www.travelhub.example/api/mobile/blog/bloglist", params, flag, "mainBlog");
					mHandler.sendEmptyMessage(CMD_REFRESH_OFF);
					if (list != null) {
						mWeiboListSource = list;
						mHandler.sendEmptyMessage(list.size() > 0 ? CMD_SHOW_LISTVIEW : CMD_NO_DATE);
					}
				} catch (IOException e) {
					mHandler.sendEmptyMessage(CMD_NET_FAIL);
					Tools.printLog(Log.ERROR, TAG, "getWeiboList", e);
				} catch (JSONException e) {
					mHandler.sendEmptyMessage(CMD_NET_FAIL);
					Tools.printLog(Log.ERROR, TAG, "getWeiboList", e);
				}
				mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
			}
		}.start();
		isRefresh = 0;
	}

	private void loadMoreWeiboList() {
		if (!Tools.isNetworkAvailable(this) || getToken() == null) {
			return;
		}
		mListView.setOnScrollListener(null);
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", getToken());
		params.put("startpos", String.valueOf(mStartpos));
		params.put("eachpage", String.valueOf(PAGE_SIZE));
		new Thread() {
			@Override
			public void run() {
				try {
					ArrayList<BlogVO> list = mBlog.getWeiBoList(mHandler,
							"https://www.travelhub.example/api/mobile/blog/bloglist", params, 2, "mainBlog");
					if (list != null && list.size() > 0) {
						mMoreWeiboList = list;
						mHandler.sendEmptyMessage(CMD_SHOW_MORE);
					}
				} catch (IOException e) {
					Tools.printLog(Log.ERROR, TAG, "loadMoreWeiboList", e);
				} catch (JSONException e) {
					Tools.printLog(Log.ERROR, TAG, "loadMoreWeiboList", e);
				}
			}
		}.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position < mWeiboListSource.size()) {
			BlogVO.setDetailblog(mWeiboListSource.get(position));
			startActivity(new Intent(this, WeiboDetailListActivity.class));
			startAnim();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstItem, int visibleItemCount, int totalItemCount) {
		if (firstvisibleItem != firstItem) {
			autoRefresh = true;
		}
		firstvisibleItem = firstItem;
		mLastItem = firstItem + visibleItemCount - 1;
		if (firstItem + visibleItemCount >= mTotalCount) {
			mListView.removeFooterView(loadingLayout);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		if (state != OnScrollListener.SCROLL_STATE_IDLE || mAdapter == null) {
			return;
		}
		if (mLastItem == mAdapter.getCount()) {
			mStartpos = mStartpos + PAGE_SIZE;
			loadMoreWeiboList();
		} else if (firstvisibleItem == 0 && autoRefresh) {
			autoRefresh = false;
			isRefresh = 1;
			getWeiboList();
		}
	}

	@Override
	public void onClick(View v) {
		setTailButtonClickStyle(v.getId());
		Intent it = new Intent();
		switch (v.getId()) {
		case R.id.btn_refresh:
			isRefresh = 1;
			getWeiboList();
			break;
		case R.id.main_tab_me:
			break;
		case R.id.main_tab_near:
			it.setClass(mContext, DiscoverActivity.class);
			startActivity(it);
			startAnim();
			break;
		case R.id.main_tab_camera:
			it.setClass(mContext, PostWeiboActivity.class);
			PostIinfoVO.clearAll();
			PostIinfoVO.setFrom("image");
			startActivity(it);
			startAnim();
			break;
		case R.id.main_tab_mention:
			it.setClass(mContext, MentionBlogActivity.class);
			startActivity(it);
			startAnim();
			break;
		case R.id.main_tab_more:
			it.setClass(mContext, MoreMenuActivity.class);
			startActivity(it);
			startAnim();
			break;
		default:
			break;
		}
	}

	/**
	 * 头像：打开用户资料
	 */
	OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			TextView text = (TextView) v.findViewById(R.id.uIdText);
			RoadQuContext.userPofileUid = text.getText().toString();
			RoadQuContext.userPofileNickName = "";
			RoadQuContext.userPofileFrom = "detail";
			startActivity(new Intent(MainBlogActivity.this, UserPofileActivity.class));
			startAnim();
		}
	};
}
