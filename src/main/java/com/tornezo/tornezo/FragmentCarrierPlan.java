/*
 * Shows the plans of the provider chosen by callingCode as a list under a header row, and records
 * the plan the user taps. Callers set the static fields before the view is created; onCreateView
 * loads the plans synchronously and binds them to the inner adapter. A tap stores the plan id in
 * shared preferences, posts the profile built by buildJson in a background task, and then either
 * checks registration through getUser (when fromLogin is set) or replaces the tab content with the
 * settings screen. Shared preferences carry every id between these steps.
 */
package com.tornezo.tornezo;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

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

public class FragmentCarrierPlan extends Fragment implements
		AdapterView.OnItemClickListener {
	/**
	 * Replaced in onCreateView; the adapter receives this same list, and onItemClick indexes into
	 * it.
	 */
	List<Plan> items = new ArrayList<Plan>();
	/**
	 * Static, so it is shared by every instance and must be set through setCallingCode before
	 * onCreateView runs.
	 */
	static String callingCode;
	private Context context;
	private Resources res;
	ListView lvProviders;
	ProgressBar progressBar;
	static String Package;
	static String CellularNetwork;
	static String Carrier;
	/**
	 * Chooses what follows a selection: a registration check and restart of MainActivity when
	 * true, or the settings fragment when false.
	 */
	static boolean fromLogin;

	public static void setFromLogin(boolean fromLogin2) {
		fromLogin = fromLogin2;
	}

	public static void setCellularNetwork(String cellularNetwork) {
		CellularNetwork = cellularNetwork;

	}

	public static void setPackage(String pkg) {
		Package = pkg;
	}

	public static void setCarrier(String carrier) {
		Carrier = carrier;
	}

	public static String getCellularNetwork() {
		return CellularNetwork;
	}

	public static String getPackage() {
		return Package;
	}

	public static boolean getFromLogin() {
		return fromLogin;
	}

	public FragmentCarrierPlan() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_carrier, container,
				false);
		context = getActivity();

		// Kept in a field because the adapter reads the header text through it.
		res = context.getApplicationContext().getResources();

		lvProviders = (ListView) rootView.findViewById(R.id.lvProviders);
		lvProviders.setOnItemClickListener(this);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

		getActivity().getActionBar().setTitle(
				getResources().getString(R.string.stats_provider_cell_plan));

		// The plans load synchronously on the calling thread, which is why the progress bar is
		// hidden straight afterwards.
		items = SystemHelper.getPlansByProviderId(getActivity(), callingCode);
		ProviderPlanAdapter adapter = new ProviderPlanAdapter(getActivity(),
				items);
		lvProviders.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		progressBar.setVisibility(View.INVISIBLE);

		return rootView;
	}

	public static void setCallingCode(String _callingCode) {
		callingCode = _callingCode;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {

		// Position 0 is the header row, so taps there are ignored and other positions shift down
		// by one; tapping position 3 selects items.get(2).
		if (index != 0) {
			index = index - 1;
			// Written before updateData runs, because buildJson reads "providerPackageId" on the
			// background thread and the adapter uses it to decide which row is checked.
			SharedPreferencesHelper.getInstance(getActivity()).setString(
					"providerPackageId", String.valueOf(items.get(index).getPlanId()));

			String vPlan;
			if (SharedPreferencesHelper.getInstance(getActivity())
					.getString("language", "en").equals("en")) {
				vPlan = items.get(index).getPlanNameEn();
			} else {
				vPlan = items.get(index).getPlanName();
			}
			
			String details = getString(R.string.CellularNetwork)+ " : " + CellularNetwork+ "\n"
					+ getString(R.string.Package)+ " : " + Package+ "\n"
					+ getString(R.string.Carrier)+ " : " + Carrier + " " + vPlan;
			
			// Returns at once; the POST runs in the background while the branch below continues.
			this.updateData();
			
			if (fromLogin) {
				getUser(getActivity(), true);
			} else {
				FragmentSettings fragmentSettings = new FragmentSettings();
				switchFragment(fragmentSettings);
			}
		}
	}

	/**
	 * Clears the back stack, then shows the given fragment in R.id.tab_frag.
	 */
	public void switchFragment(Fragment fragment) {
		FragmentManager fm = getFragmentManager();
		// popBackStack is asynchronous, so the entry count does not drop while the loop runs; the
		// loop queues one pop per existing entry.
		for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
			fm.popBackStack();
		}
		FragmentTransaction transaction = fm
				.beginTransaction();
		// Tags the fragment with its simple class name so it can be found by tag later.
		transaction.replace(R.id.tab_frag, fragment, fragment.getClass()
				.getSimpleName());
		transaction.commit();
	}

	/**
	 * Adapter that puts a header row at position 0 and shows plan rows from position 1 on, each
	 * one offset by one into filteredItems.
	 */
	class ProviderPlanAdapter extends BaseAdapter {
		Context mContext;

		List<Plan> originalItems;
		List<Plan> filteredItems;

		LayoutInflater inflater;

		public ProviderPlanAdapter(Activity context, List<Plan> items) {
			super();
			this.originalItems = items;
			this.filteredItems = items;

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mContext = context;

		}

		@Override
		public int getCount() {
			// The extra slot is the header row.
			return filteredItems.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return filteredItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View _convertView;
			// Inflates a new view for every row instead of reusing convertView; row 0 uses the
			// header layout.
			if (position == 0) {
				_convertView = inflater.inflate(
						R.layout.list_cell_select_carrier_header, null);
			} else {
				_convertView = inflater.inflate(R.layout.item_package, null);
			}

			if (position == 0) {
				TextView textView = (TextView) _convertView
						.findViewById(R.id.tvHeaderTitle);
				textView.setText(res.getString(R.string.Mode3Header));

				_convertView.setOnClickListener(null);
			} else {
				int index = position - 1;

				Plan currentPlan = filteredItems.get(index);

				TextView name = (TextView) _convertView
						.findViewById(R.id.tv_plan);
				
				CheckedTextView ctv = (CheckedTextView) _convertView
						.findViewById(R.id.ctv_plan);
				
				/*remove the description from each plan*/
				TextView textViewDesc = (TextView) _convertView.findViewById(R.id.tvDescription);
		        // The cast expects the description to sit directly inside a RelativeLayout;
		        // removing it leaves only the plan name and the checkmark.
		        RelativeLayout layoutPlan = (RelativeLayout) textViewDesc.getParent();
		        layoutPlan.removeView(textViewDesc);

				name.setText(currentPlan.getPlanName());

				// Language defaults to "en", so the English name replaces the local name unless
				// another language is stored.
				if (SharedPreferencesHelper.getInstance(mContext)
						.getString("language", "en").equals("en")) {
					name.setText(currentPlan.getPlanNameEn());
				}
				
				ctv.setChecked(false);
				

				// A row is checked when the stored id matches its plan id, e.g. a stored "42"
				// checks the plan whose id is 42; the default "" matches no plan.
				if (SharedPreferencesHelper.getInstance(getActivity())
						.getString("providerPackageId", "").equals(String.valueOf(currentPlan.getPlanId()))) {
					ctv.setChecked(true);
				}

			}

			return _convertView;
		}
	}

	/**
	 * Sends the stored profile to the server with HttpMethodHelper.Post and, on success, saves the
	 * returned UserId under "userId"; on failure it toasts the server's ErrorMessage.
	 */
	@SuppressWarnings("deprecation")
	private void setUserLogin() {
		// save the user details in server
		JSONObject param = new JSONObject();
		JSONObject type = new JSONObject();

		try {
			param.put("FirstName",
					SharedPreferencesHelper.getInstance(getActivity())
							.getString("FirstName", ""));
			param.put(
					"LastName",
					SharedPreferencesHelper.getInstance(getActivity()).getString(
							"LastName", ""));
			param.put("Phone",
					SharedPreferencesHelper.getInstance(getActivity()).getString(
							"Phone", ""));
			param.put("Email",
					SharedPreferencesHelper.getInstance(getActivity()).getString(
							"Email", ""));
			param.put(
					"CellProviderId",
					Integer.valueOf(SharedPreferencesHelper.getInstance(getActivity())
							.getString("providerId", "0")));
			
			// The string "null" is the default for a missing key; any other value goes through
			// Integer.valueOf, which throws NumberFormatException on non-numeric text, and only
			// JSONException is caught here.
			String PlanId = SharedPreferencesHelper.getInstance(getActivity()).getString(
					"packegeId", "null");
			
			if(!PlanId.equals("null") && Integer.valueOf(PlanId)>0)
			{
				param.put(
					"PlanId",
					SharedPreferencesHelper.getInstance(getActivity()).getString(
							"packegeId", "0"));
			}
			if(!SharedPreferencesHelper.getInstance(getActivity()).getString(
					"carrierId", "null").equals("null"))
			{
				param.put(
						"ProviderId",
						SharedPreferencesHelper.getInstance(getActivity()).getString(
								"carrierId", "0"));
			}
			
			String providerPlanId = SharedPreferencesHelper.getInstance(getActivity())
					.getString("providerPackageId", "null"); 
			// ProviderPlanId is sent only for a positive stored id, so "0" is left out.
			if( !(providerPlanId.equals("null") ) 
					&& Integer.valueOf(providerPlanId)>0
					)
			{
				param.put(
						"ProviderPlanId",
						Integer.valueOf(SharedPreferencesHelper.getInstance(getActivity())
								.getString("providerPackageId", "0")));
			}

			// Sent as the second argument to the Post task alongside the profile.
			type.put("type", "2");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new HttpMethodHelper.Post() {
			@Override
			protected void onPostExecute(String result) {

				try {
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.getJSONObject("Status").getBoolean(
							"IsSucceed")) {
						
						SharedPreferencesHelper
								.getInstance(
										getActivity()
												.getApplicationContext())
								.setString(
										"userId",
										jsonObject.getJSONObject("Data")
												.getString("UserId"));

					} else {
						Toast.makeText(
								getActivity().getApplicationContext(),
								jsonObject.getJSONObject("Status").getString(
										"ErrorMessage"), Toast.LENGTH_LONG)
								.show();
					}
					Log.i("result", jsonObject.toString());

				} catch (JSONException e) {
					e.printStackTrace();
				}

				super.onPostExecute(result);
			}
		}.execute(param, type);
	}

	public void updateData() {
		// The target URL is passed in as params[0].
		new AsyncTask<String, Void, Void>() {

			@Override
			protected Void doInBackground(String... params) {
				HttpClient httpclient = new DefaultHttpClient();
				String url = params[0];
				HttpPost httppost = new HttpPost(url);
				try {

					// buildJson runs here on the background thread and reads the preferences at
					// that moment.
					JSONObject jsonObject = buildJson();
					Log.v(this.getClass().getSimpleName() + " updateData()",
							"json params: " + jsonObject);
					String json = jsonObject.toString();
					StringEntity se = new StringEntity(json, "UTF-8");
					httppost.setEntity(se);
					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("Content-type", "application/json; charset=utf-8");
					HttpParams httpParameters = httppost.getParams();
					// The connection and socket timeouts are both 10000 ms.
					int timeoutConnection = 10000;
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeoutConnection);
					int timeoutSocket = 10000;
					HttpConnectionParams.setSoTimeout(httpParameters,
							timeoutSocket);
					HttpResponse response = httpclient.execute(httppost);
					String responseThis = EntityUtils.toString(response
							.getEntity());

					// The response is parsed only so it can be logged; errors are printed and the
					// task returns null.
					JSONObject result = new JSONObject(responseThis);
					Log.v(this.getClass().getSimpleName() + " updateData()",
							"json result: " + result);
				} catch (ClientProtocolException e) {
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
		}.execute(HttpMethodHelper.BASE_API_URL + "2");

	}

	/**
	 * Builds the profile from shared preferences, with defaults when a key is missing: provider
	 * "128", user "-1", and "empty" for the name, email and phone. The three optional ids are
	 * added only when they are non-empty and positive.
	 */
	private JSONObject buildJson() throws JSONException {

		JSONObject json = new JSONObject();
		String provID = SharedPreferencesHelper.getInstance(context).getString(
				"providerId", "128");
		String userId = SharedPreferencesHelper.getInstance(context).getString(
				"userId", "-1");

		String packegeId = SharedPreferencesHelper.getInstance(context)
				.getString("packegeId", "");
		String carrierId = SharedPreferencesHelper.getInstance(context)
				.getString("carrierId", "");
		String providerPackageId = SharedPreferencesHelper.getInstance(context)
				.getString("providerPackageId", "");
		
		json.put("CellProviderId", Integer.valueOf(provID));
		json.put("FirstName", SharedPreferencesHelper.getInstance(context)
				.getString("UserNameNew", "empty"));
		json.put("LastName", SharedPreferencesHelper.getInstance(context)
				.getString("UserLastNameNew", "empty"));
		json.put("Email", SharedPreferencesHelper.getInstance(context)
				.getString("UserEmailNew", "empty"));
		json.put("Phone", SharedPreferencesHelper.getInstance(context)
				.getString("UserPhoneNew", "empty"));
		json.put("UserID", Integer.valueOf(userId));
		
		// For example, packegeId "15" adds PlanId 15, while "" or "0" leaves PlanId out; the
		// length check keeps Integer.valueOf away from an empty string.
		if (packegeId.length() > 0 && Integer.valueOf(packegeId) >0
				) {
			
			json.put("PlanId", Integer.valueOf(packegeId));
			
		}
		
		if (carrierId.length() > 0 && Integer.valueOf(carrierId) >0) {
			
			// ProviderId and ProviderPlanId are put as strings, while PlanId above is put as an
			// integer.
			json.put("ProviderId", carrierId);
			
		}
		
		if (providerPackageId.length() > 0 && Integer.valueOf(providerPackageId) >0) {
			
			json.put("ProviderPlanId", providerPackageId);
			
		}

		return json;
	}
	
	/**
	 * Asks the server for the user's registration state. When registered, it marks the user as
	 * logged in, sets the tutorial flag and restarts MainActivity; otherwise it toasts the
	 * server's ErrorMessage.
	 */
	public void getUser(final Context context,boolean finishRegister) {
		new HttpMethodHelper.Get() {
			@Override
			protected void onPostExecute(String result) {

				boolean registrationStatus=false;
				// A null result means the request failed, so only a connection message is shown.
				if (result == null) {
					Toast.makeText(context, "Connection Problem", Toast.LENGTH_LONG).show();
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.getJSONObject("Status").getBoolean(
							"IsSucceed")) {
						
						// The value is not kept, but getString throws JSONException when
						// "CoderRegister" is missing, which sends control to the
						// connection-problem toast.
						jsonObject.getJSONObject("Data").getString(
								"CoderRegister");
						
						registrationStatus = jsonObject.getJSONObject("Data").getBoolean(
								"IsRegister");
						
						if (registrationStatus) {
							SharedPreferencesHelper
									.getInstance(context)
									.setString(
											"login",
											String.valueOf(SystemHelper.Login.isLogin));
							
							SharedPreferencesHelper
							.getInstance(context)
							.setBoolean(
									"tutorial",
									true);
							// NEW_TASK together with CLEAR_TASK ends the current task, so Back
							// cannot return to this screen.
							Intent i = new Intent(context, MainActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							context.startActivity(i);
							
						} else {
							Toast.makeText(
									context,
									jsonObject.getJSONObject("Status").getString(
											"ErrorMessage"), Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(context, jsonObject
										.getJSONObject("Status").getString(
												"ErrorMessage"),
								Toast.LENGTH_LONG).show();
					}
					Log.i("result", jsonObject.toString());

				} catch (JSONException e) {
					Toast.makeText(context, "Connection Problem", Toast.LENGTH_LONG).show();
				}

				super.onPostExecute(result);
			}
		}.execute("1" + "&UserId="
				+ SharedPreferencesHelper.getInstance(context).getString(
						"userId", ""));
	}
}
