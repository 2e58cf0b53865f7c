/*
 * Static helpers for an Android app: logging, bitmap sizing and conversion, alert dialogs, network
 * and remote-file checks, string checks, file-name parsing and distance math. Most methods stand
 * alone and keep no state. There are four links between them. getFileNameWithoutExtension builds
 * on getFileName, and returnBitMap closes its stream through close. The dialog helpers report
 * clicks through IExecuteAction. getAnimType writes into the shared static anim array and returns
 * that same array.
 */
package com.zenvarex.roadqu.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.zenvarex.roadqu.R;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tools {
	/**
	 * Holds two animation resource ids: an entering one in slot 0 and a leaving or holding one in
	 * slot 1. getAnimType overwrites and returns this one instance, so an array a caller kept
	 * earlier changes on the next call.
	 */
	public static int [] anim = new int[2];

	/**
	 * 记录log，如果e的值为空则，则调用默认的print，否则调用print(TAG, msg, t)
	 * 
	 * @param methodType
	 * @param tag
	 * @param msg
	 * @param e
	 */
	public static void printLog(int methodType, String tag, String msg,
			Exception e) {
		// Filled only when an exception is given, and then appended to the logcat file as a
		// timestamp plus marker line, the message line and e.toString(), with no stack trace.
		StringBuffer strB = new StringBuffer();

		// methodType is matched against the android.util.Log priority constants. Any other value
		// falls to default, which logs at debug level.
		switch (methodType) {
		case Log.VERBOSE:// V
			if (null == e) {
				Log.v(tag, msg);
			} else {

				Log.v(tag, msg, e);
				strB.append(DateTime.formatDate(System.currentTimeMillis(),
						"yyyy-MM-dd HH:mm:ss")).append("#### VERBOSE ##### \n");
				strB.append(msg).append("\n");
				strB.append(e.toString()).append("\n");
				FileUtil.logCat2File(Constants.LOGCAT_FILE_PATH, strB
						.toString());
			}
			break;
		case Log.DEBUG:// D
			if (null == e) {
				Log.d(tag, msg);
				
			} else {
				Log.d(tag, msg, e);
				strB.append(DateTime.formatDate(System.currentTimeMillis(),
						"yyyy-MM-dd HH:mm:ss")).append("@@@@ DEBUG @@@@\n");
				strB.append(msg).append("\n");
				strB.append(e.toString()).append("\n");
				FileUtil.logCat2File(Constants.LOGCAT_FILE_PATH, strB
						.toString());

					 

			}
			break;
		case Log.INFO:// I
			if (null == e) {
				Log.i(tag, msg);
			} else {
				Log.i(tag, msg, e);
				strB.append(DateTime.formatDate(System.currentTimeMillis(),
						"yyyy-MM-dd HH:mm:ss")).append("**** INFO ****\n");
				strB.append(msg).append("\n");
				strB.append(e.toString()).append("\n");
				FileUtil.logCat2File(Constants.LOGCAT_FILE_PATH, strB
						.toString());
			}
			break;
		case Log.WARN:// W
			if (null == e) {
				Log.w(tag, msg);
			} else {
				Log.w(tag, msg, e);
				strB.append(DateTime.formatDate(System.currentTimeMillis(),
						"yyyy-MM-dd HH:mm:ss")).append("$$$$$ INFO $$$$$\n");
				strB.append(msg).append("\n");
				strB.append(e.toString()).append("\n");
				FileUtil.logCat2File(Constants.LOGCAT_FILE_PATH, strB
						.toString());
			}
			break;
		case Log.ERROR:// E
			if (null == e) {
				Log.e(tag, msg);
			} else {
				Log.e(tag, msg, e);
				strB.append(DateTime.formatDate(System.currentTimeMillis(),
						"yyyy-MM-dd HH:mm:ss")).append("&&&& INFO &&&&\n");
				strB.append(msg).append("\n");
				strB.append(e.toString()).append("\n");
				FileUtil.logCat2File(Constants.LOGCAT_FILE_PATH, strB
						.toString());
			}
			break;
		default:
			if (null == e) {
				Log.d(tag, msg);
			} else {
				Log.d(tag, msg, e);
				strB.append(DateTime.formatDate(System.currentTimeMillis(),
						"yyyy-MM-dd HH:mm:ss")).append("%%%% default %%%%\n");
				strB.append(msg).append("\n");
				strB.append(e.toString()).append("\n");
				FileUtil.logCat2File(Constants.LOGCAT_FILE_PATH, strB
						.toString());
			}
		}
	}
 
	 
	public static int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		// Rounds the raw ratio into a usable sample size. Up to 8 it goes to the next power of two
		// (3 gives 1, 2, 4, so 4). Above 8 it goes up to a multiple of 8 (12 gives 19/8*8 = 16).
		final int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	private static int computeInitialSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		// Reads outWidth and outHeight, so options must already hold the source image size.
		double w = options.outWidth;
		double h = options.outHeight;

		// Smallest ratio that keeps w*h under maxNumOfPixels, for example 4000x3000 with a
		// 1,000,000 cap: ceil(sqrt(12)) = 4. A value of -1 means no pixel cap.
		final int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math
				.ceil(Math.sqrt(w * h / maxNumOfPixels));

		// Largest ratio that keeps both sides at or above minSideLength. A value of -1 means no
		// side limit and caps the ratio at 128.
		final int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(
				Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		// When the two limits conflict, the pixel cap wins.
		if (upperBound < lowerBound) {
			return lowerBound;
		}

		// With no limits the ratio is 1; with only a pixel cap it is lowerBound; otherwise the
		// side limit decides.
		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	public static String getFileName(String fullFileName) {
		// Only splits the path string to take its last segment; the disk is not touched.
		File file = new File(fullFileName);
		return file.getName();
	}

	/**
	 * 警告
	 * 
	 * @param ctx
	 * @param title
	 * @param message
	 */
	public static void confirmDialog(Context ctx, String title, String message,
			int icon, DialogInterface.OnClickListener clickListener) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
		// The positive button runs the caller's listener, while the negative one only cancels; the
		// dialog is shown at once.
		alertDialog.setTitle(title).setIcon(R.drawable.icon).setMessage(message)
				.setPositiveButton(
						ctx.getString(R.string.menuConfirm),
								clickListener).setNegativeButton(
						ctx.getString(R.string.menuCancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).show();
	}
	
	/**
	 * 显示自定义的确认框
	 * 
	 * @param title
	 * @param content
	 */
	public static void showConfirmDialog(Context context, String title, String content,final Tools.IExecuteAction action) {
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		// The action may be null, and then confirming just closes the dialog; only execute() with
		// no argument is called.
		builder.setTitle(title).setMessage(content).setIcon(R.drawable.icon)
		.setPositiveButton(context.getString(R.string.menuConfirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (action != null) {
							action.execute();
						}
					}
				}).setNegativeButton(context.getString(R.string.menuCancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * 创建以自定义框
	 * 
	 * @param arrayId
	 *            字符串数据源
	 * @param choiceItemAction
	 *            选择项操作
	 * @param confirmExecuteAction
	 *            确认操作
	 * @param cancelExecuteAction
	 *            取消操作
	 */
	public static Dialog createCustomDialog(Context ctx, String[] arrayId,
			String title, final Tools.IExecuteAction choiceItemAction,
			final Tools.IExecuteAction confirmExecuteAction,
			final Tools.IExecuteAction cancelExecuteAction) {
		// Row 0 is preselected and the dialog is returned unshown. The button callbacks receive
		// the button constant that Android passes to button clicks, not the selected row, so the
		// caller must track the selection through choiceItemAction.
		return new AlertDialog.Builder(ctx).setIcon(R.drawable.icon).setTitle(
				title).setSingleChoiceItems(arrayId, 0,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {
						if (choiceItemAction != null) {
							choiceItemAction.execute(item);
						}
					}
				}).setPositiveButton(ctx.getString(R.string.menuConfirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (confirmExecuteAction != null) {
							confirmExecuteAction.execute(item);
						}
					}
				}).setNegativeButton(ctx.getString(R.string.menuCancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (cancelExecuteAction != null) {
							cancelExecuteAction.execute(item);
						}
					}
				}).create();
	}

	/**
	 * showConfirmDialog calls only execute(), and createCustomDialog calls only execute(int).
	 */
	public interface IExecuteAction {
		public void execute();

		public void execute(int index);
	}

	/**
	 * Returns true only when an active network exists and reports connected. Any exception, such
	 * as a missing permission, yields false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkinfo = connectivityManager
					.getActiveNetworkInfo();
			boolean isok = false;
			if (null != networkinfo) {
				if (networkinfo.isConnected()) {
					isok = true;
				}
			}
			Log.d(Tools.class.getSimpleName(),
					"isNetworkAvailable>>>>>>>>>>>>>>>.." + isok);
			return isok;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	// 获取文件名不包括扩展名的部分
	public static String getFileNameWithoutExtension(String filePath) {
		// Strips from the last dot of the name only, so "a/b.tar.gz" gives "b.tar" and ".profile"
		// gives an empty string.
		String name = Tools.getFileName(filePath);
		if (name.lastIndexOf('.') != -1) {
			name = name.substring(0, name.lastIndexOf('.'));
		}
		return name;
	}
	
	/**
	 * The extension keeps its dot ("x/photo.JPG" gives ".JPG"). A name with no dot is returned
	 * whole, not as an empty string.
	 */
	public static String getFileExtension(String filePath) {
		File file = new File(filePath);
		String name =file.getName();
		if (name.lastIndexOf('.') != -1) {
			name = name.substring(name.lastIndexOf('.'));
		}
		return name; 
	}
	

	/**
	 * Blocking network call, so Android rejects it on the main thread. The result is null for a
	 * malformed URL, an I/O failure or data BitmapFactory cannot decode.
	 */
	public static Bitmap returnBitMap(String url) {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return bitmap;
		}

		InputStream is = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike, and close accepts the null left when the
			// connection failed.
			close(is);
		}
		return bitmap;
	}
	/**
	 * 关闭流
	 * 
	 * @param closeable
	 *            需要关闭的流
	 */
	public static void close(Closeable closeable) {
		// Null-tolerant and swallows IOException, so callers can use it unconditionally in finally
		// blocks.
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * bitmap转化成Drawable
	 * 
	 * @return
	 */
	public static Drawable bitmapToDrawable(Bitmap bitmap) {
		// Uses the constructor without Resources, so the drawable does not take on the display
		// density.
		return new BitmapDrawable(bitmap);
	}
	
	/** 
	 * 把Drawable类型的图片转换成Bitmap类型.
	 * 
	 * @param drawable
	 * @return bitmap
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {

		// 取 drawable 的长宽

		int w = drawable.getIntrinsicWidth();

		// Intrinsic sizes are -1 for drawables without one, and createBitmap rejects non-positive
		// sizes. Non-opaque drawables get ARGB_8888 to keep alpha, and opaque ones get the smaller
		// RGB_565.
		int h = drawable.getIntrinsicHeight();

		// 取 drawable 的颜色格式

		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888

				: Bitmap.Config.RGB_565;

		// 建立对应 bitmap

		Bitmap bitmap = Bitmap.createBitmap(w, h, config);

		// 建立对应 bitmap 的画布

		Canvas canvas = new Canvas(bitmap);

		// Needed so draw fills the whole bitmap. It also changes the bounds of the passed drawable
		// for anyone else using it.
		drawable.setBounds(0, 0, w, h);

		// 把 drawable 内容画到画布中

		drawable.draw(canvas);

		return bitmap;

	}
	
	/**
	 * 长时间显示吐司
	 * 
	 * @param ctx
	 * @param message
	 */
	public static void showLongToast(Context ctx, String message) {
		Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * 短时间显示吐司
	 * 
	 * @param ctx
	 * @param message
	 */
	public static void showShortToast(Context ctx, String message) {
		Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
	}
	/**
	 * 判断远程文件是否存在
	 * 
	 * @param fileUrl
	 * @return
	 */
	public static boolean isRemoteFileExist(String fileUrl) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(fileUrl);
			conn = (HttpURLConnection) url.openConnection();
			// getContentLength opens the connection implicitly. The file counts as present only
			// when the server reports a positive length, so a response without Content-Length
			// reports -1 and gives false. Any exception also gives false.
			conn.setReadTimeout(8 * 1000);
			if (conn.getContentLength() > 0) {
				return true;
			}
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	 /**
     * 判断是否是邮箱地址。
     */
    public static boolean isEmail(String str) {
    	boolean matches = true ;
    	final Pattern pattern = Pattern.compile("^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$") ;
    	final Matcher mat = pattern.matcher(str);
        if (!mat.find()) { 
        	matches = false ;
         } 
        return matches ;
    }
    
    public static int[] getAnimType()
    {
    	Random rand = new Random();   
    	// Each value 0 to 2 fills both slots of anim with one matching animation pair.
    	int num = rand.nextInt(3);   //随机产生一个范围为0-2的整数
    	Log.d(Tools.class.getSimpleName(), "num>>>>>>>>>>>>>>>>>>>>>>>>>"+num);
        if (num == 0) {   //如果产生的随机数是0，使用淡入动画
        	anim[0] = R.anim.fade;
        	anim[1] = R.anim.hold;
        }   
        if (num == 1) {   //如果产生的随机数是1，使用向左推入动画
        	anim[0] = R.anim.push_left_in;
        	anim[1] = R.anim.push_left_out;
        }   
        if (num == 2) {   //如果产生的随机数是2，使用向上推入动画
        	anim[0] = R.anim.push_up_in;
        	anim[1] = R.anim.push_up_out;
        }   
    	
    	return anim ;
    }
    
    /**
     * 判断密码
     */
    public static boolean isPassWord(String str) {
    	boolean matches = true ;
    	// Accepts CJK unified ideographs, ASCII letters, digits and underscore in any number, so
    	// an empty string returns true; no length rule is applied.
    	final Pattern pattern = Pattern.compile("^[\u4e00-\u9fa5a-zA-Z0-9_]*$");
    	final Matcher mat = pattern.matcher(str);
        if (!mat.find()) { 
        	matches = false ;
         }
        return matches ;
    }
    
    /**
     * 图片地址修改
     * @param fileUrl
     * @return
     */
    public static String replacePicUrl(String fileUrl){
    	// Null, empty or "undefined"-containing URLs map to an empty string instead of a URL.
    	if(fileUrl==null||fileUrl.indexOf("undefined")!=-1||"".equals(fileUrl)){
    		return "";
    	}
    	if(fileUrl.lastIndexOf(".")<=fileUrl.lastIndexOf("/")){
    		// 最后一段没有扩展名时无法插入_c，用原图地址
    		return fileUrl;
    	}
    	String extension = fileUrl.substring(fileUrl.lastIndexOf(".")+1,fileUrl.length()).toLowerCase();
    	String baseName = fileUrl.substring(fileUrl.lastIndexOf("/")+1,fileUrl.lastIndexOf("."));
    	String dirPath = fileUrl.substring(0,fileUrl.lastIndexOf("/")+1);
    	return dirPath+baseName+"_c."+extension;
    }	
    
    
    /**
     * find the index of key in array, -1 if not found
     * @param key
     * @param array
     * @return
     */
	public static int findArray(String[] array, String key) {
		// The loop does not stop at a match, so with duplicates the last index wins. A null key
		// throws when the array is non-empty.
		int ret = -1;
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if (key.equals(array[i])) {
					ret=i;
				}
			}
		} else {
			return ret;
		}
		return ret;
	}	
	
	/**
	 * 计算距离
	 * 
	 * @param dist
	 * @return
	 */
	public static String getDistance(double dist) {
		// Truncates toward zero, so 999.9 gives "999米", 1500 gives "1公里" and 2999 gives "2公里". A
		// negative 1500 gives "-1公里".
		int kilometers = ((int) dist / 1000);
		// 米 每隔1000米减少一次精度
		return (kilometers == 0 ? ((int) dist) + "米" : kilometers + "公里");
	}

	/**
	 * 计算在球面上两点的距离
	 * 
	 * @param lon1
	 * @param lat1
	 * @param lon2
	 * @param lat2
	 * @return
	 */
	public static double getGPSDistance
	(double lon1, double lat1, double lon2, double lat2) {
		double PI = 3.1415926;
		double er = 6378137;
		// Inputs are in degrees. Latitudes become colatitudes from the north pole, and negative
		// longitudes are shifted into 0 to 2π. The PI constant is a rounded value, so results are
		// slightly approximate.
		double radlat1 = (PI * lat1 / 180.0f);
		double radlat2 = (PI * lat2 / 180.0f);
		// first point
		double radlong1 = (PI * lon1 / 180.0f);
		double radlong2 = (PI * lon2 / 180.0f);
		if (radlat1 < 0)
			radlat1 = PI / 2 + Math.abs(radlat1);
		else
			radlat1 = PI / 2 - Math.abs(radlat1);
		if (radlong1 < 0)
			radlong1 = PI * 2 - Math.abs(radlong1);
		// second point
		if (radlat2 < 0)
			radlat2 = PI / 2 + Math.abs(radlat2);
		else
			radlat2 = PI / 2 - Math.abs(radlat2);
		if (radlong2 < 0)
			radlong2 = PI * 2 - Math.abs(radlong2);

		// spherical coordinates x=r*cos(ag)sin(at),
		// y=r*sin(ag)*sin(at), z=r*cos(at)
		double x1 = er * Math.cos(radlong1) * Math.sin(radlat1);
		double y1 = er * Math.sin(radlong1) * Math.sin(radlat1);
		double z1 = er * Math.cos(radlat1);

		double x2 = er * Math.cos(radlong2) * Math.sin(radlat2);
		double y2 = er * Math.sin(radlong2) * Math.sin(radlat2);
		double z2 = er * Math.cos(radlat2);

		double d = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)
				+ (z1 - z2) * (z1 - z2));
		
		//余弦定理求夹角
		double theta = Math.acos((er * er + er * er - d * d)
				/ (2 * er * er));
		
		// Arc length equals central angle times radius. For example, one degree of latitude along
		// a meridian gives about 111,319 meters.
		return theta * er;
	}
	
}
