/*
 * Mutable holder for one notification's grouped state: a fixed id, title and texts, an expanded
 * flag, count, progress and a list of NotificationItem entries that callers add to and clear.
 */
package org.norrira.notifications;

import java.util.ArrayList;
import java.util.List;

public class NotificationGroup {
	private final int notificationId;
	private String title;
	private String text;
	private String subText;
	private boolean expanded;
	private int count;
	private int progress;
	private List<NotificationItem> items;

	public NotificationGroup(int notificationId) {
		this.notificationId = notificationId;
		this.items = new ArrayList<>();
		this.expanded = false;
		// count is kept apart from the item list; addItem and clearItems never update it, so
		// callers set it through setCount.
		this.count = 0;
		this.progress = 0;
	}
	public void addItem(NotificationItem item){
		items.add(item);
	}
	public void clearItems(){
		// The list is replaced rather than emptied, so a list obtained earlier from getItems keeps
		// its old entries.
		items = new ArrayList<>();
	}
	public void setExpanded(boolean expanded){
		this.expanded = expanded;
	}

	public void setCount(int count){
		this.count = count;
	}
	public void setTitle(String title){
		this.title = title;
	}
	public void setText(String text){
		this.text = text;
	}
	public void setSubText(String subText) {this.subText = subText;}

	public List<NotificationItem> getItems(){
		// Returns the live list, not a copy, so changes made by the caller show up in this group.
		return this.items;
	}
	public int getCount(){
		return this.count;
	}

	public String getTitle(){
		return this.title;
	}
	public String getText(){
		return this.text;
	}

	public String getSubText() {return this.subText;}

	public int getNotificationId(){
		return this.notificationId;
	}

	public int getProgress(){
		return this.progress;
	}

	public boolean isExpanded(){
		return this.expanded;
	}

	public void setProgress(int progress){
		this.progress = progress;
	}

}
