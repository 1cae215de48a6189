/*
 * Holds one contact's name, number, optional photo bitmap and a selection flag. Two contacts are
 * equal when their numbers are equal.
 */
package org.norrira.activities;

import android.graphics.Bitmap;

public class Contact {

	Bitmap image;
	String name;
	String number;
	/**
	 * Starts false, so a new contact shows an unchecked box in its list row.
	 */
	Boolean selected = false;

	public Contact() {
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}
	
	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public Bitmap getImage() {
		return image;
	}
	
	@Override
	public boolean equals(Object o){
		// Only the number is compared; names, photos and selection are ignored. The argument is
		// cast to Contact.
		return ((Contact)o).getNumber().equals(this.number);
				
	}

	public Boolean getSelected()
	{
		return selected;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setSelected(Boolean selected)
	{
		this.selected = selected;
	}

	public void setId(String id) {
	}

}
