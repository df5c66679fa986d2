/*
 * Shows one contact passed in through Intent extras, with its phone numbers supplied beforehand
 * through the static setPhone. It lets the user toggle the contact's favorite status in the local
 * asset database. When an international number is tapped, it looks up rates for its prefix and
 * opens FragmentCompare, passing the rate, country and plan lists as JSON strings. Local numbers
 * instead get a dialog offering to call directly. On resume, if FragmentCompare flagged a finished
 * call, an end-of-call summary appears with an option to share on Facebook, either through the
 * native share dialog or through a feed dialog after opening a session.
 */
package com.tornezo.tornezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the favorite layout can use the activity itself as its
 * listener, handled in onClick.
 */
public class ContactActivity extends Activity implements View.OnClickListener {

	/**
	 * contactId and contactName come from Intent extras; nameToCompare and nameToCompareEn are
	 * built by getCountryDetails from the first rate row and passed on to FragmentCompare.
	 */
	String contactName, contactPhone, contactId, nameToCompare, nameToCompareEn;
	/**
	 * isFavorite mirrors the favorites table and is flipped by addToFavorite and
	 * removeFromFavorite; isInternationalNumber holds the check result for the most recently
	 * tapped number.
	 */
	boolean isFavorite, isInternationalNumber;
	ImageView imgContact;
	TextView tvContactName, tvContactEmail, tvFavorite ;

	RelativeLayout favoriteLayout;
	DBAdapter dbAdapter;
	/**
	 * Static and set through setPhone rather than through the Intent, so it must be set before
	 * onCreate runs; viewDidLoad treats null as an empty list.
	 */
	static List<String> phones = null;
	/**
	 * resId is a drawable id resolved from the destination ISO code, and isMobile is the mobile
	 * flag of the first rate row; parseListsResult fills both.
	 */
	int resId, isMobile;
	/**
	 * Set by isFavorite when the favorites query returns a row; otherwise it stays null.
	 */
	Contact contact = null;
	ListView listView;
	Context context;
	ProgressDialog spinnerDialog;
	/**
	 * Filled in parallel by parseListsResult, so index i in the rate, country and plan lists comes
	 * from the same cursor row.
	 */
	List <Rate> rateList = new ArrayList <Rate>();
	List <Country> countryList = new ArrayList <Country>();
	List <Plan> planList = new ArrayList <Plan>();
	
    public static void setPhone(List<String> _phones){
    	phones = _phones;
    }

    /**
     * One map per phone, with the keys "phone" and "prefix". viewDidLoad builds them and
     * ContactPhonesAdapter draws them; entry 0 is also the number addToFavorite stores.
     */
    private Map[] contactsPhones;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);

		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#922E3C")));
		getActionBar().setTitle(getResources().getString(R.string.action_bar_info));

		Intent iin = getIntent();
		Bundle b = iin.getExtras();


        // getString returns null for a missing key, and that null id would then be passed to the
        // favorites lookup.
        contactId = b.getString("contactId");
        contactName = b.getString("contactName");

		Log.i("contactId", contactId + " " + contactName + " " + contactPhone);

		// Must run before viewDidLoad, because that method picks the favorite label from
		// isFavorite and the adapter draws the star from it.
		isFavorite = isFavorite(contactId);

        viewDidLoad();

        // The UiLifecycleHelper gets a null status callback; onPause, onDestroy and
        // onSaveInstanceState forward to it, so it has to exist before they run.
        uiHelper = new UiLifecycleHelper(this, null);
        uiHelper.onCreate(savedInstanceState);
	}

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	private void viewDidLoad() {
		tvContactName = (TextView)findViewById(R.id.tvContactName);
        tvContactEmail = (TextView)findViewById(R.id.tvEmail);
        tvFavorite = (TextView) findViewById(R.id.tvFavorite);

        favoriteLayout = (RelativeLayout)findViewById(R.id.favoriteLayout);
		imgContact = (ImageView)findViewById(R.id.imgContact);

        //Contact Name
        tvContactName.setText(contactName);

		listView = (ListView)findViewById(R.id.listView);
		// The array size follows phones; when phones is null the array is empty and the list shows
		// no rows.
		contactsPhones = new Map[phones == null ? 0 : phones.size()];
		context = this;

		for (int i = 0; i < (phones == null ? 0 : phones.size()); i++)  {
			contactsPhones[i] = new HashMap();
			contactsPhones[i].put("phone", phones.get(i));
			// Only the first number gets the mobile label and every later one gets the home label,
			// whatever the number is; three phones give mobile, home, home.
			contactsPhones[i].put("prefix", i == 0 ? getResources().getString(R.string.IsMobileSuffix1) : getResources().getString(R.string.IsHomeSuffix0));
		}

        listView.setAdapter(new ContactPhonesAdapter (this, R.layout.contact_number_list_cell, contactsPhones));
		//Set onClickListener
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The spinner is dismissed right away for a local number, or inside prepareToDial
				// once the rate query has finished.
				spinnerDialog = ProgressDialog.show(context, getResources().getString(R.string.spinnerTitle), getResources().getString(R.string.spinnerText));
				TextView tvPhone = (TextView) view.findViewById(R.id.tvCellPhone);
				// The check uses the text shown in the tapped row's phone view, which getView
				// filled from the same map entry.
				isInternationalNumber = SystemHelper.isInternationalNumber(context, tvPhone.getText().toString());
				//If International Number - Continue.
				if (isInternationalNumber) {
					// Runs on the UI thread, so every database query in prepareToDial completes
					// before the compare screen starts.
					prepareToDial(new StringBuffer(tvPhone.getText().toString()));
				// If Local Number - Exit from process
				} else {
					//is not International Number - exit ;
					spinnerDialog.dismiss();
					// Local numbers skip the rate comparison; the dialog's OK button places the
					// call directly with ACTION_CALL.
					showDialog(getString(R.string.message_compare), "", ContactActivity.this, tvPhone.getText().toString());
				}
			}
		});

        //Is Favorite
        tvFavorite.setText(getResources().getString(R.string.addFavorite));
        // The label defaults to "add" and is replaced with "remove" when the contact is already a
        // favorite.
        if (isFavorite)
            tvFavorite.setText(getResources().getString(R.string.removeFavorite));

        favoriteLayout.setOnClickListener(this);

        //TODO: Handle user Email
        tvContactEmail.setText(getUserEmail());

	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
        // Clears MainActivity's static stopRefresh flag only on the Back path; this activity
        // leaves it alone on other exits.
        MainActivity.stopRefresh = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with AppEventsLogger.activateApp in onResume, so app-event tracking is switched
        // off while the screen is hidden.
        AppEventsLogger.deactivateApp(this);
        uiHelper.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

	/**
	 * Creates a new Contact for each returned row and keeps the last one's id; the result is true
	 * whenever the contact field is non-null.
	 */
	private boolean isFavorite(String id) {
	     AssetDatabaseOpenHelper db = new AssetDatabaseOpenHelper(this);
	     Cursor c = db.getContactById(id);

	     if (c.moveToFirst()) {
	    	  do {
	    		    contact = new Contact();
	    		    contact.setId(c.getString(0));
	    	   }while(c.moveToNext());
	     }
	     c.close();

	     return (contact != null) ?  true : false;
	}
	
	private String getUserEmail() {
        return "";
    }


	/** 
	 * Display User Image
     * @params: N/A
	 */
    private void setContactImage ()  {
	 	// Appends the contact id to the Contacts content URI and decodes the photo stream for it;
	 	// when decoding yields no bitmap, the image view is cleared.
	 	Uri my_contact_Uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
	 	InputStream photo_stream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), my_contact_Uri);
	 	BufferedInputStream buf = new BufferedInputStream(photo_stream);
	 	Bitmap bitmap = BitmapFactory.decodeStream(buf);
	 	
	 	if (bitmap != null) 
	 		imgContact.setImageBitmap(bitmap);
	 	else
	 		imgContact.setImageBitmap(null);
	 	
    }

	/**
	 * OnClickLister for the Favourite Star.
	 * When User Clicked on the star, if was favorite remove from favorite and vice versa.
	 * @param view
	 */
    @Override
	public void onClick(View view) {
	     // Only the favorite layout's id is handled; clicks from any other view fall through with
	     // no effect.
	     switch (view.getId()) {
	    	case R.id.favoriteLayout:
	    		// is not Favorite, Add to DB
	    		if (!isFavorite) {
	    			// addToFavorite sets isFavorite only when there is at least one phone, so the
	    			// label switches to "remove" only if the insert actually ran.
	    			addToFavorite();
	    			if (isFavorite)
	    				tvFavorite.setText(getResources().getString(R.string.removeFavorite));
	    			break;
	    		}
	    			// is Favorite, remove from DB
	    			else {
                        // The label changes before the delete; removeFromFavorite then clears
                        // isFavorite.
                        tvFavorite.setText(getResources().getString(R.string.addFavorite));
	    				removeFromFavorite();
	    				break;
	    			}
	    	}
	    }

	/**
	 * Strips the international prefix and reads the stored provider and package ids. Each id is
	 * swapped for a plan alias id when the lowest-rate lookup finds one. The rates for the
	 * number's first six digits are then queried, and if any rows match, the compare screen is
	 * started with the results.
	 */
	private void prepareToDial(StringBuffer number) {
		StringBuffer query = new StringBuffer();
		String dialNumber;
		
		dialNumber = numberWithoutInternationalPrefix(number);
		// Preference ids are stored as strings with "0" as the default, and
		// getLowestRateProviderForNumber treats zero as "no lookup".
		String providerId = SharedPreferencesHelper.getInstance(this).getString("providerId", "0");
		String packageId = SharedPreferencesHelper.getInstance(this).getString("packegeId", "0");
		String providerCarrierId = SharedPreferencesHelper.getInstance(this).getString("carrierId", "0");
		String providerPackageId = SharedPreferencesHelper.getInstance(this).getString("providerPackageId", "0");

		// A null result, returned when the id is zero or no row matches, leaves packageId as it
		// was read.
		Plan lowestRatePlan = getLowestRateProviderForNumber(packageId);
		if(lowestRatePlan != null) {
			if(lowestRatePlan.getPlanAliasId() > 0 )
				packageId = String.valueOf(lowestRatePlan.getPlanAliasId());
			// The provider package is only remapped when the package lookup found a plan;
			// otherwise providerPackageId stays as read.
			if(Integer.valueOf(providerPackageId) > 0 ) {
				lowestRatePlan = getLowestRateProviderForNumber(providerPackageId);
				if(lowestRatePlan != null && lowestRatePlan.getPlanAliasId() > 0 )
					providerPackageId = String.valueOf(lowestRatePlan.getPlanAliasId());
			}
		}

		// Spaces are removed and the first six characters form the prefix. For example, "12 34 567
		// 890" becomes "1234567890", and "123456" goes to buildQueryDialing.
		query = SystemHelper.buildQueryDialing (dialNumber.replace(" ","").substring(0, 6), providerPackageId,packageId);

		AssetDatabaseOpenHelper db = new AssetDatabaseOpenHelper(this);
		Cursor c1 = db.getNumberRates(query.toString());
		// When no rows match, only the spinner is dismissed and the user stays here with no
		// message.
		if(c1.getCount() > 0){

			// Must run before the JSON conversion and before nameToCompare, resId and isMobile are
			// read, because it fills all of them.
			parseListsResult(c1);
			Intent i = new Intent(this, FragmentCompare.class);
			JSONArray rates = convertRateListToJson(rateList);
			JSONArray country = convertCountryListToJson(countryList);
			JSONArray plan = convertPlanListToJson(planList);

			i.putExtra("rate", rates.toString());
			i.putExtra("country", country.toString());
			i.putExtra("plan", plan.toString());
			// The localized name is set first and replaced by the English one only when the saved
			// language is "en"; the default "iw" keeps the localized name.
			i.putExtra("name", nameToCompare);
			i.putExtra("number", number.toString());
			i.putExtra("withResult", 2);
			if(SharedPreferencesHelper.getInstance(this).getString("language","iw").equals("en")) {//Screening locale: English
				i.putExtra("name", nameToCompareEn);// Country Name in English
			}
			i.putExtra("imageRes", resId);
			i.putExtra("isMobile", isMobile);

			// The spinner is dismissed before the next screen starts, so it does not stay attached
			// to this activity.
			spinnerDialog.dismiss();

			if (isInternationalNumber)
				startActivity(i);
			else
				SystemHelper.showErrorDialog(getString(R.string.message_compare), "", this);
		}
		else
			spinnerDialog.dismiss();
		c1.close();

	}

	/**
	 * Returns null without querying when the id is zero or less. Otherwise it builds a Plan from
	 * the first row, taking column 0 as the alias id and column 1 as the calling code. The cursor
	 * is closed on both paths.
	 */
	private Plan getLowestRateProviderForNumber(String providerPlanId) {
		AssetDatabaseOpenHelper db = new AssetDatabaseOpenHelper(this);
		if(Integer.valueOf(providerPlanId) > 0) {
			Cursor c = db.getLowestRateProviderForNumber(providerPlanId);
			if(c.moveToFirst()){
				Plan plan = new Plan();
				plan.setPlanAliasId(c.getInt(0));
				plan.setCallingCode(c.getString(1));
				Log.i("",plan.toString());
				c.close();
				return plan;
			}
			c.close();
		}
		return null;
	}

	/**
	 Parsing the selected Number
	 IMPORTANT: International prefix is 00!!!
	 * @param number
	 * @return
     */
	private String numberWithoutInternationalPrefix(StringBuffer number) {
		// num starts as the whole number. A leading "+" drops one character and a leading "00"
		// drops two, so "+4412" and "004412" both give "4412".
		String num = String.valueOf(number);
		//If number starts with '+' or '00' cuts it off
		if (number.substring(0, 1).equals("+"))
			num = number.substring(1);
		else
		if (number.substring(0, 2).equals("00"))
			num = number.substring(2);
		else {
			//If number doesn't contain '00' checks if number contains any of the provider calling code.
			AssetDatabaseOpenHelper db = new AssetDatabaseOpenHelper(this);
			// Neither prefix found, so every provider calling code is loaded from the database and
			// tried in cursor order.
			List<String> codes =  new ArrayList<String>();
			Cursor c = db.getAllProviderCallingCodes();
			if (c.moveToFirst()) {
				do {
					codes.add(c.getString (0));
				}while(c.moveToNext());
			}
			c.close();

			// The first provider code that prefixes num is cut off, and the remainder is then
			// tested against every country code. If none matches, num keeps the cut remainder and
			// the loop tests the remaining provider codes against it.
			for (String s : codes) {
				//If number contains any of the provider calling code.
				if (num.startsWith(s)) {
					num = number.substring(s.length());
					List<String> parseCodes =  new ArrayList<String>();
					c = db.getAllCountryCodes();
					if (c.moveToFirst()) {
						do {
							parseCodes.add(c.getString(0));
						} while (c.moveToNext());
					}
					c.close();
                    Log.i("", parseCodes.toString());

					for (String countryCode : parseCodes) {
						if (num.startsWith(countryCode)) {
							num = num.substring(countryCode.length());
							// Cutting the country code off and adding it back leaves num equal to
							// the remainder. For example, provider code "014" on "01444123"
							// returns "44123" when "44" is a country code.
							num = countryCode + num; // Adding the country code, instead of provider calling code
                            return num;
						}
					}
				}
			}
		}

        // Reached after a "+" or "00" strip, or when no provider code led to a country-code match;
        // a number matching nothing comes back unchanged.
        return num;
    }

	/**
	 * Parsing Rates List
	 * @param c1
     */
	private void parseListsResult(Cursor c1) {

		// The lists are cleared so a second tap does not append to the first tap's results.
		rateList.clear();
		countryList.clear();
		planList.clear();

		// Each row yields one Rate, Country and Plan at the same index. Columns 0 to 11 are read
		// by position, in the layout returned for the query from buildQueryDialing.
		if (c1.moveToFirst()) {
			do {
				Rate rate = new Rate();
				Country country = new Country();
				Plan _plan = new Plan();

				rate.setRate(c1.getDouble (0));
				rate.setIsMobile(c1.getInt(1));
				country.setCountryName(c1.getString(2));
				country.setCountryNameEn(c1.getString(3));
				country.setISOCode(c1.getString(4));
				country.setUTCDiffInHours(c1.getInt (5));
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

		//Take the destination details from the first rate.
		isMobile =  rateList.get(0).getIsMobile();
		// getCountryDetails reads isMobile to pick its suffix, so isMobile must be assigned first.
		getCountryDetails (rateList.get(0).getDestinationCountryId());

		Log.i("", countryList.toString());
	}

	private void removeFromFavorite() {
		AssetDatabaseOpenHelper db = new AssetDatabaseOpenHelper(this);
		
		// isFavorite is set to false after the delete call, whatever the delete did.
		db.deleteFavoriteContact(contactId);
		isFavorite = false;
	}


	/**
	 * Add contact to Favorite Table
	 */
	private void addToFavorite() {
		AssetDatabaseOpenHelper db = new AssetDatabaseOpenHelper(this);

        //TODO: check if need to save all contact numbers.
        if (contactsPhones.length > 0) {
            // Only the first phone is stored, together with the id and the displayed name; with no
            // phones nothing is inserted and isFavorite stays false.
            db.insertFavoriteContact(contactId, tvContactName.getText().toString(), contactsPhones[0].get("phone").toString());
		    isFavorite = true;
        }
	}

    //MARK: Parsing Result to JSON
    public JSONArray convertRateListToJson(List<Rate> rateList) {
        // One object per rate with fixed keys. A JSONException on one item is printed and that
        // item is skipped, so the array can be shorter than the list.
        JSONArray jsonArray = new JSONArray();

        for(int i=0; i < rateList.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ProviderId", rateList.get(i).getProviderId());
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
        // Same per-item pattern as the rate conversion, with an item skipped on a JSONException.
        JSONArray jsonArray = new JSONArray();

        for(int i = 0; i < countryList.size(); i++) {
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

        // The loop bound is countryList.size(); after parseListsResult it equals planList's size,
        // because both lists are filled row by row.
        for(int i = 0; i < countryList.size(); i++) {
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
     * Looks up the country by id. When it is found, the display names become the country name, a
     * space and a suffix that is empty for isMobile values other than 0 or 1. The flag drawable is
     * named after the lowercase ISO code, so "GB" resolves "gb", and getIdentifier gives 0 if that
     * drawable does not exist. When the country is not found, the earlier names and resId remain.
     */
    private void getCountryDetails(int code) {
		Country country = SystemHelper.getCountryByCode(this, code);

		if (country != null) {
	    	String mobile ="";
			if (isMobile == 0) 
				mobile = getString(R.string.IsMobileSuffix0);
			else
				if (isMobile == 1) 
					mobile = getString(R.string.IsMobileSuffix1);
				
			nameToCompare =  country.getCountryName() + " " + mobile;
			nameToCompareEn =  country.getCountryNameEn() + " " + mobile;
			resId = getResources().getIdentifier(country.getISOCode().toLowerCase(), "drawable",	getPackageName());
		}
	}
	
	@SuppressWarnings("deprecation")
    private void showDialog(String message, String title, Activity context, final String number) {
		// Built on the passed activity, which also supplies the button labels; the caller passes
		// an empty title.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context).setMessage(message).setTitle(title);

		alertDialog.setPositiveButton(context.getResources().getString(R.string.btn_ok_picker), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
           		// ACTION_CALL places the call directly, with "tel:" followed by the number exactly
           		// as displayed as the URI.
           		Intent intent = new Intent(Intent.ACTION_CALL);
        		intent.setData(Uri.parse("tel:" + number));
        		startActivity(intent);       		
            } 
		});
		
		alertDialog.setNegativeButton (context.getResources().getString(R.string.btn_cancel_picker),
				new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	dialog.dismiss();
	            }
			}
		);
		
		// The dialog is created first, because the window whose background is changed only exists
		// on the built dialog.
		final AlertDialog alert = alertDialog.create();
		// The background is fully transparent, so only the dialog's own content is drawn.
		alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alert.show();

	}
	
	public static void finishedCall() {
    }


	@Override
	protected void onResume() {
		super.onResume();
		
		AppEventsLogger.activateApp(this);
		// FragmentCompare's static flag is cleared before the summary is shown, so each finished
		// call produces at most one summary.
		if (FragmentCompare.isPassed16Seconds) {
			FragmentCompare.isPassed16Seconds = false;
			// The dialog appears only when FragmentCompare left a non-empty call length.
			if ((FragmentCompare.callLengthTotal != null) && (!FragmentCompare.callLengthTotal.isEmpty())) {
				final Dialog dialog = new Dialog(ContactActivity.this, R.style.DialogTheme);
				dialog.setContentView(R.layout.dialog_end_call);
				final TextView tvCallLength = (TextView)dialog.findViewById(R.id.tvCallLength);
				final TextView tvProvider = (TextView)dialog.findViewById(R.id.tvProviderDialog);
				final TextView tvCallCost = (TextView)dialog.findViewById(R.id.tvCallCost);
				
				tvCallLength.setText(FragmentCompare.callLengthTotal);
				// The provider field shows the saved "currentNumberPrefix" preference, with "016"
				// as the fallback.
				tvProvider.setText(SharedPreferencesHelper.getInstance(context).getString("currentNumberPrefix", "016"));
				tvCallCost.setText(FragmentCompare.callCost);
				
				Button btnApprove = (Button)dialog.findViewById(R.id.btnApprove);
				btnApprove.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						
					}
				});
				
	            Button btnFacebookShare = (Button)dialog.findViewById(R.id.btnFacebookShare);
	            btnFacebookShare.setOnClickListener(new View.OnClickListener () {
	                @Override
	                public void onClick(View v) {
	                	shareOnFb ();
	                }
	            });

				dialog.show();
			}
	}
	}
	
	  /**
	   * Assigned in onCreate; the lifecycle overrides forward to it, and publishFeedDialog also
	   * calls its onResume.
	   */
	  private UiLifecycleHelper uiHelper;
	  
	  public void shareOnFb() {
		 if (FacebookDialog.canPresentShareDialog(this, 
	       			FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
               // Drops the last four characters of callCost, so an eight-character cost string
               // keeps its first four.
               String cost = String.copyValueOf(FragmentCompare.callCost.toCharArray(), 0, FragmentCompare.callCost.length() - 4);
	       		FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
	       				.setLink("https://www.dialer.example")
	       				.setName(String.format(getResources().getString(R.string.ShareFeedMessage0), FragmentCompare.CallCountryDestination == null ? "" : FragmentCompare.CallCountryDestination))
	       				.setDescription(String.format(getResources().getString(R.string.ShareFeedMessage1), FragmentCompare.callProvider, cost))
                        .setPlace(String.format(getResources().getString(R.string.ShareFeedMessage2)))
	       				.build();
	       		// present() returns the pending call, which is handed to uiHelper to track.
	       		uiHelper.trackPendingDialogCall(shareDialog.present());
		 }else {
			 // Falls back to the web feed dialog when the native share dialog cannot be presented.
			 publishFeedDialog ();
		 }
	  }
	  
	  private void publishFeedDialog () {
    		Session session = Session.getActiveSession();
            // An existing opened or closed session is handled immediately. Otherwise
            // openActiveSession may show a login screen and reports back through the callback,
            // which passes on the same states.
            if (session != null && (session.isOpened() || session.isClosed())) {    
            	onSessionStateChange(session, session.getState(), null);
            } else {
            	// Open a session, showing the login UI if needed
                Session.openActiveSession(this, true, new Session.StatusCallback() {
            			
        			@Override
        			public void call(Session session, SessionState state, Exception exception) {
        				if (session != null && (session.isOpened() || session.isClosed())) {    

        					onSessionStateChange(session, session.getState(), null);
        	            }
        			}
        		});
            }
            uiHelper.onResume();

		 
	  }
	  
	  
	  /**
	   * Only an opened session leads to publishing; a closed one is only logged.
	   */
	  private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		    if (state.isOpened()) {
		    	publishAfterSession ();
		    	Log.i("", "Logged in...");
		    	
		    } else if (state.isClosed()) {
		    	Log.i("", "Logged out...");
		    }
		}
	  
	  private void publishAfterSession () {
		  // Create parameters for the post.
	       Bundle postParams = new Bundle();
	       // Uses the same name and description text as the share dialog in shareOnFb, including
	       // dropping the last four characters of callCost.
	       postParams.putString("name", String.format(getResources().getString(R.string.ShareFeedMessage0), FragmentCompare.CallCountryDestination == null ? "" : FragmentCompare.CallCountryDestination));
	       postParams.putString("caption", "WWW.DIALER.EXAMPLE");
	       postParams.putString("description", String.format(getResources().getString(R.string.ShareFeedMessage1), FragmentCompare.callProvider, String.copyValueOf(FragmentCompare.callCost.toCharArray(), 0, FragmentCompare.callCost.length() - 4)));
	       postParams.putString("link", "http://dialer.example/");
	       
	       WebDialog feedDialog = (
	    	        new WebDialog.FeedDialogBuilder(this,
	    	            Session.getActiveSession(),
	    	            postParams))
	    	        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	    	            @Override
	    	            public void onComplete(Bundle values,
	    	                FacebookException error) {
	    	                // On success, a missing post_id is treated as a cancel; a cancel
	    	                // exception gets the same message, and any other error gets a generic
	    	                // one.
	    	                if (error == null) {
	    	                    // When the story is posted, echo the success.
	    	                    final String postId = values.getString("post_id");
	    	                    if (postId != null) {
	    	                       Toast.makeText(getApplicationContext(), "Posted On Facebook", Toast.LENGTH_SHORT).show();
	    	                    } else {
	    	                        // User clicked the Cancel button
	    	                       Toast.makeText(getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT).show();
	    	                    }
	    	                } else if (error instanceof FacebookOperationCanceledException) {
	    	                    // User clicked the "x" button
	    	                       Toast.makeText(getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT).show();
	    	                } else {
	    	                    // Generic, ex: network error
	    	                    Toast.makeText(getApplicationContext(), "Error posting story", Toast.LENGTH_SHORT).show();
	    	                }
	    	            }

	    	        })
	    	        .build();
	    	    feedDialog.show();
	  }

	  @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	// Only results for the default Facebook authorize request code are forwarded to the
	    	// active session; other results are ignored.
	    	if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE)
	    		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);   	
		 
	    }


	/**
	 * Adapter over the contactsPhones maps. getCount uses the array length and getView reuses
	 * convertView, so every row property must be set again for each position.
	 */
	private class ContactPhonesAdapter extends ArrayAdapter {

        private Context context;
        private int layoutResourceId;
        private Map[] data;

        public ContactPhonesAdapter(Context context, int resource, Map[] objects) {
            super(context, resource, objects);

            this.data = objects;
            this.context = context;
            this.layoutResourceId = resource;
        }

        @Override
        public int getCount() {
            return data.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // Inflates a new row only when no recycled row is available.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(layoutResourceId, parent, false);
            }

            // When the contact is a favorite, every phone row gets the star; otherwise a recycled
            // row loses it.
            if (isFavorite) {
                TextView tvPhone = (TextView) row.findViewById(R.id.tvCellPhone);
                tvPhone.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.star, 0);
            } else {
                ((TextView) row.findViewById(R.id.tvCellPhone)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // Reads the "prefix" and "phone" keys that viewDidLoad writes into each map.
            Map item = data[position];

            TextView tvCellNumberPrefix = (TextView) row.findViewById(R.id.tvCellNumberPrefix);
            tvCellNumberPrefix.setText(item.get("prefix").toString());

            TextView tvPhone = (TextView) row.findViewById(R.id.tvCellPhone);
            tvPhone.setText(item.get("phone").toString());

            return row;
        }
    }
}
