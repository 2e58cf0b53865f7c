/*
 * Shows a paged list of hot themes fetched from the server, and opens a theme's linked posts when
 * one is tapped. init builds the views, then getThemeListFromServer fetches the first page of up
 * to PAGE_SIZE items on a worker thread. Results and status changes come back as CMD_* messages to
 * mHandler, which alone changes the views and binds mAdapter. Scrolling drives paging: onScroll
 * tracks the last visible row and arms autoRefresh. On idle, onScrollStateChanged either loads the
 * next page through loadMoreThemeList, which CMD_SHOW_MORE appends, or reloads from the start when
 * the user is back at the top. mStartpos and mLoadingMore are the shared paging state, and
 * CMD_LOAD_MORE_FAIL rolls them back.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.live.impl.HotThemeDataAdapter;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.PostIinfoVO;
import com.zenvarex.roadqu.vo.ThemeVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Show hot theme list.
 */
public class HotThemeActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = "HotSightActivity";

    /**
     * Request code for NearActivity, which is started for a result when nowAddressHint is clicked.
     */
    private static final int ACTIVITY_REQUEST_CODE_NEARMAIN = 99;

    // progress bar visible
    private static final int CMD_SHOW_PROGRESS_BAR = 103;

    // progress bar invisible
    private static final int CMD_CLOSE_PROGRESS_BAR = 104;

    // get data from server error
    private static final int CMD_NET_FAIL = 55;
    private static final int CMD_REFRESH_OFF = 11;
    /**
     * Index of the last visible row, set in onScroll; onScrollStateChanged compares it with the
     * adapter count to tell that the footer row has come into view.
     */
    private int mLastItem = 0;
    private static final int CMD_NO_DATA = 110;
    private static final int CMD_REFRESH_ON = 111;

    private static final int CMD_SHOW_LISTVIEW = 100;
    private static final int CMD_SHOW_MORE = 101;

    private static final int CMD_LOAD_MORE_ALBUMSLIST = 107;
    // load more failed
    private static final int CMD_LOAD_MORE_FAIL = 108;
    /**
     * Items asked for per request and the step mStartpos moves by; maxTotalCount caps paging, so
     * no page loads once the last visible row is past index 200.
     */
    private static final int PAGE_SIZE = 100;
    private static final int maxTotalCount = 200;
    /**
     * Total theme count reported by the server, read from the first item in CMD_SHOW_LISTVIEW; it
     * is static, so every instance of this activity shares it.
     */
    private static int mTotalCount = 0;
    /**
     * Offset sent as startpos: reset to 0 for a full load, advanced by PAGE_SIZE before each
     * load-more and stepped back on failure.
     */
    private int mStartpos = 0;
    // a page is being loaded
    private boolean mLoadingMore = false;
    /**
     * Set once the first visible row changes; an idle scroll at the top then triggers one full
     * reload and clears it.
     */
    private boolean autoRefresh = false;

    private ImageButton btn_back;
    private ImageButton btnRefresh;
    private Context mContext;
    private LinearLayout layoutProgress;
    private LinearLayout loadmore_layout;
    private LinearLayout refreshLayout;
    private ListView mListView;
    private IBlog mBlog;
    private LinearLayout loadingLayout;
    private ProgressBar progressBar;
    private int firstvisibleItem;

    /**
     * Layout params for the loading footer built in code: wrap-content for the row and the
     * spinner, fill-parent for its text.
     */
    private android.widget.LinearLayout.LayoutParams WClayoutParams = new android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
    private android.widget.LinearLayout.LayoutParams FFlayoutParams = new android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.FILL_PARENT,
            android.widget.LinearLayout.LayoutParams.FILL_PARENT);

    private HotThemeDataAdapter mAdapter = null;
    private ArrayList<ThemeVO> mThemeList = new ArrayList<ThemeVO>();
    /**
     * Holds only the latest load-more page until CMD_SHOW_MORE appends it to mThemeList.
     */
    private ArrayList<ThemeVO> mThemeList_temp = new ArrayList<ThemeVO>();
    /**
     * 1 shows the refresh banner while loading; any other value uses the layoutProgress spinner
     * instead.
     */
    private int isRefresh = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        // Inflates hot_theme through BaseActivity's custom-header onCreate; the views must exist
        // before init calls findViewById.
        super.onCreateWithCustomHeader(savedInstanceState, R.layout.hot_theme);
        mContext = this;
        init();

    }

    @Override
    protected void onResume() {
        super.onResume();
        showNotify(TAG);
    }

    private void init() {

        refreshLayout = (LinearLayout) findViewById(R.id.refresh_layout);
        // Builds the paging footer in code: a spinner beside a loading text, centered in a
        // transparent row that is added to and removed from the list.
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

        btnRefresh = (ImageButton) findViewById(R.id.btn_refresh);
        btnRefresh.setOnClickListener(this);
        loadmore_layout = (LinearLayout) findViewById(R.id.loadmore_layout);
        mListView = (ListView) findViewById(R.id.weiboListView);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);

        // Both fetch methods use this blog implementation, so it must be set before
        // getThemeListFromServer starts its thread.
        mBlog = RoadQuManager.buildBlogImpl();

        // 底部导航栏
        setTailButtonClickStyle(R.id.main_tab_near);

        getThemeListFromServer();
    }

    @Override
    protected void initFooter() {
        super.initFooter();
        displayUnread();
        // The footer buttons are wired to this onClick only when layoutFooter is present.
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
        // The position check skips taps on the loading footer, whose position equals the list
        // size.
        if (mThemeList != null && position < mThemeList.size()) {
            // 联动信息页面
            Intent it = new Intent(this, LinkBlogActivity.class);
            String themeName = mThemeList.get(position).getName();
            // The theme is passed through RoadQuContext statics, not intent extras; for a theme
            // named Beach the link becomes theme:Beach:Beach.
            String mUrl = "theme:" + themeName + ":" + themeName;
            RoadQuContext.linkUrl = mUrl;
            RoadQuContext.linkFrom = "detail";
            startActivity(it);
            startAnim();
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
            isRefresh = 1;
            getThemeListFromServer();
            break;
        case R.id.main_tab_me:
            itemintent.setClass(mContext, MainBlogActivity.class);
            startActivity(itemintent);
            startAnim();
            break;
        // Unlike the other tabs, this one finishes the current screen after opening
        // DiscoverActivity.
        case R.id.main_tab_near:
            itemintent.setClass(mContext, DiscoverActivity.class);
            startActivity(itemintent);
            startAnim();
            finish();
            break;
        case R.id.main_tab_camera:
            itemintent.setClass(mContext, PostWeiboActivity.class);
            // The static post state is cleared first and the source is set afterwards, so the new
            // source value is not wiped.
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
            Intent it1 = new Intent();
            it1.setClass(mContext, NearActivity.class);
            startActivityForResult(it1, ACTIVITY_REQUEST_CODE_NEARMAIN);
            startAnim();
            break;
        default:
            break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Loads the next page when the last visible row is at index getCount(), which is the
            // loading footer just after the data rows. With 100 themes, first visible 92 and 9
            // visible rows, mLastItem is 100 and a load starts. mLoadingMore blocks a second
            // request until the handler clears it.
            if ((mAdapter != null && mLastItem == mAdapter.getCount()) && mLastItem <= maxTotalCount && !mLoadingMore) {
                mLoadingMore = true;
                // Advanced before the request so loadMoreThemeList sends the new offset, for
                // example 0 to 100; CMD_LOAD_MORE_FAIL subtracts it back.
                mStartpos = mStartpos + PAGE_SIZE;
                Log.d(TAG, "loadMoreThemeList>>>>>>>>>>>>>>>>");
                loadMoreThemeList();
            } else if (mAdapter != null && (firstvisibleItem == 0) && autoRefresh) {
                autoRefresh = false;
                isRefresh = 1;
                Log.d(TAG, "getThemeListFromServer>>>>>>>>>>>>>>>>");
                getThemeListFromServer();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (this.firstvisibleItem != firstVisibleItem) {
            autoRefresh = true;
        }
        this.firstvisibleItem = firstVisibleItem;
        // Counts the footer too, since ListView positions include it.
        mLastItem = (firstVisibleItem + visibleItemCount - 1);

        // Drops the loading footer once the visible rows reach the reported total or the row index
        // reaches the 200 cap, for example rows 0 to 149 of a total of 150.
        if (((firstVisibleItem + visibleItemCount) >= mTotalCount) || mLastItem >= maxTotalCount) {
            mListView.removeFooterView(loadingLayout);
        }
    }

    /**
     * Reloads the list from offset 0 on a worker thread and reports the outcome to mHandler;
     * without network it only sends CMD_NET_FAIL.
     */
    private void getThemeListFromServer() {

        if (Tools.isNetworkAvailable(this)) {
            if (isRefresh != 1) {
                mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
            } else {
                mHandler.sendEmptyMessage(CMD_REFRESH_ON);
            }

            // A full load always starts at the first page and discards any load-more offset.
            mStartpos = 0;

            HashMap<String, String> params = new HashMap<String, String>();
            if (getToken() != null) {
                params.put("token", getToken());
                params.put("startpos", String.valueOf(mStartpos));
                params.put("eachpage", String.valueOf(PAGE_SIZE));
                Runnable r = new Runnable() {
                    public void run() {
                        try {
                            int size = (mThemeList == null) ? 0 : mThemeList.size();
                            // Fetches only when nothing is loaded yet or a refresh was asked for;
                            // otherwise the current list is shown again.
                            if ((size == 0) || (isRefresh == 1)) {
                                ArrayList<ThemeVO> list = mBlog.getHotThemeList(mHandler,
                                        "https://api.tripshare.example/api/mobile/tag/hottaglist", params, isRefresh,
                                        "hotSight");
                                // a failed refresh (null) keeps the list shown
                                if (list != null || size == 0) {
                                    mThemeList = list;
                                }
                            }

                            // If the very first load returned null, mThemeList is null and neither
                            // list message is sent; only CMD_REFRESH_OFF hides the banner.
                            if (mThemeList != null) {
                                if (mThemeList.size() > 0) {
                                    mHandler.sendEmptyMessage(CMD_SHOW_LISTVIEW);
                                } else {
                                    mHandler.sendEmptyMessage(CMD_NO_DATA);
                                }
                            }
                            // Sent for data and empty results alike, after the list message, so
                            // the banner closes once the result is queued.
                            mHandler.sendEmptyMessage(CMD_REFRESH_OFF);
                        } catch (IOException e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                        }

                        // Runs after success and after a caught error alike, closing the spinner
                        // that is used when isRefresh is not 1.
                        if (isRefresh != 1) {
                            mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
                        }

                    }
                };
                new Thread(r).start();
            }

        } else {
            // 弹出网络异常信息
            mHandler.sendEmptyMessage(CMD_NET_FAIL);
        }
    }

    /**
     * Fetches the page at the current mStartpos into mThemeList_temp on a worker thread;
     * CMD_SHOW_MORE appends it and CMD_LOAD_MORE_FAIL undoes the offset step. The caller has
     * already set mLoadingMore.
     */
    private void loadMoreThemeList() {
        if (Tools.isNetworkAvailable(this)) {
            Log.d(TAG, "loadMoreThemeList>>>>>>>>>>>>>>>");
            HashMap<String, String> params = new HashMap<String, String>();
            if (getToken() != null) {
                params.put("token", getToken());
                params.put("startpos", String.valueOf(mStartpos));
                params.put("eachpage", String.valueOf(PAGE_SIZE));
                Runnable r = new Runnable() {
                    public void run() {

                        if (mThemeList_temp != null) {
                            // Clearing does not touch the shown rows, because CMD_SHOW_MORE copied
                            // the previous page's items into mThemeList with addAll.
                            mThemeList_temp.clear();
                        }

                        try {
                            mThemeList_temp = mBlog.getHotThemeList(mHandler,
                                    "https://api.tripshare.example/api/mobile/tag/hottaglist", params, 2, "hotSight");
                            if (mThemeList_temp != null) {
                                mHandler.sendEmptyMessage(CMD_SHOW_MORE);
                            } else {
                                mHandler.sendEmptyMessage(CMD_LOAD_MORE_FAIL);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                            // Both messages go out: one for the toast and indicators, the other to
                            // roll back mStartpos and release mLoadingMore.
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

        } else {
            // 弹出网络异常信息
            mHandler.sendEmptyMessage(CMD_NET_FAIL);
            mHandler.sendEmptyMessage(CMD_LOAD_MORE_FAIL);
        }

    }

    /**
     * Runs on the main thread and is the only place views change; each case removes queued copies
     * of its own message, so a burst of the same command is handled once.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case CMD_NO_DATA:
                clearOldData();
                Tools.showLongToast(mContext, getString(R.string.near_no_data));
                removeMessages(CMD_NO_DATA);
                break;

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

            case CMD_LOAD_MORE_ALBUMSLIST:
                loadmore_layout.setVisibility(View.VISIBLE);
                removeMessages(CMD_LOAD_MORE_ALBUMSLIST);
                break;

            case CMD_SHOW_LISTVIEW:
                // Reset before reading so that an empty list keeps no total from an earlier load.
                mTotalCount = 0;
                // LAYOUT DATA
                if (mThemeList != null) {
                    if (mThemeList.size() != 0) {
                        // The first item carries the server's total; for example, a total of 150
                        // with 100 loaded adds the footer, so scrolling to it loads more.
                        mTotalCount = mThemeList.get(0).getCount();
                    }

                    // Each full load binds a new adapter instead of updating the old one.
                    mAdapter = new HotThemeDataAdapter(HotThemeActivity.this, mListView);
                    mAdapter.setDataSource(mThemeList);

                    // The footer count check stops a second footer from being added on a later
                    // reload.
                    if (mAdapter.getCount() < mTotalCount && mListView.getFooterViewsCount() < 1) {
                        mListView.addFooterView(loadingLayout);
                    }
                }
                mListView.setAdapter(mAdapter);
                removeMessages(CMD_SHOW_LISTVIEW);
                break;

            case CMD_SHOW_MORE:
                // LAYOUT DATA
                if (mThemeList_temp != null && mAdapter != null) {
                    // Appends in place to the list the adapter was given, so notifyDataSetChanged
                    // shows the new rows.
                    mThemeList.addAll(mThemeList_temp);
                    mAdapter.notifyDataSetChanged();
                    loadmore_layout.setVisibility(View.GONE);
                }
                // Cleared even when nothing was appended, so the next idle scroll can try again.
                mLoadingMore = false;
                removeMessages(CMD_SHOW_MORE);
                break;

            case CMD_LOAD_MORE_FAIL:
                // the page was not loaded: step back so the next scroll asks for it again
                mStartpos = mStartpos - PAGE_SIZE;
                mLoadingMore = false;
                removeMessages(CMD_LOAD_MORE_FAIL);
                break;

            case CMD_NET_FAIL:
                // Closes both loading indicators, whichever one was shown.
                mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
                mHandler.sendEmptyMessage(CMD_REFRESH_OFF);
                showLongToast(getString(R.string.menuNetFail));
                removeMessages(CMD_NET_FAIL);
                break;

            default:
                break;
            }
        }
    };

    /**
     * Used for an empty result: drops the loading footer and binds a new adapter to the current,
     * empty list so the old rows disappear.
     */
    private void clearOldData() {
        if (mListView.getFooterViewsCount() > 0) {
            mListView.removeFooterView(loadingLayout);
        }
        mAdapter = new HotThemeDataAdapter(HotThemeActivity.this, mListView);
        mAdapter.setDataSource(mThemeList);
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the profile of the user whose id is in the clicked row's uIdText view; the row must be
     * a LinearLayout, and the id goes through RoadQuContext statics with an empty nickname.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView text = (TextView) ((LinearLayout) v).findViewById(R.id.uIdText);
            Intent it = new Intent();
            RoadQuContext.userPofileUid = text.getText().toString();
            RoadQuContext.userPofileNickName = "";
            RoadQuContext.userPofileFrom = "detail";
            it.setClass(HotThemeActivity.this, UserPofileActivity.class);
            startActivity(it);
            startAnim();
        }
    };

}
