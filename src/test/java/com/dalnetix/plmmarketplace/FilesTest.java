/*
 * Checks how product files are opened, downloaded and cached, with storage state and free space
 * set through Robolectric's environment and StatFs shadows. Each test reaches product 11 through
 * openProduct, which taps Refresh and the same screens a user would. open then taps one file row
 * and returns the intent it started. Small files go straight to a viewer, while large ones go
 * through DownloadActivity. DownloadActivity asks before downloading, writes into the cache folder
 * under the data path and opens the saved file. The settings screen and the image loader are
 * checked against the same folders.
 */
package com.dalnetix.plmmarketplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import standin.StandInService;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	/**
	 * Set by openProduct and read by open and the settings test.
	 */
	private CatalogActivity catalog;
	private CatalogProductActivity product;

	/** Opens product 11 as a user does: catalog, Refresh, Domain, Design, its first product. */
	private void openProduct(String storage, int freeBlocks) throws Exception {
		// Storage state and free blocks are registered before startApp, so every activity started
		// below sees these values.
		ShadowEnvironment.setExternalStorageState(storage);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, freeBlocks, freeBlocks);
		PLMActivity app = AppHost.startApp();
		catalog = AppHost.startTab(app, "catalog", CatalogActivity.class);
		shadowOf(catalog).clickMenuItem(R.id.refresh);
		AppHost.waitFor(() -> catalog.findViewById(R.id.leadProgressBar).getVisibility() == View.INVISIBLE);
		((RadioButton) catalog.findViewById(R.id.radio_job)).setChecked(true);
		ListView categories = catalog.findViewById(R.id.list_catalog);
		categories.getAdapter().getView(1, null, categories).performClick();
		CatalogSecondLevelActivity design = AppHost.startNext(catalog, CatalogSecondLevelActivity.class);
		ListView groups = design.findViewById(R.id.list_product);
		ListView products = groups.getAdapter().getView(0, null, groups).findViewById(R.id.list_product);
		// The first product of the first Design group is product 11.
		products.getAdapter().getView(0, null, products).performClick();
		product = AppHost.startNext(design, CatalogProductActivity.class);
		ImageView partnerImage = product.findViewById(R.id.img);
		// Waiting for the partner image lets its background load end before any file is tapped.
		AppHost.waitFor(() -> partnerImage.getDrawable() != null);
	}

	/**
	 * Taps a file row and waits until some activity has been started, because the tap may start it
	 * only after work off the main thread. getNextStartedActivity then removes that intent, so
	 * later calls see only newer ones.
	 */
	private Intent open(int list, int position) throws Exception {
		ListView files = product.findViewById(list);
		files.getAdapter().getView(position, null, files).performClick();
		AppHost.waitFor(() -> shadowOf(product).peekNextStartedActivity() != null);
		return shadowOf(product).getNextStartedActivity();
	}

	/**
	 * Returns the message of the newest alert dialog.
	 */
	private String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void smallFileOpensInViewerLargeFileInDownload() throws Exception {
		openProduct(Environment.MEDIA_REMOVED, 0);
		Intent pdf = open(R.id.list_pdfs, 0);
		assertEquals(Intent.ACTION_VIEW, pdf.getAction());
		assertEquals("http://www.catalog.example/files/brochure.pdf", pdf.getDataString());
		Intent video = open(R.id.list_videos, 0);
		assertEquals(DownloadActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("http://www.catalog.example/files/intro.mp4", video.getStringExtra("URL"));
		// The length extra is the file size in bytes, which DownloadActivity uses for its prompts.
		assertEquals(5242880, video.getIntExtra("length", 0));

		// With no storage to save into, DownloadActivity hands the URL straight to a viewer and
		// finishes.
		DownloadActivity download = AppHost.start(DownloadActivity.class, video);
		Intent stream = shadowOf(download).getNextStartedActivity();
		assertEquals("http://www.catalog.example/files/intro.mp4", stream.getDataString());
		assertTrue(download.isFinishing());
	}

	@Test
	public void downloadAsksSavesIntoCacheAndOpens() throws Exception {
		openProduct(Environment.MEDIA_MOUNTED, 100000);
		Intent video = open(R.id.list_videos, 0);
		DownloadActivity failed = AppHost.start(DownloadActivity.class, video);
		// With the service unreachable and AsyncTask work run inline, the download fails inside
		// the click, so no activity is started.
		AppHost.unreachable();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(failed).getNextStartedActivity());
		// Restores the usual AsyncTask executor for the rest of the test.
		ShadowPausedAsyncTask.reset();
		StandInService.start();

		ShadowAlertDialog.reset();
		DownloadActivity download = AppHost.start(DownloadActivity.class, video);
		// 5242880 bytes are shown as 5.00MB in the confirmation message.
		assertTrue(message().startsWith("The file is approx. 5.00MB"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Finishing marks the end of the download, by which point the progress bar reads 100.
		AppHost.waitFor(download::isFinishing);
		assertEquals(100, ((ProgressBar) download.findViewById(R.id.mProgressDialog)).getProgress());
		File cached = new File(PLMActivity.data_path + "/cache/intro.mp4");
		// The cached copy holds the whole 5242880 bytes.
		assertEquals(5242880, cached.length());
		Intent opened = shadowOf(download).getNextStartedActivity();
		assertEquals("file://" + cached.getPath(), opened.getDataString());
		assertEquals("video/mp4", opened.getType());

		ShadowAlertDialog.reset();
		// A second start finds the cached copy, opens it at once and shows no dialog.
		DownloadActivity again = AppHost.start(DownloadActivity.class, video);
		assertEquals(opened.getDataString(), shadowOf(again).getNextStartedActivity().getDataString());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// The copy is deleted and a 50 << 20 = 52428800-byte file is put in the cache. The next
		// download then expects the "Not enough space left" message.
		cached.delete();
		RandomAccessFile big = new RandomAccessFile(PLMActivity.data_path + "/cache/big.bin", "rw");
		big.setLength(50L << 20);
		big.close();
		AppHost.start(DownloadActivity.class, video);
		assertTrue(message().startsWith("Not enough space left"));

		// With 256 free blocks, the test expects "Only 1.00MB space left", and Cancel finishes the
		// activity.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 256, 256);
		DownloadActivity low = AppHost.start(DownloadActivity.class, video);
		assertTrue(message().startsWith("Only 1.00MB space left"));
		low.findViewById(R.id.btnCancel).performClick();
		assertTrue(low.isFinishing());
	}

	@Test
	public void settingsSaveCacheLimitAndClearCaches() throws Exception {
		openProduct(Environment.MEDIA_MOUNTED, 100000);
		shadowOf(catalog).clickMenuItem(R.id.setting);
		Preferences settings = AppHost.startNext(catalog, Preferences.class);
		((SeekBar) settings.findViewById(R.id.seekbar_cache)).setProgress(90);
		// Setting the seek bar's progress to 90 shows 100MB and stores "100" as cache_limit.
		assertEquals("100MB", ((TextView) settings.findViewById(R.id.txtCacheSize)).getText().toString());
		assertEquals("100", settings.getSharedPreferences(PLMActivity.app_session, 0).getString("cache_limit", ""));
		// The static limit is zeroed and PLMActivity is started again, to show that it reads the
		// saved limit back when it starts.
		PLMActivity.cache_limit = 0;
		Robolectric.buildActivity(PLMActivity.class).setup();
		assertEquals(100, PLMActivity.cache_limit);

		// Clear cache removes downloads in the cache folder only. Catalog images in the data path,
		// such as partner1.png, stay until Clear catalog cache is used.
		File download = new File(PLMActivity.data_path + "/cache/brochure.pdf");
		assertTrue(download.createNewFile());
		File image = new File(PLMActivity.data_path, "partner1.png");
		assertTrue(image.exists());
		settings.findViewById(R.id.btn_clearcache).performClick();
		assertFalse(download.exists());
		assertTrue(image.exists());
		assertEquals("Deleted all cached files successfully", message());
		settings.findViewById(R.id.btn_clearcatalogcache).performClick();
		assertFalse(image.exists());
		assertEquals("Deleted all catalog cached files successfully", message());
	}

	@Test
	public void imageIsFetchedOnceThenReadFromStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppHost.startApp();
		String url = "http://www.catalog.example/images/partner2.png";
		assertNotNull(PLMActivity.LoadImageFromWebOperations(url));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "plm_data/partner2.png").exists());
		AppHost.unreachable();
		assertNotNull(PLMActivity.LoadImageFromWebOperations(url));
	}
}
