/*
 * Robolectric tests that start the app through AppHost and check what its screens do. They check
 * the four tabs and their activities, the cache limit after start, the alert a push message
 * raises, the about page's visibility toggles, and the community grid's cell intents in portrait
 * and landscape. The push test depends on startup having handed a receiver to AirMail.acceptPush,
 * because the AirMail singleton's deliverPush does nothing while no receiver is set.
 */
package com.dalnetix.plmmarketplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TabHost;

import com.urbanairship.push.AirMail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void appStartsWithFourTabsAndDefaultCacheLimit() throws Exception {
		PLMActivity app = AppHost.startApp();
		TabHost tabs = app.getTabHost();
		String[][] expected = { { "news", "News" }, { "catalog", "Catalog" },
				{ "community", "Community" }, { "about", "About" } };
		Class<?>[] activities = { PLMNewsActivity.class, CatalogActivity.class,
				ContactActivity.class, AboutActivity.class };
		for (int i = 0; i < 4; i++) {
			// The inner shadowOf looks up the spec by its tag on the TabHost; the outer one turns
			// that spec into a shadow whose label and content intent can be read.
			ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(tabs).getSpecByTag(expected[i][0]));
			assertEquals(expected[i][1], spec.getIndicatorLabel());
			// The tab must launch its activity by explicit component, so the component's class
			// name is compared with the activity's fully qualified name.
			assertEquals(activities[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
		}
		// The static limit is read after startup, so it must hold 50 once the app has started.
		assertEquals(50, PLMActivity.cache_limit);
	}

	@Test
	public void pushMessageShowsAlert() throws Exception {
		AppHost.startApp();
		AirMail.getInstance().deliverPush("Catalog updated", "{}");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("PLM Marketplace", shadowOf(alert).getTitle());
		assertEquals("Catalog updated", shadowOf(alert).getMessage());
	}

	@Test
	public void aboutPageShowsAndHides() throws Exception {
		AboutActivity about = AppHost.startTab(AppHost.startApp(), "about", AboutActivity.class);
		View page = about.findViewById(R.id.about_page);
		assertEquals(View.VISIBLE, page.getVisibility());
		// These calls are static, yet the check runs on the view found on the started instance, so
		// they must reach that live page; hiding must give INVISIBLE, not GONE.
		AboutActivity.hidePage();
		assertEquals(View.INVISIBLE, page.getVisibility());
		AboutActivity.showPage();
		assertEquals(View.VISIBLE, page.getVisibility());
	}

	@Test
	public void communityCellsStartTheirIntents() throws Exception {
		PLMActivity app = AppHost.startApp();
		// Building ContactActivity from the community tab's own intent gives it the same extras
		// the tab would pass.
		Intent tab = shadowOf(shadowOf(app.getTabHost()).getSpecByTag("community")).getContentAsIntent();
		ActivityController<ContactActivity> controller = Robolectric.buildActivity(ContactActivity.class, tab).setup();
		ContactActivity contact = controller.get();
		GridView grid = contact.findViewById(R.id.gridview);
		assertEquals(8, grid.getAdapter().getCount());
		// A null entry means the cell's click must start nothing. Index 2 is checked by the
		// ACTION_SEND branch through the wrapped EXTRA_INTENT, so its empty prefix is not matched.
		// Every other entry is matched as a prefix of the data string.
		String[] expected = { "http://www.examplestore.example", "tel:", "", "http://m.youtube.com/",
				"http://mobile.twitter.com/examplestore", "http://www.linkedin.com/", null,
				"http://www.facebook.com/" };
		for (int i = 0; i < 8; i++) {
			// A null convertView makes the adapter build a fresh cell view; getNextStartedActivity
			// then removes the recorded intent, so each pass sees only the intent from its own
			// click.
			grid.getAdapter().getView(i, null, grid).performClick();
			Intent started = shadowOf(contact).getNextStartedActivity();
			if (expected[i] == null)
				assertNull(started);
			else if (i == 2)
				assertEquals(Intent.ACTION_SEND, ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
			else
				assertTrue(started.getDataString(), started.getDataString().startsWith(expected[i]));
		}

		// The same activity and grid references are still used after the change, so the test
		// expects the adapter to update in place. Landscape drops one cell, giving 7, and position
		// 6 must then open the link that portrait position 7 opens.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertEquals(7, grid.getAdapter().getCount());
		grid.getAdapter().getView(6, null, grid).performClick();
		assertTrue(shadowOf(contact).getNextStartedActivity().getDataString().startsWith(expected[7]));

		// Going back to portrait must bring the count back to 8.
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		assertEquals(8, grid.getAdapter().getCount());
	}
}
