/*
 * Turns each ContactViewItem into a contact_row view that shows a localized label for its type and
 * the item's text. The label is found by using the enum ordinal as an index into a string array
 * that is read once in the constructor. Rows that the list hands back through convertView are
 * reused rather than inflated again.
 */
package de.solvetra.verkehrsrecht;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The rows of the contact page: each shows which kind of entry it is and its content.
 */
public class ContactAdapter extends ArrayAdapter<ContactViewItem>
{
	// one name per ContactType, in the order of the enum
	private String[] typeNames;
	
	public ContactAdapter(Context context, ArrayList<ContactViewItem> items)
	{
		super(context, R.layout.contact_row, items);
		// The array needs at least one entry per ContactType constant, in enum order. Otherwise
		// getView throws ArrayIndexOutOfBoundsException for the later types.
		typeNames = context.getResources().getStringArray(R.array.contact_types);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		// A recycled row is reused as it is. Both text views are always overwritten below, so no
		// text from the previous item remains.
		if(row == null) row = LayoutInflater.from(getContext()).inflate(R.layout.contact_row, parent, false);
		
		ContactViewItem item = getItem(position);
		((TextView) row.findViewById(R.id.contact_row_type)).setText(typeNames[item.getType().ordinal()]);
		((TextView) row.findViewById(R.id.contact_row_content)).setText(item.getContent());
		return row;
	}
}
