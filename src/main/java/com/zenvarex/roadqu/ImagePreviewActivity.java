/*
 * Shows the photo just taken or picked before it is posted, then hands it on to PostWeiboActivity.
 * The photo path and kind come from PostIinfoVO static state, and the kind picks the bitmap
 * source: CameraPreView.getSnap for fromCamera, CameraActivity.getSnap otherwise. The next button
 * writes the path and kind back, marks the source as image and finishes this screen; back only
 * finishes.
 */
package com.zenvarex.roadqu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvarex.roadqu.core.CameraPreView;
import com.zenvarex.roadqu.vo.PostIinfoVO;

public class ImagePreviewActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ImagePreviewActivity";

    private Context mContext;
    private ImageButton btnBack, btnNext;
    private ImageView mImageView;

    private String mPhotoPath, mKind;
    private Bitmap mBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_preview);
        initLayout();

        mPhotoPath = PostIinfoVO.getmPhotoPath();
        mKind = PostIinfoVO.getmKind();
        

        Log.v(TAG, "mPhotoPath" + mPhotoPath);
        Log.v(TAG, "mPhotoPath" + mPhotoPath);
        // mKind must already be set in PostIinfoVO when this screen opens; a null value makes
        // equals throw here.
        if (mKind.equals("fromCamera")) {
            mBitmap = CameraPreView.getSnap();
            mImageView.setImageBitmap(mBitmap);
        }else{
            mBitmap = CameraActivity.getSnap();
            mImageView.setImageBitmap(mBitmap);
        }
    }

    private void initLayout() {
        mContext = ImagePreviewActivity.this;

        btnBack = (ImageButton) findViewById(R.id.title_bar_btn_left);
        btnBack.setOnClickListener(this);

        btnNext = (ImageButton) findViewById(R.id.title_bar_btn_right);
        btnNext.setOnClickListener(this);

        mImageView = (ImageView) findViewById(R.id.mImageView);

        TextView titleDesc = (TextView) findViewById(R.id.title_desc);
        titleDesc.setText(getString(R.string.post_image_preview));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_bar_btn_left:
            finish();
            break;
        case R.id.title_bar_btn_right:
            Intent it = new Intent();
            it.setClass(mContext, PostWeiboActivity.class);
            // The data travels through PostIinfoVO statics, not intent extras; unlike the camera
            // tab, clearAll is not called, so the path and kind set here stay in place.
            PostIinfoVO.setFrom("image");
            PostIinfoVO.setmPhotoPath(mPhotoPath);
            PostIinfoVO.setmKind(mKind);
            startActivity(it);
            startAnim();
            // Finishing takes the preview off the back stack, so pressing back on the post screen
            // does not return here.
            finish();
            break;

        default:
            break;
        }
    }

}
