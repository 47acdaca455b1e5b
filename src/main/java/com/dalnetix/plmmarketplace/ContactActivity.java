/*
 * Shows contact channels as a grid of icons with titles; tapping a cell opens the matching web
 * page, a phone call or a mail chooser. onCreate fills a list of eight maps, with an empty spacer
 * at position 6 that pushes the last cell into place in portrait. onConfigurationChanged removes
 * the spacer in landscape and puts it back in portrait. The adapter's getView maps grid positions
 * back to fixed action indices, so both layouts trigger the same actions.
 */
package com.dalnetix.plmmarketplace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactActivity extends Activity
{
	/**
	 * Each map has a "title" and an "imgSrc" drawable id, which is null for the spacer; positions
	 * double as action indices.
	 */
	private ArrayList<HashMap<String, Object>> list;
	private SpecialAdapter adapter;
	private GridView gridview;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);    
	    setContentView(R.layout.contact_view);

	    //Populate layout data
	    list = new ArrayList<HashMap<String, Object>>();

	    HashMap<String, Object> web = new HashMap<String, Object>();
		web.put("title","Website");
		web.put("imgSrc",R.drawable.web_icon);
		web.put("text", "Website");
		list.add(web);
		
		HashMap<String, Object> call = new HashMap<String, Object>();
		call.put("title","Call us");
		call.put("imgSrc",R.drawable.phone_icon);
		
		list.add(call);
		HashMap<String, Object> mail = new HashMap<String, Object>();
		mail.put("title","Mail us");
		mail.put("imgSrc",R.drawable.mail_icon);
		list.add(mail);
		
		HashMap<String, Object> youtube = new HashMap<String, Object>();
		youtube.put("title","Our channel");
		youtube.put("imgSrc",R.drawable.youtube);
		list.add(youtube);
		
		HashMap<String, Object> twitter = new HashMap<String, Object>();
		twitter.put("title","Follow us");
		twitter.put("imgSrc",R.drawable.twitter);
		list.add(twitter);
		
		HashMap<String, Object> linkedIn = new HashMap<String, Object>();
		linkedIn.put("title","Join us");
		linkedIn.put("imgSrc",R.drawable.linkedin);
		list.add(linkedIn);
		
		
		// The spacer has an empty title and a null image, so its cell shows nothing and at index 6
		// matches no click action.
		HashMap<String, Object> empty = new HashMap<String, Object>();
		empty.put("title", "");
		empty.put("imgSrc", null);
		list.add(empty);
		
		
		HashMap<String, Object> fb = new HashMap<String, Object>();
		fb.put("title","Be a fan");
		fb.put("imgSrc",R.drawable.facebook_icon);
		list.add(fb);
		

		// SimpleAdapter binds only the title; icons and click handlers are set in getView.
		adapter =new SpecialAdapter(this,list,R.layout.contact_list_item,
				new String[] { "title" },
				new int[] { R.id.txtItem });
		
		gridview = (GridView) findViewById(R.id.gridview);

	    gridview.setAdapter(adapter);
	}

	public class SpecialAdapter extends SimpleAdapter
	{
		/**
		 * Reassigned on every getView call, so it only ever refers to the last view drawn.
		 */
		private ImageView img_item;

		public SpecialAdapter(Context context,
				List<HashMap<String, Object>> items, int resource,
				String[] from, int[] to)
		{
			super(context, items, resource, from, to);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{

			View view = super.getView(position, convertView, parent);
			// without the empty spacer cell the last item sits at position 6
			final int index = (position == 6 && list.size() == 7) ? 7 : position;
			img_item = (ImageView) view.findViewById(R.id.img_item);
			
			// The id is stored as an Integer, so parsing its string form gives back the resource
			// id. A null image clears the view, so a recycled cell that showed an icon turns blank
			// when reused for the spacer.
			if(list.get(position).get("imgSrc") != null)
				img_item.setImageResource(Integer.parseInt(list.get(position).get("imgSrc").toString()));
			else
				img_item.setImageDrawable(null);
			
			// The listener is replaced on every call, so a recycled view acts on the index
			// computed for its current position.
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Uri uriUrl;
					Intent launchBrowser;
					// Cases follow the order of the list built in onCreate; 6 is absent because
					// that slot is the spacer.
					switch(index)
					{
					case 0://Website
						uriUrl = Uri.parse("http://www.examplestore.example");
						launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
						startActivity(launchBrowser);
						break;
					case 1://Phone
						// ACTION_CALL places the call directly instead of opening the dialer with
						// the number filled in.
						uriUrl = Uri.fromParts("tel", "+33 1 23 45 67 89", null);
						launchBrowser = new Intent(Intent.ACTION_CALL, uriUrl);
						launchBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(launchBrowser);
						break;
					case 2://Email
						launch_email();
						break;
					case 3://YouTube
						uriUrl = Uri.parse("http://m.youtube.com/#/profile?desktop_uri=%2Fuser%2Fexamplestore&sort=p&channel_id=0&livestreaming_tutorial=False&ytsession=%7B%7D&start=0&user=examplestore&autoplay=True&gl=FR");
						launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
						startActivity(launchBrowser);
						break;
					case 4://Twitter
						uriUrl = Uri.parse("http://mobile.twitter.com/examplestore");
						launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
						startActivity(launchBrowser);
						break;
					case 5://LinkedIn
						uriUrl = Uri.parse("http://www.linkedin.com/groupInvitation?gid=1000000");
						launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
						startActivity(launchBrowser);
						break;
					case 7://Facebook
						uriUrl = Uri.parse("http://www.facebook.com/pages/Example-Store/100000000000000");
						launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
						startActivity(launchBrowser);
						break;
					}
				}
			});
			
			
			return view;
		}
		
		/**
		 * Opens a chooser for sending mail to the sales address with empty CC, BCC, subject and
		 * body; a failure to launch is logged, not thrown.
		 */
		protected void launch_email()
		{
			try
			{
				Intent email_intent = new Intent(Intent.ACTION_SEND);
	        	
				email_intent.setType("plain/text");
		        email_intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"sales@examplestore.example"});
		        email_intent.putExtra(android.content.Intent.EXTRA_BCC, new String [] {""});
		        email_intent.putExtra(android.content.Intent.EXTRA_CC, new String [] {""});
		        email_intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		        email_intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		        ContactActivity.this.startActivity(Intent.createChooser(email_intent, "PLM Market Place"));
			}
			catch (Exception e)
			{
				Log.v("launch_email",e.getMessage());
			}
		}
	}

	/**
	 * The platform calls this only for changes the activity handles itself; it keeps the list at
	 * eight entries in portrait and seven in landscape.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		if(list != null)
		{
			if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				// The size checks make each branch act only once: repeated landscape changes
				// remove the spacer just the first time.
				if(list.size() == 8)
				{
					list.remove(6);
					adapter.notifyDataSetChanged();
				}
			}
			else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				if(list.size() == 7)
				{
					HashMap<String, Object> empty = new HashMap<String, Object>();
					empty.put("title", "");
					empty.put("imgSrc", null);
					// Reinserted at 6 so the fan entry returns to position 7, where its action
					// index matches.
					list.add(6,empty);
					adapter.notifyDataSetChanged();
				}
			}	
		}
	}
}
