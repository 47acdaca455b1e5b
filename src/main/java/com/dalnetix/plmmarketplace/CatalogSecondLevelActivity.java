/*
 * Shows one category's products grouped by partner: each partner is a list row that holds a nested
 * list of its products, and tapping a product opens a product screen. onCreate reads the category
 * id, type and title from the launching intent. It loads the matching rows from the database
 * helper and folds consecutive rows with the same partner into one group map. The outer adapter
 * then builds a child adapter for each partner row and sets the nested list's height from the
 * product count and screen density, because that list is laid out inside a row.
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
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CatalogSecondLevelActivity extends Activity
{
	private SpecialAdapter adapter;
	private DisplayMetrics dm;
	private TextView txtHeader;
	private ListView list_product;
	private SQLiteDBHelper dbPLM;
	/**
	 * One entry per partner group: "partner" holds the name and "products" holds that partner's
	 * raw rows; the outer adapter reads it by position.
	 */
	private ArrayList<HashMap<String, Object>> list;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);    
	    setContentView(R.layout.catalog_second_level_view);
	    
	    Bundle recievedData = getIntent().getExtras();
		// The extras "id", "type" and "title" must all be present; a missing one makes toString
		// throw.
		String id = recievedData.get("id").toString();
		String type = recievedData.get("type").toString();
		
		txtHeader = (TextView) findViewById(R.id.txtHeader);
		list_product = (ListView) findViewById(R.id.list_product);
		
		txtHeader.setText(recievedData.get("title").toString());
		
		// Density is read once here; the outer adapter uses it to pick a fixed height per product
		// row.
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		//populate listview from db 
		dbPLM = SQLiteDBHelper.getInstance(this, null, null, 1);
		try 
		{
			dbPLM.createDataBase();
		} 
		catch (IOException e) 
		{
			// Without the database the screen cannot be filled, so the IOException becomes an
			// Error.
			throw new Error("Unable to create database");
		}
		
		list = new ArrayList<HashMap<String,Object>>();
		ArrayList<HashMap<String, String>> tlist = dbPLM.loadCategory_Product_List_Child(id, type);

		// Grouping assumes the rows arrive ordered by partner: only adjacent rows with equal names
		// share a group, so a partner whose rows are not adjacent yields two groups. An empty
		// result leaves the list empty.
		if(tlist.size() > 0)
		{
			String oldPName = tlist.get(0).get("partner");
			ArrayList<HashMap<String, String>> childlist = new ArrayList<HashMap<String,String>>();
			for(int i=0; i<tlist.size(); i++)
			{
				String currName = tlist.get(i).get("partner");
				if(oldPName.equals(currName))
				{
					childlist.add(tlist.get(i));
				}
				else
				{
					HashMap<String, Object> cmap = new HashMap<String, Object>();
					cmap.put("partner", oldPName);
					oldPName = tlist.get(i).get("partner");
					// Stepping i back makes the loop revisit the first row of the new partner so
					// that it lands in the fresh childlist. Example: partners A, A, B emit {A,
					// [row0, row1]} at i=2, then row2 starts B's group.
					i--;
					cmap.put("products", childlist);
					
					list.add(cmap);
					
					childlist = new ArrayList<HashMap<String,String>>();
				}
			}
			
			// The last group is never closed inside the loop, so it is added here.
			HashMap<String, Object> cmap = new HashMap<String, Object>();
			cmap.put("partner", oldPName);
			cmap.put("products", childlist);
			list.add(cmap);
		}
		
		// SimpleAdapter binds only the partner name; the products are bound in getView.
		adapter =new SpecialAdapter(this, list, R.layout.catalog_second_level_item,
				new String[] { "partner" }, 
				new int[] { R.id.txtItemHeader });
		
		list_product.setAdapter(adapter);
	}
	
	public class SpecialAdapter extends SimpleAdapter 
	{
		private ArrayList<HashMap<String, String>> list_child;
		private ChildSpecialAdapter child_adapter;
		private ListView child_list_product;
		
		public SpecialAdapter(Context context,
				List<HashMap<String, Object>> items, int resource,
				String[] from, int[] to) 
		{
			super(context, items, resource, from, to);
		}

		/**
		 * Each call builds a new child adapter for that row's products, so the fields above only
		 * hold the values of the row drawn most recently.
		 */
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);
			
			list_child = (ArrayList<HashMap<String, String>>) list.get(position).get("products");
			child_list_product = (ListView) view.findViewById(R.id.list_product);
			
			child_adapter =new ChildSpecialAdapter(CatalogSecondLevelActivity.this, list_child, R.layout.catalog_second_level_child_item,
					new String[] { "productname", "partner" }, 
					new int[] { R.id.txtproduct, R.id.txtpartner });
			
			child_list_product.setAdapter(child_adapter);

			ViewGroup.LayoutParams para = child_list_product.getLayoutParams();
			// Heights are fixed pixels per product: three products give 189 pixels at high density
			// or above, 99 at low density and 126 otherwise.
			if(dm.densityDpi == DisplayMetrics.DENSITY_LOW)
				para.height = list_child.size()*33;
			else if (dm.densityDpi >= DisplayMetrics.DENSITY_HIGH)
				para.height = list_child.size()*63;
			else
				para.height = list_child.size()*42; 
			
			child_list_product.setLayoutParams(para);
			
			return view;
		}
		
		public class ChildSpecialAdapter extends SimpleAdapter
		{
			private ArrayList<HashMap<String, String>> items;
			
			public ChildSpecialAdapter(Context context,
					List<HashMap<String, String>> items, int resource,
					String[] from, int[] to) 
			{
				super(context, items, resource, from, to);
				this.items = (ArrayList<HashMap<String, String>>) items;
			}

			
			/**
			 * posi is captured so the click reads the product this view was drawn for; a recycled
			 * view gets a new listener on each call.
			 */
			public View getView(final int posi, View convertView, ViewGroup parent)
			{
				View view = super.getView(posi, convertView, parent);
				
				view.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View arg0) 
					{
						
						final Intent i = new Intent().setClass(CatalogSecondLevelActivity.this, CatalogProductActivity.class);
						// Only product_id and partner are passed on to the product screen.
						HashMap<String, String> prod_Item = items.get(posi);
						
						i.putExtra("product_id", prod_Item.get("product_id"));
						i.putExtra("partner", prod_Item.get("partner"));
						
						CatalogSecondLevelActivity.this.runOnUiThread(new Runnable() 
				        {
				            public void run() 
				            {
				                // If the product screen fails to start, the exception is logged
				                // under a fixed tag and this screen stays open.
				                try
				                {
				                    CatalogSecondLevelActivity.this.startActivity(i);
				                }
				                catch(Exception e)
				                {
				                    Log.v("launch_EntryItemActivity",e.getMessage());
				                }
				            }
				        });
					}
				});
				
				return view;
			}
		}
	}
}
