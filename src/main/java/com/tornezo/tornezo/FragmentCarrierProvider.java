/*
 * Shows a selectable list of cell carriers, filled from a locally stored JSON file, with a header
 * row above the entries. Choosing a real carrier stores its id in shared preferences and opens
 * FragmentCarrierPlan with its dial code and name. Choosing the entry with id "-1" either fetches
 * the user record, when the plan screen reports a login flow, or returns to settings with the back
 * stack cleared. The first view creation shows a yes/no dialog; "No" selects that "-1" entry in
 * code and posts the stored profile. The items list is shared by parsing, click handling and the
 * adapter, whose positions are shifted by one for the header.
 */
package com.tornezo.tornezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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

public class FragmentCarrierProvider extends Fragment implements
        AdapterView.OnItemClickListener {
	/**
	 * Set in onCreateView and later used by the dialog builder, buildJson and the adapter's
	 * preference lookups, so those only work after the view has been created.
	 */
	private Context context;

	ListView lvProviders;
	ProgressBar progressBar;
	/**
	 * Holds the parsed carriers followed by the appended "-1" entry; the adapter keeps this same
	 * list reference, so parseProvider's clear and refill change what the list view shows.
	 */
	List<Provider> items = new ArrayList<Provider>();
	JSONObject jsonObject;
	private Resources res;

	/**
	 * Kept per fragment instance and cleared by showDialog, so a view recreated for the same
	 * fragment (for example after returning from the back stack) does not show the dialog again.
	 */
	private boolean showDialog = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_carrier,
				container, false);

		context = getActivity();
		res = context.getApplicationContext().getResources();

		lvProviders = (ListView) rootView.findViewById(R.id.lvProviders);
		lvProviders.setOnItemClickListener(this);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

		getActivity().getActionBar().setTitle(
				getResources().getString(R.string.stats_provider_cell));

		jsonObject = FileHelper.getFile(getActivity(), "provider"); // Get the file from memory
		try {
			// These keys are added at the top level beside "Data"; parseProvider reads only
			// Data.list and appends its own "-1" entry.
			jsonObject.put("Id", "-1");
			jsonObject.put("DialCode", "-1");
			jsonObject.put("ProviderName", "ללא");
			jsonObject.put("Id", "None");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		parseProvider(jsonObject);

		if (showDialog) {
			showDialog();
		}

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Builds a fresh adapter over the shared items list on each call and hides the progress bar
	 * once rows are available.
	 */
	private void initListView() {
		ProviderAdapter adapter = new ProviderAdapter(getActivity(), items);
		lvProviders.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Request the provider list from the server *
	 */
	private void getProviders() {
		// The reply is parsed on the UI thread in onPostExecute; a successful status goes through
		// the same parseProvider path as the stored file, otherwise the server's ErrorMessage is
		// shown as a toast.
		new HttpMethodHelper.Get() {
			@Override
			protected void onPostExecute(String result) {
				try {
					JSONObject response = new JSONObject(result);

					if (response.getJSONObject("Status").getBoolean("IsSucceed")) {
						parseProvider(response);
					} else {
						Toast.makeText(
								getActivity(),
								response.getJSONObject("Status").getString(
										"ErrorMessage"), Toast.LENGTH_LONG)
								.show();
					}
					Log.i("result", response.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}.execute("7");
	}

	/**
	 * Entries are added in Data.list order via SystemHelper.parseProvider; on a JSONException the
	 * entries added so far remain and the "-1" entry is still appended, so the list always ends
	 * with it and is never empty. Example: a list of 2 carriers gives 3 items.
	 */
	private void parseProvider(JSONObject json) {
		items.clear();

		try {
			for (int i = 0; i < json.getJSONObject("Data")
					.getJSONArray("list").length(); i++) {
				items.add(SystemHelper.parseProvider(json.getJSONObject("Data")
						.getJSONArray("list").getJSONObject(i)));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Add the none carrier
		Provider p = new Provider();
		p.setId("-1");
		p.setDialCode("-1");
		p.setProviderName("ללא");
		p.setProviderNameEn("None");
		items.add(p);

		initListView();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
		// Skip the header row
		if (i != 0) {
			SharedPreferencesHelper.getInstance(getActivity()).setString(
					"carrierId", String.valueOf(items.get(i - 1).getId()));

			final FragmentCarrierPlan fragmentCarrierPlan = new FragmentCarrierPlan();
			Provider provider = items.get(i - 1);

			final String carrier;
			// The language preference defaults to "en"; any other stored value selects the
			// ProviderName field instead of ProviderNameEn.
			if (SharedPreferencesHelper.getInstance(getActivity()).getString("language", "en").equals("en")) {
				carrier = provider.getProviderNameEn();
			} else {
				carrier = provider.getProviderName();
			}

			if (!provider.getId().equals("-1")) {
				// The plan screen receives its dial code and carrier name through these static
				// setters, so they must be set before the fragment switch below.
				FragmentCarrierPlan.setCallingCode(provider.getDialCode());
				FragmentCarrierPlan.setCarrier(carrier);

				// Move to the next screen (Plan)
				switchFragment(fragmentCarrierPlan, true);

			} else {
				// Check if from login page or from settings page (from SYS menu)
				boolean fromLogin = FragmentCarrierPlan.getFromLogin();
				if (fromLogin) {
					getUser(getActivity(), true);
				} else {
					// Go back
					FragmentSettings fragmentSettings = new FragmentSettings();
					switchFragment(fragmentSettings, false);
				}
			}
		}
	}

	/**
	 * Switch between fragments
	 */
	public void switchFragment(Fragment targetFragment, boolean backstack) {
		// With backstack true the transaction is recorded under the target's simple class name so
		// Back returns here; otherwise every existing entry is popped first, which makes the
		// target the new root.
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		if (backstack) {
			transaction
					.addToBackStack(targetFragment.getClass().getSimpleName());
		} else {
			// popBackStack is asynchronous, so the entry count stays the same during this loop and
			// one pop is queued per existing entry.
			for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
				fm.popBackStack();
			}
		}

		transaction.replace(R.id.tab_frag, targetFragment, targetFragment
				.getClass().getSimpleName());

		transaction.commit();

	}

	private void showDialog() {
		// Cleared before the dialog is built so later onCreateView calls skip it.
		showDialog = false;

		String title = res.getString(R.string.Mode1TitlePopUp);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
				.setTitle(title);

		alertDialog.setPositiveButton(res.getString(R.string.Yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		alertDialog.setNegativeButton(res.getString(R.string.No),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AdapterView.OnItemClickListener itemClicker = lvProviders
								.getOnItemClickListener();
						// Simulates a tap on the last row: with 3 parsed carriers items.size() is
						// 4, onItemClick reads items.get(3), which is always the appended "-1"
						// entry, so the "none" branch runs.
						itemClicker.onItemClick(null, null, items.size(), 0);
						updateData();
					}
				});

		AlertDialog alert = alertDialog.create();
		// The background is fully transparent, so only the dialog content is drawn.
		alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alert.show();

	}

	/**
	 * Posts the JSON from buildJson to BASE_API_URL + "2" on a background thread; the reply is
	 * only parsed and logged, and network or JSON errors are printed without reaching the UI.
	 */
	public void updateData() {
		new AsyncTask<String, Void, Void>() {

			@Override
			protected Void doInBackground(String... urls) {
				HttpClient httpclient = new DefaultHttpClient();

				String url = urls[0];
				HttpPost httppost = new HttpPost(url);

				try {

					// Built inside doInBackground, so the preference reads in buildJson happen off
					// the UI thread.
					JSONObject jsonObject = buildJson();

					Log.v(getClass().getSimpleName() + " updateData()",
							"json params: " + jsonObject);
					String json = jsonObject.toString();
					StringEntity se = new StringEntity(json, "UTF-8");
					httppost.setEntity(se);

					httppost.setHeader("Accept", "application/json");

					httppost.setHeader("Content-type", "application/json; charset=utf-8");

					HttpParams httpParameters = httppost.getParams();
					// Both the connection and the read timeout are 10 seconds, set on the
					// request's own parameters.
					int timeoutConnection = 10000;
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeoutConnection);
					int timeoutSocket = 10000;
					HttpConnectionParams.setSoTimeout(httpParameters,
							timeoutSocket);

					HttpResponse response = httpclient.execute(httppost);

					String responseThis = EntityUtils.toString(response
							.getEntity());
					JSONObject result = new JSONObject(responseThis);

					Log.v(getClass().getSimpleName() + " updateData()",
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
	 * Reads the stored profile and ids from preferences. The stored ids must be numeric strings,
	 * since Integer.valueOf throws NumberFormatException on anything else. The optional plan and
	 * provider ids are added only when present and positive: a carrierId of "-1" has length 2 but
	 * is not above 0, so ProviderId is left out. PlanId is written as an integer, ProviderId and
	 * ProviderPlanId as strings.
	 */
	private JSONObject buildJson() throws JSONException {

		JSONObject object = new JSONObject();
		JSONObject jsonObject = new JSONObject();

		String provID = SharedPreferencesHelper.getInstance(context)
				.getString("providerId", "128");
		String userId = SharedPreferencesHelper.getInstance(context)
				.getString("userId", "-1");

		String packegeId = SharedPreferencesHelper.getInstance(context)
				.getString("packegeId", "");

		String carrierId = SharedPreferencesHelper.getInstance(context)
				.getString("carrierId", "");

		String providerPackageId = SharedPreferencesHelper.getInstance(context)
				.getString("providerPackageId", "");

		object.put("CellProviderId", Integer.valueOf(provID));

		object.put("FirstName", (SharedPreferencesHelper.getInstance(context)
				.getString("UserNameNew", "empty")));

		object.put("LastName", (SharedPreferencesHelper.getInstance(context)
				.getString("UserLastNameNew", "empty")));

		object.put("Email", (SharedPreferencesHelper.getInstance(context)
				.getString("UserEmailNew", "empty")));

		object.put("Phone", (SharedPreferencesHelper.getInstance(context)
				.getString("UserPhoneNew", "empty")));

		object.put("UserID", Integer.valueOf(userId));

		// The length check runs first and short-circuits, so Integer.valueOf never sees an empty
		// string.
		if (packegeId.length() > 0 && Integer.valueOf(packegeId) > 0) {
			object.put("PlanId", Integer.valueOf(packegeId));
		}

		if (carrierId.length() > 0 && Integer.valueOf(carrierId) > 0) {
			object.put("ProviderId", carrierId);
		}

		if (providerPackageId.length() > 0
				&& Integer.valueOf(providerPackageId) > 0) {
			object.put("ProviderPlanId", providerPackageId);
		}

		return object;
	}

	/**
	 * Requests the user by the stored userId. A null result or unparsable JSON shows "Connection
	 * Problem". A successful status with IsRegister true stores the login and tutorial flags and
	 * restarts MainActivity; any other outcome shows the server's ErrorMessage.
	 */
	public void getUser(final Context context, final boolean finishRegister) {
		new HttpMethodHelper.Get() {

			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					Toast.makeText(context, "Connection Problem", Toast.LENGTH_LONG).show();
					return;
				}
				try {
					JSONObject response = new JSONObject(result);

					// When IsSucceed is true, you can parse the result in the body properly
					if (response.getJSONObject("Status").getBoolean("IsSucceed")) {
						// The value is discarded, but getString throws JSONException when
						// CoderRegister is missing, which sends control to the catch and its
						// "Connection Problem" toast.
						response.getJSONObject("Data").getString("CoderRegister");

						boolean isRegister = response.getJSONObject("Data").getBoolean("IsRegister");

						if (isRegister) {
							SharedPreferencesHelper.getInstance(context).setString("login", String.valueOf(SystemHelper.Login.isLogin));
							SharedPreferencesHelper.getInstance(context).setBoolean("tutorial", true);
							Intent intent = new Intent(context, MainActivity.class);
							// CLEAR_TASK together with NEW_TASK discards the current task's
							// activities, so Back cannot return to this screen.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
									| Intent.FLAG_ACTIVITY_NEW_TASK);

							context.startActivity(intent);
						} else {
							Toast.makeText(
									context,
									response.getJSONObject("Status").getString("ErrorMessage"),
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								context,
								response.getJSONObject("Status").getString("ErrorMessage"),
								Toast.LENGTH_LONG).show();
					}
					Log.i("result", response.toString());
				} catch (JSONException e) {
					Toast.makeText(context, "Connection Problem", Toast.LENGTH_LONG).show();
				}
				super.onPostExecute(result);
			}
		}.execute("1&UserId="
				+ SharedPreferencesHelper.getInstance(context).getString(
				"userId", ""));
	}

	/**
	 * Both list fields point to the same list passed in, and the view adds one header row in front
	 * of the provider rows.
	 */
	class ProviderAdapter extends BaseAdapter {

		List<Provider> originalItems, filteredItems;
		LayoutInflater inflater;
		Context mContext;

		public ProviderAdapter(Activity context, List<Provider> items) {
			super();

			this.originalItems = items;
			this.filteredItems = items;
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mContext = context;
		}

		@Override
		public int getCount() {
			// The header is added hence the extra count.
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
		public View getView(int position, View convertedView, ViewGroup parent) {
			View view;
			// Position 0 uses the header layout; every other position uses the provider row
			// layout.
			if (position == 0) {
				view = inflater.inflate(R.layout.list_cell_select_carrier_header, null);
			} else {
				view = inflater.inflate(R.layout.item_provider, null);
			}

			// Adding the proper text to the header in the list
			if (position == 0) {
				TextView tvTitle = (TextView) view.findViewById(R.id.tvHeaderTitle);
				tvTitle.setText(res.getString(R.string.Mode2Header));

				// This line makes sure the header is not clickable
				view.setOnClickListener(null);
			} else {
				// Same offset as onItemClick: row position p shows filteredItems.get(p - 1).
				final Provider currentProviderCell = filteredItems.get(position - 1);

				final TextView tv_line = (TextView) view.findViewById(R.id.tv_provider);
				ImageView imgProvider = (ImageView) view.findViewById(R.id.img_provider);
				CheckedTextView ctv_line = (CheckedTextView) view.findViewById(R.id.ctv_providers);

				// ProviderName is the default text, replaced by ProviderNameEn when the language
				// preference is "en".
				tv_line.setText(currentProviderCell.getProviderName());

				if (SharedPreferencesHelper.getInstance(mContext).getString("language", "en").equals("en")) {
					tv_line.setText(currentProviderCell.getProviderNameEn());
				}

				// Set the image
				int resId = mContext.getResources().getIdentifier("p" + currentProviderCell.getId(), "drawable", mContext.getPackageName());
				imgProvider.setImageResource(resId);

				ctv_line.setChecked(false);
				// Ids are compared as strings with the carrierId saved in onItemClick, so the last
				// chosen carrier is shown checked.
				if (SharedPreferencesHelper.getInstance(getActivity()).getString("carrierId", "")
						.equals(currentProviderCell.getId())) {
					ctv_line.setChecked(true);
				}
			}

			return view;
		}
	}
}
