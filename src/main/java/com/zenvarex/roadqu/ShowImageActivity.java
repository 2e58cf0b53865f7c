/*
 * Shows one picture from a list passed in the launching intent, with previous and next buttons
 * stepping through it. The intent supplies parallel arrays of picture URLs and descriptions plus a
 * start index. Each URL gets "_m" inserted before its last dot and is then fetched through
 * LazyImageLoader. The load callback replaces the contents of imageLinear with a ViewScroll that
 * wraps the bitmap. A Handler shows or hides the progress layout around each load, and shows a
 * toast and closes the screen when there is no network at start.
 */
package com.zenvarex.roadqu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvarex.roadqu.core.LazyImageLoader;
import com.zenvarex.roadqu.utils.Constants;
import com.zenvarex.roadqu.utils.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShowImageActivity extends BaseActivity implements View.OnClickListener,
		View.OnTouchListener {

	/**
	 * Parallel arrays indexed by position, filled from the "pic_url" and "pic_desc" extras only
	 * when the network is available in onCreate.
	 */
	private String[] url, desc;
	/**
	 * position is the index of the picture on screen. The click handlers keep it within 0 to
	 * url.length - 1.
	 */
	int position, scrollByX, scrollByY;
	float currentX, currentY, downX, downY;

	private TextView picDesc;

	private LinearLayout appTitle, layoutProgress, layout_zoom, imageLinear;

	private Button backBtn, previous, next, zoomIn, zoomOut;

	private static final String TAG = "ShowImageActivity";

	private LazyImageLoader mAsyncImageLoader = null;
	private static final int CMD_SHOW_LISTVIEW = 100;
	private static final int CMD_SHOW_MORE = 101;
	private static final int CMD_SHOW_PROGRESS_BAR = 103;
	private static final int CMD_CLOSE_PROGRESS_BAR = 104;
	private static final int CMD_NET_FAIL = 55;
	/**
	 * Created in onCreate and used for each ViewScroll, so the scroll view fills imageLinear in
	 * both directions.
	 */
	private static LinearLayout.LayoutParams parm;

	ViewScroll vs;
	/**
	 * Built as a field, so it runs on the thread that creates the activity. Each case removes
	 * pending messages with the same code, so queued repeats are dropped.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CMD_NET_FAIL:
				showLongToast(getString(R.string.menuNetFail));
				removeMessages(CMD_NET_FAIL);
				// Closes the screen after the toast, because without network the arrays and loader
				// were never set up.
				finish();
				break;
			case CMD_SHOW_LISTVIEW:

				break;
			case CMD_SHOW_MORE:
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
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_back:
			finish();
			break;
		case R.id.previous:
			// Decrements first and undoes it on underflow. At index 0, previous gives -1, which is
			// restored to 0 with the "first one" toast.
			position--;
			if (position >= 0) {
				String picUrl = url[position];
				picDesc.setText(desc[position]);
				// Inserts "_m" before the last dot, so ".../p.jpg" becomes ".../p_m.jpg". A URL
				// without any dot is used unchanged.
				int lastPos = picUrl.lastIndexOf(".");
				if (lastPos != -1) {
					picUrl = picUrl.substring(0, lastPos) + "_m"
							+ picUrl.substring(lastPos, picUrl.length());
				}
				loadSyncImage(picUrl);
			} else {
				position++;
				Tools.showShortToast(ShowImageActivity.this,
						getString(R.string.image_first_one));
			}
			break;
		case R.id.next:
			// At the last index, next gives url.length, which is stepped back with the "last one"
			// toast.
			position++;
			if (position < url.length) {
				String picUrl = url[position];
				picDesc.setText(desc[position]);
				int lastPos = picUrl.lastIndexOf(".");
				if (lastPos != -1) {
					picUrl = picUrl.substring(0, lastPos) + "_m"
							+ picUrl.substring(lastPos, picUrl.length());
				}
				loadSyncImage(picUrl);
			} else {
				position--;
				Tools.showShortToast(ShowImageActivity.this,
						getString(R.string.image_last_one));
			}

			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreateWithCustomHeader(savedInstanceState, R.layout.show_image);
		// Must run before the extras are read, because picDesc is filled right after.
		init();
		Intent it = getIntent();
		parm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		if (it != null) {
			if (Tools.isNetworkAvailable(this)) {
				mAsyncImageLoader = new LazyImageLoader(true, Constants.ICON_PATH);
				// Expects both arrays in the extras, with at least position + 1 entries each. They
				// are indexed without checks.
				position = it.getIntExtra("position", 0);
				url = it.getStringArrayExtra("pic_url");
				desc = it.getStringArrayExtra("pic_desc");
				picDesc.setText(desc[position]);
				String picUrl = url[position];
				int lastPos = picUrl.lastIndexOf(".");
				if (lastPos != -1) {
					picUrl = picUrl.substring(0, lastPos) + "_m"
							+ picUrl.substring(lastPos, picUrl.length());
				}
				loadSyncImage(picUrl);
			} else {
				mHandler.sendEmptyMessage(CMD_NET_FAIL);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.showNotify("ShowImageActivity");
	}

	private void init() {
		backBtn = (Button) findViewById(R.id.main_back);
		backBtn.setOnClickListener(this);
		previous = (Button) findViewById(R.id.previous);
		next = (Button) findViewById(R.id.next);
		picDesc = (TextView) findViewById(R.id.pic_desc);
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
		appTitle = (LinearLayout) findViewById(R.id.appTitle);
		imageLinear = (LinearLayout) findViewById(R.id.imageLinear);
		previous.setOnClickListener(this);
		next.setOnClickListener(this);
	}

	/**
	 * Downloads and decodes a picture on the calling thread. It returns null when an IOException
	 * is thrown.
	 */
	public Bitmap getURLBitmap(String uriPic) {
		Bitmap bitmap = null;
		URL imageUrl;
		try {
			imageUrl = new URL(uriPic);
			HttpURLConnection conn = (HttpURLConnection) imageUrl
					.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();

			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			// Decodes at a quarter of the width and height, so a 1600x1200 source becomes 400x300.
			bitmapOptions.inSampleSize = 4;
			bitmap = BitmapFactory.decodeStream(is, null, bitmapOptions);// 把流转化为Bitmap图片
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {

			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Shows the progress layout, then asks the loader for the picture. The callback always hides
	 * the progress layout again. When the drawable is null, the previous picture stays in
	 * imageLinear.
	 */
	private void loadSyncImage(String photoUrl) {
		mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
		mAsyncImageLoader.loadDrawable(photoUrl,
				new LazyImageLoader.LazyImageCallback() {
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						if (imageDrawable != null) {
							Log.d(TAG, "imageUrl>>>>>>>>>>>>>>>>" + imageUrl);
							imageLinear.removeAllViews();
							// The cast assumes the loader delivers a BitmapDrawable.
							BitmapDrawable bd = (BitmapDrawable) imageDrawable;
							Bitmap bitmap = bd.getBitmap();
							vs = new ViewScroll(ShowImageActivity.this,
									bitmap, appTitle);

							imageLinear.addView(vs, parm);
						}
						mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
					}
				});

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch event unconsumed, so it goes on to other handlers.
		return false;
	}
}
