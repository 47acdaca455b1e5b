/*
 * Settings screen that sets a cache size limit with a seek bar and deletes cached files. Each seek
 * bar change writes `PLMActivity.cache_limit` and saves it as a string under "cache_limit" in the
 * `app_session` preferences. Two buttons delete the plain files in `data_path` plus "/cache" or in
 * `data_path` itself, then confirm in a shared dialog.
 */
package com.dalnetix.plmmarketplace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

public class Preferences extends Activity implements
		SeekBar.OnSeekBarChangeListener {

	private SeekBar seekbar_cache;
	private TextView txtCacheSize;
	private Button btn_clearcache, btn_clearcatalogcache;
	private AlertDialog notifyAlert;

	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.setting_view);

		this.seekbar_cache = (SeekBar) findViewById(R.id.seekbar_cache);
		txtCacheSize = (TextView) findViewById(R.id.txtCacheSize);

		btn_clearcache = (Button) findViewById(R.id.btn_clearcache);
		btn_clearcatalogcache = (Button) findViewById(R.id.btn_clearcatalogcache);

		seekbar_cache.setOnSeekBarChangeListener(this);
		// Progress is the limit minus 10, the inverse of onProgressChanged; for example, a limit
		// of 50 sets progress 40.
		seekbar_cache.setProgress(PLMActivity.cache_limit - 10);
		btn_clearcache.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				clearCache("/cache");

			}

		});
		btn_clearcatalogcache.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				clearCache("");

			}

		});
		notifyAlert = new AlertDialog.Builder(this).create();
		notifyAlert.setTitle("");

		notifyAlert.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				notifyAlert.dismiss();
			}
		});

	}

	/**
	 * Deletes only the files directly inside the directory and leaves subdirectories and their
	 * contents alone. An empty path selects the catalog message. When the path is not a directory,
	 * nothing is deleted and no dialog is shown.
	 */
	private void clearCache(String path) {
		File dir = new File(PLMActivity.data_path + path);

		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				File temp = new File(dir, children[i]);
				if (temp.isFile()) {
					temp.delete();
				}
			}
			if (path.equals("")) {

				notifyAlert
						.setMessage("Deleted all catalog cached files successfully");
			} else {
				notifyAlert.setMessage("Deleted all cached files successfully");
			}
			notifyAlert.show();

		}

	}

	private Boolean update_cacheLimit() {

		SharedPreferences sharedPrefs = getSharedPreferences(
				PLMActivity.app_session, MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("cache_limit", String.valueOf(PLMActivity.cache_limit));

		return editor.commit();

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromTouch) {

		// the seek bar starts at a minimum of 10 MB
		PLMActivity.cache_limit = progress + 10;
		// Saved on every change, including each step of a drag.
		update_cacheLimit();
		txtCacheSize.setText(String.valueOf(PLMActivity.cache_limit) + "MB");

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

}
