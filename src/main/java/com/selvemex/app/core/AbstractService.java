/*
 * Static HTTP helpers that subclasses use to talk to a server over HttpURLConnection, blocking the
 * calling thread. Each method opens a connection with 15-second connect and read limits, writes
 * any body, then checks the status. A 2xx status returns the body text, {} or true; any other
 * status has its error body turned into an AppException through getErrorInfo. Response bodies are
 * read fully into memory and decoded as UTF-8.
 */
package com.selvemex.app.core;

import android.util.Log;

import com.selvemex.app.exception.AppException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class AbstractService {
	/**
	 * Blocks until the whole response body is read and returns it decoded as UTF-8.
	 */
	protected static String httpGet(String urlPath) throws Exception {
		URL url = new URL(urlPath);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// GET sets both a connect timeout and a read timeout.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		conn.setRequestMethod("GET");
		conn.connect();
		// Only 200 through 299 count as success: a 201 returns its body, while a 301 or 404
		// throws.
		if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// c starts at 0 only so the loop is entered; a read result of -1 marks the end of the
			// stream and is not written.
			for (int c = 0; c != -1;) {
				c = is.read(buffer);
				if (c != -1)
					os.write(buffer, 0, c);
			}
			is.close();
			conn.disconnect();
			return new String(os.toByteArray(), "UTF-8");
		} else {
			// The error stream can be null when the server sent no body; getErrorInfo handles that
			// case.
			InputStream is = conn.getErrorStream();
			Map<String, String> m = getErrorInfo(is, conn.getResponseCode());
			if (is != null)
				is.close();
			conn.disconnect();
			// The exception carries the server's errorCode and errorMessage, or 1001 and an empty
			// message when the body could not be parsed.
			throw new AppException(m.get("errorCode"), m.get("errorMessage"));
		}
	}
	
	/**
	 * Sends data as the whole request body and returns the response body as UTF-8.
	 */
	protected static String httpPost(String urlPath, byte[] data) throws Exception {
		URL url = new URL(urlPath);
	   	Log.i("AbstractService", "url="+urlPath);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.connect();
		OutputStream os = conn.getOutputStream();
		os.write(data);
		os.flush();
		os.close();
	   	// Asking for the response code completes the request, so the body must be written and
	   	// closed before this line.
	   	Log.i("AbstractService", "ResponseCode="+conn.getResponseCode());
		if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
			ByteArrayOutputStream tmp = new ByteArrayOutputStream();
			InputStream is = conn.getInputStream();
			byte[] buffer = new byte[1024*80];
			for (int c = 0; c != -1;) {
				c = is.read(buffer);
				if (c != -1)
					tmp.write(buffer, 0, c);
			}
			is.close();
			conn.disconnect();
			return new String(tmp.toByteArray(), "UTF-8");
		} else {
			InputStream is = conn.getErrorStream();
			Map<String, String> m = getErrorInfo(is, conn.getResponseCode());
			if (is != null)
				is.close();
			conn.disconnect();
			throw new AppException(m.get("errorCode"), m.get("errorMessage"));
		}
	}
	
	/**
	 * Same flow as the byte-array POST, but with the PUT method and an 8 KB read buffer.
	 */
	protected static String httpPut(String urlPath, byte[] data) throws Exception {
		URL url = new URL(urlPath);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		conn.setRequestMethod("PUT");
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.connect();
		OutputStream os = conn.getOutputStream();
		os.write(data);
		os.flush();
		os.close();
	   	Log.i("AbstractService", "ResponseCode="+conn.getResponseCode());
		if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
			ByteArrayOutputStream tmp = new ByteArrayOutputStream();
			InputStream is = conn.getInputStream();
			byte[] buffer = new byte[1024*8];
			for (int c = 0; c != -1;) {
				c = is.read(buffer);
				if (c != -1)
					tmp.write(buffer, 0, c);
			}
			is.close();
			conn.disconnect();
			return new String(tmp.toByteArray(), "UTF-8");
		} else {
			InputStream is = conn.getErrorStream();
			Map<String, String> m = getErrorInfo(is, conn.getResponseCode());
			if (is != null)
				is.close();
			conn.disconnect();
			throw new AppException(m.get("errorCode"), m.get("errorMessage"));
		}
	}
	
	/**
	 * Sends no body and does not read the response body; success returns true, and any other
	 * status throws AppException.
	 */
	protected static boolean httpDelete(String urlPath) throws Exception {
		URL url = new URL(urlPath);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		conn.setRequestMethod("DELETE");
		conn.setDoInput(true);
		conn.connect();
		if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
			return true;
		} else {
			InputStream is = conn.getErrorStream();
			Map<String, String> m = getErrorInfo(is, conn.getResponseCode());
			if (is != null)
				is.close();
			conn.disconnect();
			throw new AppException(m.get("errorCode"), m.get("errorMessage"));
		}
	}
	
	/**
	 * Uploads the file at filename as the raw body in chunks of up to 800 KB, flushing after each;
	 * on success the response body is not read and the JSON text {} is returned.
	 */
	protected static String httpPost(String urlPath, String filename) throws Exception {
		URL url = new URL(urlPath);
	   	Log.i("AbstractService", "url="+urlPath);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.connect();
		FileInputStream fis = null;
		try {
			OutputStream os = conn.getOutputStream();
			fis = new FileInputStream(filename);
			byte[] buffer = new byte[1024*800];
			for (int c = 0; c != -1;) {
				c = fis.read(buffer);
				if (c != -1) {
					os.write(buffer, 0, c);
					os.flush();
				}
			}
			os.flush();
			os.close();
		} catch (Exception e) {
			conn.disconnect();
			throw e;
		} finally {
			if (fis != null)
				fis.close();
		}
	   	Log.i("AbstractService", "ResponseCode="+conn.getResponseCode());
		if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
			conn.disconnect();
			return "{}";
		} else {
			InputStream is = conn.getErrorStream();
			Map<String, String> m = getErrorInfo(is, conn.getResponseCode());
			if (is != null)
				is.close();
			conn.disconnect();
			throw new AppException(m.get("errorCode"), m.get("errorMessage"));
		}
	}
	
	/**
	 * Copies stream into the request body in 8 KB chunks and always closes it, so the caller gives
	 * up ownership; returns {} on success.
	 */
	protected static String httpPost(String urlPath, InputStream stream) throws Exception {
		URL url = new URL(urlPath);
	   	Log.i("AbstractService", "url="+urlPath);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.connect();
		try {
			OutputStream os = conn.getOutputStream();
			byte[] buffer = new byte[8192];
			for (int c = 0; c != -1;) {
				c = stream.read(buffer);
				if (c != -1) {
					os.write(buffer, 0, c);
					os.flush();
				}
			}
			os.flush();
			os.close();
		} catch (Exception e) {
			conn.disconnect();
			throw e;
		} finally {
			stream.close();
		}
	   	Log.i("AbstractService", "ResponseCode="+conn.getResponseCode());
		if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
			conn.disconnect();
			return "{}";
		} else {
			InputStream is = conn.getErrorStream();
			Map<String, String> m = getErrorInfo(is, conn.getResponseCode());
			if (is != null)
				is.close();
			conn.disconnect();
			throw new AppException(m.get("errorCode"), m.get("errorMessage"));
		}
	}
	
	/**
	 * Reads the whole error body and takes errorCode and errorMessage from its JSON.
	 */
	private static Map<String, String> getErrorInfo(InputStream is, int resCode) throws Exception {
    	Log.i("HTTP REQUEST ERROR", "RESPONSECODE="+resCode);
		byte[] b = new byte[1024];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// A null stream starts c at -1, so the loop is skipped and the body stays empty.
		for (int c = (is == null) ? -1 : 0; c != -1;) {
			c = is.read(b);
			if (c != -1) {
				bos.write(b, 0, c);
			}
		}
		// These defaults apply when the body is empty, is not JSON or lacks a key: an HTML error
		// page gives 1001 with an empty message, and JSON holding only errorCode keeps that code
		// with an empty message.
		String code = "1001";
		String msg = "";
		try {
			JSONObject o = new JSONObject(new String(bos.toByteArray(), "UTF-8"));
			code = o.getString("errorCode");
			msg = o.getString("errorMessage");
		} catch (Exception e) {}
		Map<String, String> m = new HashMap<String, String>();
		m.put("errorCode", code);
		m.put("errorMessage", msg);
		// Callers in this class read only errorCode and errorMessage.
		m.put("httpErrorCode", resCode+"");
		return m;
	}
}
