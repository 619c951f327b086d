/*
 * Shows one level of the app's menu. initialize takes the menu link from the intent, falling back
 * to the root link, builds its URL and starts a DownloadTask. The task returns the cached JSON
 * from the database or, if there is none and the device is online, downloads and stores it.
 * onPostExecute fills the list with MenuEntry objects and shows a notice when none arrive. force
 * then checks the age of the cached row and, when it is too old, schedules a forced reload three
 * seconds later that replaces the list only if it gets data.
 */
package de.solvetra.verkehrsrecht;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends Activity {
	
	/**
	 * Shown by initialize and dismissed at the end of every DownloadTask's onPostExecute,
	 * including the forced reload's.
	 */
	Hourglass hourglass;
	/**
	 * Shared by the click listener and DownloadTask, which clears and refills it on the main
	 * thread.
	 */
	ArrayAdapter<MenuEntry> adapter;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);
		
		// Any exception thrown during setup is shown in an alert with its text and message, and
		// the activity stays open.
		try {
			initialize();
		} catch (Exception e) {
			e.printStackTrace();
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Error");
			alertDialog.setMessage(e.toString() + " Message: " + e.getMessage() );
			alertDialog.show();
		}
	}
	
	public void initialize() {
		
		hourglass = new Hourglass(this, R.id.progressBar);
		hourglass.show();
		
		adapter = new ArrayAdapter<MenuEntry>(this, android.R.layout.simple_list_item_1, new ArrayList<MenuEntry>());
		ListView listView = (ListView) findViewById(R.id.menu_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MenuEntry entry = adapter.getItem(position);
				// The entry's numeric type picks the screen, and its link goes along as the link
				// extra.
				goTo(entry.type, entry.link);
			}
		});
		
		// the launcher starts us without a link: then we show the root level of our content
		String link = "pocketlaw-menu";
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getString("link") != null) {
			link = extras.getString("link");
		}
		// Database rows are keyed by this full URL, so lookup, storing and the age check in force
		// all use the same string.
		String url = ContentViewActivity.buildUrl(link);
		
		// The first task is not forced: it reads the cache and downloads only when no non-empty
		// row exists.
		new DownloadTask(false).execute(url);
		
		// reload the cached entry if it is older than 10 min
		force(getApplicationContext(), url, 600000);
		
		Button button = (Button) findViewById(R.id.pocketlaw);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// go back to the root level of our content
				goTo(2, "pocketlaw-menu");
			}
		});
		
		Button search = (Button) findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// open the search
				goTo(5, getResources().getString(R.string.searchUrl));
			}
		});
		
		// add button for returning
		ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public void goTo(int activity, String link) {
		Intent intent = null;
		// Types 1, 2 and 5 come from the apptype of the menu JSON or from the bar buttons. For
		// example, apptype 2 with the link unfall-menu opens another MenuActivity showing that
		// submenu.
		switch (activity) {
			case 1:
				intent = new Intent(getApplicationContext(), ContentViewActivity.class);
				break;
			
			case 2:
				intent = new Intent(getApplicationContext(), MenuActivity.class);
				break;
			
			case 5:
				intent = new Intent(getApplicationContext(), SearchActivity.class);
				break;
			
			default:
				break;
		}
		// another type starts nothing
		if (intent != null) {
			intent.putExtra("link", link);
			startActivity(intent);
		}
	}
	
	public boolean isOnline() {
		ConnectivityManager cm =
			(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	
	public void force(final Context context, final String url, final long cacheTime) {
		final DatabaseManager dbManager = new DatabaseManager(context);
		Cursor cursorDb = dbManager.cursorSelect(url);
		// Every row for the URL is checked. Only rows with scope 0, which is what DownloadTask
		// stores, take part in the age check.
		if (cursorDb.moveToFirst()) {
			do {
				int scope = cursorDb.getInt(3);
				if (scope == 0) {
					Date modified = new Date();
					// Column 4 is parsed as yyyy-MM-dd HH:mm:ss. If parsing fails, modified keeps
					// the current time and the row counts as fresh.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						modified = dateFormat.parse(cursorDb.getString(4));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					// if the entry is older than the cacheTime reload it after a 3 second delay
					if (new Date().getTime() > modified.getTime() + cacheTime) {
						// The Handler uses the calling thread's looper, so after 3000 ms the
						// forced task is started from the main thread.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								new DownloadTask(true).execute(url);
							}
						}, 3000);
					}
				}
			} while(cursorDb.moveToNext());
		}
		
		// database shutdown
		if (cursorDb != null && !cursorDb.isClosed()) {
			cursorDb.close();
		}
		dbManager.close();
	}
	
	// one entry of the menu; the list shows its header
	static class MenuEntry {
		String header;
		int type;
		String link;
		
		MenuEntry(String header, int type, String link) {
			this.header = header;
			this.type = type;
			this.link = link;
		}
		
		public String toString() {
			return header;
		}
	}
	
	// asyncron task for database select and http download
	private class DownloadTask extends AsyncTask<String, Void, String> {
		
		/**
		 * A forced task skips the cache and keeps the current list if the download brings nothing.
		 */
		private boolean force = false;
		
		public DownloadTask(boolean force) {
			this.force = force;
		}
		
		@Override
		protected String doInBackground(String... param) {
			
			DatabaseManager dbManager = new DatabaseManager(getApplicationContext());
			
			String url = param[0];
			String resultString = "";
			
			// Skipping the read means a forced task always downloads when online, even though a
			// cached row exists.
			if (force == false) {
				// check if we already have the data
				Cursor cursorDb = dbManager.cursorSelect(url);
				// If several rows match, column 2 of the last one wins.
				while (cursorDb.moveToNext()) {
					resultString = cursorDb.getString(2);
				}
				cursorDb.close();
			}
			
			// if we do not have the data than do a http download
			if (resultString.length() == 0 && isOnline()) {
				HttpResponse response = null;
				DefaultHttpClient httpclient = new DefaultHttpClient();
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				
				// 400 stands in for "no response", so an exception during execute leaves
				// resultString empty.
				int code = 400;
				try {
					response = httpclient.execute(new HttpGet(url));
					code = response.getStatusLine().getStatusCode();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (code == 200) {
					try {
						resultString = responseHandler.handleResponse(response);
						// store response into database
						dbManager.update(url, resultString, 0);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				httpclient.getConnectionManager().shutdown();
			}
			
			// cleanup
			dbManager.close();
			
			// Empty when offline with no cache, on a status other than 200, or on any I/O failure.
			return resultString;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// a forced reload that got nothing keeps the cached menu on screen
			if (force && result.length() == 0) {
				return;
			}
			// A non-forced empty result still clears the list. new JSONObject("") then throws, the
			// error is logged and the notice is shown.
			adapter.clear();
			try {
				// Expects an object with a menus array whose objects carry appheader, apptype and
				// applink. A missing key ends the loop, and entries added before it stay in the
				// list.
				JSONArray menus = new JSONObject(result).getJSONArray("menus");
				for (int i = 0; i < menus.length(); i++) {
					JSONObject menu = menus.getJSONObject(i);
					adapter.add(new MenuEntry(menu.getString("appheader"), menu.getInt("apptype"), menu.getString("applink")));
				}
			} catch (JSONException e) {
				Log.d("foo", "JSON parsing error:" + e.getMessage());
			}
			
			// when nothing loads we show the default error message
			findViewById(R.id.menu_notice).setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
			
			// The spinner is dismissed even when parsing failed, so it never stays up after a task
			// ends.
			hourglass.dismiss();
		}
	}
}
