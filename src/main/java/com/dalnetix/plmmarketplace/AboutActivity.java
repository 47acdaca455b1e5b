/*
 * Inflates the about layout and keeps its page view in a static field, so showPage and hidePage
 * can change its visibility from any class in the package.
 */
package com.dalnetix.plmmarketplace;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class AboutActivity extends Activity {

	private static View page;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_view);
		page = findViewById(R.id.about_page);
	}

	protected static void showPage() {
		// page stays null until onCreate has run, so an earlier call is ignored instead of
		// throwing.
		if (page != null)
			page.setVisibility(View.VISIBLE);
	}

	protected static void hidePage() {
		if (page != null)
			page.setVisibility(View.INVISIBLE);
	}
}
