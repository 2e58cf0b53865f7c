/*
 * Shows a grid of discovery categories and turns taps into navigation. Each grid cell's image tag
 * names the screen to open, while the back button, search field and footer tabs all go through one
 * onClick that switches on view id. PlazaAlbumsAdapter fills the grid. The footer buttons come
 * from the inherited initFooter and are only wired to onClick here.
 */
package com.zenvarex.roadqu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvarex.roadqu.live.impl.PlazaAlbumsAdapter;
import com.zenvarex.roadqu.vo.PostIinfoVO;

public class DiscoverActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static final String TAG = "DiscoverActivity";
	private EditText searchFrame;
	private ImageView btnBack;
	private Context mContext;
	private GridView gridView;
	private PlazaAlbumsAdapter plazaAlbumsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before init runs, because init looks up every view with
		// findViewById.
		super.onCreateWithCustomHeader(savedInstanceState, R.layout.discover);
		mContext = this;
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showNotify(TAG);
		// Re-marks the near tab as selected every time the screen comes back to the front, not
		// only once in init.
		setTailButtonClickStyle(R.id.main_tab_near);
	}

	private void init() {
		searchFrame = (EditText) findViewById(R.id.searchFrame);
		searchFrame.setOnClickListener(this);
		btnBack = (ImageView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		gridView = (GridView) findViewById(R.id.gridView);
		gridView.setOnItemClickListener(this);
		setTailButtonClickStyle(R.id.main_tab_near);
		initGridView();
	}

	private void initGridView() {
		// The adapter is given the GridView as well as the context, so it is built only after
		// gridView has been looked up.
		plazaAlbumsAdapter = new PlazaAlbumsAdapter(mContext, gridView);
		gridView.setAdapter(plazaAlbumsAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Assumes each cell's root view is a LinearLayout holding an R.id.imageView with a
		// non-null tag; any other cell shape throws here before redirected runs.
		LinearLayout layout = (LinearLayout) view;
		ImageView image = (ImageView) layout.findViewById(R.id.imageView);
		String tag = image.getTag().toString();
		redirected(tag);
	}

	/**
	 * Compares the tag against a fixed set of keys, one per target screen. A tag that matches none
	 * of them does nothing, and each match starts its activity and then plays the transition.
	 */
	private void redirected(String tag) {
		Log.d(TAG, "redirected>>>>>>>>>>>>>>>>>>>>>>>>" + tag);
		if (tag.equals("plaza_near_blog")) {
			Intent it = new Intent();
			it.setClass(this, NearBlogActivity.class);
			startActivity(it);
			startAnim();
		}
		if (tag.equals("plaza_near_sight")) {
			Intent it = new Intent();
			it.setClass(this, NearSightActivity.class);
			startActivity(it);
			startAnim();
		}
		if (tag.equals("plaza_hot_sight")) {
			Intent it = new Intent();
			it.setClass(this, HotSightActivity.class);
			startActivity(it);
			startAnim();
		}
		if (tag.equals("plaza_near_friend")) {
			Intent it = new Intent();
			it.setClass(this, NearFriendActivity.class);
			startActivity(it);
			startAnim();
		}
		if (tag.equals("plaza_hot_friend")) {
			Intent it = new Intent();
			it.setClass(this, HotFriendActivity.class);
			startActivity(it);
			startAnim();
		}
		if (tag.equals("plaza_province_ciceroni")) {
			Intent it = new Intent();
			it.setClass(this, ProvinceCiceroniActivity.class);
			startActivity(it);
			startAnim();
		}
		if (tag.equals("plaza_theme_ciceroni")) {
			Intent it = new Intent();
			it.setClass(this, ThemeCiceroniActivity.class);
			startActivity(it);
			startAnim();
		}
		if (tag.equals("key_plaza_hot_theme")) {
			Intent it = new Intent();
			it.setClass(this, HotThemeActivity.class);
			startActivity(it);
			startAnim();
		}
	}

	/**
	 * Runs the inherited footer setup first so layoutFooter and the btn_home_* buttons exist; the
	 * listeners are attached only when a footer was actually built.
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

	@Override
	public void onClick(View v) {
		// The tab style is updated for every click, including back and search, before the switch
		// picks a destination.
		setTailButtonClickStyle(v.getId());
		Intent it = new Intent();
		// The near tab has no case here, so clicking it only restyles the tab bar.
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.searchFrame:
			it.setClass(this, DiscoverSearchActivity.class);
			startActivity(it);
			startAnim();
			break;
		case R.id.main_tab_me:
			it.setClass(this, MainBlogActivity.class);
			startActivity(it);
			startAnim();
			break;
		case R.id.main_tab_camera:
			it.setClass(this, PostWeiboActivity.class);
			// The static post info is cleared and its source set to "image" before
			// PostWeiboActivity starts, so the values are in place when that screen opens.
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

}
