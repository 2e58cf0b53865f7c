/*
 * Fixed paths in one app folder on external storage, and the labels of the two-choice menu for the
 * avatar source.
 */
package com.zenvarex.roadqu.utils;

import android.os.Environment;

/**
 * Storage paths and fixed labels. The directory paths end in "/".
 */
public class Constants {
	/**
	 * Computed once when the class loads, so a later change of the storage directory is not seen.
	 */
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().toString() + "/RoadQu/";
	//头像等图标缓存
	public static final String ICON_PATH = SDCARD_PATH + "icon/";
	//相册图片缓存
	public static final String ALBUMS_PATH = SDCARD_PATH + "albums/";
	//日志文件
	public static final String LOGCAT_FILE_PATH = SDCARD_PATH + "roadqu_log.txt";

	//选择头像来源：0 拍照，1 从相册选择
	public static final String[] mOperation = {"拍照", "从相册选择"};
}
