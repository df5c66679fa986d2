/*
 * Shows the saved call history in a list, lets the user narrow it by provider, destination country
 * and date range, and redials a tapped number either through a rate comparison screen or straight
 * through the dialer. onCreateView wires the buttons, shows a spinner and calls getLastCall, whose
 * background thread reads the database, fills the static callList and posts list refreshes to the
 * main thread. Each refresh builds a CallsAdapter that also sets the static allCalls, which
 * getCountries, getProviders and filterListView all read, so the pickers and filters need at least
 * one refresh to have run first. A tapped international number goes through prepareToDial, which
 * normalizes it, queries rates, packs them as JSON and starts FragmentCompare for a result; any
 * other number gets a confirm dialog that starts a call intent.
 */
package com.tornezo.tornezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLastCall extends Fragment implements View.OnClickListener {

	public static boolean cameFromLastCall = false;
	/**
	 * Lower and upper day bounds set by the date pickers; null means no bound, and filterListView
	 * checks these values rather than the isFilter flags.
	 */
	private Date dateFrom;
	private Date dateTo;
	ListView lvCalls;
	CallsAdapter adapter;
	String filterProvider;
	/**
	 * Points at whatever list the latest CallsAdapter was built over; it is the base of every
	 * filter run and of both picker lists.
	 */
	private static List<Call> allCalls;
	String filterCountry;
	/**
	 * Receives every loaded row, deleted ones included, and is not cleared between loads.
	 */
	List<Call> filterCallList = new ArrayList<Call>();
	boolean isFilterCountry = false;
	boolean isFilterProvider = false;
	boolean isFilterFromDate = false;
	boolean isFilterToDate = false;
	/**
	 * Static, so it is shared by every instance; holds only rows whose IsDeleted is not 1 and is
	 * cleared at the start of each load.
	 */
	static List<Call> callList = new ArrayList<Call>();
	Calendar fromDateCalendar, toDateCalendar;
	boolean isMainThread = true;
	Call call = new Call();
	/**
	 * Filled in step by parseListsResult, one entry in each list per rate row, and sent as JSON to
	 * FragmentCompare.
	 */
	List<Rate> rateList = new ArrayList<Rate>();
	List<Country> countryList = new ArrayList<Country>();
	List<Plan> planList = new ArrayList<Plan>();
	/**
	 * Set by parseListsResult and getCountryDetails for the first rate row and passed to
	 * FragmentCompare as extras.
	 */
	int resId, isMobile;
	String nameToCompare, nameToCompareEn;
	/**
	 * Static; shown in viewDidLoad and dismissed by the first list refresh or on a tap of a
	 * non-international number.
	 */
	static ProgressDialog spinnerDialog;
	static Context cont;
	static Context context;
	boolean isInternationalNumber;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_last_call_new, container, false);
		// Stored statically so the loader thread and initListView can use the activity after
		// onCreateView returns.
		context = getActivity();
		viewDidLoad(rootView);

		// Needed for onCreateOptionsMenu to be called and the clear action to appear.
		setHasOptionsMenu(true);
		return rootView;
	}

	private void viewDidLoad(View rootView) {

		// All four buttons route to onClick, which picks the action by view id.
		rootView.findViewById(R.id.btn_last_provider).setOnClickListener(this);
		rootView.findViewById(R.id.btn_last_country).setOnClickListener(this);
		rootView.findViewById(R.id.btn_last_fromDate).setOnClickListener(this);
		rootView.findViewById(R.id.btn_last_toDate).setOnClickListener(this);

		// Holds the current time; both date pickers open on its date.
		fromDateCalendar = Calendar.getInstance();
		lvCalls = (ListView) rootView.findViewById(R.id.lvCalls);
		lvCalls.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Reads from the adapter's current list, so with a filter active the position maps
				// into the filtered rows.
				String number = ((Call) adapter.getItem(position)).getPhoneNumber();

				isInternationalNumber = SystemHelper.isInternationalNumber(getActivity(), number);
				if (isInternationalNumber) {
					// The same text is passed twice: the buffer is normalized for the rate query,
					// while the plain string is used for the number extra and the dial dialog.
					prepareToDial(new StringBuffer(number), number);

				} else {
					if (spinnerDialog != null) {
						spinnerDialog.dismiss();
					}
					showDialog(getString(R.string.MessageNotInternationalNumber), "", getActivity(), number);
				}
			}
		});

		// The spinner stays up until a post from the loader thread dismisses it.
		spinnerDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.spinnerTitle),
				getResources().getString(R.string.spinnerText));

		getLastCall();
	}

	/**
	 * Shows a bare dialog with the end-call layout on the static context; no buttons are wired
	 * here.
	 */
	public void onEndOfCall() {

		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog_end_call);
		dialog.show();

	}

	// loads the saved calls from the database on a background thread

	public void getLastCall() {

		new Thread(new Runnable() {
			public void run() {

				// A new helper per load; it is closed once the cursor has been read.
				AssetDatabaseOpenHelper db = new AssetDatabaseOpenHelper(context);

				// Clearing first keeps a reload from duplicating rows in the static list.
				callList.clear();

				Cursor c1 = db.getLastCall();

				// moveToLast and then moveToPrevious walk the cursor backward, so the list
				// receives rows in reverse of the query's order.
				if (c1.moveToLast()) {

					int k = 0;
					do {
						Call call = new Call();

						String[] s1 = {"CallDate", "PhoneNumber", "ContactRecordId", "OriginatingCountryId",
								"ProviderId", "CallLengthDestinationCountryId", "IsMobile",
								"IsDeleted", "IsUpdatedServer", "CallServerId", "Connected", "CallRate", "TotalCost"};

						// Columns 0 to 8 and 12 to 14 are read; Integer.valueOf on columns 5 and 6
						// throws on null or non-numeric text, which would end this thread.
						call.setCallDate(c1.getString(0));
						call.setPhoneNumber(c1.getString(1));
						call.setContactRecordId(c1.getString(2));
						call.setOriginatingCountryId(c1.getString(3));
						call.setProviderId(c1.getString(4));
						call.setCallLength(Integer.valueOf(c1.getString(5)));
						call.setDestinationCountryId(Integer.valueOf(c1.getString(6)));
						call.setIsMobile(c1.getInt(7));
						call.setIsDeleted(c1.getInt(8));
						call.setCallRate(c1.getDouble(12));
						call.setTotalCost(c1.getDouble(13));
						call.setCallId(c1.getInt(14));

						// The country name is looked up once per row here, so the filters and the
						// country picker compare stored names.
						call.setDestinationCountryName(SystemHelper.getCountryName(
								String.valueOf(call.getDestinationCountryId()), getActivity()));

						filterCallList.add(call);
						// A row with IsDeleted 1 goes only to filterCallList, never to the
						// displayed list.
						if (call.getIsDeleted() != 1) {
							callList.add(call);
						}
						k++;

						// refresh the list on the UI thread every 80 rows
						if (k % 80 == 0) {
							// The first of these posts also dismisses the spinner, so the spinner
							// closes after the first 80 rows rather than at the end of the load.
							// They show a copy of the rows so far, as this thread goes on adding to
							// callList.
							final List<Call> rowsSoFar = new ArrayList<Call>(callList);
							Handler mainHandler = new Handler(Looper.getMainLooper()) {
								@Override
								public void handleMessage(Message inputMessage) {
									initListView(rowsSoFar);
									if (spinnerDialog != null) {
										spinnerDialog.dismiss();
									}
								}
							};
							mainHandler.sendEmptyMessage(0);
						}

					} while (c1.moveToPrevious());
				}
				c1.close();
				db.close();

				// This post runs even when the cursor has no rows, so the spinner is dismissed and
				// an empty list is shown.
				Handler mainHandler = new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message inputMessage) {
						initListView(callList);
						if (spinnerDialog != null) {
							spinnerDialog.dismiss();
						}
					}
				};
				mainHandler.sendEmptyMessage(0);
			}

		}).start();
	}

	/**
	 * The parameter shadows the static callList, so the adapter wraps whichever list the caller
	 * passed.
	 */
	private void initListView(List<Call> callList) {

		if (callList != null) {

			if (isMainThread) {
				// Each refresh builds a new adapter over the list it is given: the static callList,
				// or a copy of its rows while the load goes on. The adapter constructor also points
				// allCalls at that list, which the pickers and filters read.
				adapter = new CallsAdapter((Activity) context, callList);
				lvCalls.setAdapter(adapter);
				lvCalls.setFastScrollEnabled(true);
				isMainThread = true;
			}
			// Tells the list view to redraw from the adapter's data.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.btn_last_fromDate:
			showDatePicker(fromDateCalendar, fromDate);
			break;

		case R.id.btn_last_toDate:
			// The to-date picker also opens on fromDateCalendar's date; only the callback differs.
			showDatePicker(fromDateCalendar, toDate);
			break;

		case R.id.btn_last_country:
			// Index 0 of each picker array is the picker_all entry, and the boolean tells the OK
			// handler which filter to set.
			showPicker(getCountries(), false);
			break;

		case R.id.btn_last_provider:
			showPicker(getProviders(), true);
			break;

		default:
			break;
		}

	}

	/**
	 * monthOfYear is zero-based, so monthOfYear 2 with dayOfMonth 5 gives "-03-05" after the year;
	 * the padding matches the yyyy-MM-dd pattern.
	 */
	DatePickerDialog.OnDateSetListener fromDate = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			isFilterFromDate = true;
			String date = year + "-"
					+ (monthOfYear + 1 >= 10 ? monthOfYear + 1 : "0" + (monthOfYear + 1)) + "-"
					+ (dayOfMonth >= 10 ? dayOfMonth : "0" + dayOfMonth);
			SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd");

			try {
				// If parsing fails, dateFrom keeps its previous value, yet the filter still runs.
				dateFrom = sdfIn.parse(date);
			} catch (ParseException e) {
				Log.e("parse date ", e.toString());
			}
			filterListView();
		}
	};

	/**
	 * Same date format as fromDate; filterListView drops only calls after this day, so calls on
	 * the day itself stay.
	 */
	DatePickerDialog.OnDateSetListener toDate = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			isFilterToDate = true;
			String date = year + "-"
					+ (monthOfYear + 1 >= 10 ? monthOfYear + 1 : "0" + (monthOfYear + 1)) + "-"
					+ (dayOfMonth >= 10 ? dayOfMonth : "0" + dayOfMonth);
			SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd");

			try {
				dateTo = sdfIn.parse(date);
			} catch (ParseException e) {
				Log.e("parse date ", e.toString());
			}
			filterListView();
		}
	};

	/**
	 * The duplicate check looks each name up again through SystemHelper, while the added text is
	 * the name stored at load time; rows with a null stored name add nothing.
	 */
	public String[] getCountries() {

		ArrayList<String> stringArrayList = new ArrayList<String>();
		stringArrayList.add(getResources().getString(R.string.picker_all));

		// This reads allCalls, so it needs the adapter to have been created at least once.
		for (int i = 0; i < allCalls.size(); i++) {

			if (!stringArrayList.contains(SystemHelper.getCountryName(
					String.valueOf(allCalls.get(i).getDestinationCountryId()), getActivity()))) {
				if (allCalls.get(i).getDestinationCountryName() != null) {
					stringArrayList.add(allCalls.get(i).getDestinationCountryName());
				}
			}

		}
		String[] countryArr = stringArrayList.toArray(new String[stringArrayList.size()]);
		return countryArr;

	}

	/**
	 * Each provider id is shown with a leading "0", so id "13" appears as "013"; showPicker strips
	 * that "0" again.
	 */
	public String[] getProviders() {

		ArrayList<String> stringArrayList = new ArrayList<String>();
		stringArrayList.add(getResources().getString(R.string.picker_all));

		for (int i = 0; i < allCalls.size(); i++) {

			if (!stringArrayList.contains("0" + allCalls.get(i).getProviderId())) {
				stringArrayList.add("0" + allCalls.get(i).getProviderId());
			}

		}

		String[] providersArr = stringArrayList.toArray(new String[stringArrayList.size()]);
		return providersArr;
	}

	/**
	 * Replaces whatever is in tab_frag and adds the change to the back stack under the fragment's
	 * class name, so back returns to this list.
	 */
	public void switchFragment(Fragment fragment) {

		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		transaction.addToBackStack(fragment.getClass().getName());
		transaction.replace(R.id.tab_frag, fragment);
		transaction.commit();

	}

	/**
	 * Passes the calendar's year, zero-based month and day as arguments; the picker fragment calls
	 * the given callback with the chosen date.
	 */
	private void showDatePicker(Calendar date, DatePickerDialog.OnDateSetListener callBack) {

		DatePickerFragment dateFragment = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putInt("year", date.get(Calendar.YEAR));
		args.putInt("month", date.get(Calendar.MONTH));
		args.putInt("day", date.get(Calendar.DAY_OF_MONTH));
		dateFragment.setArguments(args);
		dateFragment.setCallBack(callBack);
		dateFragment.show(getFragmentManager(), "Date Picker");
	}

	/**
	 * The picker indexes arr from 0 to arr.length - 1; both callers put the picker_all entry
	 * first, so arr never has fewer than one entry.
	 */
	private void showPicker(final String[] arr, final boolean fromProvider) {

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View npView = inflater.inflate(R.layout.custom_picker, null);
		final NumberPicker picker = (NumberPicker) npView.findViewById(R.id.countryPicker);
		picker.setMinValue(0);
		picker.setMaxValue(arr.length - 1);
		picker.setDisplayedValues(arr);

		new AlertDialog.Builder(getActivity())
				.setTitle("")
				.setView(npView)
				.setPositiveButton(getResources().getString(R.string.btn_ok_picker),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								if (fromProvider) {

									isFilterProvider = true;
									// With "013" picked at an index above 0, the copy from offset
									// 1 leaves "13", which matches the stored provider id.
									filterProvider = arr[picker.getValue()];
									// drop the leading "0" shown in the picker; the "all" entry has none
									if (picker.getValue() > 0)
										filterProvider = String.copyValueOf(filterProvider.toCharArray(),
											1, filterProvider.length() - 1);
									Log.i(filterProvider, "filterProvider");
									filterListView();

								} else {
									isFilterCountry = true;
									// The picked name is compared as is with each call's stored
									// destination country name.
									filterCountry = arr[picker.getValue()];
									Log.i(filterCountry, "filterCountry");
									filterListView();
								}
								dialog.dismiss();
							}
						})
				.setNegativeButton(getResources().getString(R.string.btn_cancel_picker),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();

					}
				}).create().show();
	}

	public void filterListView() {

		// Every filter run starts again from the full allCalls, so all active filters are
		// applied together and a newly picked value replaces the old one. Only the adapter's
		// displayed list is swapped. The shared call list itself is never shortened here.
		List<Call> filteredList = new ArrayList<Call>();
		filteredList.addAll(allCalls);

		// A null provider or one equal to this literal leaves the list unfiltered by provider.
		if (filterProvider != null && !filterProvider.equals("-כולם-")) {
			for (int i = 0; i < filteredList.size(); i++) {
				if (!filteredList.get(i).getProviderId().equals(filterProvider)) {
					// remove(i--) steps the index back so the element shifted into slot i is
					// checked next.
					filteredList.remove(i--);
				}
			}
		}

		// Same rule for the country: null or this literal means no country filter.
		if (filterCountry != null && !filterCountry.equals("-כולם-")) {

			for (int i = 0; i < filteredList.size(); i++) {
				if (!filterCountry.equals(filteredList.get(i).getDestinationCountryName())) {
					filteredList.remove(i--);
				}

			}
		}

		if (dateFrom != null) {

			for (int i = 0; i < filteredList.size(); i++) {
				SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd");

				try {
					// Only the first ten characters of the call date, the yyyy-MM-dd part, are
					// compared, so a call on the from day itself is kept; only ParseException is
					// caught, leaving that row in place.
					String dateStr = String.copyValueOf(filteredList.get(i).getCallDate().toCharArray(), 0, 10);
					Date itemDate = sdfIn.parse(dateStr);
					if (itemDate.before(dateFrom)) {
						filteredList.remove(i--);
					}
				} catch (ParseException e) {
					Log.e("parse Date", e.toString());
				}

			}
		}

		if (dateTo != null) {

			for (int i = 0; i < filteredList.size(); i++) {
				SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd");

				try {
					String dateStr = String.copyValueOf(filteredList.get(i).getCallDate().toCharArray(), 0, 10);
					Date itemDate = sdfIn.parse(dateStr);
					// after() drops only days later than dateTo, so both bounds are inclusive.
					if (itemDate.after(dateTo)) {
						filteredList.remove(i--);
					}
				} catch (ParseException e) {
					Log.e("parse Date", e.toString());
				}

			}
		}

		// Only the adapter's filteredItems changes; allCalls and the adapter's originalItems keep
		// the full list.
		adapter.setData(filteredList);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_last_call, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret;
		// Marks every shown call with setCallDeleted by its call id before emptying the in-memory
		// list.
		if (item.getItemId() == R.id.action_clear) {

			AssetDatabaseOpenHelper db = new AssetDatabaseOpenHelper(getActivity());

			for (int i = 0; i < callList.size(); i++) {
				db.setCallDeleted(callList.get(i).getCallId());

			}
			// The adapter may show a filtered copy, so it is pointed back at the emptied list.
			callList.clear();
			adapter.setData(callList);
			adapter.notifyDataSetChanged();
			ret = true;
		}

		else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	/**
	 * originalItems keeps the list given at construction; filteredItems is what the list view
	 * shows and is replaced by setData.
	 */
	class CallsAdapter extends BaseAdapter {

		Context mContext;

		LayoutInflater inflater;

		HashMap<String, Integer> alphaIndexer;
		String[] sections;

		List<Call> originalItems;
		List<Call> filteredItems;

		public CallsAdapter(Activity context, List<Call> items) {
			mContext = context;
			originalItems = items;
			filteredItems = items;
			// A plain reference assignment, so allCalls and the adapter share one list object with
			// the caller.
			allCalls = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return filteredItems.size();
		}

		@Override
		public Object getItem(int position) {
			return filteredItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the row position, so it changes whenever the filter changes.
			return position;
		}

		public void setData(
				List<Call> list) {
			filteredItems = list;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row view is reused, and every field is set again below, so no text from
			// an earlier row remains.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_calls, null);
			}

			final Call currentCall = filteredItems.get(position);
			TextView tv_recent_name = (TextView) convertView.findViewById(R.id.tv_recent_name);
			TextView tv_recent_provider = (TextView) convertView.findViewById(R.id.tv_recent_provider);
			TextView tv_recent_amount = (TextView) convertView.findViewById(R.id.tv_recent_amount);
			TextView tv_recent_country = (TextView) convertView.findViewById(R.id.tv_recent_country);
			TextView tv_recent_callTime = (TextView) convertView.findViewById(R.id.tv_recent_callTime);
			TextView tv_recent_talkTime = (TextView) convertView.findViewById(R.id.tv_recent_talkTime);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.imgNext);

			SystemHelper.parseStringToDate(currentCall.getCallDate());
			// A first contact lookup uses the stored number as is.
			Contact c = SystemHelper.getContactByPhone(getActivity(), currentCall.getPhoneNumber());

			if (currentCall.getPhoneNumber() != null) {

				if (c != null) {
					tv_recent_name.setText(c.getName());
				} else {
					tv_recent_name.setText(currentCall.getPhoneNumber());
					// retry the lookup with the 3-digit prefix (all of a shorter number) replaced by "00"
					String numberWithoutPrefix = currentCall.getPhoneNumber().substring(
							Math.min(3, currentCall.getPhoneNumber().length()));
					numberWithoutPrefix = "00" + numberWithoutPrefix;
					c = SystemHelper.getContactByPhone(getActivity(), numberWithoutPrefix);
					if (c != null) {
						tv_recent_name.setText(c.getName());
					}
				}
			}

			// Uses the same "0" prefix as getProviders, so the shown provider matches the picker
			// entry.
			tv_recent_provider.setText("0" + currentCall.getProviderId());
			double d = currentCall.getCallLength() / 60D;
			// Two decimals in the default locale, so a total cost of 3.5 shows as "3.50".
			tv_recent_amount.setText(String.format("%.2f", currentCall.getTotalCost()));

			tv_recent_country.setText(currentCall.getDestinationCountryName());
			tv_recent_callTime.setText(SystemHelper.daysFromDate(currentCall.getCallDate(),getActivity()));
			tv_recent_talkTime.setText(SystemHelper.formatHoursAndMinutes(currentCall.getCallLength()));

			// currentCall is captured per row, so the arrow opens the details of the call shown in
			// that row.
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					FragmentCallDetails fragmentCallDetails = new FragmentCallDetails();
					// setCall is static, so the call is handed over before the fragment is shown.
					FragmentCallDetails.setCall(currentCall);
					switchFragment(fragmentCallDetails);
					MainActivity.isOnLastCall = true;
				}
			});

			return convertView;
		}
	}

	private void prepareToDial(StringBuffer number, String fullNumber) {

		StringBuffer strWhere = new StringBuffer();

		// Strips a leading "+" or "00", or a provider calling code, before building the rate
		// query.
		String dialNumber = numberWithoutInternationalPrefix(number);

		String providerPlan = SharedPreferencesHelper.getInstance(getActivity()).getString(
				"providerId", "0");
		String packageId = SharedPreferencesHelper.getInstance(getActivity()).getString(
				"packegeId", "0");
		String carrier = SharedPreferencesHelper.getInstance(getActivity()).getString(
				"carrierId", "0");

		// Every preference read here defaults to "0", which skips the plan alias lookups below.
		String providerPackageId = SharedPreferencesHelper.getInstance(getActivity())
				.getString("providerPackageId", "0");

		// The package id is replaced by the plan alias when one above 0 is found;
		// providerPackageId is looked up only when this first lookup found a plan.
		Plan plan = getLowestRateProviderForNumber(packageId);
		if (plan != null) {

			if (plan.getPlanAliasId() > 0) {
				packageId = String.valueOf(plan.getPlanAliasId());
			}

			// Integer.valueOf throws NumberFormatException if the stored value is not numeric.
			if (Integer.valueOf(providerPackageId) > 0) {

				plan = getLowestRateProviderForNumber(providerPackageId);

				if (plan != null && plan.getPlanAliasId() > 0) {
					providerPackageId = String.valueOf(plan.getPlanAliasId());
				}
			}
		}

		strWhere =
				SystemHelper.buildQueryDialing(dialNumber, providerPackageId, packageId);

		AssetDatabaseOpenHelper db = new AssetDatabaseOpenHelper(getActivity());

		Cursor c1 = db.getNumberRates(strWhere.toString());

		// With no rate rows, nothing is started and no dialog is shown.
		if (c1.getCount() > 0) {

			parseListsResult(c1);

			Intent i = new Intent(getActivity(), FragmentCompare.class);

			JSONArray rate = convertRateListToJson(rateList);
			JSONArray country = convertCountryListToJson(countryList);
			JSONArray plans = convertPlanListToJson(planList);

			i.putExtra("rate", rate.toString());
			i.putExtra("country", country.toString());
			i.putExtra("plan", plans.toString());
			i.putExtra("name", nameToCompare);
			// Drops the first three characters of the number as tapped; for "0145551234" that
			// sends "5551234".
			i.putExtra("number", fullNumber.substring(3));
			i.putExtra("withResult", 1);
			// The language preference defaults to "iw"; only "en" swaps in the English name.
			if (SharedPreferencesHelper.getInstance(getActivity()).getString("language", "iw")
					.equals("en")) {
				i.putExtra("name", nameToCompareEn);
			}

			i.putExtra("imageRes", resId);
			i.putExtra("isMobile", isMobile);
			// In the shown flow this method runs only after isInternationalNumber was set true, so
			// the compare screen starts; request code 2 marks its result in the activity's
			// onActivityResult.
			if (isInternationalNumber) {
				SharedPreferencesHelper.getInstance(context).setBoolean("cameFromLastCall", true);
				getActivity().startActivityForResult(i, 2);
			} else {
				showDialog(getString(R.string.MessageNotInternationalNumber), "", getActivity(),
						fullNumber);
			}
		}

		// The cursor and the database are closed whether or not any rate rows were found.
		c1.close();
		db.close();
	}

	/**
	 * Returns a Plan built from the first row only, closing the cursor and database before
	 * returning; an id of 0 or less returns null without a query.
	 */
	private Plan getLowestRateProviderForNumber(String providerPlan) {

		AssetDatabaseOpenHelper db = new AssetDatabaseOpenHelper(getActivity());

		// Integer.valueOf throws on non-numeric text, before any cursor has been opened.
		if (Integer.valueOf(providerPlan) > 0) {
			Cursor c = db.getLowestRateProviderForNumber(providerPlan);

			if (c.moveToFirst()) {
				do {
					Plan plan = new Plan();
					plan.setPlanAliasId(c.getInt(0));
					plan.setCallingCode(c.getString(1));
					Log.i("", plan.toString());
					c.close();
					db.close();
					return plan;

				} while (c.moveToNext());
			}
			c.close();
		}
		db.close();
		return null;
	}

	/**
	 * "+123" becomes "123" and "00123" becomes "123"; any other number is checked against the
	 * provider calling codes in the database.
	 */
	private String numberWithoutInternationalPrefix(StringBuffer number) {

		String _number = String.valueOf(number);
		if (number.substring(0, 1).equals("+")) {

			_number = number.substring(1);
		} else if (number.substring(0, 2).equals("00")) {

			_number = number.substring(2);

		} else {

			AssetDatabaseOpenHelper db = new AssetDatabaseOpenHelper(getActivity());

			List<String> codes = new ArrayList<String>();

			Cursor c1 = db.getAllProviderCallingCodes();

			if (c1.moveToFirst()) {
				do {
					codes.add(c1.getString(0));
				} while (c1.moveToNext());
			}
			c1.close();

			// strip a provider calling code, then keep the number only if a country code follows
			for (String _code : codes) {

				if (_number.startsWith(_code)) {
					// Strips the code from the original buffer; with no matching country code the
					// loop moves on to the next provider code, testing it against this stripped
					// text, which is then returned at the end.
					_number = number.substring(_code.length());

					List<String> countryCodes = new ArrayList<String>();

					Cursor c2 = db.getAllCountryCodes();

					if (c2.moveToFirst()) {
						do {
							countryCodes.add(c2.getString(0));
						} while (c2.moveToNext());
					}
					c2.close();

					Log.i("", countryCodes.toString());

					for (String countryCode : countryCodes) {

						// Taking the code off and putting it back gives the same text, so the
						// result is the number from the matched country code onward.
						if (_number.startsWith(countryCode)) {
							_number = _number.substring(countryCode.length());
							_number = countryCode + _number;
							db.close();
							return _number;

						}
					}
				}
			}
			db.close();
		}

		return _number;
	}

	/**
	 * Each rate row yields one Rate, one Country and one Plan, so the three lists stay the same
	 * length and in the same order.
	 */
	private void parseListsResult(Cursor c1) {

		rateList.clear();
		countryList.clear();
		planList.clear();

		if (c1.moveToFirst()) {
			do {
				Rate rate = new Rate();
				Country country = new Country();
				Plan _plan = new Plan();

				// Column order: rate, is-mobile flag, country name, English name, ISO code, UTC
				// offset, destination id, origin id, prefix, English plan name, calling code and
				// provider id.
				rate.setRate(c1.getDouble(0));
				rate.setIsMobile(c1.getInt(1));

				country.setCountryName(c1.getString(2));
				country.setCountryNameEn(c1.getString(3));
				country.setISOCode(c1.getString(4));
				country.setUTCDiffInHours(c1.getInt(5));

				rate.setDestinationCountryId(c1.getInt(6));
				rate.setOriginatingCountryId(c1.getInt(7));
				rate.setPrefix(c1.getInt(8));

				_plan.setPlanNameEn(c1.getString(9));

				_plan.setCallingCode(c1.getString(10));

				rate.setProviderId(c1.getString(11));

				rateList.add(rate);
				countryList.add(country);
				planList.add(_plan);
			} while (c1.moveToNext());
		}

		// Only the first row sets isMobile and then the country details, which read it. Callers
		// reach this only when the cursor has at least one row.
		isMobile = rateList.get(0).getIsMobile();
		// getCountryDetails reads the isMobile field, so it has to be set first.
		getCountryDetails(rateList.get(0).getDestinationCountryId());
		Log.i("", countryList.toString());
	}

	/**
	 * Builds one JSON object per rate with the keys named here; a JSONException skips only that
	 * rate.
	 */
	public JSONArray convertRateListToJson(List<Rate> rateList) {

		JSONArray jsonArray = new JSONArray();

		for (int i = 0; i < rateList.size(); i++) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("ProviderId", rateList.get(i).getProviderId());
				jsonObject.put("IsDeleted", rateList.get(i).isDeleted());
				jsonObject.put("Rate", rateList.get(i).getRate());
				jsonObject.put("OriginatingCountryId",
						rateList.get(i).getOriginatingCountryId());
				jsonObject.put("DestinationCountryId",
						rateList.get(i).getDestinationCountryId());
				jsonObject.put("IsMobile", rateList.get(i).getIsMobile());

				jsonArray.put(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return jsonArray;

	}

	/**
	 * Same pattern as the rate list, with one object per country entry.
	 */
	public JSONArray convertCountryListToJson(List<Country> countryList) {

		JSONArray jsonArray = new JSONArray();

		for (int i = 0; i < countryList.size(); i++) {
			JSONObject jsonObject = new JSONObject();
			try {

				jsonObject.put("CountryName", countryList.get(i).getCountryName());
				jsonObject.put("CountryNameEn", countryList.get(i).getCountryNameEn());
				jsonObject.put("ISOCode", countryList.get(i).getISOCode());
				jsonObject.put("isDeleted", countryList.get(i).isDeleted());
				jsonObject.put("UTCDiffInHours", countryList.get(i).getUTCDiffInHours());

				jsonArray.put(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return jsonArray;

	}

	public JSONArray convertPlanListToJson(List<Plan> planList) {

		JSONArray jsonArray = new JSONArray();

		// Loops by countryList.size(); parseListsResult fills it in step with planList, so both
		// are the same length after a rate query.
		for (int i = 0; i < countryList.size(); i++) {
			JSONObject jsonObject = new JSONObject();
			try {

				jsonObject.put("CallingCode", planList.get(i).getCallingCode());
				jsonObject.put("PlanNameEn", planList.get(i).getPlanNameEn());
				jsonObject.put("PlanAliasId", planList.get(i).getPlanAliasId());
				jsonObject.put("PlanType", planList.get(i).getPlanType());
				jsonObject.put("PlanId", planList.get(i).getPlanId());
				jsonObject.put("IsDeleted", planList.get(i).isDeleted());

				jsonArray.put(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return jsonArray;

	}

	/**
	 * isMobile 0 or 1 picks the matching suffix string, and any other value leaves the suffix
	 * empty, so the name ends in a space.
	 */
	private void getCountryDetails(int destinationCountryId) {

		Country country = SystemHelper.getCountryByCode(getActivity(), destinationCountryId);

		if (country != null) {

			String mobile = "";

			if (isMobile == 0) {
				mobile = getString(R.string.IsMobileSuffix0);
			} else if (isMobile == 1) {
				mobile = getString(R.string.IsMobileSuffix1);
			}

			nameToCompare = country.getCountryName() + " " + mobile;
			nameToCompareEn = country.getCountryNameEn() + " " + mobile;
			// Looks up a drawable named after the lowercase ISO code; getIdentifier returns 0 when
			// there is no such drawable.
			resId = getResources().getIdentifier(country.getISOCode().toLowerCase(), "drawable",
					getActivity().getPackageName());

		}

	}

	/**
	 * OK stores the cameFromLastCall preference and starts ACTION_CALL with a "tel:" URI, which
	 * Android allows only with the CALL_PHONE permission; Cancel just closes the dialog.
	 */
	private void showDialog(String message, String title, final Activity context,
			final String number) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context).setMessage(message)
				.setTitle(title);

		alertDialog.setPositiveButton(context.getResources().getString(R.string.btn_ok_picker),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferencesHelper.getInstance(context).setBoolean("cameFromLastCall",
								true);
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(Uri.parse("tel:" + number));
						startActivity(intent);
					}
				});

		alertDialog.setNegativeButton(context.getResources().getString(R.string.btn_cancel_picker),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = alertDialog.create();
		// A transparent window background, so only the dialog's own layout is drawn.
		alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alert.show();
	}

}
