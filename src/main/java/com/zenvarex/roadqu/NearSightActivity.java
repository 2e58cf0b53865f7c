/*
 * Shows a paged list of scenic spots near the user's position and keeps it in step with location
 * lookups, network fetches and scrolling. onResume resolves a place name through getLocation. It
 * either reuses the last saved fix from the "Roadqu" preferences or runs a delayed reverse geocode
 * through MKSearch, and each path ends in a HANDLER_SET_POI_ADDRESS message. That message, a
 * refresh tap, a scroll back to the top or an address picked in NearActivity starts
 * getSightListFromServer, which fetches page one on a worker thread. Worker threads store fetched
 * lists in mSightList or mSightList_temp and report through command codes sent to mHandler, which
 * changes the views on the main thread. Scrolling onto the footer row fetches the next PAGE_SIZE
 * block and appends it.
 */
package com.zenvarex.roadqu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.live.impl.NearSightDataAdapter;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.AddressVO;
import com.zenvarex.roadqu.vo.PostIinfoVO;
import com.zenvarex.roadqu.vo.SightVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class NearSightActivity extends BaseActivity implements View.OnClickListener ,
AbsListView.OnScrollListener,AdapterView.OnItemClickListener{


	private  static final String TAG = "NearSightActivity";
	private Context mContext;
	private ListView mListView;
	private IBlog mBlog;

	public static final String KEY_CURRENT_USER = "CurrentUser";
	private static final int CMD_REFRESH_OFF = 11;
	private static final int CMD_NET_FAIL = 55;
	private static final int ACTIVITY_REQUEST_CODE_NEARMAIN = 99;
	private ImageButton btn_back; 
	private ImageButton btnRefresh;
	/**
	 * Wrap-content params, used for the spinner and for the inner row of the load-more footer.
	 */
	private LinearLayout.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.WRAP_CONTENT,
	        LinearLayout.LayoutParams.WRAP_CONTENT);

	/**
	 * Fill-parent params, used for the footer's loading text.
	 */
	private LinearLayout.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.FILL_PARENT, 
	        LinearLayout.LayoutParams.FILL_PARENT);
	private LinearLayout loadingLayout;
	private LinearLayout loadmore_layout;
	private LinearLayout refreshLayout;
	private ProgressBar progressBar;
	private TextView nowAddrHint;
	/**
	 * Null until the first list or no-data message arrives, and rebuilt on each of them, so any
	 * reference held elsewhere goes stale after a refresh.
	 */
	private NearSightDataAdapter mAdapter = null;
	/**
	 * Replaced wholesale by the refresh worker thread, and grown on the main thread when
	 * CMD_SHOW_MORE appends the extra page.
	 */
	private ArrayList<SightVO> mSightList = new ArrayList<SightVO>(); 
	/**
	 * Holds only the most recent extra page; each load-more thread clears it before fetching.
	 */
	private ArrayList<SightVO> mSightList_temp = new ArrayList<SightVO>();
	private static final int PAGE_SIZE = 20;
	/**
	 * Index of the last visible row as computed in onScroll; compared with the adapter count to
	 * detect that the footer row is showing.
	 */
	private int mLastItem=0;
	/**
	 * Offset sent as "startpos". It is reset to 0 by a full fetch, raised by PAGE_SIZE before each
	 * load-more, and lowered again when that load brings no page.
	 */
	private int mStartpos=0;
	//正在加载更多：开始加载时置上，这一页加载结束后在主线程清除
	private boolean mLoadingMore;
	private String mRadius="20000";
	/**
	 * Armed by onScroll whenever the first visible index changes, and consumed by one refresh when
	 * scrolling stops at the top.
	 */
	private boolean autoRefresh = false;
	private int firstvisibleItem;
	/**
	 * Taken from getAddressVO() in init and replaced by an address picked in NearActivity;
	 * getSightList refuses to fetch while its latitude is -1.
	 */
	private AddressVO mAddressVO = null; 
	private MKSearch mMKSearch;
	private static final int CMD_CLOSE_PROGRESS_BAR = 104;
	private static final int CMD_SHOW_LISTVIEW = 100;
	private static final int CMD_SHOW_MORE = 101;
	private static final int CMD_SHOW_PROGRESS_BAR = 103;
	private static final int CMD_LOAD_MORE_ALBUMSLIST = 107;
	public static final int HANDLER_SET_POI_ADDRESS = 108;
	private static final int CMD_NO_DATE = 110;
	private static final int CMD_REFRESH_ON = 111;
	/**
	 * Static, so the value outlives this activity instance; set from the first item's count when a
	 * list is shown and used by onScroll to drop the footer.
	 */
	private static int mTotalCount = 0; 
	private static final int maxTotalCount = 200; 
	private LinearLayout layoutProgress;
	/**
	 * A value of 1 shows the header refresh indicator and forces a new first page; any other value
	 * shows layoutProgress instead and keeps a non-empty list.
	 */
	private int isRefresh = 1;
	/**
	 * Set when an address comes back from NearActivity; onActivityResult runs before onResume, so
	 * this lets that onResume skip getLocation once and keep the picked place.
	 */
	private boolean selectedAdd = false;
	/**
	 * Number of getLocation attempts, read by the null-address branch of the handler to stop
	 * retrying.
	 */
	private int getAddressCount = 0;
	/**
	 * Coordinates sent with every request; they come from the saved fix, the reverse-geocoded fix
	 * or the picked address.
	 */
	private double latitude=0;
	private double longitude=0;
	
	/**
	 * Removes the load-more footer and binds a fresh adapter over the current mSightList, which is
	 * how an empty result clears rows left from an earlier search.
	 */
	private void clearOldData(){

		if (mListView.getFooterViewsCount() > 0) {
			mListView.removeFooterView(loadingLayout);
		}
		mAdapter = new NearSightDataAdapter(this, mListView);
		mAdapter.setDataSource(mSightList);//加载此次请求到的数据集合  
		mListView.setAdapter(mAdapter);//为listView对象提供其所要显示的内容 
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Created on the main thread, so every case runs there. Worker threads only send command codes
	 * here, and each case removes further queued copies of its own code so that repeats are
	 * dropped.
	 */
	private final Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch(msg.what){

			case CMD_REFRESH_OFF:
				btnRefresh.setBackgroundResource(R.drawable.btn_refresh);
				refreshLayout.setVisibility(View.GONE);
				removeMessages(CMD_REFRESH_OFF);
				break;			

			case CMD_REFRESH_ON:
				btnRefresh.setBackgroundResource(R.drawable.btn_refresh_focus);
				refreshLayout.setVisibility(View.VISIBLE);
				removeMessages(CMD_REFRESH_ON);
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
				
				// The server reports the total on each item; the first one's count is taken as the
				// total. For example, 20 rows with a total of 45 gets a footer, while 12 rows with
				// a total of 12 does not.
				mTotalCount = 0;
				if(mSightList != null){
					if(mSightList.size() !=0){
					mTotalCount = mSightList.get(0).getCount();
					}
					mAdapter = new NearSightDataAdapter(NearSightActivity.this, mListView);
					mAdapter.setShowDistance(true);
					mAdapter.setDataSource(mSightList);
					if (mAdapter.getCount() < mTotalCount) {

						if(mListView.getFooterViewsCount() < 1){
							mListView.addFooterView(loadingLayout);
						}				
					}
				}

				mListView.setAdapter(mAdapter);
				removeMessages(CMD_SHOW_LISTVIEW);
				break;

			case CMD_SHOW_MORE:

				// Whether or not a page could be appended, the loading flag is cleared so the next
				// scroll can ask again.
				if(mSightList_temp == null || mAdapter == null){
					;				
				}else{

					mSightList.addAll(mSightList_temp);
					mAdapter.notifyDataSetChanged();
					loadmore_layout.setVisibility(View.GONE);
				}
				mLoadingMore = false;
				removeMessages(CMD_SHOW_MORE);
				break;
				
			case CMD_NO_DATE:
				clearOldData();
				Tools.showLongToast(mContext, getString(R.string.near_no_data));
				removeMessages(CMD_NO_DATE);
				break;
				
			case CMD_LOAD_MORE_ALBUMSLIST:
				loadmore_layout.setVisibility(View.VISIBLE);
				removeMessages(CMD_LOAD_MORE_ALBUMSLIST);
				break;

			case CMD_NET_FAIL:
				// Queued rather than run inline, so both indicators close after this toast is
				// shown.
				mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
				mHandler.sendEmptyMessage(CMD_REFRESH_OFF);
				showLongToast(getString(R.string.menuNetFail));
				removeMessages(CMD_NET_FAIL);
				break;
						
			
			case HANDLER_SET_POI_ADDRESS:
				if(msg.obj != null){
					nowAddrHint.setText(msg.obj.toString());
					getSightListFromServer();
			
				}else{
					// A null address means no fix or no address was found. getLocation increments
					// getAddressCount before each attempt, so there are six attempts in total: the
					// sixth leaves the count at 6 and falls through to the manual-selection hint.
					// The counter is never reset here, so a later failed attempt skips straight to
					// that fallback.
					if(getAddressCount<=5){
						getLocation();
					}else{
						layoutProgress.setVisibility(View.GONE);
						nowAddrHint.setText(getString(R.string.location)+":"+getString(R.string.hand_select_location) + " >>");
						getSightListFromServer();
					}
				}
				break;

			// Replaces this screen with SignActivity and finishes it; the code comes from
			// whichever sender is handed mHandler.
			case 44:
				Intent itemintent = new Intent();
				itemintent.setClass(mContext, SignActivity.class);
				startActivity(itemintent);
				startAnim();
				removeMessages(44);
				finish();
				break;	
				
		}
	}
};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		// Sets the layout through the base class; init must come after it because it looks up
		// views from that layout.
		super.onCreateWithCustomHeader(savedInstanceState,R.layout.near_sight);

		mContext = this;
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showNotify(TAG);
		setTailButtonClickStyle(R.id.main_tab_near);
		Log.d(TAG, "onResume>>>>>>>>>>>>>>>>>>>"+"selectedAdd"+selectedAdd);
		if(selectedAdd!=true){
			getLocation();
		}
		selectedAdd = false;
	}

	/**
	 * A latitude of 0 or below counts as no fix and leads to a null address after 2 seconds.
	 * Within 30 of the saved fix, the saved coordinates and name are reused at once without a
	 * geocode. Each retry waits 2 seconds, so six failed attempts reach the manual-selection hint
	 * after about 12 seconds.
	 */
	private void getLocation(){
		getAddressCount++;
		if(getAddressVO().getLat()>0){
					   SharedPreferences settings= getSharedPreferences("Roadqu", MODE_PRIVATE);
					   double oldLat = Double.parseDouble(settings.getString("key_last_gps_lat", "0"));
					   double oldLng = Double.parseDouble(settings.getString("key_last_gps_lng", "0"));
					   String name = settings.getString("key_last_gps_name", "");
					   double dist = Tools.getGPSDistance(getAddressVO().getLng(), getAddressVO().getLat(), oldLng, oldLat);
					   Log.d(TAG, "dist >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>"+ dist);
					   if(dist>30){
						    // The search object is created only once, and every call that sees a
						    // moved position schedules a reverse geocode.
						    if (null == mMKSearch) {
						        mMKSearch = new MKSearch();
						        mMKSearch.init(RoadQuContext.mBMapMan, new MySearchListener());
						    }
						    mHandler.postDelayed(new ReverseGeocodeTask(), 2000); 
					   }else{
						   longitude = oldLng;
						   latitude = oldLat;
						    Message msg=new Message();
							msg.what=HANDLER_SET_POI_ADDRESS;
							msg.obj = name;
							mHandler.sendMessage(msg);
					   }


		}else{
			mHandler.postDelayed(new NoAddressTask(), 2000);
		}
	}
	
	/**
	 * Builds the load-more footer in code as a centered row with a spinner and a loading text. It
	 * is not attached here; CMD_SHOW_LISTVIEW adds it only when more rows exist.
	 */
	private void init(){

		//下拉刷新进度框
		refreshLayout = (LinearLayout)findViewById(R.id.refresh_layout);
		//下拉加载更多数据进度框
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
		
		//手动刷新进度框
		layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress);

		nowAddrHint = (TextView) findViewById(R.id.nowAddressHint);
		nowAddrHint.setOnClickListener(this);
		btn_back = (ImageButton)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btnRefresh = (ImageButton)findViewById(R.id.btn_refresh);
		btnRefresh.setOnClickListener(this);
		loadmore_layout = (LinearLayout)findViewById(R.id.loadmore_layout);
		mListView = (ListView)findViewById(R.id.weiboListView);
		
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		mBlog = RoadQuManager.buildBlogImpl();
		setTailButtonClickStyle(R.id.main_tab_near);
		mAddressVO = getAddressVO();

	}
	/**
	 * The footer tab buttons exist only when the base layout created layoutFooter; they all route
	 * into this activity's onClick.
	 */
	@Override
	protected void initFooter() {

		super.initFooter();
		
		displayUnread();
		if(layoutFooter!=null){
			btn_home_near.setOnClickListener(this);
			btn_home_camera.setOnClickListener(this);
			btn_home_me.setOnClickListener(this);
			btn_home_more.setOnClickListener(this);
			btn_home_mention.setOnClickListener(this);
		}
	}
	
	/**
	 * Expects the clicked view to be a LinearLayout holding a uIdText child. It passes the user id
	 * through RoadQuContext's static fields instead of intent extras, so UserPofileActivity must
	 * read them there.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	
				TextView text = (TextView)((LinearLayout)v).findViewById(R.id.uIdText);
				Intent it = new Intent();
				RoadQuContext.userPofileUid = text.getText().toString();
				RoadQuContext.userPofileNickName = "";
				RoadQuContext.userPofileFrom = "detail";
				it.setClass(NearSightActivity.this, UserPofileActivity.class);
				startActivity(it); 
				startAnim();
		}
	};

	/**
	 * The footer row sits at index mSightList.size(), so a tap on it fails the bound check and is
	 * ignored; the chosen id travels to SightDetailActivity through RoadQuContext.sightId.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(mSightList != null && position < mSightList.size()){
			if(position<mSightList.size()){
			RoadQuContext.sightId=mSightList.get(position).getId();
			Intent it = new Intent(NearSightActivity.this, SightDetailActivity.class); 
			startActivity(it);
			startAnim();
			}
		}


	}

	@Override
	public void onClick(View v) {
		Intent itemintent = new Intent();
		switch(v.getId()){	
		case R.id.main_tab_me:
			itemintent.setClass(mContext, MainBlogActivity.class);
			startActivity(itemintent);
			startAnim();
			break;
		case R.id.main_tab_mention:
			itemintent.setClass(mContext, MentionBlogActivity.class);
			startActivity(itemintent);
			startAnim();
			break;
		// This tab leaves the near screen for DiscoverActivity and also finishes this activity,
		// unlike the other tabs.
		case R.id.main_tab_near:
			itemintent.setClass(mContext, DiscoverActivity.class);
			startActivity(itemintent);
			startAnim();
			finish();
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_refresh:
			isRefresh = 1;
			getSightList();
			break;
		case R.id.main_tab_camera:
			itemintent.setClass(mContext, PostWeiboActivity.class);
			PostIinfoVO.clearAll();
			PostIinfoVO.setFrom("image");
			startActivity(itemintent);
			startAnim();
			break;
		case R.id.main_tab_more:
			itemintent.setClass(mContext, MoreMenuActivity.class);
			startActivity(itemintent);
			startAnim();
			break;
		// Opens NearActivity for a result; the picked address comes back through onActivityResult.
		case R.id.nowAddressHint:
			Intent it = new Intent();
			it.setClass(mContext, NearActivity.class);
			startActivityForResult(it, ACTIVITY_REQUEST_CODE_NEARMAIN);
			startAnim();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The switch is on resultCode, so only a result set with the value
		// ACTIVITY_REQUEST_CODE_NEARMAIN is read; data must then carry an AddressVO under "addr".
		switch (resultCode) {
		case ACTIVITY_REQUEST_CODE_NEARMAIN:
			Log.d(TAG, "onActivityResult>>>>>>>>>>>>>>>>>>>>");
			mAddressVO = (AddressVO)data.getSerializableExtra("addr"); 
			if(mAddressVO!=null){
				latitude = mAddressVO.getLat();
				longitude = mAddressVO.getLng();
				selectedAdd = true;
				isRefresh = 1;
				nowAddrHint.setText(getString(R.string.location)+":"+mAddressVO.getName() + ">>");
				getSightListFromServer();
			}

			break;
		}
	}


	/**
	 * Used by the refresh button and the scroll-to-top refresh; a latitude of -1 prompts the user
	 * to turn on GPS instead of fetching.
	 */
	private void getSightList() {

		if(mAddressVO.getLat()!=-1){
			getSightListFromServer();
		}else{
			showLongToast(getString(R.string.menuOpenGps));
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// The footer row sits at index mAdapter.getCount(), so loading more starts only when the
		// footer is the last visible row. For example, with 20 items the footer is at 20, and
		// first 12 plus 9 visible gives mLastItem 20. The offset then advances by 20, which is
		// PAGE_SIZE, and a load that brings no page steps it back. Paging stops once mLastItem
		// passes maxTotalCount, and waits while a page is loading.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& mAdapter != null
				&& mLastItem == mAdapter.getCount()
				&&mLastItem <= maxTotalCount
				&& !mLoadingMore) {
			
			mStartpos+=PAGE_SIZE;
	        Log.d(TAG, "loadMoreSightList>>>>>>>>>>>>>>>>");
			loadMoreSightList();
			
		} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& mAdapter != null
				&& firstvisibleItem == 0
				&& autoRefresh) {// 自动向下滚动到头部时刷新

			// Cleared first, so stopping at the top refreshes once; onScroll re-arms it only after
			// the first visible row changes again.
			autoRefresh = false;
			
			isRefresh = 1;
	        Log.d(TAG, "getSightList>>>>>>>>>>>>>>>>");
			getSightList();
		}
	}
	/**
	 * For example, with first row 30 and 16 visible rows, mLastItem is 45; with a total of 45, 46
	 * rows reach the total and the footer is removed.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		if (firstvisibleItem != firstVisibleItem) {
			autoRefresh = true;
		}
		firstvisibleItem = firstVisibleItem;
		mLastItem = firstVisibleItem + visibleItemCount - 1;

		if (firstVisibleItem + visibleItemCount >= mTotalCount
				|| mLastItem >= maxTotalCount ) {
			mListView.removeFooterView(loadingLayout);
		}
	}

	/**
	 * Without network only CMD_NET_FAIL is sent, and without a token nothing is requested. The
	 * worker fetches only when the list is empty or isRefresh is 1, and a null result sends
	 * neither the list nor the no-data message.
	 */
	private void getSightListFromServer(){

		if (Tools.isNetworkAvailable(this)){
			if(isRefresh != 1){
				mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
			}else{
				mHandler.sendEmptyMessage(CMD_REFRESH_ON);
			}
			mStartpos=0;
			HashMap<String,String> params = new HashMap<String, String>();
			if(getToken()!=null){
				params.put("token", getToken());
				params.put("startpos", String.valueOf(mStartpos));
				params.put("eachpage", String.valueOf(PAGE_SIZE));
				params.put("radius", mRadius);
				params.put("lng", String.valueOf(longitude));
				params.put("lat", String.valueOf(latitude));


				Runnable r = new Runnable(){
					@Override
					public void run() {

						Message msg = new Message();

						try {
							int size = mSightList==null ? 0 : mSightList.size();
							if(size == 0 || isRefresh == 1){
							mSightList = mBlog.getNearSightList(mHandler,"https://www.travelapp.example/api/mobile/location/searchscenic",params,isRefresh,"nearSight");
							}
							if(mSightList!=null){
								if(mSightList.size()>0){
									mHandler.sendEmptyMessage(CMD_SHOW_LISTVIEW);
								}else{
									mHandler.sendEmptyMessage(CMD_NO_DATE);
								}
							}
							// On success this closes the refresh indicator directly; on an
							// exception CMD_NET_FAIL queues the same close.
							mHandler.sendEmptyMessage(CMD_REFRESH_OFF);
						} catch (IOException e) {
							msg.what=CMD_NET_FAIL;
							mHandler.sendMessage(msg);
						} catch (JSONException e) {
							msg.what=CMD_NET_FAIL;
							mHandler.sendMessage(msg);
						} 
						
						if(isRefresh != 1){
							mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
						}
					}
				};
				new Thread(r).start();
			}

		}else{
			mHandler.sendEmptyMessage(CMD_NET_FAIL);
		}
	}

	/**
	 * Sends the offset already advanced by onScrollStateChanged and passes 2 to getNearSightList.
	 * A non-empty page returns early and is appended by CMD_SHOW_MORE; any other outcome steps the
	 * offset back.
	 */
	private void loadMoreSightList(){
		if (Tools.isNetworkAvailable(this)){
			Log.d(TAG, "loadMoreAlbumsData>>>>>>>>>>>>>>>");
			HashMap<String,String> params = new HashMap<String, String>();
			if(getToken()!=null){
				params.put("token", getToken());
				params.put("startpos", String.valueOf(mStartpos));
				params.put("eachpage", String.valueOf(PAGE_SIZE));
				params.put("radius", mRadius);
				params.put("lng", String.valueOf(longitude));
				params.put("lat", String.valueOf(latitude));

				Runnable r = new Runnable(){
					public void run() {

						if(mSightList_temp != null){
							mSightList_temp.clear();
						}

						try {
							mSightList_temp = mBlog.getNearSightList(mHandler,"https://www.travelapp.example/api/mobile/location/searchscenic",params,2,"nearSight");
							if(mSightList_temp!=null && mSightList_temp.size()>0){			
								mHandler.sendEmptyMessage(CMD_SHOW_MORE);
								return;
							}
						} catch (IOException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(CMD_NET_FAIL);
						}catch (JSONException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(CMD_NET_FAIL);
						}           	
						// No page came (a failure is told by CMD_NET_FAIL, here or from
						// getNearSightList): the offset steps back, so the next scroll asks again.
						mHandler.post(new Runnable(){
							public void run() {
								mStartpos-=PAGE_SIZE;
								mLoadingMore = false;
							}
						});
					}
				};
				// Set on the main thread before the worker starts, so a second idle scroll during
				// this load is ignored.
				mLoadingMore = true;
				new Thread(r).start();
			}

		}else{
			// Already on the main thread, so the offset is stepped back at once.
			mStartpos-=PAGE_SIZE;
			mHandler.sendEmptyMessage(CMD_NET_FAIL);
		}
	}
	
	/**
	 * Only reverse geocoding is requested from MKSearch, so the route, bus and POI callbacks are
	 * left empty.
	 */
	public class MySearchListener implements MKSearchListener {//定义监听器，监听地址查询的结果
	    @Override
	    public void onGetAddrResult(MKAddrInfo result, int iError) {
	        if (result != null) {
	        	Log.d(TAG, "onGetAddrResult>>>>>>>>>>>>>>>>>>>>>>>>>>");
				// Uses the fix as it is now, after the geocode delay, and saves it with its
				// address so a later getLocation within 30 of it can skip the geocode.
				longitude = getAddressVO().getLng();
				latitude = getAddressVO().getLat();	
	            Message msg = new Message();
	            msg.what = HANDLER_SET_POI_ADDRESS;
	            msg.obj = result.strAddr;
	            mHandler.sendMessage(msg);
			   SharedPreferences settings= getSharedPreferences("Roadqu", MODE_PRIVATE);
			   SharedPreferences.Editor editor = settings.edit();
			   editor.putString("key_last_gps_lat", String.valueOf(getAddressVO().getLat()));
			   editor.putString("key_last_gps_lng", String.valueOf(getAddressVO().getLng()));
			   editor.putString("key_last_gps_name", String.valueOf(result.strAddr));
			   editor.commit();

	        }else{
				// No address came back: a null address retries, then loads the list for this fix.
				longitude = getAddressVO().getLng();
				latitude = getAddressVO().getLat();
				mHandler.sendEmptyMessage(HANDLER_SET_POI_ADDRESS);
	        }
	    }

		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int iError) {
			
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError) {
			
		}

		@Override
		public void onGetPoiResult(MKPoiResult result, int type, int iError) {
			
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult result, int iError) {
			
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError) {
			
		}
	}
	
	/**
	 * GeoPoint takes integer microdegrees, so a latitude of 39.9 becomes 39900000. The fix is read
	 * when the task runs, 2 seconds after it was scheduled.
	 */
	class ReverseGeocodeTask implements Runnable{
		public void run() {
	        mMKSearch.reverseGeocode(new GeoPoint((int) (getAddressVO().getLat() * 1e6), (int) (getAddressVO().getLng() * 1e6)));
		} 
	}
	
	/**
	 * Posts a null address, which sends the handler into its retry or manual-selection branch.
	 */
	class NoAddressTask implements Runnable{  
		public void run() {

		    Message msg=new Message();
			msg.what=HANDLER_SET_POI_ADDRESS;
			msg.obj = null;
			mHandler.sendMessage(msg);
    
		} 
	
	}
}
