/*
 * Sign-up screen that reuses the login layout and puts a FragmentCarrier into it. onCreate creates
 * the fragment, sets FragmentCarrier's static flag through setFromLogin(true), replaces the
 * fragment container with it under the tag "fragmentCarrier", and then colors the action bar.
 */
package com.tornezo.tornezo;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

public class SignUpActivity extends Activity {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_login);

		FragmentCarrier f = new FragmentCarrier();
		// setFromLogin is called on the class, so the flag is not tied to the instance f; it is
		// set before the transaction that shows the fragment.
		FragmentCarrier.setFromLogin(true);
		this.switchFragment(f, "fragmentCarrier");
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#922E3C")));
	}

	/**
	 * replace removes any fragment already in R.id.tab_frag before adding the new one under the
	 * given tag.
	 */
	public void switchFragment(Fragment fragment, String TAG) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.tab_frag, fragment, TAG);
		// commit schedules the change to run later on the main thread; committing after the
		// activity has saved its state throws IllegalStateException.
		transaction.commit();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}
}
