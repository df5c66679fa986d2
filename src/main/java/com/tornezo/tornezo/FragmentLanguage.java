/*
 * Lets the user switch between English ("en") and Hebrew ("iw"). The saved "language" preference
 * decides which option gets the check mark. A tap saves the new code, moves the mark and changes
 * the locale of the app's Resources. It then shows a progress dialog for one second before calling
 * MainActivity.switchTab.
 */
package com.tornezo.tornezo;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

public class FragmentLanguage extends Fragment implements View.OnClickListener{

    TextView tv_english;
    TextView tv_hebrew;
    /**
     * Static so the delayed Runnable in configAppLang can dismiss the dialog it shows.
     */
    static ProgressDialog spinnerDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_language, container, false);
        viewDidLoad(rootView);
        return rootView;
    }

    private void viewDidLoad(View rootView){
        tv_english = (TextView)rootView.findViewById(R.id.tv_language_english);
        tv_english.setOnClickListener(this);

        tv_hebrew = (TextView)rootView.findViewById(R.id.tv_language_hebrew);
        tv_hebrew.setOnClickListener(this);

        // Any saved value other than "en" marks Hebrew.
        if(SharedPreferencesHelper.getInstance(getActivity()).getString("language","en").equals("en")) {
            tv_english.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lang_v_check, 0);
        }
        else
            tv_hebrew.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lang_v_check, 0);

    }

    @Override
    public void onClick(View view) {

        switch(view.getId()){
            case R.id.tv_language_english:

                // The choice is saved before the locale changes, so later readers of "language"
                // see the new value.
                setDefaultLang("en");

                tv_english.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lang_v_check, 0);
                tv_hebrew.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                configAppLang("en");
                break;
            case R.id.tv_language_hebrew:

                 setDefaultLang("iw");

                tv_hebrew.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lang_v_check, 0);
                tv_english.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                configAppLang("iw");
                break;

        }
    }

    private void configAppLang(String lang) {
        spinnerDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.spinnerTitle),
               getResources().getString(R.string.spinnerText));
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        // Changes the locale that this Resources object uses from now on; views that are already
        // inflated keep their text until they are built again.
        res.updateConfiguration(conf, dm);

        Handler handler = new Handler();
        // Handler() binds to the current thread's looper, the UI thread here, so the dialog is
        // dismissed and switchTab runs there one second (1000 ms) later.
        handler.postDelayed(new Runnable() {
            public void run() {
                spinnerDialog.dismiss();
                MainActivity.switchTab();
            }
        }, 1000);

    }

    private void setDefaultLang(String lang){
        SharedPreferencesHelper.getInstance(getActivity()).setString("language",lang);
    }
}
