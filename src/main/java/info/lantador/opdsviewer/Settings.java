/*
 * Preference screen built from the settings XML, plus static getters that other code uses to read
 * the parser choice, data path and document root from the default SharedPreferences. The parser
 * list's summary shows its current entry at start and follows each change through
 * listPreference_OnPreferenceChangeListener.
 */
package info.lantador.opdsviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Settings extends PreferenceActivity {

	public static final String PARSER = "Parser";
	public static final String DATA_PATH = "DataPath";
	public static final String DOCUMENT_ROOT = "DocumentRoot";

	/**
	 * The new value is looked up among the list's values, and its matching display entry becomes
	 * the summary; returning true lets the new value be stored.
	 */
	private boolean listPreference_OnPreferenceChange(Preference preference, Object obj) {
		ListPreference listPreference = (ListPreference) preference;
		String key = (String) obj;

		int iIndex = listPreference.findIndexOfValue(key);
		CharSequence[] entries = listPreference.getEntries();

		// ListPreferenceの表示を、選択した項目に変更
		listPreference.setSummary(entries[iIndex]);
		return true;
	}

	private boolean editTextPreference_OnPreferenceChange(Preference preference, Object obj) {
		// show the entered value as the summary
		preference.setSummary(obj.toString());
		return true;
	}

	private Preference.OnPreferenceChangeListener listPreference_OnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			return listPreference_OnPreferenceChange(preference, newValue);
		}
	};
	private Preference.OnPreferenceChangeListener editTextPreference_OnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			return editTextPreference_OnPreferenceChange(preference, newValue);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		ListPreference parser = (ListPreference) findPreference(PARSER);
		if (parser != null) {
			parser.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			// Shows the stored choice at start, since the listener fires only on changes.
			parser.setSummary(parser.getEntry());
		}
	}

	/**
	 * The list preference stores its value as a string, so it is parsed here; the default "0"
	 * selects FeedParser in LibraryFragment.
	 */
	public static int getParser(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString(PARSER, "0");
		return Integer.parseInt(value);
	}

	/**
	 * Defaults to the app's external files directory when no path has been stored.
	 */
	public static String getDataPath(Context context) {
		String defaultValue = context.getExternalFilesDir(null).getAbsolutePath();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(DATA_PATH, defaultValue);
	}

	/**
	 * Defaults to the root of external storage when no root has been stored.
	 */
	public static String getDocumentRoot(Context context) {
		String defaultValue = Environment.getExternalStorageDirectory().getPath();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(DOCUMENT_ROOT, defaultValue);
	}

}
