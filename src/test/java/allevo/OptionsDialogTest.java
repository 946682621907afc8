/*
 * Exercises OptionsDialog together with Locale and Settings. Changing the language combo sets or
 * clears AlleVo.restart, and saving stores the language and loads its strings. Settings saved by
 * the dialog survive clearing Settings.props and reloading. A timeout that is not a number keeps
 * the dialog open and saves nothing. Codes of unshipped languages fall back to English, and both
 * language files must define the same keys.
 */
package allevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

public class OptionsDialogTest extends SwtTest {

	private OptionsDialog openDialog() {
		OptionsDialog dialog = new OptionsDialog();
		dialog.open();
		return dialog;
	}

	private void select(OptionsDialog dialog, int index) {
		dialog.comboLanguage.select(index);
		// SWT's select sends no event, so the Selection listeners are fired by hand.
		dialog.comboLanguage.notifyListeners(SWT.Selection, null);
	}

	@Test
	void choosingItalianSwitchesTheLanguageAndAsksForARebuild() {
		Locale.setLocale("en_US");
		OptionsDialog dialog = openDialog();
		assertEquals("English", dialog.comboLanguage.getText());
		assertEquals("Italiano", dialog.comboLanguage.getItem(1));
		select(dialog, 1);
		assertTrue(AlleVo.restart);
		// going back to the stored language takes the request back
		select(dialog, 0);
		assertFalse(AlleVo.restart);
		select(dialog, 1);
		dialog.save();
		dialog.sShell.close();

		assertEquals("it", Settings.getLocale());
		assertEquals("Connetti", Locale.getString("gui.label.connect"));
		// After the save, strings come from the Italian file, and {0} in the pattern is filled
		// with COM1.
		assertEquals("Connesso a COM1", Locale.getFormattedString("gui.status.connected", new Object[] { "COM1" }));
		// restart is static, so it is reset for the tests that follow.
		AlleVo.restart = false;
	}

	@Test
	void settingsSavedByTheDialogSurviveARestart() {
		OptionsDialog dialog = openDialog();
		dialog.checkButtonText.setSelection(false);
		dialog.save();
		dialog.sShell.close();

		// Clearing the in-memory properties first shows that the value was reloaded from the
		// store, not kept in memory.
		Settings.props.clear();
		Settings.loadOptions();
		assertFalse(Settings.getShowToolbarText());
	}

	@Test
	void okWithATimeoutThatIsNotANumberChangesNothingAndStaysOpen() throws Exception {
		OptionsDialog dialog = openDialog();
		dialog.checkButtonText.setSelection(false);
		Field field = OptionsDialog.class.getDeclaredField("textTimeout");
		field.setAccessible(true);
		((Text)field.get(dialog)).setText("");
		// Pressing the default OK button with an empty timeout leaves the dialog open. The cleared
		// toolbar-text box is not saved either.
		dialog.sShell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
		assertFalse(dialog.sShell.isDisposed());
		assertTrue(Settings.getShowToolbarText());
		dialog.sShell.close();
	}

	@Test
	void aLanguageThatIsNotShippedFallsBackToEnglish() {
		Locale.setLocale("it_IT");
		assertEquals("Impostazioni", Locale.getString("options.title"));
		assertEquals(1, Locale.indexFromLocale("it_IT"));
		Locale.setLocale("fr_FR");
		// The full code is kept even though the strings fall back to English.
		assertEquals("fr_FR", Locale.getLocale());
		assertEquals("Settings", Locale.getString("options.title"));
		// "fr" matches no shipped language, so indexFromLocale returns 0, which is "en".
		assertEquals("en", Locale.localeFromIndex(Locale.indexFromLocale("fr")));
	}

	@Test
	void bothLanguagesHaveEveryKey() throws Exception {
		java.util.Properties en = new java.util.Properties();
		java.util.Properties it = new java.util.Properties();
		en.load(Locale.class.getResourceAsStream("lang_en.properties"));
		it.load(Locale.class.getResourceAsStream("lang_it.properties"));
		// Comparing key sets catches a key missing from either file; without it, Locale.getString
		// would quietly return the key itself.
		assertEquals(en.keySet(), it.keySet());
	}
}
