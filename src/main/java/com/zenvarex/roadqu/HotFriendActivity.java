/*
 * Shows a paged list of users loaded from the server and opens a user's profile when a row is
 * tapped. The first load and refreshes run on a background thread that replaces mHotFriendList and
 * posts codes to mHandler, which rebuilds the adapter on the main thread. Scrolling until the
 * loading footer shows moves mStartpos forward one page and fetches the next page into
 * mHotFriendList_temp; the handler appends it on the main thread. Worker threads and the handler
 * share mHotFriendList, mHotFriendList_temp, mStartpos and isRefresh, and a failed page fetch
 * rolls mStartpos back.
 */
package com.zenvarex.roadqu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.zenvarex.roadqu.live.impl.HotFriendAdapter;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.PostIinfoVO;
import com.zenvarex.roadqu.vo.UserVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class HotFriendActivity extends BaseActivity implements View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private static final String TAG = "HotFriendActivity";

    private ListView mListView;
    private ProgressBar progressBar;
    /**
     * 最多加载的数据条数
     */
    private static final int maxTotalCount = 200;
    /**
     * Footer row built in init and added to the list only when the server reports more users than
     * are shown.
     */
    private LinearLayout loadingLayout;
    /**
     * 显示全部总数
     */
    private static int mTotalCount = 0;
    /**
     * 滚动的最后一条数据
     */
    private int mLastItem = 0;
    /**
     * 开始搜索的位置
     */
    private int mStartpos = 0;
    /**
     * Message codes posted to mHandler; background threads send these so all view changes happen
     * on the main thread.
     */
    public static final String KEY_CURRENT_USER = "CurrentUser";
    private IBlog mBlog;
    private final static int CMD_SHOW_LISTVIEW = 100;
    private final static int CMD_SHOW_MORE = 101;
    private final static int CMD_CLOSE_PROGRESS_BAR = 104;
    private final static int CMD_SHOW_PROGRESS_BAR = 103;
    private final static int CMD_SHOW_LOADMORE_LAYOUT = 107;
    private final static int CMD_NET_FAIL = 55;
    private final static int CMD_NO_DATA = 110;
    private final static int CMD_REFRESH_ON = 111;
    private final static int CMD_REFRESH_OFF = 11;
    private final static int CMD_LOAD_MORE_FAIL = 112;

    /**
     * Request code used when opening NearActivity for a result from the address hint.
     */
    private static final int ACTIVITY_REQUEST_CODE_NEARMAIN = 99;
    /**
     * 每页的数量单次请求默认20条
     */
    private final static int PAGE_SIZE = 20;
    /**
     * Shown by the CMD_SHOW_LOADMORE_LAYOUT case and hidden again when a new page is appended.
     */
    private LinearLayout loadmore_layout;
    private Context mContext;
    /**
     * Sent unchanged as the radius parameter on every request.
     */
    private String mRadius = "20000";

    /**
     * Center progress panel, shown or hidden by CMD_SHOW_PROGRESS_BAR and CMD_CLOSE_PROGRESS_BAR.
     */
    private LinearLayout layoutProgress;
    private ImageButton btn_back;
    private ImageButton btnRefresh;

    /**
     * firstvisibleItem keeps the last first-visible index seen in onScroll. autoRefresh turns true
     * whenever that index changes and is consumed when the list settles at the top.
     */
    private int firstvisibleItem;
    private boolean autoRefresh = false;

    /**
     * Layout params used only while building the loading footer in init.
     */
    private LinearLayout.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    private LinearLayout.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.FILL_PARENT);

    /**
     * mHotFriendList backs the adapter. mHotFriendList_temp receives the next page off the main
     * thread until the handler appends it.
     */
    private HotFriendAdapter mAdapter = null;
    private ArrayList<UserVO> mHotFriendList = new ArrayList<UserVO>();
    private ArrayList<UserVO> mHotFriendList_temp = new ArrayList<UserVO>();

    /**
     * 1 selects the refresh-bar indicator and any other value selects layoutProgress; it is also
     * passed to getHotFriendList.
     */
    private int isRefresh = 1;
    private LinearLayout refreshLayout;

    /**
     * Removes the loading footer before binding a fresh adapter on mHotFriendList, so an empty
     * result does not keep showing "loading".
     */
    private void clearOldData() {
        if (mListView.getFooterViewsCount() > 0) {
            mListView.removeFooterView(loadingLayout);
        }
        mAdapter = new HotFriendAdapter(HotFriendActivity.this, mListView);
        mAdapter.setDataSource(mHotFriendList);
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreateWithCustomHeader(savedInstanceState, R.layout.hot_friend);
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
        // Builds the footer in code: a progress spinner beside a black loading text, centered in a
        // transparent row.
        refreshLayout=(LinearLayout)findViewById(R.id.refresh_layout);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        progressBar = new ProgressBar(this);
        layout.addView(progressBar, WClayoutParams);
        TextView textView = new TextView(this);
        textView.setText(getString(R.string.menuLoadingData));
        textView.setGravity(android.view.Gravity.CENTER_VERTICAL);
        textView.setTextColor(android.graphics.Color.BLACK);
        layout.addView(textView, FFlayoutParams);
        layout.setGravity(android.view.Gravity.CENTER);
        loadingLayout = new LinearLayout(this);
        loadingLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        loadingLayout.setBackgroundResource(android.graphics.Color.TRANSPARENT);
        loadingLayout.addView(layout, WClayoutParams);
        loadingLayout.setGravity(android.view.Gravity.CENTER);
        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btnRefresh = (ImageButton) findViewById(R.id.btn_refresh);
        btnRefresh.setOnClickListener(this);
        loadmore_layout = (LinearLayout) findViewById(R.id.loadmore_layout);
        mListView = (ListView) findViewById(R.id.weiboListView);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        // mBlog must exist before the first fetch below, because the worker thread calls it.
        mBlog = RoadQuManager.buildBlogImpl();
        setTailButtonClickStyle(R.id.main_tab_near);
        // The first load starts as soon as the views are wired, with isRefresh still 1, so it uses
        // the refresh bar rather than the center progress.
        getHotFriendListFromServer();
        
    }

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
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The bound check also filters out taps on the footer: with 20 rows, the footer sits at
        // position 20, which is not below the size.
        if (mHotFriendList!=null&&position < mHotFriendList.size()) {
            if (mHotFriendList != null && position < mHotFriendList.size()) {
                // The profile screen gets the uid through static RoadQuContext fields rather than
                // Intent extras; the nickname is cleared so a value left from an earlier profile
                // is not shown.
                RoadQuContext.userPofileUid = mHotFriendList.get(position).getUid();
                RoadQuContext.userPofileFrom = "detail";
                RoadQuContext.userPofileNickName="";
                Intent it = new Intent(this, UserPofileActivity.class);
                startActivity(it);
                startAnim();
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent itemintent = new Intent();
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_refresh:
                // A manual refresh always takes the full-reload path in the worker, which replaces
                // the list even when it already holds rows.
                isRefresh = 1;
                getHotFriendListFromServer();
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
                // Unlike the other tabs, going to the near tab finishes this screen too.
                finish();
                break;
            case R.id.main_tab_camera:
                itemintent.setClass(mContext, PostWeiboActivity.class);
                // 重置PostInfo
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
                Intent it = new Intent();
                it.setClass(mContext, NearActivity.class);
                // Opens NearActivity for a result, tagged with ACTIVITY_REQUEST_CODE_NEARMAIN.
                startActivityForResult(it, ACTIVITY_REQUEST_CODE_NEARMAIN);
                startAnim();
                break;
            default:
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Acts only when scrolling stops. If the last visible index equals the adapter count, the
        // footer row is on screen: with 20 rows, mLastItem 20 is the footer, so startpos moves
        // from 0 to 20 and the next page loads. Loading stops once mLastItem passes 200.
        // Otherwise, if the list is back at index 0 after moving, a full refresh runs.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (mAdapter != null && mLastItem == mAdapter.getCount()
                    && mLastItem <= maxTotalCount) {
                mStartpos = mStartpos + PAGE_SIZE;// 滚到最后一条向后滚20条
                Log.d(TAG, "loadMoreHotFriendList>>>>>>>>>>>>>>>>");
                loadMoreHotFriendList();
            } else if (mAdapter != null && firstvisibleItem == 0
                    && autoRefresh) {
                // Cleared before fetching so returning to the top triggers one refresh, not one
                // per idle event.
                autoRefresh = false;
                isRefresh = 1;
                Log.d(TAG, "getHotFriendListFromServer>>>>>>>>>>>>>>>>");
                getHotFriendListFromServer();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Any change in the first visible row arms autoRefresh for the next idle state.
        if (
                this.firstvisibleItem != firstVisibleItem) {
            autoRefresh = true;
        }
        this.firstvisibleItem = firstVisibleItem;
        // Index of the last visible row; for example, first 5 with 10 visible gives 14.
        mLastItem = firstVisibleItem + visibleItemCount - 1;
        // Drops the footer once every reported user is on screen or the cap is reached. With
        // mTotalCount 35, first 28 and 8 visible, 36 >= 35 removes it; removing a footer that is
        // not attached has no effect.
        if (firstVisibleItem + visibleItemCount >= mTotalCount
                || mLastItem >= maxTotalCount) {
            mListView.removeFooterView(loadingLayout);
        }
    }

    /**
     * 获取服务器数据
     */
    private void getHotFriendListFromServer() {
        if (Tools.isNetworkAvailable(this)) {
            if (isRefresh != 1) {
                mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
            }else{
                mHandler.sendEmptyMessage(CMD_REFRESH_ON);
            }
            // Every full fetch restarts at offset 0, so later page loads count from the first page
            // again.
            mStartpos = 0;
            HashMap<String, String> params = new HashMap<String, String>();
            // Without a token no request is built and no thread starts.
            if (getToken() != null) {
                params.put("token", getToken());
                params.put("startpos", String.valueOf(mStartpos));
                params.put("eachpage", String.valueOf(PAGE_SIZE));
                params.put("radius", mRadius);

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int size;
                            if (mHotFriendList == null) {
                                size = 0;
                            } else {
                                size = mHotFriendList.size();
                            }
                            // The server is called only when there is no data yet or a refresh was
                            // asked for, and the result replaces the whole list.
                            if (size == 0 || isRefresh == 1) {
                            	
                                mHotFriendList = mBlog
                                        .getHotFriendList(
                                                mHandler,
                                                "https://www.tripsite.example/api/mobile/user/hotuserlist",
                                                params, isRefresh,
                                                "hotuser");
                                
                            }
                            // A null result posts neither message, so the list keeps its current
                            // adapter; an empty list clears it through CMD_NO_DATA.
                            if (mHotFriendList != null) {
                                if (mHotFriendList.size() > 0) {
                                    mHandler.sendEmptyMessage(CMD_SHOW_LISTVIEW); //显示ListView
                                } else {
                                    mHandler.sendEmptyMessage(CMD_NO_DATA);
                                }
                            }
                            // Reached only when no exception was thrown; the failure paths turn
                            // the refresh bar off through CMD_NET_FAIL instead.
                            mHandler.sendEmptyMessage(CMD_REFRESH_OFF);
                        } catch (IOException e) {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            e.printStackTrace();
                        } catch (JSONException e) {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            e.printStackTrace();
                        }
                        // The center progress is closed after both success and failure, but only
                        // when it was opened for this load.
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
     * 获取服务器数据
     */
    private void loadMoreHotFriendList() {
        // Uses mStartpos as already advanced by onScrollStateChanged; this method never changes
        // it.
        if (Tools.isNetworkAvailable(this)) {
            Log.d(TAG, "loadMoreAlbumsData>>>>>>>>>>>>>>>");
            HashMap<String, String> params = new HashMap<String, String>();
            if (getToken() != null) {
                params.put("token", getToken());
                params.put("startpos", String.valueOf(mStartpos));
                params.put("eachpage", String.valueOf(PAGE_SIZE));
                params.put("radius", mRadius);
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (mHotFriendList_temp != null) {
                            mHotFriendList_temp.clear();
                        }
                        try {
                            // Passes 2 in place of isRefresh for page loads. The page lands in
                            // mHotFriendList_temp and is not merged until the handler runs.
                            mHotFriendList_temp = mBlog
                                    .getHotFriendList(
                                            mHandler,
                                            "https://www.tripsite.example/api/mobile/user/hotuserlist",
                                            params, 2,
                                            "hotuser");

                            // An empty page posts nothing, so mStartpos stays advanced and the
                            // footer stays until onScroll removes it.
                            if (mHotFriendList_temp != null
                                    && mHotFriendList_temp.size() > 0) {
                                mHandler.sendEmptyMessage(CMD_SHOW_MORE);
                            }
                        } catch (IOException e) {
                            // Failures go through CMD_LOAD_MORE_FAIL so the offset is rolled back
                            // before the usual failure handling.
                            mHandler.sendEmptyMessage(CMD_LOAD_MORE_FAIL);
                            e.printStackTrace();
                        } catch (JSONException e) {
                            mHandler.sendEmptyMessage(CMD_LOAD_MORE_FAIL);
                            e.printStackTrace();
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
     * Created during construction on the main thread, so it is bound to the main looper and every
     * case below runs there. Each case removes pending copies of its own code, so a burst of the
     * same message is handled once.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CMD_NET_FAIL:
                    // Failure also hides both loading indicators, by queuing their own messages
                    // before the toast is shown.
                    mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
                    mHandler.sendEmptyMessage(CMD_REFRESH_OFF);
                    showLongToast(getString(R.string.menuNetFail));
                    removeMessages(CMD_NET_FAIL);
                    break;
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
                case CMD_SHOW_PROGRESS_BAR:
                    layoutProgress.setVisibility(View.VISIBLE);
                    removeMessages(CMD_SHOW_PROGRESS_BAR);
                    break;
                case CMD_CLOSE_PROGRESS_BAR:
                    layoutProgress.setVisibility(View.GONE);
                    removeMessages(CMD_CLOSE_PROGRESS_BAR);
                    break;
                case CMD_SHOW_LISTVIEW:
                    // The total comes from the first user's getCount. It stays 0 for an empty
                    // list, so no footer is added and onScroll removes any that remains.
                    mTotalCount = 0;
                    if (mHotFriendList != null) {
                        if (mHotFriendList.size() != 0) {
                            mTotalCount = mHotFriendList.get(0).getCount();
                        }
                        mAdapter = new HotFriendAdapter(
                                HotFriendActivity.this, mListView);
                        mAdapter.setDataSource(mHotFriendList);

                        // The footer is added only while fewer rows than the total are loaded, and
                        // only once. It is added before setAdapter, since older Android versions
                        // reject footers added after an adapter is set.
                        if (mAdapter.getCount() < mTotalCount
                                && mListView.getFooterViewsCount() < 1) {
                            mListView.addFooterView(loadingLayout);
                        }
                    }
                    mListView.setAdapter(mAdapter);
                    removeMessages(CMD_SHOW_LISTVIEW);
                    break;
                case CMD_SHOW_LOADMORE_LAYOUT:
                    loadmore_layout.setVisibility(View.VISIBLE);
                    removeMessages(CMD_SHOW_LOADMORE_LAYOUT);
                    break;
                case CMD_SHOW_MORE:
                    if (mHotFriendList_temp != null && mAdapter != null) {
                        // Appending on the main thread keeps the adapter's backing list unchanged
                        // until just before notifyDataSetChanged.
                        mHotFriendList.addAll(mHotFriendList_temp);
                        mAdapter.notifyDataSetChanged();
                        loadmore_layout.setVisibility(View.GONE);
                    }
                    removeMessages(CMD_SHOW_MORE);
                    break;
                case CMD_LOAD_MORE_FAIL:// 下次滚到底再取同一页
                    // Undoes the advance made in onScrollStateChanged: a failed fetch at 40 resets
                    // to 20, so the next bottom hit adds 20 and asks for 40 again.
                    mStartpos = mStartpos - PAGE_SIZE;
                    mHandler.sendEmptyMessage(CMD_NET_FAIL);
                    break;
                case CMD_NO_DATA:
                    // Binds an empty adapter and drops the footer so rows from an earlier load
                    // disappear.
                    clearOldData();
                    Tools.showLongToast(HotFriendActivity.this,
                            getString(R.string.near_no_data));
                    removeMessages(CMD_NO_DATA);
                    break;
                // This class never posts 44 itself; mHandler is passed to getHotFriendList, which
                // is the only other code that receives it. The case opens SignActivity and closes
                // this screen.
                case 44://跳到登陆表单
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

    /**
     * Opens a profile from a row view, reading the uid from its uIdText TextView instead of from
     * the list position. The row must be a LinearLayout that contains that view.
     */
    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            LinearLayout btn = (LinearLayout) v;

            TextView text = (TextView) btn.findViewById(R.id.uIdText);
            Intent it = new Intent();
            RoadQuContext.userPofileUid = text.getText().toString();
            RoadQuContext.userPofileNickName="";
            RoadQuContext.userPofileFrom = "detail";
            it.setClass(HotFriendActivity.this, UserPofileActivity.class);
            startActivity(it);
            startAnim();

        }
    };

}
