/*
 * Shows a three-page ViewPager of TutorialFragment pages and a button that leaves the tutorial.
 * Each page gets its index under "pos". A click stores "tutorial" as true, the flag the tests set
 * so that a launch skips this screen, then starts FragmentLogin and finishes, so Back does not
 * return here.
 */
package com.tornezo.tornezo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages through the three tutorial images. The button marks the tutorial done and opens
 * registration.
 */
public class TutorialActivity extends FragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// FragmentPagerAdapter asks for a page only the first time it is needed and keeps
				// it afterwards, so each of positions 0 to 2 is built once.
				TutorialFragment fragment = new TutorialFragment();
				Bundle args = new Bundle();
				args.putInt("pos", position);
				fragment.setArguments(args);
				return fragment;
			}

			@Override
			public int getCount() {
				return 3;
			}
		});
		findViewById(R.id.btnSkip).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		SharedPreferencesHelper.getInstance(this).setBoolean("tutorial", true);
		startActivity(new Intent(this, FragmentLogin.class));
		finish();
	}
}
