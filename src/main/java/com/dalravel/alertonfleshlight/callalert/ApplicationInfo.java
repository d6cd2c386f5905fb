package com.dalravel.alertonfleshlight.callalert;

import java.util.Objects;

/**
 * An app picked for alerts, as stored by Gson under apps_list2. Two entries are equal when their
 * package names are, so List.contains and remove work with a fresh instance.
 */
public class ApplicationInfo {
	private String name;
	private String packageName;

	public ApplicationInfo(String name, String packageName) {
		this.name = name;
		this.packageName = packageName;
	}

	public String getName() {
		return name;
	}

	public String getPackageName() {
		return packageName;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ApplicationInfo && Objects.equals(packageName, ((ApplicationInfo) o).packageName);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(packageName);
	}
}
