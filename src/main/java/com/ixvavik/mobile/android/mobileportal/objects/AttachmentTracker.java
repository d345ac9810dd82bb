/*
 * Holds a single String-to-String map, which stays null until setJsonMap is called; the getter
 * returns that same map.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

import java.util.HashMap;

public class AttachmentTracker {
	
	private HashMap<String, String> jsonMap;

	public HashMap<String, String> getJsonMap() {
		return jsonMap;
	}

	public void setJsonMap(HashMap<String, String> jsonMap) {
		this.jsonMap = jsonMap;
	}

}
