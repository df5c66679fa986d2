/*
 * Collects a four-digit registration code typed one digit per field and runs a three-request
 * registration chain. Each field's watcher moves focus forward on one character or back when
 * emptied, records its index in currentCode and calls requestCode, which submits once the combined
 * text is four characters long. A successful POST stores the returned user id. getUser then
 * fetches that user and, if the server reports it registered, marks the login and calls
 * updateData. updateData posts profile data from preferences and then restarts the task at
 * SignUpActivity, with preferences carrying values between the steps.
 */
package com.tornezo.tornezo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CodeRegisterActivity extends Activity{
	private EditText code1,code2,code3,code4;
	/**
	 * Holds the same four fields indexed 0–3, so the success callback can hide the keyboard from
	 * whichever field currentCode names.
	 */
	private EditText[] codes = new EditText[4];
	private String resultCode;
	private String userCode;
	/**
	 * Index of the field whose watcher fired last; it is set before requestCode so the post
	 * callback finds the right window token.
	 */
	private int currentCode;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_register);
		setActionBar();
		context = this;
		code1 = (EditText) findViewById(R.id.code1);
		code2 = (EditText) findViewById(R.id.code2);
		code3 = (EditText) findViewById(R.id.code3);
		code4 = (EditText) findViewById(R.id.code4);
		codes[0] = code1;
		codes[1] = code2;
		codes[2] = code3;
		codes[3] = code4;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Starts the screen with the soft keyboard hidden.
		imm.hideSoftInputFromWindow(code1.getWindowToken(), 0);
		// Must be a numeric string. setUserLoginWithCode passes it to Integer.valueOf, which throws
		// NumberFormatException for null or non-digits.
		resultCode = getIntent().getStringExtra("resultCode");
		code1.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable text) {
				 // The first field only moves forward, since there is no earlier field to fall
				 // back to.
				 if (text.length() == 1)
					 code2.requestFocus();
				 currentCode = 0;
				 // Fires on deletions too, but requestCode submits only when the four fields
				 // together hold four characters.
				 requestCode();
			}
		});
		code2.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable text) {
				 if (text.length() == 1)
					 code3.requestFocus();
				 // An emptied field hands focus back to the previous one, so backspacing walks
				 // left through the fields.
				 if(text.length() == 0)
					 code1.requestFocus();
				 currentCode = 1;
				 requestCode();
			}
		});
		code3.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable text) {
				 if (text.length() == 1)
					 code4.requestFocus();
				 if(text.length() == 0)
					 code2.requestFocus();
				 currentCode = 2;
				 requestCode();
			}
		});
		code4.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable text) {
				 // The last field only moves back; when it receives a character, requestCode may
				 // submit at once.
				 if(text.length() == 0)
					 code3.requestFocus();
				 currentCode = 3;
				 requestCode();
			}
		});
	}
	
	private void setActionBar() 
	{
		getActionBar().setTitle("Sign Up");// setting the action bar title
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#922E3C")));// setting
																// action bar
																// background
																// color
	}
	/**
	 * Only the combined length is checked, so "12", "3", "" and "4" also give "1234" and submit.
	 * Each edit that brings the total back to four, such as retyping a deleted digit, sends
	 * another request.
	 */
	public void requestCode(){
		userCode = code1.getText().toString() + code2.getText().toString() + code3.getText().toString() + code4.getText().toString();
		if(userCode.length()==4)
			setUserLoginWithCode(resultCode);
	}
	
	/**
	 * Posts the typed code with the given userId (the activity's resultCode) and placeholder name
	 * and email. Integer.valueOf on the providerId preference (default "128") throws
	 * NumberFormatException for non-digits. A JSONException is only printed, and the partly filled
	 * object is still posted.
	 */
	private void setUserLoginWithCode(String userId) {
		JSONObject json = new JSONObject();
		JSONObject params = new JSONObject();
		try {
			
			
			json.put("UserID", Integer.valueOf(userId));  // integer
			json.put("FirstName", "empty");	
			json.put("LastName","empty");
			json.put("Phone", SharedPreferencesHelper.getInstance(
					this).getString("Phone", ""));
			json.put("Email", "empty@empty.com");
			json.put("CellProviderId", Integer.valueOf(SharedPreferencesHelper.getInstance(
					this).getString("providerId", "128")));  // integer 
			SharedPreferencesHelper.getInstance(
				this).getString("packegeId", "null");
			json.put("CodeRegister", userCode);
			params.put("type", "2");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		HttpMethodHelper.Post postSignUp = new HttpMethodHelper.Post() {			
						@Override
					protected void onPostExecute(String result) {
						JSONObject jObj;
						// A null result is treated as a connection failure; returning early also
						// skips super.onPostExecute.
						if (result == null) {
							Toast.makeText(getApplicationContext(), "Connection Problem", Toast.LENGTH_LONG).show();
							return;
						}
						try {
							// Unparseable text, or a missing Status, IsSucceed, Data or UserId
							// key, throws JSONException and shows the same connection toast.
							jObj = new JSONObject(result);
							

							if (result != null) {
								boolean isSucceed = jObj.getJSONObject("Status")
										.getBoolean("IsSucceed");
								if (isSucceed) {
									// The id must be stored before getUser runs, because getUser
									// builds its query from the userId preference.
									SharedPreferencesHelper.getInstance(getApplicationContext()).setString("userId",jObj.getJSONObject("Data").getString("UserId"));
									getUser(context, false);
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									// Uses the field last edited, via currentCode, as the window
									// token for hiding the keyboard.
									imm.hideSoftInputFromWindow(codes[currentCode].getWindowToken(), 0);
									
								}
								else
									Toast.makeText(getApplicationContext(), jObj.getJSONObject("Status").getString("ErrorMessage"), Toast.LENGTH_LONG).show();
							}
							Log.i("result",jObj.toString());
						} catch (JSONException e) {
							Toast.makeText(getApplicationContext(), "Connection Problem", Toast.LENGTH_LONG).show();
						}
						super.onPostExecute(result);
					}	
		};
			
		postSignUp.execute(json,params);
	}
	
	/**
	 * Continues to updateData only when both Status.IsSucceed and Data.IsRegister are true;
	 * otherwise it shows the server's ErrorMessage. The context parameter shadows the field of the
	 * same name.
	 */
	public void getUser(Context context,final boolean finishRegister) {
		
		HttpMethodHelper.Get getUser = new HttpMethodHelper.Get() {

			@Override
			protected void onPostExecute(String result) {
				JSONObject jObj;
				if (result == null) {
					Toast.makeText(context, "Connection Problem", Toast.LENGTH_LONG).show();
					return;
				}
				try {
					jObj = new JSONObject(result);
					boolean IsRegister = false ;
					if (jObj.getJSONObject("Status").getBoolean("IsSucceed")) {
						// The value is discarded, but getString throws if CoderRegister is
						// missing, which sends the response to the catch and its connection toast.
						jObj.getJSONObject("Data").getString("CoderRegister");
						IsRegister = jObj.getJSONObject("Data").getBoolean("IsRegister");
						if(IsRegister){						
							// Stores the String form of SystemHelper.Login.isLogin under "login",
							// together with the tutorial flag, before the profile update starts.
							SharedPreferencesHelper.getInstance(context).setString(
									"login", String.valueOf(SystemHelper.Login.isLogin));
							SharedPreferencesHelper.getInstance(context).setBoolean("tutorial", true);
							updateData();
						}
						else {

							Toast.makeText(context, jObj.getJSONObject("Status").getString("ErrorMessage"), Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(context, jObj.getJSONObject("Status").getString("ErrorMessage"), Toast.LENGTH_LONG).show();
					}
					Log.i("result",jObj.toString());
				} catch (JSONException e) {
					Toast.makeText(context, "Connection Problem", Toast.LENGTH_LONG).show();
				}
			super.onPostExecute(result);
			}	
		};
	    // The query argument is "1&UserId=" followed by the stored id, or by nothing if no id is
	    // stored.
	    getUser.execute("1&UserId=" + SharedPreferencesHelper.getInstance(context).getString(
					"userId", ""));

	} 
	
	/**
	 * Posts the profile JSON on a background thread and logs every failure, then starts
	 * SignUpActivity whether or not the post worked.
	 */
	public void updateData() {
		new AsyncTask<String, Void, Void>() {

			@Override
			protected Void doInBackground(String... params) {

				HttpClient httpclient = new DefaultHttpClient();
				String url = params[0];
				HttpPost httppost = new HttpPost(url);
				try {
					
					// buildJson's Integer.valueOf calls throw NumberFormatException for
					// non-numeric ids, and none of the catches below handle it.
					JSONObject jsonObject = buildJson();
					Log.v(getClass().getSimpleName() + " updateData()",
							"json params: " + jsonObject);

					String json = jsonObject.toString();

					StringEntity se = new StringEntity(json, "UTF-8");
					httppost.setEntity(se);
					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("Content-type", "application/json; charset=utf-8");

					// The timeouts go on this request's own params: up to 10000 ms to connect and
					// 10000 ms for each wait on data.
					HttpParams httpParameters = httppost.getParams();
					// Set the timeout in milliseconds until a connection is
					// established.
					int timeoutConnection = 10000;
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeoutConnection);
					// Set the default socket timeout (SO_TIMEOUT)
					// in milliseconds which is the timeout for waiting for data.
					int timeoutSocket = 10000;
					HttpConnectionParams.setSoTimeout(httpParameters,
							timeoutSocket);

					HttpResponse response = httpclient.execute(httppost);
					String responseThis = EntityUtils.toString(response
							.getEntity());
					// The response is parsed only for logging; non-JSON text lands in the
					// JSONException catch.
					JSONObject result = new JSONObject(responseThis);

					Log.v(getClass().getSimpleName() + " updateData()",
							"json result: " + result);
				} catch (ClientProtocolException e) {
					// This catch and the encoding one must stay ahead of the IOException catch,
					// since both exception types extend IOException.
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				Intent intent = new Intent(context, SignUpActivity.class);	
				// NEW_TASK with CLEAR_TASK empties the current task, so this activity is removed
				// and SignUpActivity becomes the task's root.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(intent);
			}
		}.execute(HttpMethodHelper.BASE_API_URL + "2");
	}
	
	/**
	 * Builds the profile body from preferences: missing names, email and phone become "empty", a
	 * missing user id becomes -1 and a missing provider id becomes 128. Both ids pass through
	 * Integer.valueOf, so they must be numeric strings.
	 */
	private JSONObject buildJson() throws JSONException {
		JSONObject ownerJsonObject = new JSONObject();
		String provID = "",UserId ="";
			provID = SharedPreferencesHelper.getInstance(context).getString(
					"providerId", "128");
			UserId = SharedPreferencesHelper.getInstance(context).getString(
					"userId", "-1");
		   SharedPreferencesHelper.getInstance(
					context).getString("packegeId", "");
		   SharedPreferencesHelper.getInstance(
					context).getString("carrierId", "");
		   SharedPreferencesHelper.getInstance(
					context).getString("providerPackageId", "");
			ownerJsonObject.put("CellProviderId", Integer.valueOf(provID));
			ownerJsonObject.put("FirstName", SharedPreferencesHelper.getInstance(context).getString(
					"UserNameNew", "empty"));
			ownerJsonObject.put("LastName", SharedPreferencesHelper.getInstance(context).getString(
					"UserLastNameNew", "empty"));
			ownerJsonObject.put("Email", SharedPreferencesHelper.getInstance(context).getString(
					"UserEmailNew", "empty"));
			ownerJsonObject.put("Phone", SharedPreferencesHelper.getInstance(context).getString(
					"UserPhoneNew", "empty"));
			ownerJsonObject.put("UserID", Integer.valueOf(UserId));
		
		return ownerJsonObject;
	}



}
