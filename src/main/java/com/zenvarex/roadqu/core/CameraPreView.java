/*
 * Shows the live camera preview in a SurfaceView, opening the camera when the surface is created
 * and releasing it when the surface is destroyed. takePicture sends the shot to onPictureTaken,
 * which writes the JPEG bytes to a file, decodes a downscaled copy into mBitmap and then passes
 * the saved path to the listener. mBitmap is static, so the last shot stays readable through
 * getSnap after this view is gone.
 */
package com.zenvarex.roadqu.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zenvarex.roadqu.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 拍照界面的取景框。拍下的照片存成 <SD卡>/RoadQu/yyyyMMddHHmmss.jpg（与Multimedia相同），
 * 缩小后放在mBitmap里供预览和发布页显示。
 */
public class CameraPreView extends SurfaceView implements SurfaceHolder.Callback,
		Camera.PictureCallback {
	private static final String TAG = "CameraPreView";
	// 解码后的图片最多这么多像素
	private static final int MAX_PIXELS = 1024 * 768;

	/**
	 * Replaced on every shot and shared by all instances; other screens read it through getSnap.
	 */
	public static Bitmap mBitmap;

	private Camera mCamera;
	private OnSnapListener mListener;

	/**
	 * 照片保存后回调，path为JPEG文件，保存失败时为""
	 */
	public interface OnSnapListener {
		void onSnap(String path);
	}

	public CameraPreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// On older platform versions the camera can only draw its preview into a surface of this
		// push-buffer type.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public static Bitmap getSnap() {
		return mBitmap;
	}

	public void setOnSnapListener(OnSnapListener listener) {
		mListener = listener;
	}

	/**
	 * 拍照，结果由onPictureTaken处理
	 */
	public void takePicture() {
		// With no open camera nothing happens, and the listener is never called.
		if (mCamera != null) {
			mCamera.takePicture(null, null, this);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			// 没有摄像头或摄像头被占用
			Log.e(TAG, "open camera failed", e);
			// Camera.open can succeed even when setPreviewDisplay then fails, so whatever was
			// opened is released to free the device.
			if (mCamera != null) {
				mCamera.release();
				mCamera = null;
			}
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera != null) {
			// Restarting picks up the new surface format and size.
			mCamera.stopPreview();
			mCamera.startPreview();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			// Releasing here frees the camera for other apps once the screen goes away.
			mCamera.release();
			mCamera = null;
		}
	}

	public void onPictureTaken(byte[] data, Camera camera) {
		// The file is written before decoding, so the path exists even if decoding gives null.
		String path = savePicture(data);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// This first pass only fills in the width and height. computeSampleSize then chooses
		// inSampleSize from them, with MAX_PIXELS as the limit. A 2048x1536 photo has four times
		// the limit, and a sample size of 2 halves each side, which would make it fit.
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		opts.inSampleSize = Tools.computeSampleSize(opts, -1, MAX_PIXELS);
		opts.inJustDecodeBounds = false;
		mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		if (mListener != null) {
			mListener.onSnap(path);
		}
	}

	private String savePicture(byte[] data) {
		// The same folder as Constants.SDCARD_PATH.
		String dir = Environment.getExternalStorageDirectory().toString() + "/RoadQu/";
		// Names have one-second resolution, so a second shot in the same second writes to the same
		// name.
		String imageName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
		File out = new File(dir);
		if (!out.exists()) {
			out.mkdirs();
		}
		out = new File(dir, imageName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(out);
			fos.write(data);
			return out.getPath();
		} catch (IOException e) {
			Log.e(TAG, "save picture failed", e);
			return "";
		} finally {
			// Closed in finally, whether the write succeeded or not.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
