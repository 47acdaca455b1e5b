/*
 * Shows the products of one partner category. It reads a title and an id from the launching
 * intent, loads the matching rows from the local database into a list, and gives that list a fixed
 * height so all of its rows fit. Tapping the provider area opens ProviderActivity for the same id,
 * and tapping a row opens CatalogProductActivity for that product. The row adapter reads its click
 * data from the activity's list field, which is the same object it displays.
 */
package com.dalnetix.plmmarketplace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CatalogProviderActivity extends Activity{

	private TextView txtHeader,txtHeader2;
	private ListView list_product;
	private DisplayMetrics dm;
	private SQLiteDBHelper dbPLM;
	private LinearLayout ll_provider_view;
	/**
	 * Rows from loadCategory_Product_List_Child: productname and partner are shown in each row,
	 * and product_id and partner are passed on when a row is tapped.
	 */
	private ArrayList<HashMap<String,String>>list;
	private SpecialAdapter adapter; 
	private ScrollView sv;



	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any Exception below, such as a missing extra or a null Bundle, ends setup early and is
		// only logged, so the screen stays partly filled.
		try{

			setContentView(R.layout.catalog_provider_view);
			txtHeader = (TextView) findViewById(R.id.txtHeader);
			txtHeader2 = (TextView) findViewById(R.id.txtHeader2);
			list_product = (ListView)findViewById(R.id.list_product);
			ll_provider_view = (LinearLayout)findViewById(R.id.ll_provider_view);
			sv =(ScrollView) findViewById(R.id.sv);

			final Bundle recievedData = this.getIntent().getExtras();

			String title = recievedData.get("title").toString();

			txtHeader.setText(title);
			txtHeader2.setText(title);


			dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			/**Database**/
			dbPLM = SQLiteDBHelper.getInstance(this, null, null, 1);

			try {

				// create the Database
				dbPLM.createDataBase();

			} catch (IOException e) {
				// Error is not an Exception, so the outer catch does not handle it and it
				// propagates out of onCreate.
				throw new Error("Unable to create database");
			}


			list = new ArrayList<HashMap<String,String>>();

			final String id = recievedData.get("id").toString();

			list =  dbPLM.loadCategory_Product_List_Child(id,"partner");


			adapter = new SpecialAdapter(
					this, 
					list, 
					R.layout.catalog_second_level_child_item,
					new String[] {"productname","partner"}, 
					new int[] {R.id.txtproduct,R.id.txtpartner});

			list_product.setAdapter(adapter);

			// The height in pixels is the row count times a per-density row height: 33 at low
			// density, 63 at high density and above, and 42 otherwise. For example, 5 rows on a
			// high-density screen give 315 pixels.
			ViewGroup.LayoutParams para = list_product.getLayoutParams();

			//Set listview height in relation to product count and screen density
			if(dm.densityDpi==DisplayMetrics.DENSITY_LOW){      
				para.height = list.size()* 33;
			}else{
				if(dm.densityDpi>=DisplayMetrics.DENSITY_HIGH){
					para.height = list.size()* 63;                      
				}else{
					para.height = list.size()* 42; 
				}
			}

			list_product.setLayoutParams(para);
			list_product.requestLayout();

			/**Provider button**/
			ll_provider_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					Intent i = new Intent().setClass(CatalogProviderActivity.this, ProviderActivity.class);
					// The category id from the intent is passed on as the partner id.
					i.putExtra("partner_id",id);
					startActivity(i);
				}
			});


			/**Scroll back to the top once the layout is done**/
			final Thread th = new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						// Waits half a second off the UI thread, then posts the scroll to the UI
						// thread, because views may only be changed there. An interrupt just ends
						// the wait early.
						Thread.sleep(500);
					} catch (InterruptedException e) {}
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							sv.scrollTo(0,0);
							sv.fullScroll(ScrollView.FOCUS_UP);
						}
					});
				}
			});
			th.start();


		}catch (Exception e) {
			// getMessage can be null, as it often is for a NullPointerException, so fixed text is
			// logged instead.
			if(e.getMessage() == null){
				Log.d("News Tab indicator", "NULLPointerException");
			}else{
				Log.d("News Tab indicator",e.getMessage());
			}
		}
	}


	/***Listview adapter class child***/
	public class SpecialAdapter extends  SimpleAdapter {		

		public SpecialAdapter(final Context context, 
				List<HashMap<String, String>> items, int resource, String[] from, int[] to) {
			super(context, items, resource, from, to);
		}				

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View view = super.getView(position, convertView, parent);

			// A new listener is set on every getView call, so a recycled row view always opens the
			// product now at its position.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					final Intent i = new Intent().setClass(CatalogProviderActivity.this, CatalogProductActivity.class);
					// The map is taken from the activity's list, which is the same object this
					// adapter was built on.
					HashMap<String, String> prod_Item = list.get(position);
					i.putExtra("product_id",prod_Item.get("product_id"));
					i.putExtra("partner",prod_Item.get("partner"));
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								startActivity(i);
							} catch (Exception ex) {
								Log.v("launch_EntryItemActivity", ex.getMessage());
							}                   
						}
					});
				}
			});
			return view;
		}
	}

}
