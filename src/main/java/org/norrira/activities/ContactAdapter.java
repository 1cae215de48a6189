/*
 * Supplies a list of Contact objects to an Android list view, one row per contact, inflated from
 * the contactsview layout. getCount, getItem and getView all read the contacts list passed to the
 * constructor. allContacts holds its own copy of the entries present at construction. For each
 * row, getView looks up the child views and fills in the name, number, checkbox and photo. It then
 * tags the row with its contact and colours rows alternately by position.
 */
package org.norrira.activities;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.norrira.R;

public class ContactAdapter extends BaseAdapter 
{
	/**
	 * The caller's list itself is stored, so later changes to it are seen by the next getCount,
	 * getItem or getView call.
	 */
	public List<Contact> contacts;
	Context context;
	/**
	 * Replaced on every getView call, so it only refers to the views of the most recently built
	 * row.
	 */
	ViewHolder holder ;

	private ArrayList<Contact> allContacts;

	static class ViewHolder 
	{
		TextView name;
		TextView number;
		CheckBox check;
		CircleImageView image;
		LinearLayout root;
	}

	public ContactAdapter(List<Contact> contacts, Context context) {
		this.contacts = contacts;
		this.context = context;
		// A separate list with the same contacts as at construction, so it keeps them even if the
		// shared list later changes.
		allContacts = new ArrayList<Contact>();
		allContacts.addAll(contacts);
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as the row id.
		return position;
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		
		// A recycled row is reused as it is; only a null convertView needs a fresh inflation.
		if(convertView == null){
		    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    convertView = inflater.inflate(R.layout.contactsview, null);
		    Log.e("Inside", "here--------------------------- In view1");
		}
		else{
		    Log.e("Inside", "here--------------------------- In view2");
		}
		
		final Contact contact = contacts.get(position);
		
		
		// The views are looked up again on each call, even for a recycled row, because the row's
		// tag holds the contact, not the holder.
		holder = new ViewHolder();
		
		holder.name = (TextView) convertView.findViewById(R.id.name);
		holder.check = (CheckBox) convertView.findViewById(R.id.check);
		holder.number = (TextView) convertView.findViewById(R.id.no);
		holder.image = (CircleImageView) convertView.findViewById(R.id.image);
		holder.root = (LinearLayout) convertView.findViewById(R.id.root);
		
		
		
		holder.name.setText(contact.getName());
		holder.check.setChecked(contact.getSelected());
		holder.number.setText(contact.getNumber());
		
		
		// Any exception while setting the photo falls back to the placeholder drawable, the same
		// one used when there is no photo.
		try{
			if(contact.getImage()!= null){
				// showing bitmap image in circular bitmap
				holder.image.setImageBitmap(contact.getImage());
			} else {
				holder.image.setImageResource(R.drawable.instead_user);
			}
		} catch (Exception e) {
			holder.image.setImageResource(R.drawable.instead_user);
			e.printStackTrace();
		}
		Log.e("Image Thumb", "--------------" + contact.getImage());
		// Code holding the row view can get its Contact back with getTag.
		convertView.setTag(contact);
		// Positions 0, 2, 4 get the first colour and odd positions get the second. The second is
		// an eight-digit string, which parseColor reads as alpha followed by RGB.
		if ( position % 2 == 0) {
			holder.root.setBackgroundColor(Color.parseColor("#fefefe"));
		} else {
			holder.root.setBackgroundColor(Color.parseColor("#2edae4e2"));
		}

		return convertView;
	}

}
