/*
 * Reads and writes settings under the user root node at unimail/<group>, and each getter returns
 * the default when the key is absent. Values are stored as strings, so setPreference turns any
 * object, booleans and numbers included, into its text.
 */
package com.ixrofen.framework.preferences;

/**
 * Settings kept between runs, by group and key, in the user's java.util.prefs tree.
 */
public class Preferences {

	static java.util.prefs.Preferences node(String group) {
		return java.util.prefs.Preferences.userRoot().node("unimail/" + group);
	}

	public static String getPreference(String group, String key, String def) {
		return node(group).get(key, def);
	}

	public static int getPreference(String group, String key, int def) {
		// getInt also returns def when the stored string is not a valid integer, as for an empty
		// field.
		return node(group).getInt(key, def);
	}

	public static boolean getPreference(String group, String key, boolean def) {
		return node(group).getBoolean(key, def);
	}

	public static void setPreference(String group, String key, Object value) {
		node(group).put(key, "" + value);
	}
}
