/*
 * Drives the main window through the WindowTest helpers, which read its private fields by
 * reflection. The tests check the startup log and how the map name and custom size fields rewrite
 * what is typed. They also check that chosen options are saved and read back when the window opens
 * again, and that a working directory without the resources stops generation.
 */
package nitrogen.gui;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.Before;
import org.junit.Test;

public class NitroGenUITest extends WindowTest {

	/**
	 * open(true) deletes the settings file before building the window, so each test starts from
	 * defaults instead of options saved by an earlier test.
	 */
	@Before
	public void start() throws Exception {
		open(true);
	}

	@Test
	public void startShowsTheOptionsAndTheGreeting() throws Exception {
		assertEquals(34, ((HashMap) field("comboBoxes")).size());
		assertTrue(log().startsWith("NitroGen v0.460"));
		assertTrue(log().contains("Current working directory: " + System.getProperty("user.dir")));
		assertFalse(log().contains("Could find resources"));
		assertEquals("./output/JunkTown/", ((JTextField) field("outputFolderField")).getText());
	}

	@Test
	public void mapNameBecomesOneFolderName() throws Exception {
		// The expected value trims the outer spaces of " ../My.Map " and turns each dot and slash
		// into an underscore, giving nine characters. The output folder path is then rebuilt from
		// that name.
		assertEquals("___My_Map", type("mapNameField", " ../My.Map "));
		assertEquals("./output/___My_Map/", ((JTextField) field("outputFolderField")).getText());
	}

	@Test
	public void customSizeIsClampedOrPutBack() throws Exception {
		// Values are clamped into 4096..65536. Text that is not an integer restores the last
		// accepted value, 65536 from the line before, and writes a log message.
		assertEquals("4096", type("customSizeField", "3000"));
		assertEquals("65536", type("customSizeField", "70000"));
		assertEquals("65536", type("customSizeField", "abc"));
		assertTrue(log().endsWith("not an integer in custom size!\n"));
	}

	@Test
	public void settingsComeBackAtTheNextStart() throws Exception {
		select("biomes", 4);
		select("rivers", 0);
		Path settings = Paths.get(SettingsStore.SETTINGS_FILE);
		// an index out of the combo's range is skipped
		Files.writeString(settings, Files.readString(settings).replace("theme=1", "theme=0").replace("fontSize=12.0", "fontSize=15") + "size=99\n");
		// open(false) keeps the edited settings file, so the new window reads theme=0, fontSize=15
		// and the out-of-range size=99, which leaves size at index 2.
		open(false);
		assertEquals(4, combo("biomes").getSelectedIndex());
		assertEquals(0, combo("rivers").getSelectedIndex());
		assertEquals(2, combo("size").getSelectedIndex());
		assertEquals(15, combo("size").getFont().getSize());
		assertFalse(UIManager.getLookAndFeel().getName().equals("Nimbus"));
	}

	@Test
	public void wrongWorkingDirectoryAbortsGeneration() throws Exception {
		String workingDirectory = System.getProperty("user.dir");
		System.setProperty("user.dir", Files.createTempDirectory("elsewhere").toString());
		try {
			open(true);
		} finally {
			System.setProperty("user.dir", workingDirectory);
		}
		assertTrue(log().contains("Could find resources, working directory seems to be set wrong"));
		((JButton) field("generateButton")).doClick();
		assertTrue(log().endsWith("wrong working directory, generation aborted\n"));
	}
}
