/*
 * Builds a Swing window that gathers world-generation options into a WorldConfig and runs the
 * generation on a background thread. The constructor loads saved settings and applies the theme.
 * It then lays out four columns of labelled combo boxes, text fields and buttons at absolute
 * positions, tracked by per-column row counters, and sends Console output to a log area. Last, it
 * checks for the resources folder and restores saved combo selections. Every widget reports to
 * actionPerformed, which saves the combo selections, cleans the map name and clamps the custom
 * size. On generate, it copies each combo index into the config, prepares the output folder and
 * starts a thread running run(). run() executes terrain generation and world mapping as the config
 * flags allow. The generating flag, the config and the label-keyed combo map are the state these
 * paths share.
 */
package nitrogen.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.WindowConstants;
import javax.swing.text.DefaultCaret;

import nitrogen.mapping.WorldMapper;
import nitrogen.terraingen.TerrainGenerator;
import nitrogen.terraingen.ToolImageProcessor;

public class NitroGenUI extends JFrame implements ActionListener, Runnable {

	private JTextArea logArea;
	private JButton generateButton;
	private JButton openOutputButton;
    private JButton openGeneratedButton;
	private JTextField mapNameField;
	private JTextField outputFolderField;
	private JTextField customSizeField;
	
	/**
	 * Combo boxes keyed by the text of their row label; applyOptionsToConfig and
	 * SettingsStore.store/restore look boxes up by these keys.
	 */
	private HashMap<String, JComboBox> comboBoxes;
	/**
	 * The same combo boxes in creation order.
	 */
	private Vector<JComboBox> comboBoxList;

	private WorldConfig config;
	/**
	 * Set by the constructor when the resources folder or its test image cannot be loaded; while
	 * true, generate only logs an abort message.
	 */
	private boolean resourcesMissing = false;
	private SettingsStore settingsStore = new SettingsStore();

	private JPanel optionsPanel;
	/**
	 * Next free row in each of the four option columns; row r is drawn at y = r * 28 pixels and
	 * column c is shifted right by c * 270 pixels.
	 */
	private int rowCounts[] = new int[4];
	/**
	 * True while run() is executing; it makes a second run() return at once and stops
	 * updateMapName from touching the config.
	 */
	private boolean generating = false;

	public NitroGenUI() {
		setIconImage(ToolImageProcessor.loadImage("resources/icon.png", BufferedImage.TYPE_4BYTE_ABGR));
		
		// Settings are loaded before applyLookAndFeel and before any component exists, because
		// Swing components take their look from the UIManager when they are created.
		settingsStore.prepare();
		config = new WorldConfig();
		SettingsStore.load();

		applyLookAndFeel(WorldConfig.theme);

		// construct the window frame
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setTitle("NitroGen World Generator (v0.460 experimental)      customized for: 7DaysToDie (Alpha 18.1)");
		setPreferredSize(new Dimension(1100, 850));
		setLayout(new BorderLayout());
		
		/*
		 * this will create an UI with all buttons and options as used in the acutal gui
		 * */
		
		final NitroGenUI gui = this;
		gui.comboBoxes = new HashMap<>();
		gui.comboBoxList = new Vector<>();
	
		// TOP PANEL (for buttons and comboboxes)
		
		gui.setLayout(new BorderLayout());
		gui.optionsPanel = new JPanel();
		// With a null layout nothing is placed automatically, so every add helper below must set
		// both location and size or the child stays invisible.
		gui.optionsPanel.setLayout(null);	
		JPanel mainLogPanel = new JPanel();
		mainLogPanel.setLayout(new BorderLayout());
		JSplitPane topPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, gui.optionsPanel, mainLogPanel);
		// On resize the options pane gets 65% of the extra height and the log pane the rest.
		topPanel.setResizeWeight(.65);
		gui.add(topPanel);
		
		// LOG AREA
		
		gui.logArea = new JTextArea();
		gui.logArea.setWrapStyleWord(true);
		gui.logArea.setLineWrap(true);
		gui.logArea.setFont(new Font("Calibri", Font.PLAIN, 12));
		JScrollPane scrollPane = new JScrollPane(gui.logArea);
		mainLogPanel.add(scrollPane);
		// Console output lands in this text area from here on, so the startup messages below and
		// the generation progress are shown to the user.
		Console.setOutput(gui.logArea);
		DefaultCaret caret = (DefaultCaret) gui.logArea.getCaret();
    	// ALWAYS_UPDATE moves the caret to the end on every change, even for text appended off the
    	// event thread, so the log keeps scrolling to the newest line.
    	caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
    	
    	// GENERAL COLUMN
    	
    	// map name
    	gui.addLabel("General", 0);
        // addTextField uses two rows, the label on one and the field on the row below.
        gui.mapNameField = gui.addTextField("map name", gui.config.mapName, 0);
        gui.mapNameField.addActionListener(gui);
       
       // map size
        gui.addComboRow("size", new String[] { "4K    (4096 x 4096)", 
            													"6K    (6144 x 6144)", 
            													"8K default (8192 x 8192)", 
            													"10K    (10240 x 10240)",
            													"12K    (12288 x 12288)",
            													"14K    (14336 x 14336)",
            													"16K    (16384 x 16384)",
            													"use custom size" }, 2, 0);
        // The starting value 4096 equals the lower clamp in updateCustomSize.
        gui.customSizeField = gui.addTextField("custom map size", "4096", 0);
	        gui.customSizeField.addActionListener(gui);

        
     // output dir
        gui.outputFolderField = gui.addTextField("output folder", "./genworld/JunkTown/", 0);
        	// Read-only because updateMapName overwrites this text with config.outputPath whenever
        	// the map name is applied.
        	gui.outputFolderField.setEditable(false);
        // addButton ignores its column argument and always places the button in column 0.
        gui.openOutputButton = gui.addButton("Open Output Folder", "openfolder", 0, false);
        gui.openGeneratedButton = gui.addButton("Open 7Days GeneratedWorlds Folder", "open7dfolder", 0, false);
       
        // general options
        gui.addLabel("", 0);
        gui.addComboRow("check folder", new String[] { "overwrite existing files", "cancel when not empty" }, 1, 0);
        gui.addComboRow("preview map", new String[] { "render preview", "classic preview", "no preview map (faster)" }, 0, 0);
        gui.addLabel("", 0);
        gui.generateButton = gui.addButton("GENERATE WORLD", "generate", 0, true);
        
        // TERRAIN COLUMN
        gui.addLabel("Terrain", 1);
        gui.addComboRow("landscape", new String[] { "completely flat", "balanced", "random",
        		"random (no mountains)", "random (no deserts)", "random (no rocky hills)",
        		"mostly flatland", "mountains and flatland",
        		"more mountains", "mountains + rocky hills",
        		"more deserts", "deserts + flatland", "deserts + rocky hills",
        		"oasis"}, 1, 1);
	        gui.addComboRow("smoothing", new String[] { "default", "rough", "smoother", "smooth", "smoothest" }, 0, 1);
	        gui.addComboRow("biomes", new String[] { "normal", 
	        													"add burned & wasteland", 
	        													"more burned & wasteland", 
	        													"only greenland",
	        													"only snow",
	        													"only desert",
	        													"only burned",
	        													"only wasteland"}, 1, 1);
	        gui.addComboRow("border biome", new String[] { "none", "water", "forest", "desert", "snow", "burned", "wasteland" }, 1, 1);
	        gui.addComboRow("north/south", new String[] { "none", "N-snow & S-desert", 
					"North: snow", "South: desert"}, 1, 1);
        
	        gui.addComboRow("roads", new String[] { "none (fast generation)", "few", "default", "many (slow)" }, 2, 1);
	        gui.addComboRow("road type", new String[] { "narrow", "default", "wide" }, 1, 1);
       
	        gui.addComboRow("small lakes", new String[] { "none", "very few", "few", "default", "many", "lots" }, 3, 1);
	        gui.addComboRow("big lakes", new String[] { "none", "very few", "few", "default", "many", "lots" }, 3, 1);
	        gui.addComboRow("rivers", new String[] { "none", "few", "default", "many" }, 2, 1);
	        gui.addComboRow("cracks", new String[] { "none", "vicious cracks" }, 1, 1);
    
	        gui.addComboRow("player spawns", new String[] { "random", "far from town", "near town", "single spawnpoint (CO-OP)"  }, 2, 1);
       
        // POI Column
	        gui.addLabel("POIs", 2);
		        gui.addComboRow("traders", new String[] { "none", "few", "default", "many", "lots" }, 2, 2);
		        gui.addComboRow("traders location", new String[] { "random", "far from town", "near town" }, 0, 2);
	        gui.addComboRow("city", new String[] { "none", "very few", "few", "default", "many", "lots" }, 3, 2);
		        gui.addComboRow("city size", new String[] { "tiny", "small", "default", "large", "very large", "mega"  }, 2, 2);
		        gui.addComboRow("city grid", new String[] { "none (tight)", "irregular", "tight", "medium", "wide"  }, 1, 2);
	        gui.addComboRow("town", new String[] { "none", "very few", "few", "default", "many", "lots" }, 4, 2);  
		        gui.addComboRow("town size", new String[] { "tiny", "small", "default", "large" }, 1, 2);
		        
	        gui.addComboRow("farms", new String[] { "none", "very few", "few", "default", "many", "lots" }, 3, 2);

	        gui.addComboRow("rednecks", new String[] { "none", "very few", "few", "default", "many", "lots" }, 3, 2);
	        gui.addComboRow("old towns", new String[] { "none", "very few", "few", "default", "many", "lots" }, 3, 2);
	        gui.addComboRow("outback POIs", new String[] { "none", "very few", "few", "default", "many", "lots" }, 3, 2);
	        gui.addComboRow("mountain huts", new String[] { "none", "very few", "few", "default", "many", "lots" }, 3, 2);
	        gui.addComboRow("extra car lots", new String[] { "none", "very few", "few", "default", "many", "lots" }, 3, 2);

	        gui.addComboRow("custom towns", new String[] { "none", "very few", "few", "default", "many", "lots" }, 3, 2);
       
        // OPTIONS Column
	        gui.addLabel("Advanced", 3);
		        // The options come from WorldConfig.prefabLists, so a saved index refers to a
		        // position in that array.
		        gui.addComboRow("prefab list", WorldConfig.prefabLists, 0, 3);
		        gui.addComboRow("hightmap", new String[] { "generate new", "use import_HM.png", 
		        										"use import_HM.png & mask.png", "reuse hightmap (genHM.png)" }, 0, 3);
		        gui.addComboRow("import from", new String[] { "resources", "existing output folder" }, 1, 3);
		        gui.addComboRow("POIs", new String[] { "generate new", "none / only gen hightmap" }, 0, 3);
		        gui.addComboRow("scenario", new String[] { "none", "no POIs", "OCD world (debugging)"  }, 0, 3);
      
        // Every combo row must exist before the updateMapName call below, since it reads each box
        // through applyOptionsToConfig and comboBoxes.get would return null for a missing key.
        gui.pack();
        
		// apply the sanitized map name and the current options to the config
		updateMapName();
		pack();
		
		setLocationRelativeTo(null);
		setVisible(true);

		Console.log("NitroGen v0.460 experimental,       a 7 Days To Die World Map Generator by Tarnwell (2019)");
		Console.log("");
		Console.log("Hit 'GENERATE WORLD' to create a default 8K map.");
		Console.log("The world data will be saved to a folder (map name) inside the output folder.");
		Console.log("");
		Console.log("You will have to copy the created world-files folder to your 'GeneratedWorlds' Directory for 7 DaysToDie");
		Console.log("It should be somewhat like this: C:\\Users\\--MyUserName--\\AppData\\Roaming\\7DaysToDie\\GeneratedWorlds");
		Console.log("Then you can start a new world from within the game (the generated world-name will show up in the selection when starting a new world)");
		Console.log("Hint: close the Explorer window of the GeneratedWorlds folder after copying the world over, as A18 likes to throw an access violation when having an active explorer window for the world-files.");
		Console.log("v0.460 experimental -added larger wasteland and burned fores biomes");
		Console.log("-build for Alpha 18");
		Console.log("-new city grid layout");
		Console.log("-updated prefablist");
		Console.log("");
		Console.log("Current working directory: " + System.getProperty("user.dir"));
		Console.log("(please check if this is valid)");
		// Both the folder and one known image under it are resolved against user.dir, so launching
		// from another directory sets resourcesMissing even when the files exist elsewhere.
		File mapResourceFolder = new File(System.getProperty("user.dir") + "/resources");
		if (mapResourceFolder.exists() == false || ToolImageProcessor.loadImage(System.getProperty("user.dir") + "/resources/TEST_512_ABS_Alpine_top.png", BufferedImage.TYPE_4BYTE_ABGR) == null) {
			Console.log("Could find resources, working directory seems to be set wrong. Please check the installation loaction.");
			resourcesMissing = true;
		}

		warnIfNot64Bit();
		// Runs after all defaults are set, so saved selections replace them; the config values
		// written by updateMapName above are not refreshed here, and generate applies the combo
		// indices again.
		SettingsStore.restore(comboBoxes);
	}

	/**
	 * sun.arch.data.model is a HotSpot system property; when a VM does not set it, the null check
	 * also triggers the warning.
	 */
	private static void warnIfNot64Bit() {
		String vmArch = System.getProperty("sun.arch.data.model");
		if (vmArch == null || !vmArch.equalsIgnoreCase("64")) {
			Console.log(
					"\n\n#### WARNING #####\n" + "Cannot detect a 64 bit Java VM, " + "you might run this programm in 32 " + "a bit Java VM. please make "
							+ "sure you run a 64 bit installation of Java to avoid out of memory errors"
							+ "\n##############\n");
		}
	}

	public static void main(String[] args) {
		new NitroGenUI();
	}

	/**
	 * Theme 0 uses the platform look and feel; any other value sets Nimbus palette keys first,
	 * because Nimbus derives its colours from them when installed. If Nimbus is absent, the keys
	 * stay set but the current look remains. Failures are printed, not rethrown.
	 */
	private static void applyLookAndFeel(int theme) {
		if (theme == 0) {
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		
		Color c = new Color(80, 80, 80);
		UIManager.put("control", c);
		UIManager.put("info", c);
		UIManager.put("nimbusBase", new Color(18, 30, 49));
		UIManager.put("nimbusAlertYellow", new Color(248, 187, 0));
		UIManager.put("nimbusDisabledText", c);
		UIManager.put("nimbusFocus", new Color(115, 164, 209));
		UIManager.put("nimbusGreen", new Color(176, 179, 50));
		UIManager.put("nimbusInfoBlue", new Color(66, 139, 221));
		UIManager.put("nimbusLightBackground", new Color(30, 30, 30));
		UIManager.put("nimbusOrange", new Color(191, 98, 4));
		UIManager.put("nimbusRed", new Color(169, 46, 34));
		UIManager.put("nimbusSelectedText", new Color(0, 255, 255));
		UIManager.put("nimbusSelectionBackground", new Color(50, 80, 120));
		UIManager.put("text", new Color(255, 255, 255));
		try {
			for (LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call takes the next row of the column, e.g. the third row of column 1 has rowIndex 2,
	 * putting the label at (278, 56) and the box at (370, 56). defaultSelectedIndex must lie
	 * within options, or setSelectedIndex throws IllegalArgumentException.
	 */
	private void addComboRow(String comboLabel, String options[], int defaultSelectedIndex, int columnIndex) {
		JLabel label = new JLabel(comboLabel);
		int rowIndex = rowCounts[columnIndex]++;
		label.setLocation(8 + columnIndex * 270, rowIndex * 28);
		label.setSize(100, 24);
		optionsPanel.add(label);
		JComboBox comboBox = new JComboBox(options);
		comboBox.setSelectedIndex(defaultSelectedIndex);
		// Every selection change reaches actionPerformed, which saves the current selections at
		// once.
		comboBox.addActionListener(this);
		comboBox.setLocation(100 + columnIndex * 270, rowIndex * 28);
		comboBox.setSize(160, 24);
		optionsPanel.add(comboBox);
		// The label text is the lookup key for applyOptionsToConfig and SettingsStore, so renaming
		// a label here without renaming its key there makes the get return null and
		// getSelectedIndex fail. A duplicate label replaces the earlier map entry, but both boxes
		// stay in comboBoxList.
		comboBoxes.put(comboLabel, comboBox);
		comboBoxList.add(comboBox);
		label.setFont(label.getFont().deriveFont(WorldConfig.fontSize));
		comboBox.setFont(comboBox.getFont().deriveFont(WorldConfig.fontSize));
	}

	/**
	 * Section headers sit further right (x = 90 + column * 270) than row labels and use up one
	 * row.
	 */
	private void addLabel(String theText, int columnIndex) {
		JLabel label = new JLabel(theText);
		label.setLocation(90 + columnIndex * 270, rowCounts[columnIndex]++ * 28);
		label.setSize(70, 24);
		optionsPanel.add(label);
		label.setFont(label.getFont().deriveFont(WorldConfig.fontSize));
	}

	/**
	 * The column is forced to 0, so text fields always go in the first column; they use two rows,
	 * e.g. starting at row 3 the label is at y 84 and the field at y 112.
	 */
	private JTextField addTextField(String textFieldLabel, String theText, int columnIndex) {
		columnIndex = 0;
		JLabel label = new JLabel(textFieldLabel);
		int rowIndex = rowCounts[columnIndex]++;
		label.setLocation(8, rowIndex * 28);
		label.setSize(120, 24);
		optionsPanel.add(label);
		rowIndex = rowCounts[columnIndex]++;
		JTextField textField = new JTextField(theText);
		textField.setLocation(8, rowIndex * 28);
		textField.setSize(250, 24);
		optionsPanel.add(textField);
		label.setFont(label.getFont().deriveFont(WorldConfig.fontSize));
		textField.setFont(textField.getFont().deriveFont(WorldConfig.fontSize));
		return textField;
	}

	/**
	 * The button is 28 pixels tall, equal to the row step, so buttons in adjacent rows touch. The
	 * action command is matched ignoring case in actionPerformed.
	 */
	private JButton addButton(String label, String actionCommand, int columnIndex, boolean highlight) {
		columnIndex = 0;
		int rowIndex = rowCounts[columnIndex]++;
		JButton button = new JButton(label);
		button.setActionCommand(actionCommand);
		button.addActionListener(this);
		button.setLocation(8, rowIndex * 28);
		button.setSize(250, 28);
		optionsPanel.add(button);
		button.setFont(button.getFont().deriveFont(WorldConfig.fontSize));
		if (highlight) {
			button.setForeground(Color.YELLOW);
		}
		return button;
	}

	/**
	 * Replaces backslash, slash and dot with underscores after trimming, so the name cannot add
	 * path segments, e.g. " my.map/v2 " becomes "my_map_v2".
	 */
	private static String sanitizeName(String name) {
		name = name.trim();
		name = name.replaceAll("\\\\", "_");
		name = name.replaceAll("/", "_");
		name = name.replaceAll("\\.", "_");
		return name;
	}

	/**
	 * The field text is cleaned even during generation, but the config is left alone then, so a
	 * running generation keeps its map name and options.
	 */
	private void updateMapName() {
		mapNameField.setText(sanitizeName(mapNameField.getText()));
		if (generating) {
			return;
		}
		config.mapName = sanitizeName(mapNameField.getText());
		applyOptionsToConfig();
		// Shows the output path the config holds after the new map name and options are applied.
		outputFolderField.setText(config.outputPath);
	}

	/**
	 * Clamps to 4096..65536, e.g. " 3000 " becomes 4096 and "70000" becomes 65536. Text that is
	 * not an int, including numbers too large for int, logs a message and restores the previous
	 * config value.
	 */
	private void updateCustomSize() {
		try {
			int size = Integer.parseInt(customSizeField.getText().trim());
			if (size < 4096) {
				size = 4096;
			}
			if (size > 65536) {
				size = 65536;
			}
			config.customMapSize = size;
			customSizeField.setText("" + config.customMapSize);
			return;
		} catch (NumberFormatException ex) {
			Console.log("not an integer in custom size!");
			customSizeField.setText("" + config.customMapSize);
		}
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		// Runs on every event, including each combo change, so selections are saved even when no
		// generation follows.
		settingsStore.store(comboBoxes);
		if (ev.getSource() == mapNameField) {
			// Moves focus off the map name field to the frame after Enter is pressed.
			requestFocusInWindow();
			updateMapName();
		}
		if (ev.getSource() == customSizeField) {
			updateCustomSize();
		}
		// Each branch tests independently; for generate the button is disabled first so a second
		// click cannot start another thread, and every early return re-enables it.
		if (ev.getActionCommand().equalsIgnoreCase("generate")) {
			if (resourcesMissing) {
				Console.log("wrong working directory, generation aborted");
				return;
			}
			settingsStore.store(comboBoxes);
			generateButton.setEnabled(false);
			updateMapName();
			// Clearing comes before the 64-bit warning so that the warning stays visible at the
			// top of the new log.
			Console.clear();
			warnIfNot64Bit();
			// Repeats the copy already made inside updateMapName; the output folder is checked
			// only after the options are set.
			applyOptionsToConfig();
			if (!prepareOutputDirectory()) {
				Console.log("!! generation cancelled, check OUTPUT directory settings !!");
				generateButton.setEnabled(true);
				return;
			}
			// Generation runs off the event thread so the window stays responsive; run()
			// re-enables the button when it ends.
			Thread generationThread = new Thread(this);
			generationThread.start();
		}
		if (ev.getActionCommand().equalsIgnoreCase("openfolder")) {
			try {
				// Depends on explorer.exe being startable and opens the relative output folder; a
				// failure to launch only prints the stack trace.
				Runtime.getRuntime().exec("explorer.exe /open,.\\output\\");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Case-insensitive matching makes this test match the "open7dfolder" command set on the
		// button.
		if (ev.getActionCommand().equalsIgnoreCase("open7Dfolder")) {
            try {
                // The folder path is built from the APPDATA environment variable.
                Runtime.getRuntime().exec("explorer.exe /open, " + System.getenv("APPDATA") + "\\7DaysToDie\\GeneratedWorlds\\");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
	}

	/**
	 * updateCustomSize runs first so customMapSize is current. resetOptions clears the old values,
	 * then each combo box passes its selected index under its own label. Reordering the options of
	 * a box therefore changes what a stored index means.
	 */
	private void applyOptionsToConfig() {
		updateCustomSize();
		config.resetOptions();
		config.setOption("size", comboBoxes.get("size").getSelectedIndex());
		config.setOption("city", comboBoxes.get("city").getSelectedIndex());
		config.setOption("town", comboBoxes.get("town").getSelectedIndex());
		config.setOption("farms", comboBoxes.get("farms").getSelectedIndex());
		config.setOption("custom towns", comboBoxes.get("custom towns").getSelectedIndex());
		config.setOption("rednecks", comboBoxes.get("rednecks").getSelectedIndex());
		config.setOption("old towns", comboBoxes.get("old towns").getSelectedIndex());
		config.setOption("outback POIs", comboBoxes.get("outback POIs").getSelectedIndex());
		config.setOption("mountain huts", comboBoxes.get("mountain huts").getSelectedIndex());
		config.setOption("small lakes", comboBoxes.get("small lakes").getSelectedIndex());
		config.setOption("big lakes", comboBoxes.get("big lakes").getSelectedIndex());
		config.setOption("city size", comboBoxes.get("city size").getSelectedIndex());
		config.setOption("town size", comboBoxes.get("town size").getSelectedIndex());
		config.setOption("roads", comboBoxes.get("roads").getSelectedIndex());
		config.setOption("landscape", comboBoxes.get("landscape").getSelectedIndex());
		config.setOption("player spawns", comboBoxes.get("player spawns").getSelectedIndex());
		config.setOption("traders", comboBoxes.get("traders").getSelectedIndex());
		config.setOption("traders location", comboBoxes.get("traders location").getSelectedIndex());
		config.setOption("check folder", comboBoxes.get("check folder").getSelectedIndex());
		config.setOption("preview map", comboBoxes.get("preview map").getSelectedIndex());
		config.setOption("biomes", comboBoxes.get("biomes").getSelectedIndex());
		config.setOption("border biome", comboBoxes.get("border biome").getSelectedIndex());
		config.setOption("road type", comboBoxes.get("road type").getSelectedIndex());
		config.setOption("smoothing", comboBoxes.get("smoothing").getSelectedIndex());
		config.setOption("cracks", comboBoxes.get("cracks").getSelectedIndex());
		config.setOption("rivers", comboBoxes.get("rivers").getSelectedIndex());
		config.setOption("import from", comboBoxes.get("import from").getSelectedIndex());
		config.setOption("extra car lots", comboBoxes.get("extra car lots").getSelectedIndex());
		config.setOption("scenario", comboBoxes.get("scenario").getSelectedIndex());
		config.setOption("north/south", comboBoxes.get("north/south").getSelectedIndex());
		config.setOption("city grid", comboBoxes.get("city grid").getSelectedIndex());
		config.setOption("prefab list", comboBoxes.get("prefab list").getSelectedIndex());
		config.setOption("POIs", comboBoxes.get("POIs").getSelectedIndex());
		config.setOption("hightmap", comboBoxes.get("hightmap").getSelectedIndex());
	}

	@Override
	public void run() {
		// Guards against a second concurrent run; the flag is cleared at the end whatever happens.
		if (generating) {
			return;
		}
		generating = true;
		Console.log("running generation thread");
		long start = System.currentTimeMillis();
		try {
			// run terrain generator to create the hightmap
			if (config.runTerrainGeneration) {
				Console.log("... running terrain generation ...");
				TerrainGenerator terrainGenerator = new TerrainGenerator();
				// Imported heightmaps use a static entry point, while new terrain uses the
				// instance just created.
				if (config.importHeightmap) {
					TerrainGenerator.generateImported(config);
				} else {
					terrainGenerator.generate(config);
				}
				Console.log("... terrain generation ... DONE ...");
			}
			// run world mapping to generate the world files
			if (config.runWorldMapping) {
				Console.log("... running world mapping ...");
				WorldMapper worldMapper = new WorldMapper();
				worldMapper.generate(config);
				Console.log("... world mapping ... DONE ...");
				Console.log("");
				Console.log("FINISHED GENERATING NEW WORLD");
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			Console.log(ex.getMessage());
		}
		long end = System.currentTimeMillis();
		// Elapsed time is split into whole minutes and seconds, e.g. 125400 ms gives 125 s, logged
		// as 2 min 5 sec.
		long seconds = (end - start) / 1000;
		seconds = seconds % 60;
		long minutes = ((end - start) / 1000) / 60;
		Console.log("Total time taken: " + minutes + " min " + seconds + " sec");
		generating = false;
		generateButton.setEnabled(true);
	}

	/**
	 * Returns false when mkdirs cannot make the folder and its parents, or when it exists, the
	 * empty check is on, and it holds at least one entry. A null from listFiles counts as empty.
	 */
	private boolean prepareOutputDirectory() {
		boolean targetIsEmpty = true;
		File targetFolder = new File(config.outputPath);
		// A newly created folder is accepted without the empty check, and the method returns
		// whatever mkdirs reported.
		if (!targetFolder.exists()) {
			Console.log("creating output directory: " + targetFolder.getName() + "  " + targetFolder.getAbsolutePath());
			boolean created = false;
			try {
				created = targetFolder.mkdirs();
			} catch (SecurityException se) {
				Console.log(se.getMessage());
				se.printStackTrace();
			}
			if (created) {
				Console.log("output directory created");
			}
			return created;
		} else if (config.checkFolderEmpty) {
			File[] listOfFiles = targetFolder.listFiles();
			if (null == listOfFiles) {
				targetIsEmpty = true;
			} else if (listOfFiles.length == 0) {
				targetIsEmpty = true;
			} else {
				Console.log("target directory contains: " + listOfFiles.length + " files");
				targetIsEmpty = false;
			}
			if (!targetIsEmpty) {
				Console.log("WARNING, output folder (" + config.outputPath + ") not empty");
				Console.log("delete the files or folder, OR select the option 'check folder'");
				return false;
			}
		}
		return true;
	}
	
}
