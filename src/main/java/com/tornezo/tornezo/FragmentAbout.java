/*
 * Shows the about screen: inflates its layout, fills the terms and privacy links from HTML string
 * resources and listens for taps on them. A tap builds an Intent for WebViewActivity carrying a
 * title string and the name of an HTML file to show. For terms, the file depends on the stored
 * "language" preference: "en" picks TermsOfUse.html, any other value TermsOfUseHe.html.
 */
package com.tornezo.tornezo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FragmentAbout extends Fragment implements View.OnClickListener {

	TextView tvTerms, tvPrivacy;
			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_about, 
				container, false);
		
		viewDidLoad(rootView);

		return rootView;
	}

	private void viewDidLoad(View rootView) {

		tvPrivacy = (TextView) rootView.findViewById(R.id.tvPrivacy);
		tvTerms = (TextView) rootView.findViewById(R.id.tvTerms);
		// Html.fromHtml turns markup in the string resources into styled text for the links.
		tvTerms.setText(Html.fromHtml(getString(R.string.text_terms)));
		tvPrivacy.setText(Html.fromHtml(getString(R.string.text_privacy)));
		TextView aboutUs = (TextView) rootView.findViewById(R.id.tvAbout);
		tvPrivacy.setOnClickListener(this);
		tvTerms.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		FragmentWebView w = new FragmentWebView();
		
		switch (v.getId()) {
		case R.id.tvPrivacy:
			// Privacy Policy
			String dir = "privacyPolicy.html";
			Intent i = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
			i.putExtra("title", getResources().getString(R.string.webview_privacy_title));
			i.putExtra("name", dir);
			startActivity(i);

			break;
			
		case R.id.tvTerms:
			// Terms of use
			 String t;
			 // Defaults to "en" when no language is stored, so a fresh install gets the English
			 // terms file.
			 String s = SharedPreferencesHelper.getInstance(getActivity().getApplicationContext())
						.getString("language", "en");
						if(s.equals("en"))
							t = "TermsOfUse.html";
						else
							t = "TermsOfUseHe.html";
			
			Intent intent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
			intent.putExtra("title", getResources().getString(R.string.webview_terms_title));
			intent.putExtra("name", t);
			startActivity(intent);
			
			break;
			
		default:
			break;
		}
		
	}

	/**
	 * Replaces whatever is in R.id.tab_frag and records the step on the back stack under the
	 * fragment's class name, so Back restores the previous fragment.
	 */
	public void switchFragment(Fragment fragment) {
		
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.addToBackStack(fragment.getClass().getName());
		transaction.replace(R.id.tab_frag, fragment);
		transaction.commit();
	}

}
