/*
 * Shows a list of contacts that is loaded as JSON from a database cache keyed by URL, or from the
 * web when the cache is empty or holds "{}" and a network is up. A non-forced DownloadTask polls
 * the cache, while force() schedules a forced download once the cached row is older than a given
 * age. Five wheel widgets, each set to "*" or a digit, filter the list by postal code as a regex.
 * Location fixes compute great-circle distances and sort by them. contactList is shared by the
 * download, filter and sort code, and the adapter holds either that list itself or a filtered
 * copy.
 */
package de.solvetra.verkehrsrecht;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity {
	
	/**
	 * Full set of contacts parsed from the JSON; rebuilt in place by onPostExecute and sorted in
	 * place by the search button and updateStatus.
	 */
	List<ContactListItem> contactList;
	LazyAdapter adapter;
	LocationManager locationManager;
	MyLocationListener locationListener;
	/**
	 * Shown in initialize and dismissed at the end of onPostExecute.
	 */
	Hourglass hourglass;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		
		// Any exception thrown while wiring up the screen is shown in a dialog with its class and
		// message instead of ending the activity.
		try {
			initialize();
		} catch (Exception sysException) {
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle("Error");
			alert.setMessage(sysException.toString() + " Message: " + sysException.getMessage());
			alert.show();		
		}
	}
	public void initialize() {
		//progress bar
		hourglass = new Hourglass(this, R.id.progressBar);
		hourglass.show();
				
		//listview contentes
		contactList = new ArrayList<ContactListItem>();
		// The adapter is built on contactList itself, so filling that list and calling
		// notifyDataSetChanged shows new entries without a setList call.
		adapter = new LazyAdapter(getApplicationContext(), contactList);
			
		//load json data from cache, or from web if internet is available
		Bundle extras = getIntent().getExtras(); 
		if (extras != null) {
			final String link = extras.getString("link");
			// The non-forced task reads the cache first; force then checks whether the cached row
			// is older than 600000 ms (10 minutes) and, if so, queues a fresh download.
			new DownloadTask(false).execute(link);
			force(getApplicationContext(), link, 600000);
		}
		
		//hide the "no lawyer" notice
		 LinearLayout defaultLinearLayout = (LinearLayout) findViewById(R.id.LinearLayout_no_lawer);
		 // INVISIBLE hides the notice but keeps its layout space.
		 defaultLinearLayout.setVisibility(View.INVISIBLE);
		
		//listview
		ListView mainListView = (ListView) findViewById(R.id.search_listview);
		mainListView.setAdapter(adapter);
		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes the adapter's current list, which may be a zip-filtered subset
			// rather than contactList.
			ContactListItem item = adapter.getList().get(position);
            String link = item.getContactLink();
			Intent intent = new Intent(getApplicationContext(), ContactActivity.class);
			intent.putExtra("link", link);
			startActivity(intent); 
			}
        });
		
        //location listener
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyLocationListener(adapter);
        
        //request updates from both gps and network provider
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        
        //pocketlaw button
    	Button pocketlaw = (Button) findViewById(R.id.pocketlaw); 
    	pocketlaw.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			goTo(2, "pocketlaw-menu");
    		}
    	});
     
        //search button: hide the wheels and sort the list by distance
    	final Button search = (Button) findViewById(R.id.search); 
    	search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				// Acts only once contacts are loaded; it hides the wheels and puts the full
				// contactList back in the adapter, ordered by the distances last set by
				// refreshList, which drops any zip filter.
				if (contactList.size() > 0) {
					hideWheel(R.id.zipcode_1);
					hideWheel(R.id.zipcode_2);
					hideWheel(R.id.zipcode_3);
					hideWheel(R.id.zipcode_4);
					hideWheel(R.id.zipcode_5);
					
					Collections.sort(contactList, new Comparator<ContactListItem>() {
			            @Override
			            public int compare(ContactListItem a, ContactListItem b) {
			            double aKm = a.getContactDistance();
			            double bKm = b.getContactDistance();
			                if (aKm < bKm) {
			                	return -1;
			                }
			                else if (aKm > bKm) {
			                  return 1;
			                }
			                else {
			                  return 0;
			                }
			            	}
			            });   
					
					adapter.setList(contactList);
					adapter.notifyDataSetChanged();
				}
			}
		});
    	// Each wheel starts on "*" and hidden, so the list is unfiltered at first.
    	initWheel(R.id.zipcode_1);
		initWheel(R.id.zipcode_2);
    	initWheel(R.id.zipcode_3);  	    	
		initWheel(R.id.zipcode_4);
    	initWheel(R.id.zipcode_5);
    
    	//image button search
		final ImageButton imageButton_search = (ImageButton) findViewById(R.id.btn_search);
		imageButton_search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				WheelView wheel = getWheel(R.id.zipcode_1);
			
				// Wheels are shown only when hidden and contacts exist, and updateStatus runs
				// first so the current wheel selection filters at once. Hiding leaves the
				// adapter's current, possibly filtered, list in place.
				if (wheel.getVisibility() == View.INVISIBLE  && contactList.size() > 0) {
					updateStatus();
					showWheel(R.id.zipcode_1);
					showWheel(R.id.zipcode_2);
					showWheel(R.id.zipcode_3);
					showWheel(R.id.zipcode_4);
					showWheel(R.id.zipcode_5);	
					
					imageButton_search.setImageResource(R.drawable.liste);
				}
				else {
					hideWheel(R.id.zipcode_1);
					hideWheel(R.id.zipcode_2);
					hideWheel(R.id.zipcode_3);
					hideWheel(R.id.zipcode_4);
					hideWheel(R.id.zipcode_5);
					
					imageButton_search.setImageResource(R.drawable.search);				
					}							
			}
		});
	
    	//image button back
    	ImageButton imagebutton_back  = (ImageButton) findViewById(R.id.btn_back);
		imagebutton_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	/**
	 * Type 2 opens MenuActivity and type 5 opens this activity again, each receiving link as the
	 * "link" extra.
	 */
	public void goTo(int type, String link) 
	{		
		Intent intent = null;
		switch (type) {
			case 2: intent = new Intent(getApplicationContext(), MenuActivity.class); break;
			case 5: intent = new Intent(getApplicationContext(), SearchActivity.class); break;
		 }	
		intent.putExtra("link", link);   
        startActivity(intent); 
    }
	/**
	 * Counts a connection that is still being set up as online.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	/**
	 * For each cached row of url whose status column is 0, parses its timestamp as "yyyy-MM-dd
	 * HH:mm:ss" and, if now is past timestamp plus after, posts a forced download 3 s later. For
	 * example, a timestamp of 12:00:00 with after = 600000 gives a check time of 12:10:00, so a
	 * call at 12:10:01 schedules a download. The Handler binds to the calling thread's looper,
	 * which here is the main thread from onCreate.
	 */
	public void force(Context context, final String url, long after) {
		DatabaseManager manager = new DatabaseManager(context);
		Cursor cursor = manager.cursorSelect(url); 
		if (cursor.moveToFirst()) {
			do { 
				// Columns as used here: 2 holds the JSON text, 3 the status and 4 the timestamp.
				int status = cursor.getInt(3);
				if (status == 0) {
					//convert timestamp in longformat
					String timestamp = cursor.getString(4);
					Date date = new Date();
			        DateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			        try {
			            date = iso8601Format.parse(timestamp);
			        } catch (ParseException e) {
			            e.printStackTrace();
			        }
			        
			        long now = new Date().getTime();
			        long checkTime = date.getTime() + after;
					
			        if (now > checkTime) { // DOWNLOAD
			           Handler handler = new Handler();
			    		Runnable runnable = new Runnable() {
			    			@Override
			    			public void run() {	
			    				// A forced task skips the cache, so its empty text leads straight
			    				// to a download when online.
			    				new DownloadTask(true).execute(url);
			    			}	
			    		};
			    		int timeOut = 3000;
			    		handler.postDelayed(runnable, timeOut);
			        }
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		manager.close();	
	}
	/**
	 * doInBackground fetches the text off the UI thread, and onPostExecute parses it into
	 * contactList on the UI thread.
	 */
	private class DownloadTask extends AsyncTask<String, Void, String> {
		private boolean force = false;
		public DownloadTask(boolean force) { 
			this.force = force; 
		}
		@Override
		protected String doInBackground(String... urls) {
			
			DatabaseManager manager = new DatabaseManager(getApplicationContext());
			String jsonText = "";
			String url = urls[0];
			if (!force) {
				// Polls the cache up to 1000 times, 100 ms apart (about 100 s), until a row with
				// non-empty text appears; the last row of a result wins.
				for (int a = 0; a < 1000; a++) {
					Cursor cursor = manager.cursorSelect(url);
					if (cursor.moveToFirst()) {
						do { 
							jsonText = cursor.getString(2);
						} while (cursor.moveToNext());
					}
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
					if (jsonText.length() > 0) {
						break;
					}
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
				}		
			}
			// contains("{}") matches an empty object anywhere in the text, not only a text that is
			// exactly "{}".
			if ((jsonText.contains("{}") || jsonText.length() == 0) && isOnline()) {
				// prepare the HttpMethod
				HttpResponse response = null;
				HttpGet getMethod = new HttpGet(url);
			
				// instantiate the http client
				DefaultHttpClient httpClient = new DefaultHttpClient();
				
				// instantiate the Response Handler
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				
				// Starts at 400 so a request that throws never reaches the body read below.
				int responseCode = 400;
				try {
					response = httpClient.execute(getMethod);
					responseCode = response.getStatusLine().getStatusCode();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (responseCode == 200) {
					try {
						// A successful body replaces the cached text for this URL.
						jsonText = responseHandler.handleResponse(response);
						manager.update(url, jsonText, 0);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}	
				}
				httpClient.getConnectionManager().shutdown();
			}
			manager.close();
			return jsonText;
		}
		
		@Override
		protected void onPostExecute(String jsonText) {
			
			// a forced reload that got nothing keeps the cached contacts on screen
			if (force && jsonText.length() == 0) {
				return;
			}
			
			if (contactList == null) {
				contactList = new ArrayList<ContactListItem>();
			}
			else {
				// Clearing in place keeps the list object the adapter was constructed with.
				contactList.clear();
			}
		
			try {
				if (jsonText != null && jsonText.length() > 0) {
					JSONObject jsonObject = new JSONObject(jsonText);
					
					// create array for the json objects
					JSONArray jsonArray = jsonObject.getJSONArray("menus");
					int arrayCount = jsonArray.length();
			
					// Entries without "appcontactname" are skipped. An entry that has it but lacks
					// another key throws JSONException, which stops the loop and keeps the
					// contacts added so far.
					for (int arrayPosition = 0; arrayPosition <= arrayCount-1; arrayPosition++)
					{  
						//iterate the objects of the json array
						JSONObject arrayObject = jsonArray.getJSONObject(arrayPosition);
						
						if (arrayObject.has("appcontactname")) {
							String cName = arrayObject.getString("appcontactname");
							String cTitle = arrayObject.getString("appcontacttitle");
							double cLat = arrayObject.getDouble("appcontactlat");
							double cLng = arrayObject.getDouble("appcontactlong");
							String cPlz = arrayObject.getString("appcontactplz");
							String cImage = arrayObject.getString("appcontactimage");
							String cLink = arrayObject.getString("appcontactlink");

							ContactListItem item = new ContactListItem(cName, cTitle, cLat, cLng, cPlz, cImage, cLink);
							contactList.add(item);
						}
					}		
				}	
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			//updating the adapter
			adapter.notifyDataSetChanged();
			
			//the "no lawyer" notice
			 LinearLayout defaultLinearLayout = (LinearLayout) findViewById(R.id.LinearLayout_no_lawer);
			
			//Check if contactList is empty
			if (contactList.size() == 0) {
				// An empty result, from no data or a failed parse, relabels the notice button with
				// the connection message.
				Button noLawerButton = (Button) findViewById(R.id.btn_no_lawer);
				String msg = getResources().getString(R.string.internet_connection_broken);			
				noLawerButton.setText(msg);
			}
			defaultLinearLayout.setVisibility((contactList.size() == 0) ? (View.VISIBLE) : (View.INVISIBLE));
			
			//Stop progress bar
			hourglass.dismiss();
			
		}
	}
	
	
	
	
	/**
	 * 
	 * Wheel scrolled flag.
	 */
	private boolean wheelScrolled = false;
	
		/**
		 * Wheel scrolled listener.
		 */
		OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
			// While a wheel is dragged, onChanged fires for each step; this flag holds off
			// filtering until the scroll ends, when onScrollingFinished filters once.
			public void onScrollingStarted(WheelView wheel) {
				wheelScrolled = true;
			}
			public void onScrollingFinished(WheelView wheel) {
				wheelScrolled = false;
				updateStatus();
			}
		};
		  
		/** 
		 * Wheel changed listener
		 * that updates the list
		 * if the wheel is not scrolled
		 */
		private OnWheelChangedListener changedListener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!wheelScrolled) {		        	
		        	updateStatus();
			    }
			}
		};
		  
		/**
		 * Updates status
		 * --> Show data of particular zip code
		 */
		private void updateStatus() {
			// Joins the five wheel values into a pattern. For example "1","*","3","*","*" gives
			// "1*3**", which becomes the regex "1.3.."; it matches "10315", because String.matches
			// needs the whole postal code to match. "*****" shows the full list instead.
			String plz = "";
			plz += getWheelValue(R.id.zipcode_1);
			plz += getWheelValue(R.id.zipcode_2);
			plz += getWheelValue(R.id.zipcode_3);
			plz += getWheelValue(R.id.zipcode_4);
			plz += getWheelValue(R.id.zipcode_5);
			if (!plz.contains("*****")) {
				plz = plz.replace("*", "."); //for the matching to work!!!
				List<ContactListItem> temp = new ArrayList<ContactListItem>();		
				for (ContactListItem d : contactList) {
					if (d.getContactPlz().matches(plz)) {
						temp.add(d);
					}
				}	
				
				adapter.setList(temp);
				adapter.notifyDataSetChanged();
				
				LinearLayout defaultLinearLayout = (LinearLayout) findViewById(R.id.LinearLayout_no_lawer);
				
				// Check if there is any entry in list
				if (temp.size() == 0) {
					Button noLawerButton = (Button) findViewById(R.id.btn_no_lawer);
					String msg = getResources().getString(R.string.lawer_zipcode_not_found);			
					// Stars are restored in the message so the user sees their selection, e.g.
					// "1*3**".
					noLawerButton.setText(msg.replace("XXXXX", plz.replace(".", "*")));
				}
				defaultLinearLayout.setVisibility((temp.size() == 0) ? (View.VISIBLE) : (View.INVISIBLE));	
			}
			else {
				//sort given list 
				Collections.sort(contactList, new Comparator<ContactListItem>() {
	            @Override
	            public int compare(ContactListItem a, ContactListItem b) {
	            String aPlz = a.getContactPlz();
	            String bPlz = b.getContactPlz();
	            return aPlz.compareTo(bPlz);
	            	}
	            });   
				// Puts the full list back so clearing every wheel undoes a filter.
				adapter.setList(contactList);
				adapter.notifyDataSetChanged();
			}

		}
		/**
		 * Initializes wheel
		 * @param id the wheel widget Id
		 */
		private void initWheel(int id) { 
			WheelView wheel = getWheel(id);
			// Index 0 is "*" and index i+1 is digit i; getWheelValue splits the same string, so
			// both must stay in step.
			String[] numbers = "*-0-1-2-3-4-5-6-7-8-9".split("-");
			wheel.setViewAdapter(new ArrayWheelAdapter<String>(this, numbers)); 
			wheel.setCurrentItem(0);
			wheel.addChangingListener(changedListener);
			wheel.addScrollingListener(scrolledListener);
			wheel.setCyclic(true); 
			wheel.setInterpolator(new AnticipateOvershootInterpolator());
			wheel.setVisibility(View.INVISIBLE);
			wheel.setVisibleItems(4);
			} 
		/**
		 * Returns wheel by Id
		 * @param id the wheel Id
		 * @return the wheel with passed Id
		 */
		private WheelView getWheel(int id) {
			return (WheelView) findViewById(id);
		}
		/**
		 * Returns wheel current value
		 * @param id the wheel Id
		 * @return the wheel current value
		 */
		private String getWheelValue(int id) {
			String[] numbers = "*-0-1-2-3-4-5-6-7-8-9".split("-");
			// getCurrentItem is an index into the wheel's items, mapped back through the same
			// array that initWheel set.
			return numbers[getWheel(id).getCurrentItem()];
		}
		/**
		 * Show the wheel by id
		 * @param id the wheel Id
		 */
		private void showWheel(int id) {
			getWheel(id).setVisibility(View.VISIBLE);
		} 
		/**
		 * Hides the wheel by id
		 * @param id the wheel Id
		 */
		private void hideWheel(int id) {
			getWheel(id).setVisibility(View.INVISIBLE);
		}
		
	@Override
	public void onDestroy() {	
		// The null check covers an initialize that failed before updates were registered.
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		super.onDestroy();
	}

	/**
	 * Holds the adapter so each fix updates distances in whatever list the adapter currently
	 * shows.
	 */
	public class MyLocationListener implements LocationListener {
		LazyAdapter adapter;
		public MyLocationListener(LazyAdapter adapter) {
			this.adapter = adapter;
		}
		public void onLocationChanged(Location loc) {
			double currentLat = loc.getLatitude();
			double currentLng = loc.getLongitude();		
			
			WheelView wheel = getWheel(R.id.zipcode_1);
			// While the wheels are visible, fixes are ignored so a zip-filtered view is not
			// re-sorted under the user.
			if (wheel.getVisibility() == View.INVISIBLE) {
				refreshList(currentLat, currentLng);
			}	   
		}
		public void onProviderDisabled(String provider) {
		
		}
		public void onProviderEnabled(String provider) {
		
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {
		
		}
		/**
		 * Haversine great-circle distance in km, with 6371 km as the earth radius. Two points 1
		 * degree of latitude apart on one meridian give dLat = 0.01745 rad, a ≈ 7.6e-5, c ≈
		 * 0.01745 and d ≈ 111.2 km.
		 */
		public double distance(double locLat, double locLng, double curLat, double curLng) {
			
			double lat1 = curLat;
			double lat2 = locLat;
			double lon1 = curLng;
			double lon2 = locLng;
					
			double R = 6371; //km
	        double dLat = (lat2-lat1) * Math.PI / 180.0;
	        double dLon = (lon2-lon1) * Math.PI / 180.0;
	        lat1 = lat1 * Math.PI / 180.0;
	        lat2 = lat2 * Math.PI / 180.0;

	        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
	        Math.sin(dLon/2) * Math.sin(dLon/2) * Math.cos(lat1) * Math.cos(lat2); 
	        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
	        double d = R * c;
	  
			return d;	
		}
		public void refreshList(double curLat, double curLng) {
			// Sorts the adapter's list in place; a filtered list holds the same item objects as
			// contactList, so the full list gets the new distances too.
			List<ContactListItem> items = adapter.getList();
			
			// An empty list, before any download finishes, is left alone.
			if (items.size() != 0) {
				for (ContactListItem d : items) {
		            double locLat = d.getContactLat();
		            double locLng = d.getContactLng();
		            double km = distance(locLat, locLng, curLat, curLng);	              
		            d.setContactDistance(km);         
					}	
		            //sort list by distance
		            Collections.sort(items, new Comparator<ContactListItem>() {
		            @Override
		            public int compare(ContactListItem a, ContactListItem b) {
		            double aKm = a.getContactDistance();
		            double bKm = b.getContactDistance();
		                if (aKm < bKm) {
		                	return -1;
		                }
		                else if (aKm > bKm) {
		                  return 1;
		                }
		                else {
		                  return 0;
		                }
		            	}
		            });   
		            adapter.notifyDataSetChanged();
		            }
		        }		
	}
}
