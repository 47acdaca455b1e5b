/*
 * Tests the news tab and the news table behind it. The list loads from the service and keeps the
 * twelve newest entries, each marked with a new badge until read. Each entry opens a detail screen
 * with its date, link, description and a mail action. openNews must run first, since it fills news
 * and list and waits for twelve rows. The last test calls SQLiteDBHelper directly to check the
 * twelve-entry limit and how duplicates are handled.
 */
package com.dalnetix.plmmarketplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/**
	 * Filled by openNews and read by row and the tests.
	 */
	private PLMNewsActivity news;
	private ListView list;

	private void openNews() throws Exception {
		news = AppHost.startTab(AppHost.startApp(), "news", PLMNewsActivity.class);
		list = news.findViewById(R.id.list_news);
		// The news loads off the main thread, so the test waits until twelve rows are shown.
		AppHost.waitFor(() -> list.getAdapter().getCount() == 12);
	}

	private Map<?, ?> row(int position) {
		return (Map<?, ?>) list.getAdapter().getItem(position);
	}

	@Test
	public void newsListStoresTheTwelveNewestAsNew() throws Exception {
		openNews();
		assertEquals("PLM conference opens in Paris", row(0).get("title"));
		assertEquals("Cloud PLM adoption grows", row(1).get("title"));
		assertEquals("Automotive day in Stuttgart", row(11).get("title"));
		for (int i = 0; i < 12; i++) {
			// No row title starts with "New blogpost".
			assertFalse(((String) row(i).get("title")).startsWith("New blogpost"));
			View item = list.getAdapter().getView(i, null, list);
			assertEquals(View.VISIBLE, item.findViewById(R.id.img_new).getVisibility());
		}
		AppHost.waitForThreadsOf(PLMNewsActivity.class);
		// After two pause/resume cycles, the static news_icon cache still holds twelve entries,
		// one per row.
		for (int i = 0; i < 2; i++) {
			news.onPause();
			news.onResume();
		}
		AppHost.waitForThreadsOf(PLMNewsActivity.class);
		assertEquals(12, PLMNewsActivity.news_icon.size());
		View first = list.getAdapter().getView(0, null, list);
		assertNotNull(((ImageView) first.findViewById(R.id.img)).getDrawable());
	}

	@Test
	public void newsMenuRefreshesAndMarksAllRead() throws Exception {
		openNews();
		SQLiteDBHelper db = SQLiteDBHelper.getInstance(news, null, null, 1);
		// Deleting the oldest entry leaves eleven rows, and Mark all read sets read to "1" on each
		// of them.
		db.deleteOldestNews();
		shadowOf(news).clickMenuItem(R.id.markallread);
		assertEquals(11, list.getAdapter().getCount());
		for (int i = 0; i < 11; i++)
			assertEquals("1", row(i).get("read"));

		// Refresh brings back the deleted oldest entry as unread ("0"), while the other rows stay
		// read.
		shadowOf(news).clickMenuItem(R.id.refresh);
		AppHost.waitFor(() -> list.getAdapter().getCount() == 12);
		assertEquals("Automotive day in Stuttgart", row(11).get("title"));
		assertEquals("0", row(11).get("read"));
		assertEquals("1", row(10).get("read"));
	}

	@Test
	public void newsEntryOpensWithDateLinkAndMail() throws Exception {
		openNews();
		// Tapping a row marks it read in the database as well as starting the detail screen.
		list.getAdapter().getView(0, null, list).performClick();
		assertEquals("1", SQLiteDBHelper.getInstance(news, null, null, 1).loadNews().get(0).get("read"));

		EntryItemActivity entry = AppHost.startNext(news, EntryItemActivity.class);
		assertEquals("PLM conference opens in Paris",
				((TextView) entry.findViewById(R.id.txtEntryDetailTitle)).getText().toString());
		// The update time is shown in long form with a 12-hour clock.
		assertEquals("Monday, December 14,2026 09:00:00 AM",
				((TextView) entry.findViewById(R.id.txt_news_date)).getText().toString());
		TextView link = entry.findViewById(R.id.txt_news_link);
		assertEquals("http://news-feed.example/news/news-101", link.getText().toString());
		ShadowWebView description = shadowOf((WebView) entry.findViewById(R.id.webview));
		assertTrue(description.getLastLoadDataWithBaseURL().data.contains("talks on digital twins"));
		// A download started from the description WebView opens a viewer with the given MIME type.
		description.getDownloadListener().onDownloadStart("http://news-feed.example/a.pdf", "", "",
				"application/pdf", 0);
		assertEquals("application/pdf", shadowOf(entry).getNextStartedActivity().getType());

		// The link opens through a VIEW intent for its address.
		link.performClick();
		Intent view = shadowOf(entry).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://news-feed.example/news/news-101", view.getDataString());

		// As on the product screen, the mail intent sits inside a chooser, and its text ends with
		// the entry's link.
		shadowOf(entry).clickMenuItem(R.id.send_mail);
		Intent mail = shadowOf(entry).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://news-feed.example/news/news-101"));
	}

	@Test
	public void storeKeepsTwelveNewestAndNoDuplicates() throws Exception {
		PLMActivity app = AppHost.startApp();
		SQLiteDBHelper db = SQLiteDBHelper.getInstance(app, null, null, 1);
		db.createDataBase();
		// Fourteen days, 10 through 23, are added, with day 12 added twice. The store keeps one
		// row per id and only the twelve newest, so n23 comes first and n12 last, while n10 and
		// n11 are dropped.
		for (int day = 10; day <= 23; day++) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("id", "n" + day);
			item.put("updated", "2026-11-" + day + "T10:00:00Z");
			db.AddNewsBlogEntry(item);
			if (day == 12)
				db.AddNewsBlogEntry(item);
		}
		ArrayList<HashMap<String, String>> stored = db.loadNews();
		assertEquals(12, stored.size());
		assertEquals("n23", stored.get(0).get("id"));
		assertEquals("n12", stored.get(11).get("id"));
	}
}
