package allevo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

/**
 * The interface language and its strings. Use only static methods.
 * Each shipped language has its strings in /allevo/lang_[code].properties; English is the
 * fallback for any other language.
 */
public class Locale {
	/** The shipped languages, in the order the settings dialog lists them. */
	private static final String[] LOCALES = { "en", "it" };

	/**
	 * Starts as the JVM default, e.g. "it_IT". The strings are loaded on the first getString.
	 */
	private static String current = java.util.Locale.getDefault().toString();
	private static Properties strings;

	private Locale() {
		// avoid instantiation
	}

	public static String getLocale() {
		return current;
	}

	/**
	 * Loads the strings of the shipped language that fits the code.
	 */
	public static void setLocale(String code) {
		// The full code is kept, e.g. "fr_FR", even when the English strings are loaded for it.
		// getLocale returns it as given.
		current = code;
		Properties props = new Properties();
		// The path is relative to this class's package, so it resolves to
		// /allevo/lang_xx.properties.
		InputStream is = Locale.class.getResourceAsStream("lang_" + getMatchingLocale(code) + ".properties");
		try {
			// Read as UTF-8 through a Reader, not as the ISO-8859-1 that
			// Properties.load(InputStream) assumes.
			props.load(new InputStreamReader(is, "UTF-8"));
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		strings = props;
	}

	/**
	 * @return the shipped language that fits the code, e.g. "it" for "it_IT"; else English
	 */
	public static String getMatchingLocale(String code) {
		return LOCALES[indexFromLocale(code)];
	}

	/**
	 * Adds each shipped language's name, written in that language.
	 */
	public static void retrieveLocaleNames(List list) {
		for (int i = 0; i < LOCALES.length; i++) {
			java.util.Locale locale = new java.util.Locale(LOCALES[i]);
			list.add(locale.getDisplayLanguage(locale));
		}
	}

	/**
	 * @return the index of the shipped language that fits the code; else English's
	 */
	public static int indexFromLocale(String code) {
		// Only the part before the first underscore counts, and case is ignored, so "IT_ch" gives
		// 1. A code that matches no language gives 0, which is English.
		String lang = code.split("_")[0];
		for (int i = 0; i < LOCALES.length; i++) {
			if (LOCALES[i].equalsIgnoreCase(lang))
				return i;
		}
		return 0;
	}

	/**
	 * The index must lie within LOCALES; it is not clamped.
	 */
	public static String localeFromIndex(int index) {
		return LOCALES[index];
	}

	public static String getString(String key) {
		if (strings == null)
			setLocale(current);
		// A missing key returns the key itself, so an untranslated string shows its key rather
		// than null.
		return strings.getProperty(key, key);
	}

	public static String getFormattedString(String key, Object[] args) {
		// Arguments fill {0}, {1} and so on. A single quote in the string must be doubled to
		// appear.
		return MessageFormat.format(getString(key), args);
	}
}
