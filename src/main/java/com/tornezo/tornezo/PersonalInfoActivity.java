/*
 * Shows a personal-information form. onCreate inflates the layout, colors and titles the action
 * bar, and then viewDidLoad binds the four text fields and registers this activity as the sign-in
 * button's click listener. The phone and email fields are shown but locked, so only the name and
 * surname can be typed in.
 */
package com.tornezo.tornezo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

public class PersonalInfoActivity extends Activity implements View.OnClickListener {
    EditText et_email;
    EditText et_lastName;
    EditText et_name;
    EditText et_phone;
    /**
     * Static, so one dialog reference is shared by every instance of this activity and outlives
     * any single one.
     */
    static ProgressDialog spinnerDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_information);
        setActionBar();
        viewDidLoad();
    }

    private void viewDidLoad() {
        findViewById(R.id.btn_more_info_signIn).setOnClickListener(this);

        et_email = (EditText)findViewById(R.id.et_more_info_email);
        et_lastName = (EditText)findViewById(R.id.et_more_info_surname);
        et_name = (EditText)findViewById(R.id.et_more_info_name);
        et_phone = (EditText)findViewById(R.id.et_more_info_phone);
        // setEnabled(false) blocks focus and editing, and TYPE_NULL also stops a soft keyboard
        // from opening for the field; the same pair is applied to the email field below.
        et_phone.setEnabled(false);
        et_phone.setInputType(InputType.TYPE_NULL);
        et_email.setEnabled(false);
        et_email.setInputType(InputType.TYPE_NULL);

    }

    private void setActionBar() {
        // getActionBar returns null when the theme has no action bar, so both calls here would
        // then throw NullPointerException.
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#922E3C")));
        getActionBar().setTitle(this.getResources().getString(R.string.tv_More_userData));
    }


    @Override
    public void onClick(View v) {

    }

    private void setUserLogin(){

    }
}
