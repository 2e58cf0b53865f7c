/*
 * Shows a paged list of users near a location. The list is fetched on background threads and drawn
 * on the main thread through mHandler messages. On each resume, unless a place was just picked,
 * getLocation compares the current fix with the point cached in the "Roadqu" preferences. It then
 * either reuses the cached place name or schedules a reverse geocode whose listener caches the new
 * point, and both paths end in HANDLER_SET_POI_ADDRESS, which requests the first page. Scrolling
 * to the footer row loads further pages into a temp list that the handler appends, while stopping
 * at the top after a scroll reloads the first page, and tapping the address line opens a picker
 * whose result replaces the request coordinates.
 */
package com.zenvarex.roadqu;

import android.app.Activity;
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
import com.zenvarex.roadqu.live.impl.NearFriendAdapter;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.AddressVO;
import com.zenvarex.roadqu.vo.PostIinfoVO;
import com.zenvarex.roadqu.vo.UserVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Lists users near the current location.
 */
public class NearFriendActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = "NearFriendActivity";

    /**
     * Message codes dispatched by mHandler; the worker threads send these instead of touching
     * views, so every view change happens on the main thread.
     */
    private static final int CMD_NET_FAIL = 55;
    private static final int CMD_CLOSE_PROGRESS_BAR = 104;
    private static final int CMD_SHOW_LISTVIEW = 100;
    private static final int CMD_SHOW_MORE = 101;
    private static final int CMD_SHOW_PROGRESS_BAR = 103;
    private static final int CMD_LOAD_MORE_ALBUMSLIST = 107;
    private static final int CMD_REFRESH_ON = 111;
    /**
     * msg.obj carries the place name, or null when no address is known; in both cases the handler
     * goes on to request the first page.
     */
    public static final int HANDLER_SET_POI_ADDRESS = 108;

    private static final int CMD_NO_DATE = 110;

    //选择位置
    private static final int ACTIVITY_REQUEST_CODE_NEARMAIN = 99;
    public static final String KEY_CURRENT_USER = "CurrentUser";
    //分页数量
    private static final int PAGE_SIZE = 20;
    //最大数量
    private static final int maxTotalCount = 200;

    private static final int CMD_REFRESH_OFF = 11;

    //最后可见项位置
    private int mLastItem = 0;
    //加载开始位置
    private int mStartpos = 0;
    //正在加载更多：开始加载时置上，这一页加载结束后在主线程清除
    private boolean mLoadingMore;

    /**
     * Total number of matches, read from the first item of a first page. It is static, so it is
     * shared by every instance of this activity, and onScroll compares it with the visible rows to
     * drop the footer.
     */
    private static int mTotalCount = 0;
    //查询半径
    private String mRadius = "20000";

    /**
     * First visible row at the last onScroll call. A change sets autoRefresh, and a value of 0
     * when scrolling stops lets onScrollStateChanged reload the first page.
     */
    private int firstvisibleItem;

    //是否刷新
    private boolean autoRefresh = false;

    /**
     * Location snapshot taken in init and replaced by the picker result; getNearFriendList only
     * checks its latitude against -1, while requests send the lat and lng fields.
     */
    private AddressVO mAddressVO = null;

    private ListView mListView;
    //加载更多布局
    private LinearLayout loadingLayout;
    /**
     * Shared by the footer's spinner and its inner row; FFlayoutParams below lets the loading text
     * fill the rest of that row.
     */
    private LinearLayout.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    private LinearLayout.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.FILL_PARENT);
    private ProgressBar progressBar;
    /**
     * Shown by CMD_LOAD_MORE_ALBUMSLIST and hidden again when CMD_SHOW_MORE appends a page.
     */
    private LinearLayout loadmore_layout;

    private IBlog mBlog;

    private NearFriendAdapter mAdapter = null;

    /**
     * Rows bound to the adapter. The first-page worker replaces this reference and CMD_SHOW_MORE
     * appends to it, so the adapter built in CMD_SHOW_LISTVIEW sees appended rows until the next
     * first page replaces the list.
     */
    private ArrayList<UserVO> mNearFriendList = new ArrayList<UserVO>();
    /**
     * Holds the latest further page from the load-more worker until the handler appends it to
     * mNearFriendList.
     */
    private ArrayList<UserVO> mNearFriendList_temp = new ArrayList<UserVO>();

    //是否刷新
    private int isRefresh = 1;
    //显示地址TextView
    private TextView nowAddrHint;
    //刷新按钮
    private ImageButton btnRefresh;
    //返回按钮
    private ImageButton btn_back;
    /**
     * Slim bar switched on by CMD_REFRESH_ON while a first page loads in refresh mode;
     * layoutProgress below is the fuller progress view used otherwise and hidden on the
     * manual-pick path.
     */
    private LinearLayout refreshLayout;
    private LinearLayout layoutProgress;

    private ImageButton btnCall;

    /**
     * Created on the first moved fix in getLocation and reused afterwards; reverse geocode answers
     * come back through its MySearchListener.
     */
    private MKSearch mMKSearch;

    /**
     * Set when the picker returns an address, so the onResume that follows keeps that address
     * instead of looking up the device location; onResume clears it after that one use.
     */
    private boolean selectedAdd = false;
    //获取位置次数
    private int getAddressCount = 0;

    private Context mContext;

    /**
     * Coordinates sent with every request. They start at 0 and are set from the cached point, from
     * the geocode listener, or from the picker result.
     */
    private double lat = 0;
    private double lng = 0;

    /**
     * Handler for UI messages.
     */
    private final Handler mHandler = new Handler() {
        // Runs on the thread that created the activity. Each case removes further queued messages
        // of its own code, so a burst of the same command is handled once.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case CMD_SHOW_LISTVIEW:
                    // The total starts at 0 and is read from the first row only when the list has
                    // rows, so an empty list never adds the footer.
                    mTotalCount = 0;
                    if (mNearFriendList != null) {

                        if (mNearFriendList != null) {
                            if (mNearFriendList.size() != 0) {
                                mTotalCount = mNearFriendList.get(0).getCount();
                            }
                        }

                        mAdapter = new NearFriendAdapter(NearFriendActivity.this, mListView);
                        mAdapter.setDataSource(mNearFriendList);

                        // Footer only when fewer rows are loaded than the total, e.g. 20 of 35.
                        // The count check stops a second footer after a refresh, and it is added
                        // before setAdapter below, which older Android versions require for
                        // footers.
                        if (mAdapter.getCount() < mTotalCount) {
                            if (mListView.getFooterViewsCount() < 1) {
                                mListView.addFooterView(loadingLayout);
                            }
                        }
                    }
                    mListView.setAdapter(mAdapter);

                    removeMessages(CMD_SHOW_LISTVIEW);
                    break;
                case CMD_SHOW_MORE:
                    // The adapter already holds mNearFriendList, so appending to it and calling
                    // notifyDataSetChanged is enough to show the new rows.
                    if (mNearFriendList_temp != null && mAdapter != null) {
                        mNearFriendList.addAll(mNearFriendList_temp);
                        mAdapter.notifyDataSetChanged();

                        loadmore_layout.setVisibility(View.GONE);
                    }
                    // Cleared even when nothing was appended, so the next stop on the footer row
                    // can start another page.
                    mLoadingMore = false;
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
                case CMD_LOAD_MORE_ALBUMSLIST:
                    loadmore_layout.setVisibility(View.VISIBLE);
                    removeMessages(CMD_LOAD_MORE_ALBUMSLIST);
                    break;
                case CMD_REFRESH_ON:
                    btnRefresh.setBackgroundResource(
                            R.drawable.btn_refresh_focus);
                    refreshLayout.setVisibility(View.VISIBLE);
                    removeMessages(CMD_REFRESH_ON);
                    break;
                case CMD_REFRESH_OFF:
                    btnRefresh.setBackgroundResource(
                            R.drawable.btn_refresh);
                    refreshLayout.setVisibility(View.GONE);
                    removeMessages(CMD_REFRESH_OFF);
                    break;
                // Closes both loading indicators through their own messages, then shows the
                // network error toast.
                case CMD_NET_FAIL:
                    mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
                    mHandler.sendEmptyMessage(CMD_REFRESH_OFF);

                    showLongToast(getString(R.string.menuNetFail));
                    removeMessages(CMD_NET_FAIL);
                    break;
                // Opens SignActivity with the transition animation and finishes this activity.
                case 44:
                    Intent itemintent = new Intent();
                    itemintent.setClass(mContext, SignActivity.class);
                    startActivity(itemintent);
                    startAnim();
                    removeMessages(44);
                    finish();
                    break;
                case HANDLER_SET_POI_ADDRESS:
                    // With a name, it is shown and the list loads. With none, attempts one to five
                    // just load; from the sixth getLocation call on, progress is hidden and the
                    // line asks for a manual pick, and the list still loads.
                    if (msg.obj != null) {
                        nowAddrHint.setText(msg.obj.toString());
                        getNearFriendListFromServer();
                    } else {
                        if (getAddressCount <= 5) {
                            getNearFriendListFromServer();
                        } else {
                            layoutProgress.setVisibility(View.GONE);
                            nowAddrHint.setText(
                                    getString(R.string.location) + ":" + getString(R.string.hand_select_location) + " >>");
                            getNearFriendListFromServer();
                        }
                    }
                    break;
                // An empty first page resets the view to the empty list without a footer and tells
                // the user nothing is nearby.
                case CMD_NO_DATE:
                    //提示没有数据
                    clearOldData();
                    Tools.showLongToast(mContext, getString(R.string.near_no_data));
                    removeMessages(CMD_NO_DATE);
                    break;

            }
        }
    };

    /**
     * Removes the footer and binds a fresh adapter on mNearFriendList, so stale rows and the
     * load-more row disappear.
     */
    private void clearOldData() {
        if (mListView.getFooterViewsCount() > 0) {
            mListView.removeFooterView(loadingLayout);
        }
        mAdapter = new NearFriendAdapter(this, mListView);
        mAdapter.setDataSource(mNearFriendList);
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Inflates near_friend inside the base class's custom header and wires the views; the location
     * lookup waits for onResume.
     */
    public void onCreate(Bundle b) {
        Log.v(TAG, "onCreate");
        super.onCreateWithCustomHeader(b, R.layout.near_friend);

        mContext = this;

        init();

    }

    /**
     * Refreshes the notification badge and tab highlight, then looks up the location unless the
     * picker has just supplied one.
     */
    @Override
    protected void onResume() {
        super.onResume();

        showNotify(TAG);
        setTailButtonClickStyle(R.id.main_tab_near);

        Log.d("NearFriendActivity", "onResume>>>>>>>>>>>>>>>>>>>selectedAdd" + selectedAdd);

        if (selectedAdd == false) {
            getLocation();
        }
        selectedAdd = false;
    }

    /*获取当前位置*/
    private void getLocation() {
        // The handler's no-address case reads this count to switch to the manual-pick prompt after
        // five attempts.
        getAddressCount++;
        // A latitude above 0 is taken as having a fix. Without one, NoAddressTask posts a null
        // address after 2 s, and that goes down the no-address path in the handler.
        if (getAddressVO().getLat() > 0) {
            // The last geocoded point and its name; with nothing cached the point read is 0,0 and
            // the name is empty.
            SharedPreferences settings = getSharedPreferences("Roadqu", Activity.MODE_PRIVATE);
            double oldLat = Double.parseDouble(settings.getString("key_last_gps_lat", "0"));
            double oldLng = Double.parseDouble(settings.getString("key_last_gps_lng", "0"));
            String name = settings.getString("key_last_gps_name", "");

            double dist = Tools.getGPSDistance(getAddressVO().getLng(), getAddressVO().getLat(), oldLng, oldLat);
            Log.d("NearFriendActivity", "dist >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + dist);
            // A move of more than 30 from the cached point (units as Tools.getGPSDistance returns
            // them) needs a new reverse geocode. Otherwise the cached coordinates and place name
            // are reused, and no map search is made.
            if (dist > 30) {
                // The search object is created only once, and every call that sees a moved
                // position schedules a reverse geocode.
                if (mMKSearch == null) {
                    mMKSearch = new MKSearch();
                    mMKSearch.init(RoadQuContext.mBMapMan, new MySearchListener());
                }
                // The geocode runs on the main thread 2 s later through mHandler, reading the fix
                // as it is then.
                mHandler.postDelayed(new ReverseGeocodeTask(), 2000);
            } else {
                // Reuses the cached point as the request coordinates and goes straight to the
                // address message with the cached name.
                this.lng = oldLng;
                this.lat = oldLat;

                Message msg = new Message();
                msg.what = HANDLER_SET_POI_ADDRESS;
                msg.obj = name;
                mHandler.sendMessage(msg);
            }
        } else {
            mHandler.postDelayed(new NoAddressTask(), 2000);
        }
    }

    /**
     * Builds the load-more footer in code, a centred spinner with loading text, and binds the
     * header buttons, list and listeners. The footer is not attached here; CMD_SHOW_LISTVIEW
     * attaches it once more rows exist than are loaded.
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
        loadingLayout.setBackgroundResource(0);
        loadingLayout.addView(layout, WClayoutParams);
        loadingLayout.setGravity(Gravity.CENTER);
        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        nowAddrHint = (TextView) findViewById(R.id.nowAddressHint);
        nowAddrHint.setOnClickListener(this);
        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btnRefresh = (ImageButton) findViewById(R.id.btn_refresh);
        btnRefresh.setOnClickListener(this);

        btnCall = (ImageButton) findViewById(R.id.btn_call);
        btnCall.setOnClickListener(this);


        loadmore_layout = (LinearLayout) findViewById(R.id.loadmore_layout);
        mListView = (ListView) findViewById(R.id.weiboListView);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);

        // Both the first-page and load-more workers make their server calls through this instance.
        mBlog = RoadQuManager.buildBlogImpl();

        setTailButtonClickStyle(R.id.main_tab_near);

        mAddressVO = getAddressVO();


    }

    /**
     * Binds this activity as the click listener for the five tab buttons, only when the base class
     * has a footer layout.
     */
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

    /**
     * A position below the list size skips the footer row, whose position equals the size. The
     * uid, source and empty nickname are handed over through static fields of RoadQuContext, not
     * the intent.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        if (mNearFriendList != null) {
            if (position < mNearFriendList.size()) {
                RoadQuContext.userPofileUid = mNearFriendList.get(position).getUid();
                RoadQuContext.userPofileFrom = "detail";
                RoadQuContext.userPofileNickName = "";
                Intent it = new Intent(NearFriendActivity.this, UserPofileActivity.class);
                startActivity(it);
                startAnim();
            }
        }
    }


    /**
     * One handler for the header, the tab buttons and the address line. itemintent is built up
     * front and filled per case, and only the back button and the near tab finish this activity.
     */
    public void onClick(View v) {

        Intent itemintent = new Intent();
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            // Reloads the first page with the current coordinates, or shows the GPS hint when the
            // snapshot latitude is -1.
            case R.id.btn_refresh:

                isRefresh = 1;
                getNearFriendList();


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
            // The camera and call buttons both reset the shared post draft and mark it as an image
            // post before opening the editor.
            case R.id.main_tab_camera:

                itemintent.setClass(mContext, PostWeiboActivity.class);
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
            // Opens the location picker for a result; its answer arrives in onActivityResult.
            case R.id.nowAddressHint:
                Intent it = new Intent();
                it.setClass(mContext, NearActivity.class);
                startActivityForResult(it, ACTIVITY_REQUEST_CODE_NEARMAIN);
                startAnim();
                break;
            case R.id.btn_call:
                itemintent.setClass(mContext, PostWeiboActivity.class);
                PostIinfoVO.clearAll();
                PostIinfoVO.setFrom("image");
                startActivity(itemintent);
                startAnim();
                break;
        }
    }

    /**
     * Matches a resultCode equal to ACTIVITY_REQUEST_CODE_NEARMAIN and ignores any other. The
     * picked address replaces both the snapshot and the request coordinates, and selectedAdd stops
     * the onResume that follows from overwriting them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (resultCode) {
            case ACTIVITY_REQUEST_CODE_NEARMAIN:
                Log.d("NearFriendActivity", "onActivityResult>>>>>>>>>>>>>>>>>>>>");
                mAddressVO = (AddressVO) data.getSerializableExtra("addr");
                if (mAddressVO != null) {
                    lat = mAddressVO.getLat();
                    lng = mAddressVO.getLng();
                    selectedAdd = true;
                    isRefresh = 1;
                    nowAddrHint.setText(getString(R.string.location) + ":" + mAddressVO.getName() + ">>");
                    getNearFriendListFromServer();
                }
                break;
        }
    }

    /**
     * 获取附近好友信息
     */
    private void getNearFriendList() {
        if (mAddressVO.getLat() != -1) {
            getNearFriendListFromServer();
        } else {
            showLongToast(getString(R.string.menuOpenGps));
        }
    }

    /**
     * Acts only once scrolling stops. Loading more wins when the footer row is the last visible
     * one: with 20 rows the footer sits at index 20, so mLastItem 20 equals the adapter count.
     * Otherwise, a stop at the top after the first row has changed reloads the first page.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

            // mLoadingMore stops a second stop event from starting another page while one is in
            // flight, and mLastItem up to 200 bounds how far paging goes.
            if (mAdapter != null && mLastItem == mAdapter.getCount() && mLastItem <= maxTotalCount && !mLoadingMore) {
                // Advance the offset before the request so the next page starts after the rows
                // already shown, e.g. 0 → 20 → 40. getNearFriendListFromServer puts it back to 0,
                // and a load that brings no page steps it back.
                mStartpos += PAGE_SIZE;
                Log.d("NearFriendActivity", "loadMoreNearFriendList>>>>>>>>>>>>>>>>");
                loadMoreNearFriendList();

            } else if (mAdapter != null && firstvisibleItem == 0 && autoRefresh == true) {
                autoRefresh = false;
                isRefresh = 1;
                Log.d("NearFriendActivity", "getNearFriendList>>>>>>>>>>>>>>>>");
                getNearFriendList();
            }
        }
    }

    /**
     * mLastItem is the index of the last visible row, counting the footer, e.g. first 12 with 9
     * visible gives 20.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstvisibleItem != firstVisibleItem) {
            autoRefresh = true;

        }
        firstvisibleItem = firstVisibleItem;
        mLastItem = firstVisibleItem + visibleItemCount - 1;


        // Drops the footer once the visible rows reach the total, e.g. first 28 with 8 visible
        // against a total of 35, or once row 200 is reached; before any first page the total is 0,
        // so this always holds.
        if (firstVisibleItem + visibleItemCount >= mTotalCount || mLastItem >= maxTotalCount) {
            mListView.removeFooterView(loadingLayout);
        }
    }

    /**
     * 从网络端获取附近好友信息。
     */
    private void getNearFriendListFromServer() {
        // A request starts only with a network connection and a token; isRefresh 1 switches on the
        // slim refresh bar and other values the full progress view.
        if (Tools.isNetworkAvailable(this)) {
            if (isRefresh != 1) {
                mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
            } else {
                mHandler.sendEmptyMessage(CMD_REFRESH_ON);
            }
            // A first page always starts at offset 0, which also discards any paging done so far.
            mStartpos = 0;
            // The parameters are built here before the thread starts, so the worker sends these
            // coordinates even if lat and lng change meanwhile.
            final HashMap<String, String> params = new HashMap<String, String>();
            if (getToken() != null) {

                params.put("token", getToken());
                params.put("startpos", String.valueOf(mStartpos));
                params.put("eachpage", String.valueOf(PAGE_SIZE));
                params.put("radius", mRadius);
                params.put("lng", String.valueOf(lng));
                params.put("lat", String.valueOf(lat));

                Runnable r = new Runnable() {
                    public void run() {
                        Message msg = new Message();
                        try {
                            int size = 0;
                            if (mNearFriendList != null)
                                size = mNearFriendList.size();
                            // Fetches only when no rows are held or a refresh is asked for;
                            // otherwise the held rows are shown again.
                            if (size == 0 || isRefresh == 1) {
                                mNearFriendList = mBlog.getNearFriendList(mHandler, "https://www.nearby-app.example/api/mobile/location/locationuser", params, isRefresh, "nearFriend");
                            }

                            // A null result sends neither list message, only the refresh-off
                            // below.
                            if (mNearFriendList != null) {
                                if (mNearFriendList.size() > 0) {
                                    mHandler.sendEmptyMessage(CMD_SHOW_LISTVIEW);
                                } else {
                                    mHandler.sendEmptyMessage(CMD_NO_DATE);
                                }
                            }
                            // Reached only without an exception; on failure, CMD_NET_FAIL switches
                            // the refresh bar off instead.
                            mHandler.sendEmptyMessage(CMD_REFRESH_OFF);
                        } catch (IOException e) {
                            msg.what = CMD_NET_FAIL;
                            mHandler.sendMessage(msg);
                        } catch (JSONException e) {
                            msg.what = CMD_NET_FAIL;
                            mHandler.sendMessage(msg);
                        }

                        // Runs after either outcome, closing the full progress view used when not
                        // refreshing.
                        if (isRefresh != 1) {
                            mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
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
     * 从网络端获取更多附近好友信息。
     */
    private void loadMoreNearFriendList() {
        if (Tools.isNetworkAvailable(this)) {
            Log.d("NearFriendActivity", "loadMoreAlbumsData>>>>>>>>>>>>>>>");
            final HashMap<String, String> params = new HashMap<String, String>();
            if (getToken() != null) {
                params.put("token", getToken());
                params.put("startpos", String.valueOf(mStartpos));
                params.put("eachpage", String.valueOf(PAGE_SIZE));
                params.put("radius", mRadius);
                params.put("lng", String.valueOf(lng));
                params.put("lat", String.valueOf(lat));
                Runnable r = new Runnable() {

                    public void run() {
                        // Empties the previous page first; the reference is then replaced by the
                        // result of the call.
                        if (mNearFriendList_temp != null)
                            mNearFriendList_temp.clear();
                        try {
                            // 2 is the mode passed for a further page, while the first page passes
                            // isRefresh.
                            mNearFriendList_temp = mBlog.getNearFriendList(mHandler, "https://www.nearby-app.example/api/mobile/location/locationuser", params, 2, "nearFriend");
                            if (mNearFriendList_temp != null) {
                                if (mNearFriendList_temp.size() > 0) {
                                    mHandler.sendEmptyMessage(CMD_SHOW_MORE);
                                    return;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                        }
                        // No page came (a failure is told by CMD_NET_FAIL, here or from
                        // getNearFriendList): the offset steps back, so the next scroll asks again.
                        mHandler.post(new Runnable() {
                            public void run() {
                                mStartpos -= PAGE_SIZE;
                                mLoadingMore = false;
                            }
                        });
                    }
                };
                // Set on the main thread before the thread starts, so the next stop event sees it
                // at once; CMD_SHOW_MORE or the rollback clears it.
                mLoadingMore = true;
                new Thread(r).start();
            }
        } else {
            // Without a network connection the offset advanced in onScrollStateChanged is taken
            // back at once; mLoadingMore was never set.
            mStartpos -= PAGE_SIZE;
            mHandler.sendEmptyMessage(CMD_NET_FAIL);
        }
    }

    /**
     * Receives map search answers; only the reverse geocode callback does anything, and the route,
     * bus and POI callbacks are empty.
     */
    public class MySearchListener implements MKSearchListener {
        @Override
        public void onGetAddrResult(MKAddrInfo result, int iError) {

            if (result != null) {
                Log.d("NearFriendActivity", "onGetAddrResult>>>>>>>>>>>>>>>>>>>>>>>>>>");
                // The request coordinates are set from the current fix only once the geocode
                // answers. Until then the list is requested with the previous lat and lng.
                lng = getAddressVO().getLng();
                lat = getAddressVO().getLat();
                Message msg = new Message();
                msg.what = HANDLER_SET_POI_ADDRESS;
                msg.obj = result.strAddr;
                mHandler.sendMessage(msg);

                // Caches the fix and its place name, so a later getLocation within 30 of it reuses
                // them without a search.
                SharedPreferences settings = getSharedPreferences("Roadqu", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("key_last_gps_lat", String.valueOf(getAddressVO().getLat()));
                editor.putString("key_last_gps_lng", String.valueOf(getAddressVO().getLng()));
                editor.putString("key_last_gps_name", String.valueOf(result.strAddr));
                editor.commit();
            } else {
                // No address came back: the list is still loaded for the current fix.
                lng = getAddressVO().getLng();
                lat = getAddressVO().getLat();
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
     * Converts degrees to the integer microdegrees GeoPoint takes, e.g. 31.2304 becomes 31230400,
     * reading the fix at run time.
     */
    class ReverseGeocodeTask implements Runnable {
        @Override
        public void run() {
            mMKSearch.reverseGeocode(new GeoPoint((int) (getAddressVO().getLat() * 1e6),
                    (int) (getAddressVO().getLng() * 1e6)));
        }
    }

    /**
     * Sends HANDLER_SET_POI_ADDRESS with no address, which the handler treats as an unknown
     * location.
     */
    class NoAddressTask implements Runnable {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = HANDLER_SET_POI_ADDRESS;
            msg.obj = null;
            mHandler.sendMessage(msg);
        }
    }


    /**
     * For a row layout holding the uid in its uIdText TextView, opens that user's profile through
     * the same RoadQuContext fields as onItemClick.
     */
    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            LinearLayout layout = (LinearLayout) v;
            TextView text = (TextView) layout.findViewById(R.id.uIdText);
            Intent it = new Intent();
            RoadQuContext.userPofileUid = text.getText().toString();
            RoadQuContext.userPofileNickName = "";
            RoadQuContext.userPofileFrom = "detail";
            it.setClass(NearFriendActivity.this, UserPofileActivity.class);
            startActivity(it);
            startAnim();
        }
    };

}
