/*
 * Wraps HttpURLConnection for GET requests with query parameters and for multipart POST uploads,
 * each optionally redirected through serverUrl to a base taken from the roadqu.server system
 * property. httpRequest returns the response body, or the marker string "Connection refused" for a
 * non-200 status and "timeout" for caught failures. getJSONObject and getJSONArray check those
 * markers, send empty message 55 to the given Handler, and otherwise pass the body to Parser.
 * postData writes form fields, then files, then the closing boundary. Each call opens and
 * disconnects its own connection, and calls share only the constants.
 */
package com.zenvarex.roadqu.core;

import android.os.Handler;
import android.util.Log;

import com.zenvarex.roadqu.utils.Tools;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpClient {

	private static final String TAG = "HttpClient";
	/**
	 * Milliseconds, so 30 seconds, used as both the connect timeout and the read timeout.
	 */
	private static final int DEFAULT_TIME_OUT = 30000;
	/**
	 * One match covers a whole run of non-ASCII characters, so serverUrl encodes each run in a
	 * single call.
	 */
	private static final Pattern NON_ASCII = Pattern.compile("[^\\x00-\\x7F]+");

	/**
	 * With the system property roadqu.server set (for example http://127.0.0.1:8765), an app URL
	 * goes to that base instead of its own scheme and host; its path and query stay, each
	 * character outside ASCII percent-encoded (UTF-8) as a phone's HTTP stack does. Unset, the
	 * URL is returned as written.
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty("roadqu.server");
		if (server == null) {
			return url;
		}
		Matcher m = NON_ASCII.matcher(url.replaceFirst("^\\w+://[^/]+", server));
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// URLEncoder output contains no "$" or backslash, so appendReplacement inserts it
			// literally.
			m.appendReplacement(sb, URLEncoder.encode(m.group(), StandardCharsets.UTF_8));
		}
		return m.appendTail(sb).toString();
	}
	
	/**
	 * Returns null after messaging the handler on a marker, and also when anything in the try
	 * throws, including a parse failure.
	 */
	public static JSONObject getJSONObject(Handler handler, String url, HashMap<String, String> params) {

		JSONObject jo = null;
		try {
			String info = httpRequest(url, params);
			// A server body that is literally "timeout" arrives as "timeout\r\n", so it cannot
			// match these markers.
			if (info.equals("Connection refused") || info.equals("timeout")) {
				handler.sendEmptyMessage(55);
			} else {
				jo = Parser.asJSONObject(info);
			}
		} catch (Exception e) {
			Tools.printLog(Log.ERROR, TAG, "HttpClient-getJSONObject:", e);
		}
		return jo;
	}

	/**
	 * Works like getJSONObject, but parses the body with Parser.asJSONArray.
	 */
	public static JSONArray getJSONArray(Handler handler, String url, HashMap<String, String> params) {

		JSONArray ja = null;
		try {
			String info = httpRequest(url, params);
			if (info.equals("Connection refused") || info.equals("timeout")) {
				handler.sendEmptyMessage(55);
			} else {
				ja = Parser.asJSONArray(info);
			}
		} catch (Exception e) {
			Tools.printLog(Log.ERROR, TAG, "HttpClient-getJSONArray:", e);
		}
		return ja;
	}

	/**
	 * IOException is declared because the closes in finally can throw it; such an exception leaves
	 * the method in place of the string, and getJSONObject and getJSONArray then return null
	 * without messaging the handler.
	 */
	public static String httpRequest(String urlString, HashMap<String, String> params)
			throws IOException {
		URL url;
		BufferedReader in = null;
		String line = "";
		InputStream content = null;
		HttpURLConnection httpUc = null;
		StringBuilder sb = new StringBuilder();
		try {
			StringBuffer paraStr = new StringBuffer();
			if (params != null && !params.isEmpty()) {
				Set<?> paraSet = params.keySet();
				for (Iterator<?> iterator = paraSet.iterator(); iterator
						.hasNext();) {
					String key = (String) iterator.next();
					paraStr.append("&").append(key).append("=")
							.append(params.get(key));
				}
				paraStr.deleteCharAt(0);
			}
			// With {a=1, b=2} the loop builds "&a=1&b=2", and deleteCharAt(0) trims it to
			// "a=1&b=2". Pair order follows HashMap iteration, so it is not fixed. With no params
			// the URL still ends in "?". Values go in as given: callers URL-encode any free text
			// (names, passwords, content), so a space or "&" in it cannot split the query.
			url = new URL(serverUrl(urlString + "?" + paraStr.toString()));

			// Logs the URL before serverUrl rewrites it, so a redirected request shows its
			// original host here.
			Log.d(TAG, "httpRequest url:" + urlString + "?" + paraStr.toString());
			// Open a HTTP connection to the URL
			httpUc = (HttpURLConnection) url.openConnection();
			/* 设置Http请求头,语言 */
			httpUc.setRequestProperty("Accept-Language", "zh-cn,zh;q=0.5");
			httpUc.setRequestProperty("User-Agent", "Android Application:2.1");
			httpUc.setRequestProperty("Connection", "close");
			httpUc.setConnectTimeout(DEFAULT_TIME_OUT);
			httpUc.setReadTimeout(DEFAULT_TIME_OUT);
			httpUc.setRequestProperty("Charsert", "UTF-8");
			httpUc.connect();

			// Any status other than 200, including 201 or 204, gives "Connection refused" rather
			// than a body.
			int code = httpUc.getResponseCode();
			Log.d(TAG, "Code:" + code);
			if (code == HttpURLConnection.HTTP_OK) {
				content = httpUc.getInputStream();
				in = new BufferedReader(new InputStreamReader(content, "UTF-8"));
				while ((line = in.readLine()) != null) {
					// readLine drops the original line ends and each line gets "\r\n" instead, so
					// "a\nb" comes back as "a\r\nb\r\n"; an empty body returns "".
					sb.append(line + "\r\n");
				}
			} else {
				return "Connection refused";
			}

			return sb.toString();
		} catch (MalformedURLException e) {
			Log.e(TAG, "The Request is  timed out...");
			e.printStackTrace();
			return "timeout";
		} catch (SocketTimeoutException e) {
			Log.e(TAG, "The Request is  timed out...");
			e.printStackTrace();
			return "timeout";
		} catch (UnknownHostException e) {
			Log.e(TAG, "The Request is  timed out...");
			e.printStackTrace();
			return "timeout";
		} catch (SocketException e) {
			Log.e(TAG, "The Request is  timed out...");
			e.printStackTrace();
			return "timeout";
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return "timeout";
		} catch (Exception e) {
			Log.e(TAG, "The Request is  timed out...");
			e.printStackTrace();
			return "timeout";
		} finally {

			// The reader closes before its stream, and the connection is disconnected last.
			Log.d(TAG, "close httpRequest>>>>>>>>>>>>>");
			if (null != in) {
				in.close();
			}

			if (null != content) {
				content.close();
			}

			if (null != httpUc) {
				httpUc.disconnect();
			}

		}
	}

	/**
	 * Returns the body with "\n" line ends on status 200, "" on any other status, and "timeout" on
	 * a caught exception; a null params map throws inside the try and so also yields "timeout".
	 */
	public static String postData(String urlString, Map<String, String> params,
			FormFile[] files) {
		Log.d(TAG, "Send Url:" + urlString);
		// The same fixed boundary marks every part and the end of the body, so it must not occur
		// inside a field value or a file.
		String BOUNDARY = "--------743520vjdk4e"; // 数据分隔线
		String MULTIPART_FROM_DATA = "multipart/form-data"; // 内容类型
		HttpURLConnection conn = null;
		FileInputStream fis = null;
		DataOutputStream outStream = null;
		BufferedReader reader = null;
		String returnData = "";
		try {
			URL url = new URL(serverUrl(urlString));
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(DEFAULT_TIME_OUT);
			conn.setConnectTimeout(DEFAULT_TIME_OUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("connection", "close");
			conn.setRequestProperty("Charsert", "UTF-8");
			conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA
					+ "; boundary=" + BOUNDARY);

			conn.connect();

			// The body can only be written after connect, through the connection's output stream.
			outStream = new DataOutputStream(conn.getOutputStream());

			StringBuilder sb = new StringBuilder();
			// Each field becomes one part; for example, user=x writes "--" + BOUNDARY +
			// "\r\nContent-Disposition:form-data;name=\"user\"\r\n\r\nx\r\n".
			for (Map.Entry<String, String> entry : params.entrySet()) {// 构建表单字段内容
				sb.append("--");
				sb.append(BOUNDARY);
				sb.append("\r\n");
				sb.append("Content-Disposition:form-data;name=\"");
				sb.append(entry.getKey());
				sb.append("\"\r\n\r\n");
				sb.append(entry.getValue());
				sb.append("\r\n");
			}
			// getBytes() uses the platform default charset.
			outStream.write(sb.toString().getBytes());
			if (files != null && files.length != 0) {
				for (FormFile file : files) {// 发送文件数据
					StringBuilder sb1 = new StringBuilder();
					sb1.append("--");
					sb1.append(BOUNDARY);
					sb1.append("\r\n");
					sb1.append("Content-Disposition:form-data;name=\"");
					sb1.append(file.formName);
					sb1.append("\";filename=\"");
					sb1.append(file.fileFullName);
					sb1.append("\"\r\n");
					sb1.append("Content-Type:");
					sb1.append(file.contentType);
					sb1.append("\r\n\r\n");
					outStream.write(sb1.toString().getBytes());
					// The file is read from the fileFullName path, and that same string is sent as
					// the part's filename.
					fis = new FileInputStream(file.fileFullName);
					byte[] buffer = new byte[1024]; // 1KB
					int len = 0;
					while ((len = fis.read(buffer)) != -1) {
						outStream.write(buffer, 0, len);
						// sendByte grows by each chunk copied; a 2500-byte file adds 1024, 1024
						// and then 452.
						file.sendByte += len;
					}
					outStream.write("\r\n".getBytes());
				}
			}
			// The terminator repeats the boundary with a trailing "--", which ends the multipart
			// body.
			byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();// 数据结束标志
			outStream.write(end_data);
			outStream.flush();

			// post上数据后 获取返回数据

			int res = conn.getResponseCode();

			if (HttpURLConnection.HTTP_OK == res) {
				StringBuffer inputString = new StringBuffer();
				String inputLine = null;
				// Unlike httpRequest, this reader uses the platform default charset rather than
				// UTF-8.
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				while ((inputLine = reader.readLine()) != null) {
					inputString.append(inputLine).append("\n");
				}
				returnData = inputString.toString();
			} else {

				Tools.printLog(Log.ERROR, TAG, "ResponseCode is failure:" + res, null);

				return returnData;
			}

		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			return "timeout";
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return "timeout";
		} catch (SocketException e) {
			e.printStackTrace();
			return "timeout";
		} catch (IOException e) {
			e.printStackTrace();
			return "timeout";
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return "timeout";
		} catch (Exception e) {
			e.printStackTrace();
			return "timeout";
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (outStream != null) {
					outStream.close();
				}
				if (reader != null) {
					reader.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only after a 200 response, since the other paths return earlier.
		return returnData;
	}
}
