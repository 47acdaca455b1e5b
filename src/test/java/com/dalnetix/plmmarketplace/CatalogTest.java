/*
 * Drives the catalog screens end to end under Robolectric, against the service that StandInService
 * starts. Each test opens the app through AppHost and usually taps Refresh to fill the database.
 * It then walks from the catalog tab through categories, partners, products and search, checking
 * list contents and the intents each tap starts. The helpers share the fields app, catalog and
 * list, so openCatalog must run before refresh, titles or item. Other tests call SQLiteDBHelper
 * directly to check how a refresh replaces rows and how adding rows treats duplicates and renamed
 * partners. Network state and reachability are switched through shadows and the JVM's HTTP proxy
 * port.
 */
package com.dalnetix.plmmarketplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.RadioButton;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInService;

/**
 * Runs each test in Robolectric's simulated Android, so activities, the main looper and the
 * shadows used below work on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

	/**
	 * Filled by openCatalog, or set directly by tests that skip it, and read by every helper
	 * below.
	 */
	private PLMActivity app;
	private CatalogActivity catalog;
	private ListView list;

	/**
	 * Starts the app fresh, since AppHost clears the database helper's singleton, and starts the
	 * catalog tab from the intent its tab spec holds. list is the tab's category list.
	 */
	private void openCatalog() throws Exception {
		app = AppHost.startApp();
		catalog = AppHost.startTab(app, "catalog", CatalogActivity.class);
		list = catalog.findViewById(R.id.list_catalog);
	}

	/**
	 * Taps Refresh and runs the main looper until the lead progress bar turns INVISIBLE, which the
	 * tests take as the end of the load. It fails once AppHost.waitFor's 400 rounds of 50 ms,
	 * about 20 seconds, run out.
	 */
	private void refresh() throws Exception {
		shadowOf(catalog).clickMenuItem(R.id.refresh);
		View progress = catalog.findViewById(R.id.leadProgressBar);
		AppHost.waitFor(() -> progress.getVisibility() == View.INVISIBLE);
	}

	/**
	 * Joins each row's title with a trailing ';', so three rows A, B, C give "A;B;C;". One
	 * assertion then checks both the order and the count.
	 */
	private String titles() {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.append(((Map<?, ?>) list.getAdapter().getItem(i)).get("title")).append(";");
		return titles.toString();
	}

	/**
	 * Each radio button switches the same list to one category type. A tapped row starts the
	 * second-level screen for ordinary types, but the provider screen for partners.
	 */
	@Test
	public void catalogListsEachCategoryType() throws Exception {
		openCatalog();
		refresh();
		// Industry rows are shown before any radio button is touched.
		assertEquals("Aerospace;Automotive;Consumer Goods;", titles());
		((RadioButton) catalog.findViewById(R.id.radio_job)).setChecked(true);
		assertEquals("Collaboration;Design;Simulation;", titles());
		// getView builds a fresh row, and performClick runs its listener as a tap would. Position
		// 1 on the job list is Design.
		list.getAdapter().getView(1, null, list).performClick();
		Intent second = shadowOf(catalog).getNextStartedActivity();
		assertEquals(CatalogSecondLevelActivity.class.getName(), second.getComponent().getClassName());
		// The job radio button leads to type "domain" in the intent, not "job".
		assertEquals("domain", second.getStringExtra("type"));
		assertEquals("1", second.getStringExtra("id"));
		assertEquals("Design", second.getStringExtra("title"));
		((RadioButton) catalog.findViewById(R.id.radio_usage)).setChecked(true);
		assertEquals("Analyst;Engineer;Manager;", titles());
		((RadioButton) catalog.findViewById(R.id.radio_partner)).setChecked(true);
		assertEquals("DASSAULT SYSTEMES;ACME CAD;BETA SIMULATION;", titles());
		list.getAdapter().getView(2, null, list).performClick();
		Intent provider = shadowOf(catalog).getNextStartedActivity();
		assertEquals(CatalogProviderActivity.class.getName(), provider.getComponent().getClassName());
		// The tapped row is position 2, and its id extra is "3": the intent carries the row's own
		// id, not its index.
		assertEquals("3", provider.getStringExtra("id"));
		assertEquals("BETA SIMULATION", provider.getStringExtra("title"));

		((RadioButton) catalog.findViewById(R.id.radio_job)).setChecked(true);
		((RadioButton) catalog.findViewById(R.id.radio_industry)).setChecked(true);
		// Switching types starts icon loads on other threads. Waiting until no other thread runs
		// CatalogActivity's code keeps those loads from outliving the test.
		AppHost.waitForThreadsOf(CatalogActivity.class);
		// The static icon cache ends with three entries, matching the three rows just shown.
		assertEquals(3, CatalogActivity.category_icons.size());
	}

	/**
	 * Rows stored before a refresh that the service doesn't return (id 99) disappear from
	 * categories, partners and products. The refreshed rows carry their image, address, files and
	 * per-category product lists.
	 */
	@Test
	public void refreshLoadsTheCatalogAndDropsOutdatedRows() throws Exception {
		openCatalog();
		SQLiteDBHelper db = SQLiteDBHelper.getInstance(catalog, null, null, 1);
		HashMap<String, String> old = new HashMap<String, String>();
		old.put("id", "99");
		old.put("name", "Old");
		// The same map is stored as an outdated category, partner and product.
		db.AddCategory(old, "industry");
		db.AddPartner(old);
		db.AddRealProduct(old);
		refresh();
		ArrayList<HashMap<String, String>> industries = db.loadCatalog("industry");
		assertEquals(3, industries.size());
		assertEquals("http://www.catalog.example/images/industry.png", industries.get(0).get("image"));
		assertEquals(3, db.loadCatalog("partner").size());
		// An unknown id gives an empty detail map, so isEmpty shows that row 99 was removed.
		assertTrue(db.getProductDetail("99").isEmpty());
		assertEquals("3D Design Studio", db.getProductDetail("11").get("name"));
		assertEquals("1 Main Street, Springfield", db.getPartnerDetail("2").get("address"));
		assertEquals(1, db.getProductImages("11").size());
		// Product 11 has six files, which the product test below counts per section as 1+1+1+2+1.
		assertEquals(6, db.getProductFiles("11").size());
		// Category 10 of type industry lists three products, with the main vendor's product first
		// and its third product last.
		ArrayList<HashMap<String, String>> aerospace = db.loadCategory_Product_List_Child("10", "industry");
		assertEquals(3, aerospace.size());
		assertEquals("DASSAULT SYSTEMES", aerospace.get(0).get("partner"));
		assertEquals("Fatigue Solver", aerospace.get(2).get("productname"));
	}

	/**
	 * Installs a connected active network of the given type. mTypeName is set by reflection so
	 * that the info reports the given name as well as the type number.
	 */
	private void network(int type, String name) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", name);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(info);
	}

	private String lastUpdate() {
		// Returns "" when the key is missing, which is what a failed sync leaves behind.
		return app.getSharedPreferences(PLMActivity.app_session, 0).getString("catalog_lastupdated", "");
	}

	private AlertDialog waitForAlert() throws Exception {
		// Waits until the newest alert dialog exists and is showing. ShadowAlertDialog.reset
		// clears the newest dialog, so tests reset it before they expect a new one.
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void autoSyncFollowsTheNetwork() throws Exception {
		app = AppHost.startApp();
		network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		catalog = AppHost.startTab(app, "catalog", CatalogActivity.class);
		// No refresh has been done, so no stamp is stored and the tab offers to update an outdated
		// catalog.
		AlertDialog outdated = waitForAlert();
		assertTrue(shadowOf(outdated).getMessage().toString().startsWith("The catalog is outdated"));
		// The service is made unreachable only after the dialog shows, so the failure comes from
		// the sync that the positive button starts.
		AppHost.unreachable();
		outdated.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		View progress = catalog.findViewById(R.id.leadProgressBar);
		AppHost.waitFor(() -> progress.getVisibility() == View.INVISIBLE);
		assertEquals("", lastUpdate());

		// StandInService.start is called again so that the next sync can reach the service.
		StandInService.start();
		ShadowAlertDialog.reset();
		catalog = AppHost.startTab(app, "catalog", CatalogActivity.class);
		waitForAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A successful sync stores the service's update stamp in the session preferences.
		AppHost.waitFor(() -> lastUpdate().equals("2026-12-10T08:00:00"));

		// A stamp that differs from the service's makes the next tab start sync again, this time
		// on wifi.
		app.getSharedPreferences(PLMActivity.app_session, 0).edit().putString("catalog_lastupdated", "old").commit();
		ShadowAlertDialog.reset();
		network(ConnectivityManager.TYPE_WIFI, "WIFI");
		catalog = AppHost.startTab(app, "catalog", CatalogActivity.class);
		AppHost.waitFor(() -> lastUpdate().equals("2026-12-10T08:00:00"));
		// Still null because reset cleared the earlier dialog and the wifi sync ran without
		// asking.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		AppHost.unreachable();
		catalog = AppHost.startTab(app, "catalog", CatalogActivity.class);
		// On wifi with the service unreachable, the tab shows the connection alert instead of the
		// update prompt.
		assertEquals("Connection problem", shadowOf(waitForAlert()).getTitle());

		ShadowAlertDialog.reset();
		// A reachable server that answers with an empty root element is handled like no connection
		// at all.
		AppHost.answering("<root/>");
		catalog = AppHost.startTab(app, "catalog", CatalogActivity.class);
		assertEquals("Connection problem", shadowOf(waitForAlert()).getTitle());

		// The socket is bound but never answers, so the sync request waits, and the activity is
		// paused, stopped and destroyed while its sync is still running.
		ServerSocket stalled = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(stalled.getLocalPort()));
		Robolectric.buildActivity(CatalogActivity.class, AppHost.tabIntent(app, "catalog")).setup().pause().stop()
				.destroy();
		// Closing the socket ends the waiting request. waitForThreadsOf then checks that the sync
		// thread ends even though its activity is gone.
		stalled.close();
		AppHost.waitForThreadsOf(CatalogActivity.class);
	}

	/**
	 * Rows are maps, so a row's fields are read by key.
	 */
	private Map<?, ?> item(ListView view, int position) {
		return (Map<?, ?>) view.getAdapter().getItem(position);
	}

	@Test
	public void categoryListsProductsByPartnerMainVendorFirst() throws Exception {
		openCatalog();
		refresh();
		((RadioButton) catalog.findViewById(R.id.radio_job)).setChecked(true);
		list.getAdapter().getView(1, null, list).performClick();
		CatalogSecondLevelActivity category = AppHost.startNext(catalog, CatalogSecondLevelActivity.class);
		ListView groups = category.findViewById(R.id.list_product);
		// Design has products from two partners, so it shows two group rows.
		assertEquals(2, groups.getAdapter().getCount());
		assertEquals("DASSAULT SYSTEMES", item(groups, 0).get("partner"));
		assertEquals("ACME CAD", item(groups, 1).get("partner"));
		// The nested list is looked up inside the group row's view, which reuses the id
		// list_product.
		ListView products = groups.getAdapter().getView(0, null, groups).findViewById(R.id.list_product);
		assertEquals(2, products.getAdapter().getCount());
		assertEquals("3D Design Studio", item(products, 0).get("productname"));
		// The second product of the first group has id 14, and the intent carries the group's
		// partner name.
		products.getAdapter().getView(1, null, products).performClick();
		Intent product = shadowOf(category).getNextStartedActivity();
		assertEquals(CatalogProductActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("14", product.getStringExtra("product_id"));
		assertEquals("DASSAULT SYSTEMES", product.getStringExtra("partner"));
	}

	@Test
	public void partnerListsItsProductsAndOpensItsDetail() throws Exception {
		openCatalog();
		refresh();
		((RadioButton) catalog.findViewById(R.id.radio_partner)).setChecked(true);
		// Position 1 on the partner list is the second partner, whose products are listed next.
		list.getAdapter().getView(1, null, list).performClick();
		CatalogProviderActivity partner = AppHost.startNext(catalog, CatalogProviderActivity.class);
		ListView products = partner.findViewById(R.id.list_product);
		assertEquals(2, products.getAdapter().getCount());
		assertEquals("Sheet Metal Pro", item(products, 0).get("productname"));
		products.getAdapter().getView(1, null, products).performClick();
		Intent product = shadowOf(partner).getNextStartedActivity();
		assertEquals(CatalogProductActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("22", product.getStringExtra("product_id"));
		assertEquals("ACME CAD", product.getStringExtra("partner"));

		partner.findViewById(R.id.ll_provider_view).performClick();
		ProviderActivity detail = AppHost.startNext(partner, ProviderActivity.class);
		assertEquals("ACME CAD", ((TextView) detail.findViewById(R.id.txtHeader)).getText().toString());
		// WebView content is read back from the last loadDataWithBaseURL call that the shadow
		// recorded.
		assertTrue(shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data
				.contains("Tools for sheet metal and molds."));
		assertTrue(shadowOf((WebView) detail.findViewById(R.id.webviewAddress)).getLastLoadDataWithBaseURL().data
				.contains("1 Main Street, Springfield"));
		ImageView image = detail.findViewById(R.id.img);
		// The partner image loads on another thread. Waiting for the image and then for
		// ProviderActivity's threads keeps the load from running into the next test.
		AppHost.waitFor(() -> image.getDrawable() != null);
		AppHost.waitForThreadsOf(ProviderActivity.class);
	}

	/**
	 * Starts the product screen directly, with the same two extras that a tap on a list row puts
	 * in its intent.
	 */
	private CatalogProductActivity openProduct(String id, String partner) {
		Intent intent = new Intent(catalog, CatalogProductActivity.class);
		intent.putExtra("product_id", id);
		intent.putExtra("partner", partner);
		return AppHost.start(CatalogProductActivity.class, intent);
	}

	@Test
	public void productShowsItsFilesBySectionAndItsPartner() throws Exception {
		openCatalog();
		refresh();
		CatalogProductActivity product = openProduct("11", "DASSAULT SYSTEMES");
		assertEquals("3D Design Studio", ((TextView) product.findViewById(R.id.txtHeader)).getText().toString());
		assertTrue(shadowOf((WebView) product.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data
				.contains("Parametric 3D modelling"));
		// The lists and expected counts pair up by index: videos 1, images 1, pdfs 1, docs 2 and
		// ppt 1, six files in all.
		int[] lists = { R.id.list_videos, R.id.list_images, R.id.list_pdfs, R.id.list_docs, R.id.list_ppt };
		int[] counts = { 1, 1, 1, 2, 1 };
		for (int i = 0; i < lists.length; i++)
			assertEquals(counts[i], ((ListView) product.findViewById(lists[i])).getAdapter().getCount());
		// Thumbnails arrive in docs_pics and videos_pics from other threads. Two docs and one
		// video give sizes 2 and 1.
		AppHost.waitFor(() -> CatalogProductActivity.docs_pics.size() == 2
				&& CatalogProductActivity.videos_pics.size() == 1);
		// Index 1 holds the second doc's thumbnail.
		assertNotNull(CatalogProductActivity.docs_pics.get(1));
		assertNotNull(CatalogProductActivity.videos_pics.get(0));
		AppHost.waitForThreadsOf(CatalogProductActivity.class);

		ImageView partnerImage = product.findViewById(R.id.img);
		AppHost.waitFor(() -> partnerImage.getDrawable() != null);
		// Tapping the partner image starts an activity with partner 1's id as partner_id.
		partnerImage.performClick();
		assertEquals("1", shadowOf(product).getNextStartedActivity().getStringExtra("partner_id"));

		// Send mail starts a chooser, so the mail intent itself sits in the EXTRA_INTENT extra,
		// and its text ends with the product's page address.
		shadowOf(product).clickMenuItem(R.id.send_mail);
		Intent mail = shadowOf(product).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.catalog.example/products/11"));

		// Product 21 has only a PDF, so its video and doc sections get no child views.
		CatalogProductActivity pdfOnly = openProduct("21", "ACME CAD");
		assertEquals(0, ((LinearLayout) pdfOnly.findViewById(R.id.ll_videos)).getChildCount());
		assertEquals(0, ((LinearLayout) pdfOnly.findViewById(R.id.ll_docs)).getChildCount());
		assertEquals(1, ((ListView) pdfOnly.findViewById(R.id.list_pdfs)).getAdapter().getCount());
	}

	/**
	 * Radio labels carry result counts, such as All(8).
	 */
	private String label(CatalogSearchActivity search, int id) {
		return ((RadioButton) search.findViewById(id)).getText().toString();
	}

	@Test
	public void searchOnlineThenOffline() throws Exception {
		openCatalog();
		refresh();
		shadowOf(catalog).clickMenuItem(R.id.search);
		CatalogSearchActivity search = AppHost.startNext(catalog, CatalogSearchActivity.class);
		// The network is set after the search screen starts but before the search runs.
		network(ConnectivityManager.TYPE_WIFI, "WIFI");
		((EditText) search.findViewById(R.id.edit_search)).setText("3D");
		search.findViewById(R.id.btn_search).performClick();
		// The label change shows that the search has finished: 8 results, made of 4 from the main
		// vendor and 4 from partners.
		AppHost.waitFor(() -> label(search, R.id.radio_all).equals("All(8)"));
		assertEquals("Main Vendor(4)", label(search, R.id.radio_dassault));
		assertEquals("Partners(4)", label(search, R.id.radio_partner));
		ListView vendor = search.findViewById(R.id.list_dassult);
		ListView partners = search.findViewById(R.id.list_partner);
		// Each side has four results but shows three rows, and its more button is visible.
		assertEquals(3, vendor.getAdapter().getCount());
		assertEquals(3, partners.getAdapter().getCount());
		assertEquals(View.VISIBLE, search.findViewById(R.id.ds_more).getVisibility());
		assertEquals(View.VISIBLE, search.findViewById(R.id.partner_more).getVisibility());
		// Waiting for the third partner row's image lets that background load finish before
		// waitForThreadsOf checks the threads.
		AppHost.waitFor(() -> ((ImageView) partners.getAdapter().getView(2, null, partners)
				.findViewById(R.id.img)).getDrawable() != null);
		AppHost.waitForThreadsOf(CatalogSearchActivity.class);

		// More on the partner side shows all four partner results in list_search.
		search.findViewById(R.id.partner_more).performClick();
		ListView results = search.findViewById(R.id.list_search);
		assertEquals(View.VISIBLE, results.getVisibility());
		assertEquals(4, results.getAdapter().getCount());
		// The fourth partner result is product 32 from the third partner.
		results.getAdapter().getView(3, null, results).performClick();
		Intent product = shadowOf(search).getNextStartedActivity();
		assertEquals(CatalogProductActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("32", product.getStringExtra("product_id"));
		assertEquals("BETA SIMULATION", product.getStringExtra("partner"));

		// With no active network, the next search runs offline against the refreshed database.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		((EditText) search.findViewById(R.id.edit_search)).setText("simulation");
		search.findViewById(R.id.btn_search).performClick();
		// Offline, "simulation" gives 3 results: 1 from the main vendor and 2 from partners.
		AppHost.waitFor(() -> label(search, R.id.radio_all).equals("All(3)"));
		assertEquals("Main Vendor(1)", label(search, R.id.radio_dassault));
		assertEquals("Partners(2)", label(search, R.id.radio_partner));

		network(ConnectivityManager.TYPE_WIFI, "WIFI");
		// The second product has no partner element.
		AppHost.answering("<root><product id=\"41\"><partner>ACME CAD</partner><name>Mold Designer</name></product>"
				+ "<product id=\"42\"><name>No Partner</name></product></root>");
		// Errors thrown on background threads reach the default handler, not the test. Collecting
		// them turns a crash into a failed assertion.
		List<Throwable> uncaught = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
		try {
			search.findViewById(R.id.btn_search).performClick();
			AppHost.waitForThreadsOf(CatalogSearchActivity.class);
		} finally {
			// Restored in finally, so the previous handler is back even when waiting fails.
			Thread.setDefaultUncaughtExceptionHandler(host);
		}
		// No background thread threw, and only the product with a partner is counted, giving
		// All(1).
		assertEquals("[]", uncaught.toString());
		assertEquals("All(1)", label(search, R.id.radio_all));
	}

	@Test
	public void refreshKeepsEachPartnersRowsAndRenamesPartners() throws Exception {
		app = AppHost.startApp();
		SQLiteDBHelper db = SQLiteDBHelper.getInstance(app, null, null, 1);
		db.createDataBase();
		HashMap<String, String> product = new HashMap<String, String>();
		product.put("id", "50");
		product.put("name", "Shared Solver");
		product.put("partner", "ACME CAD");
		db.AddPartnerProduct(product);
		product.put("partner", "BETA SIMULATION");
		db.AddPartnerProduct(product);
		// Adding the same id and partner twice still leaves one row. The same id under another
		// partner is a separate row.
		db.AddPartnerProduct(product);
		assertEquals(1, db.isPartnerProductExists("50", "ACME CAD"));
		assertEquals(1, db.isPartnerProductExists("50", "BETA SIMULATION"));

		HashMap<String, String> partner = new HashMap<String, String>();
		partner.put("id", "60");
		partner.put("name", "Old Name");
		db.AddPartner(partner);
		partner.put("name", "New Name");
		// Adding partner 60 again under a new name replaces the name, and order_by_term follows
		// it.
		db.AddPartner(partner);
		assertEquals("New Name", db.getPartnerDetail("60").get("order_by_term"));
		// isPartnerExists matches both id and name, so the old name no longer matches.
		assertEquals(0, db.isPartnerExists("60", "Old Name"));
	}
}
