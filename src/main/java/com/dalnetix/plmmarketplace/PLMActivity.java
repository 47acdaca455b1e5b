/*
 * Hosts the app's four tabs and also acts as a static helper that other screens call for network
 * state, a local image cache and UTF-8 string conversion. onCreate must run first, because it
 * fills the static connectivity manager, density factor, cache limit, base context and asset icon
 * list that those helpers read. It also registers the device for push messages through AirMail,
 * shows incoming messages in one shared alert, and sends the device's ANDROID_ID as an alias to
 * the Urban Airship API on a background thread. Images are looked up first in bundled assets, then
 * in files under the external storage data directory, then on the network; downloads are saved to
 * that directory when it is writable.
 */
package com.dalnetix.plmmarketplace;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.urbanairship.push.APIDReceiver;
import com.urbanairship.push.AirMail;
import com.urbanairship.push.PushReceiver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class PLMActivity extends TabActivity {
	private TabHost tabHost;
	/**
	 * Set in onCreate; isOnline and getNetworkType throw a NullPointerException if they are called
	 * before it is set.
	 */
	private static ConnectivityManager cm = null;
	/**
	 * Appended to the external storage root to form data_path, where downloaded images are stored
	 * and looked up.
	 */
	private static String sdMainDirectory = "/plm_data";
	protected static String data_path = null;
	private static Context base_contex;
	/**
	 * Filled by a background thread in loadAssetIcons. Each map holds "name" (the asset file name)
	 * and "icon" (the decoded Drawable). Reads and adds are guarded by the PLMActivity class lock.
	 */
	protected static ArrayList<HashMap<String, Object>> asset_icon;
	/**
	 * readCacheLimit replaces this in onCreate, so 2000 holds only until then.
	 */
	protected static int cache_limit = 2000;
	protected static String app_session = "plm_session";
	/**
	 * Cleared when the user refuses the AirMail install; start_AirMail then does nothing.
	 */
	protected static boolean register = true;
	/**
	 * Screen density relative to the 160 dpi baseline; for example, 240 dpi gives 1.5.
	 */
	protected static float dpifactor;
	/**
	 * Overwritten with the APID that AirMail reports as valid, which then forms the alias
	 * registration path.
	 */
	private static String URBAN_APID = "YOUR_APID";
	/**
	 * Stays empty if the system returns no ANDROID_ID, and the alias is then sent empty.
	 */
	private String android_id = "";
	private TabWidget twidget;
	/**
	 * One dialog is reused for every push message, and its button only dismisses it.
	 */
	private AlertDialog messageAlert;
	private AirMail am;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		base_contex = getBaseContext();
		try {
			Resources res = getBaseContext().getResources(); // Resource object
																// to get
																// Drawables
			tabHost = getTabHost(); // The activity TabHost
			TabHost.TabSpec spec; // Resusable TabSpec for each tab
			Intent intent; // Reusable Intent for each tab

			// Create an Intent to launch an Activity for the tab (to be reused)
			intent = new Intent().setClass(this, PLMNewsActivity.class);

			// Initialize a TabSpec for each tab and add it to the TabHost
			spec = tabHost
					.newTabSpec("news")
					.setIndicator("News",
							res.getDrawable(R.drawable.ic_tab_news))
					.setContent(intent);
			tabHost.addTab(spec);

			intent = new Intent().setClass(this, CatalogActivity.class);
			spec = tabHost
					.newTabSpec("catalog")
					.setIndicator("Catalog",
							res.getDrawable(R.drawable.ic_tab_catalog))
					.setContent(intent);
			tabHost.addTab(spec);

			intent = new Intent().setClass(this, ContactActivity.class);
			spec = tabHost
					.newTabSpec("community")
					.setIndicator("Community",
							res.getDrawable(R.drawable.ic_tab_contact))
					.setContent(intent);
			tabHost.addTab(spec);

			intent = new Intent().setClass(this, AboutActivity.class);
			spec = tabHost
					.newTabSpec("about")
					.setIndicator("About",
							res.getDrawable(R.drawable.ic_tab_about))
					.setContent(intent);
			tabHost.addTab(spec);

			cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			dpifactor = dm.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
			readCacheLimit();
			// This ANDROID_ID is what registerAlias sends as the device alias.
			String id = android.provider.Settings.Secure.getString(
					getBaseContext().getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
			if (id != null) {
				android_id = id;
			}
			Log.d("device id", android_id);

			start_AirMail();

			// The push listener checks messageAlert for null because start_AirMail is called
			// before this dialog is created.
			messageAlert = new AlertDialog.Builder(this).create();
			messageAlert.setTitle("PLM Marketplace");
			messageAlert.setButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							messageAlert.dismiss();
						}
					});

			// Loading continues in the background, so getAssetIcon may briefly see only part of
			// the list.
			loadAssetIcons();

			/* tab paged hiding */

			twidget = tabHost.getTabWidget();
			// Each tab's click handler selects its tab explicitly and then toggles the About page.
			// Only the About tab at index 3 shows it; the other three hide it.
			twidget.getChildAt(0).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					tabHost.setCurrentTab(0);

					AboutActivity.hidePage();
				}
			});

			twidget.getChildAt(1).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					tabHost.setCurrentTab(1);

					AboutActivity.hidePage();
				}
			});

			twidget.getChildAt(2).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					tabHost.setCurrentTab(2);

					AboutActivity.hidePage();
				}
			});

			twidget.getChildAt(3).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					tabHost.setCurrentTab(3);

					AboutActivity.showPage();
				}
			});
			/* end tab paged hiding */

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs only while register is true. It installs a push listener that shows each message in
	 * messageAlert and an APID listener that, for a valid APID, stores it and registers the alias
	 * at /api/apids/<apid>. It then registers with AirMail.
	 */
	private void start_AirMail() {

		if (register) {
			Thread req_th = new Thread() {
				@Override
				public void run() {
					am = AirMail.getInstance();
					// This sets up the listener for in-app push messages
					am.acceptPush(PLMActivity.this, new PushReceiver() {

						@Override
						public void onReceive(final String message,
								final String payload) {
							Log.d("push", "Got message '" + message
									+ "' and payload '" + payload + "'");

							if (messageAlert != null) {
								messageAlert.setMessage(message);
								messageAlert.show();

							}

						}

						@Override
						public void onClick(String message, String payload) {
							Log.d("push",
									"User clicked the notification, got message and payload: "
											+ message + ", " + payload);

						}

					});

					// This sets up a listener for when an APID is received (or
					// invalid) for this application
					am.setAPIDReceiver(PLMActivity.this, new APIDReceiver() {
						@Override
						public void onReceive(String apid, boolean valid) {
							if (valid) {
								Log.d("push", "Got apid: " + apid);
								URBAN_APID = apid;
								registerAlias("/api/apids/" + URBAN_APID);
							} else {
								Log.d("push", "Application registration invalid!");
							}
						}

						@Override
						public void onAirMailInstallRefusal() {
							register = false;
							Log.d("push", "AirMail Install Refused!");
						}

					});

					// Register this application with AirMail
					am.register(PLMActivity.this);

				}
			};
			req_th.run();
		}
	}

	/**
	 * On its own thread, PUTs the JSON {"alias": android_id} to base_url plus api_url using HTTP
	 * Basic auth and a 10-second connect timeout. It logs the response body line by line. Any
	 * failure is only printed.
	 */
	private void registerAlias(final String api_url) {
		Thread t = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				String base_url = "https://go.urbanairship.com";
				String appkey = "YOUR_APP_KEY";
				String appmaster = "YOUR_APP_MASTER_SECRET";
				HttpClient client = new DefaultHttpClient();
				org.apache.http.params.HttpConnectionParams
						.setConnectionTimeout(client.getParams(), 10000);
				HttpResponse response;
				try {
					HttpPut post = new HttpPut(base_url + api_url);
					JSONObject json = new JSONObject();
					json.put("alias", android_id);

					String s = json.toString();
					Log.d("sent json string-> ", s);
					StringEntity se = new StringEntity(json.toString());

					post.setHeader("Content-type", "application/json");
					// The Basic auth value is the Base64 of "key:secret", and NO_WRAP keeps the
					// encoded text on a single header line.
					String val = appkey + ":" + appmaster;
					val = Base64.encodeToString(val.getBytes(), Base64.NO_WRAP);
					if (val.endsWith("\n"))
						val = val.substring(0, val.length() - 1);
					post.setHeader("Authorization", "Basic " + val);
					post.setEntity(se);
					response = client.execute(post);

					/* Checking response */
					if (response != null) {
						InputStream in = response.getEntity().getContent();
						StringBuffer answer = new StringBuffer();
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(in));
						while (true) {
							String line = reader.readLine();
							if (line == null)
								break;
							answer.append(line + "\n");

						}
						Log.d("alias registration", answer.toString());
						reader.close();
					}

				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Looper.myLooper().quit();
				Looper.loop();

			}
		};
		t.start();

	}

	/**
	 * The limit is stored as a string under "cache_limit" in the app_session preferences. A
	 * missing or empty value gives 50, and a non-numeric value throws a NumberFormatException out
	 * to onCreate's handler.
	 */
	private void readCacheLimit() {
		SharedPreferences savedSession = getSharedPreferences(app_session, MODE_PRIVATE);
		String temp = savedSession.getString("cache_limit", "");
		if (temp.equals(null) || temp.equals(""))
			cache_limit = 50;
		else
			cache_limit = Integer.parseInt(savedSession.getString(
					"cache_limit", ""));

	}

	/**
	 * Decodes each file at the top level of the assets into a Drawable keyed by file name. Names
	 * starting with PLMMarketPlace and the images, webkit, fonts and sounds entries are skipped.
	 * The list is replaced before the thread starts, so lookups see it grow as decoding proceeds.
	 */
	private void loadAssetIcons() {
		asset_icon = new ArrayList<HashMap<String, Object>>();
		Thread th = new Thread(new Runnable() {
			public void run() {
				AssetManager am = base_contex.getAssets();
				int count_files;
				try {
					String list[] = am.list("");
					// count_files is the last valid index; for example, 3 entries give indices 0
					// to 2, and an empty list gives -1, so the loop never runs.
					count_files = list.length - 1;
					for (int i = 0; i <= count_files; i++) {
						String name = list[i];
						if (name == null
								|| name.startsWith("PLMMarketPlace")
								|| name.equals("images")
								|| name.equals("webkit")
								|| name.equals("fonts")
								|| name.equals("sounds"))
							continue;
						HashMap<String, Object> icon = new HashMap<String, Object>();

						icon.put("name", name);

						try {
							BufferedInputStream buf;
							buf = new BufferedInputStream(am.open(list[i]),
									2048);
							icon.put(
									"icon",
									(new BitmapDrawable(BitmapFactory
											.decodeStream(buf))).getCurrent());
							buf.close();
							synchronized (PLMActivity.class) {
								asset_icon.add(icon);
							}
						} catch (Exception ex) {
							// An exception for one file is printed and that file is left out of
							// the list, while the loop goes on with the rest.
							ex.printStackTrace();
						}

					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

		});
		th.start();

	}

	/**
	 * A linear search by exact file name under the same class lock the loader uses. It returns
	 * null when nothing matches, including names that are not loaded yet.
	 */
	private static synchronized Drawable getAssetIcon(String name) {
		for (int i = 0; i < asset_icon.size(); i++) {
			HashMap<String, Object> icon = asset_icon.get(i);
			if (icon.get("name").equals(name)) {
				return (Drawable) icon.get("icon");
			}
		}
		return null;
	}

	protected static Drawable LoadImageFromWebOperations(String url) {
		Drawable bmImg = null;
		URL myFileUrl = null;
		InputStream is;
		if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
			try {
				// Spaces become %20 so the URL constructor accepts them; the file name below turns
				// them back into spaces.
				url = url.replace(" ", "%20");
				myFileUrl = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.d("LoadImageFromWebOperations", url);
				url = null;
				return null;
			} catch (NullPointerException e) {
				e.printStackTrace();
				return null;
			}

			try {
				// The file name is the last path segment, cut at the first '&', with %20 turned
				// back into spaces; for example, a segment "my%20logo.png&x=1" gives "my
				// logo.png".
				String file_name = url.substring(url.lastIndexOf("/") + 1);
				int last_index = file_name.indexOf("&");
				if (last_index >= 0)
					file_name = file_name.substring(0, last_index);

				file_name = file_name.replace("%20", " ");

				// A bundled asset with the same file name takes priority over both the disk cache
				// and the network.
				bmImg = getAssetIcon(file_name);

				if (bmImg != null)
					return bmImg;
				Boolean fileexist = isFileExist(file_name);
				File sd = Environment.getExternalStorageDirectory();
				// data_path is rebuilt from the external storage root on each call, and
				// isFileExist and readImageFromSDCard resolve names against it.
				data_path = sd.getAbsolutePath() + sdMainDirectory;
				File plm_cache = new File(data_path, "/cache");
				plm_cache.mkdirs();

				// A file already on disk is read back without any network access.
				if (fileexist) {

					bmImg = readImageFromSDCard(file_name);

				} else {

					HttpURLConnection conn = (HttpURLConnection) myFileUrl
							.openConnection();
					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					conn.connect();
					is = conn.getInputStream();

					// When storage is writable, the download is decoded and written under
					// data_path according to its extension: .png and .gif as PNG, anything else as
					// JPEG, all at quality 100. It is then re-read from disk so the caller gets
					// the stored copy. Otherwise the stream is decoded straight into a Drawable
					// and nothing is stored.
					if (isSDCardWritable()) {
						BitmapFactory.Options bmOptions = new BitmapFactory.Options();

						Bitmap bitmap = BitmapFactory.decodeStream(is, null,
								bmOptions);

						File outputFile = new File(data_path, file_name);
						FileOutputStream outStream = new FileOutputStream(
								outputFile);
						if (bitmap != null) {
							if (file_name.endsWith(".png"))
								bitmap.compress(Bitmap.CompressFormat.PNG, 100,
										outStream);
							else if (file_name.endsWith(".gif"))
								bitmap.compress(Bitmap.CompressFormat.PNG, 100,
										outStream);
							else
								bitmap.compress(Bitmap.CompressFormat.JPEG,
										100, outStream);

							outStream.flush();
							outStream.close();

							bmImg = readImageFromSDCard(file_name);
						} else {
							// nothing could be decoded: no empty file is left in the cache
							outStream.close();
							outputFile.delete();
						}

					} else {
						if (url.endsWith(".bmp"))
							bmImg = BitmapDrawable.createFromStream(is, "");
						else
							bmImg = Drawable.createFromStream(is, ""); // default
																		// or
																		// unknown
																		// format
					}
					is.close();
					conn.disconnect();

				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return bmImg;
		} else {
			return bmImg;
		}
	}

	/**
	 * Returns null when the file is absent. Names ending in .bmp go through
	 * BitmapDrawable.createFromPath, and all others through Drawable.createFromPath.
	 */
	private static Drawable readImageFromSDCard(String file_name) {
		Drawable bmImg = null;
		File imageFile = new File(data_path, file_name);
		if (imageFile.exists()) {

			if (file_name.endsWith(".bmp"))
				bmImg = BitmapDrawable.createFromPath(imageFile.getAbsolutePath());
			else
				bmImg = Drawable.createFromPath(imageFile.getAbsolutePath()); // default
																				// or
																				// unknown
																				// format

		}
		return bmImg;
	}

	private static Boolean isFileExist(String file_name) {
		File file = new File(data_path, file_name);
		return file.exists();
	}

	/**
	 * True while the active network is connected or connecting; false when there is no active
	 * network.
	 */
	protected static boolean isOnline() {
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		if (netInfo != null && netInfo.isConnectedOrConnecting())
			return true;

		return false;
	}

	/**
	 * Returns the active network's type name, such as "WIFI" or "MOBILE", or null when nothing is
	 * connected or connecting.
	 */
	protected static String getNetworkType() {
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		if (netInfo != null && netInfo.isConnectedOrConnecting())
			return netInfo.getTypeName();

		return null;
	}

	/**
	 * Only MEDIA_MOUNTED counts as writable; read-only and every other state give false.
	 */
	private static boolean isSDCardWritable() {
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
			mExternalStorageWriteable = false;
		}
		return mExternalStorageWriteable;
	}

	/**
	 * Encodes original with the platform default charset and decodes the bytes as UTF-8. It
	 * returns "" if UTF8 is unsupported, and throws a NullPointerException for null input.
	 */
	protected static String getUTF8String(final String original) {
		final byte[] defaultBytes = original.getBytes();
		String html = "";
		try {
			html = new String(defaultBytes, "UTF8");
		} catch (final UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return html;
	}
}
