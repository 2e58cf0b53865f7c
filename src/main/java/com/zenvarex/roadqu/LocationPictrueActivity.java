/*
 * Shows a grid of pictures for one location, fetched page by page through IBlog on background
 * threads. The first page is loaded by getPictrueByLID on create, on the title-bar button and
 * after a configuration change; later pages are loaded by loadMoreAlbumsData when scrolling stops
 * at the end of the grid. Worker threads send message codes or post runnables to mHandler, which
 * runs on the main thread and builds the adapter, appends pages, toggles the progress and hint
 * views, or closes the screen on network failure. mAlbumsList is shared by the adapter and the
 * fetch threads, and mStartpos holds the offset of the page being fetched.
 */
package com.zenvarex.roadqu;

import android.content.Context;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.nearby.impl.AlbumsAdapter;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.BlogVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class LocationPictrueActivity extends BaseActivity
    implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private static final String TAG = "LocationPictrueActivity";
    /**
     * Sent as "eachpage" and also the step by which mStartpos moves forward or back, so offsets
     * are always multiples of 20.
     */
    private static final int PAGE_SIZE = 20;
    private Context mContext;
    private LinearLayout loadingLayout;
    private ImageButton refreshBtn;
	private LinearLayout layoutProgress;
	private ProgressBar progressBar;
	private GridView mGridView;
	private Button loadMore;
	private TextView loadMoreHint;
	private AlbumsAdapter mAlbumsAdapter = null;
	private IBlog mBlog;
	/**
	 * Replaced as a whole by each first-page fetch; the adapter built in CMD_SHOW_GRIDVIEW uses
	 * this list as its data source, so later pages are appended into it.
	 */
	private ArrayList<BlogVO> mAlbumsList = new ArrayList<BlogVO>();
	/**
	 * Holds one fetched page until CMD_SHOW_MORE appends it to mAlbumsList on the main thread.
	 */
	private ArrayList<BlogVO> mAlbumsList_temp = new ArrayList<BlogVO>();
	/**
	 * Taken from the count of the first item of the first page and reset to 0 when a fetch returns
	 * nothing; static, so it is shared by every instance of this screen.
	 */
	private static int mAlbumsTotalCount = 0;
	/**
	 * Paging stops once the last visible position reaches 200, even if the server reports more.
	 */
	private static final int maxTotalCount = 200;
	private int mStartpos = 0;
	//正在加载更多：开始加载时置上，这一页加载结束后在主线程清除
	private boolean mLoadingMore;
	/**
	 * Passed to getWeiBoList for first-page fetches; page fetches always pass 2 instead.
	 */
	private int isRefresh = 1;
	private String lid;
	/**
	 * One past the last visible position, compared with the adapter count to detect the end of the
	 * grid.
	 */
	private int mAlbumsLastItem = 0;
	private static int	width;
    private int firstvisibleItem;
	private LinearLayout.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	private LinearLayout.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT);
    private LinearLayout linearGridView;
	/**
	 * Message codes used by worker threads to ask mHandler for UI work.
	 */
	private final static int CMD_CLOSE_PROGRESS_BAR	 		= 104;
	private final static int CMD_SHOW_PROGRESS_BAR			= 103;
	private final static int CMD_SHOW_MORE					= 101;
	private final static int CMD_NET_FAIL					= 55;
	private final static int CMD_SHOW_GRIDVIEW				= 106;
	private final static int CMD_LOAD_MORE_ALBUMSLIST		= 107;
	private final static int CMD_NO_DATE 					= 110;
    private final Handler mHandler = new Handler(){
        @Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CMD_SHOW_GRIDVIEW:
				if (mAlbumsList!=null){
					if(mAlbumsList.size() != 0) {
						// Every item is assumed to carry the same total; only the first is read.
						mAlbumsTotalCount = mAlbumsList.get(0).getCount();
					}
					mAlbumsAdapter = new AlbumsAdapter(LocationPictrueActivity.this,mGridView);
					width = getWindowManager().getDefaultDisplay().getWidth();
					mAlbumsAdapter.setWidth(width);
					mAlbumsAdapter.setDataSource(mAlbumsList);

					// Example: a total of 15 with 15 items loaded hides the button; a total of 45
					// with 20 loaded leaves it shown.
					if(mAlbumsAdapter.getCount() >= mAlbumsTotalCount) {
						loadMore.setVisibility(View.GONE);
					}
				}
				// Runs even when mAlbumsList is null, binding whatever adapter field is current.
				mGridView.setAdapter(mAlbumsAdapter);
				removeMessages(CMD_SHOW_GRIDVIEW);
				break;
			case CMD_LOAD_MORE_ALBUMSLIST:
				loadMoreHint.setVisibility(View.VISIBLE);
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
			case CMD_SHOW_MORE:
				// The adapter shares this list, so appending and notifying is enough to show the
				// new page.
				mAlbumsList.addAll(mAlbumsList_temp);
				mAlbumsAdapter.notifyDataSetChanged();
				loadMoreHint.setVisibility(View.GONE);
				// Cleared only after the page is appended, so scroll events cannot start another
				// fetch in between.
				mLoadingMore = false;
				removeMessages(CMD_SHOW_MORE);
				break;
			case CMD_NET_FAIL:
				showLongToast(getString(R.string.menuNetFail));
				removeMessages(CMD_NET_FAIL);
				// Any failure in either fetch closes the whole screen.
				finish();
				break;
			case CMD_NO_DATE:
				mAlbumsTotalCount = 0;
				// Rebinds a fresh adapter to the current list so the grid drops old cells.
				clearOldData();
				Tools.showLongToast(mContext, getString(R.string.near_no_image));
				loadMoreHint.setVisibility(View.GONE);
				removeMessages(CMD_NO_DATE);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle b) {
	    Log.v(TAG, "onCreate");
		super.onCreateWithCustomHeader(b, R.layout.location_pictrues);
		mContext = this;
        init();
	}


    @Override
    protected void onResume() {
        super.onResume();
        showNotify(TAG);
    }

	@Override
	public void onConfigurationChanged(Configuration config){
		super.onConfigurationChanged(config);
        // 屏幕方向变化后按新宽度重新加载图片
        width = getWindowManager().getDefaultDisplay().getWidth();
		if(mAlbumsAdapter !=null){
			// The list is emptied only when an adapter already exists, that is, after the first
			// page was shown.
			mAlbumsList.clear();
			Log.d(TAG, "onConfigurationChanged>>>>>>>>width:" + width);
			mAlbumsAdapter.setWidth(width);
			getPictrueByLID();
		}
	}


	private void init() {
	    // The location id comes from shared state that must be set before this screen starts.
	    lid = RoadQuContext.locationPicLid;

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
        refreshBtn = (ImageButton) findViewById(R.id.title_bar_btn_left);
		refreshBtn.setOnClickListener(this);
        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        linearGridView = (LinearLayout) findViewById(R.id.linearGridView);
        loadMore = (Button) findViewById(R.id.loadMore);
		loadMore.setOnClickListener(this);
		loadMoreHint = (TextView) findViewById(R.id.loadMore_hint);
		mGridView = (GridView) findViewById(R.id.albumsGridView);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnScrollListener(this);
		// mBlog must exist before the first fetch below uses it.
		mBlog = RoadQuManager.buildBlogImpl();
		getPictrueByLID();
	}

	/**
	 * 从网络获取经过服务器处理的微博数据.
	 */
	private void getPictrueByLID() {
			if(Tools.isNetworkAvailable(this)) {
			// A first-page fetch always restarts at offset 0, so rotation or refresh discards
			// later pages.
			mStartpos = 0;
			mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
			final HashMap<String, String> params = new HashMap<String, String>();
			if (getToken() != null) {
				params.put("token", getToken());
				params.put("startpos", String.valueOf(mStartpos));
				params.put("eachpage", String.valueOf(PAGE_SIZE));
				params.put("id", lid);

				Runnable r = new Runnable(){
					@Override
					public void run() {
			        	Message msg = new Message();
						try {
							// The returned list replaces the field reference; a null result sends
							// neither grid message.
							mAlbumsList = mBlog.getWeiBoList(mHandler, "https://www.travelapp.example/api/mobile/nearby/poi_pictures", params, isRefresh, "nearAlbums");
							if (mAlbumsList != null) {
								if(mAlbumsList.size() > 0) {
									mHandler.sendEmptyMessage(CMD_SHOW_GRIDVIEW);
								}else {
									mHandler.sendEmptyMessage(CMD_NO_DATE);
								}
							}
						} catch (IOException e) {
							msg.what = CMD_NET_FAIL;
			                mHandler.sendMessage(msg);
						} catch (JSONException e) {
							msg.what = CMD_NET_FAIL;
			                mHandler.sendMessage(msg);
						}
			        	// Sent on every path, including failures, so the progress bar always
			        	// closes.
			        	mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
					}};
				new Thread(r).start();
				}
			}else {
			mHandler.sendEmptyMessage(CMD_NET_FAIL);
			}
	}




	/*
	 * 最新的附近相册列表
	 */
	private void loadMoreAlbumsData() {
		if(Tools.isNetworkAvailable(this)) {
			Log.d(TAG, "loadMoreAlbumsData>>>>>>>>>>>>>>>");
			final HashMap<String, String> params = new HashMap<String, String>();
			if (getToken() != null) {
				params.put("token", getToken());
				params.put("startpos", String.valueOf(mStartpos));
				params.put("eachpage", String.valueOf(PAGE_SIZE));
				params.put("id", lid);
				Runnable r = new Runnable(){

					@Override
					public void run() {
						// Clears the previous page, which was already copied into mAlbumsList.
						if (mAlbumsList_temp != null) {
							mAlbumsList_temp.clear();
						}
						try {
							mAlbumsList_temp = mBlog.getWeiBoList(mHandler, "https://www.travelapp.example/api/mobile/nearby/poi_pictures", params, 2, "nearAlbums");
							if (mAlbumsList_temp != null && mAlbumsList_temp.size() > 0) {
								mHandler.sendEmptyMessage(CMD_SHOW_MORE);
								// Skips the rollback below, which only runs when no page was
								// obtained.
								return;
							}
						} catch (IOException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(CMD_NET_FAIL);
						} catch (JSONException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(CMD_NET_FAIL);
						}
						// 没有取到这一页：退回开始位置、隐藏加载提示，下次滚动重新取
						mHandler.post(new Runnable(){
							public void run() {
								mStartpos-=PAGE_SIZE;
								mLoadingMore = false;
								loadMoreHint.setVisibility(View.GONE);
							}});
					}};
				// Set before the thread starts so further scroll-stops are ignored until this page
				// finishes.
				mLoadingMore = true;
				new Thread(r).start();
		}
		}else {
			// Undoes the increment made by onScrollStateChanged before this call.
			mStartpos-=PAGE_SIZE;
			mHandler.sendEmptyMessage(CMD_NET_FAIL);
		}
	}



	private void clearOldData() {
		mAlbumsAdapter = new AlbumsAdapter(LocationPictrueActivity.this,mGridView);
		mAlbumsAdapter.setDataSource(mAlbumsList);
		mGridView.setAdapter(mAlbumsAdapter);
		mAlbumsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.title_bar_btn_left:
			// Restores the refresh mode before reloading the first page.
			isRefresh = 1;
			getPictrueByLID();
			break;
		default:
			break;
		}
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		this.firstvisibleItem = firstVisibleItem;
		// Example: first visible 12 with 9 visible gives 21.
		mAlbumsLastItem = firstVisibleItem + visibleItemCount;

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {// 滚动到底部
			// Only a stop with the last grid cell visible counts as reaching the bottom.
			if (this.mAlbumsAdapter != null && mAlbumsLastItem == mAlbumsAdapter.getCount()) {
				if(mAlbumsLastItem < maxTotalCount && mAlbumsLastItem < mAlbumsTotalCount && !mLoadingMore) {//如果最后一项是数据集合的最后一项并且实际条数小于要限制的最大总数和服务器总数，且没有正在加载
					// Example: 20 items loaded, total 45 and no fetch running moves the offset
					// from 0 to 20, and loadMoreAlbumsData then requests items from 20 on.
					mStartpos+=PAGE_SIZE;
					mHandler.sendEmptyMessage(CMD_LOAD_MORE_ALBUMSLIST);
					loadMoreAlbumsData();
				}
			}

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent it = new Intent(this, WeiboDetailListActivity.class);
		if (mAlbumsList != null) {
			// The position is checked against the list because the list can be replaced or cleared
			// while the grid still shows old cells.
			if (position < mAlbumsList.size()) {
				// The chosen item is handed to the detail screen through a static setter rather
				// than through the intent.
				BlogVO.setDetailblog(mAlbumsList.get(position));
				startActivity(it);
				startAnim();
			}
		}

	}
}
