/*
 * Loads images by URL into ImageViews. download shows a cached or default bitmap at once, tags the
 * view with the URL and, on a cache miss, starts a DownloadTask. The task fetches and decodes the
 * image off the main thread and puts a successful result into the shared synchronized cache. Back
 * on the main thread, it sets the bitmap only if the view's tag still names the same URL.
 */
package de.solvetra.verkehrsrecht;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Shows a default image at once and the downloaded one when it arrives. A failed download
 * leaves the default.
 */
public class ImageDownloader {
	
	// images already downloaded, so a list row that is drawn again needs no new download
	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	
	public void download(String url, ImageView view, Bitmap defaultBitmap) {
		Bitmap bitmap = cache.get(url);
		// the tag tells a recycled list row which image it waits for
		view.setTag(url);
		view.setImageBitmap(bitmap != null ? bitmap : defaultBitmap);
		if (bitmap == null) {
			// Each cache miss starts its own task. Two views that ask for the same uncached URL
			// before either finishes therefore each download it.
			new DownloadTask(view, url).execute();
		}
	}
	
	// asyncron task for the http download
	private class DownloadTask extends AsyncTask<Void, Void, Bitmap> {
		
		private ImageView view;
		private String url;
		
		public DownloadTask(ImageView view, String url) {
			this.view = view;
			this.url = url;
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				HttpResponse response = client.execute(new HttpGet(url));
				// Only a 200 response is decoded. Any other status, or bytes the decoder cannot
				// read, leaves bitmap null.
				if (response.getStatusLine().getStatusCode() == 200) {
					InputStream in = response.getEntity().getContent();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				}
			} catch (IOException | IllegalArgumentException e) {
				e.printStackTrace();
			}
			// This runs after the try block, so the connection manager is shut down after a
			// success and after a caught failure alike.
			client.getConnectionManager().shutdown();
			if (bitmap != null) {
				// A failed download is not cached, so the next request for that URL tries again.
				cache.put(url, bitmap);
			}
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A recycled row may have been tagged with another URL in the meantime. Comparing the
			// tag stops an older download from overwriting the newer image.
			if (bitmap != null && url.equals(view.getTag())) {
				view.setImageBitmap(bitmap);
			}
		}
	}
}
