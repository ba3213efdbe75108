/*
 * Holds what the display needs for one notification icon: the posting package, its bitmap and a
 * color, all fixed, plus a count that can change.
 */
package pt.me.daldeto.alwaysondisplay.domain_model.classes;

import android.graphics.Bitmap;

public class NotificationEntry {

	private final String packageName;
	private final Bitmap icon;
	private final int color;
	private int count;
	
	public NotificationEntry(String packageName, Bitmap icon, int color){
		this.packageName = packageName;
		this.icon = icon;
		this.color = color;
		// A new entry stands for one notification; incrementCount and decrementCount each change
		// this by one.
		this.count = 1;
	}

	public String getPackageName() {
		return packageName;
	}

	public Bitmap getIcon() {
		return icon;
	}
	
	public int getColor() {
		return color;
	}

	public int getCount(){
		return count;
	}
	
	public void decrementCount(){
		count--;
	}
	
	public void incrementCount(){
		count++;
	}
}
