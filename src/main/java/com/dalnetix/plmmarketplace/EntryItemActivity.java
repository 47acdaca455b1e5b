/*
 * Shows one news entry passed in through the launching Intent's extras: a title, a formatted date,
 * a tappable link, and the HTML description rendered in a WebView. onCreate reads the extras and
 * wires up the views. The link TextView then also serves as shared state, because both its click
 * handler and the send_mail menu item read the link back from its text. Links the WebView follows
 * with the vnd.youtube: scheme, and any downloads it starts, are handed to other apps through
 * ACTION_VIEW intents.
 */
package com.dalnetix.plmmarketplace;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EntryItemActivity extends Activity implements DownloadListener {

	private TextView txtEntryDetailTitle;
	private TextView txt_news_date;
	private TextView txt_news_link;
	private WebView webview;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A failure while inflating the menu is only printed, and returning true still shows
		// whatever items were added.
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.send_mail_menu, menu);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The mail body uses the link as the view currently shows it, which onCreate set from the
		// "link" extra.
		case R.id.send_mail:
			launch_invite_email(this.txt_news_link.getText().toString());
			break;

		default:
			result = super.onOptionsItemSelected(item);

		}
		return result;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_entry_layout);

		// The launching Intent must carry extras with "description" and "datetime". A missing
		// bundle or either missing key throws a NullPointerException, either here or at the parse
		// below, and the ParseException handler does not catch it.
		Bundle recievedData = getIntent().getExtras();
		String description = recievedData.get("description").toString();

		txtEntryDetailTitle = (TextView) this.findViewById(R.id.txtEntryDetailTitle);
		txt_news_date = (TextView) this.findViewById(R.id.txt_news_date);
		txt_news_link = (TextView) this.findViewById(R.id.txt_news_link);

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// An ISO-like stamp of the form yyyy-MM-ddTHH:mm:ssZ becomes yyyy-MM-dd HH:mm:ss so df can
		// parse it. It is then reformatted as weekday, month name, day, year, time and AM/PM
		// marker. If parsing fails, the date view is left unchanged.
		try {
			Date date = df.parse(recievedData.getString("datetime").toString()
					.replace("T", " ").replace("Z", ""));
			SimpleDateFormat newdf = new SimpleDateFormat(
					"EEEEE, MMMMM dd,yyyy HH:mm:ss aaa");
			txt_news_date.setText(newdf.format(date));

		} catch (ParseException e) {
			e.printStackTrace();
		}

		txtEntryDetailTitle.setText(recievedData.getString("title"));
		txt_news_link.setText(recievedData.getString("link"));

		// The link is read back from the view at click time, so the browser opens whatever text
		// the view holds.
		txt_news_link.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Uri uriUrl = Uri.parse(txt_news_link.getText().toString());
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				startActivity(launchBrowser);

			}
		});

		webview = (WebView) this.findViewById(R.id.webview);
		webview.setDownloadListener(this);

		webview.setWebChromeClient(new WebChromeClient() {

			// Only a full-screen view that is a FrameLayout with a focused VideoView is changed:
			// the VideoView is detached from the frame and started at once.
			@Override
			public void onShowCustomView(View view,
					CustomViewCallback callback) {
				// start embedded videos directly
				super.onShowCustomView(view, callback);
				if (view instanceof FrameLayout) {
					FrameLayout frame = (FrameLayout) view;
					if (frame.getFocusedChild() instanceof VideoView) {
						VideoView video = (VideoView) frame.getFocusedChild();
						frame.removeView(video);

						video.start();
					}
				}
			}

		});

		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result = false;
				// For a vnd.youtube: URL, everything after the prefix is appended to the YouTube
				// /v/ path and opened by an external app. Returning true keeps the WebView from
				// loading the URL itself. Any other URL returns false and loads inside the
				// WebView.
				if (url.startsWith("vnd.youtube:")) {
					int n = url.indexOf(":");
					if (n > 0) {
						String youtube_url = String
								.format("http://www.youtube.com/v/%s", url
										.substring("vnd.youtube:".length(), url
												.length()));
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse(youtube_url)));
					}
					result = true;
				}
				return result;
			}
		});

		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setPluginsEnabled(true);

		// Turns "&amp;amp;" into "&amp;" so the page shows a plain ampersand instead of the
		// literal text "&amp;".
		description = description.replace("&amp;amp;", "&amp;");

		// The description is inserted unescaped, so its own tags are rendered as HTML.
		String html = "<html><body>@description</body></html>".replace(
				"@description", description);
		webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

	}

	/**
	 * Repeats the chrome client's detach-and-start of a focused VideoView, but without calling
	 * super.
	 */
	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		// start embedded videos directly
		if (view instanceof FrameLayout) {
			FrameLayout frame = (FrameLayout) view;
			if (frame.getFocusedChild() instanceof VideoView) {
				VideoView video = (VideoView) frame.getFocusedChild();
				frame.removeView(video);
				video.start();
			}
		}
	}

	/**
	 * Builds an ACTION_SEND mail whose To, Cc and Bcc each hold one empty address, so recipients
	 * are filled in the mail app. The chooser lets the user pick which app to use, and any failure
	 * is only logged.
	 */
	private void launch_invite_email(String link) {
		try {
			Intent email_intent = new Intent(Intent.ACTION_SEND);
			email_intent.setType("plain/text");
			email_intent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { "" });
			email_intent.putExtra(android.content.Intent.EXTRA_BCC,
					new String[] { "" });
			email_intent.putExtra(android.content.Intent.EXTRA_CC,
					new String[] { "" });
			email_intent
					.putExtra(
							android.content.Intent.EXTRA_SUBJECT,
							"Information from Dassault Systemes’ PLM MarketPlace");
			email_intent.putExtra(android.content.Intent.EXTRA_TEXT,
					"Please visit the following link : " + link);
			startActivity(Intent.createChooser(email_intent, "PLM MarketPlace"));
		} catch (Exception e) {
			Log.v("launch_invite_email", e.getMessage());
		}
	}

	/**
	 * Called by the WebView when a link leads to a download. Instead of saving the file, it asks
	 * another app to view the URL with the reported MIME type, and only logs a warning if no app
	 * can.
	 */
	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimeType, long size) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), mimeType);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Log.w("YourLogTag", "Couldn't find activity to view mimetype: "
					+ mimeType);
		}

	}
}
