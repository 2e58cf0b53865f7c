/*
 * Implements a search screen. The user types text, picks one of four result kinds (0 sights, 1
 * posts, 2 users, 3 themes), and mBlog fetches the results on worker threads. onSearchClick
 * fetches the first page. When the list is scrolled to its loading footer, loadMoreSearchList
 * fetches the next page at offset mStartpos, which grows by pageSize. Workers never touch views:
 * they post message codes to mHandler, which swaps lists and adapters on the main thread and drops
 * results of any search but the latest. Tapping a row puts the chosen item into RoadQuContext or
 * BlogVO and starts that item's detail screen.
 */
package com.zenvarex.roadqu;

import android.app.ProgressDialog;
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
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.live.impl.SightDataAdapter;
import com.zenvarex.roadqu.live.impl.ThemeAdapter;
import com.zenvarex.roadqu.live.impl.UserAdapter;
import com.zenvarex.roadqu.live.impl.WeiboDataAdapter;
import com.zenvarex.roadqu.utils.CString;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.BlogVO;
import com.zenvarex.roadqu.vo.PostIinfoVO;
import com.zenvarex.roadqu.vo.SightVO;
import com.zenvarex.roadqu.vo.ThemeVO;
import com.zenvarex.roadqu.vo.UserVO;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * The activity is its own listener in three roles: clicks on the tabs, search button and bottom
 * buttons; scrolls for paging; and taps on result rows.
 */
public class DiscoverSearchActivity extends BaseActivity implements OnClickListener, OnScrollListener, OnItemClickListener{

	private static final String TAG = "DiscoverSearchActivity";
	/**
	 * Message codes for mHandler. They are all distinct, including the two dialog codes 0 and 1
	 * that share the same switch.
	 */
	private static final int CMD_SHOW_PROGRESS_BAR = 2;
	private static final int CMD_CLOSE_PROGRESS_BAR = 3;
	private static final int CMD_SHOW_SEARCH_LISTVIEW = 4;
	
	private static final int CMD_SHOW_SEARCH_MORE = 6;
	private static final int CMD_LOAD_MORE_FAIL = 7;
	private static final int CMD_NET_FAIL = 55;
	private static final int CMD_NO_DATA = 5;
	private static final int KEY_SHOWPROGRESSDIALOG = 0;
	private static final int KEY_CLOSEPROGRESSDIALOG = 1;
	private Context mContext;
	private LinearLayout layoutProgress;
	private ProgressBar progressBar;
	private LinearLayout loadingLayout;
	/**
	 * WClayoutParams sizes the spinner and its row inside loadingLayout; FFlayoutParams lets the
	 * loading text fill the rest of that row.
	 */
	private LinearLayout.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	private LinearLayout.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

	/**
	 * Does the network searches for all four kinds; it is set in init and used from worker
	 * threads.
	 */
	private IBlog mBlog;
	
	private EditText findContent;
	private Button btnSearch;
	private ListView findListView;
	private LinearLayout textJingdianLayout;
	private LinearLayout textWeiboLayout;
	private LinearLayout textUserLayout;
	private LinearLayout textThemeLayout;
	private TextView textJingdian;
	private TextView textWeibo;
	private TextView textUser;
	private TextView textTheme;
	private ProgressDialog mDialog;
	
	/**
	 * For each kind, the first list holds the rows shown by that kind's adapter and onItemClick.
	 * The mTemp list holds the last extra page a loadMoreSearchList worker fetched, which
	 * CMD_SHOW_SEARCH_MORE appends on the main thread.
	 */
	private ArrayList<SightVO> mSightListSource = new ArrayList<SightVO>();
	private ArrayList<SightVO> mTempSightListSource = new ArrayList<SightVO>();
	
	private ArrayList<BlogVO> mWeiboListSource = new ArrayList<BlogVO>();
	private ArrayList<BlogVO> mTempWeiboListSource = new ArrayList<BlogVO>();
	
	private ArrayList<UserVO> mUserListSource = new ArrayList<UserVO>();
	private ArrayList<UserVO> mTempUserListSource = new ArrayList<UserVO>();
	
	private ArrayList<ThemeVO> mThemeListSource = new ArrayList<ThemeVO>();
	private ArrayList<ThemeVO> mTempThemeListSource = new ArrayList<ThemeVO>();
	
	/**
	 * Each adapter stays null until a first page of its kind is shown; onScrollStateChanged checks
	 * for null before asking for more.
	 */
	private SightDataAdapter sightAdapter = null;
	private WeiboDataAdapter weiboAdapter = null;
	private UserAdapter userAdapter = null;
	private ThemeAdapter themeAdapter = null;
	
	/**
	 * Offset of the next page request. onSearchClick sets it to 0, each page request advances it
	 * by pageSize, and a failed request steps it back. For example: first page 0, scroll to the
	 * end gives 20, a failure returns it to 0.
	 */
	private int mStartpos = 0;
	/**
	 * Rows per page, sent as the eachpage parameter.
	 */
	private int pageSize = 20;
	/**
	 * Kind of the selected tab, read by onSearchClick as the kind of the next search.
	 */
	private int radioIndex = 0;
	/**
	 * Kind currently shown, 0 to 3; it picks the adapter, the list and the detail screen in every
	 * kind-dependent branch.
	 */
	private int findType = 0;
	/**
	 * Last visible list position, set by onScroll and compared with the adapter count to detect
	 * the end of the list.
	 */
	private int mLastItem = 0;
	/**
	 * Total number of results the server reports for the search, taken from getCount of the first
	 * row of the first page; 0 when nothing is shown.
	 */
	private int mTotalCount;
	/**
	 * Text of the latest search; both onSearchClick and loadMoreSearchList URL-encode it into the
	 * name parameter.
	 */
	private String searchContent;
	/**
	 * Numbers the searches. A worker's result carries its search's number in arg1 and is kept and
	 * shown only while that search is the latest, so a slower earlier search cannot overwrite it.
	 * A first page also carries its kind in arg2, which findType takes only then, so the rows shown
	 * and onItemClick keep to one kind while a search of another kind runs.
	 */
	private int mSearchId = 0;
	/**
	 * Built during activity construction, so it runs on the main thread. Worker threads send only
	 * messages here (a first page travels in msg.obj), and every view change happens in this
	 * handler. Each case removes queued copies of its own code, so a burst of the same message is
	 * handled once; a result of an earlier search is dropped before that.
	 */
	private final Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
			// Shows the network error toast and hides the progress bar through its own message, so
			// a failed first page does not leave the bar visible.
			case CMD_NET_FAIL:// 网络连接出错
				showLongToast(getString(R.string.menuNetFail));
				mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
				removeMessages(CMD_NET_FAIL);
				break;
			case CMD_SHOW_PROGRESS_BAR:
				layoutProgress.setVisibility(View.VISIBLE);
				removeMessages(CMD_SHOW_PROGRESS_BAR);
				break;
			case CMD_CLOSE_PROGRESS_BAR:
				layoutProgress.setVisibility(View.GONE);
				removeMessages(CMD_CLOSE_PROGRESS_BAR);
				break;
			case CMD_SHOW_SEARCH_LISTVIEW:
				if(msg.arg1 != mSearchId){
					break;
				}
				findType = msg.arg2;
				keepResult(msg.obj);
				// The total comes from the first row. The footer is added only when fewer rows
				// arrived than the total and no footer is attached yet, so it is never added
				// twice. For example, 20 rows with a count of 45 get a footer; 12 rows with a
				// count of 12 do not. The footer is added before setAdapter, which older ListView
				// versions require.
				if(findType == 0){
					if(mSightListSource != null && findListView != null){
						mTotalCount = 0;
						if(mSightListSource.size() != 0){
							mTotalCount = mSightListSource.get(0).getCount();
							sightAdapter = new SightDataAdapter(DiscoverSearchActivity.this, findListView);
							sightAdapter.setDataSource(mSightListSource);
							if(sightAdapter.getCount() < mTotalCount && findListView.getFooterViewsCount() < 1){
								findListView.addFooterView(loadingLayout);
							}
							findListView.setAdapter(sightAdapter);
						}
					}
				}

				if(findType == 1){
					if(mWeiboListSource != null && findListView != null){
						mTotalCount = 0;
						if(mWeiboListSource.size() != 0){
							mTotalCount = mWeiboListSource.get(0).getCount();
							// The post adapter also gets listener, so tapping the author area of a
							// post opens that user's profile.
							weiboAdapter = new WeiboDataAdapter(DiscoverSearchActivity.this, findListView);
							weiboAdapter.setListener(listener);
							weiboAdapter.setDataSource(mWeiboListSource);
							if(weiboAdapter.getCount() < mTotalCount && findListView.getFooterViewsCount() < 1){
								findListView.addFooterView(loadingLayout);
							}
							findListView.setAdapter(weiboAdapter);
						}
					}
				}
				if(findType == 2){
					if(mUserListSource != null && findListView != null){
						mTotalCount = 0;
						if(mUserListSource.size() != 0){
							mTotalCount = mUserListSource.get(0).getCount();
							userAdapter = new UserAdapter(DiscoverSearchActivity.this, findListView);
							userAdapter.setDataSource(mUserListSource);
							if(userAdapter.getCount() < mTotalCount && findListView.getFooterViewsCount() < 1){
								findListView.addFooterView(loadingLayout);
							}
							findListView.setAdapter(userAdapter);
						}
					}
				}
				if(findType == 3){
					if(mThemeListSource != null && findListView != null){
						mTotalCount = 0;
						if(mThemeListSource.size() != 0){
							mTotalCount = mThemeListSource.get(0).getCount();
							themeAdapter = new ThemeAdapter(DiscoverSearchActivity.this, findListView);
							themeAdapter.setDataSource(mThemeListSource);
							if(themeAdapter.getCount() < mTotalCount && findListView.getFooterViewsCount() < 1){
								findListView.addFooterView(loadingLayout);
							}
							findListView.setAdapter(themeAdapter);
						}
					}
				}
				removeMessages(CMD_SHOW_SEARCH_LISTVIEW);
				break;
			// Keeps the empty list as the shown one, so clearOldData rebuilds the adapter over no
			// rows and the previous results vanish before the toast.
			case CMD_NO_DATA:
				if(msg.arg1 != mSearchId){
					break;
				}
				findType = msg.arg2;
				keepResult(msg.obj);
				clearOldData();
				Tools.showLongToast(mContext, getString(R.string.near_no_data));
				removeMessages(CMD_NO_DATA);
				break;
			case CMD_SHOW_SEARCH_MORE:
				// Restores the scroll listener that loadMoreSearchList removed. A page of an earlier
				// search is not added to the latest one's list.
				bindEvent();
				if(msg.arg1 != mSearchId){
					break;
				}
				// The page's kind matches findType, because the scroll handler called
				// loadMoreSearchList with findType. The fetched page is added to the end of the
				// shown list and the adapter is told to redraw.
				if(findType == 0){
					if(mTempSightListSource != null){
						mSightListSource.addAll(mTempSightListSource);
					}
					sightAdapter.notifyDataSetChanged();
				}
				if(findType == 1){
					if(mTempWeiboListSource != null){
						mWeiboListSource.addAll(mTempWeiboListSource);
					}
					weiboAdapter.notifyDataSetChanged();
				}
				if(findType == 2){
					if(mTempUserListSource != null){
						mUserListSource.addAll(mTempUserListSource);
					}
					userAdapter.notifyDataSetChanged();
				}
				if(findType == 3){
					if(mTempThemeListSource != null){
						mThemeListSource.addAll(mTempThemeListSource);
					}
					themeAdapter.notifyDataSetChanged();
				}
				removeMessages(CMD_SHOW_SEARCH_MORE);
				break;
			case CMD_LOAD_MORE_FAIL:
				// The page was not loaded: the scroll listener comes back and, for the latest search,
				// the offset steps back so that the next scroll asks for the same page again.
				bindEvent();
				if(msg.arg1 == mSearchId){
					mStartpos -= pageSize;
				}
				removeMessages(CMD_LOAD_MORE_FAIL);
				break;
			case KEY_SHOWPROGRESSDIALOG:
				showProgressDialog();
				removeMessages(KEY_SHOWPROGRESSDIALOG);
				break;
			case KEY_CLOSEPROGRESSDIALOG:
				closeProgressDialog();
				removeMessages(KEY_CLOSEPROGRESSDIALOG);
				break;
			}
		}
	};
	
	/**
	 * Builds a new spinner dialog on every call; closeProgressDialog cancels it and clears the
	 * field.
	 */
	private void showProgressDialog(){
		mDialog = new ProgressDialog(DiscoverSearchActivity.this);
		mDialog.setMessage(getString(R.string.loadMoreDataHint));
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.show();
	}
	/**
	 * Keeps a search's first page as the list of the kind being shown. Only the main thread
	 * replaces these lists, so the adapter and onItemClick always read the same one.
	 */
	@SuppressWarnings("unchecked")
	private void keepResult(Object list){
		if(findType == 0) mSightListSource = (ArrayList<SightVO>) list;
		if(findType == 1) mWeiboListSource = (ArrayList<BlogVO>) list;
		if(findType == 2) mUserListSource = (ArrayList<UserVO>) list;
		if(findType == 3) mThemeListSource = (ArrayList<ThemeVO>) list;
	}
	/**
	 * The null check makes a repeated close harmless. Clearing the field means the next show
	 * builds a fresh dialog.
	 */
	private void closeProgressDialog(){
	    if(mDialog!=null){
	    	mDialog.cancel();
	    	mDialog.dismiss();
	    	mDialog = null;
	    }
	}
	
	/**
	 * Handed to WeiboDataAdapter. The clicked view must be a LinearLayout holding a TextView with
	 * id uIdText. Its text becomes the profile uid in RoadQuContext with an empty nickname and
	 * from set to "detail", then UserPofileActivity starts.
	 */
	android.view.View.OnClickListener listener = new android.view.View.OnClickListener(){

		@Override
		public void onClick(View v) {
			LinearLayout layout = (LinearLayout) v;
			
			TextView uidText = (TextView) layout.findViewById(R.id.uIdText);
			
			Intent it = new Intent();
			RoadQuContext.userPofileUid = uidText.getText().toString();
			RoadQuContext.userPofileNickName = "";
			RoadQuContext.userPofileFrom = "detail";
			it.setClass(DiscoverSearchActivity.this, UserPofileActivity.class);
			startActivity(it);
			startAnim();
		}
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is given to the base class before init, because init's findViewById calls
		// need it.
		super.onCreateWithCustomHeader(savedInstanceState,R.layout.discover_search);
		mContext = this;
		init();
	}
	/**
	 * Each time the screen comes back, it refreshes notifications for this screen and highlights
	 * the near tab in the bottom bar.
	 */
	protected void onResume() {
		super.onResume();
		showNotify(TAG);
		setTailButtonClickStyle(R.id.main_tab_near);
	};

	/**
	 * Builds the loading footer in code: a centered horizontal row holding a spinner and the
	 * loading text, wrapped in loadingLayout. loadingLayout is added to the list while more pages
	 * remain and removed once all are in.
	 */
	private void init(){	
		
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
		
		// Shown and hidden only by CMD_SHOW_PROGRESS_BAR and CMD_CLOSE_PROGRESS_BAR.
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);

		// Each tab label routes to onClick, which calls onRadioChange with its kind.
		textJingdianLayout = (LinearLayout) findViewById(R.id.textJingdianLayout);
		textJingdian=(TextView)findViewById(R.id.textJingdian);
		textJingdian.setOnClickListener(this);
		textWeiboLayout = (LinearLayout) findViewById(R.id.textWeiboLayout);
		textWeibo=(TextView)findViewById(R.id.textWeibo);
		textWeibo.setOnClickListener(this);
		textUserLayout = (LinearLayout) findViewById(R.id.textUserLayout);
		textUser=(TextView)findViewById(R.id.textUser);
		textUser.setOnClickListener(this);
		textThemeLayout = (LinearLayout) findViewById(R.id.textThemeLayout);
		textTheme=(TextView)findViewById(R.id.textTheme);
		textTheme.setOnClickListener(this);
		
		btnSearch=(Button)findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		
		findContent=(EditText)findViewById(R.id.findContent);
		findContent.setOnClickListener(this);
		// The scroll listener attached here is detached while a page loads and attached again by
		// bindEvent.
		findListView=(ListView)findViewById(R.id.findListView);
		findListView.setOnScrollListener(this);
		findListView.setOnItemClickListener(this);
		
		setTailButtonClickStyle(R.id.main_tab_near);
		
		mBlog = RoadQuManager.buildBlogImpl();
	}
	
	/**
	 * mLastItem counts the footer as a position. For example, first visible 10 and 11 visible give
	 * 20. Once the position at the total count is visible, every result is loaded and the footer
	 * is removed. For example, with 45 results, the footer at position 45 gives mLastItem 45,
	 * which is at least 45.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mLastItem = firstVisibleItem + visibleItemCount - 1;
		Log.d(TAG, "onScroll>>>>>>>>>>>>>>>>>>>mLastItem:" + mLastItem + ";mTotalCount:" + mTotalCount);
		if(mLastItem  >= mTotalCount){
			findListView.removeFooterView(loadingLayout);
		}
	}

	/**
	 * Acts only when scrolling stops with mLastItem equal to the shown adapter's count, which is
	 * the footer's position after the rows. For example, 20 rows with the footer at 20 advance
	 * mStartpos from 0 to 20 and load that page. The findType checks let at most one branch run.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState==OnScrollListener.SCROLL_STATE_IDLE){
			if(findType == 0 && sightAdapter != null && mLastItem == sightAdapter.getCount()){
				mStartpos += pageSize;
				Log.d(TAG, "loadMoreSearchList>>>>>>>>>>>>>>>0");
				loadMoreSearchList(0);
			}
			if(findType == 1 && weiboAdapter != null && mLastItem == weiboAdapter.getCount()){
				mStartpos += pageSize;
				Log.d(TAG, "loadMoreSearchList>>>>>>>>>>>>>>>0");
				loadMoreSearchList(1);
			}
			if(findType == 2 && userAdapter != null && mLastItem == userAdapter.getCount()){
				mStartpos += pageSize;
				Log.d(TAG, "loadMoreSearchList>>>>>>>>>>>>>>>1");
				loadMoreSearchList(2);
			}
			if(findType == 3 && themeAdapter != null && mLastItem == themeAdapter.getCount()){
				mStartpos += pageSize;
				Log.d(TAG, "loadMoreSearchList>>>>>>>>>>>>>>>2");
				loadMoreSearchList(3);
			}
		}
	}
	
	/**
	 * Offline, the request is skipped and the caller's advance of mStartpos is undone. The scroll
	 * listener stays attached, since unbindEvent has not run yet.
	 */
	private void loadMoreSearchList(final int type){
		if (!Tools.isNetworkAvailable(this)) {
			mHandler.sendEmptyMessage(CMD_NET_FAIL);
			mStartpos -= pageSize;
		} else{
			final HashMap<String, String> params = new HashMap<String, String>();
			// Captures the search number at request time, so mHandler can drop this page if a
			// newer search has started.
			final int search = mSearchId;
			// Detaching the scroll listener stops further idle events from starting overlapping
			// page requests. CMD_SHOW_SEARCH_MORE or CMD_LOAD_MORE_FAIL reattaches it in bindEvent.
			unbindEvent();
		
			// Without a token no request is made; CMD_LOAD_MORE_FAIL gives the listener back and
			// steps back the mStartpos that the caller advanced.
			if(getToken() != null){
				params.put("token", getToken());
				params.put("startpos",  String.valueOf(mStartpos));
				params.put("eachpage",  String.valueOf(pageSize));
			    // The one-argument URLEncoder.encode uses the platform default charset.
			    params.put("name", URLEncoder.encode(searchContent));
				Runnable  r = new Runnable(){
					@Override
					public void run() {
						// The worker empties the previous extra page, then replaces the field with
						// what searchSight returns. A list posts CMD_SHOW_SEARCH_MORE and null
						// posts CMD_LOAD_MORE_FAIL. Either exception posts both the error toast
						// and CMD_LOAD_MORE_FAIL, so the listener returns and the offset steps
						// back.
						if(type == 0){
							if(mTempSightListSource != null){
								mTempSightListSource.clear();
							}
							try {
								mTempSightListSource = mBlog.searchSight(mHandler,"https://www.travel-service.example/api/mobile/location/searchscenic",params);
								if(mTempSightListSource != null){
									mHandler.obtainMessage(CMD_SHOW_SEARCH_MORE, search, 0).sendToTarget();
								}else{
									mHandler.obtainMessage(CMD_LOAD_MORE_FAIL, search, 0).sendToTarget();
								}
							} catch (IOException e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(CMD_NET_FAIL);
								mHandler.obtainMessage(CMD_LOAD_MORE_FAIL, search, 0).sendToTarget();
							} catch (JSONException e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(CMD_NET_FAIL);
								mHandler.obtainMessage(CMD_LOAD_MORE_FAIL, search, 0).sendToTarget();
							}
						}
						// Same flow for posts, through searchBlog and mTempWeiboListSource.
						if(type == 1){
							if(mTempWeiboListSource != null){
								mTempWeiboListSource.clear();
							}
							try {
								mTempWeiboListSource = mBlog.searchBlog(mHandler,"https://www.travel-service.example/api/mobile/search/searchblog",params);
								if(mTempWeiboListSource != null){
									mHandler.obtainMessage(CMD_SHOW_SEARCH_MORE, search, 0).sendToTarget();
								}else{
									mHandler.obtainMessage(CMD_LOAD_MORE_FAIL, search, 0).sendToTarget();
								}
							} catch (IOException e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(CMD_NET_FAIL);
								mHandler.obtainMessage(CMD_LOAD_MORE_FAIL, search, 0).sendToTarget();
							} catch (JSONException e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(CMD_NET_FAIL);
								mHandler.obtainMessage(CMD_LOAD_MORE_FAIL, search, 0).sendToTarget();
							}
						}
						// Same flow for users, through searchUser and mTempUserListSource.
						if(type == 2){
							if(mTempUserListSource != null){
								mTempUserListSource.clear();
							}
							try {
								mTempUserListSource = mBlog.searchUser(mHandler,"https://www.travel-service.example/api/mobile/search/searchuser",params);
								if(mTempUserListSource != null){
									mHandler.obtainMessage(CMD_SHOW_SEARCH_MORE, search, 0).sendToTarget();
								}else{
									mHandler.obtainMessage(CMD_LOAD_MORE_FAIL, search, 0).sendToTarget();
								}
							} catch (IOException e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(CMD_NET_FAIL);
								mHandler.obtainMessage(CMD_LOAD_MORE_FAIL, search, 0).sendToTarget();
							} catch (JSONException e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(CMD_NET_FAIL);
								mHandler.obtainMessage(CMD_LOAD_MORE_FAIL, search, 0).sendToTarget();
							}
						}
						// Same flow for themes, through searchTheme and mTempThemeListSource.
						if(type == 3){
							if(mTempThemeListSource != null){
								mTempThemeListSource.clear();
							}
							try {
								mTempThemeListSource = mBlog.searchTheme(mHandler,"https://www.travel-service.example/api/mobile/search/searchtag",params);
								if(mTempThemeListSource != null){
									mHandler.obtainMessage(CMD_SHOW_SEARCH_MORE, search, 0).sendToTarget();
								}else{
									mHandler.obtainMessage(CMD_LOAD_MORE_FAIL, search, 0).sendToTarget();
								}
							} catch (IOException e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(CMD_NET_FAIL);
								mHandler.obtainMessage(CMD_LOAD_MORE_FAIL, search, 0).sendToTarget();
							} catch (JSONException e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(CMD_NET_FAIL);
								mHandler.obtainMessage(CMD_LOAD_MORE_FAIL, search, 0).sendToTarget();
							}
						}
					}
				};
				// Each page request runs on its own new thread.
				new Thread(r).start();
			}else{
				mHandler.obtainMessage(CMD_LOAD_MORE_FAIL, search, 0).sendToTarget();
			}
		}
	}

	/**
	 * position indexes the shown kind's list. The position < size test keeps a tap on the footer,
	 * whose position equals the size, from being read as a row. Only the branch matching findType
	 * can run.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(findType == 0 && mSightListSource != null && mSightListSource.size() > 0 && position < mSightListSource.size() &&
				(findListView.getFooterViewsCount() == 0 || findListView.getFooterViewsCount() == 1)){
			// The sight detail screen reads the chosen id from RoadQuContext.sightId.
			RoadQuContext.sightId = mSightListSource.get(position).getId();
			Intent it = new Intent(this,SightDetailActivity.class);
			startActivity(it);
			startAnim();
		}
		if(findType == 1 && mWeiboListSource != null && mWeiboListSource.size() > 0 && position < mWeiboListSource.size() &&
				(findListView.getFooterViewsCount() == 0 || findListView.getFooterViewsCount() == 1)){
			// The chosen post is passed through BlogVO's static setter, not through the Intent.
			BlogVO.setDetailblog(mWeiboListSource.get(position));
			Intent it = new Intent(this,WeiboDetailListActivity.class);
			startActivity(it);
			startAnim();
		}
		if(findType == 2 && mUserListSource != null && mUserListSource.size() > 0 && position < mUserListSource.size() &&
				(findListView.getFooterViewsCount() == 0 || findListView.getFooterViewsCount() == 1)){
			UserVO userVo = mUserListSource.get(position);
			Log.d(TAG, "onItemClick>>>>>>>>>>>>>>" + userVo.getUid());
			
			Intent it = new Intent(this,UserPofileActivity.class);
			RoadQuContext.userPofileUid =  userVo.getUid();
			RoadQuContext.userPofileNickName = "";
			RoadQuContext.userPofileFrom = "detail";
			startActivity(it);
			startAnim();
		}
		if(findType == 3 && mThemeListSource != null && mThemeListSource.size() > 0 && position < mThemeListSource.size() &&
				(findListView.getFooterViewsCount() == 0 || findListView.getFooterViewsCount() == 1)){
			ThemeVO themeVo = mThemeListSource.get(position);
			Intent it = new Intent(this,LinkBlogActivity.class);
			// The link repeats the theme name; for a name n it is "theme:n:n". LinkBlogActivity
			// reads it from RoadQuContext.linkUrl.
			String mUrl = "theme:" + themeVo.getName() + ":" + themeVo.getName();
			Log.d(TAG, "onItemClick>>>>>>>>>>>>>>" + mUrl);

			RoadQuContext.linkUrl = mUrl;
			RoadQuContext.linkFrom = "detail";
			
			startActivity(it);
			startAnim();
		}
	}
	
	/**
	 * Attaching again just replaces the listener, so calls from both the success and the fail case
	 * cause no harm.
	 */
	private void bindEvent(){
		Log.d(TAG, "bindEvent>>>>>>>>>>>>>>>>");
		findListView.setOnScrollListener(this);
	}
	
	private void unbindEvent(){
		Log.d(TAG, "unbindEvent>>>>>>>>>>>>>>>>");
		findListView.setOnScrollListener(null);
	}
	
	/**
	 * Removes the footer, then puts a fresh adapter of the shown kind over its current list, which
	 * after CMD_NO_DATA is the empty one.
	 */
	private void clearOldData(){
		if(findListView.getFooterViewsCount() > 0){
			findListView.removeFooterView(loadingLayout);
		}
		if(findType == 0){
			sightAdapter = new SightDataAdapter(this, findListView);
			sightAdapter.setDataSource(mSightListSource);
			findListView.setAdapter(sightAdapter);
			sightAdapter.notifyDataSetChanged();
		}
		if(findType == 1){
			weiboAdapter = new WeiboDataAdapter(this, findListView);
			weiboAdapter.setDataSource(mWeiboListSource);
			findListView.setAdapter(weiboAdapter);
			weiboAdapter.notifyDataSetChanged();
		}
		if(findType == 2){
			userAdapter = new UserAdapter(this, findListView);
			userAdapter.setDataSource(mUserListSource);
			findListView.setAdapter(userAdapter);
			userAdapter.notifyDataSetChanged();
		}
		if(findType == 3){
			themeAdapter = new ThemeAdapter(this, findListView);
			themeAdapter.setDataSource(mThemeListSource);
			findListView.setAdapter(themeAdapter);
			themeAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * After the base class builds the bottom bar, shows the unread count and routes the bar's five
	 * buttons to this activity's onClick.
	 */
	@Override
	protected void initFooter() {
		super.initFooter();
		displayUnread();
		if (this.layoutFooter != null) {
			this.btn_home_near.setOnClickListener(this);
			this.btn_home_camera.setOnClickListener(this);
			this.btn_home_me.setOnClickListener(this);
			this.btn_home_more.setOnClickListener(this);
			this.btn_home_mention.setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Runs for every click, including the tabs and the search button, before the id is
		// checked.
		setTailButtonClickStyle(v.getId());
		Intent it = new Intent();
		switch (v.getId()) {
		case R.id.btn_back:
			this.finish();
			break;
		case R.id.findContent:
			Log.d(TAG, "findContent>>>>>>>>>>>>>>>>>>>>>>");
			break;
		case R.id.btnSearch:
			// With empty text no search starts; a hint toast is shown instead.
			if(!CString.isNullOrEmpty(findContent.getText().toString())){
				// findType follows radioIndex only when a search's first page arrives. Switching
				// tabs with an empty text box changes the highlight but not the kind of result
				// being shown.
				mLastItem = 0;
				searchContent = findContent.getText().toString();
				hideInput();
				onSearchClick();
			}else{
				Tools.showLongToast(mContext, getString(R.string.near_hint));
			}
			break;
		case R.id.textJingdian:
			onRadioChange(0);
			break;
		case R.id.textWeibo:
			onRadioChange(1);
			break;
		case R.id.textUser:
			onRadioChange(2);
			break;
		case R.id.textTheme:
			onRadioChange(3);
			break;
		case R.id.main_tab_me:
			it.setClass(this, MainBlogActivity.class);
			startActivity(it);
			startAnim();
			break;
		// Going to the near tab opens DiscoverActivity and finishes this screen, so it leaves the
		// back stack.
		case R.id.main_tab_near:
			it.setClass(mContext,DiscoverActivity.class);
			startActivity(it);
			startAnim();
			finish();
			break;
		case R.id.main_tab_camera:
			it.setClass(this, PostWeiboActivity.class);
			// Clears the shared post draft and marks it as coming from an image before the post
			// screen opens.
			PostIinfoVO.clearAll();
			PostIinfoVO.setFrom("image");
			startActivity(it);
			startAnim();
			break;
		case R.id.main_tab_mention:
			it.setClass(this, MentionBlogActivity.class);
			startActivity(it);
			startAnim();
			break;
		case R.id.main_tab_more:
			it.setClass(this, MoreMenuActivity.class);
			startActivity(it);
			startAnim();
			break;
		}
	}

	/**
	 * Creates a new Timer per call. Its task runs once, 100 ms later on the timer's thread, and
	 * hides the soft keyboard from the focused view's window.
	 */
	private void hideInput()
	{
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() 
			{		
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
			    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 100);
	}
	
	private void onSearchClick(){
		// The number is raised even when offline, so results of searches still running are
		// dropped. The kind is fixed from radioIndex at the moment of the click.
		final int search = ++mSearchId;
		final int type = radioIndex;
		if (!Tools.isNetworkAvailable(this)) {
			mHandler.sendEmptyMessage(CMD_NET_FAIL);
			return;
		}
		
		// A new search always restarts from the first page, and the list for its kind is replaced,
		// not appended. Until that page comes the rows shown have no loading footer, so a scroll
		// cannot load this search's next page onto them.
		mStartpos = 0;
		findListView.removeFooterView(loadingLayout);
		mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
		final HashMap<String, String> params = new HashMap<String, String>();
		// Without a token no worker starts.
		if(getToken() !=null && getToken()!=null){
			
			params.put("token", getToken());
			params.put("startpos",  String.valueOf(mStartpos));
			params.put("eachpage",  String.valueOf(pageSize));
			params.put("name", URLEncoder.encode(searchContent));
			
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					try {
						// The first page goes in obj, with the search number in arg1 and the kind
						// in arg2. A non-empty list posts CMD_SHOW_SEARCH_LISTVIEW and an empty
						// one posts CMD_NO_DATA. For a null list, nothing is posted but the
						// progress close.
						if(type == 0){
							Log.d(TAG, "onSearchClick>>>>>>>>>>>>>>>>>>>>>>>>weibo");
							ArrayList<SightVO> list = mBlog.searchSight(mHandler,"https://www.travel-service.example/api/mobile/location/searchscenic",params);
							if(list != null){
								if(list.size() > 0){
									mHandler.obtainMessage(CMD_SHOW_SEARCH_LISTVIEW, search, type, list).sendToTarget();
								}else{
									mHandler.obtainMessage(CMD_NO_DATA, search, type, list).sendToTarget();
								}
							}
						}
						if(type == 1){
							Log.d(TAG, "onSearchClick>>>>>>>>>>>>>>>>>>>>>>>>weibo");
							ArrayList<BlogVO> list = mBlog.searchBlog(mHandler,"https://www.travel-service.example/api/mobile/search/searchblog",params);
							if(list != null){
								if(list.size() > 0){
									mHandler.obtainMessage(CMD_SHOW_SEARCH_LISTVIEW, search, type, list).sendToTarget();
								}else{
									mHandler.obtainMessage(CMD_NO_DATA, search, type, list).sendToTarget();
								}
							}
						}
						if(type == 2){
							Log.d(TAG, "onSearchClick>>>>>>>>>>>>>>>>>>>>>>>>user");
							ArrayList<UserVO> list = mBlog.searchUser(mHandler,"https://www.travel-service.example/api/mobile/search/searchuser",params);
							if(list != null){
								if(list.size() > 0){
									mHandler.obtainMessage(CMD_SHOW_SEARCH_LISTVIEW, search, type, list).sendToTarget();
								}else{
									mHandler.obtainMessage(CMD_NO_DATA, search, type, list).sendToTarget();
								}
							}
						}
						if(type == 3){
							Log.d(TAG, "onSearchClick>>>>>>>>>>>>>>>>>>>>>>>>theme");
							ArrayList<ThemeVO> list = mBlog.searchTheme(mHandler,"https://www.travel-service.example/api/mobile/search/searchtag",params);
							if(list != null){
								if(list.size() > 0){
									mHandler.obtainMessage(CMD_SHOW_SEARCH_LISTVIEW, search, type, list).sendToTarget();
								}else{
									mHandler.obtainMessage(CMD_NO_DATA, search, type, list).sendToTarget();
								}
							}
						}
					} catch (IOException e) {
						mHandler.sendEmptyMessage(CMD_NET_FAIL);
						Tools.printLog(Log.ERROR, TAG, "DiscoverSearchActivitygetMyAttention:" + e.getMessage(), e);
					} catch (JSONException je) {
						mHandler.sendEmptyMessage(CMD_NET_FAIL);
						Tools.printLog(Log.ERROR, TAG, "DiscoverSearchActivitygetMyAttention:" + je.getMessage(), je);
					}
					// Runs after success or a caught exception, so the progress bar hides once the
					// worker ends.
					mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
				}
			};
			new Thread(r).start();
		}
	}
	
	/**
	 * Records the new kind, resets all four tabs to white text with no background, then highlights
	 * the chosen one.
	 */
	private void onRadioChange(int type){
		radioIndex = type;
		textJingdianLayout.setBackgroundResource(0);
		textWeiboLayout.setBackgroundResource(0);
		textUserLayout.setBackgroundResource(0);
		textThemeLayout.setBackgroundResource(0);
		
		textJingdian.setTextColor(getResources().getColor(R.color.white));
		textWeibo.setTextColor(getResources().getColor(R.color.white));
		textUser.setTextColor(getResources().getColor(R.color.white));
		textTheme.setTextColor(getResources().getColor(R.color.white));
		
		if(type == 0){
			textJingdian.setTextColor(R.color.gray);
			textJingdianLayout.setBackgroundResource(R.drawable.discover_search_title_bg_focus);
		}
		if(type == 1){
			textWeibo.setTextColor(R.color.gray);
			textWeiboLayout.setBackgroundResource(R.drawable.discover_search_title_bg_focus);
		}
		if(type == 2){
			textUser.setTextColor(R.color.gray);
			textUserLayout.setBackgroundResource(R.drawable.discover_search_title_bg_focus);
		}
		if(type == 3){
			textTheme.setTextColor(R.color.gray);
			textThemeLayout.setBackgroundResource(R.drawable.discover_search_title_bg_focus);
		}
		// With text present, switching tabs starts a search of the new kind at once, the same way
		// the search button does. With empty text, only the hint toast is shown.
		if(!CString.isNullOrEmpty(findContent.getText().toString())){
			mLastItem = 0;
			searchContent = findContent.getText().toString();
			hideInput();
			onSearchClick();
		}else{
			Tools.showLongToast(mContext, getString(R.string.near_hint));
		}
	}
}
