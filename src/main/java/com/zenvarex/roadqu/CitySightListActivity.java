/*
 * Shows a paged list of sights for the city held in RoadQuContext and opens a sight's detail
 * screen when a row is tapped. getCitySightFromServer, or searchSight, which adds a name filter,
 * fetches the first page of PAGE_SIZE rows on a worker thread into mListSource. An idle scroll
 * that reaches the footer row makes onScrollStateChanged advance mStartpos and fetch the next page
 * into mTempListSource. The worker runnables touch no views: they post CMD_* codes to mHandler,
 * which updates the list, footer, progress layout and toasts on the main thread. mStartpos,
 * mLoadingMore and mTotalCount form the paging state that those handler cases keep in step.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.live.impl.CitySightDataAdapter;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.PostIinfoVO;
import com.zenvarex.roadqu.vo.SightVO;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class CitySightListActivity extends BaseActivity implements
		View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	/**
	 * Source of sight pages, built in init before the first request needs it.
	 */
	private IBlog mBlog;

	private static final String TAG = "ProvinceSightListActivity";

	private TextView cityName;

	public static final String KEY_CURRENT_USER = "CurrentUser";

	/**
	 * Rows asked for per request and also the step for mStartpos, so successive offsets are 0, 20,
	 * 40.
	 */
	private static final int PAGE_SIZE = 20;

	/**
	 * Row cap: paging stops and the footer is removed once the last visible index reaches it.
	 */
	private static final int maxTotalCount = 200;

	/**
	 * Total row count reported by the server, read from the first item of a first page. It is
	 * static, so every instance of this activity shares it, and each CMD_SHOW_LISTVIEW resets it.
	 */
	private static int mTotalCount = 0;

	private static final int ACTIVITY_REQUEST_CODE_NEARMAIN = 99;

	private static final int CMD_SHOW_LISTVIEW = 100;

	private static final int CMD_SHOW_MORE = 101;

	private static final int CMD_CLOSE_PROGRESS_BAR = 104;

	private static final int CMD_SHOW_PROGRESS_BAR = 103;

	private static final int CMD_REFRESH_OFF = 11;

	private static final int CMD_REFRESH_ON = 111;

	private static final int CMD_LOAD_MORE_ALBUMSLIST = 107;

	private static final int CMD_NET_FAIL = 55;

	private static final int CMD_NO_DATA = 110;

	private static final int CMD_TO_SIGN_IN = 44;

	private static final int CMD_LOAD_MORE_FAIL = 108;

	// 下拉刷新的按钮
	private ImageButton btnRefresh;

	private ImageButton btn_back;

	private EditText searchFrame;

	// 下拉刷新按钮布局
	private LinearLayout refreshLayout;

	// 进度布局
	private LinearLayout layoutProgress;

	// 进度条
	private ProgressBar progressBar;

	private Context mContext;

	private ListView mListView;

	/**
	 * Index of the last visible row, set in onScroll; it equals the data row count exactly when
	 * the footer row is the last one on screen.
	 */
	private int mLastItem = 0;

	/**
	 * Server offset of the latest page requested: reset to 0 by a first-page load, raised on
	 * scroll and lowered again by CMD_LOAD_MORE_FAIL.
	 */
	private int mStartpos = 0;

	// 正在加载下一页：加载结束（成功或失败）前不再开始新的加载
	private boolean mLoadingMore = false;

	private int firstvisibleItem;

	private LinearLayout loadingLayout;

	private LinearLayout loadmore_layout;

	/**
	 * Layout params used only to build the loading footer in init.
	 */
	private LinearLayout.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
	private LinearLayout.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(
			RelativeLayout.LayoutParams.FILL_PARENT,
			RelativeLayout.LayoutParams.FILL_PARENT);

	/**
	 * Picks the paging source in onScrollStateChanged: 1 pages through the name search, and any
	 * other value pages through the plain city list.
	 */
	private int type = 0;

	private CitySightDataAdapter mAdapter = null;

	/**
	 * Rows the adapter is given; a first-page load replaces it and CMD_SHOW_MORE grows it.
	 */
	private ArrayList<SightVO> mListSource = new ArrayList<SightVO>();

	/**
	 * Holds only the latest extra page until CMD_SHOW_MORE copies it into mListSource.
	 */
	private ArrayList<SightVO> mTempListSource = new ArrayList<SightVO>();

	/**
	 * Sent URL-encoded as the name parameter by both search requests.
	 */
	private String key;

	/**
	 * Created with the activity on the main thread, so each case below runs there and may touch
	 * views, while worker threads only send codes. Each case also removes queued copies of its own
	 * code, so a burst of the same message is applied once.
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
			case CMD_SHOW_LISTVIEW:
				// Example: a first page of 20 rows whose first item reports 35 gives 20 < 35 with
				// no footer yet, so the loading footer is added. A reported count of 20 adds none.
				// The footer goes on before setAdapter, which older ListView versions require.
				mTotalCount = 0;
				if (mListSource != null) {
					if (mListSource.size() != 0) {
						mTotalCount = mListSource.get(0).getCount();
					}
					mAdapter = new CitySightDataAdapter(CitySightListActivity.this, mListView);
					mAdapter.setDataSource(mListSource);
					Log.d(TAG, "mAdapter.getCount():" + mAdapter.getCount()
							+ "mTotalCount:" + mTotalCount);
					if ((mAdapter.getCount() < mTotalCount)
							&& mListView.getFooterViewsCount() < 1) {
						mListView.addFooterView(loadingLayout);
					}
				}
				mListView.setAdapter(mAdapter);

				removeMessages(CMD_SHOW_LISTVIEW);

				break;
			case CMD_CLOSE_PROGRESS_BAR:
				// 隐藏进度布局
				layoutProgress.setVisibility(View.GONE);

				removeMessages(CMD_CLOSE_PROGRESS_BAR);

				break;
			case CMD_SHOW_PROGRESS_BAR:
				// 显示进度布局
				layoutProgress.setVisibility(View.VISIBLE);

				removeMessages(CMD_SHOW_PROGRESS_BAR);
				break;
			case CMD_SHOW_MORE:
				// Appends the page to mListSource, the list handed to the adapter through
				// setDataSource, then asks the adapter to redraw. An empty page appends nothing
				// but still ends the load.
				if (mTempListSource != null && mAdapter != null) {
					mListSource.addAll(mTempListSource);
					mAdapter.notifyDataSetChanged();
					loadmore_layout.setVisibility(View.GONE);
				}
				// Cleared whether or not rows were added, so the next idle scroll may start
				// another load.
				mLoadingMore = false;
				removeMessages(CMD_SHOW_MORE);
				break;
			case CMD_LOAD_MORE_FAIL:
				// The page was not loaded: the offset steps back, so the next scroll asks for it again.
				mStartpos -= PAGE_SIZE;
				mLoadingMore = false;
				removeMessages(CMD_LOAD_MORE_FAIL);
				break;
			case CMD_NET_FAIL:

				// Hides the progress layout and the refresh row through their own cases, then
				// tells the user the network failed.
				mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
				mHandler.sendEmptyMessage(CMD_REFRESH_OFF);
				showLongToast(getString(R.string.menuNetFail));
				removeMessages(CMD_NET_FAIL);
				break;
			case CMD_LOAD_MORE_ALBUMSLIST:
				loadmore_layout.setVisibility(View.VISIBLE);
				removeMessages(CMD_LOAD_MORE_ALBUMSLIST);
				break;
			case CMD_NO_DATA:
				// mListSource is empty when this code arrives, so clearOldData shows an empty list
				// without the footer.
				clearOldData();
				Tools.showLongToast(mContext, getString(R.string.near_no_data));
				removeMessages(CMD_NO_DATA);
				break;
			case CMD_TO_SIGN_IN:
				// Opens the sign-in screen and finishes this one, so it is not left behind on the
				// back stack.
				CitySightListActivity.this.startActivity(new Intent(
						CitySightListActivity.this, SignActivity.class));
				startAnim();
				removeMessages(CMD_TO_SIGN_IN);
				finish();
				break;
			default:
				break;
			}
		}
	};

	// 点击用户条目时打开该用户的资料页
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The clicked view must be a LinearLayout holding a uIdText TextView. Its text becomes
			// the profile user id in RoadQuContext, with an empty nickname and "detail" as the
			// origin.
			TextView text = (TextView) ((LinearLayout) v).findViewById(R.id.uIdText);
			Intent it = new Intent();
			RoadQuContext.userPofileUid = text.getText().toString();
			RoadQuContext.userPofileNickName = "";
			RoadQuContext.userPofileFrom = "detail";
			it.setClass(CitySightListActivity.this, UserPofileActivity.class);
			startActivity(it);
			startAnim();
		}
	};

	/**
	 * Drops the footer and binds a fresh adapter to the current mListSource; the no-data case uses
	 * it to clear the screen.
	 */
	private void clearOldData() {
		if (mListView.getFooterViewsCount() > 0) {
			mListView.removeFooterView(loadingLayout);
		}
		mAdapter = new CitySightDataAdapter(this, mListView);
		mAdapter.setDataSource(mListSource);
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The custom-header base call sets the city_sight layout, which must exist before init looks
	 * up its views.
	 */
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreateWithCustomHeader(savedInstanceState,
				R.layout.city_sight);

		mContext = this;

		init();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs each time the screen comes to the front, refreshing the notice area and marking the
		// near tab.
		showNotify("CitySightListActivity");

		setTailButtonClickStyle(R.id.main_tab_near);
	}

	/**
	 * Binds views, builds the footer row and then starts the first load. The load comes last
	 * because its handler messages touch the views bound here.
	 */
	private void init() {
		refreshLayout = (LinearLayout) findViewById(R.id.refresh_layout);

		// Footer row: a spinner and a loading label side by side, centered and wrapped in
		// loadingLayout. Only CMD_SHOW_LISTVIEW attaches it to the list.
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

		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		// 下拉更新数据
		btnRefresh = (ImageButton) findViewById(R.id.btn_refresh);
		btnRefresh.setOnClickListener(this);

		searchFrame = (EditText) findViewById(R.id.searchFrame);
		searchFrame.requestFocus();
		// Tapping the field opens the search screen instead of searching in place.
		searchFrame.setOnClickListener(this);

		cityName = (TextView) findViewById(R.id.cityName);
		cityName.setText(RoadQuContext.cityName);

		loadmore_layout = (LinearLayout) findViewById(R.id.loadmore_layout);

		mListView = (ListView) findViewById(R.id.listView);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);

		mBlog = RoadQuManager.buildBlogImpl();

		setTailButtonClickStyle(R.id.main_tab_near);

		getCitySightFromServer();
	}

	@Override
	protected void initFooter() {
		super.initFooter();

		displayUnread();

		// The tab buttons exist only when the base class built a footer; each one is routed to
		// onClick.
		if (layoutFooter != null) {

			btn_home_near.setOnClickListener(this);
			btn_home_camera.setOnClickListener(this);
			btn_home_me.setOnClickListener(this);
			btn_home_more.setOnClickListener(this);
			btn_home_mention.setOnClickListener(this);
		}
	}

	/**
	 * List positions map straight onto mListSource indexes. The footer row sits at position
	 * size(), so the bound check ignores taps on it. The chosen id reaches the detail screen
	 * through RoadQuContext, not the intent.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mListSource != null) {

			if (position < mListSource.size()) {

				if (position < mListSource.size()) {
					RoadQuContext.sightId = mListSource.get(position).getId();

					Intent it = new Intent(CitySightListActivity.this,
							SightDetailActivity.class);
					startActivity(it);
					startAnim();
				}
			}
		}
	}

	public void onClick(View v) {
		Intent it = new Intent();
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.searchFrame:
			it.setClass(CitySightListActivity.this, DiscoverSearchActivity.class);
			this.startActivity(it);
			startAnim();
			break;
		case R.id.main_tab_me:
			it.setClass(mContext, MainBlogActivity.class);
			startActivity(it);
			startAnim();
			break;
		// Only this tab closes the list on leaving; the other tabs keep it on the back stack.
		case R.id.main_tab_near:
			it.setClass(mContext, DiscoverActivity.class);
			startActivity(it);
			startAnim();
			finish();
			break;

		case R.id.main_tab_camera:

			it.setClass(mContext, PostWeiboActivity.class);
			// Resets the shared post draft and marks it as an image post before opening the
			// composer.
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

		case R.id.nowAddressHint:

			it.setClass(mContext, NearActivity.class);
			startActivityForResult(it, ACTIVITY_REQUEST_CODE_NEARMAIN);
			startAnim();
			break;
		}
	}

	/**
	 * Starts a name search in the current city from offset 0. It needs a network connection and an
	 * address from getAddressVO; with no token it requests nothing and sends no message.
	 */
	private void searchSight() {
		if (!Tools.isNetworkAvailable(this) || getAddressVO() == null) {
			mHandler.sendEmptyMessage(CMD_NET_FAIL);
			return;
		}
		mStartpos = 0;
		final HashMap<String, String> params = new HashMap<String, String>();
		if (getToken() == null) {
			return;
		}
		params.put("token", getToken());
		params.put("startpos", String.valueOf(mStartpos));
		params.put("eachpage", String.valueOf(PAGE_SIZE));
		params.put("name", URLEncoder.encode(key));
		params.put("cityid", String.valueOf(RoadQuContext.cityId));

		Runnable r = new Runnable() {
			public void run() {
				try {
					Log.d(TAG,
							"searchSight>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
					mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
					// The field is replaced on this worker thread and read by CMD_SHOW_LISTVIEW on
					// the main thread. A null result sends neither list code, so only the progress
					// close below follows.
					mListSource = mBlog.getCitySightList(
							mHandler,
							"https://www.sightguide.example/api/mobile/location/searchscenic",
							params);
					if (mListSource != null) {
						if (mListSource.size() > 0) {
							mHandler.sendEmptyMessage(CMD_SHOW_LISTVIEW);
						} else {
							mHandler.sendEmptyMessage(CMD_NO_DATA);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(CMD_NET_FAIL);
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(CMD_NET_FAIL);
				}
				// Reached after success and after either caught exception, so in those cases the
				// progress layout closes.
				mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
			}
		};

		new Thread(r).start();
	}

	/**
	 * Fetches the search page at the mStartpos that onScrollStateChanged already advanced. Each
	 * network or parse failure also sends CMD_LOAD_MORE_FAIL, which steps that offset back and
	 * clears mLoadingMore.
	 */
	private void loadMoreSearchSightList() {
		if (!Tools.isNetworkAvailable(this) || getAddressVO() == null) {
			mHandler.sendEmptyMessage(CMD_NET_FAIL);
			mHandler.sendEmptyMessage(CMD_LOAD_MORE_FAIL);
			return;
		}

		final HashMap<String, String> params = new HashMap<String, String>();
		if (getToken() == null) {
			return;
		}
		params.put("token", getToken());
		params.put("startpos", String.valueOf(mStartpos));
		params.put("eachpage", String.valueOf(PAGE_SIZE));
		params.put("name", URLEncoder.encode(key));
		params.put("cityid", String.valueOf(RoadQuContext.cityId));

		Runnable r = new Runnable() {
			public void run() {
				Log.d(TAG,
						"loadMoreSearchSightList>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				// Empties the previous page, whose rows CMD_SHOW_MORE has already copied into
				// mListSource, before the new result replaces it.
				if (mTempListSource != null) {
					mTempListSource.clear();
				}
				try {
					mTempListSource = mBlog.getCitySightList(
							mHandler,
							"https://www.sightguide.example/api/mobile/location/searchscenic",
							params);
					// An empty page appends nothing; a null page (the failure is already told)
					// steps the offset back. The footer stays until onScroll removes it.
					if (mTempListSource != null) {
						mHandler.sendEmptyMessage(CMD_SHOW_MORE);
					} else {
						mHandler.sendEmptyMessage(CMD_LOAD_MORE_FAIL);
					}
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(CMD_NET_FAIL);
					mHandler.sendEmptyMessage(CMD_LOAD_MORE_FAIL);
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(CMD_NET_FAIL);
					mHandler.sendEmptyMessage(CMD_LOAD_MORE_FAIL);
				}

			}
		};
		new Thread(r).start();
	}

	/**
	 * First-page load for the city: it resets mStartpos to 0 and requests PAGE_SIZE rows with no
	 * name filter, from the same endpoint the search uses.
	 */
	private void getCitySightFromServer() {
		if (!Tools.isNetworkAvailable(this)) {
			mHandler.sendEmptyMessage(CMD_NET_FAIL);
			return;
		}
		mStartpos = 0;
		final HashMap<String, String> params = new HashMap<String, String>();
		if (getToken() == null) {
			return;
		}
		params.put("token", getToken());
		params.put("cityid", String.valueOf(RoadQuContext.cityId));
		params.put("startpos", String.valueOf(mStartpos));
		params.put("eachpage", String.valueOf(PAGE_SIZE));

		Runnable r = new Runnable() {
			public void run() {
				try {
					mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
					mListSource = mBlog.getCitySightList(
							mHandler,
							"https://www.sightguide.example/api/mobile/location/searchscenic",
							params);
					if (mListSource != null) {
						if (mListSource.size() > 0) {
							mHandler.sendEmptyMessage(CMD_SHOW_LISTVIEW);
						} else {
							mHandler.sendEmptyMessage(CMD_NO_DATA);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(CMD_NET_FAIL);
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(CMD_NET_FAIL);
				}
				mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
			}
		};

		new Thread(r).start();

	}

	/**
	 * Works like loadMoreSearchSightList, but sends no name parameter and skips the address check.
	 * It relies on onScrollStateChanged having already advanced mStartpos and set mLoadingMore.
	 */
	private void loadMoreCitySightList()
    {
        if(!Tools.isNetworkAvailable(this))
        {
        	mHandler.sendEmptyMessage(CMD_NET_FAIL);
        	mHandler.sendEmptyMessage(CMD_LOAD_MORE_FAIL);
            return;
        }
        
        Log.d(TAG, "loadMoreAlbumsData>>>>>>>>>>>>>>>");
        final HashMap<String,String> params = new HashMap();
        if(getToken() == null){
            return;
        }
        params.put("token",getToken());
        params.put("cityid",String.valueOf(RoadQuContext.cityId));
        params.put("startpos",String.valueOf(mStartpos));
        params.put("eachpage",String.valueOf(PAGE_SIZE));

        Runnable r = new Runnable()
        {
            public void run()
            {
                // Clears the last page, already merged into mListSource, before the new result
                // replaces the field.
                if(mTempListSource != null)
                {
                    mTempListSource.clear();
                }
                try
                {
                    mTempListSource = mBlog.getCitySightList(mHandler, "https://www.sightguide.example/api/mobile/location/searchscenic", params);
                    if(mTempListSource != null)
                    {
                    	mHandler.sendEmptyMessage(CMD_SHOW_MORE);
                    }
                    else
                    {
                    	mHandler.sendEmptyMessage(CMD_LOAD_MORE_FAIL);
                    }
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(CMD_NET_FAIL);
                    mHandler.sendEmptyMessage(CMD_LOAD_MORE_FAIL);
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(CMD_NET_FAIL);
                    mHandler.sendEmptyMessage(CMD_LOAD_MORE_FAIL);
                }
            }
        };
        new Thread(r).start();
    }

	/**
	 * After 100 ms, on a Timer thread, hides the soft keyboard for the window of whatever view has
	 * focus at that moment.
	 */
	private void hideInput() {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 100);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Nothing pages until a first load has built mAdapter. Example: with 20 rows plus the
		// footer, first visible row 14 and 7 rows on screen, mLastItem is 20 and equals
		// getCount(), so the page at offset 20 is requested.
		if (scrollState == SCROLL_STATE_IDLE && mAdapter != null) {
			// Loads the next page only when the footer row is the last visible row, fewer than
			// maxTotalCount rows are shown and no page is loading. Rows past 200 are never requested.
			if (mLastItem == mAdapter.getCount()
					&& mLastItem <= maxTotalCount && !mLoadingMore) {
				// Set before the request starts, so idle events during the load do nothing;
				// CMD_SHOW_MORE or CMD_LOAD_MORE_FAIL clears it.
				mLoadingMore = true;
				if (type == 1) {
					// The offset steps by PAGE_SIZE, so pages 0, 20, 40 follow each other on
					// the server side.
					mStartpos += PAGE_SIZE;
					Log.d(TAG, "loadMoreSearchSightList>>>>>>>>>>>>>>>>");
					loadMoreSearchSightList();
				} else {
					mStartpos += PAGE_SIZE;
					Log.d(TAG, "loadMoreCityList>>>>>>>>>>>>>>>>");
					loadMoreCitySightList();
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstvisibleItem = firstVisibleItem;
		// Example: first visible row 14 with 7 rows on screen gives 14 + 7 - 1 = 20, the footer's
		// index when 20 rows are loaded.
		mLastItem = firstVisibleItem + visibleItemCount - 1;
		// Drops the footer once every reported row is on screen or the cap is reached. With
		// mTotalCount 35, first visible 20 and 15 visible, 35 >= 35 removes it. With mTotalCount
		// still 0 the test holds on every scroll.
		if (((firstVisibleItem + visibleItemCount) >= mTotalCount)
				|| (mLastItem >= maxTotalCount)) {
			mListView.removeFooterView(loadingLayout);
		}
	}

}
