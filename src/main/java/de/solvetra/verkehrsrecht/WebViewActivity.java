/*
 * Shows the page named by the url extra inside an embedded WebView. It has the same bar as the
 * other screens: one button opens the root menu, one opens the search and one finishes the
 * activity. goTo turns a numeric type into the screen to start and passes the link along as an
 * extra.
 */
package de.solvetra.verkehrsrecht;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

public class WebViewActivity extends Activity {
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		
		WebView webView = (WebView) findViewById(R.id.webview);
		// links of the page open in this view, not in the browser
		webView.setWebViewClient(new WebViewClient());
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without extras nothing is loaded and the view stays empty.
			webView.loadUrl(extras.getString("url"));
		}
		
		// The bar's buttons carry the same ids on every screen, so the shared layout and behaviour
		// can be checked screen by screen.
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
	
	/**
	 * Only types 2 and 5 are mapped here. The link goes into the link extra, which MenuActivity
	 * and SearchActivity read.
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
}
