/*
 * Shows one partner's details, looked up in the local database by the "partner_id" intent extra.
 * The header text, the description and the address are rendered as HTML in two WebViews, while the
 * partner image is fetched on a background thread and set on the UI thread. Any exception during
 * setup is logged and leaves the screen partly filled.
 */
package com.dalnetix.plmmarketplace;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

public class ProviderActivity extends Activity {

	private SQLiteDBHelper dbPLM;

	private ImageView img;

	private ScrollView sv;

	private TextView txtHeader;

	private WebView webviewAddress;
	private WebView webview;
	private Drawable drawedImage;

	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			setContentView(R.layout.partner_view);

			txtHeader = (TextView) findViewById(R.id.txtHeader);
			webview = (WebView) findViewById(R.id.webview);
			webviewAddress = (WebView) findViewById(R.id.webviewAddress);
			img = (ImageView) findViewById(R.id.img);
			sv = (ScrollView) findViewById(R.id.sv);
			webview.getSettings().setJavaScriptEnabled(true);

			// Without extras this throws a NullPointerException, which the outer catch logs.
			String id = getIntent().getExtras().get("partner_id").toString();

			dbPLM = SQLiteDBHelper.getInstance(this, null, null, 1);
			HashMap<String, String> partner = dbPLM.getPartnerDetail(id);

			// A null id means no partner record was found, and the views stay empty.
			if (partner.get("id") != null) {
				txtHeader.setText(partner.get("order_by_term"));

				// The description is inserted as is, so any markup in it renders. Newlines become
				// `<br/>` so line breaks show in HTML.
				String html = "<html><body>@description</body></html>";
				html = html.replace("@description", partner.get("description"));
				html = html.replace("\n", "<br/>");
				webview.loadDataWithBaseURL(null, html, "text/html", "UTF-8",
						null);

				html = "<html><body>@address</body></html>";
				html = html.replace("@address", partner.get("address"));
				html = html.replace("\n", "<br/>");
				webviewAddress.loadDataWithBaseURL(null, html, "text/html",
						"UTF-8", null);

				final String imgurl = partner.get("image");

				// The image fetch runs off the UI thread. The result is kept in `drawedImage` and
				// applied on the UI thread.
				Thread picThread = new Thread() {

					public void run() {
						Looper.prepare();
						try {
							drawedImage = PLMActivity
									.LoadImageFromWebOperations(imgurl);
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										img.setImageDrawable(drawedImage);

										// Scrolls back to the top after the image changes the
										// content height.
										sv.scrollTo(0, 0);
										sv.fullScroll(ScrollView.FOCUS_UP);

									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} catch (Exception e) {
							Log.d("loadInvitedFriendPic", e.getMessage());
						}
						Looper.myLooper().quit();
						Looper.loop();

					}
				};

				picThread.start();

			}

		} catch (Exception e) {
			Log.d("News Tab indicator", e.getMessage());
		}

	}

}
