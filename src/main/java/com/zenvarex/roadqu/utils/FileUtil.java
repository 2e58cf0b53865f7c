/*
 * Reads, writes, copies and deletes files on external storage and in the app's private cache, and
 * downloads a URL to disk. downLoadFile links the other methods: it skips the download when
 * isFileExist and isFileEmpty find a non-empty copy. Otherwise it opens the URL with
 * getInputStreamFromUrl and passes the stream to writeFileToSDCard, which creates the directory
 * and the file with createSDDir and createSDFile before copying. The writing, reading and
 * downloading methods catch IOException, print it and report failure through a null, empty or -1
 * result instead of throwing.
 */
package com.zenvarex.roadqu.utils;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Static helpers for files on external storage and in the app cache. isFileEmpty,
 * getInputStreamFromUrl, downLoadFile and getDrawableIcon are instance methods, so callers need a
 * FileUtil object for them.
 */
public class FileUtil {
	
	//创建文件的存取目标路径
	public static final int CREATE_FILE_PATH_TYPE_INAND = 0;
	public static final int CREATE_FILE_PATH_TYPE_SDCARD = 1;
	
	public static final int CMD_CONNECT_FAIL = 0x37;
	
	private static final String TAG = "FileUtil";
	  
	    /**  
	     * 判断SD卡是否已挂载  
	     */  
	    public static boolean isSDCardReady() {
	    	//判断sd卡是否存在
	    	return Environment.getExternalStorageState().equals(
	                Environment.MEDIA_MOUNTED);
	    }  
	      
	    /** 
	     * 在SD卡上创建文件夹 
	     *  
	     * @throws IOException 
	     */  
	    public static File createSDDir(String dirName) throws IOException {   
	    	
	        File dir = new File(dirName);
	        // mkdirs also creates every missing parent. The same File is returned whether or not
	        // mkdirs succeeded, so a caller learns of a failure only when a later file creation
	        // fails.
	        if (!dir.exists()) {
	        	
	        	Log.d(TAG, "createSDDir>>>>>>>>>>>" + dirName);
	            dir.mkdirs();
	        }
	        
	        return dir;
	    }  
	    
	    /** 
	     * 在SD卡上创建文件 
	     *  
	     * @throws IOException 
	     */  
	    public static File createSDFile(String fileName) throws IOException {   
	    	
	        File file = new File(fileName);
	        // createNewFile throws IOException when the parent directory is missing, which is why
	        // the writers call createSDDir first. An existing file is returned as it is, without
	        // being truncated.
	        if (!file.exists()) {
	        	
	        	Log.d(TAG, "createSDFile>>>>>>>>>>>" + fileName);
	            file.createNewFile();
	        }
	    	
	        return file;
	    }  
	  
	    /**
	     * 取得文件名
	     */
	    public static String getFileName(String fileUrl){
	    	// 取得下载文件的名称
			String extension = "";
			String baseName = "";
			if (fileUrl != null && fileUrl.trim().length() > 0) {			
				if (fileUrl.lastIndexOf(".") <= fileUrl.lastIndexOf("/")) {
					// 最后一段没有扩展名（点只在主机名里或根本没有点）时，文件名就是最后一段
					return fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
				}
				extension = fileUrl.substring(fileUrl.lastIndexOf(".") + 1, fileUrl.length())
						.toLowerCase();
				baseName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1, fileUrl
						.lastIndexOf("."));
			}
	        // For null or blank input both parts stay empty, so the result is just a dot.
	        return baseName + "." + extension;  	
	    }
	  
	    /** 
	     * 判断文件是否存在 
	     */  
	    public static boolean isFileExist(String fileInfo) {  
	        File file = null;  
	        boolean exists = false;  
	        // Reports false whenever external storage is not mounted, whatever the path is. In
	        // that case downLoadFile treats the file as absent and downloads it again.
	        if(isSDCardReady()) {
	        	file = new File(fileInfo);  
	        	exists = file.exists();  	
	        }  	      
	        return exists;  
	    }  
	    
	    /** 
	     * 判断文件是否为空 
	     */  
	    public boolean isFileEmpty(String fileInfo) {  
	        File file = new File(fileInfo);
	        // A missing file and a zero-length file both count as empty.
	        if (!file.exists() || file.length() <= 0) {  
	        	return true;
	     	}
	        return false;
	    }
	    
	    public static boolean deleteFile(String filePath) {
	        File file = new File(filePath);
	        if (file.exists()) {// 判断文件是否存在
	            return file.delete();// 删除文件
	        }
	        return false;
	    }
	    
	    /** 
	     * 删除cache中没用到的文件 
	     */
	    public static void deleteCache() {  
	    	
	    	//删除SDCard中的缓存ICON,Albums文件
	    	//ICON
	    	File iconFile = new File(Constants.ICON_PATH);
	        if (iconFile.exists()) {// 判断文件是否存在
	        	Log.d("deleteIcon", iconFile.getName());
	        	
	        	File[] iconfiles;  
	            iconfiles = iconFile.listFiles();  
	            // Deletes only the direct children of the icon folder. File.delete fails on a
	            // subdirectory that still has contents, and every result is ignored.
	            for (int i = 0; i < iconfiles.length; i++) {  
	            	//不保留历史
	                iconfiles[i].delete();// 删除文件 
	            }
	        }
	    	
	    	//Albums
	        File albumsFile = new File(Constants.ALBUMS_PATH);
	        if (albumsFile.exists()) {
	        	Log.d("deleteAlbums", albumsFile.getName());
	        	
	        	File[] albumsfiles;  
	            albumsfiles = albumsFile.listFiles();  
	            for (int i = 0; i < albumsfiles.length; i++) {  
	                albumsfiles[i].delete();// 删除文件 
	            }
	        }	
	        //delete preUserCache
	    	deleteFile("/data/data/com.zenvarex.roadqu/cache/userInfo");
	    	Log.d(TAG, "deletePreUserCache>>>>>>>>>>>>>>>>>>userInfo");
	    	deleteFile("/data/data/com.zenvarex.roadqu/cache/nearAlbums");
	    	Log.d(TAG, "deletePreUserCache>>>>>>>>>>>>>>>>>>nearAlbums");
	    	deleteFile("/data/data/com.zenvarex.roadqu/cache/nearSight");
	    	Log.d(TAG, "deletePreUserCache>>>>>>>>>>>>>>>>>>nearSight");
	    	deleteFile("/data/data/com.zenvarex.roadqu/cache/mainBlog");
	    	Log.d(TAG, "deletePreUserCache>>>>>>>>>>>>>>>>>>mainBlog");
	    	deleteFile("/data/data/com.zenvarex.roadqu/cache/MentionMeBlog");
	    	Log.d(TAG, "deletePreUserCache>>>>>>>>>>>>>>>>>>MentionMeBlog");
	    	deleteFile("/data/data/com.zenvarex.roadqu/cache/userInfo");
	    	Log.d(TAG, "deletePreUserCache>>>>>>>>>>>>>>>>>>userInfo");
	    	
	    	deleteFile("/data/data/com.zenvarex.roadqu/cache/nearBlog");
	    	Log.d(TAG, "deletePreUserCache>>>>>>>>>>>>>>>>>>nearBlog");
	    	deleteFile("/data/data/com.zenvarex.roadqu/cache/nearFriend");
	    	Log.d(TAG, "deletePreUserCache>>>>>>>>>>>>>>>>>>nearFriend");
	    	deleteFile("/data/data/com.zenvarex.roadqu/cache/hotuser");
	    	Log.d(TAG, "deletePreUserCache>>>>>>>>>>>>>>>>>>hotuser");
	    	deleteFile("/data/data/com.zenvarex.roadqu/cache/themelist");
	    	Log.d(TAG, "deletePreUserCache>>>>>>>>>>>>>>>>>>themelist");
	    	deleteFile("/data/data/com.zenvarex.roadqu/cache/themesightlist");
	    	Log.d(TAG, "deletePreUserCache>>>>>>>>>>>>>>>>>>themesightlist");
	    	deleteFile("/data/data/com.zenvarex.roadqu/cache/hotSight");
	    	Log.d(TAG, "deletePreUserCache>>>>>>>>>>>>>>>>>>hotSight");
	    }
	    
	    /** 
	     * 将一个InputStream里面的数据写入到SD卡中 
	     */  
	    public static File writeFileToSDCard(String path, String fileName, InputStream input) {  
	        File file = null;  
	        OutputStream output = null;  
	        // Any null argument returns null before anything is created. A failed
	        // getInputStreamFromUrl therefore turns into null here and into -1 in downLoadFile.
	        if( path == null || fileName == null || input == null){
	        	return null;
	        }
	        try { 
	            createSDDir(path);
	            Log.v("TAG", "writeFileToSDCard>>>>>>>>>>>>" +  path + "fileName:" + fileName);
	            // path is joined to fileName with no separator, so path must end with one, as in
	            // "/sdcard/app/" + "a.jpg".
	            file = createSDFile(path + fileName);  
	              
	            // FileOutputStream opens without append, so any existing content is replaced. After an
	            // IOException the partly written file is deleted and null is returned, so a non-null
	            // result means the copy finished.
	            if(file.exists()) {  
	                output = new FileOutputStream(file);  
	                byte buffer [] = new byte[128];  
	                int len;
	              
	                // Copies in 128-byte chunks until read returns -1 at end of stream.
	                while( (len = input.read(buffer)) > 0) {  
	                    output.write(buffer,0,len);  
	                }  
	            }  
	              
	        } catch (IOException e) {  
	            e.printStackTrace();  
	            if(file != null) {
	                file.delete();
	                file = null;
	            }
	        } finally {  
	            
	            try {  
	                // The input stream is closed here as well, so the caller hands it over and
	                // must not read from it afterwards.
	                if(input != null) {
	                	input.close();
	                }  
	                if(output != null) {
	                	output.close();
	                }  
	            } catch (IOException e) {  
	                e.printStackTrace();  
	            }  
	        } 
	        return file;  
	    }
	    
	    /** 
	     * 将一个String里面的数据写入到SD卡中 
	     */  
	    public static void writeFileUseWriter(String path, String fileName, String content) {
	    	
	        OutputStreamWriter writer = null;  
	        try {  
	        	
	            createSDDir(path);
	            Log.v("writeFileUseWriter", "path:" +  path + "fileName:" + fileName);
	            File file = createSDFile(path + fileName);
	            Log.v("writeFileUseWriter", "path:" +  path + "fileName:" + fileName);
	            // FileOutputStream without append truncates an existing file. OutputStreamWriter
	            // with no charset encodes with the platform default.
	            writer = new OutputStreamWriter(new FileOutputStream(file));
	              
	            writer.write(content);
	            writer.flush();
	            
	        } catch (IOException e) {
	        	
	            e.printStackTrace();  
	        }finally {  
	            
	            try {  	                
	                if(writer != null) {
	                	writer.close();
	                } 
	            } catch (IOException e) {  
	                e.printStackTrace();  
	            }  
	        } 
	    }
	    
	    /** 
	     * 读取指定路径下的JSON文件并返回成String类型的JSON 
	     */
	    public static String readFileFromJson(String path, String fileName) {
	    	StringBuffer strB = new StringBuffer();
	    	Reader reader = null;
	    	// Like writeFileToSDCard, this joins path and fileName with no separator between them.
	    	File file = new File(path + fileName);
	    	
	    	try {
	    	    if(file.exists()){
	    	    // A missing file gives an empty string. Any exception gives whatever was read
	    	    // before it. Decoding uses the platform default charset, the same as
	    	    // writeFileUseWriter.
	    	    reader = new InputStreamReader(new FileInputStream(file));
	    	    char[] buffer = new char[10];
	    	    int length = 0;
	    	    while((length = reader.read(buffer)) != -1){
	    	     strB.append(new String(buffer, 0, length));
	    	    	}
	    	    }
	    	   } catch (Exception e) {
	    	    e.printStackTrace();
	    	   } finally {
	    	    if(reader != null){
	    	     try {
	    	      reader.close();
	    	     } catch (IOException e) {
	    	      e.printStackTrace();
	    	     }
	    	    }
	    	   }
			return strB.toString();
	    	
	    }
	      
	    /** 
	     * 读取log 写入到文件中 
	     */  
	    public static void logCat2File(String fileName, String txtlog) {
	    	//判断手机中是否插入了存储卡
	        if(isSDCardReady()){
	            try {   
	            	// fileName is a full path. The FileWriter below opens in append mode, so
	            	// txtlog is added after any existing content.
	            	File file = new File(fileName);
	                if(!file.exists()) {
	                	Log.d(TAG, "logCat2File>>>>>>>>>>>>>>fileName:" + fileName);
	                	//创建file后才会目的地路径的存在
	                    file.createNewFile();
	                }
	                //向文件中写txt进行日志记录
	                FileWriter fw = new FileWriter( fileName, true);
	                fw.write(txtlog);
	                //关闭相关的内容
	                fw.close();
	            } catch (IOException e) {  
	                e.printStackTrace();  
	            }  
	        }  
	    }  
	      
	    /** 
	     * 根据URL地址取得InputStream 
	     *  
	     * @throws IOException 
	     * @throws MalformedURLException 
	     */  
	    public InputStream getInputStreamFromUrl(String urlStr)  
	            throws MalformedURLException, IOException {  
	        URL url = new URL(urlStr);  
	        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();  
	        InputStream inputStream = null;
	        try {
	        	// Only getInputStream is guarded, so a connection or HTTP error here returns null.
	        	// A malformed URL or a failure in openConnection still throws to the caller.
	        	inputStream = urlConn.getInputStream();
	        	
	        } catch (IOException e) {
	        	// 连接失败时返回null
			}
	        return inputStream;
	        
	    }
	    
	    /** 
	     * 下载文件并保存到本地 
	     */ 
	    public int downLoadFile(String urlStr, String path, String fileName, boolean isReplace) {
	    	int ret = 0;
	    	
	    	InputStream inputStream = null; 
		    	
	    	// The skip check must look at the same location that writeFileToSDCard builds below
	    	// (SDCARD_PATH + path, then fileName), or it never finds the cached copy.
	    	String fileInfo = Constants.SDCARD_PATH + path + fileName;
	    	// Returns 1 when a non-empty copy already exists, 0 after a successful download and -1
	    	// on failure. For example, an HTTP error makes getInputStreamFromUrl return null,
	    	// writeFileToSDCard then returns null, and ret becomes -1.
	    	if( isFileExist( fileInfo ) && !isFileEmpty( fileInfo )){
	    		//当文件存在时，且不为空才不进行下载,否则依然重新下载
	    		return 1;
	    	}
	        try{
				inputStream = getInputStreamFromUrl(urlStr);
				File file = writeFileToSDCard(Constants.SDCARD_PATH + path, fileName, inputStream);
		        
			    if( file == null){
			    	
			    	ret = -1;
			    }
		        
	        } catch (MalformedURLException e) {
	        	ret = -1;	
        	} catch (IOException e) {
        		ret = -1;	
        		
        	} finally {
        		//关闭输入流
            	if(inputStream != null){
                    try {
                        inputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                       
                    }
                }
        	}
	        return ret;
	        
	    }
	      
	    /** 根据本地缓存路径获取图标Drawable，不存在时使用默认图标
	     */  
	    public Drawable getDrawableIcon(String softName) throws IOException {
	    	
	    	//根据本地缓存路径获取hitmap
	        String filePath = Constants.ICON_PATH + softName;
	        File file = new File(filePath);
	        boolean exist = file.exists();
	        Drawable drawable = null;
	        // When no cached icon exists under the given name, falls back to the file named
	        // default_icon in the same icon folder.
	        if( !exist ){
	        	//使用默认头像
	        	String pathName = Constants.ICON_PATH + "default_icon";
	        	drawable = Drawable.createFromPath(pathName);
	        }else {
	        	drawable = Drawable.createFromPath(filePath);
	        }	       
		    
	        return drawable;
	        
	    }
	    
	    public static void doCopyFile(String oldPath, String newPath) throws IOException {
	        File srcFile = new File(oldPath);
	        File destFile = new File(newPath);

	        // The destination is created before the source is checked, so a missing source leaves
	        // an empty destination file. An existing destination is overwritten from its start.
	        if (!destFile.exists()) {
	            destFile.createNewFile();
	        } 

	        if (srcFile.exists()) {

	            FileInputStream in = new FileInputStream(srcFile);// 获得输入流
	            try {
	                FileOutputStream out = new FileOutputStream(destFile);// 获得输出流
	                try {
	                    byte[] buffer = new byte[4096];
	                    int len;

	                    // Any read or write error reaches the caller after both streams are
	                    // closed. Errors from close itself are swallowed.
	                    while (-1 != (len = in.read(buffer))) {
	                        out.write(buffer, 0, len);
	                    }
	                } finally {
	                    if (out != null)
	                        try {
	                            out.close();
	                        } catch (IOException e) {
	                        }
	                }
	            } finally {
	                if (in != null)
	                    try {
	                        in.close();
	                    } catch (IOException e) {
	                    }
	            }

	        }
	    }

}
