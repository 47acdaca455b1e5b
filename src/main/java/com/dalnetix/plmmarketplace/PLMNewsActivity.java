/*
 * Shows a list of news and blog entries held in the local SQLite store and refreshes that store
 * from a remote XML feed on a background thread. onCreate fills the shared `list` from the
 * database, starts a delayed icon load and calls ReloadAll. BlogNewsService parses the feed, keeps
 * its 12 newest dated entries and writes them through `dbPLM`, then reloads `list` and the icons
 * on the UI thread. Icons go into the static `news_icon` list, whose positions match `list` rows,
 * and SpecialAdapter reads both when it builds each row.
 */
package com.dalnetix.plmmarketplace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PLMNewsActivity extends Activity {

	private ListView mList;
	/**
	 * Rows that back the adapter. They are replaced in place with clear and addAll, so the adapter
	 * keeps this same object. Rows come only from `loadNews`, which must also supply the "read"
	 * key that getView reads.
	 */
	private ArrayList<HashMap<String, String>> list;
	private ProgressBar leadProgressBar;
	/**
	 * Icons indexed by row position. Each loadNewsIcon call swaps in a fresh list, and the field
	 * stays null until the first load.
	 */
	protected static ArrayList<Drawable> news_icon;
	private SpecialAdapter adapter;
	/**
	 * Feed-level updated stamp, persisted under "updated" in the `app_session` preferences.
	 */
	private String lastUpdated;

	private SQLiteDBHelper dbPLM;
	/**
	 * Set in onPause, so onResume reloads only after a real pause and not on the first resume that
	 * follows onCreate.
	 */
	private Boolean isPaused = false;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.news_menu, menu);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.refresh:
			ReloadAll();
			return true;
		case R.id.markallread:
			MarkAllRead();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			setContentView(R.layout.news_layout);

			mList = (ListView) findViewById(R.id.list_news);

			leadProgressBar = (ProgressBar) findViewById(R.id.leadProgressBar);

			list = new ArrayList<HashMap<String, String>>();

			adapter = new SpecialAdapter(this, list, R.layout.news_item,
					new String[] {  "title" }, new int[] { R.id.txtnewstitle });

			mList.setAdapter(adapter);

			// createDataBase must succeed before loadNews is called. An IOException becomes an
			// Error, which the catch of Exception below does not stop.
			dbPLM = SQLiteDBHelper.getInstance(this, null, null, 1);
			try {
				dbPLM.createDataBase();
			} catch (IOException e) {
				throw new Error("Unable to create database");
			}
			readOldValues();

			// Shows the stored rows at once, before any network fetch finishes.
			loadFromDB();
			Thread th = new Thread(new Runnable() {

				public void run() {

					try {
						// The first icon load waits 2 seconds and then walks whatever `list` holds
						// at that moment.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					loadNewsIcon();

				}
			});

			th.start();
			ReloadAll();

		} catch (Exception e) {
			Log.d("News Tab indicator", e.getMessage());
		}

	}

	/**
	 * Reloads all rows from the database. Every caller here runs on the UI thread, where
	 * runOnUiThread runs the notify at once.
	 */
	private void loadFromDB() {

		list.clear();
		list.addAll(dbPLM.loadNews());
		Log.d("total news = ", String.valueOf(list.size()));
		this.runOnUiThread(new Runnable() {

			public void run() {

				adapter.notifyDataSetChanged();
			}

		});

	}

	private void readOldValues() {
		SharedPreferences sharedPrefs = getSharedPreferences(
				PLMActivity.app_session, MODE_PRIVATE);
		lastUpdated = sharedPrefs.getString("updated", "");
	}

	/**
	 * commit writes synchronously and returns true on success; callers here ignore the result.
	 */
	private Boolean update_lastupdated() {

		SharedPreferences sharedPrefs = getSharedPreferences(
				PLMActivity.app_session, MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("updated", lastUpdated);

		return editor.commit();

	}

	/**
	 * The progress bar shown here is hidden again by the finally block of BlogNewsService, which
	 * runs on this new thread.
	 */
	private void ReloadAll() {
		leadProgressBar.setVisibility(View.VISIBLE);

		Thread th = new Thread(new Runnable() {

			public void run() {

				BlogNewsService();

			}
		});

		th.start();
	}

	public void onDestroy() {

		dbPLM.close();

		super.onDestroy();

	}

	public void onPause() {

		super.onPause();

		isPaused = true;

	}

	@Override
	public void onResume() {

		super.onResume();

		if (isPaused) {

			loadFromDB();
			loadNewsIcon();

			isPaused = false;

		}

	}

	private void loadNewsIcon() {
		// each load fills a list of its own, so an earlier load still running adds nothing to it
		final ArrayList<Drawable> icons = new ArrayList<Drawable>();
		// The new list is published before any icon is fetched. The adapter therefore sees it
		// grow, and rows past its size get the small placeholder width.
		news_icon = icons;
		Thread picThread = new Thread() {

			public void run() {
				Looper.prepare();

				final String state = Environment.getExternalStorageState();
				try {
					// Icons are fetched one by one in row order, and each is added on the UI
					// thread in that same order, so index i of `icons` stays paired with row i.
					// The catch sits outside the loop, so an exception from one fetch leaves every
					// later row without an icon.
					for (int i = 0; i < list.size(); i++) {

						final Drawable drawable = PLMActivity
								.LoadImageFromWebOperations(list.get(i).get(
										"icon"));
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									icons.add(drawable);

									// Redraws after each icon only when online and external
									// storage is not mounted. In every other case the single
									// notify after the loop does the redraw.
									if (PLMActivity.isOnline()
											&& !Environment.MEDIA_MOUNTED
													.equals(state)) {
										adapter.notifyDataSetChanged();
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

					}
				} catch (NullPointerException NullEx) {
					NullEx.printStackTrace();
				} catch (Exception Ex) {
					Ex.printStackTrace();
				}

				// Posted after all the per-icon runnables, so it runs after every icon has been
				// added.
				runOnUiThread(new Runnable() {
					public void run() {

						adapter.notifyDataSetChanged();

					}
				});

				Looper.myLooper().quit();
				Looper.loop();

			}
		};

		picThread.start();

	}

	/**
	 * Fetches the feed and parses it with DOM. It stores the kept entries in the database only
	 * after the whole loop completes, so one failing entry stores nothing. The finally block
	 * always reloads from the database and hides the progress bar.
	 */
	private void BlogNewsService() {

		try {

			URL url = new URL("http://news-feed.example/webservices/news.aspx");

			URLConnection connection;
			connection = url.openConnection();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// the feed comes from the network, so entity references are not expanded and
			// DOCTYPE declarations are refused where the parser supports it
			dbf.setExpandEntityReferences(false);
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			SimpleDateFormat dateformater = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ssZ");
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream in = connection.getInputStream();
			Document doc;
			try {
				doc = db.parse(in);
			} finally {
				in.close();
			}

			doc.getDocumentElement().normalize();
			// Takes the first "updated" element in document order. If it is missing, the resulting
			// NullPointerException ends the parse, and the finally block still runs.
			NodeList nodeList = doc.getElementsByTagName("updated");
			Node node = nodeList.item(0);
			Element fstElmnt = (Element) node;
			NodeList nodeRank;

			String updated = fstElmnt.getChildNodes().item(0).getNodeValue();
			if (!updated.equals(lastUpdated)) {
			}
			// The stamp is overwritten and saved on every fetch that reaches this point.
			lastUpdated = updated;
			update_lastupdated();

			nodeList = doc.getElementsByTagName("entry");
			int total_news_count = nodeList.getLength();

			ArrayList<HashMap<String, String>> items_loaded = new ArrayList<HashMap<String, String>>();
			ArrayList<HashMap<String, Object>> items_loaded_time = new ArrayList<HashMap<String, Object>>();

			for (int i = 0; i < total_news_count; i++) {
				HashMap<String, String> currentItem = new HashMap<String, String>();
				node = nodeList.item(i);
				fstElmnt = (Element) node;
				nodeRank = fstElmnt.getElementsByTagName("title");
				String title = getStringValue(nodeRank.item(0)
						.getChildNodes().item(0));

				// Titles that start with "new blogpost" after trimming and lowercasing are skipped
				// before anything is added. This keeps `counter` indices aligned with
				// `items_loaded`.
				if (title != null
						&& title.trim().toLowerCase()
								.startsWith("new blogpost")) {

					continue;

				}

				currentItem.put("title", title);

				// A missing id element throws a NullPointerException here, which aborts the entire
				// parse.
				nodeRank = fstElmnt.getElementsByTagName("id");
				String id = getStringValue(nodeRank.item(0).getChildNodes()
						.item(0));
				currentItem.put("id", id);

				HashMap<String, Object> currentItemUpdated = new HashMap<String, Object>();
				nodeRank = fstElmnt.getElementsByTagName("updated");
				String updated1 = getStringValue(nodeRank.item(0)
						.getChildNodes().item(0));

				try {
					// Turns the feed form yyyy-MM-ddTHH:mm:ssZ into yyyy-MM-dd HH:mm:ss+0000 to
					// match `dateformater`. An unparsable date keeps the entry out of
					// `items_loaded_time`, so it is never stored even though it stays in
					// `items_loaded`.
					Date d = dateformater.parse(updated1.replace("T", " ")
							.replace("Z", "+0000"));
					currentItemUpdated.put("updated", d);

					// The counter is the index this item will get at the add below. For example,
					// the third kept entry gets counter 2.
					currentItemUpdated.put("counter", items_loaded.size());
					items_loaded_time.add(currentItemUpdated);

				} catch (ParseException e) {
					e.printStackTrace();
				}

				currentItem.put("updated", updated1);

				nodeRank = fstElmnt.getElementsByTagName("icon");
				Element itementry = (Element) nodeRank.item(0);
				// An entry without an icon element stores an empty string.
				String icon = "";
				if (itementry != null) {

					icon = getStringValue(itementry.getChildNodes().item(0));
				}

				currentItem.put("icon", icon);

				nodeRank = fstElmnt.getElementsByTagName("summary");
				currentItem.put(
						"summary",
						getStringValue(nodeRank.getLength() == 0 ? null : nodeRank.item(0).getChildNodes()
								.item(0)));
				nodeRank = fstElmnt.getElementsByTagName("link");
				Element logoEntry = (Element) nodeRank.item(0);
				// Uses the href attribute of the first link element, or an empty string when there
				// is none.
				String href = logoEntry == null ? "" : logoEntry.getAttribute("href");
				currentItem.put("link", href);

				nodeRank = fstElmnt.getElementsByTagName("source");

				node = nodeRank.item(0);
				fstElmnt = (Element) node;
				// an entry without a source keeps an empty type
				nodeRank = fstElmnt == null ? nodeRank : fstElmnt.getElementsByTagName("title");
				currentItem.put(
						"type",
						getStringValue(nodeRank.getLength() == 0 ? null : nodeRank.item(0).getChildNodes()
								.item(0)));
				items_loaded.add(currentItem);

			}

			// newest first, keep at most 12 entries
			Collections.sort(items_loaded_time, new IListMapComparator());

			// For example, 20 dated entries are cut down to the 12 newest.
			while (items_loaded_time.size() > 12) {
				items_loaded_time.remove(items_loaded_time.size() - 1);
			}

			ArrayList<HashMap<String, String>> items_to_store = new ArrayList<HashMap<String, String>>();

			// Maps each kept time record back to its full row through `counter`.
			for (int i = 0; i < items_loaded_time.size(); i++) {
				HashMap<String, Object> item = items_loaded_time.get(i);
				int index = (Integer) item.get("counter");

				items_to_store.add(items_loaded.get(index));

			}
			for (int i = 0; i < items_to_store.size(); i++) {
				HashMap<String, String> item = items_to_store.get(i);
				dbPLM.AddNewsBlogEntry(item);

			}

		} catch (NullPointerException NullEx) {
			NullEx.printStackTrace();

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		finally {

			// Runs on the UI thread after both success and failure. Reloading from the database
			// also shows rows stored by earlier fetches.
			runOnUiThread(new Runnable() {

				public void run() {

					loadFromDB();
					loadNewsIcon();

				}

			});

			runOnUiThread(new Runnable() {

				public void run() {
					leadProgressBar.setVisibility(View.INVISIBLE);

				}
			});

		}

	}

	/**
	 * Returns the value of a text node, or an empty string when the node is absent.
	 */
	private String getStringValue(Node node) {

		if (node != null)
			return node.getNodeValue();
		else
			return "";

	}

	/**
	 * Updates the database first, then rebuilds `list` from it so every row shows as read.
	 */
	private void MarkAllRead() {
		dbPLM.MarkAllRead();
		loadFromDB();
		this.adapter.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	protected class IListMapComparator implements Comparator {

		public int compare(Object obj1, Object obj2) {
			HashMap<String, Object> update1 = (HashMap<String, Object>) obj1;
			HashMap<String, Object> update2 = (HashMap<String, Object>) obj2;

			Date d1 = (Date) update1.get("updated");

			Date d2 = (Date) update2.get("updated");

			return d2.compareTo(d1);

		}

	}

	/**
	 * Extends SimpleAdapter, which binds only the title. getView adds the unread marker, text
	 * size, icon, type badge and a click handler that opens the entry.
	 */
	public class SpecialAdapter extends SimpleAdapter {

		public SpecialAdapter(Context context,
				List<HashMap<String, String>> items, int resource,
				String[] from, int[] to) {
			super(context, items, resource, from, to);

		}

		/**
		 * These view references are refilled on every getView call and are meaningful only within
		 * it.
		 */
		private RelativeLayout rl_icon;

		private ImageView img, img_new, img_entry_type;

		private TextView txtnewstitle;

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			final HashMap<String, String> currentItem = list.get(position);

			img_new = (ImageView) view.findViewById(R.id.img_new);
			img = (ImageView) view.findViewById(R.id.img);

			rl_icon = (RelativeLayout) view.findViewById(R.id.rl_icon);
			img_entry_type = (ImageView) view.findViewById(R.id.img_entry_type);

			txtnewstitle = (TextView) view.findViewById(R.id.txtnewstitle);

			String read = currentItem.get("read");
			ViewGroup.LayoutParams para = rl_icon.getLayoutParams();

			// A read value of "0" marks an unread row, which gets the new marker and 18 sp text;
			// read rows use 16 sp.
			if (read.equals("0")) {

				img_new.setVisibility(View.VISIBLE);
				txtnewstitle.setTextSize(18);

			} else {
				img_new.setVisibility(View.INVISIBLE);
				txtnewstitle.setTextSize(16);

			}

			// With a loaded drawable the icon area is 60 times `dpifactor`, otherwise 20. For
			// example, a `dpifactor` of 1.5 gives 90 px and 30 px. A null drawable or an icon not
			// yet loaded falls back to the small type badge.
			if (news_icon != null && news_icon.size()>position) {
				Drawable img_draw = news_icon.get(position);
				img.setImageDrawable(img_draw);
				if (img_draw != null) {
					para.width = (int) (60 * PLMActivity.dpifactor);
					if (currentItem.get("type").equals("rss")) {
						img_entry_type.setImageResource(R.drawable.newsicon);
					} else {
						img_entry_type.setImageResource(R.drawable.blogicon);
					}
				} else {
					para.width = (int) (20 * PLMActivity.dpifactor);
					setOfflineNewsIcon(currentItem.get("type"));
				}

			} else {
				if (news_icon != null) {
					setOfflineNewsIcon(currentItem.get("type"));
				}

				para.width = (int) (20 * PLMActivity.dpifactor);
				img.setImageDrawable(null);
			}

			View.OnClickListener l = new View.OnClickListener() {
				public void onClick(View arg0) {
					final Intent i = new Intent().setClass(
							PLMNewsActivity.this, EntryItemActivity.class);
					String description = currentItem.get("summary");
					// The in-memory row is marked read only when the database reports at least one
					// updated row. This lets it redraw as read without a reload.
					int updateCount = dbPLM.markNewsEntryRead(currentItem
							.get("id"));
					Log.d("Updated Count", String.valueOf(updateCount));
					if (updateCount > 0) {
						list.get(position).put("read", "1");
					}
					i.putExtra("description", description);
					i.putExtra("datetime", currentItem.get("updated"));
					i.putExtra("title", currentItem.get("title"));
					i.putExtra("link", currentItem.get("link"));

					runOnUiThread(new Runnable() {

						public void run() {
							try {

								startActivity(i);
								adapter.notifyDataSetChanged();

							} catch (Exception e) {
								Log.v("launch_EntryItemActivity", e.getMessage());
							}
						}

					});

				}
			};

			view.setOnClickListener(l);

			return view;

		}

		/**
		 * A type of "rss" gets the small news badge; null or any other type gets the small blog
		 * badge.
		 */
		private void setOfflineNewsIcon(String type) {
			if (type != null && type.equals("rss")) {
				img_entry_type
						.setImageResource(R.drawable.ic_small_news);
			} else {
				img_entry_type
						.setImageResource(R.drawable.ic_small_blog);
			}

		}

	}

}
