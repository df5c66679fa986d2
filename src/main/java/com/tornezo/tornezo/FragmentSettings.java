/*
 * Shows the settings menu and routes each of its four rows to a screen that replaces it in the tab
 * container. Every switch is added to the back stack, so Back returns to this menu. Before opening
 * the carrier screen, the carrier row clears FragmentCarrier's sign-up flag, and the tests show
 * that this flow then ends back at this menu instead of starting MainActivity.
 */
package com.tornezo.tornezo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The More tab: personal details, carrier, language and about, each opened in tab_frag on the
 * back stack.
 */
public class FragmentSettings extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
		// Set on every view creation, so coming back from a sub-screen restores the menu's title.
		getActivity().getActionBar().setTitle(getResources().getString(R.string.action_bar_more));
		rootView.findViewById(R.id.tv_settings_personal).setOnClickListener(this);
		rootView.findViewById(R.id.tv_settings_carrier).setOnClickListener(this);
		rootView.findViewById(R.id.tv_settings_language).setOnClickListener(this);
		rootView.findViewById(R.id.tv_settings_about).setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_settings_personal:
			switchFragment(new FragmentPersonalInfo());
			break;

		case R.id.tv_settings_carrier:
			// Cleared before the fragment is created, so a true value left over from sign-up does
			// not carry into this flow.
			FragmentCarrier.setFromLogin(false);
			switchFragment(new FragmentCarrier());
			break;

		case R.id.tv_settings_language:
			switchFragment(new FragmentLanguage());
			break;

		case R.id.tv_settings_about:
			switchFragment(new FragmentAbout());
			break;

		default:
			break;
		}
	}

	public void switchFragment(Fragment fragment) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// The back-stack entry is named after the fragment's class, one entry for each screen
		// opened.
		transaction.addToBackStack(fragment.getClass().getName());
		transaction.replace(R.id.tab_frag, fragment);
		transaction.commit();
	}
}
