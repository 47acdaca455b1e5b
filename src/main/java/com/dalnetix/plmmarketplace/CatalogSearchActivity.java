/*
 * Searches the product catalog by text and splits the results into main-vendor products and
 * partner products. Offline, the search reads the local database. Online, a background thread
 * fetches an XML result from a web service and hands each parsed product to addItem on the UI
 * thread. addItem fills a full list and a preview list of at most three items for each group.
 * setListAdapter then shows either both previews or one full group, depending on the checked radio
 * button. Partner images are fetched on another thread into a shared cache, partner_pic, which the
 * adapters read when drawing rows.
 */
package com.dalnetix.plmmarketplace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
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

/**Class Search**/
public class CatalogSearchActivity extends Activity {

	private EditText edit_search;
	private ListView list_search,list_dassult,list_partner;
	private SpecialAdapter adapter,adapter_all_dassault,adapter_all_partner;
	/**
	 * list backs adapter on list_search and is refilled in place from list_plm (main vendor) or
	 * arr_list_partner (partners); those two are created by the first search.
	 */
	private ArrayList<HashMap<String,String>> list,arr_list_partner,list_plm;
	/**
	 * Image cache: each map holds a partner name under partner and its Drawable under image. It is
	 * only appended to, and only on the UI thread.
	 */
	private ArrayList<HashMap<String,Object>> partner_pic;
	/**
	 * Preview lists holding at most the first three items of each group. The adapters were built
	 * on these exact objects, so the lists are cleared rather than replaced.
	 */
	private ArrayList<HashMap<String,String>>list_all_dassault,list_all_partner;
	private ProgressBar leadProgressBar;
	private RadioButton radio_all,radio_dassault,radio_partner;
	private LinearLayout ll_view_all;
	private Button btn_search;
	private SQLiteDBHelper dbPLM;
	private LinearLayout ds_more,partner_more;
	/**
	 * Screen density relative to the 160 dpi baseline, for example 1.5 at 240 dpi. The field is
	 * static, so it holds the value from the most recent onCreate.
	 */
	private static float dpifactor;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.catalog_search_layout);

		/**construct**/
		edit_search = (EditText)findViewById(R.id.edit_search);
		list_search = (ListView)findViewById(R.id.list_search);
		list_dassult =  (ListView)findViewById(R.id.list_dassult);
		list_partner =  (ListView)findViewById(R.id.list_partner);
		btn_search = (Button)findViewById(R.id.btn_search);
		radio_all = (RadioButton)findViewById(R.id.radio_all);
		radio_dassault = (RadioButton)findViewById(R.id.radio_dassault);
		radio_partner = (RadioButton)findViewById(R.id.radio_partner);
		leadProgressBar = (ProgressBar) findViewById(R.id.leadProgressBar);
		ll_view_all = (LinearLayout)findViewById(R.id.ll_view_all);
		ds_more = (LinearLayout)findViewById(R.id.ds_more);
		partner_more = (LinearLayout)findViewById(R.id.partner_more);

		/**densityDpi**/
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		dpifactor =  dm.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;


		/**Database**/
		dbPLM = SQLiteDBHelper.getInstance(this, null, null, 1);

		list = new ArrayList<HashMap<String, String>>();
		adapter = new SpecialAdapter(this, list, R.layout.catalog_search_item, new String[] {"name","partner"},new int[] {R.id.txtproduct,R.id.txtpartner});
		list_search.setAdapter(adapter);

		/**list view all**/
		list_all_dassault = new ArrayList<HashMap<String, String>>();
		adapter_all_dassault = new SpecialAdapter(this, list_all_dassault, R.layout.catalog_search_item, new String[] {"name","partner"},new int[] {R.id.txtproduct,R.id.txtpartner});
		list_dassult.setAdapter(adapter_all_dassault);

		list_all_partner = new ArrayList<HashMap<String, String>>();
		adapter_all_partner = new SpecialAdapter(this, list_all_partner, R.layout.catalog_search_item, new String[] {"name","partner"},new int[] {R.id.txtproduct,R.id.txtpartner});
		list_partner.setAdapter(adapter_all_partner);



		/**SEARCH**/
		btn_search.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				search(edit_search.getText().toString());

			}
		});

		/**Search onkey**/
		edit_search.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
				// Enter is consumed on both key down and key up, but the search runs only on key
				// up, so one press searches once.
				boolean val=false;

				if(arg1 == KeyEvent.KEYCODE_ENTER){
					if(arg2.getAction() == KeyEvent.ACTION_UP){                

						search(edit_search.getText().toString());

					}
					val =true;
				}  
				return val;
			}
		});


		ds_more.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Checking the button fires its change listener below, which switches to that
				// group's full list.
				radio_dassault.setChecked(true);
			}
		});

		partner_more.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				radio_partner.setChecked(true);
			}
		});

		/**Filter radio buttons**/
		radio_all.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// Each listener acts only when its button becomes checked and ignores the call for
				// being unchecked.
				if(arg1){
					setListAdapter(0);
				}
			}
		});

		radio_dassault.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if(arg1){
					setListAdapter(1);
				}
			}
		});


		radio_partner.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if(arg1){
					setListAdapter(2);

					// Starts another image load, which skips partners already in the cache.
					loadPartnerImages();
				}
			}
		});

	}


	/**set lists in relation to the Radiobutton selected**/
	private void setListAdapter(int val){

		// list is cleared in place so that adapter, which was built on this object, keeps showing
		// it.
		if(list==null)
			list = new ArrayList<HashMap<String,String>>();
		else
			list.clear();

		switch(val){

		case 0:
			runOnUiThread(new Runnable() {
				public void run() {

					ll_view_all.setVisibility(View.VISIBLE);
					list_search.setVisibility(View.GONE);

					adapter_all_dassault.notifyDataSetChanged();
					adapter_all_partner.notifyDataSetChanged();

					ViewGroup.LayoutParams dassault_para = list_dassult.getLayoutParams();
					ViewGroup.LayoutParams partner_para = list_partner.getLayoutParams();


					// Row height in pixels by density: 39 below the baseline, 76 above it, and 51
					// at it. For example, 3 rows at factor 1.5 give 228 pixels.
					int factor;
					if(dpifactor < 1){
						factor = 39;
					}
					else if(dpifactor > 1){
						factor = 76;
					}else{
						factor = 51;
					}

					dassault_para.height = list_all_dassault.size()*factor;
					partner_para.height = list_all_partner.size()*factor;


					list_dassult.setLayoutParams(dassault_para);
					list_partner.setLayoutParams(partner_para);

					/**set more buttons**/
					if(list_plm.size()>3){
						ds_more.setVisibility(View.VISIBLE);
					}else{
						ds_more.setVisibility(View.GONE);
					}

					if(arr_list_partner.size()>3){
						partner_more.setVisibility(View.VISIBLE);
					}else{
						partner_more.setVisibility(View.GONE);
					}
				}
			});
			break;

		case 1:

			// The group is copied into list, so later changes to list_plm show only after this
			// case runs again.
			if(list_plm!=null && list_plm.size()>0)
				list.addAll(list_plm);

			runOnUiThread(new Runnable() {
				public void run() {
					ll_view_all.setVisibility(View.GONE);
					list_search.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged();
				}
			});
			break;

		case 2:

			if(arr_list_partner!=null && arr_list_partner.size()>0)
				list.addAll(arr_list_partner);

			runOnUiThread(new Runnable() {
				public void run() {
					ll_view_all.setVisibility(View.GONE);
					list_search.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged();
				}
			});
			break;
		}//end switch
	}


	/**search method**/
	private void search(String search){

		// The result lists are emptied first, so a new search never mixes with the previous
		// results.
		initlists();

		/**If offline-> search by name from databse**/
		if(!PLMActivity.isOnline()){

			// Offline, the database is queried on the UI thread and the view is refreshed at once;
			// online, the refresh happens when the worker thread finishes.
			ArrayList<HashMap<String,String>> items = dbPLM.getSearchProductList(search);
			for(int i =0;i<items.size();i++){
				addItem(items.get(i));
			}

			setListAdapter(0);
			setRadioLabels();
			loadPartnerImages();

		}else{

			// The worker thread hides the progress bar again in its finally block.
			leadProgressBar.setVisibility(View.VISIBLE);
			PartnerProductService(search);
		}
	}

	/**Hide leadProgressBar**/
	private void hideProgressbar(){
		// Can be called from any thread, because the visibility change is posted to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				leadProgressBar.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**initlize lists**/
	private void initlists(){

		// Each list is created on first use and cleared afterwards. list_all_dassault and
		// list_all_partner already exist from onCreate, so clearing them keeps their adapters
		// bound.
		if(arr_list_partner==null)
			arr_list_partner = new ArrayList<HashMap<String,String>>();
		else
			arr_list_partner.clear();

		if(list_plm==null){
			list_plm = new ArrayList<HashMap<String,String>>();
		}else{
			list_plm.clear();
		}

		if(list_all_dassault==null){
			list_all_dassault = new ArrayList<HashMap<String,String>>();
		}else{
			list_all_dassault.clear();
		}

		if(list_all_partner==null){
			list_all_partner = new ArrayList<HashMap<String,String>>();
		}else{
			list_all_partner.clear();
		}
	}

	/**Set Radiobuttons labels**/
	private void setRadioLabels(){

		runOnUiThread(new Runnable() {
			public void run() {

				// All shows the sum of both groups; for example, 2 main-vendor and 5 partner
				// results give All(7).
				int count = 0;

				if(list_plm!=null){
					radio_dassault.setText("Main Vendor("+list_plm.size()+")");
					count+=list_plm.size();
				}else{
					radio_dassault.setText("Main Vendor(0)");
				}

				if(arr_list_partner!=null){
					radio_partner.setText("Partners("+arr_list_partner.size()+")");
					count+=arr_list_partner.size();
				}else{
					radio_partner.setText("Partners(0)");
				}
				radio_all.setText("All("+count+")");
			}
		});

	}


	/**PartnerProduct webservice**/
	private void PartnerProductService(final String search){

		Thread th = new Thread(new Runnable() {
			public void run() {
				try {

					// The search text is URL-encoded as UTF-8 so that spaces and symbols survive
					// in the query string.
					String link ="http://www.catalog-service.example/WebServices/cat_recherche_produits.aspx?langue=2&search="+URLEncoder.encode(search, "UTF-8");
					URL url = new URL(link);
					URLConnection conn = url.openConnection();


					DocumentBuilderFactory dbf = DocumentBuilderFactory
					.newInstance();
					// refuse DOCTYPE declarations where the parser supports it
					try {
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException ignored) {
					}
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document doc = db.parse(conn.getInputStream());
					// normalize merges adjacent text nodes, so the first child of partner and of
					// name holds the whole text.
					doc.getDocumentElement().normalize();
					NodeList nodeList = doc.getElementsByTagName("product");

					int node_count = nodeList.getLength();


					for (int i = 0; i < node_count; i++) {
						HashMap<String, String> currentItem = new HashMap<String, String>();

						// This is the root node of each product.
						Node node = nodeList.item(i);
						// The <product> element
						Element fstElmnt = (Element) node;

						// getAttribute returns an empty string, not null, when id is absent, so
						// such a product is kept with an empty id.
						String productid = fstElmnt.getAttribute("id");
						currentItem.put("id", productid);

						NodeList tag = fstElmnt.getElementsByTagName("partner");
						// Each product must have partner and name elements with text. If one is
						// missing, the NullPointerException is caught below and the products
						// parsed before it are kept.
						tag = ((Element) tag.item(0)).getChildNodes();
						String partner = tag.item(0).getNodeValue();
						currentItem.put("partner", partner);

						tag = fstElmnt.getElementsByTagName("name");
						tag = ((Element) tag.item(0)).getChildNodes();
						String name = tag.item(0).getNodeValue();
						currentItem.put("name", name);

						/**add item, on the UI thread that shows the lists**/
						final HashMap<String, String> found = currentItem;
						runOnUiThread(new Runnable() {
							public void run() {
								addItem(found);
							}
						});
					}

				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}finally{

					// This runs in finally so the lists, labels and progress bar are refreshed
					// even after a network or parse failure. It runs on the UI thread, after the
					// items posted above, because setListAdapter changes the adapters' lists.
					runOnUiThread(new Runnable() {
						public void run() {
							setListAdapter(0);
							setRadioLabels();
							hideProgressbar();
							loadPartnerImages();
						}
					});
				}
			}
		});
		th.start();
	}

	/**add Item to lists**/
	private void addItem(HashMap<String,String> item){

		// Items whose partner, upper-cased, equals the main-vendor name go to list_plm, and all
		// others go to arr_list_partner. Each group also fills its preview list up to three items.
		// The partner value must not be null.
		if(item.get("partner").toUpperCase().equals("DASSAULT SYSTEMES")){

			list_plm.add(item);
			if(list_all_dassault.size()<3)
				list_all_dassault.add(item);

		}else{

			arr_list_partner.add(item);
			if(list_all_partner.size()<3)
				list_all_partner.add(item);

		}
	}


	/**check if Partner image is already loaded**/
	private Boolean is_partner_image_loaded(String partner_name){

		Boolean val =false;

		// Linear search by exact partner name; the first match ends the loop.
		for(int i = 0;i<partner_pic.size();i++){
			if(partner_pic.get(i).get("partner").equals(partner_name)){
				val = true;
				break;
			}
		}
		return val;
	}

	/**get Partner image if is already loaded**/
	private Drawable get_partner_image_loaded(String partner_name){

		HashMap<String, Object> item;
		Drawable dr = null;

		// Returns null when the cache does not exist yet or has no entry for the name, and the
		// row's ImageView is then cleared.
		if(partner_pic!=null){

			for(int i = 0;i<partner_pic.size();i++){
				item = partner_pic.get(i);
				if(item.get("partner").equals(partner_name)){
					dr = (Drawable) item.get("image");
					break;
				}
			}
		}

		return dr;
	}

	/**Load partner images in background**/
	private void loadPartnerImages(){

		if(partner_pic==null)
			partner_pic = new  ArrayList<HashMap<String,Object>>();

		Thread picThread = new Thread() {
			public void run() {

				// The looper is quit before Looper.loop(), so the thread ends once the images
				// are loaded.
				Looper.prepare();

				try{
					/**Main vendor image if available**/
					if(list_all_dassault!=null && list_all_dassault.size()>0){


						Drawable dr;

						// Only the first main-vendor item's partner name is used for the image,
						// and that image is fetched without checking the cache.
						String partner = list_plm.get(0).get("partner");
						final HashMap<String, Object> item = new HashMap<String, Object>();

						// The fetch runs on this thread; only the cache update and the adapter
						// refresh are posted to the UI thread, where views may be changed.
						dr = PLMActivity.LoadImageFromWebOperations(dbPLM.getPartnerImage(partner));
						item.put("image", dr);
						item.put("partner", partner);

						runOnUiThread(new Runnable() {
							public void run() {
								partner_pic.add(item);
								adapter_all_dassault.notifyDataSetChanged();
							}
						});

					}

					for(int i = 0;i<arr_list_partner.size();i++){

						Drawable dr;

						String partner = arr_list_partner.get(i).get("partner");

						// Partners whose image is already in the cache are not fetched again.
						if(!is_partner_image_loaded(partner)){

							final HashMap<String, Object> item = new HashMap<String, Object>();

							dr = PLMActivity.LoadImageFromWebOperations(dbPLM.getPartnerImage(partner));
							item.put("image", dr);
							item.put("partner", partner);

							runOnUiThread(new Runnable() {
								public void run() {
									try{
										partner_pic.add(item);
										adapter.notifyDataSetChanged();
										adapter_all_partner.notifyDataSetChanged();
									}catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}//end if
					}//end for

				}catch (Exception e) {
					// A null message is replaced by fixed text before logging.
					if(e.getMessage()!=null){
						Log.d("loadInvitedFriendPic", e.getMessage());
					}else{
						Log.d("loadInvitedFriendPic", "NullPointerException");
					}
					
				}
				Looper.myLooper().quit();
				Looper.loop();
			}
		};

		picThread.start();
	}


	/**Listview adapter class**/
	public class SpecialAdapter extends  SimpleAdapter {		

		/**
		 * This is the same list object passed to SimpleAdapter, so position indexes the row being
		 * drawn.
		 */
		private List<HashMap<String, String>> list_items;
		public SpecialAdapter(final Context context, 
				List<HashMap<String, String>> items, int resource, String[] from, int[] to) {

			super(context, items, resource, from, to);
			list_items = items;
		}				

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View view = super.getView(position, convertView, parent);

			/**set listitem image image**/
			ImageView pic = (ImageView)view.findViewById(R.id.img);
			// Rows drawn before their partner's image is cached show no image until a later
			// notifyDataSetChanged redraws them.
			pic.setImageDrawable(get_partner_image_loaded(list_items.get(position).get("partner")));

			final HashMap<String, String> currentItem = list_items.get(position);

			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					try {
						Intent i = new Intent().setClass(CatalogSearchActivity.this, CatalogProductActivity.class);
						// The item's id key is sent as product_id.
						i.putExtra("product_id",currentItem.get("id"));
						i.putExtra("partner",currentItem.get("partner"));
						startActivity(i);
					} catch (Exception ex) {
						Log.v("launch_EntryItemActivity", ex.getMessage());
					}
				}
			});

			return view;
		}
	}

}
