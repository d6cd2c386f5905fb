package com.dalravel.alertonfleshlight.callalert;

import android.graphics.drawable.Drawable;

/**
 * One row of the app picker: the launcher app with its icon and whether it is selected.
 */
public class ApplicationInfoToShow {
	private String name;
	private Drawable icon;
	private String packageName;
	private boolean selected;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public ApplicationInfo toApplicationInfo() {
		return new ApplicationInfo(name, packageName);
	}
}
