/*
 * Shows one contact loaded from a JSON URL passed in the "link" extra, as a header with photo,
 * name and title above a list of address, phone, fax, web and mail rows. initialize starts a
 * DownloadTask that reads the body cached for that URL, or fetches it when none is cached. It then
 * calls force, which may queue a second, forced download if the cache entry is too old. Each
 * task's onPostExecute refills the shared items list and contact field, which the row click
 * listener reads to choose an intent. Two menu buttons open other screens through goTo.
 */
package de.solvetra.verkehrsrecht;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactActivity extends Activity
{
	/**
	 * Set only by onPostExecute; the ADDRESS click reads its coordinates and name for the map
	 * screen.
	 */
	ContactListItem contact = null;
	/**
	 * Built once around the items list itself, so clearing and refilling that list in place is
	 * what updates the rows.
	 */
	ContactAdapter adapter;
	View header;
	/**
	 * Row data in display order: address, phone, fax, web, mail; empty whenever the last JSON
	 * parse failed.
	 */
	ArrayList<ContactViewItem> items = new ArrayList<ContactViewItem>();
	/**
	 * Shown at the start of initialize and dismissed at the end of onPostExecute.
	 */
	Hourglass hourglass;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {    	
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.contact);
        
        // Any exception during setup is shown in a dialog, so the screen stays open instead of
        // crashing.
        try
        {
            initialize();
        }
        catch (Exception e)
        {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Error");
            alertDialog.setMessage(e.toString() + " Message: " + e.getMessage());
            alertDialog.show();
        }
    }
    
    public void initialize()
    {
	    hourglass = new Hourglass(this, R.id.progressBar);
	    hourglass.show();
	    
    	// Replaced before the adapter exists, so the adapter later wraps this new instance.
    	items = new ArrayList<ContactViewItem>();
    	    	    	
    	Bundle extras = getIntent().getExtras();
    	if(extras != null)
    	{
    		String link = extras.getString("link");
    		// The first load prefers the cached body; force may then schedule a network reload. 10
    		// * 60 * 1000 = 600000 ms, so entries older than ten minutes are refreshed.
    		new DownloadTask(false).execute(link);
    		force(getApplicationContext(), link, 10 * 60 * 1000);
    	}
    	
        LinearLayout noLawerLayout = (LinearLayout) findViewById(R.id.LinearLayout_no_lawer);
        noLawerLayout.setVisibility(LinearLayout.INVISIBLE); // hide 'no laywer' info panel by default
                        
        /*
		 * Listener for entries in list view
		 */
		ListView mainListView = (ListView) findViewById(R.id.contact_listview);
		
		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				int index = position - 1; // because of listview header
				// Position 0 is the header, so a header tap maps to index 0 and acts like the
				// address row. For example, position 3 gives index 2, the FAX row, which has no
				// case and opens nothing.
				if(index < 0) index = 0;
				ContactViewItem item = items.get(index);
				String content = item.getContent();
				Intent intent = null;
				
				switch(item.getType())
				{
					case ADDRESS:
					{
						intent = new Intent(getApplicationContext(), GoogleMapsActivity.class);
						intent.putExtra("lng", contact.getContactLng());
						intent.putExtra("lat", contact.getContactLat());
						intent.putExtra("name", contact.getContactName());
						break;
					}
					case MAIL:
					{
						String[] receiver = { content };
						intent = new Intent(Intent.ACTION_SEND);
						intent.putExtra(Intent.EXTRA_EMAIL, receiver);
						intent.putExtra(Intent.EXTRA_SUBJECT, "Anfrage");
						intent.setType("text/plain");
						break;
					}
					case WEB:
					{
						intent = new Intent(getApplicationContext(), WebViewActivity.class);
						if(!content.startsWith("http")) content = "http://" + content;
						intent.putExtra("url", content);
						break;
					}
					case PHONE:
					{
						intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + content));
						break;
					}
					default:
						break;
				}
				
				if(intent != null) startActivity(intent);
			}
		});
		
		/*
		 * button listeners
		 */
		Button button = (Button) findViewById(R.id.pocketlaw);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goTo(2, "pocketlaw-menu");
			}
		});
		
        button = (Button) findViewById(R.id.search);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goTo(5, getResources().getString(R.string.searchUrl));
			}
		});
		
        /*
		 * button back
		 */
		ImageButton back = (ImageButton)findViewById(R.id.btn_back);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
    }
    
    public void goTo(int type, String link)
	{	
		Intent intent = null;
		
		// Only types 2 and 5 build an intent; the buttons pass just these two values.
		switch(type)
		{
			case 2:
				// POCKETLAW
				intent = new Intent(getApplicationContext(), MenuActivity.class);
				break;
			case 5:
				// FULL SEARCH
				intent = new Intent(getApplicationContext(), SearchActivity.class);
				break;
		}
		
		intent.putExtra("link", link);	
		startActivity(intent);
	}
    
    public boolean isOnline()
    {
        // Counts a network that is still connecting as online.
        ConnectivityManager cm =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if(netInfo != null && netInfo.isConnectedOrConnecting()) return true; 
        return false;
    }
    
	/*
	 * re-downloads the url after a short delay if its unedited cache entry is older than forceTime
	 */
	public void force(Context context, final String url, long forceTime)
	{
		// Reads every cached row for the URL: column 3 is an edited flag and column 4 a
		// "yyyy-MM-dd HH:mm:ss" timestamp. Rows with a nonzero flag are skipped.
		DatabaseManager db = new DatabaseManager(context);
		Cursor cursor = db.cursorSelect(url);
		
		if(cursor.moveToFirst())
		{
			do
			{
				int edited = cursor.getInt(3);
				if(edited != 0) continue;
				
				String time = cursor.getString(4);
				Date lastEdited = new Date();
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				
				try
				{
					// If parsing fails, lastEdited keeps the current time, so that row never looks
					// stale.
					lastEdited = df.parse(time);
				}
				catch(ParseException e)
				{
					e.printStackTrace();
				}
					
				long now = new Date().getTime();
				long timeEdited = lastEdited.getTime();
	            
				// With forceTime 600000 ms, a row saved 660000 ms ago passes (660000 > 600000) and
				// a forced download is posted 3000 ms later. Each stale row posts its own task.
				if (now > (timeEdited + forceTime)) 
				{
		            Handler handler = new Handler();
		            Runnable r = new Runnable()
		            {
		            	public void run() 
		            	{
		            		new DownloadTask(true).execute(url);
		            	}
		            };
		    		        		
		            handler.postDelayed(r, 3000);
				}
			}
			while(cursor.moveToNext());
		}
		
		// The cursor and database are closed before the delayed task runs; that task opens its own
		// DatabaseManager.
		if(cursor != null && !cursor.isClosed()) cursor.close();
		db.close();
	}
    
	/*
	 * class for handling downloads
	 */
	private class DownloadTask extends AsyncTask<String, Void, String>
	{
		/**
		 * When true, the cache is skipped and the network is always tried, and onPostExecute
		 * ignores an empty result.
		 */
		private boolean force = false;
		
		public DownloadTask(boolean force)
		{
			this.force = force;
		}
		
		protected String doInBackground(String... url)
		{
	        DatabaseManager db = new DatabaseManager(getApplicationContext());
			String responseBody = "";
			
			if(!this.force)
			{
				// If several rows match, the body of the last one wins.
				Cursor cursor = db.cursorSelect(url[0]);
				if(cursor.moveToFirst())
				{
					do
					{
						responseBody = cursor.getString(2);
					}
					while(cursor.moveToNext());
				}
				if(cursor != null && !cursor.isClosed()) cursor.close();
			}
			
			// The network is tried only when nothing usable came from the cache. When offline with
			// no cache, an empty string is returned.
			if(responseBody.length() == 0 && isOnline())
			{
				HttpResponse response = null;
				HttpGet request = new HttpGet(url[0]);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				ResponseHandler<String> handler = new BasicResponseHandler();
				// Starts at a non-200 value so that a failed execute, which leaves response null,
				// skips reading the body.
				int status = 400;
				
				try
				{
					response = httpclient.execute(request);
					status = response.getStatusLine().getStatusCode();
				}
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				
				if(status == 200)
				{
					try
					{
						responseBody = handler.handleResponse(response);
						// Only a 200 body is stored in the cache. Other statuses return whatever
						// responseBody already held, which is empty on this path.
						db.update(url[0], responseBody, 0);
					}
					catch (ClientProtocolException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				httpclient.getConnectionManager().shutdown();
			}
			
			db.close();
			
			return responseBody;
		}
		
		protected void onPostExecute(String result)
		{		
			// a forced reload that got nothing keeps the cached contact on screen
			if(this.force && result.length() == 0) return;
			
			// Cleared before parsing, and every field is read before any row is added. A missing
			// key therefore leaves the list empty, and so does an empty non-forced result, because
			// parsing an empty string throws JSONException.
			items.clear();
			
			try
			{
				JSONObject json = new JSONObject(result);
				
				String cImage = json.getString("appcontactimage");
				String cName = json.getString("appcontactname");
				String cTitle = json.getString("appcontacttitle");
				double cLat = json.getDouble("appcontactlat");
				double cLng = json.getDouble("appcontactlong");
				String cAddress = json.getString("appcontactaddress");
				String cPhone = json.getString("appcontactphone");
				String cFax = json.getString("appcontactfax");
				String cLink = json.getString("appcontactsite");
				String cMail = json.getString("appcontactmail");
				
				items.add(new ContactViewItem(ContactType.ADDRESS, cAddress));
				items.add(new ContactViewItem(ContactType.PHONE, cPhone));
			    items.add(new ContactViewItem(ContactType.FAX, cFax));
			    items.add(new ContactViewItem(ContactType.WEB, cLink));
			    items.add(new ContactViewItem(ContactType.MAIL, cMail));
				
				ImageDownloader imageLoader = new ImageDownloader();
				// Inflated once and then reused, so a second run rewrites the same header views.
				if(header == null) header = getLayoutInflater().inflate(R.layout.contact_header, null);
		    	ImageView profile = (ImageView) header.findViewById(R.id.contact_profile);
		    	TextView name = (TextView) header.findViewById(R.id.contact_name);
		    	TextView title = (TextView) header.findViewById(R.id.contact_title);
		    	profile.setAdjustViewBounds(true);
		        profile.setScaleType(ImageView.ScaleType.FIT_XY);
		    	// A fixed width of 120 pixels, with the height following from the image's aspect
		    	// ratio.
		    	profile.getLayoutParams().width = 120;
		    	profile.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				
		    	contact = new ContactListItem(cName, cTitle, cLat, cLng, "", cImage, null);
		    	name.setText(contact.getContactName());
		    	title.setText(contact.getContactTitle());
		    	// Starts the profile image download into the view, handing over the bundled
		    	// profile drawable as well.
		    	imageLoader.download(contact.getContactImage(), profile, BitmapFactory.decodeResource(getResources(),R.drawable.profile));
				
		    	if(adapter == null) adapter = new ContactAdapter(getApplicationContext(), items);
		    	
		    	ListView mainListView = (ListView) findViewById(R.id.contact_listview);
		        // This method can run twice, once for the cached load and once for the forced one.
		        // The header and the adapter are made once, so the forced run fills the ones on
		        // screen. The check adds the header only once. addHeaderView comes before
		        // setAdapter, as older Android versions require.
		        if(mainListView.getHeaderViewsCount() == 0) 
		        {
		        	mainListView.addHeaderView(header);
		        	mainListView.setAdapter(adapter);
		        }
		        adapter.notifyDataSetChanged();
			}
			catch (JSONException e)
			{
	        	Log.d("foo", "JSON parsing error:" + e.getMessage());
			}
			
			LinearLayout noLawerLayout = (LinearLayout) findViewById(R.id.LinearLayout_no_lawer);
	        // The no-lawyer panel appears exactly when no rows could be built.
	        noLawerLayout.setVisibility(items.size() == 0 ? LinearLayout.VISIBLE : LinearLayout.INVISIBLE);
	        
	        hourglass.dismiss();
		}
	}
}
