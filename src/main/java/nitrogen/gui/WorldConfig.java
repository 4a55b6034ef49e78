package nitrogen.gui;

import java.util.HashMap;

/**
 * The options of one generation run. The window hands each combo's index to setOption under the
 * combo's label; the generators read them back with option(label).
 */
public class WorldConfig {

	// from the settings file, see SettingsStore
	public static int theme = 1;
	public static float fontSize = 12;
	// prefab list files in resources/
	public static String[] prefabLists = { "prefabs_A18.txt" };

	public String mapName = "JunkTown";
	public String outputPath;
	public int customMapSize = 4096;
	public int mapSize;
	// height in blocks below which land is under water
	public int waterLevel = 40;

	public boolean runTerrainGeneration;
	public boolean importHeightmap;
	public boolean importMask;
	public boolean runWorldMapping;
	public boolean checkFolderEmpty;

	private HashMap<String, Integer> options = new HashMap<String, Integer>();

	public WorldConfig() {
		resetOptions();
	}

	/**
	 * mapName and customMapSize are typed by the user and stay; everything else goes back to the
	 * defaults.
	 */
	public void resetOptions() {
		outputPath = "./output/" + mapName + "/";
		mapSize = 8192;
		runTerrainGeneration = true;
		importHeightmap = false;
		importMask = false;
		runWorldMapping = true;
		checkFolderEmpty = false;
		options.clear();
	}

	public void setOption(String label, int index) {
		options.put(label, index);
		switch (label) {
		case "size":
			mapSize = index < 7 ? 4096 + 2048 * index : customMapSize;
			break;
		case "check folder":
			checkFolderEmpty = index == 1;
			break;
		case "hightmap":
			importHeightmap = index == 1 || index == 2;
			importMask = index == 2;
			// 3 reuses the genHM.png that is already in the output folder
			runTerrainGeneration = index != 3;
			break;
		case "POIs":
			runWorldMapping = index != 1;
			break;
		case "scenario":
			// the OCD world is flat and dry, so that every prefab fits on its grid
			if (index == 2) {
				for (String flatten : new String[] { "landscape", "small lakes", "big lakes", "rivers", "cracks", "border biome" }) {
					options.put(flatten, 0);
				}
			}
			break;
		}
	}

	// 0 for a label that was never set
	public int option(String label) {
		return options.getOrDefault(label, 0);
	}
}
