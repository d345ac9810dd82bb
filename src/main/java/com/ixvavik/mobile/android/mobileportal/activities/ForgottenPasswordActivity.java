/*
 * Collects an email address, checks it against a pattern and posts it to the password recovery
 * URL. The reply's "result" and "response" JSON fields become the title and message of a dialog.
 * While a request is in flight, the send button is disabled and an indeterminate progress bar
 * shows. parsePasswordResponse restores both on every path. A single dialog is kept in
 * mErrorDialog and dismissed before a new one is shown.
 */
package com.ixvavik.mobile.android.mobileportal.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.network.Network;
import com.ixvavik.mobile.android.mobileportal.network.NetworkCallbackListener;
import com.ixvavik.mobile.android.mobileportal.network.ResponseData;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgottenPasswordActivity extends AppCompatActivity implements View.OnClickListener {
	private EditText mEmailEditText;
	private Button mSendButton;
	private AlertDialog mErrorDialog;
	private ProgressBar mProgressBar;
	
	private final static String EMAIL_REGEX ="[A-Za-z0-9._%-]+@[A-Za-z0-9.-]+.[A-Za-z]{2,4}$";
	
	private final static String PARAM_EMAIL = "email";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_forgotten_password);
		
		mEmailEditText = (EditText)findViewById(R.id.email);
		mSendButton = (Button)findViewById(R.id.send_email);
		mSendButton.setOnClickListener(this);
		mProgressBar = (ProgressBar)findViewById(R.id.fp_progress_bar);
		mProgressBar.setIndeterminate(true);
		mProgressBar.setVisibility(View.INVISIBLE);
		
	}
	
	/**
	 * Both arguments are string resource IDs. Any dialog still showing is dismissed first, so only
	 * one is visible, and OK simply closes it.
	 */
	protected void showError(int message, int title)
	{
		if (mErrorDialog != null && mErrorDialog.isShowing())
		{
			mErrorDialog.dismiss();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setTitle(title).setPositiveButton(android.R.string.ok, null);
		mErrorDialog = builder.create();
		mErrorDialog.show();
	}

	@Override
	public void onClick(View v)  {
		// Invalid input only shows a dialog; no request is sent.
		boolean valid = validEmail();
		
		if (valid) {
			mProgressBar.setVisibility(View.VISIBLE);
			mSendButton.setEnabled(false);
			sendPostData();
		} else {
			showError(R.string.forget_pass_dialog, R.string.forget_pass_dialog1_title);
		}
	}
    
	private boolean validEmail() {
		// Null and empty text are rejected before matching. Whitespace-only text reaches trim()
		// and then fails the pattern.
		if (mEmailEditText.getText() == null) {
			return false;
		}
		if (mEmailEditText.getText().toString().equals("")) {
			return false;
		}

		return mEmailEditText.getText().toString().trim().matches(EMAIL_REGEX);
	}
    
	private void sendPostData() {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		
		// The trimmed address is sent as the only parameter.
		params.add(new Pair<String, String>(PARAM_EMAIL, mEmailEditText.getText().toString().trim()));
		
		Network.makePostRequest(this, getString(R.string.cfa_url_password_recovery), params, new NetworkCallbackListener() {

			@Override
			public void networkResponded(ResponseData data) {
				parsePasswordResponse(data);
			}
		});
	}
	
	private static final String PASSWORD_RESPONSE_RESULT_KEY = "result";
	private static final String PASSWORD_RESPONSE_MESSAGE_KEY = "response";
	
	private void parsePasswordResponse(ResponseData data) {
		JSONObject json = null;
		
		// A null body means no response. The current connectivity decides whether the
		// no-connection or the server error dialog is shown.
		if (data.body == null) {
			if (!Utils.isOnline(this)) {
				showError(R.string.login_error_msg_no_connection, R.string.login_error_title_no_connection);
			} else {
				showError(R.string.login_error_msg_server, R.string.login_error_title_server);
			}
			
			mProgressBar.setVisibility(View.INVISIBLE);
			mSendButton.setEnabled(true);
			return;
		}
		// Only HTTP 200 is parsed; any other status shows the server error dialog.
		if (data.statusCode == HttpURLConnection.HTTP_OK) {
			
			try {
				// Bad JSON or a missing key is only logged and shows no dialog, but the button and
				// progress bar are still restored below.
				json = new JSONObject(data.body);

				if (mErrorDialog != null && mErrorDialog.isShowing()) {
					mErrorDialog.dismiss();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(json.getString(PASSWORD_RESPONSE_MESSAGE_KEY)).setTitle(json.getString(PASSWORD_RESPONSE_RESULT_KEY)).setPositiveButton(android.R.string.ok, null);
				mErrorDialog = builder.create();
				mErrorDialog.show();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			showError(R.string.login_error_msg_server, R.string.login_error_title_server);
		}
		mSendButton.setEnabled(true);
		mProgressBar.setVisibility(View.INVISIBLE);
	}
	

}
