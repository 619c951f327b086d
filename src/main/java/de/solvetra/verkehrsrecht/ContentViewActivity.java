/*
 * Shows one content page, fetched as JSON, for the link passed in the intent extra "link".
 * initialize hides the text view and shows the hourglass. It then starts a DownloadTask that
 * serves the cached answer from DatabaseManager or downloads it, and force schedules a second,
 * forced download when the cached row is older than ten minutes. onPostExecute turns the appheader
 * and apptext fields into HTML and swaps every URLSpan for a MyUrlSpan. It also installs
 * LinkTouchMovementMethod, so taps go through ContactTypeCheck to a mail, dial or in-app web
 * screen. The footer buttons open the menu or the search, or close the screen.
 */
package de.solvetra.verkehrsrecht;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentViewActivity extends Activity {
	
	/**
	 * Created in initialize and dismissed by DownloadTask.onPostExecute once a page is rendered.
	 */
	Hourglass hourglass;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.textview);
         
        try {
        	// Any exception during setup is caught here and shown in a dialog with its class, text
        	// and message, instead of ending the activity.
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
		
		// make textview invisible until data is arrived
		TextView tv = (TextView) findViewById(R.id.textview);
		tv.setVisibility(View.INVISIBLE);
		
		hourglass = new Hourglass(this, R.id.progressBar);
		hourglass.show();
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String url = buildUrl(extras.getString("link"));
			
			// The non-forced task shows the cached page when there is one and otherwise downloads
			// it; without extras no task runs and the text view stays hidden.
			new DownloadTask(false).execute(url);
			
			// reload the cached entry if it is older than 10 min
			Context context = getApplicationContext();
			// 600000 ms is ten minutes; force runs on this thread and only posts the forced
			// download, so the forced task starts three seconds after the first one.
			force(context, url, 600000);
		}
		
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
	
	// the service's url for a link; the appid is the part before "--"
	public static String buildUrl(String link) {
		// Example: "abc--home" gives appid "abc" and link "abc--home"; a link without "--" or with
		// several, such as "a--b--c", keeps the default appid. The whole link, prefix included,
		// goes into the query.
		String token[] = link.split("--");
		String appid = "YOUR_APP_ID";
		if (token.length == 2) {
			appid = token[0];
		}
		return String.format("http://www.service.example/flexi-profiles/rest/search.json?appid=%s&link=%s", appid, link);
	}
			
	/**
	 * Maps 2 to MenuActivity and 5 to SearchActivity and hands link over as the "link" extra; the
	 * new activity is started on top of this one.
	 */
	public void goTo(int activity, String link) {
		Intent intent = null;
		switch (activity) {
			case 2:
				intent = new Intent(getApplicationContext(), MenuActivity.class);
				break;
			
			case 5:
				intent = new Intent(getApplicationContext(), SearchActivity.class);
				break;
			
			default:
				break;
		}
		intent.putExtra("link", link);
		startActivity(intent);
	}
	
	/**
	 * A network that is still connecting counts as online, so a download may be tried before the
	 * connection is up.
	 */
	public boolean isOnline() {
	   ConnectivityManager cm =
	       (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	   NetworkInfo netInfo = cm.getActiveNetworkInfo();
	   if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	       return true;
	   }
	   return false;
	}
	
	/**
	 * Scans the cached rows for url. For each row with scope 0 it adds cacheTime to the stored
	 * modified time, and if now is past that, it posts a forced DownloadTask on a Handler of the
	 * calling thread, which therefore needs a Looper.
	 */
	public void force(final Context context, final String url, final long cacheTime) {
		final DatabaseManager dbManager = new DatabaseManager(context);
		Cursor cursorDb = dbManager.cursorSelect(url);
		if (cursorDb.moveToFirst()) {
			// TODO replace this do-loop with some select potentially containing all links
			do {
				// Columns follow cursorSelect's projection: 3 is scope, 4 is modified.
				int scope = cursorDb.getInt(3);
				if (scope == 0) {
					String modifiedString = cursorDb.getString(4);
	
					Date modified = new Date();
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						// If the text cannot be parsed, modified stays at the current time, the
						// expiry lies in the future and no reload is scheduled.
						modified = dateFormat.parse(modifiedString);
					} catch (ParseException e) {
						e.printStackTrace();
					}
	
					Date expiry = new Date();
					// Example: modified 12:00:00 plus 600000 ms gives an expiry of 12:10:00; at
					// 12:10:01 a reload is posted, at 12:09 nothing happens.
					long expiryTime = modified.getTime();
					expiryTime += cacheTime;
					expiry.setTime(expiryTime);
	
					// if the entry is older than cacheTime reload
					if (new Date().after(expiry)) {
						// start the new sync after a 3 second delay
						final Handler handler = new Handler();
						final Runnable runnable = new Runnable() {
							@Override
							public void run() {
								new DownloadTask(true).execute(url);
							}
						};
						// One forced task is posted per expired row.
						handler.postDelayed(runnable, 3000);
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
	
	/**
	 * Replaces each URLSpan by a MyUrlSpan over the same range and with the same flags, so taps
	 * run MyUrlSpan.onClick rather than the default URL handling. The cast requires the passed
	 * text to be Spannable as well; the text is changed in place and returned.
	 */
	public Spanned correctLinkPaths(Spanned spantext) {
	    Object[] spans = spantext.getSpans(0, spantext.length(), Object.class);
	    for (Object span : spans) {
	        int start = spantext.getSpanStart(span);
	        int end = spantext.getSpanEnd(span);
	        int flags = spantext.getSpanFlags(span);
	        if (span instanceof URLSpan) {
	            URLSpan urlSpan = (URLSpan) span;
	            MyUrlSpan myurlSpan = new MyUrlSpan(urlSpan.getURL());
	            ((Spannable) spantext).removeSpan(span);
	            ((Spannable) spantext).setSpan(myurlSpan, start, end, flags);
	        }
	    }
	    return spantext;
	}
	
    // used to create clickable links
    public class MyUrlSpan extends URLSpan implements View.OnLongClickListener {

        public MyUrlSpan(String string) {
            super(string);
        }

        // ignore for now 
		@Override
	    public boolean onLongClick(View v) {
	        return false;
	    }

        /**
         * Classifies the span's URL with ContactTypeCheck and starts the intent built for that
         * type.
         */
        @Override
        public void onClick(View widget) {
            String link = getURL();

            // find out the type of input
            // and if appropriate open the url in external program
            
            Intent intent = null;
            ContactTypeCheck typeCheck = new ContactTypeCheck();
            ContactType type = typeCheck.evaluate(link);
            switch (type) {
    			case MAIL:
	    			// Strips every "mailto:" and passes the address as the one-element recipient
	    			// array ACTION_SEND expects, with a fixed subject and plain text type.
	    			String[] emailAdress = {link.replaceAll("mailto:", "")};
	    			intent = new Intent(Intent.ACTION_SEND);
	    			intent.putExtra(Intent.EXTRA_EMAIL, emailAdress);
	    			intent.putExtra(Intent.EXTRA_SUBJECT, "Anfrage");
	    			intent.setType("text/plain");
    				break;
    				
    			case WEB:
    				intent = new Intent(getApplicationContext(), WebViewActivity.class);
    				if (!link.startsWith("http")) {
    					link = "http://" + link;
    				}
    				intent.putExtra("url", link);
    				break;
    			
    			case PHONE:
    				// ACTION_DIAL only fills in the dialer and the user still places the call; any
    				// "tel:" already present is removed first so it is not doubled.
    				intent = new Intent(Intent.ACTION_DIAL);
    				intent.setData(Uri.parse("tel:" + link.replaceAll("tel:", "")));
    				break;
    			
				default:
					break;
    		}
            
            if (intent != null) {
            	startActivity(intent);
            }
        }
    }

    /**
     * Maps a touch to the character under it and drives the link spans itself. DOWN selects the
     * span's text as feedback, UP calls its onClick, and both are consumed; touches off a link
     * clear the selection and go to LinkMovementMethod.
     */
    public class LinkTouchMovementMethod extends LinkMovementMethod {
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer,
                MotionEvent event) {
            int action = event.getAction();
 
            if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();
 
                // Converts view coordinates into layout coordinates: padding is subtracted and the
                // scroll offset added, so a tap at y 50 with top padding 10 and scroll 200 lands
                // on layout y 240.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
 
                x += widget.getScrollX();
                y += widget.getScrollY();
 
                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
 
                // A zero-length range returns the clickable spans covering offset off; only the
                // first is used.
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
 
                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        Log.d("LinkTouchMovementMethod", "click: " + link[0].toString());
                        link[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                    }
                    return true;
                } else {
                    Selection.removeSelection(buffer);
                    return super.onTouchEvent(widget, buffer, event);
                }
            }
 
            return super.onTouchEvent(widget, buffer, event);
        }
    }
 
    /**
     * Tells a link apart as mail, phone or web by pattern alone; evaluate tests mail before phone,
     * and anything else counts as web.
     */
    public class ContactTypeCheck {
    	public boolean validateEmail(final String email) {
            String tempEmail = email.replaceAll("mailto:", "");
 
            Pattern pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
         
            Matcher matcher = pattern.matcher(tempEmail);
            return matcher.matches();
        }
        
        public boolean validatePhoneNumber(final String number) {
            // Removes "tel:", whitespace, parentheses, plus, slash and minus, then needs at least
            // three digits and nothing else; "(030) 123-45" becomes "03012345" and matches, "12"
            // does not.
            String tempNumber = number.replaceAll("tel:", "").replaceAll("[\\s()+/-]", "");
            
            Pattern pattern = Pattern.compile("\\d{3,}");
            
            Matcher matcher = pattern.matcher(tempNumber);
            return matcher.matches();
        }
        
        public ContactType evaluate(final String text) {
        	if (validateEmail(text)) {
        		return ContactType.MAIL;
        	} else if (validatePhoneNumber(text)) {
        		return ContactType.PHONE;
        	} else {
        		return ContactType.WEB;
        	}
        }
    }
    
    // asyncron task for database select and http download
    private class DownloadTask extends AsyncTask<String, Void, String> {

    	/**
    	 * When true the cache is skipped and the result always comes from the network; set once by
    	 * the constructor.
    	 */
    	private boolean force = false;
    	
    	public DownloadTask(boolean force) {
    		this.force = force;
    	}
    	
    	@Override
		protected String doInBackground(String... param) {

			DatabaseManager dbManager = new DatabaseManager(getApplicationContext());
			
			String url = param[0];
			// Stays empty on a cache miss or a failed download; onPostExecute treats empty as no
			// data.
			String resultString = "";
			
			if (force == false) {
				// check if we already have the data
				Cursor cursorDb = dbManager.cursorSelect(url);
				if (cursorDb.moveToFirst()) {
					// TODO replace this do-loop with some select potentially containing all links
					do {
						// Rows are ordered by pkid, so the json of the last row for the url wins.
						resultString = cursorDb.getString(2);
					} while(cursorDb.moveToNext());
				}
				
				if (cursorDb != null && !cursorDb.isClosed()) {
					cursorDb.close();
				}
			}
				
			// if we do not have the data than do a http download
			if (resultString.length() == 0) {
				// check if we are online and if yes get the data else we get the default error message
				if (isOnline()) {
					HttpResponse response = null;
					HttpGet httpget = new HttpGet(url);
					DefaultHttpClient httpclient = new DefaultHttpClient();
					
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					
					// Starts as a non-200 value so a request that throws is treated as failed.
					int code = 400;
					try {
						response = httpclient.execute(httpget);
						StatusLine status = response.getStatusLine();
						code = status.getStatusCode();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					if (code == 200) {
						try {
							// The body is read only for status 200. The cache row is then
							// rewritten with scope 0 and the current time, which restarts the
							// ten-minute window checked by force.
							resultString = responseHandler.handleResponse(response);
							// store response into database
							dbManager.update(url, resultString, 0);
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Shuts the connection manager down on every online path, whether or not the
					// request succeeded.
					httpclient.getConnectionManager().shutdown();
				}
			}
			
			// cleanup
			dbManager.close();
			
			return resultString;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			// a forced reload that got nothing keeps the cached answer on screen
			if (force && result.length() == 0) {
				return;
			}
			
			TextView tv = (TextView) findViewById(R.id.textview);
			
			// we create the default error message
			String errorMessage = getResources().getString(R.string.internet_connection_broken_pocketlaw);
			// Masks off the alpha byte and prints six hex digits, so 0xFF336699 becomes "#336699".
			String colorCode = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.startColor));
			// Falls back to the connection-error text when result is empty or not valid JSON,
			// since both make the JSONObject constructor throw; a forced empty result never gets
			// here.
			ContentItem contentItem = new ContentItem("Hinweis", errorMessage);
			try {
				
				JSONObject jsonResult = new JSONObject(result);
				String appheader = jsonResult.getString("appheader");
				String apptext = jsonResult.getString("apptext");
				
				contentItem = new ContentItem(appheader, apptext);
				
			} catch (JSONException e) {
				Log.d("foo", "JSON parsing error:" + e.getMessage());
			}
			// The header is wrapped in h1 and font tags; the apptext is appended as HTML
			// unchanged.
			errorMessage = "<h1><font color='" + colorCode + "' size='14'>" + contentItem.getAppheader() + "</font></h1>" + contentItem.getApptext();
			
			Html.ImageGetter imgGetter = new Html.ImageGetter() {
		        public Drawable getDrawable(String source) {
		                // Image sources are read as local file paths.
		                Drawable drawable = Drawable.createFromPath(source);
		                // sources that are no local files yield no drawable
		                if (drawable != null) {
		                	drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		                }
		                return drawable;
		        }
			};

			tv.setVisibility(View.VISIBLE);
			// Links get MyUrlSpan before the movement method is set, so LinkTouchMovementMethod
			// calls MyUrlSpan.onClick.
			tv.setText(correctLinkPaths(Html.fromHtml(errorMessage, imgGetter, null)));
			tv.setMovementMethod(new LinkTouchMovementMethod());
			
			// Hides the progress bar shown by initialize.
			hourglass.dismiss();
		}
    }
}
