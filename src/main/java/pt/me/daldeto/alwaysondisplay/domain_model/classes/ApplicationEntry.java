/*
 * Reads an installed app's icon, label and package name once, in the constructor, and keeps them
 * in final fields that the getters return unchanged.
 */
package pt.me.daldeto.alwaysondisplay.domain_model.classes;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class ApplicationEntry {

	private final String label;
	private final String packageName;
	private final Drawable icon;

	public ApplicationEntry(PackageManager manager, ApplicationInfo aInfo) {
		icon = manager.getApplicationIcon(aInfo);
		// A styled label is kept as its plain text.
		label = manager.getApplicationLabel(aInfo).toString();
		// Unlike the icon and label, the package name needs no PackageManager lookup.
		packageName = aInfo.packageName;
	}

	public String getLabel() {
		return label;
	}
	
	public String getPackageName() {
		return packageName;
	}

	public Drawable getIcon() {
		return icon;
	}

}
