/*
 * Shows a server-fetched list of hot sights in a ListView, loaded in pages, and opens a sight's
 * detail screen on tap. Network calls run on background threads that only post message codes to
 * mHandler, which makes every view change on the UI thread. getSightListFromServer loads the first
 * page. It is called from init, the refresh button and a scroll back to the top.
 * onScrollStateChanged calls loadMoreSightList when the footer row is reached. mStartpos advances
 * by PAGE_SIZE before each more-load and goes back on failure, and mLoadingMore keeps only one
 * more-load running at a time.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.live.impl.HotSightDataAdapter;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.PostIinfoVO;
import com.zenvarex.roadqu.vo.SightVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

// 热门景点

public class HotSightActivity extends BaseActivity implements View.OnClickListener,AbsListView.OnScrollListener,AdapterView.OnItemClickListener  {
private static final String TAG="HotSightActivity";
private IBlog mBlog;
private Context mContext;

/**
 * Request code passed with the NearActivity launch from the nowAddressHint click.
 */
private static final int ACTIVITY_REQUEST_CODE_NEARMAIN=99;
	private static final int CMD_SHOW_LISTVIEW = 100;  
	private static final int CMD_SHOW_MORE = 101;  
    private static final int CMD_REFRESH_OFF = 11;  
    private static final int CMD_SHOW_PROGRESS_BAR = 103;  
    private static final int CMD_CLOSE_PROGRESS_BAR = 104;  
    private static final int CMD_NET_FAIL = 55;  // 网络错误
    private static final int CMD_LOAD_MORE_ALBUMSLIST=107;
    private static final int CMD_NO_DATA=110;//获取不到数据
    private static final int CMD_LOAD_MORE_FAIL=108;//加载更多失败
    private static final int CMD_REFRESH_ON=111;//刷新按钮变亮
	   private LinearLayout layoutProgress;
	    //刷新按钮
	    private LinearLayout refreshLayout;
	
	
	/**
	 * 页面数据量
	 */
	private static final int PAGE_SIZE = 100;		
		 /**
		  * Cap on the last visible row position; once mLastItem passes it, scrolling no longer
		  * triggers more-loads.
		  */
		 private static final int maxTotalCount=200;//最多加载的景点数
		 /**
		  * Static, so the value is shared by every instance of this activity. It is the
		  * server-reported total, read from the first item in CMD_SHOW_LISTVIEW.
		  */
		 private static int mTotalCount = 0;	
		 private ImageButton btnRefresh;//刷新
		private ImageButton      btn_back;
		private ListView mListView;//listview
		/**
		 * Position of the last visible row, footer included. When the loading footer is last, its
		 * position equals the data count, which is what onScrollStateChanged compares against.
		 */
		private int mLastItem = 0;//listview最后一项
		/**
		 * Offset sent as startpos. Full loads reset it to 0 and each more-load adds PAGE_SIZE, so
		 * the second page requests 100.
		 */
		private int mStartpos = 0;//开始位置
		private boolean mLoadingMore = false;//正在加载更多
	    private LinearLayout.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    private LinearLayout.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		private LinearLayout loadingLayout;
		private LinearLayout loadmore_layout;//加载更多
		/**
		 * First visible position from the previous onScroll call, kept so a change can be
		 * detected.
		 */
		private int firstvisibleItem;
		/**
		 * Set whenever the first visible row changes and cleared when it triggers a reload, so
		 * each return to the top refreshes only once.
		 */
		private boolean autoRefresh = false;//自动刷新
		private HotSightDataAdapter mAdapter = null;//adapter
		private ArrayList<SightVO> mSightList = new ArrayList<SightVO>();		
		/**
		 * Filled by the more-load thread and appended to mSightList on the UI thread in
		 * CMD_SHOW_MORE.
		 */
		private ArrayList<SightVO> mSightList_temp = new ArrayList<SightVO>();
		private  ProgressBar progressBar;
		
		/**
		 * 1 means the refresh-button style: the refresh indicator is shown instead of the progress
		 * bar, and a fetch happens even when the list already has items. It is also passed to
		 * getHotSightList, while more-loads pass 2.
		 */
		private int isRefresh=1;
		/**
		 * Built as a field of the activity, so it handles messages on the thread that created the
		 * activity. Background threads post codes here instead of touching views.
		 */
		private final Handler mHandler = new Handler() {
		 
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				 
				
				case CMD_SHOW_MORE: {
					if (mSightList_temp != null && mAdapter != null) {
						mSightList.addAll(mSightList_temp);
						mAdapter.notifyDataSetChanged();
						loadmore_layout.setVisibility(View.GONE);//隐藏加载视图
					}
					mLoadingMore = false;
					// Drops any further queued copies of this same code, so duplicates posted
					// while this one waited are discarded.
					this.removeMessages(CMD_SHOW_MORE);
					break;
				}
				/**
				 * 加载更多失败：退回起始位置，下次滚动重新加载这一页
				 */
				case CMD_LOAD_MORE_FAIL:
				{
					// Example: a failed second page moves 100 back to 0, so the next more-load
					// asks for 100 again.
					mStartpos -= PAGE_SIZE;
					mLoadingMore = false;
					this.removeMessages(CMD_LOAD_MORE_FAIL);
					break;
				}
				 
			 
				/**
				 * 刷新按钮恢复
				 */
				case CMD_REFRESH_OFF:
				{
					btnRefresh.setBackgroundResource(R.drawable.btn_refresh);
					refreshLayout.setVisibility(View.GONE);
					this.removeMessages(CMD_REFRESH_OFF);
					break;
				}
				case CMD_REFRESH_ON:
				{
					btnRefresh.setBackgroundResource(R.drawable.btn_refresh_focus);
					refreshLayout.setVisibility(View.VISIBLE);
					this.removeMessages(CMD_REFRESH_ON);
					break;
				}
			
				case CMD_SHOW_PROGRESS_BAR: {
					layoutProgress.setVisibility(View.VISIBLE);
					this.removeMessages(CMD_SHOW_PROGRESS_BAR);
					break;
				}
				
				case CMD_CLOSE_PROGRESS_BAR: {
					layoutProgress.setVisibility(View.GONE);
					this.removeMessages(CMD_CLOSE_PROGRESS_BAR);
					break;
				}
			
				case CMD_LOAD_MORE_ALBUMSLIST: {
					loadmore_layout.setVisibility(View.VISIBLE);
					this.removeMessages(CMD_LOAD_MORE_ALBUMSLIST);
					break;
				}
				
				/**
				 * 展示数据
				 */
				case CMD_SHOW_LISTVIEW:
				{
					// The footer is added only when fewer rows are shown than the total, for
					// example 100 of 150. The footer-count check stops a refresh from adding it a
					// second time.
					mTotalCount = 0;
	    			if ( mSightList != null)
	    			{
	    				if(mSightList.size()!=0)
	    				{
	    					mTotalCount =mSightList.get(0).getCount();//总数
	    				}
	    				// A new adapter is bound on every full load rather than updating the old
	    				// one.
	    				mAdapter = new HotSightDataAdapter(HotSightActivity.this, mListView);
	    				mAdapter.setDataSource(mSightList);
	    				if (mAdapter.getCount() < mTotalCount && mListView.getFooterViewsCount() < 1)
	    				{
	    					mListView.addFooterView(loadingLayout);
	    				}
	    			}
					
					mListView.setAdapter(mAdapter);
					this.removeMessages(CMD_SHOW_LISTVIEW);
					break;
				}
				
				case CMD_NO_DATA:
				{
					// Rebinds the current, empty list and drops the footer before the toast.
					clearOldData();
					Tools.showLongToast(mContext, getString(R.string.near_no_data));
					this.removeMessages(CMD_NO_DATA);
					break;
				}
					
				case CMD_NET_FAIL:
				{
					// These are posted rather than run inline, so they execute after this message
					// finishes.
					mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
					mHandler.sendEmptyMessage(CMD_REFRESH_OFF);
					showLongToast(getString(R.string.menuNetFail));
					this.removeMessages(CMD_NET_FAIL);
					break;
				}
				
				/**
             	 * 切换到登陆界面
             	 */
             	case 44:
             		{
             			// Opens SignActivity and finishes this activity, so back navigation does
             			// not return here.
             			Intent itemintent = new Intent();
             			itemintent.setClass(mContext, SignActivity.class);
             			startActivity(itemintent);
             			startAnim();
             			this.removeMessages(44);
     					finish();
             			break;
             		}	
		
				
				}
			}
		};
		 /**
		  * Removes the loading footer if present and binds a fresh adapter to mSightList, leaving
		  * the list showing whatever mSightList holds.
		  */
		 private void clearOldData()
			{
				if(mListView.getFooterViewsCount()>0)
				{
					mListView.removeFooterView(loadingLayout);
				}
				mAdapter = new HotSightDataAdapter(HotSightActivity.this,mListView);
				mAdapter.setDataSource(mSightList);
				mListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
			}		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			Log.v(TAG, "onCreate");
			super.onCreateWithCustomHeader(savedInstanceState,
					R.layout.hot_sight);	
			mContext = this;
			init();
		}


        @Override
        protected void onResume()
        {
            super.onResume();
            showNotify("HotSightActivity");
        }

		
		/**
		 * Builds the footer view in code (a spinner beside a loading label, centred), looks up the
		 * layout views, wires the listeners and starts the first load. isRefresh starts at 1, so
		 * that first load shows the refresh indicator rather than the progress bar.
		 */
		private void init() {
			refreshLayout = (LinearLayout) findViewById(R.id.refresh_layout);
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
	        // A resource id of 0 clears any background drawable, leaving the footer transparent.
	        loadingLayout.setBackgroundResource(0);
	        loadingLayout.addView(layout, WClayoutParams);
	        loadingLayout.setGravity(Gravity.CENTER);
	        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
			
			
		    btn_back = (ImageButton) findViewById(R.id.btn_back);
		    btn_back.setOnClickListener(this);
		    btnRefresh = (ImageButton) findViewById(R.id.btn_refresh);
		    btnRefresh.setOnClickListener(this);
			loadmore_layout = (LinearLayout) findViewById(R.id.loadmore_layout);
			mListView=(ListView) findViewById(R.id.weiboListView);
			mListView.setOnItemClickListener(this);
			mListView.setOnScrollListener(this);
			mBlog = RoadQuManager.buildBlogImpl();
			setTailButtonClickStyle(R.id.main_tab_near);
			getSightListFromServer();
		}
		
		/**
	     * 设置底层按钮的监听事件
	     */
	    protected void initFooter() {
	        // Routes each tab button to this class's onClick, which maps their ids to other
	        // screens. This only happens when the base class has a footer layout.
	        super.initFooter();
	        // 绑定事件
	        displayUnread();
	        if (layoutFooter != null){
	            // 附近
	            btn_home_near.setOnClickListener(this);
	            // 发照片按钮
	            btn_home_camera.setOnClickListener(this);
	            // 我
	        	btn_home_me.setOnClickListener(this);
	            // 更多
	            btn_home_more.setOnClickListener(this);
	            // 提到我微博
	            btn_home_mention.setOnClickListener(this);
	        }
	    }
		  /**
		   * Reads the user id from the clicked row's uIdText and hands it to UserPofileActivity
		   * through static RoadQuContext fields. The clicked view must be a LinearLayout that
		   * contains uIdText.
		   */
		  View.OnClickListener listener = new View.OnClickListener() {
		    	public void onClick(View v) { 
		    		LinearLayout row=(LinearLayout) v;
		    		TextView text=(TextView) row.findViewById(R.id.uIdText);
		    		Intent it = new Intent();
		        	RoadQuContext.userPofileUid= text.getText().toString();
		        	RoadQuContext.userPofileNickName="";
		        	RoadQuContext.userPofileFrom="detail";
		        	it.setClass(HotSightActivity.this,UserPofileActivity.class);
		            startActivity(it);
		            startAnim();
		    	}
		    	
		    };

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
	          // The footer row's position equals the list size, so this bound skips taps on it.
	          if(mSightList!=null&&position<mSightList.size())
	           {
	        	   if(position<mSightList.size())
	        	   {
	        		   // The sight id is passed through the static RoadQuContext.sightId, not as
	        		   // an intent extra.
	        		   RoadQuContext.sightId=mSightList.get(position).getId(); 
	        		   Intent it = new Intent(HotSightActivity.this,
	        				   SightDetailActivity.class);
	        		   startActivity(it);
	        		   startAnim();
	        	   }
	        	}	   
		}
		
		@Override
		public void onClick(View v) {
			Intent itemintent = new Intent();
			switch (v.getId()) {
			// 返回键
			case R.id.btn_back:

				finish();
				break;
			case R.id.btn_refresh:
                // Forces a full reload even when rows are already shown.
                isRefresh=1;
		    	getSightListFromServer();
				break;
			case R.id.main_tab_me:
			{
				itemintent.setClass(mContext, MainBlogActivity.class);
				startActivity(itemintent);
				startAnim();
				break;
			}
			
			case R.id.main_tab_near: {
				itemintent.setClass(mContext, DiscoverActivity.class);
				startActivity(itemintent);
				startAnim();
				// Unlike the other tabs, this one finishes the current screen.
				finish();
				
				break;
			}
			// 发照片按钮
			case R.id.main_tab_camera: {
				itemintent.setClass(mContext, PostWeiboActivity.class);
				// Resets the shared post state before marking the source as an image.
				PostIinfoVO.clearAll();
				PostIinfoVO.setFrom("image");
				startActivity(itemintent);
				startAnim();
				break;
			}
			
			// 提到我微博
			case R.id.main_tab_mention: {
				itemintent.setClass(mContext, MentionBlogActivity.class);
				startActivity(itemintent);
				startAnim();
				break;
			}
			case R.id.main_tab_more: {
				itemintent.setClass(mContext, MoreMenuActivity.class);
				startActivity(itemintent);
				startAnim();
				break;
			}
			case R.id.nowAddressHint: {
				Intent it = new Intent();
				it.setClass(mContext, NearActivity.class);
				startActivityForResult(it,ACTIVITY_REQUEST_CODE_NEARMAIN);
				startAnim();
				break;
			}
			default:
				break;
		 
		} 
}
/**
	 * 滚动监听
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Acts only once scrolling stops, not on every scroll step.
		if(scrollState == SCROLL_STATE_IDLE){
			// Example: 100 rows with the footer at position 100 visible gives mLastItem 100, which
			// equals count 100 and is within 200, so a load at startpos 100 begins.
			if( mAdapter != null && mLastItem == mAdapter.getCount() && mLastItem<=maxTotalCount && !mLoadingMore){
				mLoadingMore = true;
				mStartpos += PAGE_SIZE;
				Log.d(TAG, "loadMoreSightList>>>>>>>>>>>>>>>>");
				loadMoreSightList();
		}
			//下拉刷新
			else if (mAdapter != null && firstvisibleItem==0 && autoRefresh){
				autoRefresh = false;
				isRefresh=1;
				Log.d(TAG, "getSightList>>>>>>>>>>>>>>>>");
				getSightListFromServer();
			}
		}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Any change of the first visible row arms the top-of-list refresh.
		if(this.firstvisibleItem != firstVisibleItem){
			autoRefresh = true;
		}
		this.firstvisibleItem = firstVisibleItem;
		mLastItem = firstVisibleItem + visibleItemCount -1;
		// Drops the footer once every row up to the total is visible or the cap is reached.
		// Example: 95 + 6 = 101 is at least a total of 100.
		if( firstVisibleItem + visibleItemCount >= mTotalCount || mLastItem>=maxTotalCount)
		{
			mListView.removeFooterView(loadingLayout);
		}
	}
	/**
	 * 获取全部数据
	 */

	  private void getSightListFromServer()
	{
		// With no network, no thread starts and only the failure message is posted.
		if(Tools.isNetworkAvailable(this)==true)
		{
			if(isRefresh!=1){
			 mHandler.sendEmptyMessage( CMD_SHOW_PROGRESS_BAR );
			}else
			{
				mHandler.sendEmptyMessage( CMD_REFRESH_ON );
			}
				// A full load always restarts from offset 0.
				mStartpos=0;
				HashMap<String,String> map = new HashMap<String,String>();
				// Without a token no request is made and no further message is posted.
				if (getToken()!=null)
				{
					map.put("token", getToken());
					map.put("startpos", String.valueOf(mStartpos));
					map.put("eachpage", String.valueOf(PAGE_SIZE));
					
					
					// The blocking network call runs off the UI thread. Its result reaches the
					// screen only through messages to mHandler.
					Runnable r = new Runnable() {
						
						
						@Override
						public void run() {
							try 
							{
								int size=0;
								if(mSightList==null)
								{
									size=0;
								}else
								{
									size=mSightList.size();
								}
								// Skips the network when rows are already shown and this is not a
								// refresh.
								if (size == 0 || isRefresh==1)
								{
									ArrayList<SightVO> list =  mBlog.getHotSightList(mHandler,"https://www.travel-app.example/api/mobile/area/hotscenic",map,isRefresh,"hotSight");
									if (list != null || size == 0)//刷新失败(null)时保留已显示的列表
									{
										mSightList = list;
									}
								}
								
								// A null list after a first load posts neither show nor no-data,
								// only the refresh reset below.
								if(mSightList!=null){
									if(mSightList.size()>0){
										mHandler.sendEmptyMessage(CMD_SHOW_LISTVIEW);
									}else
									{
										mHandler.sendEmptyMessage(CMD_NO_DATA);
									}
								}
								// Posted on every successful path so the refresh indicator always
								// goes back to normal.
								mHandler.sendEmptyMessage(CMD_REFRESH_OFF);
							} catch (IOException e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(CMD_NET_FAIL);
							} catch (JSONException e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(CMD_NET_FAIL);
							}
							// Runs after both success and failure, so a progress bar shown at the
							// start is always closed.
							if(isRefresh!=1){
							 mHandler.sendEmptyMessage( CMD_CLOSE_PROGRESS_BAR );
							}
						}
					};				
					new Thread(r).start();
				}
		}else
		{
			mHandler.sendEmptyMessage(CMD_NET_FAIL);
		}
	}

	
	/**
	 * Fetches the page at the mStartpos that the caller has already advanced. A null result or an
	 * exception posts CMD_LOAD_MORE_FAIL, which rolls the offset back and clears mLoadingMore.
	 */
	private void loadMoreSightList()
	{
		if(Tools.isNetworkAvailable(this)==true)
		{
			Log.d(TAG, "loadMoreAlbumsData>>>>>>>>>>>>>>>");
			HashMap<String,String> map = new HashMap<String,String>();
			if (getToken()!=null)
			{
				map.put("token", getToken());
				map.put("startpos", String.valueOf(mStartpos));
				map.put("eachpage", String.valueOf(PAGE_SIZE));
				Runnable r = new Runnable() {
					
					@Override
					public void run() 
					{
						if (mSightList_temp != null)
						{
							// Empties the previous batch so that rows already appended are not
							// added twice.
							mSightList_temp.clear();
						}
						try {
							// Flag 2 marks this call as a more-load, unlike the full-load values
							// of isRefresh.
							mSightList_temp = mBlog.getHotSightList(mHandler,"https://www.travel-app.example/api/mobile/area/hotscenic",map,2,"hotSight");
							if (mSightList_temp != null)
							{
								mHandler.sendEmptyMessage(CMD_SHOW_MORE);
							}else
							{
								mHandler.sendEmptyMessage(CMD_LOAD_MORE_FAIL);
							}
						} catch (IOException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(CMD_NET_FAIL);
							// Both codes are needed: one shows the error, the other restores the
							// offset and the loading flag.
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
		}else
		{
			// Offline: the caller has already set mLoadingMore and advanced the offset, so the
			// failure code must undo both.
			mHandler.sendEmptyMessage(CMD_NET_FAIL);
			mHandler.sendEmptyMessage(CMD_LOAD_MORE_FAIL);
		}
	}

}
