/*
 * Starts the system camera, gallery, video recorder and audio picker for the hosting Activity,
 * each under its own request code so onActivityResult can match the reply. Each launcher first
 * checks that external storage is mounted and otherwise shows a toast instead. The context must be
 * an Activity, since every launcher casts it to start activities for a result.
 */
package com.zenvarex.roadqu.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.zenvarex.roadqu.R;
import com.zenvarex.roadqu.utils.Tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @desc Multimedia manager 
 */
public class Multimedia
{
	/**
	 * The host's onActivityResult must compare its request code against these values to tell which
	 * launcher replied.
	 */
	public final static int RESULT_CAPTURE_IMAGE = 100;
	public final static int REQUEST_CODE_TAKE_VIDEO = 200;
	public final static int RESULT_CAPTURE_RECORDER_SOUND = 300;
	public final static int RESULT_GALLERY_CODE = 400;
	private final static String TAG = "Multimedia";
	private Context mContext;
	/**
	 * Set by onCapture to the full image path before the camera starts, so getPhotoPath is
	 * meaningful once RESULT_CAPTURE_IMAGE returns.
	 */
	private String mPhotoPath = "";
	private String mVideoPath = "";
	private String mRecorderPath = "";
	private String mFromGalleryPath = "";
	
	public Multimedia(Context ctx)
	{
		mContext = ctx;
	}
	
	public String getPhotoPath()
	{
		return mPhotoPath;
	}
	
	public String getVideoPath()
	{
		return mVideoPath;
	}
	
	public String getRecorderPath()
	{
		return mRecorderPath;
	}
	
	public void onCapture()
    {
		if (onCheckSDCardExist())
        {
			Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			mPhotoPath = Environment.getExternalStorageDirectory().toString() + "/RoadQu/";
			// File names resolve only to the second, so two captures within the same second target
			// the same file.
			String timeStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			String imageName = timeStr + ".jpg";
			File out = new File(mPhotoPath);
			// Creates the RoadQu folder on first use so the camera has a place to write the file.
			if (!out.exists())
			{
				out.mkdirs();
			}
			out = new File(mPhotoPath, imageName);
			// The folder path becomes the full file path only after the File has been built from
			// the two parts.
			mPhotoPath += imageName;
			
            Uri uri = Uri.fromFile(out);
            imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            imageCaptureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            ((Activity) mContext).startActivityForResult(imageCaptureIntent, RESULT_CAPTURE_IMAGE);
        } else
        {
        	Tools.showShortToast(mContext, mContext.getString(R.string.menuNOSDCard));
        }
    }
	
	public void onGallery()
    {
		if (onCheckSDCardExist())
        {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			((Activity) mContext).startActivityForResult(intent, RESULT_GALLERY_CODE);
        } else
        {
        	Tools.showShortToast(mContext, mContext.getString(R.string.menuNOSDCard));
        }
		
    }
	
	public void onCaptureVideo()
	{
		if (onCheckSDCardExist())
        {
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			// Quality 0 asks the camera app for low-quality video.
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            ((Activity) mContext).startActivityForResult(intent, REQUEST_CODE_TAKE_VIDEO);
		}else
		{
			Tools.showShortToast(mContext, mContext.getString(R.string.menuNOSDCard));
		}
	}
	
	public void onRecorder()
	{
		if (onCheckSDCardExist())
        {
			// Asks other apps for existing content of type audio/amr; the chosen item comes back
			// under RESULT_CAPTURE_RECORDER_SOUND.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("audio/amr");//set mime type
			((Activity) mContext).startActivityForResult(intent, RESULT_CAPTURE_RECORDER_SOUND);
		}else
		{
			Tools.showShortToast(mContext, mContext.getString(R.string.menuNOSDCard));
		}
	}
	
	/**
	 * True only when the state is MEDIA_MOUNTED, so read-only or removed storage gives false.
	 */
	public static boolean onCheckSDCardExist()
	{
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return true;
		return false;
	}
}
