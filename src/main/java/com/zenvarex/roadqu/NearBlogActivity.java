/*
 * Shows posts near the user's position, either as a list of posts or as a grid of pictures,
 * fetched page by page from a server. On resume it compares the current fix with the last position
 * cached in preferences. A moved fix starts a reverse geocode through the map library's MKSearch,
 * a close one reuses the cached name, and a missing fix retries a bounded number of times. Each
 * path ends in a HANDLER_SET_POI_ADDRESS message, whose handler loads the first page. Fetches run
 * on new threads and report back only through mHandler messages, which update the adapters and the
 * progress, refresh and footer views on the main thread; reaching the end of the list or grid
 * loads one more PAGE_SIZE page, guarded by mLoadingMore.
 */
package com.zenvarex.roadqu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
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
import com.zenvarex.roadqu.live.impl.WeiboDataAdapter;
import com.zenvarex.roadqu.nearby.impl.AlbumsAdapter;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.AddressVO;
import com.zenvarex.roadqu.vo.BlogVO;
import com.zenvarex.roadqu.vo.PostIinfoVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * function  : 显示附近微博列表
 * name		 : NearBlogActivity
 */
public class NearBlogActivity extends BaseActivity implements View.OnClickListener,AbsListView.OnScrollListener,AdapterView.OnItemClickListener{
	private final static String TAG="NearBlogActivity";
	public final static String KEY_CURRENT_USER = "CurrentUser";
	private Context mContext;
	/**
	 * Request code used when NearActivity is started so the user can pick an address by hand.
	 */
	private final static int ACTIVITY_REQUEST_CODE_NEARMAIN = 99;
	private LinearLayout linearGridView;
	/**
	 * Created lazily in getLocation the first time the fix has moved, then reused by every
	 * ReverseGeocodeTask; its address answers arrive in MySearchListener.
	 */
	private MKSearch mMKSearch;
	/**
	 * Built once in init; both the first-page fetch and the load-more fetch go through it from
	 * their worker threads.
	 */
	private IBlog mBlog;
	private LinearLayout loadingLayout,loadmore_layout;
	private LinearLayout layoutProgress,refreshLayout;
	private ListView mListView;
	private TextView btnBlog,btnPic,nowAddrHint;
	private GridView mGridView;		
	/**
	 * mLastItem and mAlbumsLastItem are set by onScroll from the visible range; mStartpos and
	 * mAlbumsStartpos are the server offsets of the last page requested for the list and the grid;
	 * firstvisibleItem keeps the previous first visible row so onScroll can tell that the view
	 * moved.
	 */
	private int mLastItem = 0,mStartpos = 0,mAlbumsLastItem = 0,mAlbumsStartpos = 0,firstvisibleItem;
	//正在加载更多：开始加载时置上，这一页加载结束后在主线程清除
	private boolean mLoadingMore;
	private ProgressBar progressBar;
	/**
	 * width is the screen width handed to the grid adapter; mTotalCount is the server total read
	 * from the first post of a loaded list and decides whether the loading footer is shown. Both
	 * are static, so every instance of this activity shares them.
	 */
	private static int width,mTotalCount = 0;
	/**
	 * Search radius, sent as a string with every first-page and load-more request.
	 */
	private String mRadius = "20000";
	/**
	 * Set by onScroll whenever the first visible row changes, and consumed by onScrollStateChanged
	 * to refresh once when the list comes to rest at the top.
	 */
	private boolean autoRefresh = false;
	/**
	 * Static flag set when a hand-picked address comes back, so the next onResume skips the
	 * automatic lookup; onResume clears it every time it runs.
	 */
	private static boolean selectedAdd = false;
	/**
	 * Starts as the holder from getAddressVO and is replaced by a hand-picked address; switchTab
	 * reads a latitude of -1 on it as no position.
	 */
	private AddressVO mAddressVO = null;	
	private ImageButton btn_back,btnRefresh;
	/**
	 * Used only when init builds the loading footer: wrap content for the spinner and the row,
	 * fill parent for the text beside it.
	 */
	private LinearLayout.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	private LinearLayout.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);	
	//相册数据临时集合
	private ArrayList<BlogVO> mAlbumsList_temp = new ArrayList<BlogVO>();		
	//相册数据集合
	private ArrayList<BlogVO> mAlbumsList = new ArrayList<BlogVO>();	
	//微博数据适配器
	private WeiboDataAdapter mAdapter = null;
	//相册数据适配器
	private AlbumsAdapter mAlbumsAdapter = null;	
	//微博消息数据集合
	private ArrayList<BlogVO> mBlogList = new ArrayList<BlogVO>();
	//微博消息数据临时集合
	private ArrayList<BlogVO> mBlogList_temp = new ArrayList<BlogVO>();	
	//页面类型：0:相册，1:微博消息
	private int mType = 1;
	//是否刷新操作:1是，0否
	private int isRefresh = 1;
	//获取地理坐标的次数
	private int getAddressCount = 0;
	/**
	 * Coordinates sent with each request; they stay 0.0 until a cached, geocoded or hand-picked
	 * position is copied in.
	 */
	private double lat = 0.0,lng = 0.0;
	/** 近处列表数据最大个数 */
	private static final int maxTotalCount = 200;
	/** 每页信息条数  */
	private static final int PAGE_SIZE = 40;
	/** 显示列表 */
	private static final int CMD_SHOW_LISTVIEW = 100;
	/** 添加更多列表数据 */
	private static final int CMD_SHOW_MORE = 101;		
	/** 显示loading条 */
	private static final int CMD_SHOW_PROGRESS_BAR = 103;	
	/** 关闭loading条 */
	private static final int CMD_CLOSE_PROGRESS_BAR = 104;	
	/** 网络访问异常 */
	private final static int CMD_NET_FAIL = 55;		
	/**关闭刷新按钮*/
    private final static int CMD_REFRESH_OFF = 11;	
	/**显示刷新按钮*/
    private final static int CMD_REFRESH_ON = 111;		
	/**显示相册列表*/
	private static final int CMD_SHOW_GRIDVIEW = 106;
	/** 添加更多Gridview数据 */
	private static final int CMD_LOAD_MORE_ALBUMSLIST = 107;
	/** 设置正在加载的位置地址 */
	public static final int HANDLER_SET_POI_ADDRESS = 108;
	/** 没有数据 */
	private final static int CMD_NO_DATE = 110;			
	
	//没有数据时清空列表
	private void clearOldData() {
		//如果是相册页面
		if (mType == 0) {
			// The grid keeps its current adapter here; only its load-more bar is hidden.
			loadmore_layout.setVisibility(View.GONE);
		} else {
			//如果是微博页面
			if (mListView.getFooterViewsCount() > 0) {
				// The footer goes first so the emptied list shows no loading row.
				mListView.removeFooterView(loadingLayout);
			}								
			// A fresh adapter over mBlogList, which now holds the empty server answer, replaces
			// the old one.
			mAdapter = new WeiboDataAdapter(this, mListView);
			mAdapter.setDataSource(mBlogList);
			mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}		
	}		
	/**
	 * Lays out the screen with the shared custom header and wires the views; loading starts later,
	 * from onResume through getLocation.
	 */
	public void onCreate(Bundle b) {
		Log.v("NearBlogActivity", "onCreate");
		super.onCreateWithCustomHeader(b, R.layout.near_blog);
		mContext = this;
		init();
	}	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Acts only once a grid adapter exists: the pictures are dropped, the adapter takes the
		// new width, and the first page of the current tab is fetched again.
		width = getWindowManager().getDefaultDisplay().getWidth();
		if(mAlbumsAdapter != null){
			mAlbumsList.clear();
			Log.d(TAG,"onConfigurationChanged>>>>>>>>width:" +width);
			mAlbumsAdapter.setWidth(width);		
			getBlogListFromServer();
		}
	}	
	@Override
	protected void onResume() {
		// Skips the lookup when a hand-picked address just came back, because onActivityResult has
		// already started that fetch.
		super.onResume();
		showNotify("NearBlogActivity");
		setTailButtonClickStyle(R.id.main_tab_near);
		Log.d(TAG,"onResume>>>>>>>>>>>>>>>>>>>selectedAdd" + selectedAdd);
		if(!selectedAdd){
			getLocation();			
		}
		//每次从手动选择地址返回,或从其他界面返回重置选择手动定位标志
		selectedAdd = false;
	}

	/**
	 * Every call counts one attempt, and the HANDLER_SET_POI_ADDRESS handler calls this again
	 * while the count is at most 5. A latitude above 0 counts as a fix.
	 */
	private void getLocation() {	
		//记录获取坐标次数
		getAddressCount ++; 			
		//已取得GPS坐标
		if(getAddressVO().getLat() > 0){
			// The cached fix and its name are stored as strings by MySearchListener after a
			// successful reverse geocode.
			SharedPreferences settings = getSharedPreferences("Roadqu", MODE_PRIVATE);    
			double oldLat = Double.parseDouble(settings.getString("key_last_gps_lat","0"));		
			double oldLng = Double.parseDouble(settings.getString("key_last_gps_lng", "0"));		
			String name = settings.getString("key_last_gps_name", "");
			// With nothing cached, the new fix is measured against 0,0.
			double dist = Tools.getGPSDistance(getAddressVO().getLng(), getAddressVO().getLat(), oldLng, oldLat);
			Log.d(TAG,"dist >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + dist);
			// The position is used as-is when it lies within 30 of the point cached in
			// SharedPreferences, as measured by Tools.getGPSDistance. In that case the cached name
			// is shown and no reverse geocode runs. Missing keys parse as 0.
			if(dist > 30 ){
				// The search object is created only once, and every call that sees a moved
				// position schedules a reverse geocode.
				if (mMKSearch == null) {
					// The geocode is posted to mHandler two seconds later, so the request starts
					// on the main thread and the search object must already exist by then.
					mMKSearch = new MKSearch();
					mMKSearch.init(RoadQuContext.mBMapMan, new MySearchListener());
				}							
				//2秒后后调用此方法，取地址信息
				mHandler.postDelayed(new ReverseGeocodeTask(), 2000);
			}else{
				// Close enough: the cached coordinates, not the new fix, become the query
				// position, and the cached name goes to the handler, which shows it and loads the
				// first page.
				lng = oldLng;
				lat = oldLat;
				Message msg = new Message();
				msg.what = HANDLER_SET_POI_ADDRESS;
				msg.obj = name;									
				mHandler.sendMessage(msg);				
			}
		}else{
			//2秒后后调用此方法，获取当前地址
			mHandler.postDelayed(new NoAddressTask(), 2000);
		} 		
	}

	/**
	 * Builds the loading footer in code from a spinner and a text, looks up and wires the views,
	 * and makes this activity the scroll and item listener for both the list and the grid.
	 */
	private void init(){
		refreshLayout = (LinearLayout)findViewById(R.id.refresh_layout);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);		
		progressBar = new ProgressBar(this);
		layout.addView(progressBar, WClayoutParams);
		TextView textView = new TextView(this);
		textView.setText(this.getString(R.string.menuLoadingData));
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextColor(Color.BLACK);
		layout.addView(textView, FFlayoutParams);
		layout.setGravity(Gravity.CENTER);				
		loadingLayout = new LinearLayout(this);
		loadingLayout.setBackgroundColor(Color.TRANSPARENT);
		loadingLayout.setBackgroundResource(0);				
		loadingLayout.addView(layout, WClayoutParams);
		loadingLayout.setGravity(Gravity.CENTER);	
		layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress);
		nowAddrHint = (TextView)findViewById(R.id.nowAddressHint);
		nowAddrHint.setOnClickListener(this);
		btn_back = (ImageButton)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btnRefresh = (ImageButton)findViewById(R.id.btn_refresh);
		btnRefresh.setOnClickListener(this);
		btnBlog = (TextView)findViewById(R.id.btn_blog);
		btnBlog.setBackgroundResource(R.drawable.pic_switch_on); 
		btnBlog.setOnClickListener(this);
		linearGridView = (LinearLayout)findViewById(R.id.linearGridView);
		btnPic = (TextView)findViewById(R.id.btn_pic);
		btnPic.setBackgroundResource(R.drawable.blog_switch_off); 
		btnPic.setOnClickListener(this);				
		loadmore_layout = (LinearLayout)findViewById(R.id.loadmore_layout);
		mListView = (ListView) findViewById(R.id.weiboListView);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		mGridView = (GridView) findViewById(R.id.albumsGridView);
		mGridView.setOnItemClickListener(this);	
		mGridView.setOnScrollListener(this);		
		// One fetch object serves both tabs.
		mBlog = RoadQuManager.buildBlogImpl();
		setTailButtonClickStyle(R.id.main_tab_near);
		// Keeps the address holder for switchTab, which needs a position before it loads anything.
		mAddressVO = getAddressVO();		
	}
		
	/**
	 * Once the base class has built the footer, the tab buttons are routed to onClick by their
	 * ids.
	 */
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

    /**
     * Click handler given to the list adapter. The clicked view must be a LinearLayout holding the
     * uIdText view; its text becomes the profile id in the shared RoadQuContext fields before the
     * profile screen opens.
     */
    View.OnClickListener listener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {

    		LinearLayout layout = (LinearLayout)v;
    		TextView text = (TextView)layout.findViewById(R.id.uIdText);
    		Intent it = new Intent();
    		RoadQuContext.userPofileUid = text.getText().toString();
    		RoadQuContext.userPofileNickName = "";
    		RoadQuContext.userPofileFrom = "detail";
    		it.setClass(NearBlogActivity.this, UserPofileActivity.class);
    		startActivity(it);
    		startAnim();
    	}
    };
    
	/**
	 * Serves both the grid and the list, with mType choosing which data list the position indexes.
	 * The detail screen gets the chosen post through BlogVO.setDetailblog, not through the intent.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

		Intent it = new Intent(this,WeiboDetailListActivity.class);
		//是否是相册页面
		if (mType == 0) {
			//判断相册列表有数据
			if (mAlbumsList == null || position >= mAlbumsList.size())
				return;
			// Positions past the data, such as the footer row at the end of the list, return
			// above, so only real posts open.
			if (position < mAlbumsList.size()) {
				BlogVO.setDetailblog(mAlbumsList.get(position));
				startActivity(it);
				startAnim();
			}
		} else {
			//判断微博列表有数据
			if (mBlogList == null || position >= mBlogList.size())
				return;
			if (position < mBlogList.size()) {
				BlogVO.setDetailblog(mBlogList.get(position));
				startActivity(it);
				startAnim();
			}
		}
	}
		
	/**
	 * Routes the header buttons, the address hint, the tab switches and the footer tabs by view
	 * id.
	 */
	public void onClick(View v) {
		Intent itemintent = new Intent();
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_refresh:
			// Refresh reloads the current tab with isRefresh 1, which lights the refresh icon
			// instead of the progress layout.
			isRefresh = 1;
			switchTab();			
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
			// The shared post draft is cleared before it is marked as an image post, so the
			// compose screen starts empty.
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
			
		case R.id.nowAddressHint: {
			Intent it = new Intent();
			it.setClass(mContext, NearActivity.class);
			startActivityForResult(it, ACTIVITY_REQUEST_CODE_NEARMAIN);
			startAnim();
	    }
        	break;
		case R.id.btn_blog:
			// The post tab loads with isRefresh 0, so getBlogListFromServer shows the progress
			// layout and reuses posts already held instead of fetching again.
			isRefresh = 0;
			mType = 1;
			switchTab();
			break;	
		case R.id.btn_pic:
			isRefresh = 1;
			mType = 0;
			switchTab();			
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A returned address replaces the fix: its coordinates become the query position and the
		// first page is fetched with the refresh icon.
		switch (resultCode) {
		case ACTIVITY_REQUEST_CODE_NEARMAIN: {
				Log.d(TAG,"onActivityResult>>>>>>>>>>>>>>>>>>>>");
				// Reads the address stored under the "addr" extra.
				mAddressVO = (AddressVO)data.getSerializableExtra("addr");
				if (mAddressVO != null) {
					lng = mAddressVO.getLng();
					lat = mAddressVO.getLat();
					//从手动选择界面返回
					selectedAdd = true;
					// selectedAdd is set just above so that the onResume that follows does not
					// relocate over the chosen address.
					isRefresh = 1;
					nowAddrHint.setText(getString(R.string.location)+":"+mAddressVO.getName()+">>");
					getBlogListFromServer();
				}
			}
			break;
		default:
			break;
		}
	}	
	
	/**
	 * 切换tab
	 *
	 */
	private void switchTab() {
		//位置地址已取得
		if(mAddressVO.getLat() != -1){
			//如果是相册部分
			if (mType == 0) {			
				// Each switch restarts the paging of the chosen tab at offset 0 before the first
				// page is fetched.
				mAlbumsStartpos = 0;
				linearGridView.setVisibility(View.VISIBLE);
				btnBlog.setBackgroundResource(R.drawable.pic_switch_off); 
				btnPic.setBackgroundResource(R.drawable.blog_switch_on); 
				mGridView.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE); 							
				
			} else {
				mStartpos = 0;
				btnBlog.setBackgroundResource(R.drawable.pic_switch_on); 
				btnPic.setBackgroundResource(R.drawable.blog_switch_off); 
				linearGridView.setVisibility(View.GONE);
				mGridView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);							
			}
			getBlogListFromServer();
		}else{
			// Without a position only a hint to turn on location is shown, and nothing is fetched.
			showLongToast(getString(R.string.menuOpenGps));
		}
	}

	/**
	 * Acts only when scrolling stops.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			//相册部分
			if (mType == 0) {
				// Grid: the last visible cell must equal the adapter count, stay below 200, and no
				// page may be loading. Example: 40 pictures all shown gives 40 == 40 and 40 < 200,
				// so the offset moves to 40, the load-more bar is shown and that page is
				// requested.
				if (mAlbumsAdapter != null && mAlbumsLastItem == mAlbumsAdapter.getCount() && mAlbumsLastItem < maxTotalCount && !mLoadingMore) {					
					mAlbumsStartpos = mAlbumsStartpos + PAGE_SIZE;
					mHandler.sendEmptyMessage(CMD_LOAD_MORE_ALBUMSLIST);
					Log.d(TAG,"loadMoreData>>>>>>>>>>>>>>>>");
					loadMoreData();
				}
			} else {
				//微博部分
				if (mAdapter != null && mLastItem == mAdapter.getCount() && mLastItem <= maxTotalCount && !mLoadingMore) {
					// List: mLastItem is the last visible position, so it equals the adapter count
					// only when the row after the last post, the footer, is in view. For example,
					// with 40 rows the footer sits at position 40, and seeing it moves the offset
					// to 40.
					mStartpos = mStartpos + PAGE_SIZE;
					Log.d(TAG,"loadMoreData>>>>>>>>>>>>>>>>");
					loadMoreData();
				} else if(mAdapter != null && firstvisibleItem == 0 && autoRefresh){
					//在第一行自动刷新
					autoRefresh = false;
					// Otherwise, resting at the top after the first row changed refreshes the
					// first page once; autoRefresh was cleared just above, so it takes another
					// move to refresh again.
					isRefresh = 1;					
					Log.d(TAG,"switchTab>>>>>>>>>>>>>>>>");
					switchTab();		
				}
			}
		}
	}

	/**
	 * The grid stores one past the last visible cell and the list stores the last visible
	 * position, which is why their end checks in onScrollStateChanged differ.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		if(this.firstvisibleItem != firstVisibleItem ){
			autoRefresh = true;
		}
		this.firstvisibleItem = firstVisibleItem;				
		//相册页面
		if (mType == 0) {
			mAlbumsLastItem = firstVisibleItem + visibleItemCount;
		} else {
			mLastItem = firstVisibleItem + visibleItemCount - 1;
			// Once the visible range reaches the server total or the cap of 200, the footer is
			// removed so no further page seems to be pending.
			if ((firstVisibleItem + visibleItemCount) >= mTotalCount || mLastItem >= maxTotalCount) {
				mListView.removeFooterView(loadingLayout);
			}
		}
	}

	private void getBlogListFromServer() {

		if (Tools.isNetworkAvailable(this)) {
			if(isRefresh != 1){
				mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
			}else{
				mHandler.sendEmptyMessage(CMD_REFRESH_ON);
			}			
			//从第一条开始取
			mStartpos = 0;
			// Always fetches the first page of the current tab, but only the list offset is reset
			// just above; switchTab resets the grid offset. Nothing is requested without a token.
			HashMap<String, String> params = new HashMap<String, String>();
			if (getToken() != null) {
				params.put("token", getToken());
				params.put("startpos", String.valueOf(mStartpos));
				params.put("eachpage", String.valueOf(PAGE_SIZE));
				//查找范围
				params.put("radius", mRadius);
				params.put("lng", String.valueOf(lng));
				params.put("lat", String.valueOf(lat));
				Runnable r = new Runnable() {
					public void run() {
						int size = 0;
						Message msg = new Message();
						try {
 							//相册部分
							if (mType == 0) {
								if (mAlbumsList != null) {
									size = mAlbumsList.size();
								}		
								// A request goes out only when the grid is empty or a refresh is
								// asked for; otherwise the pictures already held are shown again.
								if (size == 0 || isRefresh == 1) {
									mAlbumsList = mBlog.getWeiBoList(mHandler,
											"https://www.travelhub.example/api/mobile/discover/searchpicture",
											params, isRefresh, "nearAlbums");
								} 
								// A null result sends no message, so the view on screen stays as
								// it was.
								if (mAlbumsList != null) {
									if (mAlbumsList.size() > 0) {
										//显示相册界面
										mHandler.sendEmptyMessage(CMD_SHOW_GRIDVIEW);										
									}else{
										//没有数据
										mHandler.sendEmptyMessage(CMD_NO_DATE);
									}						
								}							
							//微博消息部分
							} else {
								if (mBlogList != null) {
									size = mBlogList.size();
								}						
								// Example: returning to the post tab with isRefresh 0 and 40 posts
								// held sends no request, and CMD_SHOW_LISTVIEW rebuilds the
								// adapter from those 40.
								if (size == 0 || isRefresh == 1) {
									mBlogList = mBlog.getWeiBoList(mHandler,
											"https://www.travelhub.example/api/mobile/discover/searchdoing", params,
											isRefresh, "nearBlog");
								}
								if (mBlogList != null) {
									if (mBlogList.size() > 0) {
										//显示列表
										mHandler.sendEmptyMessage(CMD_SHOW_LISTVIEW);										
									} else{
										//没有数据
										mHandler.sendEmptyMessage(CMD_NO_DATE);
									}
								}	
							}
							//隐藏刷新图标
							mHandler.sendEmptyMessage(CMD_REFRESH_OFF);
						} catch (IOException e) {
							// On failure only CMD_NET_FAIL is sent; its handler queues the
							// refresh-off and progress-close messages itself.
							msg.what = CMD_NET_FAIL;
							mHandler.sendMessage(msg);
						} catch (JSONException e) {
							msg.what = CMD_NET_FAIL;
							mHandler.sendMessage(msg);
						}
						//不是刷新关闭工具条
						if(isRefresh != 1){
							// Closes the progress layout only for loads that opened it; refresh
							// loads hide the icon through CMD_REFRESH_OFF instead.
							mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
						}
					}
				};
				// The worker reads mType and isRefresh when it runs, not at the moment it was
				// started.
				new Thread(r).start();
			}
		} else {
			mHandler.sendEmptyMessage(CMD_NET_FAIL);
		}
	}	

	//加载更多数据
	private void loadMoreData() {
		// Requests the page at the offset that onScrollStateChanged has already moved forward,
		// passing 2 as the mode to getWeiBoList.
		if (Tools.isNetworkAvailable(this)) {
			Log.d(TAG,"loadMoreData>>>>>>>>>>>>>>>");
			HashMap<String, String> params = new HashMap<String, String>();
			if (getToken() != null) {
				params.put("token", getToken());
				// Each tab pages with its own offset.
				if (mType == 0) {
					params.put("startpos", String.valueOf(mAlbumsStartpos));
				} else {
					params.put("startpos", String.valueOf(mStartpos));
				}				
				params.put("eachpage", String.valueOf(PAGE_SIZE));
				params.put("radius", mRadius);
				params.put("lng", String.valueOf(lng));
				params.put("lat", String.valueOf(lat));
				Runnable r = new Runnable() {
					public void run() {
						
						// The temp lists are emptied before the fetch, and CMD_SHOW_MORE appends
						// them to the visible list only when the fetch returned rows. When no page
						// comes, the offset steps back so the next scroll asks for it again.
						if (mBlogList_temp != null) {
							mBlogList_temp.clear();
						}
						if (mAlbumsList_temp != null) {
							mAlbumsList_temp.clear();
						}

						try {
							//相册部分
							if (mType == 0) {								
								// The fetched page replaces the temp list object, and
								// CMD_SHOW_MORE appends it to the visible data on the main thread.
								mAlbumsList_temp = mBlog.getWeiBoList(mHandler,
												"https://www.travelhub.example/api/mobile/discover/searchpicture", params,
												2, "nearAlbums");
								if (mAlbumsList_temp != null && mAlbumsList_temp.size() > 0) {
									mHandler.sendEmptyMessage(CMD_SHOW_MORE);
									// Returning skips the rollback below, so the advanced offset
									// stays in place for the next page.
									return;
								}
							//微博消息部分
							} else {								
								mBlogList_temp = mBlog.getWeiBoList(mHandler,
										"https://www.travelhub.example/api/mobile/discover/searchdoing", params, 2,
										"nearBlog");
								if (mBlogList_temp != null && mBlogList_temp.size() > 0) {
									mHandler.sendEmptyMessage(CMD_SHOW_MORE);
									return;
								}
							}							
						} catch (IOException e) {
							e.printStackTrace();
							// After an error both the toast and the rollback below are queued.
							mHandler.sendEmptyMessage(CMD_NET_FAIL);
						} catch (JSONException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(CMD_NET_FAIL);
						}
						// Reached on an empty or null page or after an error, and posted to the
						// main thread so offsets and mLoadingMore change only there.
						mHandler.post(mLoadMoreFailed);
					}
				};
				// Set before the thread starts, so later scroll stops are ignored until
				// CMD_SHOW_MORE or mLoadMoreFailed clears it.
				mLoadingMore = true;
				new Thread(r).start();
			}
		} else {
			// With no network the offset that the scroll already moved forward is rolled back as
			// well.
			mHandler.post(mLoadMoreFailed);
			mHandler.sendEmptyMessage(CMD_NET_FAIL);
		}
	}	

	/**
	 * 没取到下一页：在主线程退回开始位置，隐藏加载提示，下次滚动重新取
	 */
	private final Runnable mLoadMoreFailed = new Runnable() {
		// Example: a failed second page of posts moves mStartpos from 40 back to 0, so the next
		// stop at the end asks for offset 40 again.
		public void run() {
			if (mType == 0) {
				mAlbumsStartpos = mAlbumsStartpos - PAGE_SIZE;
			} else {
				mStartpos = mStartpos - PAGE_SIZE;
			}
			loadmore_layout.setVisibility(View.GONE);
			mLoadingMore = false;
		}
	};

	/**
	 * 线程，通知重新获取当前位置
	 */
	class NoAddressTask implements Runnable {
		/**
		 * Runs on the main thread two seconds after getLocation posted it. Starting from a count
		 * of 0, six attempts run in a row before the handler falls back to the hand-select hint.
		 */
		public void run() {
			Message msg = new Message();
			msg.what = HANDLER_SET_POI_ADDRESS;
			msg.obj = null;			
			mHandler.sendMessage(msg);
		}
	}	
	
	/**
	 * 线程，从百度获取地址详细信息
	 */
	class ReverseGeocodeTask implements Runnable {
		/**
		 * GeoPoint takes integer microdegrees, so each degree value is scaled by one million and
		 * truncated; a latitude of 30.5 becomes 30500000. The address holder is read again when
		 * this runs, two seconds after the check in getLocation.
		 */
		public void run() {
			mMKSearch.reverseGeocode(
					new GeoPoint((int)(getAddressVO().getLat()* 1E6),(int)(getAddressVO().getLng()* 1E6)));
		}
	}

	/**
	 * Only the address callback does any work; the other search callbacks are empty.
	 */
	public class MySearchListener implements MKSearchListener {
		public MySearchListener() {
		}

		/**
		 * On success the current fix becomes the query position, the address text goes to the
		 * handler, and the fix and its name are cached, so a later lookup within 30 reuses them
		 * without a geocode.
		 */
		public void onGetAddrResult(MKAddrInfo result, int iError) {
			if (result != null) {
				Log.d(TAG,"onGetAddrResult>>>>>>>>>>>>>>>>>>>>>>>>>>");
				lng = getAddressVO().getLng();
				lat = getAddressVO().getLat();
				Message msg = new Message();
				msg.what = HANDLER_SET_POI_ADDRESS;
				msg.obj = result.strAddr;									
				mHandler.sendMessage(msg);
				
				// commit writes the cache synchronously before the callback returns.
				SharedPreferences settings = getSharedPreferences("Roadqu", MODE_PRIVATE);    
				SharedPreferences.Editor editor = settings.edit();    
			    editor.putString("key_last_gps_lat",
			    		String.valueOf(getAddressVO().getLat()));
			    editor.putString("key_last_gps_lng",
			    		String.valueOf(getAddressVO().getLng()));
			    editor.putString("key_last_gps_name",
			    		String.valueOf(result.strAddr));
			    editor.commit();		    							
			} else {
				// No address came back: a null address retries, then loads the list for this fix.
				lng = getAddressVO().getLng();
				lat = getAddressVO().getLat();
				mHandler.sendEmptyMessage(HANDLER_SET_POI_ADDRESS);
			}
		}				
		public void onGetPoiResult(MKPoiResult result, int type, int iError) {}
		public void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError) {}
		public void onGetTransitRouteResult(MKTransitRouteResult result, int iError) {}
		public void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError) {}
		public void onGetBusDetailResult(MKBusLineResult result, int iError) {}
	}
		
	/** 数据Hander处理 */
	private final Handler mHandler = new Handler() {
		// Runs on the main thread; every view change requested by the worker threads passes
		// through here. Most cases finish by removing pending messages of the same kind, so queued
		// duplicates are dropped.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			//切换到当前位置
	        case HANDLER_SET_POI_ADDRESS:	        	
	        	// A non-null object is an address text; null means no location or address yet and
	        	// drives the retry above.
	        	if(msg.obj != null){	
	        		// The address text replaces the hint, and the first page of the current tab is
	        		// fetched.
	        		nowAddrHint.setText((msg.obj).toString());
		            getBlogListFromServer();
	        	}else{
	        		// Past five attempts the hand-select hint is shown and the list is fetched
	        		// with whatever lat and lng hold.
	        		if(getAddressCount <= 5){
	        			getLocation();
	        		}else{
						//设置正在加载进度条不可见
						layoutProgress.setVisibility(View.GONE);
						nowAddrHint.setText(
								new StringBuilder(getString(R.string.location))
									.append(":")
									.append(getString(R.string.hand_select_location))
									.append(" >>")
								.toString()
							);
						getBlogListFromServer();	        			
	        		}
	        	}	       		        	
				break;	
			//返回登录界面
			case 44:
				// Opens the sign-in screen, drops other pending 44 messages and closes this
				// screen.
				Intent itemintent = new Intent();
				itemintent.setClass(mContext, SignActivity.class);
				startActivity(itemintent);
				startAnim();
				removeMessages(44);
				finish();
			break;				
			//网络错误显示hint
			case CMD_NET_FAIL:
				//设置正在加载进度条不可见
				mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
				//隐藏刷新图标
				mHandler.sendEmptyMessage(CMD_REFRESH_OFF);					
				// Both indicators are queued off before the toast, so a failure in either load
				// path clears the spinner.
				showLongToast(getString(R.string.menuNetFail));
				removeMessages(CMD_NET_FAIL);
				break;
			//显示列表
			case CMD_SHOW_LISTVIEW:
				// The total comes from the first post's count, and the footer is added only when
				// the server holds more than the adapter shows and no footer is attached yet.
				// Example: 40 posts with a total of 95 add the footer; a total of 40 does not.
				mTotalCount = 0;
				if (mBlogList != null) {
					if (mBlogList.size() != 0) {
						mTotalCount = mBlogList.get(0).getCount();
					}
					mAdapter = new WeiboDataAdapter(NearBlogActivity.this, mListView);
					mAdapter.setDataSource(mBlogList);
					mAdapter.setListener(listener);					
					if (mAdapter.getCount() < mTotalCount && mListView.getFooterViewsCount() < 1) {
						mListView.addFooterView(loadingLayout);
					}
				}
				mListView.setAdapter(mAdapter);
				removeMessages(CMD_SHOW_LISTVIEW);
				break;
			//添加更多列表数据
			case CMD_SHOW_MORE:				 
				// Appends the new page to the list the adapter already holds and redraws it, so
				// the scroll position is kept; mLoadingMore is cleared whether or not anything was
				// appended.
				if (mType == 0) {					
					if (mBlogList_temp != null && mAlbumsAdapter != null) {
						mAlbumsList.addAll(mAlbumsList_temp);
						mAlbumsAdapter.notifyDataSetChanged();
						loadmore_layout.setVisibility(View.GONE);						
					}
				} else {
					if (mBlogList_temp != null && mAdapter != null) {
						mBlogList.addAll(mBlogList_temp);
						mAdapter.notifyDataSetChanged();
						loadmore_layout.setVisibility(View.GONE);
					}
				}
				mLoadingMore = false;
				removeMessages(CMD_SHOW_MORE);
				break;
			//显示刷新图标	
			case CMD_REFRESH_ON:
				//刷新按钮
				btnRefresh.setBackgroundResource(R.drawable.btn_refresh_focus);
				//设置刷新按钮可见
				refreshLayout.setVisibility(View.VISIBLE);
				removeMessages(CMD_REFRESH_ON);
				break;				
			//隐藏刷新图标	
			case CMD_REFRESH_OFF:
				//刷新按钮
				btnRefresh.setBackgroundResource(R.drawable.btn_refresh);
				//设置刷新按钮
	        	refreshLayout.setVisibility(View.GONE);
				removeMessages(CMD_REFRESH_OFF);				
				break;			
				
			//显示刷新进度条
			case CMD_SHOW_PROGRESS_BAR:
				layoutProgress.setVisibility(View.VISIBLE);
				removeMessages(CMD_SHOW_PROGRESS_BAR);
				break;
			//关闭刷新进度条	
			case CMD_CLOSE_PROGRESS_BAR:
				layoutProgress.setVisibility(View.GONE);
				removeMessages(CMD_CLOSE_PROGRESS_BAR);
				break;			
			//显示相册列表
			case CMD_SHOW_GRIDVIEW:
				// The new adapter gets the screen width, read again here, and the picture list
				// just fetched.
				if (mAlbumsList != null) {
					mAlbumsAdapter = new AlbumsAdapter(NearBlogActivity.this,mGridView);
					//将手机分辨率的宽度作为参数传递给适配器
					width = getWindowManager().getDefaultDisplay().getWidth();										
					mAlbumsAdapter.setWidth(width);
					mAlbumsAdapter.setDataSource(mAlbumsList);					
				}
				mGridView.setAdapter(mAlbumsAdapter);
				removeMessages(CMD_SHOW_GRIDVIEW);
				break;
			//加载进度	
			case CMD_LOAD_MORE_ALBUMSLIST:
				// Shows the grid's load-more bar while the next page is on its way.
				loadmore_layout.setVisibility(View.VISIBLE);
				removeMessages(CMD_LOAD_MORE_ALBUMSLIST);
				break;						
			//没有数据   
			case CMD_NO_DATE:
				// Empties the post list or hides the grid's load-more bar, then tells the user
				// that nothing is nearby.
				clearOldData();
				Tools.showLongToast(mContext,
						getString(R.string.near_no_data));
				removeMessages(CMD_NO_DATE);				
				break;					
			default:
				break;
			}
		}
	};
}
