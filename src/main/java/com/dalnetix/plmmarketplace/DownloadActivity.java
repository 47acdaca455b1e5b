/*
 * Fetches a file from a URL into the app's cache folder and opens it in a viewer for its type.
 * When saving is declined or not possible, it hands the URL to a viewer to stream instead.
 * onCreate derives the file name from the URL and opens a cached copy at once if one of the
 * expected byte length exists. Otherwise it asks the user through a dialog whose wording depends
 * on free storage and cache size. Accepting runs the DownloadFile task, which writes the bytes to
 * the cache file, reports progress and opens the file when it ends without error; the cancel
 * button stops the task and closes the screen.
 */
package com.dalnetix.plmmarketplace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Stack;

public class DownloadActivity extends Activity
{
	private ProgressBar mProgressDialog;
	private String file_name;
	/**
	 * Expected file size in bytes from the "length" extra; isFileExist treats a cached file of any
	 * other size as stale.
	 */
	private int length;
	private TextView txt_total_size;
	private TextView txt_progress;
	private Button btnCancel;
	private AlertDialog alert;
	/**
	 * Size in megabytes with two decimals, shown in the header label.
	 */
	private String str_total_size;

	@Override
	protected void onDestroy() 
	{
		// A dialog still showing when the activity is destroyed would otherwise outlive its
		// window.
		if(alert != null)
			alert.dismiss();
		
		alert = null;
		super.onDestroy();
	}

	/**
	 * The MIME type is looked up from the lower-cased extension: "Report.PDF" gives "pdf" and the
	 * PDF type. A name with no dot is looked up whole. The activity then finishes, so backing out
	 * of the viewer skips this screen.
	 */
	private void ShowFileFromSDCard() 
    {
        Intent intent = new Intent();
        File file = new File(PLMActivity.data_path+"/cache/"+file_name);

        String type = file_name.toLowerCase();
        
        if(type.contains("."))
        	type = type.substring(type.lastIndexOf(".") + 1);

        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type);

        intent.setDataAndType(Uri.fromFile(file), mimetype);

        startActivity(intent);
        finish();
    }
	
	/**
	 * Lets another app open the remote URL directly, then closes this screen.
	 */
	private void streamFile(String path) 
    {
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
		startActivity(launchBrowser);
        finish();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);    
	    setContentView(R.layout.download_layout);
	 
	    Bundle recievedData = getIntent().getExtras();
		String urltodowload = recievedData.get("URL").toString();
		// Both the "URL" and "length" extras are required; a non-numeric length throws.
		length = Integer.parseInt(recievedData.get("length").toString());
		
		mProgressDialog = (ProgressBar) findViewById(R.id.mProgressDialog);
		txt_total_size = (TextView) findViewById(R.id.txt_total_size);
		txt_progress = (TextView) findViewById(R.id.txt_progress);
		
		final DownloadFile downloadFile = new DownloadFile();
		
		//convert file size in MB 
		float file_size = length / (1024*1024f);
		 
		//Get file name from url
		file_name = urltodowload.substring(urltodowload.lastIndexOf("/") +1);
		
		// The name is the text after the last slash, cut at the first "&", with encoded spaces
		// restored: "docs/My%20File.pdf&x=1" becomes "My File.pdf".
		int last_index = file_name.indexOf("&");
		
		if(last_index >= 0)
			file_name = file_name.substring(0,last_index);
		
		file_name = file_name.replace("%20", " ");
		
		// A length of 5242880 bytes shows as "5.00MB".
		str_total_size = String.format("%.2f", file_size);
		txt_total_size.setText(str_total_size+"MB");
		
		// Must run after length is set, because the cached copy is checked against it.
		if(isFileExist(file_name) == true)
		{
			ShowFileFromSDCard();
		}
		else
		{
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Both factors are widened to long before multiplying: 4096-byte blocks times one
			// million blocks is over four billion, past the int range.
			long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
			long megAvailable = bytesAvailable / (1024 * 1024);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String state = Environment.getExternalStorageState();
			
			 // Without mounted external storage, nothing is offered for download and the URL is
			 // streamed.
			 if (Environment.MEDIA_MOUNTED.equals(state) == false) 
			 {
				 streamFile(urltodowload);
			 }
			 else
			 {
				// The three prompts are tried in order: too little free storage, then cache plus
				// file over PLMActivity.cache_limit, then a plain size confirmation. In each,
				// "Yes" starts the download and "No" streams instead.
				if(megAvailable < file_size)
				{
					builder.setMessage("Only "+String.format("%.2f", (float) megAvailable)+"MB space left on your SDcard. Do you want to clear cache?")
			               .setCancelable(false)
			               .setPositiveButton("Yes", new DialogInterface.OnClickListener() 
			               {
			                   public void onClick(DialogInterface dialog, final int id) 
			                   {
			                	   clearCache();
			                	   downloadFile.execute(urltodowload);
			                   }
			               })
			               .setNegativeButton("No", new DialogInterface.OnClickListener() 
			               {
			                   public void onClick(DialogInterface dialog, final int id) 
			                   {
			                	   streamFile(urltodowload);
			                   }
			               });
				}
				else
				{
					// dirSize returns whole megabytes, so the cache's own size is rounded down
					// before the file's size is added.
					long oSize = dirSize(new File(PLMActivity.data_path+"/cache"));
					
					if((oSize + file_size) > PLMActivity.cache_limit)
					{
						builder.setMessage("Not enough space left to download the file. Please increase cache limit from setting. Or do you want to clear cache?")
				               .setCancelable(false)
				               .setPositiveButton("Yes", new DialogInterface.OnClickListener() 
				               {
				                   public void onClick(DialogInterface dialog, final int id) 
				                   {
				                	   clearCache();
				                	   downloadFile.execute(urltodowload);
				                   }
				               })
				               .setNegativeButton("No", new DialogInterface.OnClickListener() 
				               {
				                   public void onClick(DialogInterface dialog, final int id) 
				                   {
				                	   streamFile(urltodowload);
				                   }
				               });
					}
					else
					{
						builder.setMessage("The file is approx. "+String.format("%.2f", file_size)+"MB. Do you want to download and save this file?")
				               .setCancelable(false)
				               .setPositiveButton("Yes", new DialogInterface.OnClickListener() 
				               {
				                   public void onClick(DialogInterface dialog, final int id) 
				                   {
				                	   downloadFile.execute(urltodowload);
				                   }
				               })
				               .setNegativeButton("No", new DialogInterface.OnClickListener() 
				               {
				                   public void onClick(DialogInterface dialog, final int id) 
				                   {
				                	   streamFile(urltodowload);
				                   }
				               });
					}
				}
			 }
			
			alert = builder.create();
			alert.show();
			
			// The cancel button is wired only when no cached copy was opened.
			btnCancel = (Button) findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// cancel(true) also interrupts the running task's thread; the screen closes
					// whether or not the download had started.
					downloadFile.cancel(true);
					finish();
				}
			});
		}
	}
	
	/**
	 * Deletes the files directly inside the cache folder; File.delete leaves any non-empty
	 * subfolder in place. Nothing happens when the folder does not exist.
	 */
	private void clearCache()
	{
		File dir = new File(PLMActivity.data_path+"/cache");

		if(dir.isDirectory()) 
		{
		    String[] children = dir.list();
		    for (int i = 0; i < children.length; i++) 
		    {
		        new File(dir, children[i]).delete();
		    }
		    
		    return;
		}
		
		return;
	}
	
	/**
	 * Walks the tree with an explicit stack instead of recursion and sums the byte length of every
	 * file below dir. The total is divided by 1048576 with integer division, so 3.5 MB of files
	 * counts as 3.
	 */
	private static long dirSize(File dir) 
	{
	    long result = 0;
	    Stack<File> dirlist= new Stack<File>();
	    dirlist.clear();
	    
	    dirlist.push(dir);
	    while(!dirlist.isEmpty())
	    {
	        File dirCurrent = dirlist.pop();

	        File[] fileList = dirCurrent.listFiles();
	        
	        for(int i = 0; i < fileList.length; i++) 
	        {
	            if(fileList[i].isDirectory())
	                dirlist.push(fileList[i]);
	            else
	                result += fileList[i].length();
	        }
	    }
	    
	    return result / 1048576;
	}
	
	/**
	 * Takes the URL as its only parameter and returns null on success or the exception's text on
	 * failure.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String>
	{

	         @Override
	         protected String doInBackground(String... url)
	         {
	       
	                int count;
	                
	                try 
	                {

	                    URL url1 = new URL(url[0]);
	                    URLConnection conexion = url1.openConnection();
	                    // This first connection is used only to read the content length; the data
	                    // is read from a second stream opened on the same URL.
	                    conexion.connect();
	                    // this will be useful so that you can show a tipical 0-100% progress bar
	                    int lenghtOfFile = conexion.getContentLength();
	                 
	                    InputStream input = new BufferedInputStream(url1.openStream(), 8192);
	                    
	                    // The output replaces any file of the same name in the cache folder.
	                    OutputStream output = new FileOutputStream(PLMActivity.data_path+"/cache/"+file_name);
	                 
	                    byte data[] = new byte[8192];
	                 
	                    long total = 0;
	                 
	                    while ((count = input.read(data)) != -1) 
	                    {
	                        // Progress is a percentage of the reported length: 4096 of 8192 bytes
	                        // gives 50. When the server reports no length, no progress is
	                        // published.
	                        total += count;
	                        // publishing the progress, when the server gave the length
	                        if(lenghtOfFile > 0)
	                        	publishProgress((int)(total*100/lenghtOfFile));
	                        output.write(data, 0, count);
	                    }
	                                      
	                    output.flush();         
	                    output.close();
	                    input.close();
	                } 
	                catch (Exception e) 
	                {
	                       e.printStackTrace();
	                       return e.toString();
	                }
	                return null;
	
	         }
	         /**
	          * Runs on the UI thread, so it can update the bar and label directly.
	          */
	         protected void onProgressUpdate(Integer... progress) 
	         {
	                      
	              mProgressDialog.setProgress(progress[0]);
	              txt_progress.setText(progress[0]+"%");
	         }
	         @Override
	         protected void onPostExecute(String result) 
	         {
	        	 // the result is the error of a failed download: nothing is opened then
	        	 if(result == null)
	        		 ShowFileFromSDCard();
	         }

	}
	
	/**
	 * The parameter shadows the field of the same name. A cached file whose size differs from
	 * length is deleted and reported as missing, so a partial download is fetched again.
	 */
	private Boolean isFileExist(String file_name)
	{
		Boolean isExist = false;
		
		File file = new File(PLMActivity.data_path+"/cache", file_name);
		
		if(file.exists())
		{
			if(file.length() != length)
			{
				file.delete();
				isExist = false;
			}
			else
			{
				isExist = true;
			}
		}
		else
		{
			isExist = file.exists();
		}
		
		return isExist;
	}
}
