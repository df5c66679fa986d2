/*
 * Runs a dial pad that prices an international number before dialing it. Typed, pasted or
 * button-pressed characters go into one shared EditText. Once the text is longer than six
 * characters and counts as international, the number is stripped of its prefix and looked up in
 * the asset database. One rate row per provider comes back, and a row is chosen and shown with its
 * price, country, local time and flag. Three static-or-field lists (rateList, planList,
 * countryList) hold query row i at index i, and FragmentCompare.indexSelected points into them.
 * The compare button, the call dialogs and the static setCallDetails/postCall pair, which prices,
 * stores and uploads a finished call, all read that selected row.
 */
package com.tornezo.tornezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.support.v4.content.CursorLoader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCall extends Fragment implements OnClickListener {
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

    private static final List<String> PERMISSIONS =
            Arrays.asList("publish_actions");

    private Context context;
    private String providerPackageId;
    private String carrierId;
    /**
     * Static and reassigned by every viewDidLoad, so it points at the field of the view created
     * last. All handlers read and change the typed number through it.
     */
    static EditText etViewDigits;
    private boolean pendingPublishReauthorization = false;
    /**
     * Row i of the last rates query is held at index i of rateList, planList and countryList.
     * parseListsResult fills the three together and initResultData removes from them together, so
     * they keep the same length. rateList and planList are static so the static setCallDetails and
     * postCall can price a call.
     */
    static List<Rate> rateList = new ArrayList<Rate>();
    static List<Plan> planList = new ArrayList<Plan>();
    /**
     * Shared call record. parseListsResult sets its country ids when the provider line first
     * appears. setCallDetails fills the rest before it is stored and posted.
     */
    static Call call = new Call();
    ImageView imgCountry;
    TextView tvDigitsProvider;
    /**
     * True while the provider line is visible. It picks slide-up versus slide-down and stops
     * parseListsResult from refreshing the country details on later keystrokes.
     */
    boolean isShow = false;
    TextView tvTime;
    List<Country> countryList = new ArrayList<Country>();
    /**
     * Set by addText on each edit past six characters and cleared when the field empties or
     * shrinks below seven. The compare and call buttons branch on it.
     */
    boolean isInternationalNumber = false;
    Animation slideUp;
    Animation slideDown;
    /**
     * Read only by setCallDetails, for the destination and originating country ids. All other
     * selection code in this class uses FragmentCompare.indexSelected.
     */
    static int indexSelected = 0;
    Button btnCompare;
    /**
     * Drawable id of the flag found from the ISO code, or 0 when getIdentifier finds none. It is
     * sent to the compare screen as imageRes.
     */
    int resId;
    /**
     * Mobile flag copied from the first rate row. Only rows with the same value compete in
     * initResultData, and the values 0 and 1 pick the name suffix.
     */
    int isMobile = 0;
    StringBuffer strWhere;
    String nameToCompare;
    String nameToCompareEn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(
                R.layout.fragment_call, container, false);

        // Both animations must exist before viewDidLoad, because the text watcher and the delete
        // button start them.
        slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);

        viewDidLoad(rootView);

        return rootView;
    }

    /**
     * Finds the views and wires every listener. btnCompare is bound last, so the text watcher,
     * which enables or disables it, must not run before this method ends.
     */
    private void viewDidLoad(View rootView) {
        context = this.getActivity();
        etViewDigits = (EditText) rootView.findViewById(R.id.tvDigits);
        imgCountry = (ImageView) rootView.findViewById(R.id.imgCountry);
        tvDigitsProvider = (TextView) rootView.findViewById(R.id.tvDigitsProvider);
        tvTime = (TextView) rootView.findViewById(R.id.tvTime);

        // A tap on the field hides the soft keyboard, so digits come from the on-screen buttons or
        // the long-press paste.
        etViewDigits.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager)context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            }
        });

        // A long press pastes the clipboard only when every character is a digit. "0501234567" is
        // appended, but "+9725..." or "050-123" append nothing, because '+' and '-' fail
        // Character.isDigit. Returning true consumes the press, so the field's own selection menu
        // does not open.
        etViewDigits.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                String pasteData = "";
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if(clipboard.hasPrimaryClip()){
                    ClipDescription description = clipboard.getPrimaryClipDescription();
                    ClipData data   = clipboard.getPrimaryClip();
                    // Only the first item of a plain-text clip is read. Any other clip type leaves
                    // pasteData empty, so the append below adds nothing.
                    if(data != null && description != null && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                        pasteData = String.valueOf(data.getItemAt(0).getText());
                }
                // paste only if the clipboard holds digits only
                for (Character singlechar : pasteData.toCharArray())
                {
                    if(!Character.isDigit(singlechar))
                    {
                        pasteData = "";
                        break;
                    }
                }
                etViewDigits.getText().append(pasteData);
                return true;
            }
        });

        // Runs after every change to the field, including button presses, pastes, deletes and
        // setText. It resets the display when the field is emptied and then re-checks the number.
        etViewDigits.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Acts only on the transition to empty while the line is shown. The 600 ms delay
                // lets the slide-down play before the view is made invisible.
                if((s.length() == 0) && (isShow)){
                    isShow = false;
                    isInternationalNumber = false;
                    btnCompare.setEnabled(false);
                    tvDigitsProvider.startAnimation(slideDown);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            tvDigitsProvider.setVisibility(View.INVISIBLE);
                        }
                    }, 600);
                    tvTime.setVisibility(View.INVISIBLE);
                    imgCountry.setImageResource(0);
                }
                // addText runs on every edit, so each keystroke past six characters repeats the
                // database lookup.
                addText(new StringBuffer(s));
            }
        });

        // Every keypad button uses this fragment's onClick, which switches on the view id.
        rootView.findViewById(R.id.btnDigit0).setOnClickListener(this);
        rootView.findViewById(R.id.btnDigit1).setOnClickListener(this);
        rootView.findViewById(R.id.btnDigit2).setOnClickListener(this);
        rootView.findViewById(R.id.btnDigit3).setOnClickListener(this);
        rootView.findViewById(R.id.btnDigit4).setOnClickListener(this);
        rootView.findViewById(R.id.btnDigit5).setOnClickListener(this);
        rootView.findViewById(R.id.btnDigit6).setOnClickListener(this);
        rootView.findViewById(R.id.btnDigit7).setOnClickListener(this);
        rootView.findViewById(R.id.btnDigit8).setOnClickListener(this);
        rootView.findViewById(R.id.btnDigit9).setOnClickListener(this);
        rootView.findViewById(R.id.btnDigitStar).setOnClickListener(this);
        rootView.findViewById(R.id.btnDigitHash).setOnClickListener(this);
        rootView.findViewById(R.id.btnDigitDelete).setOnClickListener(this);
        rootView.findViewById(R.id.btnDigitCall).setOnClickListener(this);

        // A long press on 0 appends "+". Returning true stops Android from also delivering the
        // normal click, which would append "0".
        rootView.findViewById(R.id.btnDigit0).setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                CharSequence phoneDigit = "";
                StringBuffer previousNumber = new StringBuffer(etViewDigits.getText().toString());
                phoneDigit = "+";
                etViewDigits.getText().append(phoneDigit);
                return true;
            }
        });

        btnCompare = (Button) rootView.findViewById(R.id.btnDigitComp);
        btnCompare.setOnClickListener(this);
        isnewInter = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, so returning to this tab never leaves the keyboard open over the
        // pad.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        InputMethodManager imm = (InputMethodManager)context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etViewDigits.getWindowToken(), 0);
    }

    /**
     * Reads phone_codes.json into one buffer sized by available(), then parses it. It returns null
     * on an IO error, and it also returns null when parsing fails, because jsonObject then stays
     * null.
     */
    public JSONObject getJSONFromAsset() {
        String json = null;
        JSONObject jsonObject = null;
        try {
            InputStream is = getActivity().getAssets().open("phone_codes.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
            try {
                jsonObject = new JSONObject(json);
                Log.i("", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return jsonObject;

    }

    @Override
    public void onClick(View v) {
        // Each digit append goes through the text watcher, which may look up rates right away.
        CharSequence phoneDigit = "";
        StringBuffer previousNumber = new StringBuffer(etViewDigits.getText().toString());
        switch (v.getId()) {
            case R.id.btnDigit1:
                phoneDigit = "1";
                etViewDigits.getText().append(phoneDigit);
                break;
            case R.id.btnDigit2:
                phoneDigit = "2";
                etViewDigits.getText().append(phoneDigit);
                break;
            case R.id.btnDigit3:
                phoneDigit = "3";
                etViewDigits.getText().append(phoneDigit);
                break;
            case R.id.btnDigit4:
                phoneDigit = "4";
                etViewDigits.getText().append(phoneDigit);
                break;
            case R.id.btnDigit5:
                phoneDigit = "5";
                etViewDigits.getText().append(phoneDigit);
                break;
            case R.id.btnDigit6:
                phoneDigit = "6";
                etViewDigits.getText().append(phoneDigit);
                break;
            case R.id.btnDigit7:
                phoneDigit = "7";
                etViewDigits.getText().append(phoneDigit);
                break;
            case R.id.btnDigit8:
                phoneDigit = "8";
                etViewDigits.getText().append(phoneDigit);
                break;
            case R.id.btnDigit9:
                phoneDigit = "9";
                etViewDigits.getText().append(phoneDigit);
                break;
            case R.id.btnDigitStar:
                phoneDigit = "*";
                etViewDigits.getText().append(phoneDigit);
                break;
            case R.id.btnDigit0:
                phoneDigit = "0";
                etViewDigits.getText().append(phoneDigit);
                break;
            case R.id.btnDigitHash:
                phoneDigit = "#";
                etViewDigits.getText().append(phoneDigit);
                break;
            // Sends the three lists as JSON strings plus the display name, typed number, flag id
            // and mobile flag. The English name replaces the other only when the saved language is
            // "en", which defaults to "iw".
            case R.id.btnDigitComp:
                Intent i = new Intent(getActivity(), FragmentCompare.class);

                JSONArray rates = convertRateListToJson(rateList);
                JSONArray country = convertCountryListToJson(countryList);
                JSONArray plan = convertPlanListToJson(planList);
                i.putExtra("rate", rates.toString());
                i.putExtra("country", country.toString());
                i.putExtra("plan", plan.toString());

                i.putExtra("name", nameToCompare);
                i.putExtra("number", etViewDigits.getText().toString());
                i.putExtra("withResult", 0);
                if (SharedPreferencesHelper.getInstance(getActivity()).getString("language", "iw").equals("en")) {
                    i.putExtra("name", nameToCompareEn);
                }
                i.putExtra("imageRes", resId);
                i.putExtra("isMobile", isMobile);

                // The activity, not this fragment, starts the compare screen, so its result goes
                // to the activity's onActivityResult with request code 1. A number that is not
                // international only shows an error.
                if (isInternationalNumber) {
                    getActivity().startActivityForResult(i, 1);
                } else {
                    SystemHelper.showErrorDialog(getString(R.string.MessageNotInternationalNumber), "", getActivity());
                }
                break;
            case R.id.btnDigitDelete:
                deleteLastCharFromTextView(etViewDigits);
                break;
            case R.id.btnDigitCall:
                // An empty field does nothing and 1 or 2 characters show an error. A
                // non-international number leads to the local-number prompt, whose OK dials it.
                if (etViewDigits.getText().toString().length() >= 1) {
                    if (etViewDigits.getText().toString().length() < 3) {
                        SystemHelper.showErrorDialog(getString(R.string.Incorrect_phone_number), "", getActivity());
                    } else {
                        if (isInternationalNumber) {
                            // The number to dial is the selected plan's calling code plus the
                            // number cleaned by fixNumber. It is stored in num before the dialog
                            // opens, because the dialog's OK handler saves num.
                            num = fixNumber(planList.get(FragmentCompare.indexSelected).getCallingCode(), etViewDigits.getText().toString());
                            showDialDialog(num, "", getActivity());
                        } else {
                            // A number that is not international gets the message_compare prompt.
                            // showDialog sees its first letter and dials the typed text instead of
                            // the message.
                            showDialog(getString(R.string.message_compare), "", getActivity());
                        }
                    }
                }
                break;

        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_FIRST_USER is handled, and its data must carry a "number" extra.
        if (resultCode == Activity.RESULT_FIRST_USER) {

            // The returned number becomes both the dialog text and num, and OK dials it.
            String num = data.getStringExtra("number");
            showDialog(num, "", getActivity());
            Log.i("", "" + requestCode + resultCode + data + num);
        }
    }

    /**
     * Only texts of 7 or more characters are checked. "0097212" is checked and "009721" is not.
     * The compare button is enabled even when the number is not international, and its click then
     * shows the not-international error.
     */
    public void addText(StringBuffer number) {
        if ((number.length() > 6)) {
            isInternationalNumber = SystemHelper.isInternationalNumber(getActivity(), String.valueOf(number));
            btnCompare.setEnabled(true);
            if (isInternationalNumber) {
                prepareToDial(number);
            }
        }
    }

    /**
     * Nothing changes when no country matches the code. Otherwise the time text comes from the
     * country's UTC offset, and the flag is the drawable named by the lowercase ISO code. A
     * missing drawable gives id 0, which clears the image.
     */
    private void setCountryDetails(int countryCode) {

        Country country = SystemHelper.getCountryByCode(getActivity(), countryCode);
        if (country != null) {

            tvTime.setText(SystemHelper.getTimeZone(country.getUTCDiffInHours()));
            tvTime.setVisibility(View.VISIBLE);
            resId = getResources().getIdentifier(country.getISOCode().toLowerCase(), "drawable", getActivity().getPackageName());
            imgCountry.setImageResource(resId);
        }
    }

    /**
     * Steps: reset the selected index, strip the international prefix, read the saved provider
     * ids, resolve plan aliases, build the WHERE clause, then parse and show the rows.
     */
    private void prepareToDial(StringBuffer number) {
        strWhere = new StringBuffer();

        FragmentCompare.indexSelected = 0;

        String phoneNumber = numberWithoutInternationalPrefix(new StringBuffer(number));

        String providerPlanId = SharedPreferencesHelper.getInstance(getActivity()).getString("providerId", "0");
        // The value that goes on to the alias lookup and the query is the saved "packegeId",
        // default "0".
        providerPlanId = SharedPreferencesHelper.getInstance(getActivity()).getString("packegeId", "0");

        carrierId = SharedPreferencesHelper.getInstance(getActivity()).getString("carrierId", "0");
        providerPackageId = SharedPreferencesHelper.getInstance(getActivity()).getString("providerPackageId", "0");

        // A plan found for the id with an alias id above 0 replaces the plan id. The package id,
        // when above 0, is resolved the same way. Both resolved values go into the query.
        // providerPackageId is also kept in the field that initResultData reads.
        Plan p = getLowestRateProviderForNumber(providerPlanId);

        Log.i("", "" + p);
        if (p != null) {
            if (p.getPlanAliasId() > 0) {
                providerPlanId = String.valueOf(p.getPlanAliasId());
            }
            if (Integer.valueOf(providerPackageId) > 0) {
                p = getLowestRateProviderForNumber(providerPackageId);
                if (p != null && p.getPlanAliasId() > 0) {
                    providerPackageId = String.valueOf(p.getPlanAliasId());
                }
            }
        }

        strWhere = SystemHelper.buildQueryDialing(phoneNumber, providerPackageId, providerPlanId);

        AssetDatabaseOpenHelper db = new AssetDatabaseOpenHelper(getActivity());
        Cursor c1 = db.getNumberRates(strWhere.toString());
        // When the query returns no rows, the lists keep their earlier contents and the display is
        // left as it was.
        if (c1.getCount() > 0) {
            parseListsResult(c1);
            initResultData(providerPackageId, c1);
            setTextDetails();
        }
        c1.close();
        db.close();
    }

    /**
     * An isMobile value other than 0 or 1 gives an empty suffix. The line reads name, suffix,
     * calling code, " - ", the rate to two decimals and a fixed suffix. A rate of 0.5 shows as
     * "0.50". String.format uses the default locale here, so the decimal separator can differ.
     */
    private void setTextDetails() {
        String mobile = "";
        if (isMobile == 0) {
            mobile = getString(R.string.IsMobileSuffix0);
        } else if (isMobile == 1) {
            mobile = getString(R.string.IsMobileSuffix1);
        }

        nameToCompare = countryList.get(FragmentCompare.indexSelected).getCountryName() + " " + mobile;
        nameToCompareEn = countryList.get(FragmentCompare.indexSelected).getCountryNameEn() + " " + mobile;
        String price = String.format("%.2f", rateList.get(FragmentCompare.indexSelected).getRate());
        String strHeb = countryList.get(FragmentCompare.indexSelected).getCountryName() + " " + mobile + " " + planList.get(FragmentCompare.indexSelected).getCallingCode() + " - " + price + " \u05e9\u05f4\u05d7";
        String strEn = countryList.get(FragmentCompare.indexSelected).getCountryNameEn() + " " + mobile + " " + planList.get(FragmentCompare.indexSelected).getCallingCode() + " - " + price + " \u05e9\u05f4\u05d7";
        tvDigitsProvider.setText(strHeb);
        if (SharedPreferencesHelper.getInstance(getActivity()).getString("language", "iw").equals("en")) {
            tvDigitsProvider.setText(strEn);
        }

        // Only the first display slides the line up. Later keystrokes just replace its text.
        if (!isShow) {
            isShow = true;
            tvDigitsProvider.setVisibility(View.VISIBLE);
            tvDigitsProvider.startAnimation(slideUp);
        }
    }

    /**
     * Picks FragmentCompare.indexSelected in stages. First it takes the last row whose provider
     * equals the saved carrierId with the same mobile flag. Then a strictly cheaper row of the
     * same flag replaces it. Last, duplicate rows of the carrier are dropped.
     */
    private void initResultData(String ProviderPlanId, Cursor c1) {

        String providerPlanId = SharedPreferencesHelper.getInstance(getActivity()).getString("carrierId", "0");
        // Row 0 fixes the mobile flag, so rows of the other type are never chosen.
        isMobile = rateList.get(0).getIsMobile();

        for (Rate r : rateList) {
            if (r.getProviderId().equals(providerPlanId)) {
                providerPlanId = r.getProviderId();
            }
        }

        // The loop has no break, so the last matching row wins. c1.getCount() equals
        // rateList.size() because parseListsResult added one entry per cursor row.
        for (int i = 0; i < c1.getCount(); i++) {
            if (providerPlanId.equals(rateList.get(i).getProviderId()) && rateList.get(i).getIsMobile() == isMobile) {
                FragmentCompare.indexSelected = i;
            }
        }

        // cheapestRate starts at row 0's rate, so a later row wins only when strictly cheaper, and the
        // first of equal rates is kept. Rates 0.30, 0.25, 0.25, 0.40 give index 1. If no row is
        // cheaper than row 0, the index set by the loop above stands.
        double cheapestRate = rateList.get(0).getRate();

        for (int i = 0; i < c1.getCount(); i++) {

            double r = rateList.get(i).getRate();
            if (rateList.get(i).getRate() < cheapestRate && rateList.get(i).getIsMobile() == isMobile) {
                cheapestRate = rateList.get(i).getRate();
                FragmentCompare.indexSelected = i;
            }

        }

        // The kept row is the first one whose provider equals the package id resolved in
        // prepareToDial and that has the same mobile flag. When none matches, no rows are removed.
        int selectedPlanProviderIndex = -1;
        for (int i = 0; i < rateList.size(); i++) {
            if (providerPackageId.equals(rateList.get(i).getProviderId()) && rateList.get(i).getIsMobile() == isMobile) {
                selectedPlanProviderIndex = i;
                break;
            }
        }

        if (selectedPlanProviderIndex != -1) {
            String callingCode = planList.get(selectedPlanProviderIndex).getCallingCode();

            // drop the other rows of the carrier, keeping the selected one
            for (int i = 0; i < rateList.size(); i++) {
                // Rows whose calling code equals carrierId are removed from all three lists at the
                // same index, so rows stay aligned; i-- re-checks the row that shifted into slot
                // i. If a removed row sits before the kept one, the kept index moves down: kept 3,
                // row 1 removed, kept becomes 2. The chosen index moves down the same way, and
                // when the chosen row itself is removed, the kept row of the carrier is chosen.
                if (i != selectedPlanProviderIndex && planList.get(i).getCallingCode().equals(carrierId)) {
                    rateList.remove(i);
                    planList.remove(i);
                    countryList.remove(i);
                    if (i < selectedPlanProviderIndex) {
                        selectedPlanProviderIndex--;
                    }
                    if (i < FragmentCompare.indexSelected) {
                        FragmentCompare.indexSelected--;
                    } else if (i == FragmentCompare.indexSelected) {
                        FragmentCompare.indexSelected = selectedPlanProviderIndex;
                    }
                    i--;
                }
            }
        }
    }

    /**
     * Rebuilds the three lists from scratch. The column order 0 to 11 is fixed by the query: rate,
     * mobile flag, both country names, ISO code, UTC offset, destination and originating ids,
     * prefix, plan name, calling code and provider id.
     */
    private void parseListsResult(Cursor c1) {
        rateList.clear();
        countryList.clear();
        planList.clear();
        if (c1.moveToFirst()) {
            do {
                Rate rate = new Rate();
                Country country = new Country();
                Plan plan = new Plan();
                rate.setRate(c1.getDouble(0));
                rate.setIsMobile(c1.getInt(1));
                country.setCountryName(c1.getString(2));
                country.setCountryNameEn(c1.getString(3));
                country.setISOCode(c1.getString(4));
                country.setUTCDiffInHours(c1.getInt(5));
                rate.setDestinationCountryId(c1.getInt(6));
                rate.setOriginatingCountryId(c1.getInt(7));
                rate.setPrefix(c1.getInt(8));
                plan.setPlanNameEn(c1.getString(9));
                plan.setCallingCode(c1.getString(10));
                rate.setProviderId(c1.getString(11));
                rateList.add(rate);
                countryList.add(country);
                planList.add(plan);

            } while (c1.moveToNext());
        }

        // Only when nothing is shown yet are the flag and time set, and the call's country ids
        // copied from row 0. This needs at least one row, which prepareToDial checks before
        // calling.
        if (!isShow) {
            setCountryDetails(rateList.get(0).getDestinationCountryId());
            call.setDestinationCountryId(rateList.get(0).getDestinationCountryId());
            call.setOriginatingCountryId(String.valueOf(rateList.get(0).getOriginatingCountryId()));
        }
        Log.i("", countryList.toString() + rateList.toString() + planList.toString());

    }

    /**
     * Only the first row of the lookup is used: alias id from column 0 and calling code from
     * column 1. The method returns null when the lookup finds nothing.
     */
    private Plan getLowestRateProviderForNumber(String ProviderPlanId) {
        AssetDatabaseOpenHelper db = new AssetDatabaseOpenHelper(getActivity());

        Cursor c = db.getLowestRateProviderForNumber(ProviderPlanId);
        if (c.moveToFirst()) {

            Plan p = new Plan();
            p.setPlanAliasId(c.getInt(0));
            p.setCallingCode(c.getString(1));
            Log.i("", p.toString());
            c.close();
            return p;

        }
        c.close();
        return null;
    }

    /**
     * A leading "+" drops one character and "00" drops two, so "+4412345" and "004412345" both
     * give "4412345". The two-character check needs at least two characters, which addText's
     * length rule provides.
     */
    private String numberWithoutInternationalPrefix(StringBuffer number) {
        String ret;
        if (number.substring(0, 1).equals("+")) {
            ret = number.substring(1);
            return ret;
        } else if (number.substring(0, 2).equals("00")) {
            ret = number.substring(2);
            return ret;
        }
        // With no international prefix, the number is tested against every provider calling code
        // from the database. A number matching none comes back unchanged.
        ret = String.valueOf(number);

        AssetDatabaseOpenHelper db = new AssetDatabaseOpenHelper(getActivity());

        List<String> list = new ArrayList<String>();
        Cursor c = db.getAllProviderCallingCodes();
        if (c.moveToFirst()) {
            do {
                list.add(c.getString(0));
            } while (c.moveToNext());
        }
        c.close();

        // strip a leading provider calling code; return at once if a country code follows it
        for (String callingCode : list) {
            // With provider code "012" and number "01244123456", ret becomes "44123456". If "44"
            // is a country code, the strip and re-prepend on the next lines leave "44123456" and
            // it is returned. Otherwise the loop tries the remaining calling codes.
            if (ret.startsWith(callingCode)) {
                ret = number.substring(callingCode.length());
                List<String> countryCodes = new ArrayList<String>();
                Cursor c1 = db.getAllCountryCodes();
                if (c1.moveToFirst()) {
                    do {
                        countryCodes.add(c1.getString(0));
                    } while (c1.moveToNext());
                }
                c1.close();

                Log.i("", countryCodes.toString());
                for (String countryCode : countryCodes) {
                    if (ret.startsWith(countryCode)) {

                        ret = ret.substring(countryCode.length());
                        ret = countryCode + ret;
                        return ret;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Removes one character. setText also fires the text watcher, so addText re-checks the shorter
     * number.
     */
    public void deleteLastCharFromTextView(TextView tvViewDigits) {
        String text = tvViewDigits.getText().toString();
        if (text != null && text.length() > 0) {
            text = text.substring(0, text.length() - 1);
            tvViewDigits.setText(text);

            // The limit 7 matches addText's threshold. Going from 7 characters to 6 hides the
            // line, clears the international flag and disables compare.
            if ((text.length() < 7) && (isShow)) {
                isShow = false;
                isInternationalNumber = false;
                btnCompare.setEnabled(false);
                tvDigitsProvider.startAnimation(slideDown);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        tvDigitsProvider.setVisibility(View.INVISIBLE);
                    }
                }, 600);
                tvTime.setVisibility(View.INVISIBLE);
                imgCountry.setImageResource(0);
            }
        }

    }

    /**
     * Number the open dial dialog saves when OK is pressed. The call button, onActivityResult and
     * showDialog set it.
     */
    static String num;
    /**
     * message is the number to dial, or the local-number prompt (first letter T / מ), which dials
     * the typed number. Either is stored in the static num; num must have at least 3 characters,
     * because its first three are saved as the call provider and prefix.
     */
    private void showDialog(String message, String title, final Activity context) {

        // charAt(0) below requires a non-empty message.
        isnewInter = false;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context).setMessage(message).setTitle(title);
        num = message;
        if (message.charAt(0) == 'T' || message.charAt(0) == 'מ') {
            isnewInter = true;
            num = etViewDigits.getText().toString();
        }


        alertDialog.setPositiveButton(context.getResources().getString(R.string.btn_ok_picker), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                SharedPreferencesHelper.getInstance(context).setInt("callFrom", 0);
                // "listener" is saved as false when the local-number prompt leads to the call, and
                // as true when the message itself was the number.
                SharedPreferencesHelper.getInstance(getActivity()).setBoolean("listener", !isnewInter);
                isnewInter = false;

                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + num));
                SharedPreferencesHelper.getInstance(getActivity()).setString("currentNumber", num);
                SharedPreferencesHelper.getInstance(getActivity()).setString("currentDate", String.valueOf(System.currentTimeMillis()));
                // The first three characters of num are saved as the call provider and prefix.
                FragmentCompare.callProvider = num.substring(0, 3);
                SharedPreferencesHelper.getInstance(getActivity()).setString("currentNumberPrefix", num.substring(0, 3));

                startActivity(intent);
            }
        });

        alertDialog.setNegativeButton(context.getResources().getString(R.string.btn_cancel_picker), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        AlertDialog alert = alertDialog.create();
        // The transparent background lets the dialog layout's own shape show.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alert.show();
    }

    /**
     * "+" is stripped, then "00", and both can apply to "+00...". A number that then starts with
     * "01" plus a digit loses those three characters. With calling code "012", "+44123" gives
     * "01244123" and "0151234" gives "0121234". At least three characters must remain after
     * stripping for the charAt checks.
     */
    public static String fixNumber(String callingCode, String num) {
        String numberToDial = num;
        String cleanedNumber = num;

        // strip a leading + or 00
        if (cleanedNumber.startsWith("+")) {
            cleanedNumber = cleanedNumber.substring(1);
        }
        if (cleanedNumber.startsWith("00")) {
            cleanedNumber = cleanedNumber.substring(2);
        }
        // a number starting with "01" and a digit loses those three characters
        if (cleanedNumber.charAt(0) == '0' && cleanedNumber.charAt(1) == '1' && Character.isDigit(cleanedNumber.charAt(2))) {
            cleanedNumber = cleanedNumber.substring(3);
            numberToDial = callingCode + cleanedNumber;
        } else {
            numberToDial = callingCode + cleanedNumber;
        }

        return numberToDial;

    }

    /**
     * Always saves "listener" as true. currentNumber, currentNumberPrefix and callProvider read the static num, which
     * the call button sets to this same message just before opening the dialog.
     */
    private void showDialDialog(final String message, String title, final Activity context) {

        // Clearing isnewInter keeps a prompt dialog left open earlier from affecting a later one.
        isnewInter = false;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context).setMessage(message).setTitle(title);
        alertDialog.setPositiveButton(context.getResources().getString(R.string.KeypadCall), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                SharedPreferencesHelper.getInstance(context).setInt("callFrom", 0);
                SharedPreferencesHelper.getInstance(getActivity()).setBoolean("listener", true);
                SharedPreferencesHelper.getInstance(getActivity()).setString("currentNumber", num);
                SharedPreferencesHelper.getInstance(getActivity()).setString("currentDate", String.valueOf(System.currentTimeMillis()));
                FragmentCompare.callProvider = num.substring(0, 3);
                SharedPreferencesHelper.getInstance(getActivity()).setString("currentNumberPrefix", num.substring(0, 3));
                Intent intent = new Intent(Intent.ACTION_CALL);
                // The dialed number is message. The saved number and prefix come from num, which
                // the call button set to the same string.
                intent.setData(Uri.parse("tel:" + message));
                startActivity(intent);

            }
        });
        alertDialog.setNegativeButton(context.getResources().getString(R.string.btn_cancel_picker), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        AlertDialog alert = alertDialog.create();
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alert.show();
    }


    /**
     * Blocks the calling thread for three seconds before querying the call log. It then prices the
     * newest outgoing call from the selected rate row, stores it locally and posts it when a
     * duration was found.
     */
    public static void setCallDetails(Context context, Date startDateTime) {

        String phNumber;
        String callDuration;
        StringBuffer sb = new StringBuffer();

        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Sorted by DATE descending, so the first row is the newest call-log entry and each next
        // row is an older one.
        CursorLoader cursorLoader = new CursorLoader(context, CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");
        // loadInBackground runs the query on the current thread and returns its cursor.
        Cursor managedCursor = cursorLoader.loadInBackground();
        managedCursor.moveToFirst();
        CallLog.Calls.getLastOutgoingCall(context);
        int number = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
        int duration = managedCursor.getColumnIndex(CallLog.Calls.DURATION);
        int type = managedCursor.getColumnIndex(CallLog.Calls.TYPE);
        String callType;
        // Walks from the newest row and stops at the first outgoing entry. Number and duration are
        // then read from that row.
        do {
            callType = managedCursor.getString(type);
            if (Integer.valueOf(callType).intValue() == CallLog.Calls.OUTGOING_TYPE) {
                break;
            }
        } while (managedCursor.moveToNext());

        phNumber = managedCursor.getString(number);
        callDuration = managedCursor.getString(duration);

        // Any non-null duration sets isPassed16Seconds.
        if (callDuration != null) {
            FragmentCompare.isPassed16Seconds = true;
        }
        managedCursor.close();

        try {
            call.setCallDate(SystemHelper.parseISOtoString(startDateTime));
            call.setPhoneNumber(phNumber);
            // The call-log duration is in seconds, and the total divides by 60. A rate of 0.30 for
            // 90 seconds gives 0.45. With an empty rate list the rate, cost and mobile flag are 0
            // and the provider is "".
            call.setCallLength((callDuration != null) ? Integer.valueOf(callDuration).intValue() : 0);
            call.setCallRate((rateList.size() == 0) ? 0 : rateList.get(FragmentCompare.indexSelected).getRate());
            call.setTotalCost((rateList.size() == 0) ? 0 : ((rateList.get(FragmentCompare.indexSelected).getRate() * call.getCallLength()) / 60));
            call.setProviderId((rateList.size() == 0) ? "" : planList.get(FragmentCompare.indexSelected).getCallingCode());
            call.setIsMobile((rateList.size() == 0) ? 0 : rateList.get(FragmentCompare.indexSelected).getIsMobile());
            call.setDestinationCountryId((rateList.size() == 0) ? 0 : rateList.get(indexSelected).getDestinationCountryId());
            call.setOriginatingCountryId((rateList.size() == 0) ? "" : String.valueOf(rateList.get(indexSelected).getOriginatingCountryId()));
            Log.i("", "");

            FragmentCompare.callLengthTotal = SystemHelper.formatHoursAndMinutes(call.getCallLength());
            FragmentCompare.callProvider = call.getProviderId();
            FragmentCompare.callCost = String.format("%.2f \u05e9\u05f4\u05d7", call.getTotalCost());

            // The country name follows the saved language, which defaults to "en" here. It is set
            // only when the destination id matches a country.
            if (SystemHelper.getCountryByCode(context,call.getDestinationCountryId())!=null) {
                FragmentCompare.CallCountryDestination = SharedPreferencesHelper.getInstance(context).getString("language", "en").equals("en") ? 
                        SystemHelper.getCountryByCode(context, call.getDestinationCountryId()).CountryNameEn : 
                        SystemHelper.getCountryByCode(context, call.getDestinationCountryId()).CountryName;
            }
            
            // Empty strings replace nulls so the compare screen gets text for every summary field.
            if (FragmentCompare.callLengthTotal == null){
                FragmentCompare.callLengthTotal = "";
            }
                 
            if (FragmentCompare.callProvider == null){
                FragmentCompare.callProvider = "";
            }
                
            if (FragmentCompare.callCost == null){
                FragmentCompare.callCost = "";
            }
            
        } catch (Exception e) {
        }

        AssetDatabaseOpenHelper db = new AssetDatabaseOpenHelper(context);

        // The call is always inserted. The returned row id links any server ids that postCall
        // receives later.
        long rowId = db.insertCalls(call.getCallDate(), call.getProviderId(), call.getPhoneNumber(),
                call.getDestinationCountryId(), call.getOriginatingCountryId(), call.getCallLength(), call.getCallRate(), call.getTotalCost(), call.getContactRecordId());               

        // The call is posted only when a duration was read. A non-numeric duration would throw
        // from Integer.valueOf here.
        if (((callDuration != null) && (Integer.valueOf(callDuration).intValue() >= 0))) {
            postCall(call, context, rowId);
        }

        Log.i("", "");

    }

    /**
     * Sends {"Calls":{"Collection":[call]}} with type "6". Money is rounded to two decimals, with a
     * "." in any locale, and parsed back to a double. ProviderId is read from rateList at
     * FragmentCompare.indexSelected, or -1 when the list is empty.
     */
    public static void postCall(final Call callRecord, final Context context, final long rowId) {
        JSONArray calls = new JSONArray();
        JSONObject obj = new JSONObject();

        JSONObject callsObj = new JSONObject();
        JSONObject typeObj = new JSONObject();
        try {

            // Fixing Locale.US keeps "." as the separator, so Double.valueOf can parse the
            // formatted text. 1.005 is formatted and parsed back as a two-decimal double.
            DecimalFormat decim = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

            obj.put("PhoneNumber", callRecord.getPhoneNumber());
            // The saved userId, default "0", is sent as an integer.
            obj.put("UserId", Integer.valueOf(SharedPreferencesHelper.getInstance(context).getString("userId", "0")));
            obj.put("CallDate", ((SystemHelper.getISOTime(callRecord.getCallDate()) != null) ? SystemHelper.getISOTime(callRecord.getCallDate()) : ""));
            obj.put("CallLength", callRecord.getCallLength());

            obj.put("DestinationCountryId", callRecord.getDestinationCountryId());
            // OriginatingCountryId is sent as "" when missing and as an integer otherwise.
            obj.put("OriginatingCountryId", ((callRecord.getOriginatingCountryId() == null || callRecord.getOriginatingCountryId().isEmpty()) ? "" : Integer.valueOf(callRecord.getOriginatingCountryId())));

            obj.put("TotalCost", Double.valueOf(decim.format(callRecord.getTotalCost())));
            obj.put("CallRate", Double.valueOf(decim.format(callRecord.getCallRate())));
            obj.put("CallServerId", 0);
            obj.put("ProviderId", Integer.valueOf(rateList.size() == 0 ? "-1" : rateList.get(FragmentCompare.indexSelected).getProviderId()));

            calls.put(obj);

            JSONObject collectionObj = new JSONObject();

            callsObj.put("Calls", collectionObj.put("Collection", calls));

            typeObj.put("type", "6");


        } catch (JSONException e) {

            e.printStackTrace();
        }

        // The asynchronous Post task is passed the payload and the type object. onPostExecute runs
        // on the UI thread, so the toasts below can be shown.
        new HttpMethodHelper.Post() {
            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);

                if (result != null) {
                    try {
                        JSONObject object = new JSONObject(result);
                        JSONObject status = object.getJSONObject("Status");
                        Boolean isSucceed = status.getBoolean("IsSucceed");
                        // On success each returned server id is stored against the local rowId,
                        // one insert per id. On failure the server's ErrorMessage is shown. A null
                        // result shows a connection toast.
                        if (isSucceed) {

                            JSONArray serversId = object.getJSONArray("ServerIds");
                            for (int i = 0; i < serversId.length(); i++) {

                                AssetDatabaseOpenHelper db = new AssetDatabaseOpenHelper(context);
                                int serverIdCall = serversId.getInt(i);
                                boolean stored = db.insertCallServerId(rowId, serverIdCall);

                                Log.i("", "" + stored);
                            }

                        } else {
                            Toast.makeText(context, status.getString("ErrorMessage"), Toast.LENGTH_LONG).show();
                        }
                        Log.i("result", object.toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {

                    Toast.makeText(context, "Connection Problem", Toast.LENGTH_LONG).show();
                }
            }
        }.execute(callsObj, typeObj);
    }

    /**
     * One JSON object per row, in list order, so index i lines up across the three arrays sent to
     * the compare screen. A row that throws JSONException is skipped.
     */
    public JSONArray convertRateListToJson(List<Rate> rateList) {
        JSONArray rates = new JSONArray();

        for (int i = 0; i < rateList.size(); i++) {
            JSONObject rate = new JSONObject();
            try {
                rate.put("ProviderId", rateList.get(i).getProviderId());
                rate.put("IsDeleted", rateList.get(i).isDeleted());
                rate.put("Rate", rateList.get(i).getRate());
                rate.put("OriginatingCountryId", rateList.get(i).getOriginatingCountryId());
                rate.put("DestinationCountryId", rateList.get(i).getDestinationCountryId());
                rate.put("IsMobile", rateList.get(i).getIsMobile());
                rates.put(rate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return rates;

    }

    /**
     * The keys match what the compare screen reads. Here the deleted flag is written as
     * "isDeleted".
     */
    public JSONArray convertCountryListToJson(List<Country> countryList) {
        JSONArray countries = new JSONArray();

        for (int i = 0; i < countryList.size(); i++) {
            JSONObject country = new JSONObject();
            try {
                country.put("CountryName", countryList.get(i).getCountryName());
                country.put("CountryNameEn", countryList.get(i).getCountryNameEn());
                country.put("ISOCode", countryList.get(i).getISOCode());
                country.put("isDeleted", countryList.get(i).isDeleted());
                country.put("UTCDiffInHours", countryList.get(i).getUTCDiffInHours());
                countries.put(country);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return countries;

    }

    public JSONArray convertPlanListToJson(List<Plan> planList) {
        JSONArray plans = new JSONArray();

        // The loop is bounded by countryList's size, which equals planList's because rows are
        // added and removed from both at once.
        for (int i = 0; i < countryList.size(); i++) {
            JSONObject plan = new JSONObject();
            try {
                plan.put("CallingCode", planList.get(i).getCallingCode());
                plan.put("PlanNameEn", planList.get(i).getPlanNameEn());
                plan.put("PlanAliasId", planList.get(i).getPlanAliasId());
                plan.put("PlanType", planList.get(i).getPlanType());
                plan.put("PlanId", planList.get(i).getPlanId());
                plan.put("IsDeleted", planList.get(i).isDeleted());
                plans.put(plan);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return plans;

    }

    /**
     * True only from the moment showDialog receives the local-number prompt until its OK is
     * pressed or another dialog opens. OK saves its negation as "listener".
     */
    static boolean isnewInter;


    /**
     * Replaces the content of tab_frag and adds the change to the back stack under the fragment's
     * class name, so Back returns to the current screen.
     */
    public void switchFragment(Fragment fragment) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.replace(R.id.tab_frag, fragment);
        transaction.commit();
    }

}
