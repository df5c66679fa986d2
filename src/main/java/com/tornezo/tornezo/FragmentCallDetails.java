/*
 * Shows the details of one call, which must be handed in through the static setCall before the
 * view is created, and offers dialing or adding a contact. viewDidLoad fills the labels and
 * resolves a contact name, first from the number as stored, then with its first three characters
 * replaced by "00". Tapping the number runs getCountryDetails, which fills the country names and
 * flag resource id, and then prepareToDial. prepareToDial strips prefixes, resolves plan aliases,
 * queries rates from the asset database, and sends the rows as three parallel JSON arrays to a
 * screen started for result. Index i of rateList, countryList and planList always comes from the
 * same query row.
 */
package com.tornezo.tornezo;

import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCallDetails extends Fragment implements View.OnClickListener{
	
	TextView tvDate, tvPhone, tvProvider, tvLength, tvRate, tvCost, new_contact, add_to_contact;
	/**
	 * Static, so the call is shared by every instance and outlives the fragment; setCall stores
	 * the reference it is given.
	 */
	static Call call;
	List<Rate> rateList = new ArrayList<Rate>();
	List<Country> countryList = new ArrayList<Country>();
	List<Plan> planList = new ArrayList<Plan>();
	
	/**
	 * resId and the two names are set only when getCountryDetails finds a country; otherwise they
	 * keep 0/null or earlier values, and those go into the extras.
	 */
	int resId;
	String nameToCompare;
	String nameToCompareEn;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_call_details,
				container, false);
		getActivity().getActionBar().setTitle(
				getString(R.string.title_action_bar_info));
				
		viewDidLoad(rootView);

		return rootView;
	}

	private void viewDidLoad(View rootView) {

		tvDate = (TextView) rootView.findViewById(R.id.tvDate);
		tvLength = (TextView) rootView.findViewById(R.id.tvLength);
		tvProvider = (TextView) rootView.findViewById(R.id.tvProviderDialog);		
		tvRate = (TextView) rootView.findViewById(R.id.tvRate);
		tvCost = (TextView) rootView.findViewById(R.id.tvCost);
		tvPhone = (TextView) rootView.findViewById(R.id.tvPhone);
		new_contact = (TextView) rootView.findViewById(R.id.new_contact);
		add_to_contact = (TextView) rootView.findViewById(R.id.add_to_contact);	
		TextView tvContactName = (TextView) rootView.findViewById(R.id.tvContactName);	
		
		Contact c = SystemHelper.getContactByPhone(getActivity(), call.getPhoneNumber());
		if (c != null) {
			tvContactName.setText(c.getName());
		} else {
			StringBuffer previousNumber = new StringBuffer();
			
			//try to replace the first three digits (all of a shorter number) with 00 and check if there is such a contact.
			previousNumber = previousNumber.append(call.getPhoneNumber().substring(Math.min(3, call.getPhoneNumber().length())));
			previousNumber = previousNumber.insert(0, "00");
			c = SystemHelper.getContactByPhone(getActivity(), previousNumber.toString());
			if (c != null) {
				tvContactName.setText(c.getName());
			} else {								
				tvContactName.setText(call.getPhoneNumber());
			}			
		}				
		
		//set date view
		tvDate.setText(call.getCallDate());
		
		// set length view
		tvLength.setText(SystemHelper.formatHoursAndMinutes(call.getCallLength()));

		// set provider view
		tvProvider.setText("0" + call.getProviderId());

		// set rate view
		tvRate.setText(String.format("%.2f", call.getCallRate()));

		// set cost view		
		tvCost.setText(String.format("%.2f", call.getTotalCost()));
		
		// set number of destination
		tvPhone.setText(call.getPhoneNumber());
		tvPhone.setOnClickListener(this);
		
		new_contact.setOnClickListener(this);
		add_to_contact.setOnClickListener(this);
	}

	public static void setCall(Call _call) {
		call = new Call();
		call = _call;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvPhone:
			// Must run before prepareToDial, which puts nameToCompare, nameToCompareEn and resId
			// into the Intent.
			getCountryDetails(new StringBuffer(call.getPhoneNumber()));
			prepareToDial(new StringBuffer(call.getPhoneNumber()), call.getPhoneNumber());
			break;
		case R.id.new_contact:
			Intent intent = new Intent(Intents.Insert.ACTION);
            intent.setType(
            		ContactsContract.Contacts.CONTENT_TYPE);
            intent.putExtra(Intents.Insert.PHONE, call.getPhoneNumber());
            // Started on the activity with request code 100, so the result goes to the activity's
            // onActivityResult, not this fragment's.
            getActivity().startActivityForResult(intent, 100);
			break;
		case R.id.add_to_contact:
			
			break;


		default:
			break;
		}
	}
	
	private void getCountryDetails(StringBuffer previousNumber) {

		Country country = SystemHelper.getCountryByNumber(getActivity(), previousNumber);
		if (country != null) {
			nameToCompare = country.getCountryName();
			nameToCompareEn = country.getCountryNameEn();

			// Looks up a drawable named by the lowercase ISO code; getIdentifier returns 0 when
			// none exists.
			resId = getResources().getIdentifier(
					country.getISOCode().toLowerCase(), "drawable",
					getActivity().getPackageName());
		}
	}	
		
	private void prepareToDial(StringBuffer number, String fullNumber) {

		StringBuffer previousNumber = new StringBuffer();		
		String dialNumber = numberWithoutInternationalPrefix(number);
		// "0" defaults mean no plan is chosen; Integer.valueOf throws NumberFormatException if a
		// stored value is not numeric.
		String ProviderPlanId = SharedPreferencesHelper.getInstance(
				getActivity()).getString("providerPackageId", "0");
		String PlanId = SharedPreferencesHelper.getInstance(getActivity())
				.getString("packegeId", "0");

		/* check if there is planAliasId - if there is, then use it */
		Plan plan = getLowestRateProviderForNumber(ProviderPlanId);
		// When the provider plan has a positive alias id, the query uses the alias instead.
		if (plan != null && plan.getPlanAliasId() > 0)
			ProviderPlanId = String.valueOf(plan.getPlanAliasId());
		if (Integer.valueOf(PlanId) > 0) {
			plan = getLowestRateProviderForNumber(PlanId);
			if (plan != null && plan.getPlanAliasId() > 0)
				PlanId = String.valueOf(plan.getPlanAliasId());
		}
				
		// SystemHelper builds the WHERE clause from the stripped number and both plan ids.
		StringBuffer strWhere = SystemHelper.buildQueryDialing(dialNumber, ProviderPlanId, PlanId);	
		AssetDatabaseOpenHelper db = new AssetDatabaseOpenHelper(getActivity());
		Cursor c1 = db.getNumberRates(strWhere.toString());			
		// With no rate rows nothing is started, but the cursor and helper are still closed below.
		if (c1.getCount() > 0) {			
		
			parseListsResult(c1);
			Intent i = new Intent(getActivity(), FragmentCompare.class);
			JSONArray rates = convertRateListToJson(rateList);
			JSONArray country = convertCountryListToJson(countryList);
			JSONArray plans = convertPlanListToJson(planList);

			// add all the lists to the Intent
			i.putExtra("rate", rates.toString());
			i.putExtra("country", country.toString());
			i.putExtra("plan", plans.toString());
			
			i.putExtra("name", nameToCompare);			
			// Drops the first three characters, as viewDidLoad does; "0129725551234" gives
			// "9725551234", and a number shorter than three characters throws.
			i.putExtra("number", fullNumber.substring(3));
			i.putExtra("withResult", 1);
			
			//getting default shared language preferences
			String defaultLanguage = "iw";
			
			// get the value of the key from the shared preferences using a helper
			String s = SharedPreferencesHelper.getInstance(
					getActivity()).getString("language", defaultLanguage);

			// if default language is english, then replace the country name in
			// English
			if (s.equals("en")) {
				i.putExtra("name", nameToCompareEn);
			}
			i.putExtra("imageRes", resId);			
			// get(0) cannot fail here because getCount() > 0 and parseListsResult adds one rate
			// per row.
			i.putExtra("isMobile", rateList.get(0).getIsMobile());
			
			getActivity().startActivityForResult(i, 2);
		}
		c1.close();
		db.close();
	}
	
	/**
	 * Examples: "+9725551234" gives "9725551234" and "009725551234" gives "9725551234". Otherwise,
	 * if the number starts with a provider code that is followed by a known country code, the
	 * provider code is removed. The number must have at least two characters unless it starts with
	 * "+", or substring throws.
	 */
	private String numberWithoutInternationalPrefix(StringBuffer number) {
		String num = String.valueOf(number);
		
		if (number.substring(0, 1).equals("+")) {
			num = number.substring(1);
		} else if (number.substring(0, 2).equals("00")) {
			num = number.substring(2);
		} else {
			//get list of provider calling codes
			AssetDatabaseOpenHelper db = new AssetDatabaseOpenHelper(getActivity());
			List<String> codes = new ArrayList<String>();
			Cursor c = db.getAllProviderCallingCodes();
			if (c.moveToFirst()) {
			    do {
			    	codes.add(c.getString(0));
			    } while (c.moveToNext());
			}
			c.close();
			
			//iterate through the list to check if it there is a match
			for (String s : codes) {
				if (num.startsWith(s)) {					
					// The cut is taken from the original buffer, not from num, so it removes
					// exactly this provider code.
					num = number.substring(s.length());
					
					//get list of country phone code
					List<String> countryCodes = new ArrayList<String>();
					Cursor c1 = db.getAllCountryCodes();
					if (c1.moveToFirst()) {
					    do {
					    	countryCodes.add(c1.getString(0));
					    } while (c1.moveToNext());
					}
					c1.close();
					
					Log.i("", countryCodes.toString());
					
					// check whether the remaining number starts with a known country code;
					// if not, keep trying the other provider calling codes
					for (String countryCode : countryCodes){
						if (num.startsWith(countryCode)) {
							num = num.substring(countryCode.length());
							num = countryCode + num;
							// This helper was opened in this method, so it is closed before the
							// early return.
							db.close();
							return num;
						}
					}
				}
			}
			// If a provider code matched but no country code followed, num keeps the number
			// without that provider code; if none matched, the full number is returned.
			db.close();
		}
		// returns the number without its international or provider prefix
		return num;
	}
		
	/**
	 * Returns a Plan holding only the alias id and calling code from the first row, or null when
	 * the id is not positive or no row matches; it opens and closes its own helper.
	 */
	private Plan getLowestRateProviderForNumber(String providerPlanId) {		
		AssetDatabaseOpenHelper db = new AssetDatabaseOpenHelper(getActivity());
		if (Integer.valueOf(providerPlanId) > 0) {
			Cursor c = db.getLowestRateProviderForNumber(providerPlanId);
			if (c.moveToFirst()) {
				Plan plan = new Plan();
				plan.setPlanAliasId(c.getInt(0));
				plan.setCallingCode(c.getString(1));
				Log.i("", plan.toString());
				c.close();
				db.close();
				return plan;
			}
			c.close();
		}
		db.close();
		return null;
	}
	
	private void parseListsResult(Cursor c1) {
		// Cleared first so repeated taps on the number do not pile up rows from earlier queries.
		rateList.clear();
		countryList.clear();
		planList.clear();

		if (c1.moveToFirst()) {
			do {
				Rate rate = new Rate();
				Country country = new Country();
				Plan _plan = new Plan();
			 	
				// Column positions 0 to 11 are fixed and must match the SELECT order that
				// getNumberRates uses.
				rate.setRate(c1.getDouble(0));
			 	rate.setIsMobile(c1.getInt(1));
			 	country.setCountryName(c1.getString(2));
			 	country.setCountryNameEn(c1.getString(3));
			 	country.setISOCode(c1.getString(4));
			 	// Read with getInt, so only whole hours reach the double field.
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
		Log.i("", countryList.toString());
	}
		
	/**
	 * Each item becomes one JSON object; an item whose put throws is left out, making the array
	 * shorter than the list.
	 */
	public JSONArray convertRateListToJson(List<Rate> rateList) {
		JSONArray jsonArray = new JSONArray();

		for (int i = 0; i < rateList.size(); i++) {
			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put("ProviderId", rateList.get(i).getProviderId());
				// parseListsResult never sets IsDeleted, so it carries the Rate object's initial
				// value.
				jsonObject.put("IsDeleted", rateList.get(i).isDeleted());
				jsonObject.put("Rate", rateList.get(i).getRate());
				jsonObject.put("OriginatingCountryId", rateList.get(i).getOriginatingCountryId());
				jsonObject.put("DestinationCountryId", rateList.get(i).getDestinationCountryId());
				jsonObject.put("IsMobile", rateList.get(i).getIsMobile());
				
				jsonArray.put(jsonObject);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return jsonArray;
	}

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

		for (int i = 0; i < planList.size(); i++) {
			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put("CallingCode", planList.get(i).getCallingCode());
				jsonObject.put("PlanNameEn", planList.get(i).getPlanNameEn());
				// PlanAliasId, PlanType, PlanId and IsDeleted are not filled by parseListsResult,
				// so they carry the Plan object's initial values.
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
		
}
