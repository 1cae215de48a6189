/*
 * Value object for one entry in a notification group. Every field except the icon is fixed in the
 * constructor; the icon is attached later through setIcon.
 */
package org.norrira.notifications;

import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationItem {

	private final String title;
	private final String text;
	/**
	 * Not final and not set by the constructor, so it stays null until setIcon is called.
	 */
	private Bitmap icon;
	private final long timestamp;
	private final Uri uri;
	private final String action;

	public NotificationItem(String title, String text, long timestamp, Uri uri, String action) {
		this.title = title;
		this.text = text;
		this.timestamp = timestamp;
		this.uri = uri;
		this.action = action;
	}

	public void setIcon(Bitmap icon){
		this.icon = icon;
	}

	public Uri getUri() {
		return uri;
	}

	public String getTitle(){
		return this.title;
	}

	public String getText() {
		return text;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getAction() {return action; }
}
