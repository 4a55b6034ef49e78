/*
 * Checks the world mapping stage. One full generation into output/world/ serves the shared checks,
 * and its genHM.png is copied to output/rules/. Later tests then run WorldMapper alone on configs
 * from config() and inspect the files written there. Helpers read prefabs.xml, spawn and water
 * positions, and 4096-square PNG pixels. All tests share the window and both folders, so
 * output/rules/ holds only the latest map's files.
 */
package nitrogen.mapping;

import static nitrogen.gui.WindowTest.config;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import nitrogen.gui.WindowTest;
import nitrogen.gui.WorldConfig;
import nitrogen.terraingen.TerrainGenerator;
import nitrogen.terraingen.ToolImageProcessor;

public class WorldMapperTest extends WindowTest {

	private static final String WORLD = "output/world/", RULES = "output/rules/";
	private static String firstLog;
	private static List<String> prefabList;

	/**
	 * Runs once for the class, so every test sees the same world and heightmap copy. The prefab
	 * list drops its # lines before lots() and the counts use it.
	 */
	@BeforeClass
	public static void start() throws Exception {
		open(true);
		select("check folder", 0);
		firstLog = generate("world");
		new File(RULES).mkdir();
		// REPLACE_EXISTING lets a rerun overwrite a copy left in output/rules/ by an earlier run.
		Files.copy(Paths.get(WORLD + "genHM.png"), Paths.get(RULES + "genHM.png"), StandardCopyOption.REPLACE_EXISTING);
		prefabList = Files.readAllLines(Paths.get("resources/prefabs_A18.txt"));
		prefabList.removeIf(line -> line.startsWith("#"));
	}

	@Test
	public void generateWritesTheWorldFolder() throws Exception {
		assertTrue(firstLog.matches("(?s).*FINISHED GENERATING NEW WORLD\nTotal time taken: .*"));
		for (String file : new String[] { "biomes.png", "splat3.png", "water_info.xml", "preview.png", "spawnpoints.xml" }) {
			assertTrue(file, new File(WORLD + file).isFile());
		}
		assertTrue(read(WORLD + "map_info.xml").contains("<property name=\"HeightMapSize\" value=\"4096,4096\" />"));
		// dtm.raw starts at the south-west corner, which no lot or road reaches
		byte[] dtm = Files.readAllBytes(Paths.get(WORLD + "dtm.raw"));
		assertEquals(4096 * 4096 * 2, dtm.length);
		// Index 4095 * 4096 is row 4095, column 0 of the heightmap image, its bottom-left pixel.
		// Its sample must equal the first little-endian short of dtm.raw.
		float southWest = ToolImageProcessor.readHeights(WORLD + "genHM.png", 4096)[4095 * 4096];
		assertEquals(ToolImageProcessor.sample(southWest), ByteBuffer.wrap(dtm).order(ByteOrder.LITTLE_ENDIAN).getShort());
		int[] radiation = pixels(WORLD + "radiation.png");
		// 2048 * 4096 is column 0 of row 2048, on the left edge, and 2048 * 4097 is the centre
		// pixel (2048, 2048).
		assertArrayEquals(new int[] { 0xFF0000, 0 }, new int[] { radiation[2048 * 4096], radiation[2048 * 4097] });
	}

	@Test
	public void cancelWhenNotEmptyLeavesTheFolderAlone() throws Exception {
		File prefabs = new File(WORLD + "prefabs.xml");
		// A zero timestamp marks the old file. The run with check folder on index 1 must warn and
		// leave it as it is, and the run on index 0 must write it again.
		prefabs.setLastModified(0);
		select("check folder", 1);
		assertTrue(generate("world").contains("WARNING, output folder (./output/world/) not empty"));
		assertEquals(0, prefabs.lastModified());
		select("check folder", 0);
		generate("world");
		assertTrue(prefabs.lastModified() > 0);
	}

	@Test
	public void reuseMapsTheHeightmapThatIsThere() throws Exception {
		File heightmap = new File(WORLD + "genHM.png"), dtm = new File(WORLD + "dtm.raw");
		heightmap.setLastModified(0);
		dtm.delete();
		// Heightmap option 3 maps the genHM.png already present, so its timestamp stays 0 while
		// dtm.raw is written again. The option is reset before the asserts so a failure cannot
		// leave it set for later tests.
		select("hightmap", 3);
		assertTrue(generate("world").contains("FINISHED GENERATING NEW WORLD"));
		select("hightmap", 0);
		assertEquals(0, heightmap.lastModified());
		assertTrue(dtm.isFile());
	}

	@Test
	public void poisRoadsAndSpawnsAreInTheWorld() throws Exception {
		String prefabs = read(WORLD + "prefabs.xml");
		for (String line : prefabList) {
			// With a line's first field, lots() sums placements of every entry starting with it,
			// so each such category must appear at least once.
			assertTrue(line, lots(prefabs, line.split(";")[0]) > 0);
		}
		List<int[]> spawns = positions(WORLD + "spawnpoints.xml");
		assertEquals(12, spawns.size());
		assertTrue(spawns.stream().allMatch(spawn -> spawn[1] >= 40));
		assertTrue(count(WORLD + "splat3.png", 0xFF0000) > 0);
	}

	@Test
	public void biomeChoicesAndBands() throws Exception {
		// Options come as label and index pairs. The probes are rows 500 and 3700 of the centre
		// column, column 10 of the middle row near the west edge, and the centre pixel.
		map("biomes", 3, "north/south", 1, "border biome", 5);
		int[] biomes = pixels(RULES + "biomes.png");
		assertArrayEquals(new int[] { 0xFFFFFF, 0xFFE477, 0xBA00FF, 0x004000 },
				new int[] { biomes[500 * 4096 + 2048], biomes[3700 * 4096 + 2048], biomes[2048 * 4096 + 10], biomes[2048 * 4097] });
		map("landscape", 4);
		assertEquals(0, count(RULES + "biomes.png", 0xFFE477));
	}

	@Test
	public void waterShowsInSplat3AndWaterInfo() throws Exception {
		map("scenario", 1);
		float[] heights = ToolImageProcessor.readHeights(RULES + "genHM.png", 4096);
		int[] splat = pixels(RULES + "splat3.png");
		// Checks every seventh pixel: splat3.png must hold 0x0000FF exactly where the height is
		// below 40, and 0 elsewhere.
		for (int i = 0; i < splat.length; i += 7) {
			assertEquals(heights[i] < 40 ? 0x0000FF : 0, splat[i]);
		}
		List<int[]> sources = positions(RULES + "water_info.xml");
		assertFalse(sources.isEmpty());
		for (int[] source : sources) {
			assertEquals(40, source[1]);
			// Positions are centred on the map with z growing northward, so the image row is 2048
			// - z and the column is x + 2048. For example, x = -48 and z = 100 read row 1948,
			// column 2000.
			assertTrue(heights[(2048 - source[2]) * 4096 + source[0] + 2048] < 40);
		}
	}

	@Test
	public void previewModes() throws Exception {
		map("preview map", 0);
		int[] rendered = pixels(RULES + "preview.png");
		map("preview map", 1);
		// Deleting the old preview first shows that mode 2 writes no image at all.
		assertFalse(Arrays.equals(rendered, pixels(RULES + "preview.png")));
		new File(RULES + "preview.png").delete();
		map("preview map", 2);
		assertFalse(new File(RULES + "preview.png").exists());
	}

	@Test
	public void scenarios() throws Exception {
		// Scenario 2 runs both stages on its own ocd folder. There the decoration count and lots()
		// with the empty prefix, which matches every entry, must both equal the list size.
		assertFalse(map("scenario", 1, "traders", 2, "city", 3).contains("<decoration"));
		assertEquals(12, positions(RULES + "spawnpoints.xml").size());
		WorldConfig ocd = config("ocd", "scenario", 2);
		new TerrainGenerator().generate(ocd);
		new WorldMapper().generate(ocd);
		String prefabs = read("output/ocd/prefabs.xml");
		assertEquals(prefabList.size(), prefabs.split("<decoration").length - 1);
		assertEquals(prefabList.size(), lots(prefabs, ""));
	}

	@Test
	public void spawnModes() throws Exception {
		map("player spawns", 3);
		assertEquals(1, positions(RULES + "spawnpoints.xml").size());
		// far from town: no settlement lot within a tenth of the map's side
		map("player spawns", 1, "city", 3, "town", 3);
		List<int[]> spawns = positions(RULES + "spawnpoints.xml");
		for (int[] lot : positions(RULES + "prefabs.xml")) {
			assertTrue(spawns.stream().allMatch(spawn -> Math.hypot(spawn[0] - lot[0], spawn[2] - lot[2]) >= 409));
		}
	}

	@Test
	public void roadsAndSettlementSizes() throws Exception {
		// Each map() call rewrites prefabs.xml and splat3.png in output/rules/, so the pixel count
		// right after a call reads that call's output.
		assertEquals(4, lots(map("city", 2, "city size", 0, "roads", 0, "city grid", 3), "city"));
		assertEquals(0, count(RULES + "splat3.png", 0xFF0000));
		assertEquals(8, lots(map("city", 5, "city size", 0, "roads", 2, "city grid", 3), "city"));
		assertTrue(count(RULES + "splat3.png", 0xFF0000) > 0);
		assertEquals(49, lots(map("city", 2, "city size", 5), "city"));
	}

	// world mapping of the rules map; returns its prefabs.xml
	private static String map(Object... options) throws Exception {
		// WorldMapper works on the genHM.png copied by start(), so no terrain is generated here.
		new WorldMapper().generate(config("rules", options));
		return read(RULES + "prefabs.xml");
	}

	private static int lots(String prefabs, String category) {
		// Splitting on the entry's second field in quotes gives one piece more than its matches,
		// except that split drops trailing empty pieces when the text ends with a match.
		return prefabList.stream().filter(line -> line.startsWith(category)).mapToInt(line -> prefabs.split("\"" + line.split(";")[1] + "\"").length - 1).sum();
	}

	// the x,y,z of each pos or position attribute
	private static List<int[]> positions(String file) throws Exception {
		// Splitting on " pos" also catches position attributes. The piece before the first match
		// is skipped, and the text inside the first pair of quotes is the comma-separated x,y,z.
		return Arrays.stream(read(file).split(" pos")).skip(1).map(entry -> Arrays.stream(entry.split("\"")[1].split(",")).mapToInt(Integer::parseInt).toArray())
				.collect(Collectors.toList());
	}

	private static int[] pixels(String image) throws Exception {
		// Masking off alpha lets pixels compare to plain 0xRRGGBB values. The 4096 by 4096 block
		// is read row by row, so index = row * 4096 + column.
		return Arrays.stream(ImageIO.read(new File(image)).getRGB(0, 0, 4096, 4096, null, 0, 4096)).map(pixel -> pixel & 0xFFFFFF).toArray();
	}

	private static long count(String image, int colour) throws Exception {
		return Arrays.stream(pixels(image)).filter(pixel -> pixel == colour).count();
	}

	private static String read(String file) throws Exception {
		return Files.readString(Paths.get(file));
	}
}
