/*
 * Holds url and sdp string arrays plus inherited response fields.
 */
package com.selvemex.smarthome.bean;

import java.util.Arrays;

/**
 * IPC视频信息
 */
public class Medias extends ResponseData {
	public String[] url;
	public String[] sdp;


	@Override
	public String toString() {
		// Prints only the two arrays.
		return "Medias [url=" + Arrays.toString(url) + ", sdp="
				+ Arrays.toString(sdp) + "]";
	}
	
	
}
