/*
 * Shows the cities of the province whose id and name sit in RoadQuContext as a paged list, fetched
 * 50 at a time on background threads. Worker threads never touch views: they post command codes to
 * mHandler, which applies the results on the UI thread. getCityFromServer loads the first page
 * into mListSource. When scrolling stops at the bottom, loadMoreCityList fetches the next page
 * into mTempListSource, and CMD_SHOW_MORE appends it. mStartpos, mLoadingMore, mLastItem and
 * mTotalCount are shared between the scroll callbacks, the workers and the handler. Tapping a city
 * stores its id and name in RoadQuContext and opens CitySightListActivity.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.live.impl.ProvinceCityAdapter;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.PostIinfoVO;
import com.zenvarex.roadqu.vo.ProvinceCiceroniVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class ProvinceCityListActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private static final String TAG = "ProvinceCiceroniActivity";

    public static final String KEY_CURRENT_USER = "CurrentUser";

    private static final int CMD_REFRESH_OFF = 11;

    private static final int CMD_NET_FAIL = 55;

    private static final int CMD_SHOW_LISTVIEW = 100;

    private static final int CMD_SHOW_MORE = 101;

    private static final int CMD_SHOW_PROGRESS_BAR = 103;

    private static final int CMD_CLOSE_PROGRESS_BAR = 104;

    private static final int CMD_LOAD_MORE_ALBUMSLIST = 107;

    private static final int CMD_LOAD_MORE_FAIL = 108;

    private static final int CMD_NO_DATA = 110;

    private static final int CMD_REFRESH_ON = 111;

    private Context mContext;

    private ProgressBar progressBar;

    /**
     * Total number of cities the server reports, read from the first item's getCount in
     * CMD_SHOW_LISTVIEW. It decides whether the loading footer is added or removed, and being
     * static it is shared by every instance of this screen.
     */
    static private int mTotalCount = 0;

    private ImageButton btn_back;

    private TextView provinceName;

    private ImageButton btnRefresh;

    private EditText searchFrame;

    /**
     * mLastItem is the index of the last visible row, recomputed in onScroll. mStartpos is the
     * offset of the page being requested: it is reset to 0 by a refresh, advanced by PAGE_SIZE for
     * each load-more, and rolled back when a load-more fails.
     */
    private int mLastItem = 0, mStartpos = 0;

    // 正在加载下一页
    private boolean mLoadingMore = false;

    private IBlog mBlog;

    /**
     * Armed in onScroll whenever the first visible row changes, and consumed in
     * onScrollStateChanged, so that returning to the top triggers at most one refresh per
     * movement.
     */
    private boolean autoRefresh = false;

    private LinearLayout refreshLayout, loadmore_layout;

    private LinearLayout.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                                     LinearLayout.LayoutParams.WRAP_CONTENT);

    private LinearLayout.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                                                     LinearLayout.LayoutParams.FILL_PARENT);

    private LinearLayout loadingLayout;

    private ListView mListView;

    private ProvinceCityAdapter mAdapter = null;

    private ArrayList<ProvinceCiceroniVo> mListSource = new ArrayList<ProvinceCiceroniVo>();

    /**
     * Holds the page most recently fetched by loadMoreCityList; its worker replaces it, and
     * CMD_SHOW_MORE appends it to mListSource.
     */
    private ArrayList<ProvinceCiceroniVo> mTempListSource = new ArrayList<ProvinceCiceroniVo>();

    private LinearLayout layoutProgress;

    private static final int PAGE_SIZE = 50;

    /**
     * Row cap for paging: once the last visible index reaches 200, the footer is removed, and past
     * 200 no further pages are requested.
     */
    private static final int maxTotalCount = 200;

    /**
     * isRefresh equal to 1 selects the refresh path: the header refresh indicator is shown instead
     * of layoutProgress, and the worker re-fetches even when rows are already loaded.
     * firstvisibleItem keeps the previous first visible index for onScroll.
     */
    private int isRefresh = 1, firstvisibleItem;

    private static final int ACTIVITY_REQUEST_CODE_NEARMAIN = 99;

    /**
     * Created as a field while the activity is constructed on the UI thread, so handleMessage runs
     * there and is the only place views are changed. Each case removes any queued copies of its
     * own code so that repeated posts collapse into one.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CMD_REFRESH_OFF: {
                    btnRefresh.setBackgroundResource(R.drawable.btn_refresh);

                    refreshLayout.setVisibility(View.GONE);

                    removeMessages(CMD_REFRESH_OFF);

                    break;
                }
                // No code in this class sends 44; mHandler is also handed to getProvinceCityList,
                // which is the other way messages can reach it. The case opens SignActivity and
                // closes this screen.
                case 44: {
                    // open the sign-in screen
                    Intent itemintent = new Intent();
                    itemintent.setClass(mContext, SignActivity.class);
                    startActivity(itemintent);
                    ProvinceCityListActivity.this.startAnim();
                    removeMessages(44);
                    finish();

                    break;
                }
                case CMD_REFRESH_ON: {
                    btnRefresh.setBackgroundResource(R.drawable.btn_refresh_focus);

                    refreshLayout.setVisibility(View.VISIBLE);

                    removeMessages(CMD_REFRESH_ON);

                    break;
                }
                case CMD_SHOW_PROGRESS_BAR: {
                    layoutProgress.setVisibility(View.VISIBLE);

                    removeMessages(CMD_SHOW_PROGRESS_BAR);

                    break;
                }
                case CMD_CLOSE_PROGRESS_BAR: {
                    layoutProgress.setVisibility(View.GONE);

                    removeMessages(CMD_CLOSE_PROGRESS_BAR);

                    break;
                }
                // Rebinds a fresh adapter over mListSource. The footer is added only when the
                // server total exceeds the loaded rows, and only once, and it is added before
                // setAdapter, as older ListView versions require. For example, 50 rows with a
                // count of 120 get the footer; 50 rows with a count of 50 do not.
                case CMD_SHOW_LISTVIEW: {
                    mTotalCount = 0;

                    if (mListSource != null) {
                        if (mListSource.size() != 0)
                            mTotalCount = mListSource.get(0).getCount();

                        mAdapter = new ProvinceCityAdapter(ProvinceCityListActivity.this, mListView);
                        mAdapter.setDataSource(mListSource);

                        Log.d(TAG, "mAdapter.getCount():" + mAdapter.getCount() +
                                "mTotalCount:" + mTotalCount);

                        if (mAdapter.getCount() < mTotalCount && mListView.getFooterViewsCount() < 1) {
                            mListView.addFooterView(loadingLayout);
                        }
                    }
                    mListView.setAdapter(mAdapter);

                    removeMessages(CMD_SHOW_LISTVIEW);

                    break;
                }
                // mLoadingMore is cleared even when nothing was appended, so the next idle scroll
                // at the bottom can try again.
                case CMD_SHOW_MORE: {
                    if (mTempListSource != null && mAdapter != null) {
                        mListSource.addAll(mTempListSource);
                        mAdapter.notifyDataSetChanged();
                        loadmore_layout.setVisibility(View.GONE);
                    }
                    mLoadingMore = false;
                    removeMessages(CMD_SHOW_MORE);
                    break;
                }
                // Example: if the page at 100 fails, mStartpos falls back to 50, and the next
                // bottom scroll adds 50 again and re-requests 100.
                case CMD_LOAD_MORE_FAIL: { // 加载失败：退回起始位置，下次滚动重新加载这一页
                    mStartpos -= PAGE_SIZE;
                    mLoadingMore = false;
                    removeMessages(CMD_LOAD_MORE_FAIL);
                    break;
                }
                case CMD_LOAD_MORE_ALBUMSLIST: {
                    loadmore_layout.setVisibility(View.VISIBLE);
                    removeMessages(CMD_LOAD_MORE_ALBUMSLIST);
                    break;
                }
                // Sent only when the fetched list is non-null but empty; clearOldData then shows
                // that empty list without a footer.
                case CMD_NO_DATA: {
                    clearOldData();
                    Tools.showLongToast(mContext, getString(R.string.near_no_data));
                    removeMessages(CMD_NO_DATA);

                    break;
                }
                // The indicator-closing steps are queued as their own messages rather than done
                // inline, so they run after this toast has been raised.
                case CMD_NET_FAIL: {
                    mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
                    mHandler.sendEmptyMessage(CMD_REFRESH_OFF);
                    showLongToast(getString(R.string.menuNetFail));

                    removeMessages(CMD_NET_FAIL);

                    break;
                }
            }
        }
    };

    /**
     * Drops the loading footer if present and binds a new adapter over mListSource, so the list
     * shows exactly the current data, even when it is empty.
     */
    private void clearOldData() {
        if (mListView.getFooterViewsCount() > 0) mListView.removeFooterView(loadingLayout);
        mAdapter = new ProvinceCityAdapter(this, mListView);

        // 准备ListView显示数据

        mAdapter.setDataSource(mListSource);

        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");

        super.onCreateWithCustomHeader(savedInstanceState, R.layout.province_city);

        mContext = this;

        // init calls findViewById, so it must run after the layout has been set by the call above.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showNotify("ProvinceCityListActivity");
        setTailButtonClickStyle(R.id.main_tab_near);
    }

    /**
     * Builds the footer view in code, a spinner beside a "loading" text, then finds the views,
     * wires the listeners and starts the first load. mBlog has to be assigned before
     * getCityFromServer, because that method's worker thread uses it.
     */
    private void init() {

        refreshLayout = (LinearLayout)findViewById(R.id.refresh_layout);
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

        // Footer row shown while more cities exist on the server. It is added in CMD_SHOW_LISTVIEW
        // and removed by onScroll or clearOldData.
        loadingLayout = new LinearLayout(this);
        loadingLayout.setBackgroundColor(Color.TRANSPARENT);
        loadingLayout.setBackgroundResource(0);
        loadingLayout.addView(layout, WClayoutParams);
        loadingLayout.setGravity(Gravity.CENTER);
        layoutProgress = (LinearLayout)findViewById(R.id.layoutProgress);

        btn_back = (ImageButton)findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        btnRefresh = (ImageButton)findViewById(R.id.btn_refresh);
        btnRefresh.setOnClickListener(this);

        provinceName = (TextView)findViewById(R.id.provinceName);
        provinceName.setText(RoadQuContext.ProvinceName);

        searchFrame = (EditText)findViewById(R.id.searchFrame);
        searchFrame.requestFocus();
        searchFrame.setOnClickListener(this);

        loadmore_layout = (LinearLayout)findViewById(R.id.loadmore_layout);

        mListView = (ListView)findViewById(R.id.listView);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);

        mBlog = RoadQuManager.buildBlogImpl();

        setTailButtonClickStyle(R.id.main_tab_near);

        getCityFromServer();
    }

    /**
     * Hooks the bottom tab buttons to onClick only when the base class has created layoutFooter.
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
     * The guard ignores positions past the data, such as the footer row, whose position equals
     * mListSource.size().
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListSource == null || position >= mListSource.size()) return;
        if (position < mListSource.size()) {
            RoadQuContext.cityId = mListSource.get(position).getId();
            RoadQuContext.cityName = mListSource.get(position).getName();
            Intent it = new Intent(this, CitySightListActivity.class);
            startActivity(it);
            this.startAnim();
        }
    }

    /**
     * Dispatches on the view id; the shared Intent is filled only by the branches that navigate.
     * The near tab returns to DiscoverActivity and also closes this screen.
     */
    @Override
    public void onClick(View v) {
        Intent it = new Intent();
        switch (v.getId()) {
            case R.id.btn_back: {
                finish();

                break;
            }
            case R.id.btn_refresh: // 刷新
                // Forces the refresh path, so rows already loaded are re-fetched from offset 0.
                isRefresh = 1;
                getCityFromServer();

                break;
            case R.id.searchFrame: { // 搜索
                it.setClass(this, DiscoverSearchActivity.class);
                startActivity(it);
                this.startAnim();

                break;
            }
            case R.id.main_tab_me: {
                it.setClass(mContext, MainBlogActivity.class);
                startActivity(it);
                this.startAnim();
                break;
            }
            case R.id.main_tab_near: {
                it.setClass(mContext, DiscoverActivity.class);
                startActivity(it);
                this.startAnim();
                finish();
                break;
            }
            // Clears the shared post state and marks its origin as "image" before opening the
            // composer.
            case R.id.main_tab_camera: {
                it.setClass(mContext, PostWeiboActivity.class);
                PostIinfoVO.clearAll();
                PostIinfoVO.setFrom("image");
                startActivity(it);
                this.startAnim();
                break;
            }
            case R.id.main_tab_mention: {

                it.setClass(mContext, MentionBlogActivity.class);
                startActivity(it);
                this.startAnim();
                break;
            }
            case R.id.main_tab_more: {
                it.setClass(mContext, MoreMenuActivity.class);
                startActivity(it);
                this.startAnim();
                break;
            }
            case R.id.nowAddressHint: {
                it.setClass(mContext, NearActivity.class);
                // Started for a result under request code 99, unlike the other tabs.
                startActivityForResult(it, ACTIVITY_REQUEST_CODE_NEARMAIN);
                this.startAnim();
                break;
            }
        }
    }

    /**
     * Expects the clicked view to be a LinearLayout containing a uIdText child, whose text becomes
     * the profile uid. The nickname is blanked and the origin is set to "detail" before
     * UserPofileActivity opens.
     */
    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            TextView text = (TextView)((LinearLayout)v).findViewById(R.id.uIdText);

            Intent it = new Intent();

            RoadQuContext.userPofileUid = text.getText().toString();
            RoadQuContext.userPofileNickName = "";
            RoadQuContext.userPofileFrom = "detail";

            it.setClass(ProvinceCityListActivity.this, UserPofileActivity.class);
            startActivity(it);
            ProvinceCityListActivity.this.startAnim();
        }
    };

    /**
     * Acts only when scrolling stops. A load-more starts when the last visible index equals the
     * adapter count, which happens when the footer row itself is visible. Example: with 50 rows
     * plus the footer, index 50 equals count 50, so mStartpos goes from 0 to 50 and the next page
     * is requested. Otherwise, being at the top after any movement triggers one refresh.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // 取的可见的最后一个Item的位置 最后一行

            if (mAdapter != null && mLastItem == mAdapter.getCount() && mLastItem <= maxTotalCount && !mLoadingMore) {
                // The flag is set before the request so that repeated idle events cannot start a
                // second page. CMD_SHOW_MORE or CMD_LOAD_MORE_FAIL clears it.
                mLoadingMore = true;
                mStartpos += PAGE_SIZE;

                Log.d(TAG, "loadMoreCityList>>>>>>>>>>>>>>>>");

                loadMoreCityList();
            } else if (mAdapter != null && firstvisibleItem == 0) { // 最顶行
                if (autoRefresh) {
                    autoRefresh = false;
                    isRefresh = 1;
                    Log.d(TAG, "getCityFromServer>>>>>>>>>>>>>>>>");
                    getCityFromServer();
                }
            }
        }
    }

    /**
     * Example: firstVisibleItem 40 with 10 visible gives mLastItem 49. With mTotalCount 50, 40 +
     * 10 >= 50, so the footer is removed because every row is already in view.
     */
    @Override
    public void
            onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (this.firstvisibleItem != firstVisibleItem) {
            autoRefresh = true;
        }

        this.firstvisibleItem = firstVisibleItem;

        mLastItem = firstVisibleItem + visibleItemCount - 1;

        if (firstVisibleItem + visibleItemCount >= mTotalCount || mLastItem >= maxTotalCount) {
            mListView.removeFooterView(loadingLayout);
        }
    }

    /**
     * Loads the first page. The indicator is chosen by isRefresh, and the offset is reset to 0
     * before the request is built, because the parameters capture mStartpos at this point.
     */
    private void getCityFromServer() {
        if (Tools.isNetworkAvailable(this)) {

            if (isRefresh != 1) {
                mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
            } else {
                mHandler.sendEmptyMessage(CMD_REFRESH_ON);
            }
            mStartpos = 0;

            HashMap<String, String> params = new HashMap<String, String>();
            if (this.getToken() == null) return;
            params.put("token", this.getToken());
            params.put("provinceid", String.valueOf(RoadQuContext.ProvinceId));
            params.put("startpos", String.valueOf(mStartpos));
            params.put("eachpage", String.valueOf(PAGE_SIZE));

            Runnable r = new Runnable() {
                public void run() {
                    try {
                        // The fetch is skipped when rows exist and this is not a refresh; in that
                        // case the current list is simply shown again.
                        int size = mListSource == null ? 0 : mListSource.size();
                        if (size == 0 || isRefresh == 1) {
                            // 取列表数据
                            ArrayList<ProvinceCiceroniVo> list = mBlog
                                    .getProvinceCityList(mHandler,
                                    "https://www.travelapp.example/api/mobile/location/searchcity", params);
                            // 刷新失败(null)时保留已显示的列表
                            if (list != null || size == 0) {
                                mListSource = list;
                            }
                        }
                        // If mListSource is still null, which happens when the first fetch returns
                        // null, neither list message is sent and only the refresh indicator is
                        // turned off.
                        if (mListSource != null) {
                            if (mListSource.size() > 0) {
                                mHandler.sendEmptyMessage(CMD_SHOW_LISTVIEW);
                            } else {
                                mHandler.sendEmptyMessage(CMD_NO_DATA);
                            }
                        }
                        mHandler.sendEmptyMessage(CMD_REFRESH_OFF);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(CMD_NET_FAIL);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(CMD_NET_FAIL);
                    }
                    // Only the non-refresh path opened layoutProgress, so only that path closes it
                    // here, after both success and failure.
                    if (isRefresh != 1) {
                        mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
                    }

                }
            };
            new Thread(r).start();
        } else {

            mHandler.sendEmptyMessage(CMD_NET_FAIL);
        }
    }

    /**
     * The caller has already advanced mStartpos, so this method requests the page at that offset.
     */
    private void loadMoreCityList() {

        if (Tools.isNetworkAvailable(this)) {
            Log.d(TAG, "loadMoreAlbumsData>>>>>>>>>>>>>>>");
            HashMap<String, String> params = new HashMap<String, String>();

            if (this.getToken() == null) return;

            params.put("token", this.getToken());
            params.put("provinceid", String.valueOf(RoadQuContext.ProvinceId));
            params.put("startpos", String.valueOf(mStartpos));
            params.put("eachpage", String.valueOf(PAGE_SIZE));

            Runnable r = new Runnable() {
                public void run() {
                    // Clears the previous page before the request so that a stale page cannot be
                    // appended twice.
                    if (mTempListSource != null) mTempListSource.clear();

                    try {
                        mTempListSource = mBlog
                                .getProvinceCityList(mHandler,
                                "https://www.travelapp.example/api/mobile/location/searchcity", params);
                        if (mTempListSource != null) {
                            mHandler.sendEmptyMessage(CMD_SHOW_MORE);
                        } else {
                            mHandler.sendEmptyMessage(CMD_LOAD_MORE_FAIL);
                        }
                    } catch (IOException e) {
                        // Both codes are sent, so the user sees the network toast and the advance
                        // of mStartpos is undone together with mLoadingMore.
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
        } else {
            // Without a network, the advance of mStartpos made in onScrollStateChanged is rolled
            // back the same way as after a failed request.
            mHandler.sendEmptyMessage(CMD_NET_FAIL);
            mHandler.sendEmptyMessage(CMD_LOAD_MORE_FAIL);
        }
    }
}
