/*
 * Remembers URLs as a JSON array string in settings and looks up a stored URL that ends with the
 * path part of a requested one. A request whose host or port differs therefore still maps to an
 * earlier saved address.
 */
package com.torvivex.smarthomemobile.cache;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.selvemex.android.util.SettingUtil;

import org.json.JSONArray;

public class WebCache {
	private static final String CACHED_URL="cached_url";

	/**
	 * Adds url once: a duplicate returns true without writing, while empty input or stored text
	 * that is not a JSON array returns false.
	 */
	public static boolean setCachedUrl(Context ctx, String url){
		try {
			if (TextUtils.isEmpty(url)){
				return false;
			}
			String strUrl = SettingUtil.getString(ctx, CACHED_URL);
			JSONArray jsonArray = null;
			if (TextUtils.isEmpty(strUrl)){
				jsonArray = new JSONArray();
			} else {
				jsonArray = new JSONArray(strUrl);
			}		
			for (int i = 0; i < jsonArray.length(); i++){
				if (jsonArray.getString(i).equals(url)){
					return true;
				}
			}
			jsonArray.put(url);
			SettingUtil.putString(ctx, CACHED_URL, jsonArray.toString());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}	
	}
	
	public static String getCachedUrl(Context ctx, String url){
		try {
			if (TextUtils.isEmpty(url)){
				return null;
			}
			// A host written as "//null" becomes loopback so Uri.parse still yields a path.
			if (url.contains("//null")){
				url = url.replace("//null", "//127.0.0.1");
			}
			Uri uri = Uri.parse(url);
			String path = uri.getPath();
			url = url.substring(url.indexOf(path));
			String strUrl = SettingUtil.getString(ctx, CACHED_URL);
			if (TextUtils.isEmpty(strUrl)){
				return null;
			} else {
				JSONArray jsonArray = new JSONArray(strUrl);		
				// Scans newest first, so the most recently added matching entry is returned.
				for (int i = jsonArray.length()-1; i>=0; i--){
					if (jsonArray.getString(i).endsWith(url)){
						return jsonArray.getString(i);
					}
				}	
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}	
	}
}
