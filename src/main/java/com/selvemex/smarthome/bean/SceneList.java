/*
 * Wraps a list of Scene entries, which starts empty, together with the inherited status fields.
 */
package com.selvemex.smarthome.bean;

import java.util.ArrayList;
import java.util.List;

public class SceneList extends ResponseData {

	public List<Scene> lst = new ArrayList<Scene>();

	@Override
	public String toString() {
		return "SceneList [lst=" + lst + ", code=" + code + ", errorCode=" + errorCode + ", message=" + message + "]";
	}

}
