/*
 * Registration screen that collects name, surname, phone and email plus acceptance of the terms,
 * then signs the user up in two server round trips. The sign-in button validates the form and
 * posts the details along with plan and provider ids read from shared preferences. On success it
 * stores the returned user id in preferences and in the static userId, reveals the code layout and
 * disables sign-in. The enter button then posts the same details with that id and the typed code.
 * Its success triggers getUser, which caches the profile and, when the server reports IsRegister,
 * marks the login and opens MainActivity; the enter step depends on userId being set by the first
 * post.
 */
package com.tornezo.tornezo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration activity
 *
 * This Activity handles the user's sign up preferences.
 *
 */

public class FragmentLogin extends Activity implements View.OnClickListener {

    Button btn_signIn;
    EditText et_signIn_name,et_signIn_surname,et_signIn_phone,et_signIn_email;
    ProgressDialog spinnerDialog;
    CheckBox chb_signIn;
    TextView tv_Terms;
    EditText etCode;
    /**
     * Stays null until getUser stores the code from the server; once it is set, onClick ignores
     * further sign-in taps.
     */
    String CoderRegister = null;

    //Code Layout
    RelativeLayout layoutCodeSingIn;

    /**
     * Static, so the value is shared by every instance of this activity. The first post's success
     * handler sets it and the enter button reads it; before that it is null.
     */
    static String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before viewDidLoad, because every findViewById there looks
        // up views inside it.
        setContentView(R.layout.activity_sign_up);
        setActionBar();

        viewDidLoad();

    }

    @Override
    public void onClick(View v) {
        // All four ids handled here have this activity registered as their click listener in
        // viewDidLoad.
        switch (v.getId()){
            case R.id.btn_signIn:
                // A sign-in post happens only when every check passes and no code has yet arrived.
                // The spinner shown here is dismissed in the post's onPostExecute.
                if(validVariables()){
                    if (CoderRegister == null) {
                        spinnerDialog = ProgressDialog.show(FragmentLogin.this, getString(R.string.spinnerTitle), getResources().getString(R.string.spinnerText));
                        setUserLogin();
                    }
                }
                break;
            case R.id.chb_signIn:
                 // Tapping the checkbox hides the soft keyboard, using the checkbox's window token
                 // to identify the window.
                 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                 imm.hideSoftInputFromWindow(chb_signIn.getWindowToken(), 0);
                 break;
            case R.id.tv_checkBox:
                 // With nothing stored the language defaults to "en" and the English page is
                 // chosen. Any other value, for example "he", selects TermsOfUseHe.html.
                 String language = SharedPreferencesHelper.getInstance(this).getString("language", "en");
                 String url =(language.equals("en")) ? "TermsOfUse.html" : "TermsOfUseHe.html";

                 // The page title and the file name travel to WebViewActivity as the extras
                 // "title" and "name".
                 Intent intent = new Intent(FragmentLogin.this, WebViewActivity.class);
                 intent.putExtra("title", getResources().getString(R.string.webview_terms_title));
                 intent.putExtra("name", url);
                 FragmentLogin.this.startActivity(intent);
                 break;
            case R.id.btnEnter:
                // Passes the static userId set by the first post's success, so this step only has
                // an id after sign-in has succeeded.
                setUserLoginWithCode(userId);
                break;
        }
    }

    private void setActionBar(){
        getActionBar().setTitle("Registration Information");
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#922E3C")));
    }

    private void viewDidLoad(){
        tv_Terms = (TextView)findViewById(R.id.tv_checkBox);
        layoutCodeSingIn = (RelativeLayout)findViewById(R.id.layoutCodeSingIn);
        et_signIn_name = (EditText)findViewById(R.id.et_signIn_name);
        et_signIn_surname = (EditText)findViewById(R.id.et_signIn_surname);
        et_signIn_phone = (EditText)findViewById(R.id.et_signIn_phone);
        et_signIn_email = (EditText)findViewById(R.id.et_signIn_email);
        btn_signIn = (Button)findViewById(R.id.btn_signIn);
        chb_signIn = (CheckBox)findViewById(R.id.chb_signIn);
        etCode = (EditText) findViewById(R.id.etCode);
        findViewById(R.id.btnEnter).setOnClickListener(this);
        tv_Terms.setOnClickListener(this);
        chb_signIn.setOnClickListener(this);
        btn_signIn.setOnClickListener(this);

        // Zeros mean no drawable on the left, top and bottom; only the arrow on the right is
        // drawn.
        tv_Terms.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right_wiz, 0);
    }

    /**
     * Runs the checks in a fixed order and shows a dialog for the first one that fails only.
     * Returns true only when all of them pass. Example: all four fields filled but the email
     * malformed shows the invalid-email dialog, and the phone and checkbox are never checked.
     */
    private boolean validVariables(){
        boolean valid  = false;
        // length() counts characters, so a field holding only spaces passes this check.
        if (et_signIn_name.length() > 0 && et_signIn_surname.length() > 0 && et_signIn_phone.length() > 0 && et_signIn_email.length() > 0){
            if(SystemHelper.isEmailValid(et_signIn_email.getText())){
                if (SystemHelper.isPhoneValid(et_signIn_phone.getText().toString())){
                    if(chb_signIn.isChecked()){
                       valid = true;
                    }else{
                        SystemHelper.showErrorDialog(getString(R.string.error_terms), getResources().getString(R.string.error_terms_title), this);
                    }
                }else{
                    SystemHelper.showErrorDialog(getString(R.string.error_invalid_phone), getResources().getString(R.string.error_title), this);
                }
            }else{
                SystemHelper.showErrorDialog(getString(R.string.error_invalid_email), getResources().getString(R.string.error_title), this);
            }
        }else{
            SystemHelper.showErrorDialog(getString(R.string.error_more_info), getResources().getString(R.string.error_title), this);
        }

        return valid;
    }

    /**
     * Build JSON object and calls Post
     * to json service to write the
     * user's details to the server database
     */
    private void setUserLogin(){
        // The request body is json; headers carries "type" = "2". Both are handed to
        // HttpMethodHelper.Post through execute.
        JSONObject json = new JSONObject();
        //======= build Headers
        JSONObject headers = new JSONObject();
        try {
            json.put("FirstName", et_signIn_name.getText().toString());
            json.put("LastName", et_signIn_surname.getText().toString());
            json.put("Phone", et_signIn_phone.getText().toString());
            json.put("Email", et_signIn_email.getText().toString());
            // With no stored providerId the default "0" becomes CellProviderId 0. A non-numeric
            // stored value makes Integer.valueOf throw NumberFormatException rather than
            // JSONException.
            json.put("CellProviderId", Integer.valueOf(SharedPreferencesHelper.getInstance(FragmentLogin.this).getString("providerId", "0")));

            // The entered details are saved to preferences before the request is sent, so they
            // remain stored even when registration fails.
            SharedPreferencesHelper.getInstance(FragmentLogin.this).setString("FirstName", json.getString("FirstName"));
            SharedPreferencesHelper.getInstance(FragmentLogin.this).setString("LastName", json.getString("LastName"));
            SharedPreferencesHelper.getInstance(FragmentLogin.this).setString("Phone", json.getString("Phone"));
            SharedPreferencesHelper.getInstance(FragmentLogin.this).setString("Email", json.getString("Email"));

            // The string "null" marks an unset plan. PlanId is added only for a positive id and is
            // sent as a string, whereas ProviderPlanId below is sent as an integer.
            String PlanId = SharedPreferencesHelper.getInstance(FragmentLogin.this).getString("packegeId","null");

            if(!PlanId.equals("null") && Integer.valueOf(PlanId) > 0){
                json.put("PlanId", SharedPreferencesHelper.getInstance(FragmentLogin.this).getString("packegeId","0"));
            }

            // ProviderId is added, as a string, whenever any carrierId is stored, including "0".
            if(!SharedPreferencesHelper.getInstance(FragmentLogin.this).getString("carrierId","null").equals("null")){
                json.put("ProviderId", SharedPreferencesHelper.getInstance(FragmentLogin.this).getString("carrierId","0"));
            }

            String providerPlanId = SharedPreferencesHelper.getInstance(FragmentLogin.this).getString("providerPackageId","null");
            if(!providerPlanId.equals("null")) {
                if(Integer.valueOf(providerPlanId) > 0){
                    json.put("ProviderPlanId", Integer.valueOf(SharedPreferencesHelper.getInstance(FragmentLogin.this).getString("providerPackageId","0")));
                }
            }
            headers.put("type", "2");

        } catch (JSONException e) {
            // A JSON failure is only printed. The request below is still sent with whatever fields
            // were added before it.
            e.printStackTrace();
        }

        new HttpMethodHelper.Post(){
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    if(result != null){
                        JSONObject json = new JSONObject(result);

                        // Expects a reply shaped as Status.IsSucceed and Data.UserId. A missing
                        // key throws JSONException, which surfaces as the "Connection Problem"
                        // toast.
                        if (json.getJSONObject("Status").getBoolean("IsSucceed")){
                            SharedPreferencesHelper.getInstance(getApplicationContext()).setString("userId", json.getJSONObject("Data").getString("UserId"));
                            userId = json.getJSONObject("Data").getString("UserId");
                            // Showing the code layout and disabling sign-in moves the user on to
                            // the code step and blocks a second registration post.
                            layoutCodeSingIn.setVisibility(View.VISIBLE);
                            btn_signIn.setEnabled(false);
                        }else{
                            Toast.makeText(getApplicationContext(), json.getJSONObject("Status").getString("ErrorMessage"), Toast.LENGTH_LONG).show();
                        }

                        Log.i("result", json.toString());
                    }else{
                        Toast.makeText(getApplicationContext(), "Connection Problem", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Connection Problem", Toast.LENGTH_LONG).show();
                }

                // Reached after every outcome (success, server error, null result or parse
                // failure), so the spinner never stays up.
                spinnerDialog.dismiss();
            }
        }.execute(json, headers);
    }

    /**
     * Resends the same registration fields plus UserID and the code typed into etCode.
     */
    private void setUserLoginWithCode(String userId)    {
        JSONObject json = new JSONObject();
        JSONObject headers = new JSONObject();
        try {
            // A null or non-numeric userId makes Integer.valueOf throw NumberFormatException,
            // which the JSONException catch below does not handle.
            json.put("UserID", Integer.valueOf(userId));
            json.put("FirstName", et_signIn_name.getText().toString());
            json.put("LastName", et_signIn_surname.getText().toString());
            json.put("Phone", et_signIn_phone.getText().toString());
            json.put("Email", et_signIn_email.getText().toString());
            json.put("CellProviderId", Integer.valueOf(SharedPreferencesHelper.getInstance(FragmentLogin.this).getString("providerId", "0")));

            String PlanId = SharedPreferencesHelper.getInstance(FragmentLogin.this).getString("packegeId", "null");

            if(!PlanId.equals("null") && Integer.valueOf(PlanId) > 0){
                json.put("PlanId", SharedPreferencesHelper.getInstance(FragmentLogin.this).getString("packegeId","0"));
            }

            if(!SharedPreferencesHelper.getInstance(FragmentLogin.this).getString("carrierId","null").equals("null")){
                json.put("ProviderId", SharedPreferencesHelper.getInstance(FragmentLogin.this).getString("carrierId","0"));
            }

            String providerPlanId = SharedPreferencesHelper.getInstance(FragmentLogin.this).getString("providerPackageId", "null");

            if(!providerPlanId.equals("null")) {
                if(Integer.valueOf(providerPlanId) > 0){
                    json.put("ProviderPlanId", Integer.valueOf(SharedPreferencesHelper.getInstance(FragmentLogin.this).getString("providerPackageId","0")));
                }
            }
            // Sent as typed; an empty field sends an empty string.
            json.put("CodeRegister", etCode.getText().toString());

            headers.put("type", "2");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new HttpMethodHelper.Post()
        {
            @Override
            protected void onPostExecute(String result) {
                try {

                    if(result != null){
                        JSONObject json = new JSONObject(result);
                        if (json.getJSONObject("Status").getBoolean("IsSucceed")){
                            SharedPreferencesHelper.getInstance(getApplicationContext()).setString("userId", json.getJSONObject("Data").getString("UserId"));
                            // On success the flow continues to getUser with the id the server
                            // returned. The layout and button changes repeat what the first post's
                            // success already set.
                            getUser(json.getJSONObject("Data").getString("UserId"));
                            layoutCodeSingIn.setVisibility(View.VISIBLE);
                            btn_signIn.setEnabled(false);
                        }else{
                            Toast.makeText(getApplicationContext(), json.getJSONObject("Status").getString("ErrorMessage"), Toast.LENGTH_LONG).show();
                        }
                        Log.i("result", json.toString());
                    }else{
                        Toast.makeText(getApplicationContext(), "Connection Problem", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Connection Problem", Toast.LENGTH_LONG).show();
                }

                spinnerDialog.dismiss();
                super.onPostExecute(result);
            }
        }.execute(json, headers);
    }

    private void getUser(String userId)
    {
        // HttpMethodHelper.Get receives the query suffix "1&UserId=" followed by the id; the reply
        // arrives in onPostExecute.
        new HttpMethodHelper.Get()
        {

            @Override
            protected void onPostExecute(String result) {
                try {

                    if (result != null) {
                        JSONObject json = new JSONObject(result);
                        if (json.getJSONObject("Status").getBoolean("IsSucceed")) {
                            // Storing the code in CoderRegister makes later sign-in taps do
                            // nothing and fills the code field.
                            CoderRegister = json.getJSONObject("Data").getString("CoderRegister");
                            etCode.setText(CoderRegister);
                            boolean isRegister = json.getJSONObject("Data").getBoolean("IsRegister");
                            // The entered details are cached under the "New" keys, which
                            // FragmentPersonalInfo reads to prefill its fields.
                            SharedPreferencesHelper.getInstance(getApplicationContext()).setString("UserNameNew", et_signIn_name.getText().toString());
                            SharedPreferencesHelper.getInstance(getApplicationContext()).setString("UserLastNameNew", et_signIn_surname.getText().toString());
                            SharedPreferencesHelper.getInstance(getApplicationContext()).setString("UserEmailNew", et_signIn_email.getText().toString());
                            SharedPreferencesHelper.getInstance(getApplicationContext()).setString("UserPhoneNew", et_signIn_phone.getText().toString());
                            SharedPreferencesHelper.getInstance(getApplicationContext()).setString("coderRegister", CoderRegister);
                            // Only a registered user is marked logged in and sent to MainActivity.
                            // Finishing this activity removes it from the back stack. Otherwise
                            // the server's ErrorMessage is shown and the user stays here.
                            if (isRegister == true) {
                                SharedPreferencesHelper.getInstance(getApplicationContext()).setString("login", String.valueOf(SystemHelper.Login.isLogin));

                                Intent i = new Intent(FragmentLogin.this, MainActivity.class);
                                startActivity(i);
                                FragmentLogin.this.finish();
                            } else {
                                Toast.makeText(getApplicationContext(), json.getJSONObject("Status").getString("ErrorMessage"), Toast.LENGTH_LONG).show();
                            }
                        }else{
                            Toast.makeText(getApplicationContext(), json.getJSONObject("Status").getString("ErrorMessage"), Toast.LENGTH_LONG).show();
                        }
                        Log.i("result", json.toString());
                    } else {
                        Toast.makeText(getApplicationContext(), "Connection Problem", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Connection Problem", Toast.LENGTH_LONG).show();
                }

                spinnerDialog.dismiss();
                super.onPostExecute(result);
            }

        }.execute("1&UserId=" + userId);
    }
}
