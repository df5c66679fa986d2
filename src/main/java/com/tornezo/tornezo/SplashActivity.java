/*
 * Splash screen that runs at launch: it clears a local database file, picks a stored language on
 * the first run and fetches two provider lists when a network is present. After a fixed two-second
 * delay it opens the tutorial, sign-up or main screen, depending on stored preferences. A second
 * path fetches a compressed rates, countries and plans update, writes it to the asset database in
 * one background transaction, and only then moves on. SharedPreferencesHelper holds the state
 * shared across launches: firstTime, language, login and tutorial.
 */
package com.tornezo.tornezo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    /**
     * Static, so it holds the manager obtained by the most recent onCreate.
     */
    public static ConnectivityManager connectivityManager;
    /**
     * True until the first onResume, so that onResume can tell the resume that directly follows
     * creation from a later return to this screen.
     */
    boolean onCreate = true;

    /**
     * Static dialog shown while an update is written; it is dismissed either when UpdateDataBase
     * completes or right away when all three update arrays are empty.
     */
    static ProgressDialog spinnerDialog;

    ProgressBar progressBar;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppsFlyerLib.sendTracking(getApplicationContext());

        // Removes the asset.db file on every creation of this screen, before any code here opens a
        // database.
        this.deleteDatabase("asset.db");

        Log.e("Test", "started Splash");
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Window features must be requested before setContentView, or Android throws an exception.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_splash);
        context = this;

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Defaults to true when the key has never been written, so a fresh install takes the
        // first-run branch below.
        boolean firstTime = SharedPreferencesHelper.getInstance(getApplicationContext()).getBoolean("firstTime", true);
        SharedPreferencesHelper.getInstance(getApplicationContext()).setBoolean("listener", false);

        String dbDate = FileHelper.getFileFromAsset(this, "date_update.json");

        // A malformed date file lands in the catch, which only prints the stack trace and lets
        // startup continue.
        try {
            JSONObject jsonDate = new JSONObject(dbDate);
            jsonDate.getString("Date");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (firstTime)//first time
        {
            // Only the country code decides the language. "US" gives "en", while "IL" and any
            // other code, for example "FR", give "iw".
            String locale = getResources().getConfiguration().locale.getCountry();

            if (locale.equals("US") || locale.equals("IL")) {
                if (locale.equals("US")) {
                    SharedPreferencesHelper.getInstance(getApplicationContext()).setString("language", "en");
                } else//IW
                {
                    SharedPreferencesHelper.getInstance(getApplicationContext()).setString("language", "iw");
                }
            } else {
                SharedPreferencesHelper.getInstance(getApplicationContext()).setString("language", "iw");
            }

            // Starts the user as noLogin, so after the tutorial startMainActivity sends them to
            // sign-up.
            SharedPreferencesHelper.getInstance(getApplicationContext()).setString("login", String.valueOf(SystemHelper.Login.noLogin));
            // The lists are fetched only when connected. An offline first run still clears
            // firstTime, so later launches fetch them in the else branch instead.
            if (HttpMethodHelper.isNetworkConnected(context)) {
                Log.e("Test", "if");

                getCellProviders();

                getProviders();
            }

            // Set as soon as the requests are started, not when their responses arrive.
            SharedPreferencesHelper.getInstance(getApplicationContext()).setBoolean("firstTime", false);
        } else //not first time
        {
            if (HttpMethodHelper.isNetworkConnected(context)) {
                Log.e("Test", "else");

                // Applies the stored language to the resources before the screen moves on.
                updateUserLang();

                getCellProviders();

                getProviders();

            }
        }

        // The delayed message is handled on the main thread. After 2000 ms it calls
        // startMainActivity whether or not the provider requests have returned.
        Handler timerHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                startMainActivity();
            }
        };
        timerHandler.sendEmptyMessageDelayed(0, 2000);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume after onCreate keeps the screen open. Any later resume, such as coming
        // back from the next screen, closes it.
        if (!onCreate)
            finish();
        onCreate = false;

    }

    /**
     * Reads "language" (default "en"), makes it the JVM default locale and pushes it into the base
     * context's resource configuration, so resources loaded afterwards use that language.
     */
    private void updateUserLang() {
        String lang = SharedPreferencesHelper.getInstance(getApplicationContext()).getString("language", "en");
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Runs the Get task with argument "3". Its onPostExecute runs on the main thread: when
     * IsSucceed is true the whole response is saved under "cell_provider", otherwise the server's
     * ErrorMessage is shown as a toast. Parse errors are only printed.
     */
    private void getCellProviders() {
        new HttpMethodHelper.Get() {
            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject resultObj = new JSONObject(result);
                    JSONObject status = resultObj.getJSONObject("Status");
                    if (status.getBoolean("IsSucceed")) {
                        FileHelper.saveFile(resultObj, getApplicationContext(), "cell_provider");
                    } else {
                        Toast.makeText(getApplicationContext(), resultObj.getJSONObject("Status").getString("ErrorMessage"), Toast.LENGTH_LONG).show();
                    }
                    Log.i("result", resultObj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Called after handling, so any base-class completion work in HttpMethodHelper.Get
                // still runs.
                super.onPostExecute(result);
            }
        }.execute("3");

    }

    /**
     * Same flow as getCellProviders, but with argument "7" and storage under "provider".
     */
    private void getProviders() {
        new HttpMethodHelper.Get() {
            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject resultObj = new JSONObject(result);
                    JSONObject status = resultObj.getJSONObject("Status");
                    if (status.getBoolean("IsSucceed")) {
                        FileHelper.saveFile(resultObj, getApplicationContext(), "provider");
                    } else {
                        Toast.makeText(getApplicationContext(), resultObj.getJSONObject("Status").getString("ErrorMessage"), Toast.LENGTH_LONG).show();
                    }
                    Log.i("result", resultObj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPostExecute(result);
            }
        }.execute("7");
    }

    /**
     * Builds the request suffix from the given date: for a date value d the task receives
     * "9&fromDate=d&gzip=true".
     */
    private void getListUpdate(String date) {
        new HttpMethodHelper.GetGZIP() {
            @Override
            protected void onPostExecute(String result) {
                JSONArray Rates;
                JSONArray Countries;
                JSONArray Plans;
                try {
                    // A null result means no response was read. The code shows a toast, moves on,
                    // and returns before super.onPostExecute.
                    if (result == null) {
                        Toast.makeText(getApplicationContext(), "Network Problem", Toast.LENGTH_LONG).show();
                        startMainActivity();
                        return;
                    }
                    JSONObject resultObj = new JSONObject(result);
                    JSONObject status = resultObj.getJSONObject("Status");
                    if (status.getBoolean("IsSucceed")) {

                        // When HasUpdates is false, the database is left as is and the app moves
                        // straight on.
                        Boolean hasUpdate = resultObj.getBoolean("HasUpdates");
                        if (hasUpdate) {
                            spinnerDialog = ProgressDialog.show(SplashActivity.this, getResources().getString(R.string.spinnerTitle), getResources().getString(R.string.ActivityLoadingDatabaseText));

                            Rates = resultObj.getJSONArray("Rates");

                            Countries = resultObj.getJSONArray("Countries");

                            Plans = resultObj.getJSONArray("Plans");

                            // If at least one array has entries, the rows are written off the main
                            // thread. Dismissing the dialog and moving on happen in the task's
                            // onPostExecute, whatever Boolean it returns.
                            if (Rates.length() > 0 || Countries.length() > 0 || Plans.length() > 0) {
                                new UpdateDataBase() {
                                    @Override
                                    protected void onPostExecute(Boolean aBoolean) {
                                        spinnerDialog.dismiss();
                                        startMainActivity();
                                        super.onPostExecute(aBoolean);
                                    }
                                }.execute(Rates, Countries, Plans);

                            } else {
                                spinnerDialog.dismiss();
                                startMainActivity();
                            }
                        } else {
                            startMainActivity();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), resultObj.getJSONObject("Status").getString("ErrorMessage"), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPostExecute(result);
            }
        }.execute("9&fromDate=" + date + "&gzip=true");
    }

    /**
     * Chooses the next screen. Without a finished tutorial it opens TutorialActivity; with the
     * tutorial done and login still noLogin it opens SignUpActivity; otherwise it opens
     * MainActivity. The tutorial and sign-up screens are started with NO_HISTORY, so they are not
     * kept in the back stack.
     */
    private void startMainActivity() {
        String loginType = SharedPreferencesHelper.getInstance(getApplicationContext()).getString("login", String.valueOf(SystemHelper.Login.noLogin));

        boolean didTutorial = SharedPreferencesHelper.getInstance(getApplicationContext()).getBoolean("tutorial", false);
        Intent intent = new Intent();

        if (didTutorial) {
            if (loginType.equals(String.valueOf(SystemHelper.Login.noLogin))) {
                AssetDatabaseOpenHelper openHelper = new AssetDatabaseOpenHelper(getApplicationContext());
                // Opens the asset database on the main thread before sign-up is started.
                openHelper.open();
                intent.setClass(this, SignUpActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            } else {
                intent.setClass(this, MainActivity.class);
            }


        } else {
            intent.setClass(this, TutorialActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }

        startActivity(intent);
    }

    /**
     * Performs the same asset database open as the sign-up branch, but on a background thread,
     * then logs "open".
     */
    private void openDbOnBackground() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                AssetDatabaseOpenHelper openHelper = new AssetDatabaseOpenHelper(getApplicationContext());
                openHelper.open();
                return "open";
            }

            @Override
            protected void onPostExecute(String s) {
                Log.i("TAG", s + "\n");
            }
        }.execute();

    }

    /**
     * Receives exactly three arrays in the order rates, countries, plans, and writes them on a
     * background thread. It returns true only when all three loops finish without a JSON error.
     */
    class UpdateDataBase extends AsyncTask<JSONArray, Void, Boolean> {


        @Override
        protected Boolean doInBackground(JSONArray... jsonArrays) {

            // One helper and one writable database serve all three loops. The database is passed
            // as sb to each update method so every row joins the same transaction.
            AssetDatabaseOpenHelper updateHelper = new AssetDatabaseOpenHelper(getApplicationContext());
            SQLiteDatabase sb = updateHelper.getWritableDatabase();
            boolean finishFlag = false;
            try {
                Log.i("start update array Rates,Countries,Plans" , "");
                // Rows from all three arrays are committed together at setTransactionSuccessful
                // and endTransaction.
                sb.beginTransaction();
                for (int i = 0; i < jsonArrays[0].length(); i++) {
                    JSONObject json = jsonArrays[0].getJSONObject(i);
                    // Each rate object must carry every key read here. A missing key or wrong type
                    // throws JSONException, which skips the rest and returns false.
                    updateHelper.updateRates(json.getInt("RateId"), json.getInt("OriginatingCountryId"), json.getInt("DestinationCountryId"), json.getInt("IsMobile"),
                            json.getString("PlanId"), json.getDouble("Rate"), sb, json.getString("Prefix"));
                }
                Log.i("finish Rates", " Rates sum = " + jsonArrays[0].length());

                for (int i = 0; i < jsonArrays[1].length(); i++) {
                    Log.i("start Countries", "start Countries");
                    JSONObject json = jsonArrays[1].getJSONObject(i);
                    updateHelper.updateCountries(json.getInt("CountryId"), json.getString("CountryCode"), json.getString("ISOCode"), json.getInt("UTCDiffInHours"),
                            json.getString("CountryName"), json.getInt("IsDeleted"), json.getString("CountryNameEn"), sb);
                }
                Log.i("finish Countries", " Countries sum = " + jsonArrays[1].length());

                for (int i = 0; i < jsonArrays[2].length(); i++) {
                    JSONObject json = jsonArrays[2].getJSONObject(i);
                    Log.i("start Plans", "start Plans");
                    // A JSON null turns into the string "null" and is replaced by "0" so that
                    // Integer.valueOf can parse it. For example, null becomes 0 and 12 becomes
                    // "12" and then 12.
                    String PlanAliasId = String.valueOf(json.get("PlanAliasId"));
                    if (PlanAliasId.equals("null"))
                        PlanAliasId = "0";

                    updateHelper.updatePlans(json.getInt("PlanId"), json.getString("PlanName"), json.getString("CallingCode"), json.getInt("PlanType"), json.getBoolean("IsDeleted"),
                            json.getString("PlanNameEn"), Integer.valueOf(PlanAliasId), json.getString("SelectionAlertText"), json.getString("SelectionAlertTextEn"), sb);
                }
                Log.i("finish Plans", " Plans sum = " + jsonArrays[2].length());

                // The order matters here: mark the transaction successful, end it to commit, then
                // close the database and the helper.
                sb.setTransactionSuccessful();
                sb.endTransaction();
                sb.close();
                updateHelper.close();
                sb.releaseReference();
                Log.v("Splash DB", "SB close");
                finishFlag = true;
                Log.i("finish update array Rates,Countries,Plans" , "");
            } catch (JSONException e) {
                Log.v("Splash DB", "SB close");
                sb.close();
                updateHelper.close();
                e.printStackTrace();
            }

            return finishFlag;
        }

    }


}
