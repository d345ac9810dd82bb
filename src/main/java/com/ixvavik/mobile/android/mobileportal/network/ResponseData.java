/*
 * Outcome of one request: the caller's ID, the body (possibly null) and an HTTP status or Errors
 * code.
 */
package com.ixvavik.mobile.android.mobileportal.network;

public class ResponseData {

	public int statusCode;
	public String body;
	public int requestID;
	
	public ResponseData(int requestID, String body, int statusCode) {
		this.requestID = requestID;
		this.body = body;
		this.statusCode = statusCode;
	}
}
