/*
 * Sends an HTTP GET or form-encoded POST to a URL and hands the outcome to a
 * NetworkCallbackListener as a ResponseData. makeNetworkRequest and makePostRequest run the
 * request in an AsyncTask's background thread. They then log error statuses through
 * Utils.trackNetworkError and call the listener from onPostExecute. makeNetworkRequestSameThread
 * does the same work on the caller's thread and calls the listener before it returns. Every path
 * first checks connectivity and the Wi-Fi-only setting. Any exception is reported as
 * Errors.ERROR_NETWORK_ERROR rather than thrown.
 */
package com.ixvavik.mobile.android.mobileportal.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Pair;

import com.couchbase.lite.support.Base64;
import com.ixvavik.mobile.android.mobileportal.Errors;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Network {

	/**
	 * Codes for the method parameter. Only HTTP_GET and HTTP_POST have branches below, so any
	 * other value skips both and reports status 0 with a null body.
	 */
	public final static int HTTP_GET = 1;
	public final static int HTTP_POST = 2;
	public final static int HTTP_PUT = 3;
	
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";
	private static final String POST = "POST";
	
	/**
	 * The requestID is copied unchanged into the ResponseData, so a listener shared by several
	 * requests can tell which one answered. The listener is called exactly once, on the main
	 * thread.
	 */
	public static void makeNetworkRequest(final int requestID, final Context context, final int method, final String address, final boolean requiresAuth, final NetworkCallbackListener listener, final String username, final String password) {
		
		AsyncTask<Void, Void, ResponseData> task = new AsyncTask<Void, Void, ResponseData>() {

			@Override
			protected void onPreExecute() {
			}

		    @Override
			protected ResponseData doInBackground(Void... voids) {
		    	// These stay null and 0 on the early return, and the body stays null when an
		    	// exception comes before it is read.
		    	String responseString = null;
		    	int statusCode = 0;
		    	
		    	// The request is refused with ERROR_NO_CONNECTION, without opening a connection,
		    	// when the device is offline, or when the model is set to Wi-Fi only and the
		    	// current network is not Wi-Fi.
		    	if (!Utils.isOnline(context) || (IxvaVikApplication.getModel().isWiFiOnly() && !Utils.isWiFi(context))) {
					return new ResponseData(requestID, responseString, Errors.ERROR_NO_CONNECTION);
		    	}
							
		    	// Runs before the URL is opened, so whatever it configures is in place for this
		    	// connection.
		    	Utils.initializeSSLContext(context);
				
				HttpURLConnection conn = null;
				try {
					URL url = new URL(address);
					conn = (HttpURLConnection) url.openConnection();
					
					if (method == HTTP_GET) {
						// For GET, credentials go in a Basic Authorization header. Username "a"
						// and password "b" become "a:b", sent as "Basic YTpi".
						if (requiresAuth) {
							final byte[] toEncode = (username + ":" + password).getBytes();
							conn.setRequestProperty("Authorization", "Basic " + Base64.encodeBytes(toEncode, 0));
						}
						// getResponseCode sends the request and blocks until the status line
						// arrives; only then is the body read into a string.
						statusCode = conn.getResponseCode();
						responseString = Utils.httpEntityToString(conn);
					}
					else if(method == HTTP_POST) {
						// setDoOutput has to be set before getOutputStream is requested.
						conn.setRequestMethod(POST);
						conn.setDoOutput(true);
						// For POST, credentials travel in the form-encoded body instead; without
						// requiresAuth the POST body is empty.
						if (requiresAuth) {
							List<Pair<String,String>> params = new ArrayList<Pair<String,String>>();
							params.add(new Pair<String, String>("username", username));
							params.add(new Pair<String, String>("password", password));
							OutputStream os = conn.getOutputStream();
							BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
							writer.write(getQuery(params));
							writer.flush();
							// Closing the writer completes the body before getResponseCode waits
							// for the reply.
							writer.close();
							os.close();
						}
						statusCode = conn.getResponseCode();
						responseString = Utils.httpEntityToString(conn);
					}
					
					return new ResponseData(requestID, responseString, statusCode);
				} catch (Exception e) {
					e.printStackTrace();
					return new ResponseData(requestID, responseString, Errors.ERROR_NETWORK_ERROR);
				}
				finally {
					if (conn!=null)
						conn.disconnect();
				}
			}

			@Override
			protected void onPostExecute(ResponseData data) {

				// ERROR_NETWORK_ERROR is checked alongside Utils.isNetworkError, so exceptions are
				// logged with the address as well as error statuses.
				if (Utils.isNetworkError(data.statusCode)||data.statusCode==Errors.ERROR_NETWORK_ERROR) {
					Utils.trackNetworkError(context, address, data.statusCode);
				}
				listener.networkResponded(data);
				
			}
		};
		// THREAD_POOL_EXECUTOR lets several requests run in parallel; executeOnExecutor only
		// exists from API level 11, so older versions fall back to execute().
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
		
	}
	
	/**
	 * Joins the pairs as key=value separated by '&', URL-encoding each side in UTF-8. For example,
	 * ("username","a b") and ("password","x&y") give "username=a+b&password=x%26y", and an empty
	 * list gives "".
	 */
	private static String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException
	{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;

	    for (Pair<String, String> pair : params)
	    {
	        if (first)
	            first = false;
	        else
	            result.append("&");

	        result.append(URLEncoder.encode(pair.first, "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(pair.second, "UTF-8"));
	    }

	    return result.toString();
	}
	
	/**
	 * Posts arbitrary form fields without auth handling. Results always carry request ID 0, so
	 * callers cannot match responses by ID.
	 */
	public static void makePostRequest(final Context context, final String address, final List<Pair<String,String>> postVars, final NetworkCallbackListener listener) {
		
		new AsyncTask<Void, Void, ResponseData>() {

			@Override
			protected void onPreExecute() {
			}

		    @Override
			protected ResponseData doInBackground(Void... voids) {
		    	int statusCode = 0;
		    	String responseString = null;
	        	
		    	if (!Utils.isOnline(context) || (IxvaVikApplication.getModel().isWiFiOnly() && !Utils.isWiFi(context))) {
					return new ResponseData(0, responseString, Errors.ERROR_NO_CONNECTION);
		    	}
				
				HttpURLConnection conn = null;
				try {
					URL url = new URL(address);
					conn = (HttpURLConnection) url.openConnection();
					
					conn.setRequestMethod(POST);
					conn.setDoOutput(true);
					OutputStream os = conn.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					writer.write(getQuery(postVars));
					writer.flush();
					writer.close();
					os.close();
						
					statusCode = conn.getResponseCode();
					responseString = Utils.httpEntityToString(conn);
					
					return new ResponseData(0, responseString, statusCode);
				} catch (Exception e) {
					e.printStackTrace();
					return new ResponseData(0, responseString, Errors.ERROR_NETWORK_ERROR);
				}
			}

			@Override
			protected void onPostExecute(ResponseData data) {

				if (Utils.isNetworkError(data.statusCode)||data.statusCode==Errors.ERROR_NETWORK_ERROR) {
					Utils.trackNetworkError(context, address, data.statusCode);
				}
				listener.networkResponded(data);
				
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}
	
	
	/**
	 * Blocking variant: the caller must already be off the main thread, and the listener runs
	 * synchronously on that same thread before this method returns.
	 */
	public static void makeNetworkRequestSameThread(final int requestID, final Context context, final int method, final String address, final boolean requiresAuth, final NetworkCallbackListener listener, final String username, final String password) {
		
 	String responseString = null;
	int statusCode = 0;
	    	
	if (!Utils.isOnline(context) || (IxvaVikApplication.getModel().isWiFiOnly() && !Utils.isWiFi(context))) {
		listener.networkResponded(new ResponseData(requestID, responseString, Errors.ERROR_NO_CONNECTION));
		return;
    }
	
	HttpURLConnection conn = null;
	try {
		URL url = new URL(address);
		conn = (HttpURLConnection) url.openConnection();
		
		if (method == HTTP_GET) {
			if (requiresAuth) {
				final byte[] toEncode = (username + ":" + password).getBytes();
				conn.setRequestProperty("Authorization", "Basic " + Base64.encodeBytes(toEncode, 0));
			}
			statusCode = conn.getResponseCode();
			responseString = Utils.httpEntityToString(conn);
		}
		else if(method == HTTP_POST) {
			conn.setRequestMethod(POST);
			conn.setDoOutput(true);
			if (requiresAuth) {
				List<Pair<String,String>> params = new ArrayList<Pair<String,String>>();
				params.add(new Pair<String, String>("username", username));
				params.add(new Pair<String, String>("password", password));
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(getQuery(params));
				writer.flush();
				writer.close();
				os.close();
			}
			statusCode = conn.getResponseCode();
			responseString = Utils.httpEntityToString(conn);
		}
		listener.networkResponded(new ResponseData(requestID, responseString, statusCode));
	} catch (Exception e) {
		e.printStackTrace();
		listener.networkResponded(new ResponseData(requestID, responseString, Errors.ERROR_NETWORK_ERROR));
	}

		
	}
	
}
