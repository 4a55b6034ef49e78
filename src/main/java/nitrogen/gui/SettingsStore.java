package nitrogen.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JComboBox;

/**
 * Keeps the theme, the font size and each combo's selected index in one properties file in the
 * working directory.
 */
public class SettingsStore {

	static final String SETTINGS_FILE = "settings.properties";

	/**
	 * Writes the defaults when the file is missing, so that a user finds the keys to edit.
	 */
	public void prepare() {
		if (!new File(SETTINGS_FILE).exists()) {
			Properties settings = new Properties();
			settings.setProperty("theme", "" + WorldConfig.theme);
			settings.setProperty("fontSize", "" + WorldConfig.fontSize);
			write(settings);
		}
	}

	public static void load() {
		Properties settings = read();
		try {
			WorldConfig.theme = Integer.parseInt(settings.getProperty("theme", "" + WorldConfig.theme).trim());
			WorldConfig.fontSize = Float.parseFloat(settings.getProperty("fontSize", "" + WorldConfig.fontSize).trim());
		} catch (NumberFormatException ex) {
			Console.log("settings file: " + ex.getMessage());
		}
	}

	public void store(HashMap<String, JComboBox> comboBoxes) {
		Properties settings = read();
		for (String label : comboBoxes.keySet()) {
			settings.setProperty(label, "" + comboBoxes.get(label).getSelectedIndex());
		}
		write(settings);
	}

	/**
	 * All stored values are read before any is selected: each selection fires actionPerformed,
	 * which stores the combos as they are at that moment.
	 */
	public static void restore(HashMap<String, JComboBox> comboBoxes) {
		Properties settings = read();
		for (String label : comboBoxes.keySet()) {
			JComboBox comboBox = comboBoxes.get(label);
			try {
				int index = Integer.parseInt(settings.getProperty(label, "-1").trim());
				if (index >= 0 && index < comboBox.getItemCount()) {
					comboBox.setSelectedIndex(index);
				}
			} catch (NumberFormatException ex) {
				// not an index: skipped like one out of range
			}
		}
	}

	private static Properties read() {
		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream(SETTINGS_FILE)) {
			settings.load(in);
		} catch (IOException ex) {
			// a missing or unreadable file leaves the defaults
		}
		return settings;
	}

	private static void write(Properties settings) {
		try (FileOutputStream out = new FileOutputStream(SETTINGS_FILE)) {
			settings.store(out, "theme 0: the system look");
		} catch (IOException ex) {
			Console.log("cannot write " + SETTINGS_FILE + ": " + ex.getMessage());
		}
	}
}
