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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.live.impl.ThemeSightAdapter;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.PostIinfoVO;
import com.zenvarex.roadqu.vo.SightVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * 功能描述：主题导游：一个主题(RoadQuContext.themeId / themeName)下的景点列表
 */
public class ThemeSightListActivity extends BaseActivity implements
		View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private static final String TAG = "ThemeSightListActivity";

	private static final String URL_THEME_SIGHT = "https://www.sightguide.example/api/mobile/location/searchscenic";

	private static final int PAGE_SIZE = 20;

	// 列表最多加载的条数
	private static final int maxTotalCount = 200;

	private static final int CMD_SHOW_LISTVIEW = 100;
	private static final int CMD_SHOW_MORE = 101;
	private static final int CMD_CLOSE_PROGRESS_BAR = 104;
	private static final int CMD_SHOW_PROGRESS_BAR = 103;
	private static final int CMD_REFRESH_OFF = 11;
	private static final int CMD_REFRESH_ON = 111;
	private static final int CMD_NET_FAIL = 55;
	private static final int CMD_NO_DATA = 110;
	private static final int CMD_TO_SIGN_IN = 44;

	private IBlog mBlog;
	private Context mContext;

	private TextView themeName;
	private ImageButton btnRefresh;
	private ImageButton btn_back;
	private LinearLayout refreshLayout;
	private LinearLayout layoutProgress;
	private LinearLayout loadmore_layout;
	// 底部“加载中”
	private LinearLayout loadingLayout;

	private ListView mListView;
	private ThemeSightAdapter mAdapter = null;
	private ArrayList<SightVO> mListSource = new ArrayList<SightVO>();
	private ArrayList<SightVO> mTempListSource = new ArrayList<SightVO>();

	private int mTotalCount = 0;
	private int mLastItem = 0;
	private int mStartpos = 0;
	// 1:刷新按钮触发，显示刷新提示；其他:显示进度条
	private int isRefresh = 0;

	private LinearLayout.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	private LinearLayout.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT);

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
			case CMD_SHOW_LISTVIEW:
				// 总数取第一条的count，还有未加载的数据时加底部“加载中”
				mTotalCount = 0;
				if (mListSource != null) {
					if (mListSource.size() != 0) {
						mTotalCount = mListSource.get(0).getCount();
					}
					mAdapter = new ThemeSightAdapter(ThemeSightListActivity.this, mListView);
					mAdapter.setDataSource(mListSource);
					if (mAdapter.getCount() < mTotalCount && mListView.getFooterViewsCount() < 1) {
						mListView.addFooterView(loadingLayout);
					}
				}
				mListView.setAdapter(mAdapter);
				removeMessages(CMD_SHOW_LISTVIEW);
				break;
			case CMD_CLOSE_PROGRESS_BAR:
				layoutProgress.setVisibility(View.GONE);
				removeMessages(CMD_CLOSE_PROGRESS_BAR);
				break;
			case CMD_SHOW_PROGRESS_BAR:
				layoutProgress.setVisibility(View.VISIBLE);
				removeMessages(CMD_SHOW_PROGRESS_BAR);
				break;
			case CMD_SHOW_MORE:
				if (mTempListSource != null && mAdapter != null) {
					mListSource.addAll(mTempListSource);
					mAdapter.notifyDataSetChanged();
					loadmore_layout.setVisibility(View.GONE);
				}
				removeMessages(CMD_SHOW_MORE);
				break;
			case CMD_NET_FAIL:
				mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
				mHandler.sendEmptyMessage(CMD_REFRESH_OFF);
				showLongToast(getString(R.string.menuNetFail));
				removeMessages(CMD_NET_FAIL);
				break;
			case CMD_NO_DATA:
				clearOldData();
				Tools.showLongToast(mContext, getString(R.string.near_no_data));
				removeMessages(CMD_NO_DATA);
				break;
			case CMD_TO_SIGN_IN:
				// 跳转到登录页
				startActivity(new Intent(ThemeSightListActivity.this, SignActivity.class));
				startAnim();
				removeMessages(CMD_TO_SIGN_IN);
				finish();
				break;
			default:
				break;
			}
		}
	};

	private void clearOldData() {
		if (mListView.getFooterViewsCount() > 0) {
			mListView.removeFooterView(loadingLayout);
		}
		mAdapter = new ThemeSightAdapter(this, mListView);
		mAdapter.setDataSource(mListSource);
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreateWithCustomHeader(savedInstanceState, R.layout.theme_sight);
		mContext = this;
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showNotify(TAG);
		setTailButtonClickStyle(R.id.main_tab_near);
	}

	private void init() {
		refreshLayout = (LinearLayout) findViewById(R.id.refresh_layout);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		ProgressBar progressBar = new ProgressBar(this);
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

		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		btnRefresh = (ImageButton) findViewById(R.id.btn_refresh);
		btnRefresh.setOnClickListener(this);

		// 标题显示主题名称
		themeName = (TextView) findViewById(R.id.themeName);
		themeName.setText(RoadQuContext.themeName);

		loadmore_layout = (LinearLayout) findViewById(R.id.loadmore_layout);

		mListView = (ListView) findViewById(R.id.listView);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);

		mBlog = RoadQuManager.buildBlogImpl();

		setTailButtonClickStyle(R.id.main_tab_near);

		getThemeSightFromServer();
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 底部“加载中”不响应
		if (mListSource != null && position < mListSource.size()) {
			// 主题景点列表只有lid
			RoadQuContext.sightId = mListSource.get(position).getLid();
			startActivity(new Intent(this, SightDetailActivity.class));
			startAnim();
		}
	}

	@Override
	public void onClick(View v) {
		Intent it = new Intent();
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_refresh:
			isRefresh = 1;
			getThemeSightFromServer();
			break;
		case R.id.main_tab_me:
			it.setClass(mContext, MainBlogActivity.class);
			startActivity(it);
			startAnim();
			break;
		case R.id.main_tab_near:
			it.setClass(mContext, DiscoverActivity.class);
			startActivity(it);
			startAnim();
			finish();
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
	 * 取第一页，isRefresh为1时显示刷新提示，否则显示进度条
	 */
	private void getThemeSightFromServer() {
		if (!Tools.isNetworkAvailable(this)) {
			mHandler.sendEmptyMessage(CMD_NET_FAIL);
			return;
		}
		mStartpos = 0;
		if (getToken() == null) {
			return;
		}
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", getToken());
		params.put("tagid", String.valueOf(RoadQuContext.themeId));
		params.put("startpos", String.valueOf(mStartpos));
		params.put("eachpage", String.valueOf(PAGE_SIZE));
		final int flag = isRefresh;
		isRefresh = 0;

		Runnable r = new Runnable() {
			public void run() {
				mHandler.sendEmptyMessage(flag == 1 ? CMD_REFRESH_ON : CMD_SHOW_PROGRESS_BAR);
				try {
					// 网络失败时返回null(并已发出55)，保留原列表
					ArrayList<SightVO> list = mBlog.getThemeSightList(mHandler, URL_THEME_SIGHT,
							params, flag, "themesightlist");
					if (list != null) {
						mListSource = list;
						if (list.size() > 0) {
							mHandler.sendEmptyMessage(CMD_SHOW_LISTVIEW);
						} else {
							mHandler.sendEmptyMessage(CMD_NO_DATA);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(flag == 1 ? CMD_REFRESH_OFF : CMD_CLOSE_PROGRESS_BAR);
			}
		};
		new Thread(r).start();
	}

	/**
	 * 加载mStartpos起的下一页，追加到列表
	 */
	private void loadMoreThemeSightList() {
		if (!Tools.isNetworkAvailable(this)) {
			mHandler.sendEmptyMessage(CMD_NET_FAIL);
			return;
		}
		if (getToken() == null) {
			return;
		}
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", getToken());
		params.put("tagid", String.valueOf(RoadQuContext.themeId));
		params.put("startpos", String.valueOf(mStartpos));
		params.put("eachpage", String.valueOf(PAGE_SIZE));

		Runnable r = new Runnable() {
			public void run() {
				try {
					mTempListSource = mBlog.getThemeSightList(mHandler, URL_THEME_SIGHT, params,
							2, "themesightlist");
					if (mTempListSource != null && mTempListSource.size() > 0) {
						mHandler.sendEmptyMessage(CMD_SHOW_MORE);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		new Thread(r).start();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 停止滚动且底部“加载中”可见时加载下一页
		if (scrollState == SCROLL_STATE_IDLE && mAdapter != null) {
			if (mLastItem == mAdapter.getCount() && mLastItem <= maxTotalCount) {
				mStartpos += PAGE_SIZE;
				loadMoreThemeSightList();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 底部“加载中”也算一行，可见时mLastItem等于getCount()
		mLastItem = firstVisibleItem + visibleItemCount - 1;
		if (firstVisibleItem + visibleItemCount >= mTotalCount
				|| mLastItem >= maxTotalCount) {
			mListView.removeFooterView(loadingLayout);
		}
	}
}
