/*
 * Shows the user which call provider is cheapest for one destination, then dials through the
 * chosen one and records the call. onCreate parses the rate, country and plan JSON from the intent
 * extras into lists and loads the provider file. It keeps only providers that have a plan row for
 * the destination's mobile flag, gives each its lowest matching rate, sorts them cheapest first
 * and lists them. The dial button adds the provider's dial code to the number and either returns
 * it to the caller or confirms and calls. The static rate list, plan list and indexSelected are
 * read later by the static setCallDetails, which logs the call locally and posts it through
 * postCall.
 */
package com.tornezo.tornezo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.content.CursorLoader;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCompare extends Activity {

    ListView lvCompare;
    /**
     * Providers shown in the list, filled by parseProvider and sorted in place by initListView.
     * The adapter holds this same list object.
     */
    List<Provider>items = new ArrayList<Provider>();
    List<Country> countryList = new ArrayList<Country>();
    /**
     * Static so the static setCallDetails and postCall can read it after this screen is gone. Row
     * i here and row i of planList are always read together at the same index.
     */
    static List<Rate> rateList = new ArrayList<Rate>();
    static List<Plan> planList = new ArrayList<Plan>();

    JSONObject jsonObject ;
    String country;
    String rate;
    String name;
    String number;
    int isMobile;
    int resId;
    int withResult;
    /**
     * Row of rateList and planList chosen on the last dial tap. onCreate does not reset it, so it
     * keeps its last value until another tap sets it.
     */
    static int indexSelected=0;
    ProgressBar progressBar;

    /**
     * One shared Call object that each setCallDetails run overwrites field by field.
     */
    static Call call = new Call();
    /**
     * These four strings are set by setCallDetails from the last processed call.
     */
    public static String callLengthTotal;
    public static String callProvider;
    public static String callCost;
    public static String CallCountryDestination;
    public static Context cont;
    /**
     * Set to true whenever the call log gives a non-null duration; nothing here sets it back to
     * false.
     */
    public static boolean isPassed16Seconds;
    String plan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_compare);
        lvCompare = (ListView)findViewById(R.id.lvCompare) ;
        // Kept so dialTo can hand this activity to showDialog.
        cont=this;
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        // The lists are static, so they are cleared here to stop rows from an earlier opening from
        // adding up.
        rateList.clear();
        countryList.clear();
        planList.clear();
        Intent iin = getIntent();
        Bundle b = iin.getExtras();
        // Without extras all three lists stay empty, getPos finds no plan for any provider, and
        // the list shows nothing.
        if(b!=null) {
            rate = b.getString("rate");
            country = b.getString("country");
            plan = b.getString("plan");
            name = b.getString("name");
            resId = b.getInt("imageRes");
            number = b.getString("number");
            withResult = b.getInt("withResult");
            isMobile = b.getInt("isMobile");

            JSONArray jsArrayRate = null;
            JSONArray jsArrayCountry = null;
            JSONArray jsArrayPlan = null;
            try {
                jsArrayRate = new JSONArray(rate);
                jsArrayCountry = new JSONArray(country);
                jsArrayPlan = new JSONArray(plan);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The lists must be filled before parseProvider runs at the end of onCreate, because
            // filtering and rates read them.
            parseRatesData(jsArrayRate);
            parseCountryData(jsArrayCountry);
            parsePlanData(jsArrayPlan);
        }
        getActionBar().setTitle(name);

        addImageOnActionBar();

        jsonObject = FileHelper.getFile(this, "provider");
        parseProvider(jsonObject);
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK with no data, so the caller can tell a plain back press from a dial
        // tap.
        setResult(RESULT_OK, null);
        SharedPreferencesHelper.getInstance(this).getBoolean("cameFromLastCall",false);
        finish();
    }

    /**
     * Adds image on logo place inside the activity's action bar
     *
     */
    private void addImageOnActionBar() {

        final ActionBar actionBar = getActionBar();
        // ORs the custom-view flag into the existing options so the other display options stay as
        // they are.
        actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);

        ImageView imageView=new ImageView(actionBar.getThemedContext());
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#922E3C")));

        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // resId comes from the "imageRes" extra and is 0 when that extra is absent.
        imageView.setImageResource(resId);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        // These values are raw pixels and replace the WRAP_CONTENT size set above.
        layoutParams.height = 82;
        layoutParams.width = 82;
        layoutParams.rightMargin = 10;
        imageView.setLayoutParams(layoutParams);
        actionBar.setCustomView(imageView);

    }

    /**
     * Appends one Rate per array element, in order. An element whose keys fail to parse is
     * skipped, so every later row in this list sits one place earlier than its partner in
     * planList.
     */
    private void parseRatesData(JSONArray jsArray){
        for(int i=0; i < jsArray.length(); i++) {
            try {
                Rate rate = new Rate();
                rate.setProviderId(jsArray.getJSONObject(i).getString("ProviderId"));
                rate.setDeleted(jsArray.getJSONObject(i).getBoolean("IsDeleted"));
                rate.setRate(jsArray.getJSONObject(i).getDouble("Rate"));
                rate.setOriginatingCountryId(jsArray.getJSONObject(i).getInt("OriginatingCountryId"));
                rate.setDestinationCountryId(jsArray.getJSONObject(i).getInt("DestinationCountryId"));
                rate.setIsMobile(jsArray.getJSONObject(i).getInt("IsMobile"));

                rateList.add(rate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one Country per element in the same way; an element that fails to parse is skipped.
     */
    private void parseCountryData(JSONArray jsArray){
        for(int i=0; i < jsArray.length(); i++) {
            try {
                Country country = new Country();
                country.setCountryName(jsArray.getJSONObject(i).getString("CountryName"));
                country.setCountryNameEn(jsArray.getJSONObject(i).getString("CountryNameEn"));
                country.setISOCode(jsArray.getJSONObject(i).getString("ISOCode"));
                country.setDeleted(jsArray.getJSONObject(i).getBoolean("isDeleted"));
                country.setUTCDiffInHours(jsArray.getJSONObject(i).getInt("UTCDiffInHours"));

                countryList.add(country);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one Plan per element. getPos and prepareToCompare match on its calling code, and its
     * index picks the rateList row.
     */
    private void parsePlanData(JSONArray jsArray){
        for(int i=0; i < jsArray.length(); i++) {
            try {
                Plan plan = new Plan();
                plan.setCallingCode(jsArray.getJSONObject(i).getString("CallingCode"));
                plan.setPlanNameEn(jsArray.getJSONObject(i).getString("PlanNameEn"));
                plan.setPlanAliasId(jsArray.getJSONObject(i).getInt("PlanAliasId"));
                plan.setPlanType(jsArray.getJSONObject(i).getInt("PlanType"));
                plan.setPlanId(jsArray.getJSONObject(i).getInt("PlanId"));
                plan.setDeleted(jsArray.getJSONObject(i).getBoolean("IsDeleted"));

                planList.add(plan);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the lowest rate of the plans that have this dial code and the same isMobile as the
     * destination. Returns 0 when nothing matches, and a 0 sorts to the top of the list.
     */
    private double prepareToCompare(String dialCode) {
        // The first matching row sets the starting minimum. For matching rates 0.5, 0.3 and 0.8
        // the value goes 0.5, then 0.3, and 0.3 is returned.
        boolean first = true;
          double cheapestRate = 0;
            for (int i = 0; i < planList.size(); i++) {
                // Walks planList but reads rateList at the same index, so rateList must have at
                // least as many rows as planList.
                if (dialCode.equals(planList.get(i).getCallingCode()) && rateList.get(i).getIsMobile() == isMobile) {
                    if (first == true) {
                        cheapestRate = rateList.get(i).getRate();
                         first=false;
                    } else {
                    if (rateList.get(i).getRate() < cheapestRate) {
                        cheapestRate = rateList.get(i).getRate();
                    }
                }
            }
        }
        return cheapestRate;
    }

    private void initListView() {
        // Each provider's cheapest rate is stored once here. The sort and setIndexSelected both
        // read the stored value.
        for(Provider p : items){
            p.setRateCompare(prepareToCompare(p.getDialCode()));
            }
        // Sorts ascending by rate. Collections.sort is stable, so providers with equal rates keep
        // their file order.
        Collections.sort(items, new Comparator<Provider>() {
            public int compare(Provider c1, Provider c2) {
                return Double.compare(c1.getRateCompare(), c2.getRateCompare());
            }
        });
           CompareAdapter adapter = new CompareAdapter(this,items);

        lvCompare.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Parsing, filtering and sorting all run on the UI thread, so the progress bar is hidden
        // as soon as the adapter is set.
        progressBar.setVisibility(View.INVISIBLE);
       }

    private void parseProvider(JSONObject json){
        items.clear();
        // Set to true when the stored carrierId is "016" or the stored providerId is "133". Only
        // then can a provider whose dial code is "016" pass the filter below.
        boolean showGolan=false;
        if(SharedPreferencesHelper.getInstance(this).getString("carrierId", "").equals("016") ||
                SharedPreferencesHelper.getInstance(this).getString("providerId","").equals("133") )
            showGolan = true;

            try {
            // Data.list is looked up again on every pass. A missing key jumps to the catch and
            // ends the loop, but providers added so far are still shown.
            for(int i = 0; i< json.getJSONObject("Data").getJSONArray("list").length(); i++) {
            Provider p = SystemHelper.parseProvider(json.getJSONObject("Data").getJSONArray("list").getJSONObject(i));
                Log.i("", rateList.toString() +
                        planList.toString() + countryList.toString());

                // Checks only the first plan row with this dial code, found by getPos. A provider
                // is dropped if that row has the other mobile flag, even when a later row matches.
                if (showGolan && getPos(p.getDialCode()) != -1 && rateList.get(getPos(p.getDialCode())).getIsMobile() == isMobile)
                    items.add(p);

                else if (getPos(p.getDialCode()) != -1 && !p.getDialCode().equals("016") && rateList.get(getPos(p.getDialCode())).getIsMobile() == isMobile)
                    items.add(p);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initListView();
    }

    /**
     * Linear scan that returns the first plan row whose calling code equals dialCode, or -1. A
     * null dialCode throws NullPointerException.
     */
    private int getPos(String dialCode) {
        for (int i = 0; i < planList.size(); i++) {
            if ( dialCode.equals( planList.get(i).getCallingCode())  ) {

                return i;
            }
        }
        return -1;
    }
        /**
         * Inner class, so its click handler can use getPos, fixNumber, dialTo and withResult from
         * the activity. Both list fields point to the same list, and nothing filters it.
         */
        class CompareAdapter extends BaseAdapter {

        // Declare Variables
        Context mContext;
        LayoutInflater inflater;
        List<Provider> filteredItems;
            List<Provider> originalItems;

        public CompareAdapter(Activity context,List<Provider> items) {
            originalItems = items;
            filteredItems=items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mContext = context;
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
            // The row id is just the position, since the rows have no stable id of their own.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            // A recycled row is reused as is. The text, image and click listener are all set again
            // below, so nothing from its earlier provider remains.
            if (view == null) {
                view = inflater.inflate(R.layout.item_compare, null);
            }
            final Provider currentProviderCell = filteredItems.get(position);

            TextView tvRate = (TextView) view.findViewById(R.id.tvCompareText);
            ImageView imgProvider = (ImageView) view.findViewById(R.id.img_provider);
            Button btnDial = (Button)view.findViewById(R.id.btnDial);

            // A new listener is made for each bind so that it captures this row's provider.
            btnDial.setOnClickListener(new Button.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent returnIntent = new Intent();
                    // Starts from the provider's first plan row; setIndexSelected may then move it
                    // to a row whose rate equals the stored compare rate.
                    indexSelected = getPos(currentProviderCell.getDialCode());
                    setIndexSelected(currentProviderCell);
                    String phoneNumber = fixNumber(currentProviderCell.getDialCode());
                    returnIntent.putExtra("number",phoneNumber);
                    // withResult is 0 when the extra is missing, since getInt then returns 0. In
                    // that case the number goes back to the caller with RESULT_FIRST_USER;
                    // otherwise the call is made from this screen.
                    if(withResult == 0) {
                        setResult(Activity.RESULT_FIRST_USER, returnIntent);
                        finish();
                    }
                    else {
                        dialTo(phoneNumber);
                    }
                }
            });

            // Computes the rate again rather than reading getRateCompare. String.format uses the
            // default locale, so 0.3 shows as "0.30" or "0,30" depending on the device.
            tvRate.setText(String.format("%.2f",prepareToCompare(currentProviderCell.getDialCode())));
            // Looks up a drawable named "p" plus the provider id; getIdentifier returns 0 when
            // there is none.
            int resId = mContext.getResources().getIdentifier("p" + currentProviderCell.getId(), "drawable", mContext.getPackageName());
            imgProvider.setImageResource(resId);
            return view;
        }
    }

    /**
     * Keeps the last index whose rate equals the provider's compare rate exactly and whose calling
     * code equals the provider id. If none matches, the provider's first plan row set on click
     * remains.
     */
    private void setIndexSelected(Provider currentProviderCell) {
        Log.i("",planList.toString());
        // Uses == on doubles. This can only match a row whose rate is exactly the stored value,
        // such as the row the minimum was taken from.
        for(int i=0; i<rateList.size() ; i++){
            if(rateList.get(i).getRate() ==  (currentProviderCell.getRateCompare()) &&
                    planList.get(i).getCallingCode().equals(currentProviderCell.getId())) {
                indexSelected = i;
            }
        }
    }

    /**
     * Blocks its thread for at least three seconds, then queries the call log synchronously
     * through loadInBackground. The log is sorted newest first, and the newest outgoing call is
     * the one reported.
     */
    public static void setCallDetails(Context context,Date startDateTime) {
        StringBuffer sb = new StringBuffer();
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        CursorLoader cursorLoader = new CursorLoader(context,
                CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");

        Cursor managedCursor = cursorLoader.loadInBackground();

        managedCursor.moveToFirst();

        int number = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
        int duration = managedCursor.getColumnIndex(CallLog.Calls.DURATION);
        int type = managedCursor.getColumnIndex(CallLog.Calls.TYPE);
        // Look for an outgoing call (type 2)
        do {
            type = managedCursor.getColumnIndex(CallLog.Calls.TYPE);
            String callType = managedCursor.getString(type);
            int tt = Integer.valueOf(callType);

            if (tt == CallLog.Calls.OUTGOING_TYPE)
                break;

        } while (managedCursor.moveToNext());

        String phNumber = managedCursor.getString(number);
        String callDuration = managedCursor.getString(duration);
        // Any non-null duration sets the flag, "0" included.
        if(callDuration != null)
            isPassed16Seconds = true;
        managedCursor.close();

        // Without a start time, the call is dated now.
        if(startDateTime == null)
            startDateTime = new Date();

        call.setCallDate(SystemHelper.parseISOtoString(startDateTime));
        call.setPhoneNumber(phNumber);
        call.setCallLength(callDuration == null ? 0 : Integer.valueOf(callDuration));
        // Every rate-based field comes from row indexSelected. With no rates loaded it falls back
        // to rate 0, provider "", destination -1 and originating "".
        call.setCallRate(rateList.size() == 0 ? 0 : rateList.get(indexSelected).getRate());
        // Cost is the rate times the seconds divided by 60, all in double arithmetic. For example,
        // rate 0.5 and 90 seconds gives 45.0 / 60 = 0.75.
        call.setTotalCost(rateList.size() == 0 ? 0 : rateList.get(indexSelected).getRate()
                * call.getCallLength() / 60);
        // Reads planList at the same index; this is guarded by the size of rateList.
        call.setProviderId(rateList.size() == 0 ? "" : planList.get(indexSelected).getCallingCode());
        call.setIsMobile(rateList.size() == 0 ? 0 : rateList.get(indexSelected).getIsMobile());
        call.setDestinationCountryId(rateList.size() == 0 ? -1 : rateList.get(indexSelected).getDestinationCountryId());
        call.setOriginatingCountryId(rateList.size() == 0 ? "" : String.valueOf( rateList.get(indexSelected).getOriginatingCountryId()));

        callLengthTotal = SystemHelper.formatHoursAndMinutes(call.getCallLength());
        callProvider = call.getProviderId();
        // Two decimals in the default locale, followed by a fixed suffix.
        callCost = String.format("%.2f \u05e9\u05f4\u05d7", call.getTotalCost());
        // English names are used when the language is "en" and local names otherwise. If no
        // country is found, CallCountryDestination keeps its value from the previous call.
        if(SystemHelper.getCountryByCode(context,call.getDestinationCountryId()) != null)
        CallCountryDestination = SharedPreferencesHelper.getInstance(context).getString("language","en").equals("en")
                 ? SystemHelper.getCountryByCode(context,call.getDestinationCountryId()).CountryNameEn :
                SystemHelper.getCountryByCode(context,call.getDestinationCountryId()).CountryName;

        if (callLengthTotal == null) callLengthTotal = "";
        if (callProvider == null) callProvider = "";
        if (callCost == null) callCost = "";

        AssetDatabaseOpenHelper db = new AssetDatabaseOpenHelper(context);

        // The row is saved locally before posting, and its rowId is passed on so that returned
        // server ids can be attached to it.
        long rowId = db.insertCalls(call.getCallDate(),call.getProviderId(),call.getPhoneNumber(),
                call.getDestinationCountryId(),call.getOriginatingCountryId(),call.getCallLength(),
                call.getCallRate(),call.getTotalCost(),call.getContactRecordId());

        // Posts only when the log gave a duration. Integer.valueOf throws NumberFormatException on
        // text that is not a number.
        if(callDuration != null && Integer.valueOf(callDuration) >= 0)
            postCall(call, context, rowId);

        Log.i("","");
    }

    public static void postCall(Call _call,final Context context, final long rowId) {
        // Builds the payload {"Calls":{"Collection":[object]}} together with a separate
        // {"type":"6"} object, and both are passed to the request.
        JSONObject object = new JSONObject();
        JSONArray collection = new JSONArray();
        JSONObject calls = new JSONObject();
        JSONObject type = new JSONObject();
        try {
            DecimalFormat precision = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

            object.put("PhoneNumber",_call.getPhoneNumber());
            // The user id is stored as a string and parsed here, with "0" when it is absent.
            object.put("UserId",Integer.valueOf(SharedPreferencesHelper.getInstance(context).getString("userId","0")));
            object.put("CallDate", (SystemHelper.getISOTime(_call.getCallDate()) != null ? SystemHelper.getISOTime(_call.getCallDate()):""));
            object.put("CallLength", _call.getCallLength());
            // Country ids are sent only when a destination is known; -1 is the value
            // setCallDetails uses when no rates are loaded.
            if(_call.getDestinationCountryId() != -1) {
                object.put("DestinationCountryId", (_call.getDestinationCountryId()));
                object.put("OriginatingCountryId", Integer.valueOf(_call.getOriginatingCountryId()));
            }
            // Round-trips through "0.00", with a "." in any locale, to send two decimals. For
            // example, 1.234 becomes 1.23.
            object.put("TotalCost",  Double.valueOf(precision.format(_call.getTotalCost())));
            object.put("CallRate",  Double.valueOf(precision.format(_call.getCallRate())));
            object.put("CallServerId", 0);
            // ProviderId comes from the static selected rate row, not from _call, and is -1 when
            // no rates are loaded.
            object.put("ProviderId", Integer.valueOf(rateList.size() == 0 ? "-1" : rateList.get(indexSelected).getProviderId()));

            collection.put(object);

            JSONObject collectionObj = new JSONObject();
            collectionObj.put("Collection",collection);

            calls.put("Calls", collectionObj);

            type.put("type", "6");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new HttpMethodHelper.Post() {

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // A null result is reported as a connection problem. Otherwise the Status object
                // decides between saving server ids and showing the server's message.
                if (result != null) {
                    JSONObject responseObj;
                    try {
                        responseObj = new JSONObject(result);
                        if (responseObj.getJSONObject("Status").getBoolean("IsSucceed")) {
                            JSONArray array = responseObj.getJSONArray("ServerIds");
                            for(int i=0; i<array.length(); i++) {
                                // Each returned server id is stored against the same local rowId,
                                // with a new helper for every id.
                                AssetDatabaseOpenHelper db = new AssetDatabaseOpenHelper(context);
                                int serverId = array.getInt(i);
                                boolean isSuccess = db.insertCallServerId(rowId, serverId);
                                Log.i("",""+isSuccess);
                            }
                        } else
                            Toast.makeText(context,responseObj.getJSONObject("Status").getString("ErrorMessage"),Toast.LENGTH_LONG).show();


                        Log.i("result", responseObj.toString());
                     } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else
                    Toast.makeText(context,"Connection Problem",Toast.LENGTH_LONG).show();
             }
        }.execute(calls,type);
    }


    /** Shows call dialog to user with the given parameters */
    private void showDialog(final String number,String title, final Activity activity) {

        // The dialog shows the number to be dialled as its message.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity).setMessage(number).setTitle(title);
        alertDialog.setPositiveButton(activity.getResources().getString(R.string.btn_ok_picker), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ACTION_CALL starts the call directly without the dialer screen, which needs the
                // CALL_PHONE permission.
                Intent intent = new Intent(android.content.Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + number));
                SharedPreferencesHelper.getInstance(activity).setString("currentNumber", number);
                SharedPreferencesHelper.getInstance(activity).setString("currentDate", String.valueOf(System.currentTimeMillis()));
                // The first three characters are saved as the prefix; a number shorter than three
                // characters throws StringIndexOutOfBoundsException.
                SharedPreferencesHelper.getInstance(activity).setString("currentNumberPrefix", number.substring(0, 3));
                startActivity(intent);
            }
        });
        alertDialog.setNegativeButton(activity.getResources().getString(R.string.btn_cancel_picker), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog alert = alertDialog.create();
        // A transparent window background lets the dialog's layout set its own look.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alert.show();
    }

    private void dialTo(String phoneNumber) {
        // These preferences are written before the dialog opens, so they remain even if the user
        // cancels. On OK, showDialog writes currentNumber and currentDate again with a later time.
        SharedPreferencesHelper.getInstance(this).setInt("callFrom", 1);
        SharedPreferencesHelper.getInstance(this).setBoolean("listener", true);
        SharedPreferencesHelper.getInstance(this).setString("currentNumber", phoneNumber);
        SharedPreferencesHelper.getInstance(this).setString("currentDate", String.valueOf(System.currentTimeMillis()));

        showDialog(phoneNumber, "",(Activity) cont);
    }

    /**
     * Removes a leading "+" or "00", then drops a leading "01" plus one more digit, then puts the
     * dial code in front. With dial code "013" and number "0181234567" the result is "013" +
     * "1234567". Numbers shorter than three characters throw.
     */
    private String fixNumber(String dialCode){
        String numToDial = number;
        if(number.startsWith("+")){
            numToDial = number.substring(1);
        }
        if(number.startsWith("00")){
            numToDial = number.substring(2);
        }
        if(numToDial.charAt(0) == '0' && numToDial.charAt(1) == '1' && Character.isDigit(numToDial.charAt(2)))
            return dialCode + numToDial.substring(3);

        return dialCode + numToDial;
    }
}
