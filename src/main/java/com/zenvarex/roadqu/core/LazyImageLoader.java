/*
 * Loads remote images as Drawables for display. It checks an in-memory map of soft references
 * keyed by URL first, then a copy in the local directory filePath, then the network. loadDrawable
 * runs on the caller's thread and hands each miss to a new worker thread, which calls
 * loadImageFromUrl and posts the result back through a Handler to the LazyImageCallback.
 * loadImageFromUrl and decodeFromPath pick a downsampling factor from the image's byte size before
 * decoding. isLocalSave and filePath are static, so the latest constructor call sets them for
 * every instance and for the static methods.
 */
package com.zenvarex.roadqu.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenvarex.roadqu.utils.FileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LazyImageLoader
{
	private final static String TAG = "LazyImageLoader";
	/**
	 * When true, images fetched over the network are also written to filePath, provided external
	 * storage is ready.
	 */
	private static boolean isLocalSave = true;
	/**
	 * Joined directly with the name from FileUtil.getFileName, so it must end with its own
	 * separator for the two to form a path.
	 */
	private static String filePath = "";
	/**
	 * Soft references let the garbage collector drop cached drawables under memory pressure; a
	 * cleared entry stays in the map and counts as a miss.
	 */
	private Map<String, SoftReference<Drawable>> imageCache;
	
	public LazyImageLoader(boolean isSave, String fPath)
	{
		isLocalSave = isSave;
		filePath = fPath;
		// Loading threads write it while the UI thread reads it, so every access is synchronized.
		imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
	}
	/**
	 * On a hit, returns the cached drawable at once and also posts it to the callback. On a miss,
	 * returns null, and the callback fires later only if loading produced a drawable. Must be
	 * called on a thread with a Looper, since the Handler binds to the calling thread.
	 */
	public Drawable loadDrawable(final String imageUrl, final LazyImageCallback imageCallback)
	{
		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message message)
			{
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};
		if (imageCache.containsKey(imageUrl))
		{
			SoftReference<Drawable> softReferenceImage = imageCache.get(imageUrl);
			Drawable drawable = softReferenceImage.get();
			if (drawable != null)
			{
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
				return drawable;
			}
		}
		// Concurrent misses for the same URL each start their own thread and download.
		new Thread()
		{
			public void run()
			{
				Drawable drawable = loadImageFromUrl(imageUrl);
				if (drawable != null)
				{
					// Cached before the message is sent, so a request made after the callback
					// finds it in memory.
					imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
					Message message = handler.obtainMessage(0, drawable);
					handler.sendMessage(message);
				}
			}
		}.start();
		return null;
	}
	
    /**
     * Copies the whole stream into a byte array and closes both streams, so the caller gives up
     * the input stream. On a read error it returns the bytes read so far.
     */
    public static byte[] readStream(InputStream inStream) 
    {  
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();  
        try
        {
        	byte[] buffer = new byte[1024];  
        	int len = -1;  
            while ((len = inStream.read(buffer)) != -1)
            {  
            outStream.write(buffer, 0, len);  
            }  
        } catch (IOException e)
        {
	        e.printStackTrace();
        }finally
        {
        	try
            {
	            outStream.close();
	            inStream.close();
            } catch (IOException e)
            {
	            e.printStackTrace();
            }
        } 
        return outStream.toByteArray();  
    }
	
	public static Drawable loadImageFromUrl(String netUrl)
	{
		URL url = null;

        InputStream is = null;
        Drawable d = null;
        
		try
		{
			// A blank or whitespace-only URL skips all loading and returns null; a null URL throws
			// inside the try and also ends in null.
			if (netUrl.trim().length() > 0)
			{
                // load from network when the image is not cached on the sdcard
                if (!FileUtil.isFileExist(filePath + FileUtil.getFileName(netUrl)))
                {
                	Log.d(TAG, "loadImageFromURL>>>>>>>>>>>>>>>>>>>>>>>");
                	url = new URL(netUrl);
                	HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
                    conn.setDoInput(true);  
                    conn.connect();

					is = (InputStream) conn.getContent();
					if (null != is)
					{
						// image reduced size
						int size = 0;
						// The first response is read only to count its bytes; its content is
						// discarded and fetched again for decoding.
						byte[] buffer = new byte[1024 * 10];
						int nread = 0;
						while ((nread = is.read(buffer)) != -1)
						{
							size += nread;
						}
						// Whole kilobytes choose the sample size. For example, a 300 KB body
						// (307200 bytes) gives size 300, which falls in the 257–512 band and sets
						// inSampleSize 3.
						size = size / 1024;
						BitmapFactory.Options options = new BitmapFactory.Options();
						if (size <= 128)
						{
							options.inSampleSize = 1;
						} else if (size <= 256)
						{
							options.inSampleSize = 2;
						} else if (size <= 512)
						{
							options.inSampleSize = 3;
						} else if (size <= 1024)
						{
							options.inSampleSize = 4;
						} else if (size <= 2048)
						{
							options.inSampleSize = 5;
						} else
						{
							options.inSampleSize = 6;
						}
						// Decoding opens a fresh request via url.getContent(), since the first
						// stream was already read to the end.
						Bitmap bitmap = BitmapFactory.decodeStream((InputStream) url.getContent(), null, options);
						d = new BitmapDrawable(bitmap);

                        // sd save image file
                        if (FileUtil.isSDCardReady() && isLocalSave)
                        {
                            is = (InputStream)url.getContent();

                            if (FileUtil.isSDCardReady() && isLocalSave)
                            {
                                // A further request supplies the bytes saved under the URL's file
                                // name, which sends later loads of this URL to the local-file
                                // branch.
                                FileUtil.writeFileToSDCard(filePath, FileUtil.getFileName(netUrl), is);
                            }
                        }
					}
				} else
				{
					Log.d(TAG, "loadImageFromSDCard>>>>>>>>>>>>>>>>>>>>>>>");
					// Images already saved locally are decoded by decodeFromPath without touching
					// the network.
					d = new BitmapDrawable(decodeFromPath(filePath + FileUtil.getFileName(netUrl)));
				}
			}
        } catch (SocketTimeoutException se)
        {
        	se.printStackTrace();
        }
        catch (OutOfMemoryError oe)
        {
		    // OutOfMemoryError is caught too, so an oversized image yields null instead of ending
		    // the loading thread.
		    oe.printStackTrace();
		} catch (UnknownHostException ue)
        {
			ue.printStackTrace();
		} catch (MalformedURLException  ie)
        {
			ie.printStackTrace();
		}catch (SocketException  ie)
        {
			ie.printStackTrace();
		}catch (IOException  ie)
        {
			ie.printStackTrace();
		}catch (Exception  ie)
        {
			ie.printStackTrace();
		}finally
		{
			try
            {
				if (null != is)
				{
					is.close();
				}
            } catch (IOException e)
            {
	            e.printStackTrace();
            }
		}

		// Every failure path arrives here with d still null, which loadDrawable treats as nothing
		// to cache or report.
		return d;
    }
	
    /**
     * Chooses inSampleSize from the file's length in bytes, then decodes. For example, a 450 KB
     * file is 460800 bytes, above 400*1024 and within 600*1024, so it gets 3. A missing file has
     * length 0 and takes the first band.
     */
    public static Bitmap decodeFromPath(String path)
    {
    	File file = new File(path);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if(file.length() <= 1024*100)
        {
        	Log.d(TAG, ".......................100k");
            opts.inSampleSize = 1; 
        }
        else if (file.length() <= 400*1024)
        {
            Log.d(TAG, ".......................200-400k");
            opts.inSampleSize = 2; 
        }
        else if (file.length() <= 600*1024)
        {
            Log.d(TAG, ".......................400-600k");
            opts.inSampleSize = 3; 
        }
        else if (file.length() <= 800*1024)
        {
            Log.d(TAG, ".......................600-800k");
            opts.inSampleSize = 4; 
        }
        else if (file.length() <= 1024*1024)
        {
            Log.d(TAG, ".......................800-1024k");
                opts.inSampleSize = 5; 
        }
        else // >1M
        {
            Log.d(TAG, ".......................1024k");
            opts.inSampleSize = 6; 
        }
        
        return BitmapFactory.decodeFile(file.getPath(), opts);
    }
    
	/**
	 * Returns 0 when the server answers HTTP 200 and the body is read to the end as text lines.
	 * Returns 1 for any other status or for an IOException, including FileNotFoundException.
	 */
	public static int downloadFile(HttpURLConnection conn, File outputFile)
	{
		int result = 0;
		StringBuffer sb = new StringBuffer();
		try
		{
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK)
			{
				BufferedReader bf = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = bf.readLine()) != null)
				{
					sb.append(line);
				}
			} else
				result = 1;
		} catch (FileNotFoundException e)
		{
			result = 1;
		} catch (IOException e)
		{
			result = 1;
		}
		return result;
	}
	
	/**
	 * Receives the drawable together with the URL it was requested for, on the thread that called
	 * loadDrawable, so the receiver can check that the URL still matches its view.
	 */
	public interface LazyImageCallback
	{
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
