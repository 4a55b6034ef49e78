package nitrogen.gui;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

// opens the window as main does and drives it as a user would
public abstract class WindowTest {

	protected static NitroGenUI window;

	protected static void open(boolean fresh) throws Exception {
		if (fresh) {
			new File(SettingsStore.SETTINGS_FILE).delete();
		}
		// on the event thread: setting the look and feel must not race a repaint
		SwingUtilities.invokeAndWait(() -> {
			if (window != null) {
				window.dispose();
			}
			window = new NitroGenUI();
		});
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(String name) throws Exception {
		Field field = NitroGenUI.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(window);
	}

	protected static JComboBox combo(String label) throws Exception {
		return (JComboBox) ((HashMap) field("comboBoxes")).get(label);
	}

	protected static void select(String label, int index) throws Exception {
		combo(label).setSelectedIndex(index);
	}

	protected static String log() throws Exception {
		return ((JTextArea) field("logArea")).getText();
	}

	protected static String type(String fieldName, String text) throws Exception {
		JTextField textField = field(fieldName);
		textField.setText(text);
		textField.postActionEvent();
		return textField.getText();
	}

	// GENERATE WORLD on a custom size 4096 map; returns the log once the run ends
	protected static String generate(String mapName) throws Exception {
		type("mapNameField", mapName);
		select("size", 7);
		JButton button = field("generateButton");
		button.doClick();
		while (!button.isEnabled()) {
			Thread.sleep(100);
		}
		return log();
	}

	// a 4096 map's config with these options, label and index in turn; other options are 0
	public static WorldConfig config(String mapName, Object... options) {
		WorldConfig config = new WorldConfig();
		config.mapName = mapName;
		config.resetOptions();
		config.setOption("size", 0);
		for (int i = 0; i < options.length; i += 2) {
			config.setOption((String) options[i], (Integer) options[i + 1]);
		}
		new File(config.outputPath).mkdir();
		return config;
	}
}
