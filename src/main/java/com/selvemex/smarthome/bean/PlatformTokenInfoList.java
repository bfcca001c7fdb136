/*
 * Wraps a list of per-platform token entries, which starts empty, with the inherited status
 * fields.
 */
package com.selvemex.smarthome.bean;

import java.util.ArrayList;
import java.util.List;

public class PlatformTokenInfoList extends ResponseData {
	public List<PlatformTokenInfo> pInfos = new ArrayList<PlatformTokenInfo>();
	
	@Override
	public String toString() {
		return "PlatformTokenInfoList [pInfos=" + pInfos + ", code=" + code + ", errorCode=" + errorCode + ", message="
				+ message + "]";
	}
	
}
