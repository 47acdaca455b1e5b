/*
 * Shows one product of a partner's catalog: its name, its HTML description, the partner's logo,
 * and its files grouped by kind into five lists. onCreate reads the product and partner from
 * SQLiteDBHelper using the extras "product_id" and "partner". It sorts the product's files by URL
 * extension into five collections, and each non-empty collection gets a sized ListView, an adapter
 * and a background thread that fetches thumbnails. Each thread posts its thumbnails to the UI
 * thread, appending them to a static list. Each adapter reads that list by row position. Tapping a
 * row calls showFile, which opens the file in a viewer or sends it to DownloadActivity depending
 * on its size. The options menu sends the product's link by e-mail.
 */
package com.dalnetix.plmmarketplace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CatalogProductActivity extends Activity 
{
	private TextView txtHeader;
	private ImageView img;
	private WebView webview;
	/**
	 * Shared database helper from SQLiteDBHelper.getInstance; onCreate uses it for the partner,
	 * the product and the product's file rows.
	 */
	private SQLiteDBHelper dbPLM;
	private Drawable drawedImage;
	/**
	 * Row maps for the partner and the product; the code reads the keys "image" and "id" from
	 * partner and "name", "description" and "url" from product.
	 */
	private HashMap<String, String> partner;
	private HashMap<String, String> product;
	/**
	 * Every file row of the product; onCreate splits it by extension into the five collections
	 * below, and rows with any other extension appear in none of them.
	 */
	private ArrayList<HashMap<String, String>> files_collection;
	private ArrayList<HashMap<String, String>> images_collection;
	private ArrayList<HashMap<String, String>> video_collection;
	private ArrayList<HashMap<String, String>> pdf_collection;
	private ArrayList<HashMap<String, String>> doc_collection;
	private ArrayList<HashMap<String, String>> ppt_collection;
	private ListView list_videos;
	private ListView list_images;
	private ListView list_pdfs;
	private ListView list_docs;
	private ListView list_ppt;
	private LinearLayout ll_videos;
	private LinearLayout ll_images;
	private LinearLayout ll_pdfs;
	private LinearLayout ll_docs;
	private LinearLayout ll_ppt;
	private VideoSpecialAdapter videoadapter;
	private SpecialAdapter imgadapter;
	private DocSpecialAdapter docadapter;
	private PDFSpecialAdapter pdfadapter;
	private PPTSpecialAdapter pptadapter;
	/**
	 * Thumbnail lists that the adapters read by row position, so entry i belongs to row i of the
	 * matching collection. They are static, so all instances of this activity share them, and each
	 * load method clears its list before refilling it.
	 */
	protected static ArrayList<Drawable> videos_pics;
	protected static ArrayList<Drawable> images_pics;
	protected static ArrayList<Drawable> docs_pics;
	protected static ArrayList<Drawable> ppt_pics;
	protected static ArrayList<Drawable> pdfs_pics;
	/**
	 * Screen metrics; onCreate uses densityDpi to pick the pixel height of a list row.
	 */
	private DisplayMetrics dm;
	/**
	 * Outer scroll view; the loader threads scroll it back to the top once content has arrived.
	 */
	private ScrollView sv;
	
	/**
	 * Inflates the send-mail menu; an inflation error is only printed, and true is still returned
	 * so the menu is shown.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
	   try
	   {
		   MenuInflater mi = getMenuInflater();
	       mi.inflate(R.menu.send_mail_menu, menu);
	   }
	   catch(Exception ee)
	   {
		   ee.printStackTrace();
	   }
	   return true;
    }
	
    /**
     * Handles the send-mail item itself and passes other items to the superclass. The item counts
     * as handled even when the product has no "url", in which case nothing is sent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean b = false;
    	
        switch (item.getItemId()) 
        {
            case R.id.send_mail:
            	
            	if(product!=null && product.get("url")!=null)
             	   launch_invite_email(product.get("url").toString());
            	
            	b = true;
            	break;                
            default:
            	b = super.onOptionsItemSelected(item);
            	break;
        }

        return b;
    }
    
    /**
     * Builds an ACTION_SEND intent whose recipient, CC and BCC arrays each hold one empty string,
     * so the user fills in the addresses. The body is a fixed sentence followed by the link, and
     * the intent goes through a chooser so the user picks the mail app. Any failure is only
     * logged.
     */
    private void launch_invite_email(String link) 
    {
        try
        {
        	Intent email_intent = new Intent(android.content.Intent.ACTION_SEND);
	        email_intent.setType("plain/text");
	        email_intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
	        email_intent.putExtra(android.content.Intent.EXTRA_BCC, new String[] { "" });
	        email_intent.putExtra(android.content.Intent.EXTRA_CC, new String[] { "" });
	        email_intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Information from Acme Software\u2019 PLM MarketPlace");
	       
	        email_intent.putExtra(android.content.Intent.EXTRA_TEXT, "Please visit the following link : " + link);
	        startActivity(Intent.createChooser(email_intent, "PLM MarketPlace"));
        }
        catch (Exception e)
        {
        	Log.v("launch_invite_email", e.getMessage());
        }
    }
    
   	/**
   	 * Sets up the whole screen in one pass. The order is: look up views, load data, sort the
   	 * files, build the lists and start their thumbnail threads, render the description, then start
   	 * the logo thread and the delayed scroll-to-top thread.
   	 */
   	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);        
    	
        setContentView(R.layout.product_view);
        
        txtHeader = (TextView)findViewById(R.id.txtHeader);
        webview = (WebView)findViewById(R.id.webview);
        img = (ImageView)findViewById(R.id.img);
       
        ll_images = (LinearLayout)findViewById(R.id.ll_images);
        ll_videos = (LinearLayout)findViewById(R.id.ll_videos);
        ll_pdfs = (LinearLayout)findViewById(R.id.ll_pdfs);
        ll_docs = (LinearLayout)findViewById(R.id.ll_docs);
        ll_ppt = (LinearLayout)findViewById(R.id.ll_ppt);
        
       
        sv = (ScrollView)findViewById(R.id.sv);

		
		dbPLM = SQLiteDBHelper.getInstance(this, null, null, 1);
		
		int i;
		
		// The intent must carry the extras "product_id" and "partner"; without them the get calls
		// below fail and the activity does not start.
		Bundle recievedData=getIntent().getExtras();
		String id = recievedData.get("product_id").toString();
		
		// The partner is found by its name, taken from the "partner" extra, and not by an id.
		partner = dbPLM.getPartnerDetailByName(recievedData.get("partner").toString());
		product = dbPLM.getProductDetail(id);
		
		files_collection = dbPLM.getProductFiles(id);
		
		images_collection = new ArrayList<HashMap<String, String>>();
		doc_collection = new ArrayList<HashMap<String, String>>();
		ppt_collection = new ArrayList<HashMap<String, String>>();
		pdf_collection = new ArrayList<HashMap<String, String>>();
		video_collection = new ArrayList<HashMap<String, String>>();
		
		// The first matching extension wins, and the URL is lower-cased first, so "Manual.PDF"
		// lands in pdf_collection. Spreadsheets share doc_collection with Word files. A URL with
		// any other extension (for example ".zip") is not listed.
		for(i=0; i<files_collection.size(); i++)
		{
			HashMap<String, String> citem = files_collection.get(i);
			String url = citem.get("URL").toLowerCase();
			
			if(url.endsWith(".mp4"))
			{
				video_collection.add(citem);
			}
			else if(url.endsWith(".pdf"))
			{
				pdf_collection.add(citem);
			}
			else if(url.endsWith(".ppt") || url.endsWith(".pptx"))
			{
				ppt_collection.add(citem);
			}
			else if(url.endsWith(".doc") || url.endsWith(".docx") || url.endsWith(".xls") || url.endsWith(".xlsx"))
			{
				doc_collection.add(citem);
			}
			else if(url.endsWith(".png") || url.endsWith(".gif") || url.endsWith(".jpeg") || url.endsWith(".jpg"))
			{
				images_collection.add(citem);
			}
		}
		
		// Reads the screen density once; the five list blocks below use it to pick a fixed row
		// height.
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Each non-empty collection gets a ListView whose height is set to row count times a
		// per-density row height in pixels. The list is therefore tall enough to show every row
		// inside the outer ScrollView. Example: 3 images on a high-density screen give 3*113 = 339
		// pixels.
		if(images_collection.size()>0)
		{
			list_images = (ListView)findViewById(R.id.list_images);
		
			ViewGroup.LayoutParams para = list_images.getLayoutParams();
			
			// Only exactly DENSITY_LOW gets 56; any density at or above DENSITY_HIGH gets 113;
			// everything in between, medium included, gets 75.
			if(dm.densityDpi == DisplayMetrics.DENSITY_LOW) //low density
			{
				para.height = images_collection.size()*56;
			}
			else if(dm.densityDpi >= DisplayMetrics.DENSITY_HIGH) //high density
			{
				para.height = images_collection.size()*113;
			}
			else //default
			{
				para.height = images_collection.size()*75;
			}
			
            // The adapter binds each row's "FileName" to txt_name; its getView adds the thumbnail
            // and the click handler.
            imgadapter = new SpecialAdapter(this,
            		images_collection, R.layout.product_file_item, new String[] {"FileName"}, new int[] {R.id.txt_name});
    		
            list_images.setAdapter(imgadapter);   
            // Must run after the adapter is set, because the loader thread calls
            // imgadapter.notifyDataSetChanged for each thumbnail.
            loadImagesPic();
		}
		else
		{
			// An empty collection removes the section's children, so no heading or list is shown
			// for that kind of file.
			ll_images.removeAllViews();
		}

		if(video_collection.size()>0)
		{
			list_videos = (ListView)findViewById(R.id.list_videos);
		
			ViewGroup.LayoutParams para = list_videos.getLayoutParams();
			
			if(dm.densityDpi == DisplayMetrics.DENSITY_LOW) //low density
			{
				para.height = video_collection.size()*56;
			}
			else if(dm.densityDpi >= DisplayMetrics.DENSITY_HIGH) //high density
			{
				para.height = video_collection.size()*113;
			}
			else //default
			{
				para.height = video_collection.size()*75;
			}
			
            // Same sizing and wiring as the images block, but with the video collection, adapter
            // and thumbnail list.
            videoadapter = new VideoSpecialAdapter(this,
            		video_collection, R.layout.product_file_item, new String[] {"FileName"}, new int[] {R.id.txt_name});
    		
            list_videos.setAdapter(videoadapter);
            loadVideoPic();   
		}
		else
		{
			ll_videos.removeAllViews();
		}
        
        // Word and spreadsheet files share this block and one adapter.
        if(doc_collection.size()>0)
        {
        	list_docs = (ListView)findViewById(R.id.list_docs);
    		
        	ViewGroup.LayoutParams para = list_docs.getLayoutParams();
        	
        	if(dm.densityDpi == DisplayMetrics.DENSITY_LOW) //low density
			{
				para.height = doc_collection.size()*56;
			}
			else if(dm.densityDpi >= DisplayMetrics.DENSITY_HIGH) //high density
			{
				para.height = doc_collection.size()*113;
			}
			else //default
			{
				para.height = doc_collection.size()*75;
			}
        	
            docadapter = new DocSpecialAdapter(this,
            		doc_collection, R.layout.product_file_item, new String[] {"FileName"}, new int[] {R.id.txt_name});
    		
            list_docs.setAdapter(docadapter);             
            loadDocsPic();            
        }
        else
		{
			ll_docs.removeAllViews();
		}
        
        if(ppt_collection.size()>0)
        {
        	list_ppt = (ListView)findViewById(R.id.list_ppt);
    		
        	ViewGroup.LayoutParams para = list_ppt.getLayoutParams();
        	
        	if(dm.densityDpi == DisplayMetrics.DENSITY_LOW) //low density
			{
				para.height = ppt_collection.size()*56;
			}
			else if(dm.densityDpi >= DisplayMetrics.DENSITY_HIGH) //high density
			{
				para.height = ppt_collection.size()*113;
			}
			else //default
			{
				para.height = ppt_collection.size()*75;
			}
        	
            pptadapter = new PPTSpecialAdapter(this,
            		ppt_collection, R.layout.product_file_item, new String[] {"FileName"}, new int[] {R.id.txt_name});
    		
            list_ppt.setAdapter(pptadapter);
            
        	loadPPTPic();        	
        }
        else
		{
			ll_ppt.removeAllViews();
		}
        
        if(pdf_collection.size()>0)
        {
        	list_pdfs = (ListView)findViewById(R.id.list_pdfs);
    		
        	ViewGroup.LayoutParams para = list_pdfs.getLayoutParams();
        	
        	if(dm.densityDpi == DisplayMetrics.DENSITY_LOW) //low density
			{
				para.height = pdf_collection.size()*56;
			}
			else if(dm.densityDpi >= DisplayMetrics.DENSITY_HIGH) //high density
			{
				para.height = pdf_collection.size()*113;
			}
			else //default
			{
				para.height = pdf_collection.size()*75;
			}
        	
        	pdfadapter = new PDFSpecialAdapter(this,
            		pdf_collection, R.layout.product_file_item, new String[] {"FileName"}, new int[] {R.id.txt_name});
    		
            list_pdfs.setAdapter(pdfadapter);
            
            loadPDFsPic();
        }
        else
		{
			ll_pdfs.removeAllViews();
		}
		
		txtHeader.setText(product.get("name"));
		
		// The description is placed into the page as raw HTML, so any markup it contains is
		// rendered. Newlines become <br/> so its line breaks survive. The product must have a
		// description, since String.replace does not accept a null replacement.
		String html = "<html><body>@description</body></html>";		
		
		html = html.replace("@description", product.get("description"));
		html = html.replace("\n", "<br/>");
		
		// When the page shows a full-screen custom view that is a FrameLayout whose focused child
		// is a VideoView, that video is detached from the frame and started.
		webview.setWebChromeClient(new WebChromeClient () 
		{ 
		    @Override 
		    public void onShowCustomView(View view, CustomViewCallback callback) 
		    { 
		    	super.onShowCustomView(view, callback);
		        
		    	if (view instanceof FrameLayout) 
		        { 
		    		FrameLayout frame = (FrameLayout) view;
		            
		            if (frame.getFocusedChild() instanceof VideoView) 
		            {
		            	VideoView video = (VideoView) frame.getFocusedChild();
		                frame.removeView(video);
		                video.start();
		            }
		        }					
		    } 	    
		});
		
		// Links with the vnd.youtube: scheme are not loaded in the WebView. The text after the
		// prefix is put into the web YouTube video URL and opened with ACTION_VIEW. For example,
		// "vnd.youtube:abc" opens the video "abc". Returning false for other URLs lets the WebView
		// load them itself.
		webview.setWebViewClient(new WebViewClient() 
		{
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) 
		    {
		        boolean b = false;
		        
		        if (url.startsWith("vnd.youtube:")) 
		        {
		        	int n = url.indexOf(":");
		            
		            if (n > 0) 
		            {
		            	String youtube_url = String.format("http://www.youtube.com/v/%s", url.substring("vnd.youtube:".length(), url.length()));
		                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(youtube_url)));
		            }
		            
		            b = true;
		        } 
		        
		        return b;
		    }
		});
		
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setPluginsEnabled(true);
		// A null base URL with inline HTML renders the description without fetching a page.
		webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		
		// The logo URL is read on the UI thread and captured as final, so the worker thread below
		// can use it.
		final String imgurl = partner.get("image");
		
		// Downloads the partner logo off the UI thread. The image view and its click handler,
		// which opens ProviderActivity with the partner's "id", are set up only after the download
		// returns. A failed download is logged, and the logo then stays empty and is not
		// clickable.
		Thread thread = new Thread() 
		{
		    @Override
		    public void run() 
		    {
		    	Looper.prepare();
		    	
		        try
		        {
		        	drawedImage = PLMActivity.LoadImageFromWebOperations(imgurl);
		        	runOnUiThread(new Runnable() 
		    		{
		    		     public void run() 
		    		     {
		    		    	try 
		    		    	{
		    		    		 img.setImageDrawable(drawedImage);
		    		    		 
		    		    		 img.setOnClickListener(new View.OnClickListener() 
		    					 {						
		    							@Override
		    							public void onClick(View v) 
		    							{
		    								Intent i = new Intent().setClass(CatalogProductActivity.this, ProviderActivity.class);
		    								
		    								i.putExtra("partner_id", partner.get("id"));
		    								
		    								startActivity(i);
		    							}
		    					 });
		    		    		 
		    		    		// Setting the logo changes the layout, so the outer view is
		    		    		// scrolled back to the top; fullScroll(FOCUS_UP) also moves focus
		    		    		// there.
		    		    		sv.scrollTo(0, 0);
		    		    		sv.fullScroll(ScrollView.FOCUS_UP);		    		    		 
							} 
		    		    	catch (Exception e) 
		    		    	{
								e.printStackTrace();
							} 	    		    	
		    		     }
		    		}); 
		        }
				catch (Exception e) 
				{
					Log.d("loadInvitedFriendPic", e.getMessage());
				}
		        
		        Looper.myLooper().quit();
		        Looper.loop();
		    }
		};
	
		thread.start();  
		
		// Waits one second and then scrolls to the top again. This catches layout changes from the
		// lists and the page that finish after onCreate returns. An interrupted sleep still
		// reaches the scroll, because it sits in finally.
		Thread tt = new Thread(new Runnable() 
	    {        
	    	public void run() 
	        {
	    		Looper.prepare();
	    		
	    		try
	    		{
	    			Thread.sleep(1000);
	    		}
				catch (InterruptedException e) 
				{}
	    		finally
	    		{
	    			runOnUiThread(new Runnable() 
		    		{
		    		     public void run() 
		    		     {
		    		    		sv.scrollTo(0, 0);
		    		    		sv.fullScroll(ScrollView.FOCUS_UP);		    		    		 
		    		     }
		    		});    			
	    		}

	    		Looper.myLooper().quit();
	    		Looper.loop();
	        }
	    });
		
        tt.start();  
    }
   	
   	/**
   	 * Resets the shared list and then fetches one thumbnail per image row on a background thread.
   	 * Each fetched image is appended on the UI thread, followed by a refresh of the adapter.
   	 * Thumbnails arrive in collection order, so index i stays aligned with row i. An exception
   	 * ends the loop, and the remaining rows keep an empty image.
   	 */
   	private void loadImagesPic()
   	{
   		if(images_pics == null)
   			images_pics = new ArrayList<Drawable>();
   		else
   			images_pics.clear();
   		
   		// The list was just emptied, so this test holds whenever the collection is non-empty,
   		// which is the only case in which onCreate calls this method.
   		if(images_pics.size() < images_collection.size())
   		{
   			Thread picThread = new Thread()
  	      	{ 
  	          @Override
  	          public void run() 
  	          {    	    
  	          	Looper.prepare();
  	          	
  	          	try 
  	          	{        
  	          		for(int i=0; i<images_collection.size(); i++)
  	          		{
  	          			// Thumbnails are fetched from the catalog host with the row's "Title" as
  	          			// the path, while the row's "URL" is what showFile opens.
  	          			String imgurl = "http://www.catalog.example" + images_collection.get(i).get("Title");
  	          			
  	          			final Drawable drawable = PLMActivity.LoadImageFromWebOperations(imgurl);
  	          			
	  	          		runOnUiThread(new Runnable() 
	  	          		{
	  	          			public void run() 
	  	          			{
	  	          				try
	  	          				{
	  	          					// Both the append and the notify run on the UI thread, so the
	  	          					// adapter never sees the list change while it is drawing.
	  	          					images_pics.add(drawable);
	  	          					imgadapter.notifyDataSetChanged();      					
	  	          				}
	  	          				catch (Exception e) 
	  							{
	  								e.printStackTrace();
	  							}
	  	          			}
	  	          		});
	  	          	}
  	          	}
  		        catch (Exception e) 
  				{
  					Log.d("loadImagePic", e.getMessage());
  				}
  		     
  	          	// Runs after the loop, on success or failure, so the outer view ends at the top
  	          	// once the rows have grown.
  	          	runOnUiThread(new Runnable() 
  	    		{
  	    		     public void run() 
  	    		     {
  	    		    		sv.scrollTo(0, 0);
  	    		    		sv.fullScroll(ScrollView.FOCUS_UP);		    		    		 
  	    		     }
  	    		}); 
  	          	
  	          	Looper.myLooper().quit();
  	          	Looper.loop();
  	          }
  	      };
  	      
  	      picThread.start();
   		}
   	}
   	
   	/**
   	 * Same flow as loadImagesPic for videos; each video's "Title" path is fetched as its thumbnail
   	 * image.
   	 */
   	private void loadVideoPic()
   	{
   		if(videos_pics == null)
   			videos_pics = new ArrayList<Drawable>();
   		else
   			videos_pics.clear();
   		
   		if(videos_pics.size() < video_collection.size())
   		{
   			Thread picThread = new Thread()
  	      	{ 
  	          @Override
  	          public void run() 
  	          {    	    
  	          	Looper.prepare();
  	          	
  	          	try 
  	          	{        
  	          		for(int i=0; i<video_collection.size(); i++)
  	          		{
  	          			final Drawable drawable = PLMActivity.LoadImageFromWebOperations("http://www.catalog.example" + video_collection.get(i).get("Title"));
  	          			
	  	          		runOnUiThread(new Runnable() 
	  	          		{
	  	          			public void run() 
	  	          			{
	  	          				try
	  	          				{
	  	          					videos_pics.add(drawable);
	  	          					videoadapter.notifyDataSetChanged();      					
	  	          				}
	  	          				catch (Exception e) 
	  							{
	  								e.printStackTrace();
	  							}
	  	          			}
	  	          		});
	  	          	}
  	          	}
  		        catch (Exception e) 
  				{
  					Log.d("loadImagePic", e.getMessage());
  				}
  		     
  	          	runOnUiThread(new Runnable() 
  	    		{
  	    		     public void run() 
  	    		     {
  	    		    		sv.scrollTo(0, 0);
  	    		    		sv.fullScroll(ScrollView.FOCUS_UP);		    		    		 
  	    		     }
  	    		}); 
  	          	
  	          	Looper.myLooper().quit();
  	          	Looper.loop();
  	          }
  	      };
  	      
  	      picThread.start();
   		}
   	}
   	
   	/**
   	 * Same flow as loadImagesPic, but it goes through LoadDocImageFromWebOperations. A spreadsheet
   	 * or Word file without a downloadable preview therefore still gets a type icon.
   	 */
   	private void loadDocsPic()
   	{
   		if(docs_pics == null)
   			docs_pics = new ArrayList<Drawable>();
   		else
   			docs_pics.clear();
   		
   		if(docs_pics.size() < doc_collection.size())
   		{
   			Thread picThread = new Thread()
  	      	{ 
  	          @Override
  	          public void run() 
  	          {    	    
  	          	Looper.prepare();
  	          	
  	          	try 
  	          	{        
  	          		for(int i=0; i<doc_collection.size(); i++)
  	          		{
  	          			// The type defaults to "doc"; a URL ending ".xls" or ".xlsx" switches it
  	          			// to "xls" and so picks the spreadsheet icon.
  	          			String type = "doc";
  	          			String url = doc_collection.get(i).get("URL").toLowerCase();
  	          			
  	          			if(url.endsWith(".xls") || url.endsWith(".xlsx"))
		        			type = "xls";
		        		else if(url.endsWith(".ppt") || url.endsWith(".pptx"))
		        			type = "ppt";
  	          			
  	          			final Drawable drawable = LoadDocImageFromWebOperations("http://www.catalog.example" + doc_collection.get(i).get("Title"), type);
  	          			
	  	          		runOnUiThread(new Runnable() 
	  	          		{
	  	          			public void run() 
	  	          			{
	  	          				try
	  	          				{
	  	          					docs_pics.add(drawable);
	  	          					docadapter.notifyDataSetChanged();      					
	  	          				}
	  	          				catch (Exception e) 
	  							{
	  								e.printStackTrace();
	  							}
	  	          			}
	  	          		});
	  	          	}
  	          	}
  		        catch (Exception e) 
  				{
  					Log.d("loadImagePic", e.getMessage());
  				}
  		     
  	          	runOnUiThread(new Runnable() 
  	    		{
  	    		     public void run() 
  	    		     {
  	    		    		sv.scrollTo(0, 0);
  	    		    		sv.fullScroll(ScrollView.FOCUS_UP);		    		    		 
  	    		     }
  	    		}); 
  	          	
  	          	Looper.myLooper().quit();
  	          	Looper.loop();
  	          }
  	      };
  	      
  	      picThread.start();
   		}
   	}
   	
   	/**
   	 * Same flow as loadDocsPic, with the type fixed to "ppt", so a missing preview falls back to
   	 * the presentation icon.
   	 */
   	private void loadPPTPic()
   	{
   		if(ppt_pics == null)
   			ppt_pics = new ArrayList<Drawable>();
   		else
   			ppt_pics.clear();
   		
   		if(ppt_pics.size() < ppt_collection.size())
   		{
   			Thread picThread = new Thread()
  	      	{ 
  	          @Override
  	          public void run() 
  	          {    	    
  	          	Looper.prepare();
  	          	
  	          	try 
  	          	{        
  	          		for(int i=0; i<ppt_collection.size(); i++)
  	          		{
  	          			String type = "ppt";
  	          			
  	          			final Drawable drawable = LoadDocImageFromWebOperations("http://www.catalog.example" + ppt_collection.get(i).get("Title"), type);
  	          			
	  	          		runOnUiThread(new Runnable() 
	  	          		{
	  	          			public void run() 
	  	          			{
	  	          				try
	  	          				{
	  	          					ppt_pics.add(drawable);
	  	          					pptadapter.notifyDataSetChanged();      					
	  	          				}
	  	          				catch (Exception e) 
	  							{
	  								e.printStackTrace();
	  							}
	  	          			}
	  	          		});
	  	          	}
  	          	}
  		        catch (Exception e) 
  				{
  					Log.d("loadImagePic", e.getMessage());
  				}
  		     
  	          	runOnUiThread(new Runnable() 
  	    		{
  	    		     public void run() 
  	    		     {
  	    		    		sv.scrollTo(0, 0);
  	    		    		sv.fullScroll(ScrollView.FOCUS_UP);		    		    		 
  	    		     }
  	    		}); 
  	          	
  	          	Looper.myLooper().quit();
  	          	Looper.loop();
  	          }
  	      };
  	      
  	      picThread.start();
   		}
   	}
   	
   	/**
   	 * Same flow as loadDocsPic, with the type fixed to "pdf", so a missing preview falls back to
   	 * the PDF icon.
   	 */
   	private void loadPDFsPic()
   	{
   		if(pdfs_pics == null)
   			pdfs_pics = new ArrayList<Drawable>();
   		else
			pdfs_pics.clear();
   		
   		if(pdfs_pics.size() < pdf_collection.size())
   		{
   			Thread picThread = new Thread()
  	      	{ 
  	          @Override
  	          public void run() 
  	          {    	    
  	          	Looper.prepare();
  	          	
  	          	try 
  	          	{        
  	          		for(int i=0; i<pdf_collection.size(); i++)
  	          		{
  	          			final Drawable drawable = LoadDocImageFromWebOperations("http://www.catalog.example" + pdf_collection.get(i).get("Title"), "pdf");
  	          			
	  	          		runOnUiThread(new Runnable() 
	  	          		{
	  	          			public void run() 
	  	          			{
	  	          				try
	  	          				{
	  	          					pdfs_pics.add(drawable);
	  	          					pdfadapter.notifyDataSetChanged();      					
	  	          				}
	  	          				catch (Exception e) 
	  							{
	  								e.printStackTrace();
	  							}
	  	          			}
	  	          		});
	  	          	}
  	          	}
  		        catch (Exception e) 
  				{
  					Log.d("loadImagePic", e.getMessage());
  				}
  		     
  	          	runOnUiThread(new Runnable() 
  	    		{
  	    		     public void run() 
  	    		     {
  	    		    		sv.scrollTo(0, 0);
  	    		    		sv.fullScroll(ScrollView.FOCUS_UP);		    		    		 
  	    		     }
  	    		}); 
  	          	
  	          	Looper.myLooper().quit();
  	          	Looper.loop();
  	          }
  	      };
  	      
  	      picThread.start();
   		}
   	}
	
	/**
	 * Tries the remote preview first. Only when that returns null does it pick a bundled icon by
	 * type: "xls", "doc", "ppt" or "pdf". Any other type leaves the result null, and the row then
	 * shows no image.
	 */
	private Drawable LoadDocImageFromWebOperations(String url, String type) 
	{
	  	Drawable bmImg = PLMActivity.LoadImageFromWebOperations(url);
	  	
	  	if(bmImg == null)
	  	{
	  		if(type.equals("xls"))
		  		bmImg = this.getResources().getDrawable(R.drawable.excel_2);
	  		else if(type.equals("doc"))
		  		bmImg = this.getResources().getDrawable(R.drawable.word_2);
	  		else if(type.equals("ppt"))
		  		bmImg = this.getResources().getDrawable(R.drawable.powerpoint_2);
	  		else if(type.equals("pdf"))
		  		bmImg = this.getResources().getDrawable(R.drawable.pdf_icon);
	  	}
	  	
	  	return bmImg;
	}
    
	/**
	 * The thumbnail adapter for image rows; the other four adapters follow the same pattern with
	 * their own collection and thumbnail list.
	 */
	public class SpecialAdapter extends SimpleAdapter 
	{
	   public SpecialAdapter(Context context, 
			   List<HashMap<String, String>> items, int resource,
	           String[] from, int[] to) {
	      super(context, items, resource, from, to);
	   }
	   
	   @Override
	   public View getView(int position, View convertView, ViewGroup parent) 
	   {
	      //let's get the original view always from the superclass first
	      View view = super.getView(position, convertView, parent);
	      
	      // The row layout must contain an ImageView with id img next to txt_name.
	      ImageView img = (ImageView)view.findViewById(R.id.img);
	      
	      try
	      {
	    	  // A row whose thumbnail has not arrived yet gets a null drawable, which clears any
	    	  // image left over from a recycled view. Example: with 2 of 5 thumbnails loaded, rows
	    	  // 0 and 1 show images and rows 2 to 4 show none.
	    	  if(images_pics != null && images_pics.size()>position)
			  {
				  img.setImageDrawable(images_pics.get(position));
			  }
			  else
			  {
				  img.setImageDrawable(null);
			  }
	      }
	      catch (Exception e) 
		  {
			  e.printStackTrace();
		  }
	      
	      // The position is copied to a final local so the click handler opens the file for the
	      // row it was bound to.
	      final int index = position;
	      
	      view.setOnClickListener(new View.OnClickListener() 
	      {						
				@Override
				public void onClick(View arg0) 
				{
					String url = images_collection.get(index).get("URL");
					
					showFile(url);    		
				}
		  });
	      
	      return view;
	   }
	}
    
	/**
	 * The video adapter; it pairs video_collection with videos_pics by position.
	 */
	public class VideoSpecialAdapter extends SimpleAdapter 
	{
	   public VideoSpecialAdapter(Context context, 
			   List<HashMap<String, String>> items, int resource,
	           String[] from, int[] to) {
	      super(context, items, resource, from, to);
	   }
	   
	   @Override
	   public View getView(int position, View convertView, ViewGroup parent) 
	   {
	      //let's get the original view always from the superclass first
	      View view = super.getView(position, convertView, parent);
	      
	      ImageView img = (ImageView)view.findViewById(R.id.img);
	      
	      try
	      {
	    	  if(videos_pics != null && videos_pics.size()>position)
			  {
				  img.setImageDrawable(videos_pics.get(position));
			  }
			  else
			  {
				  img.setImageDrawable(null);
			  }
	      }
	      catch (Exception e) 
		  {
			  e.printStackTrace();
		  }
	      
	      final int index = position;
	      
	      view.setOnClickListener(new View.OnClickListener() 
	      {						
				@Override
				public void onClick(View arg0) 
				{
					String url = video_collection.get(index).get("URL");
					
					showFile(url);		    			
				}
		  });
	      
	      return view;
	   }
	}
	
	/**
	 * The Word and spreadsheet adapter; it pairs doc_collection with docs_pics by position.
	 */
	public class DocSpecialAdapter extends SimpleAdapter 
	{
	   public DocSpecialAdapter(Context context, 
			   List<HashMap<String, String>> items, int resource,
	           String[] from, int[] to) {
	      super(context, items, resource, from, to);
	   }
	   
	   @Override
	   public View getView(int position, View convertView, ViewGroup parent) 
	   {
	      //let's get the original view always from the superclass first
	      View view = super.getView(position, convertView, parent);
	      
	      ImageView img = (ImageView)view.findViewById(R.id.img);
	      
	      try
	      {
	    	  if(docs_pics != null && docs_pics.size()>position)
			  {
				  img.setImageDrawable(docs_pics.get(position));
			  }
			  else
			  {
				  img.setImageDrawable(null);
			  }
	      }
	      catch (Exception e) 
		  {
			  e.printStackTrace();
		  }
		  
	      final int index = position;
	      
	      view.setOnClickListener(new View.OnClickListener() 
	      {						
				@Override
				public void onClick(View arg0) 
				{
					String url = doc_collection.get(index).get("URL");
					
					showFile(url);				
				}
		  });
	      
	      return view;
	   }
	}
	
	/**
	 * The presentation adapter; it pairs ppt_collection with ppt_pics by position.
	 */
	public class PPTSpecialAdapter extends SimpleAdapter 
	{
	   public PPTSpecialAdapter(Context context, 
			   List<HashMap<String, String>> items, int resource,
	           String[] from, int[] to) {
	      super(context, items, resource, from, to);
	   }
	   
	   @Override
	   public View getView(int position, View convertView, ViewGroup parent) 
	   {
	      //let's get the original view always from the superclass first
	      View view = super.getView(position, convertView, parent);
	      
	      ImageView img = (ImageView)view.findViewById(R.id.img);
	      
	      try
	      {
	    	  if(ppt_pics != null && ppt_pics.size()>position)
			  {
				  img.setImageDrawable(ppt_pics.get(position));
			  }
			  else
			  {
				  img.setImageDrawable(null);
			  }
	      }
	      catch (Exception e) 
		  {
			  e.printStackTrace();
		  }
		  
	      final int index = position;
	      
	      view.setOnClickListener(new View.OnClickListener() 
	      {						
				@Override
				public void onClick(View arg0) 
				{
					String url = ppt_collection.get(index).get("URL");
					
					showFile(url);				
				}
		  });
	      
	      return view;
	   }
	}
   
	/**
	 * The PDF adapter; it pairs pdf_collection with pdfs_pics by position.
	 */
	public class PDFSpecialAdapter extends SimpleAdapter 
	 {
	    public PDFSpecialAdapter(Context context, 
	    		  List<HashMap<String, String>> items, int resource,
	            String[] from, int[] to) {
	       super(context, items, resource, from, to);
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	       //let's get the original view always from the superclass first
	       View view = super.getView(position, convertView, parent);
	    
	       ImageView img = (ImageView)view.findViewById(R.id.img);
	        
	       try
	       {
	    	   if(pdfs_pics != null && pdfs_pics.size()>position)
			   {
				   img.setImageDrawable(pdfs_pics.get(position));
			   }
			   else
			   {
				   img.setImageDrawable(null);
			   }
	       }
	       catch (Exception e) 
		   {
			   e.printStackTrace();
		   }
		   
	       final int index = position;
		        
	       view.setOnClickListener(new View.OnClickListener() 
	       {						
			    @Override
				public void onClick(View arg0) 
				{
					String url = pdf_collection.get(index).get("URL");
					
					showFile(url);				
				}
		   });
		        
		   return view;
	    }
	}
	
	/**
	 * Opens a file URL, choosing a direct viewer or DownloadActivity based on the size the server
	 * reports.
	 */
	private void showFile(String url)
	{

		// Only spaces are percent-encoded, so the string is accepted by both Uri.parse and new
		// URL; other special characters pass through unchanged.
		final String s = url.replace(" ", "%20");
		
		final Uri uriUrl = Uri.parse(s);
    	
		// the file's length is asked off the UI thread
		new Thread()
		{
			@Override
			public void run()
			{
				try 
				{  
					HttpURLConnection conn = (HttpURLConnection) new URL(s).openConnection();
					
					conn.connect();
					
					// getContentLength returns -1 when the server sends no length. That value is
					// below the threshold, so a file of unknown size is opened directly.
					int length = conn.getContentLength();
					conn.disconnect();
					
					// files under 1 MB open directly, larger ones go through the download screen
					if(length < 1048576)
					{
						Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);		        	
						startActivity(launchBrowser);
					}
					else
					{
						// DownloadActivity receives the encoded URL and the byte count. Example: a
						// 2,000,000-byte file is 1048576 or more, so it takes this path with
						// length 2000000.
						Intent i = new Intent().setClass(CatalogProductActivity.this, DownloadActivity.class); 
						i.putExtra("URL", s);
						i.putExtra("length", length);
						startActivity(i);
					}
				}
				catch (MalformedURLException e) 
				{
					// A malformed URL or a failed connection is only printed, so the tap then has
					// no visible effect.
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}.start();
	}
}
