package com.zenvarex.roadqu;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.zenvarex.roadqu.core.CameraPreView;
import com.zenvarex.roadqu.core.LazyImageLoader;
import com.zenvarex.roadqu.core.Multimedia;
import com.zenvarex.roadqu.utils.CString;
import com.zenvarex.roadqu.vo.PostIinfoVO;

/**
 * 发微博时插入图片：拍照或从相册选取，然后到ImagePreviewActivity预览。
 */
public class CameraActivity extends BaseActivity implements View.OnClickListener,
		CameraPreView.OnSnapListener {

	private static final String TAG = "CameraActivity";
	// 从相册选取的图片
	private static Bitmap mSnap = null;

	private CameraPreView mSurfaceView;
	private View btnGallery, btnPhoto, btnCancel;
	private Multimedia mAction;

	public static Bitmap getSnap() {
		return mSnap;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreateWithCustomHeader(savedInstanceState, R.layout.camera);
		init();
	}

	private void init() {
		mSurfaceView = (CameraPreView) findViewById(R.id.mSurfaceView1);
		mSurfaceView.setOnSnapListener(this);
		// camera_foot_include里的三个按钮
		btnGallery = findViewById(R.id.main_tab_gallery);
		btnGallery.setOnClickListener(this);
		btnPhoto = findViewById(R.id.main_tab_photo);
		btnPhoto.setOnClickListener(this);
		btnCancel = findViewById(R.id.main_tab_cancel);
		btnCancel.setOnClickListener(this);
		mAction = new Multimedia(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_tab_gallery:
			mAction.onGallery();
			break;
		case R.id.main_tab_photo:
			mSurfaceView.takePicture();
			break;
		case R.id.main_tab_cancel:
			finish();
			break;
		}
	}

	/**
	 * 拍好的照片已存到path，图片在CameraPreView.mBitmap
	 */
	public void onSnap(String path) {
		showPreview("fromCamera", path);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Multimedia.RESULT_GALLERY_CODE && resultCode == RESULT_OK) {
			// 由相册返回的uri查出文件路径
			Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					if (!CString.isNullOrEmpty(path)) {
						mSnap = LazyImageLoader.decodeFromPath(path);
						showPreview("fromGallery", path);
					}
				}
				cursor.close();
			}
		}
	}

	private void showPreview(String kind, String path) {
		PostIinfoVO.setmKind(kind);
		PostIinfoVO.setmPhotoPath(path);
		Intent it = new Intent();
		it.setClass(this, ImagePreviewActivity.class);
		startActivity(it);
		startAnim();
	}
}
