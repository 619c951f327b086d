/*
 * Adapts a list of ContactListItem objects to search_row views showing name, title and distance,
 * with an image loaded by URL. Each adapter owns one ImageDownloader, so the image cache lives as
 * long as the adapter. The profile drawable is decoded once and serves as the placeholder for
 * every row until that row's image arrives.
 */
package de.solvetra.verkehrsrecht;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * The rows of the lawyer list: name, title, distance and the lawyer's image, which is loaded
 * lazily while the profile placeholder shows.
 */
public class LazyAdapter extends BaseAdapter {
	
	private Context context;
	private List<ContactListItem> list;
	private ImageDownloader imageDownloader = new ImageDownloader();
	private Bitmap defaultImage;
	
	public LazyAdapter(Context context, List<ContactListItem> list) {
		this.context = context;
		this.list = list;
		this.defaultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.profile);
	}
	
	public List<ContactListItem> getList() {
		return list;
	}
	
	/**
	 * Replacing the list does not notify the ListView. The caller must call notifyDataSetChanged
	 * for the rows to be redrawn.
	 */
	public void setList(List<ContactListItem> list) {
		this.list = list;
	}
	
	public int getCount() {
		return list.size();
	}
	
	public Object getItem(int position) {
		return list.get(position);
	}
	
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list is replaced or
		// reordered.
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(R.layout.search_row, parent, false);
		}
		
		ContactListItem item = list.get(position);
		((TextView) row.findViewById(R.id.search_row_name)).setText(item.getContactName());
		((TextView) row.findViewById(R.id.search_row_title)).setText(item.getContactTitle());
		((TextView) row.findViewById(R.id.search_row_distance)).setText(item.toString());
		// The recycled row's ImageView is passed in, so the downloader tags it again with the new
		// URL and a late image from the row's previous item is ignored.
		imageDownloader.download(item.getContactImage(), (ImageView) row.findViewById(R.id.search_row_image), defaultImage);
		return row;
	}
}
