package nitrogen.mapping;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import nitrogen.gui.Console;
import nitrogen.gui.WorldConfig;
import nitrogen.terraingen.TerrainGenerator;
import nitrogen.terraingen.ToolImageProcessor;

/**
 * World mapping: lays out biomes, POIs, roads and spawns on genHM.png and writes the world files
 * beside it. Pixels run row by row from the north; a rectangle is {column, row, width, depth}.
 */
public class WorldMapper {

	// the biomes.png colours of forest, burnt forest, desert, snow, wasteland
	private static final int[] BIOME_COLOURS = { 0x004000, 0xBA00FF, 0xFFE477, 0xFFFFFF, 0xFFA800 };
	// biome shares of "normal", "add burned & wasteland", "more burned & wasteland"
	private static final float[][] BIOME_SHARES = { { 6, .5f, 2, 2, 0 }, { 5, 1.5f, 2, 2, 1.5f }, { 4, 2.5f, 2, 2, 2.5f } };
	// the POI combo labels and how many of each an 8192 map gets at the default amount
	// (settlements: clusters)
	private static final String[] CATEGORIES = { "traders", "city", "town", "farms", "rednecks", "old towns", "outback POIs", "mountain huts",
			"extra car lots", "custom towns" };
	private static final int[] BASE_COUNTS = { 8, 3, 6, 24, 16, 3, 40, 12, 10, 2 };
	private static final int ROAD = 0xFF0000, WATER = 0x0000FF, LOT = 0x808080;
	// how place() picks among the spots it tries
	private static final int ANYWHERE = 0, HIGHEST = 1, FAR = 2, NEAR = 3;

	private WorldConfig config;
	private int size, band;
	private float water;
	private float[] heights;
	private byte[] biomes;
	private boolean[] roads, lots;
	private Random random;
	private List<String[]> prefabs = new ArrayList<>();
	// taken: what a new lot must keep clear of
	private List<int[]> taken = new ArrayList<>(), settlements = new ArrayList<>(), spawns = new ArrayList<>();
	private StringBuilder decorations = new StringBuilder();

	public void generate(WorldConfig config) throws IOException {
		this.config = config;
		size = config.mapSize;
		band = size / 32;
		water = config.waterLevel;
		heights = ToolImageProcessor.readHeights(config.outputPath + "genHM.png", size);
		random = new Random(TerrainGenerator.seed(config));
		roads = new boolean[size * size];
		lots = new boolean[size * size];
		mapBiomes();
		int scenario = config.option("scenario");
		if (scenario != 1) {
			for (String line : Files.readAllLines(Paths.get("resources", WorldConfig.prefabLists[config.option("prefab list")]))) {
				String[] fields = line.split("#")[0].split(";");
				if (fields.length == 4) {
					prefabs.add(fields);
				}
			}
			if (scenario == 2) {
				placeEveryPrefab();
			} else {
				placePois();
			}
		}
		placeSpawns();
		writeFiles();
	}

	/**
	 * Large regions, the cells of a 512-block grid whose borders noise bends; each draws its biome
	 * by the shares.
	 */
	private void mapBiomes() {
		int choice = config.option("biomes");
		float[] shares = new float[5];
		if (choice < 3) {
			shares = BIOME_SHARES[choice].clone();
			shares[2] *= TerrainGenerator.landscape(config)[3];
		} else {
			shares[new int[] { 0, 3, 2, 1, 4 }[choice - 3]] = 1;
		}
		float total = 0;
		for (float share : shares) {
			total += share;
		}
		// one more cell on each side, for the bent borders
		int cells = size / 512 + 3;
		byte[] regions = new byte[cells * cells];
		for (int region = 0; region < regions.length; region++) {
			for (float pick = random.nextFloat() * total; regions[region] < 4 && pick >= shares[regions[region]]; regions[region]++) {
				pick -= shares[regions[region]];
			}
		}
		long seed = TerrainGenerator.seed(config);
		int northSouth = config.option("north/south"), border = config.option("border biome");
		biomes = new byte[size * size];
		IntStream.range(0, size).parallel().forEach(row -> {
			for (int column = 0; column < size; column++) {
				int x = (int) (column + 512 + (TerrainGenerator.fractal(seed + 60, column / 400f, row / 400f, 3) - .5f) * 600) / 512;
				int y = (int) (row + 512 + (TerrainGenerator.fractal(seed + 70, column / 400f, row / 400f, 3) - .5f) * 600) / 512;
				int i = row * size + column;
				biomes[i] = regions[y * cells + x];
				if ((northSouth == 1 || northSouth == 2) && row < size / 5) {
					biomes[i] = 3;
				}
				if ((northSouth == 1 || northSouth == 3) && row >= size - size / 5) {
					biomes[i] = 2;
				}
				if (border > 1 && TerrainGenerator.edgeDistance(size, i) < band) {
					biomes[i] = (byte) new int[] { 0, 2, 3, 1, 4 }[border - 2];
				}
			}
		});
	}

	/**
	 * Settlements first, so that traders, outback POIs and spawns can keep to them or away from
	 * them; then the single POIs, then the roads between settlements and traders.
	 */
	private void placePois() {
		List<int[]> roadEnds = new ArrayList<>();
		for (int category : new int[] { 1, 2, 5, 9, 0, 3, 4, 6, 7, 8 }) {
			List<String[]> list = prefabs.stream().filter(prefab -> prefab[0].trim().equals(CATEGORIES[category])).collect(Collectors.toList());
			float amount = category == 0 ? config.option("traders") / 2f : TerrainGenerator.AMOUNTS[config.option(CATEGORIES[category])];
			int count = amount == 0 || list.isEmpty() ? 0 : Math.max(1, Math.round(BASE_COUNTS[category] * amount * size / 8192f * size / 8192f));
			for (int i = 0; i < count; i++) {
				if (category == 1 || category == 2 || category == 5 || category == 9) {
					placeSettlement(list, category == 1 ? config.option("city size") + 2 : config.option("town size") + 1);
					continue;
				}
				String[] prefab = list.get(random.nextInt(list.size()));
				int rotation = random.nextInt(4);
				int mode = category == 0 ? new int[] { ANYWHERE, FAR, NEAR }[config.option("traders location")] : category == 6 ? FAR : category == 7 ? HIGHEST : ANYWHERE;
				int[] lot = place(dimension(prefab, rotation, 2), dimension(prefab, rotation, 3), mode, settlements, 0);
				if (lot != null) {
					addLot(prefab, lot[0], lot[1], rotation);
					if (category == 0) {
						roadEnds.add(lot);
					}
				}
			}
		}
		roadEnds.addAll(settlements);
		// each end joined to its nearest one, two or three others
		int width = new int[] { 6, 10, 14 }[config.option("road type")];
		for (int[] end : roadEnds) {
			List<int[]> others = new ArrayList<>(roadEnds);
			others.remove(end);
			others.sort(Comparator.comparingDouble(other -> distance(end, other)));
			for (int[] other : others.subList(0, Math.min(config.option("roads"), others.size()))) {
				drawRoad(end, other, width);
			}
		}
	}

	/**
	 * A square cluster of lots from one category, lotsPerSide a side, on land flattened to one
	 * height. The city grid sets the streets between the lots.
	 */
	private void placeSettlement(List<String[]> list, int lotsPerSide) {
		int cell = largest(list), grid = config.option("city grid");
		// "irregular" leaves room for random gaps
		int street = new int[] { 0, 16, 8, 16, 32 }[grid], pitch = cell + street;
		int[] town = place(lotsPerSide * pitch, lotsPerSide * pitch, ANYWHERE, null, 0);
		if (town == null) {
			Console.log("no room for a settlement of " + list.get(0)[0]);
			return;
		}
		settlements.add(town);
		taken.add(town);
		float height = (float) pixels(town).mapToDouble(i -> heights[i]).average().orElse(water);
		// the streets are roads, unless there are none
		boolean streets = grid > 1 && config.option("roads") > 0;
		pixels(town).forEach(i -> {
			heights[i] = height;
			roads[i] = streets;
		});
		for (int lot = 0; lot < lotsPerSide * lotsPerSide; lot++) {
			String[] prefab = list.get(random.nextInt(list.size()));
			int offsetX = grid == 1 ? random.nextInt(street) : 0, offsetY = grid == 1 ? random.nextInt(street) : 0;
			addLot(prefab, town[0] + lot % lotsPerSide * pitch + offsetX, town[1] + lot / lotsPerSide * pitch + offsetY, random.nextInt(4));
		}
	}

	/**
	 * The OCD world: every prefab of the list once, in rows from the north-west corner, with a road
	 * along each row.
	 */
	private void placeEveryPrefab() {
		int cell = largest(prefabs) + 24, perRow = (size - 2 * band) / cell;
		for (int i = 0; i < prefabs.size(); i++) {
			int column = band + i % perRow * cell, row = band + i / perRow * cell;
			addLot(prefabs.get(i), column, row, 0);
			pixels(new int[] { column, row + cell - 16, cell, 10 }).forEach(road -> roads[road] = true);
		}
	}

	private static int largest(List<String[]> list) {
		return list.stream().mapToInt(prefab -> Math.max(dimension(prefab, 0, 2), dimension(prefab, 0, 3))).max().orElse(0);
	}

	// the prefab's width (field 2) or depth (field 3) after rotation quarter turns
	private static int dimension(String[] prefab, int rotation, int field) {
		return Integer.parseInt(prefab[rotation % 2 == 0 ? field : 5 - field].trim());
	}

	/**
	 * Flattens the land under a lot to its mean height, keeps it clear of roads and later lots,
	 * and lists it in prefabs.xml.
	 */
	private void addLot(String[] prefab, int column, int row, int rotation) {
		int[] lot = { column, row, dimension(prefab, rotation, 2), dimension(prefab, rotation, 3) };
		float height = (float) pixels(lot).mapToDouble(i -> heights[i]).average().orElse(water);
		pixels(lot).forEach(i -> {
			heights[i] = height;
			lots[i] = true;
			roads[i] = false;
		});
		taken.add(lot);
		decorations.append("\t<decoration type=\"model\" name=\"" + prefab[1].trim() + "\" position=\"" + position(column, height, row + lot[3] - 1)
				+ "\" rotation=\"" + rotation + "\" />\n");
	}

	/**
	 * The best of the spots tried for a width × depth rectangle inside the radiation band, on dry
	 * land and clear of everything taken, or null: ANYWHERE the first, HIGHEST the highest, FAR
	 * the farthest from away (at least minDistance), NEAR the first beside a settlement.
	 */
	private int[] place(int width, int depth, int mode, List<int[]> away, int minDistance) {
		int[] best = null;
		double bestScore = -1;
		for (int attempt = 0; attempt < 60; attempt++) {
			int[] spot = { band + random.nextInt(Math.max(1, size - 2 * band - width)), band + random.nextInt(Math.max(1, size - 2 * band - depth)), width, depth };
			if (mode == NEAR && !settlements.isEmpty()) {
				int[] town = settlements.get(random.nextInt(settlements.size()));
				double angle = random.nextDouble() * 2 * Math.PI, distance = Math.hypot(town[2], town[3]) / 2 + Math.hypot(width, depth) / 2 + 16;
				spot[0] = (int) (town[0] + town[2] / 2 + Math.cos(angle) * distance) - width / 2;
				spot[1] = (int) (town[1] + town[3] / 2 + Math.sin(angle) * distance) - depth / 2;
			}
			double score = mode == HIGHEST ? heights[spot[1] * size + spot[0]] : mode == FAR ? away.stream().mapToDouble(other -> distance(spot, other)).min().orElse(size) : 0;
			if (spot[0] < band || spot[1] < band || spot[0] + width > size - band || spot[1] + depth > size - band || score <= bestScore || score < minDistance
					|| taken.stream().anyMatch(other -> spot[0] < other[0] + other[2] + 8 && other[0] < spot[0] + width + 8 && spot[1] < other[1] + other[3] + 8
							&& other[1] < spot[1] + depth + 8)
					|| !pixels(spot).allMatch(i -> heights[i] >= water)) {
				continue;
			}
			best = spot;
			bestScore = score;
			if (mode == ANYWHERE || mode == NEAR) {
				break;
			}
		}
		return best;
	}

	// the gap between two rectangles, 0 when they touch or overlap
	private static double distance(int[] a, int[] b) {
		return Math.hypot(Math.max(0, Math.max(b[0] - a[0] - a[2], a[0] - b[0] - b[2])), Math.max(0, Math.max(b[1] - a[1] - a[3], a[1] - b[1] - b[3])));
	}

	/**
	 * A straight road between the centres of two rectangles; its height follows the land slowly,
	 * stays out of the water and is level across its width. Lots are left as they are.
	 */
	private void drawRoad(int[] from, int[] to, int width) {
		float fromX = from[0] + from[2] / 2, fromY = from[1] + from[3] / 2, toX = to[0] + to[2] / 2, toY = to[1] + to[3] / 2;
		float length = Math.max(1, (float) Math.hypot(toX - fromX, toY - fromY));
		float level = heights[(int) fromY * size + (int) fromX];
		for (float step = 0; step <= length; step++) {
			int x = (int) (fromX + (toX - fromX) * step / length), y = (int) (fromY + (toY - fromY) * step / length);
			level = Math.max(water, level + (heights[y * size + x] - level) * .05f);
			for (int dy = -width / 2; dy <= width / 2; dy++) {
				for (int dx = -width / 2; dx <= width / 2; dx++) {
					int i = (y + dy) * size + x + dx;
					if (dx * dx + dy * dy <= width * width / 4 && !lots[i]) {
						heights[i] = level;
						roads[i] = true;
					}
				}
			}
		}
	}

	/**
	 * Twelve spawns on dry land (random: spread apart; far from town: no settlement within a tenth
	 * of the map's side; near town: beside settlements), or for CO-OP one on the dry spot nearest
	 * the map's centre.
	 */
	private void placeSpawns() {
		int mode = config.option("player spawns");
		if (mode == 3) {
			int best = IntStream.range(0, heights.length).filter(i -> heights[i] >= water && !lots[i])
					.reduce((a, b) -> centreDistance(a) <= centreDistance(b) ? a : b).getAsInt();
			spawns.add(new int[] { best % size, best / size, 1, 1 });
			return;
		}
		List<int[]> away = new ArrayList<>(mode == 1 ? settlements : List.of());
		for (int i = 0; i < 12; i++) {
			int[] spawn = place(1, 1, mode == 2 ? NEAR : FAR, away, mode == 1 ? size / 10 : 0);
			if (spawn != null) {
				spawns.add(spawn);
				away.add(spawn);
			}
		}
	}

	private long centreDistance(int i) {
		long x = i % size - size / 2, y = i / size - size / 2;
		return x * x + y * y;
	}

	private void writeFiles() throws IOException {
		String folder = config.outputPath;
		// dtm.raw: rows from south to north
		ByteBuffer dtm = ByteBuffer.allocate(size * size * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < heights.length; i++) {
			dtm.putShort(ToolImageProcessor.sample(heights[(size - 1 - i / size) * size + i % size]));
		}
		Files.write(Paths.get(folder, "dtm.raw"), dtm.array());
		ToolImageProcessor.writeImage(folder + "biomes.png", size, i -> BIOME_COLOURS[biomes[i]]);
		ToolImageProcessor.writeImage(folder + "splat3.png", size, i -> roads[i] ? ROAD : heights[i] < water ? WATER : 0);
		ToolImageProcessor.writeImage(folder + "radiation.png", size, i -> TerrainGenerator.edgeDistance(size, i) < band ? 0xFF0000 : 0);
		int preview = config.option("preview map");
		if (preview < 2) {
			ToolImageProcessor.writeImage(folder + "preview.png", size, i -> previewColour(i, preview == 0));
		}
		// one water source in each 256-block tile that holds water
		StringBuilder sources = new StringBuilder();
		int tiles = (size + 255) / 256;
		for (int tile = 0; tile < tiles * tiles; tile++) {
			int column = tile % tiles * 256, row = tile / tiles * 256;
			pixels(new int[] { column, row, Math.min(256, size - column), Math.min(256, size - row) }).filter(i -> heights[i] < water).findFirst()
					.ifPresent(i -> sources.append("\t<Water pos=\"" + position(i % size, water, i / size) + "\" />\n"));
		}
		writeXml("water_info.xml", "WaterSources", sources);
		writeXml("map_info.xml", "MapInfo", "\t<property name=\"HeightMapSize\" value=\"" + size + "," + size + "\" />\n\t<property name=\"Scale\" value=\"1\" />\n"
				+ "\t<property name=\"Description\" value=\"" + config.mapName + "\" />\n");
		writeXml("prefabs.xml", "prefabs", decorations);
		StringBuilder spawnPoints = new StringBuilder();
		for (int[] spawn : spawns) {
			spawnPoints.append("\t<spawnpoint position=\"" + position(spawn[0], heights[spawn[1] * size + spawn[0]], spawn[1]) + "\" rotation=\"0,0,0\" />\n");
		}
		writeXml("spawnpoints.xml", "spawnpoints", spawnPoints);
	}

	/**
	 * The preview's colour of pixel i: the biome, shaded by the slope of the land lit from the
	 * north-west when shaded, with water, roads and lots drawn over.
	 */
	private int previewColour(int i, boolean shaded) {
		if (roads[i] || lots[i] || heights[i] < water) {
			return roads[i] ? ROAD : lots[i] ? LOT : WATER;
		}
		int colour = BIOME_COLOURS[biomes[i]];
		if (!shaded || i % size == 0 || i < size) {
			return colour;
		}
		// land that rises towards the south-east faces the light
		float light = Math.max(.3f, Math.min(1.7f, 1 + (heights[i] - heights[i - size - 1]) * .15f));
		int lit = 0;
		for (int shift = 0; shift <= 16; shift += 8) {
			lit |= Math.min(255, (int) ((colour >> shift & 255) * light)) << shift;
		}
		return lit;
	}

	// the game's x,y,z of a pixel at height y
	private String position(int column, float y, int row) {
		return (column - size / 2) + "," + Math.round(y) + "," + (size / 2 - row);
	}

	private IntStream pixels(int[] rectangle) {
		return IntStream.range(rectangle[1], rectangle[1] + rectangle[3])
				.flatMap(row -> IntStream.range(row * size + rectangle[0], row * size + rectangle[0] + rectangle[2]));
	}

	private void writeXml(String file, String root, CharSequence entries) throws IOException {
		Files.writeString(Paths.get(config.outputPath, file), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">\n" + entries + "</" + root + ">\n");
	}
}
