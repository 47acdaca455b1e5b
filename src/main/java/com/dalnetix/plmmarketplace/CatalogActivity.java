package com.dalnetix.plmmarketplace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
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

public class CatalogActivity extends Activity {

	public class SpecialAdapter extends SimpleAdapter {

		private ProgressBar leadProgressBar;

		public SpecialAdapter(Context context,List<HashMap<String, String>> items, int resource, String[] from, int[] to) {
			super(context, items, resource, from, to);
		}

		private ImageView img;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			img = (ImageView) view.findViewById(R.id.img);
			leadProgressBar = (ProgressBar) view.findViewById(R.id.leadProgressBar);

			final HashMap<String, String> currentItem = list.get(position);

			if (category_icons == null || category_icons.size() <= position) {
				img.setImageDrawable(null);
				leadProgressBar.setVisibility(View.VISIBLE);
			} else {
				final Drawable img_draw = category_icons.get(position);
				img.setImageDrawable(img_draw);
				if (img_draw != null) {
					leadProgressBar.setVisibility(View.INVISIBLE);
				} else {
					leadProgressBar.setVisibility(View.VISIBLE);
				}
			}

			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String type = currentItem.get("type");
					Intent i;
					if (!type.equals("partner")){
						i = new Intent().setClass(CatalogActivity.this,
								CatalogSecondLevelActivity.class);
						i.putExtra("type", type);
					}else{
						i = new Intent().setClass(CatalogActivity.this,
								CatalogProviderActivity.class);
					}
					i.putExtra("id", currentItem.get("id"));
					i.putExtra("title", currentItem.get("title"));

					CatalogActivity.this.startActivity(i);
					runOnUiThread(new Runnable() {
						public void run() {
						}
					});
				}
			});
			return view;
		}

	}

	private SpecialAdapter adapter;
	private ListView mList;
	private ArrayList<HashMap<String, String>> list;
	private RadioButton radio_industry;
	private RadioButton radio_job;
	private RadioButton radio_usage;
	private RadioButton radio_partner;
	protected static ArrayList<Drawable> category_icons;

	private SQLiteDBHelper dbPLM;
	private ProgressBar leadProgressBar;

	private AlertDialog alert;
	private AlertDialog error_alert;
	private String lastUpdated;
	private String last_updated_server;

	@Override
	protected void onDestroy() {
		if (error_alert != null)
			error_alert.dismiss();
		error_alert = null;

		if (alert != null)
			alert.dismiss();
		alert = null;

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        try {
		    getMenuInflater().inflate(R.menu.catalog_menu, menu);
        }catch (Exception e) {
            e.printStackTrace();
        }
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.refresh:
			this.ReloadAll();
			return true;
		case R.id.search:
			this.showSearch();
			return true;
		case R.id.setting:
			// Open settings activity
			Intent settingsActivity = new Intent(getBaseContext(),
					Preferences.class);
			startActivity(settingsActivity);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.catalog_view);

		radio_industry = (RadioButton) findViewById(R.id.radio_industry);
		radio_job = (RadioButton) findViewById(R.id.radio_job);
		radio_usage = (RadioButton) findViewById(R.id.radio_usage);
		radio_partner = (RadioButton) findViewById(R.id.radio_partner);

		leadProgressBar = (ProgressBar) findViewById(R.id.leadProgressBar);

		// populate the listview in the catalog
		mList = (ListView) findViewById(R.id.list_catalog);
		// Application Data List
		this.list = new ArrayList<HashMap<String, String>>();
		adapter = new SpecialAdapter(this, 
				this.list, 
				R.layout.catalog_item,
				new String[] { "title" },
				new int[] { R.id.txtcatalogtitle });
		mList.setAdapter(this.adapter);

		dbPLM = SQLiteDBHelper.getInstance(this, null, null, 1);
		try {
			dbPLM.createDataBase();
		} catch (IOException e1) {
			throw new Error("Unable to create database");
		}

		this.loadFromDB("industry");

		// OnCheckedChangelistenner
		radio_industry.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					loadFromDB("industry");
				}

			}
		});

		radio_job.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					loadFromDB("domain");
				}
			}
		});

		radio_usage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					loadFromDB("role");
				}
			}
		});

		radio_partner.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					loadFromDB("partner");
				}
			}
		});

		readOldValues();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("The catalog is outdated. Please reload it. Tap on Yes to reload")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						lastUpdated = last_updated_server;
						ReloadAll();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		alert = builder.create();

		error_alert = new AlertDialog.Builder(this).create();
		error_alert.setMessage("Cannot check catalog's state. It might be outdated");
		error_alert.setTitle("Connection problem");
		error_alert.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (error_alert != null) {
					error_alert.dismiss();
				}
			}
		});

		catalog_auto_synchronozation();
	}

	private void catalog_auto_synchronozation() {
		Thread th = new Thread(new Runnable() {
			public void run() {
				// check for the last update from server
				last_updated_server = last_updated_webservice();
				Log.d("last_updated_server", last_updated_server);
				Log.d("last_updated", lastUpdated);
				
				if (!last_updated_server.equals("error")) {
					// check for the last update from local
					if (!lastUpdated.equals(last_updated_server)) {
						// check for the network type, reload directly
						// on Wi-Fi, otherwise display the alert box
						String networkType = PLMActivity.getNetworkType();
						if (networkType != null && networkType.equals("WIFI")) {
							runOnUiThread(new Runnable() {

								public void run() {
									lastUpdated = last_updated_server;
									ReloadAll();
								}
							});
						} else if (networkType != null) {
							runOnUiThread(new Runnable() {

								public void run() {
									if (alert != null)
										alert.show();
								}
							});
						}
					}
				} else {
					runOnUiThread(new Runnable() {

						public void run() {
							if (error_alert != null)
								error_alert.show();
						}
					});
				}
			}
		});
		th.start();
	}

	private void readOldValues() {
		SharedPreferences settings = this.getSharedPreferences(PLMActivity.app_session, MODE_PRIVATE);

		lastUpdated = settings.getString("catalog_lastupdated", "");

		if (lastUpdated == null) {
			lastUpdated = "";
		}
	}

	private Boolean update_lastupdated() {
		SharedPreferences settings = this.getSharedPreferences(PLMActivity.app_session, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("catalog_lastupdated", lastUpdated);
		return editor.commit();
	}

	/**
	 * Fetch the date of the last catalog update from the server,
	 * or "error" when it cannot be read
	 */
	private String last_updated_webservice() {
		try {

			// Prepare the URL
			URL url = new URL(
					"http://www.catalog-service.example/WebServices/cat_date_maj.aspx?langue=2");

			URLConnection connection;

			// Open an HTTPURLConnection, though it does not guarantee the actual connection (if caches are available, it may not open up a new connection)
			connection = url.openConnection();

			/* An object capable of parsing XML documents and return an object which contains the parsed content */
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations where the parser supports it
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder db; // this represents a class which parses the XML
								// document referred to by that URI
			db = dbf.newDocumentBuilder(); // returns the object
			Document doc; // this class implements the load save function over
							// the retrieved data

			// Parse the input stream receieved
			doc = db.parse(connection.getInputStream());
			// Normalize the content (Optional)
			doc.getDocumentElement().normalize();

			// Process the <last_update> tag
			Node node = doc.getElementsByTagName("last_update").item(0);

			// Read the text of the <last_update> tag
			Element fstElmnt = (Element) node;

			String last_update = fstElmnt.getChildNodes().item(0).getNodeValue();
			
			return last_update;

		} catch (NullPointerException e) {
			// no <last_update> tag, or an empty one
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		
		return "error";
	}

	private void showSearch() {
		Intent i = new Intent().setClass(this, CatalogSearchActivity.class);
		startActivity(i);
	}

	private void ReloadAll() {

		// Thread to process the saved data
		leadProgressBar.setVisibility(View.VISIBLE);
		Thread th = new Thread(new Runnable() {
			public void run() {
				// Run it through service again
				CategoryService();
			}
		});

		th.start();
	}

	
	private void loadFromDB(String type) {
		this.list.clear();
		this.list.addAll(this.dbPLM.loadCatalog(type));
		
		// a new list, so that icons still loading for the previous type don't land in it
		category_icons = null;
		this.loadCategoryIcons();
		
		dbPLM.close();
		
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	private void loadCategoryIcons() {
		if (CatalogActivity.category_icons == null) {
			CatalogActivity.category_icons = new ArrayList<Drawable>();
		}
		
		if (CatalogActivity.category_icons.size() < this.list.size()) {
			final ArrayList<Drawable> icons = CatalogActivity.category_icons;
			Thread picThread = new Thread() {

				public void run() {
					Looper.prepare();
					try {
						for (int i = 0; i < list.size(); i++) {
							final Drawable drawable = PLMActivity.LoadImageFromWebOperations(list.get(i).get("image"));
							runOnUiThread(new Runnable(){
								public void run(){
									try {
										icons.add(drawable);
										adapter.notifyDataSetChanged();
									} catch (Exception e){
										e.printStackTrace();
									}
								}
							});
						}
					}catch (NullPointerException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

					Looper.myLooper().quit();
					Looper.loop();
				}
			};

			picThread.start();
		}
	}
	
	private void CategoryService() {
		try {

			dbPLM.markAllCategoryOutdated();

			// Prepare the URL
			URL url = new URL(
					"http://www.catalog-service.example/WebServices/cat_regroupement.aspx?langue=&type=0");

			// Open an HTTPURLConnection, though it does not guarantee the
			// actual connection (if caches are available, it may not open up a
			// new connection)
			URLConnection connection;
			connection = url.openConnection();

			/*
			 * An object capable of parsing XML documents and return an object
			 * which contains the parsed content
			 */
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations where the parser supports it
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder db; // this represents a class which parses the XML
								// document referred to by that URI
			db = dbf.newDocumentBuilder(); // returns the object
			Document doc; // this class implements the load save function over
							// the retrieved data

			// Parse the input stream receieved
			doc = db.parse(connection.getInputStream());
			// Normalize the content (Optional)
			doc.getDocumentElement().normalize();

			// Fill domain
			NodeList nodeList = doc.getElementsByTagName("domain");
			int node_count = nodeList.getLength();
			for (int i = 0; i < node_count; i++) {

				HashMap<String, String> currentItem = new HashMap<String, String>();

				Node node = nodeList.item(i);
				Element fstElmnt = (Element) node;

				currentItem.put("name", fstElmnt.getChildNodes().item(0)
						.getNodeValue());

				String href = fstElmnt.getAttribute("id");
				currentItem.put("id", href);

				dbPLM.AddCategory(currentItem, "domain");
			}

			// Fill industry
			nodeList = doc.getElementsByTagName("industry");
			node_count = nodeList.getLength();
			for (int i = 0; i < node_count; i++) {

				HashMap<String, String> currentItem = new HashMap<String, String>();

				Node node = nodeList.item(i);
				Element fstElmnt = (Element) node;

				currentItem.put("name", fstElmnt.getChildNodes().item(0).getNodeValue());

				String href = fstElmnt.getAttribute("id");
				currentItem.put("id", href);

				dbPLM.AddCategory(currentItem, "industry");
			}

			// Fill role
			nodeList = doc.getElementsByTagName("role");
			node_count = nodeList.getLength();
			
			for (int i = 0; i < node_count; i++) {

				HashMap<String, String> currentItem = new HashMap<String, String>();

				Node node = nodeList.item(i);
				Element fstElmnt = (Element) node;

				currentItem.put("name", fstElmnt.getChildNodes().item(0).getNodeValue());

				String href = fstElmnt.getAttribute("id");
				currentItem.put("id", href);

				dbPLM.AddCategory(currentItem, "role");
			}
			
			if (node_count > 0){
				dbPLM.deleteOutdatedCategories();
			}

			// Fill partner
			nodeList = doc.getElementsByTagName("partner");
			node_count = nodeList.getLength();
			
			if (node_count > 0){
				dbPLM.markAllPartnerOutdated();
				dbPLM.markAllProductOutdated();
			}
			
			for (int i = 0; i < node_count; i++) {

				HashMap<String, String> currentItem = new HashMap<String, String>();

				Node node = nodeList.item(i);
				Element fstElmnt = (Element) node;

				currentItem.put("name", fstElmnt.getChildNodes().item(0)
						.getNodeValue());

				String href = fstElmnt.getAttribute("id");
				currentItem.put("id", href);

				this.PartnerProductService(currentItem);
				this.PartnerService(currentItem);
			}
			
			if (node_count > 0) {
				dbPLM.deleteOutdatedPartners();
				dbPLM.deleteOutdatedProduct();
			}

			this.CategoryImageService();
			// the catalog is saved as synced only once it has loaded
			this.update_lastupdated();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		runOnUiThread(new Runnable() {
			public void run() {
				if (radio_industry.isChecked()){
					loadFromDB("industry");
				} else if(radio_job.isChecked()){
					loadFromDB("domain");
				} else if(radio_partner.isChecked()){
					loadFromDB("partner");
				} else if(radio_usage.isChecked()){
					loadFromDB("role");
				}
				leadProgressBar.setVisibility(View.INVISIBLE);
			}
		});
	}

	private void CategoryImageService() {
		try {

			// Prepare the URL
			URL url = new URL(
					"http://www.catalog-service.example/webservices/cat_image.aspx");

			// Open an HTTPURLConnection, though it does not guarantee the
			// actual connection (if caches are available, it may not open up a
			// new connection)
			URLConnection connection;
			connection = url.openConnection();

			/*
			 * An object capable of parsing XML documents and return an object
			 * which contains the parsed content
			 */
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations where the parser supports it
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder db; // this represents a class which parses the XML
								// document referred to by that URI
			db = dbf.newDocumentBuilder(); // returns the object
			Document doc; // this class implements the load save function over
							// the retrieved data

			// Parse the input stream receieved
			doc = db.parse(connection.getInputStream());
			// Normalize the content (Optional)
			doc.getDocumentElement().normalize();

			// Fill domain
			NodeList nodeList = doc.getElementsByTagName("domain");
			int node_count = nodeList.getLength();
			for (int i = 0; i < node_count; i++) {

				HashMap<String, String> currentItem = new HashMap<String, String>();

				Node node = nodeList.item(i);
				Element fstElmnt = (Element) node;

				NodeList tag = fstElmnt.getElementsByTagName("name");
				currentItem.put("name", ((Element) tag.item(0))
						.getChildNodes().item(0).getNodeValue());

				fstElmnt = (Element) node;
				tag = fstElmnt.getElementsByTagName("image");

				Element element = (Element) tag.item(0);
				currentItem.put("image", element.getChildNodes().item(0)
						.getNodeValue());

				String href = element.getAttribute("lastModified");
				currentItem.put("lastModified", href);

				currentItem.put("type", "domain");

				this.dbPLM.UpdatedCategoryImage(currentItem);
			}

			// Fill industry
			nodeList = doc.getElementsByTagName("industry");
			node_count = nodeList.getLength();
			for (int i = 0; i < node_count; i++) {

				HashMap<String, String> currentItem = new HashMap<String, String>();

				Node node = nodeList.item(i);
				Element fstElmnt = (Element) node;

				NodeList tag = fstElmnt.getElementsByTagName("name");
				currentItem.put("name", ((Element) tag.item(0))
						.getChildNodes().item(0).getNodeValue());

				fstElmnt = (Element) node;
				tag = fstElmnt.getElementsByTagName("image");

				Element element = (Element) tag.item(0);
				currentItem.put("image", element.getChildNodes().item(0)
						.getNodeValue());

				String href = element.getAttribute("lastModified");
				currentItem.put("lastModified", href);

				currentItem.put("type", "industry");

				this.dbPLM.UpdatedCategoryImage(currentItem);
			}

			// Fill role
			nodeList = doc.getElementsByTagName("job");
			node_count = nodeList.getLength();
			for (int i = 0; i < node_count; i++) {

				HashMap<String, String> currentItem = new HashMap<String, String>();

				Node node = nodeList.item(i);
				Element fstElmnt = (Element) node;

				NodeList tag = fstElmnt.getElementsByTagName("name");
				currentItem.put("name", ((Element) tag.item(0))
						.getChildNodes().item(0).getNodeValue());

				fstElmnt = (Element) node;
				tag = fstElmnt.getElementsByTagName("image");

				Element element = (Element) tag.item(0);
				currentItem.put("image", element.getChildNodes().item(0)
						.getNodeValue());

				String href = element.getAttribute("lastModified");
				currentItem.put("lastModified", href);

				currentItem.put("type", "role");

				this.dbPLM.UpdatedCategoryImage(currentItem);
			}
			this.loadCategoryIcons();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void RealProductService(HashMap<String, String> product) {
		try {

			// Prepare the URL
			URL url = new URL("http://www.catalog-service.example/WebServices/cat_produit.aspx?id="
					+ product.get("id"));
			// Open an HTTPURLConnection, though it does not guarantee the
			// actual connection (if caches are available, it may not open up a
			// new connection)
			URLConnection connection;
			connection = url.openConnection();

			/*
			 * An object capable of parsing XML documents and return an object
			 * which contains the parsed content
			 */
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations where the parser supports it
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder db; // this represents a class which parses the XML
								// document referred to by that URI
			db = dbf.newDocumentBuilder(); // returns the object
			Document doc; // this class implements the load save function over
							// the retrieved data

			// Parse the input stream receieved
			doc = db.parse(connection.getInputStream());
			// Normalize the content (Optional)
			doc.getDocumentElement().normalize();

			// Fill real product
			NodeList nodeList = doc.getElementsByTagName("root");
			int node_count = nodeList.getLength();
			for (int i = 0; i < node_count; i++) {
				Node node = nodeList.item(i);
				Element fstElmnt = (Element) node;

				NodeList tag = fstElmnt.getElementsByTagName("url");
				product.put("url", this.getStringValue(((Element) tag.item(0))
						.getChildNodes().item(0)));

				tag = fstElmnt.getElementsByTagName("name");
				product.put("name", this.getStringValue(((Element) tag.item(0))
						.getChildNodes().item(0)));

				tag = fstElmnt.getElementsByTagName("domain");
				product.put("domain", this.getStringValue(((Element) tag.item(0))
						.getChildNodes().item(0)));

				tag = fstElmnt.getElementsByTagName("partner");
				product.put("partner", this.getStringValue(((Element) tag.item(0))
						.getChildNodes().item(0)));
				
				tag = fstElmnt.getElementsByTagName("description");
				product.put("description", this.getStringValue(((Element) tag.item(0))
						.getChildNodes().item(0)));

				this.dbPLM.AddRealProduct(product);

				// Fill role && industry / usage / department
				this.dbPLM.ClearCategory_Product_Bond(product.get("id"));

				String type = "industry";
				NodeList nodeListIndustry = doc.getElementsByTagName(type);
				int total_count = nodeListIndustry.getLength();
				for (int j = 0; j < total_count; j++) {
					node = nodeListIndustry.item(j);
					fstElmnt = (Element) node;
					String category_id = fstElmnt.getAttribute("id");

					this.dbPLM.AddCategory_Product_Bond(product.get("id"),
							type, category_id);
				}

				type = "role";
				NodeList nodeListRole = doc.getElementsByTagName(type);
				total_count = nodeListRole.getLength();
				for (int j = 0; j < total_count; j++) {
					node = nodeListRole.item(j);
					fstElmnt = (Element) node;
					String category_id = fstElmnt.getAttribute("id");

					this.dbPLM.AddCategory_Product_Bond(product.get("id"),
							type, category_id);
				}

				// Fill images & files
				this.dbPLM.ClearProductImages(product.get("id"));
				NodeList nodeListImage = doc.getElementsByTagName("image");
				total_count = nodeListImage.getLength();
				for (int j = 0; j < total_count; j++) {
					node = nodeListImage.item(j);
					fstElmnt = (Element) node;
					String href = fstElmnt.getChildNodes().item(0)
							.getNodeValue();
					this.dbPLM.AddProductImages(product.get("id"), href);
				}

				this.dbPLM.ClearProductFiles(product.get("id"));
				NodeList nodeListFiles = doc.getElementsByTagName("file");
				total_count = nodeListFiles.getLength();
				for (int j = 0; j < total_count; j++) {
					node = nodeListFiles.item(j);
					fstElmnt = (Element) node;
					String href = fstElmnt.getChildNodes().item(0)
							.getNodeValue();
					String title = fstElmnt.getAttribute("title");
					this.dbPLM.AddProductFiles(product.get("id"), href, title);
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d("RealProductService", product.get("id"));
	}

	private void PartnerProductService(HashMap<String, String> pp) {
		try {

			// Prepare the URL
			URL url = new URL("http://www.catalog-service.example/WebServices/cat_liste_produits.aspx?&type=400&id="+pp.get("id"));

			// Open an HTTPURLConnection, though it does not guarantee the actual connection (if caches are available, it may not open up a new connection)
			URLConnection connection;
			connection = url.openConnection();

			/* An object capable of parsing XML documents and return an object which contains the parsed content */
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations where the parser supports it
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder db; // this represents a class which parses the XML document referred to by that URI
			db = dbf.newDocumentBuilder(); // returns the object
			Document doc; // this class implements the load save function over the retrieved data

			// Parse the input stream receieved
			doc = db.parse(connection.getInputStream());
			// Normalize the content (Optional)
			doc.getDocumentElement().normalize();

			// Fill the products of the partner
			NodeList nodeList = doc.getElementsByTagName("product");
			int node_count = nodeList.getLength();

			for (int i = 0; i < node_count; i++) {

				HashMap<String, String> currentItem = new HashMap<String, String>();

				Node node = nodeList.item(i);
				Element fstElmnt = (Element) node;

				String productid = fstElmnt.getAttribute("id");
				currentItem.put("id", productid);
				
				NodeList tag = fstElmnt.getElementsByTagName("partner");
				currentItem.put("partner", this.getStringValue(((Element) tag.item(0))
						.getChildNodes().item(0)));
				
				tag = fstElmnt.getElementsByTagName("name");
				currentItem.put("name", this.getStringValue(((Element) tag.item(0))
						.getChildNodes().item(0)));

				this.dbPLM.AddPartnerProduct(currentItem);
				this.RealProductService(currentItem);
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetch the detailed information about a partner and store it
	 */

	private void PartnerService(HashMap<String, String> partner) {
		try {
			URL url = new URL("http://www.catalog-service.example/WebServices/cat_partenaire.aspx?id="+partner.get("id"));

			URLConnection connection;
			connection = url.openConnection();

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations where the parser supports it
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder db; // this represents a class which parses the XML
								// document referred to by that URI
			db = dbf.newDocumentBuilder(); // returns the object
			Document doc; // this class implements the load save function over
							// the retrieved data

			doc = db.parse(connection.getInputStream());
			doc.getDocumentElement().normalize();

			NodeList nodeList = doc.getElementsByTagName("root");
			int node_count = nodeList.getLength();
			for (int i = 0; i < node_count; i++) {
				Node node = nodeList.item(i);
				Element fstElmnt = (Element) node;

				NodeList tag = fstElmnt.getElementsByTagName("image");
				partner.put("image", this.getStringValue(((Element) tag.item(0))
						.getChildNodes().item(0)));

				tag = fstElmnt.getElementsByTagName("description");
				partner.put("description", this.getStringValue(((Element) tag.item(0))
						.getChildNodes().item(0)));

				tag = fstElmnt.getElementsByTagName("address");
				partner.put("address", this.getStringValue(((Element) tag.item(0))
						.getChildNodes().item(0)));

				this.dbPLM.AddPartner(partner);
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String getStringValue(Node node) {
		if (node != null) {
			return node.getNodeValue();
		}
		return "";
	}
}
