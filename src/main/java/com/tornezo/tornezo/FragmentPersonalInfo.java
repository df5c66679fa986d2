/*
 * Profile-editing screen prefilled from the cached "New" preference values, with the phone shown
 * but locked. The save button checks the email, then a background task posts the details and
 * stored ids to BASE_API_URL + "2". Only a reply whose Status.IsSucceed is true writes the edits
 * back to preferences and sets saved. On the UI thread, onPostExecute then replaces this screen
 * with FragmentSettings if it is resumed; if it is not, onResume does so later. The saved flag
 * carries the outcome from the background thread to both places.
 */
package com.tornezo.tornezo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User personal information fragment
 * 
 * This Fragment creates screen which displays
 * the users details. some of them editable
 * 
 *
 */

public class FragmentPersonalInfo extends Fragment implements View.OnClickListener {

	EditText et_name,et_lastName,et_email,et_phone;
	/**
	 * Static, so it is shared by all instances; each onCreateView rebinds it to the newly inflated
	 * progress bar.
	 */
	static ProgressBar spinnerDialog;
	/**
	 * Captured in onCreateView and used later by buildJson and the background task to reach
	 * preferences and show toasts.
	 */
	private Context context;
	/**
	 * Set when the server confirmed the save. A screen paused when the reply came returns to More
	 * when it resumes.
	 */
	private boolean saved;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_personal, container, false);
		
		spinnerDialog = (ProgressBar)rootView.findViewById(R.id.progressBar);
		
		context = getActivity();
		viewDidLoad(rootView);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Covers a save confirmed while the screen was paused: the return to FragmentSettings
		// happens once it resumes.
		if (saved)
			switchFragment(new FragmentSettings());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btn_more_info_signIn:
				// Only the email is validated; name and surname may be empty when sent.
				if(isValidEmail(et_email.getText().toString())){
					updateData();
				}else{
					Toast.makeText(context, "Email is not valid", Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	private void viewDidLoad(View vi){

		Button  btn_sign_in = (Button)vi.findViewById(R.id.btn_more_info_signIn);
		btn_sign_in.setOnClickListener(this);
		et_email = (EditText)vi.findViewById(R.id.et_more_info_email);
		et_lastName = (EditText)vi.findViewById(R.id.et_more_info_surname);
		et_name = (EditText)vi.findViewById(R.id.et_more_info_name);
		et_phone = (EditText)vi.findViewById(R.id.et_more_info_phone);
		// Disabling the field and setting TYPE_NULL stops the phone from being edited. buildJson
		// sends the cached phone rather than the field's text.
		et_phone.setEnabled(false);
		et_phone.setInputType(InputType.TYPE_NULL);
		et_phone.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		
		// Each field falls back to an empty string when nothing has been cached under its key.
		et_email.setText(SharedPreferencesHelper.getInstance(getActivity()).getString("UserEmailNew", ""));
		et_lastName.setText(SharedPreferencesHelper.getInstance(getActivity()).getString("UserLastNameNew", ""));
		et_name.setText(SharedPreferencesHelper.getInstance(getActivity()).getString("UserNameNew", ""));
		et_phone.setText(SharedPreferencesHelper.getInstance(getActivity()).getString("UserPhoneNew", ""));

	}

	public void switchFragment(Fragment frag){
		FragmentManager fm = getFragmentManager();
		// The count is read on each pass, but popBackStack is asynchronous, so the count does not
		// drop inside the loop. One pop is queued per entry present before the replace.
		for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
			fm.popBackStack();
		}
		FragmentTransaction ft = fm.beginTransaction();
		// The new fragment replaces whatever is in tab_frag and is tagged with its simple class
		// name.
		ft.replace(R.id.tab_frag, frag, frag.getClass().getSimpleName());
		ft.commit();
	}

	/**
	 * Returns false for null or empty input; otherwise the whole text must match Android's
	 * EMAIL_ADDRESS pattern, so "name" with no "@" is rejected.
	 */
	public static final boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	
	private void updateUser ()
	{
	}
	
	
	public void updateData ()
	{
		spinnerDialog.setVisibility(View.VISIBLE);
		// The request runs off the UI thread in doInBackground. Its outcome is reported through
		// the saved field, not through the Void result.
		new AsyncTask<String, Void, Void>() {

			@Override
			protected Void doInBackground(String... params) {
				 
				HttpClient httpclient = new DefaultHttpClient();

				//url with the post data
				String url=params[0];
				//request method is post
				HttpPost httppost = new HttpPost(url);
				
				try {
					JSONObject jsonObject = buildJson();
					Log.v(getClass().getSimpleName() + " updateData()", "json params: " + jsonObject );
					String json = jsonObject.toString();
					// The body is encoded as UTF-8 bytes to match the charset declared in the
					// Content-type header.
					ByteArrayEntity se = new ByteArrayEntity(json.getBytes("UTF-8"));  
					httppost.setEntity(se);  
					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("Content-type", "application/json; charset=utf-8");
					
			        HttpParams httpParameters = httppost.getParams();
			        // Both the connection and read timeouts are 10000 ms; a timeout ends up in the
			        // IOException catch and leaves saved false.
			        int timeoutConnection = 10000;
			        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			        int timeoutSocket = 10000;
			        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	
				try {
					//making POST request.
					
					HttpResponse response = httpclient.execute(httppost);

					String responseThis = EntityUtils.toString(response.getEntity());
					JSONObject result2 = new JSONObject(responseThis);
					Log.v(getClass().getSimpleName() + " updateData()", "json result: " + result2 );
					// Requires more than one key at the top level and inside Status before reading
					// IsSucceed. A missing Status throws JSONException, which is caught below and
					// leaves saved false.
					if(result2 != null && result2.length() > 1)
					{
						if(result2.getJSONObject("Status") != null && result2.getJSONObject("Status").length() > 1)
						{
							if(result2.getJSONObject("Status").getBoolean("IsSucceed"))
							{
								// Preferences are updated only after a confirmed save, so a failed
								// request leaves the cached profile unchanged.
								SharedPreferencesHelper.getInstance(context).setString("UserNameNew", et_name.getText().toString());
								SharedPreferencesHelper.getInstance(context).setString("UserLastNameNew", et_lastName.getText().toString());
								SharedPreferencesHelper.getInstance(context).setString("UserPhoneNew", et_phone.getText().toString());
								SharedPreferencesHelper.getInstance(context).setString("UserEmailNew", et_email.getText().toString());
								saved = true;
							}		
						}
					}
				} catch (ClientProtocolException e) {
					// Log exception
					e.printStackTrace();
				} catch (IOException e) {
					//log exception
					e.printStackTrace();
				}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				catch (JSONException e) {
					e.printStackTrace();
				}
				// Always null; onPostExecute decides what to do from saved.
				return null;
				

			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				spinnerDialog.setVisibility(View.INVISIBLE);

				// Only a confirmed save returns to More; after a failure the edits stay on screen. A
				// screen left meanwhile stays left, and a paused one returns in onResume.
				if (!saved) {
					Toast.makeText(context, "Your details were not saved", Toast.LENGTH_SHORT).show();
				} else if (isResumed()) {
					FragmentSettings frag = new FragmentSettings();
					switchFragment(frag);
				}
			}
		}.execute(HttpMethodHelper.BASE_API_URL + "2");
	}

	private JSONObject buildJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		JSONObject object = new JSONObject();
		// The fallbacks differ from FragmentLogin: no stored provider gives CellProviderId 128,
		// and no stored user gives UserID -1.
		String provID = SharedPreferencesHelper.getInstance(context).getString("providerId", "128");
		String userId = SharedPreferencesHelper.getInstance(context).getString("userId", "-1");
		String packegeId = SharedPreferencesHelper.getInstance(context).getString("packegeId", "");
		String carrierId = SharedPreferencesHelper.getInstance(context).getString("carrierId", "");
		String providerPackageId = SharedPreferencesHelper.getInstance(context).getString("providerPackageId", "");

		// A non-numeric stored id makes Integer.valueOf throw NumberFormatException, which none of
		// updateData's catch blocks handle.
		json.put("CellProviderId", Integer.valueOf(provID));
		json.put("FirstName", et_name.getText().toString());
		json.put("LastName", et_lastName.getText().toString());
		json.put("Email",  et_email.getText().toString());
		json.put("Phone", SharedPreferencesHelper.getInstance(context).getString("UserPhoneNew", "empty"));
		json.put("UserID", Integer.valueOf(userId));

		// An empty stored value skips the field, and a non-positive one is left out too. PlanId is
		// sent as an integer, while ProviderId and ProviderPlanId below are sent as their stored
		// strings.
		if(packegeId.length() > 0){
			if(Integer.valueOf(packegeId) > 0){
				json.put("PlanId", Integer.valueOf(packegeId));
			}
		}

		if(carrierId.length() > 0){
			if(Integer.valueOf(carrierId) > 0){
				json.put("ProviderId", carrierId);
			}
		}

		if(providerPackageId.length() > 0) {
			if (Integer.valueOf(providerPackageId) > 0) {
				json.put("ProviderPlanId", providerPackageId);
			}
		}

		return json;
	}
}
