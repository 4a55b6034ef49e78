package nitrogen.terraingen;

import java.io.IOException;
import java.util.Random;
import java.util.stream.IntStream;

import nitrogen.gui.WorldConfig;

/**
 * Terrain generation: writes the map's heightmap, genHM.png, into the output folder. Heights are
 * in blocks, 0 to 255; world mapping reads them back from there.
 */
public class TerrainGenerator {

	/**
	 * The factors of each "landscape" entry: mountains, rocky hills, flatland, deserts (the last is
	 * read by world mapping for its biomes). The random entries, 2 to 5, are drawn in landscape().
	 */
	private static final float[][] LANDSCAPES = { { 0, 0, 0, 1 }, { 1, 1, 1, 1 }, null, null, null, null, { .3f, .3f, 2, 1 },
			{ 2, 0, 2, 1 }, { 2, 1, 1, 1 }, { 2, 2, .5f, 1 }, { 1, 1, 1, 2 }, { .3f, .3f, 2, 2 }, { .5f, 2, 1, 2 }, { .3f, .3f, 2, 3 } };
	// the amount factor of every "none, very few, few, default, many, lots" option
	public static final float[] AMOUNTS = { 0, .25f, .5f, 1, 1.5f, 2 };

	public void generate(WorldConfig config) throws IOException {
		ToolImageProcessor.writeHeights(config.outputPath + "genHM.png", heights(config), config.mapSize);
	}

	/**
	 * Takes import_HM.png, from resources/ or the output folder, as the heightmap. With a mask,
	 * white keeps the imported height, black takes the generated one and grey mixes the two.
	 */
	public static void generateImported(WorldConfig config) throws IOException {
		String folder = config.option("import from") == 0 ? "resources/" : config.outputPath;
		float[] heights = ToolImageProcessor.readHeights(folder + "import_HM.png", config.mapSize);
		if (config.importMask) {
			float[] mask = ToolImageProcessor.readHeights(folder + "mask.png", config.mapSize);
			float[] generated = new TerrainGenerator().heights(config);
			for (int i = 0; i < heights.length; i++) {
				heights[i] = generated[i] + (heights[i] - generated[i]) * Math.min(1, mask[i] / 255);
			}
		}
		ToolImageProcessor.writeHeights(config.outputPath + "genHM.png", heights, config.mapSize);
	}

	// the heights of a new map, in blocks, row by row from the north
	public float[] heights(WorldConfig config) {
		int size = config.mapSize;
		long seed = seed(config);
		float[] factors = landscape(config);
		float water = config.waterLevel;
		float relief = config.option("landscape") == 0 ? 0 : 1;
		float[] heights = new float[size * size];
		IntStream.range(0, size).parallel().forEach(row -> {
			for (int column = 0; column < size; column++) {
				float base = fractal(seed, column / 1024f, row / 1024f, 6);
				float mountains = Math.max(0, Math.min(1, fractal(seed + 10, column / 1024f, row / 1024f, 3) * 4 - 2));
				float ridges = 1 - Math.abs(fractal(seed + 20, column / 512f, row / 512f, 5) * 2 - 1);
				float hills = fractal(seed + 30, column / 128f, row / 128f, 6);
				// flatland pulls the land towards a plain a little above the water level
				float flat = Math.min(1, fractal(seed + 40, column / 1500f, row / 1500f, 2) * factors[2] * .8f);
				float height = water + 8 + relief * ((base - .4f) * 70 + factors[0] * mountains * ridges * 110 + factors[1] * hills * hills * 40);
				heights[row * size + column] = height + (water + 8 - height) * flat;
			}
		});

		Random random = new Random(seed);
		// base counts are for an 8192 map, scaled by the area
		float scale = size / 8192f;
		String[] lakes = { "small lakes", "big lakes" };
		for (int big = 0; big < 2; big++) {
			int count = Math.round((big == 0 ? 40 : 6) * AMOUNTS[config.option(lakes[big])] * scale * scale);
			for (int i = 0; i < count; i++) {
				carve(heights, size, random.nextInt(size), random.nextInt(size), (big == 0 ? 15 : 100) * (1 + random.nextFloat()), water - 2, 10);
			}
		}
		// rivers, then cracks: meandering paths from one map edge to the opposite one; rivers run
		// below the water level, cracks stay dry just above it
		int rivers = Math.round(new int[] { 0, 2, 4, 8 }[config.option("rivers")] * scale);
		int cracks = config.option("cracks") == 1 ? Math.max(1, Math.round(3 * scale)) : 0;
		for (int path = 0; path < rivers + cracks; path++) {
			boolean river = path < rivers;
			boolean across = random.nextBoolean();
			float start = random.nextInt(size), end = random.nextInt(size);
			float x = across ? 0 : start, y = across ? start : 0, targetX = across ? size : end, targetY = across ? end : size;
			for (int step = 0; step < size * 2 && Math.hypot(targetX - x, targetY - y) > 4; step++) {
				double angle = Math.atan2(targetY - y, targetX - x) + (fractal(seed + 100 + 10 * path, step / 150f, 0, 3) - .5f) * 3;
				x += 2 * Math.cos(angle);
				y += 2 * Math.sin(angle);
				carve(heights, size, x, y, river ? 12 : 5, river ? water - 1 : water + 4, river ? 4 : 2);
			}
		}
		if (config.option("border biome") == 1) {
			for (int i = 0; i < heights.length; i++) {
				heights[i] = Math.min(heights[i], water - 4 + Math.max(0, edgeDistance(size, i) - size / 32) * .5f);
			}
		}

		// each smoothing pass blurs the rows, then the columns, each into the other array
		int passes = new int[] { 1, 0, 2, 3, 4 }[config.option("smoothing")];
		float[] blurred = new float[size * size];
		for (int pass = 0; pass < passes * 2; pass++) {
			float[] from = pass % 2 == 0 ? heights : blurred, to = pass % 2 == 0 ? blurred : heights;
			int along = pass % 2 == 0 ? 1 : size, across = pass % 2 == 0 ? size : 1;
			IntStream.range(0, size).parallel().forEach(line -> {
				for (int k = 0; k < size; k++) {
					float sum = 0;
					for (int d = -2; d <= 2; d++) {
						sum += from[line * across + Math.max(0, Math.min(size - 1, k + d)) * along];
					}
					to[line * across + k * along] = sum / 5;
				}
			});
		}
		return heights;
	}

	// lowers the land around (x, y) into a round basin, level at its rim, level - depth in its centre
	private static void carve(float[] heights, int size, float x, float y, float radius, float level, float depth) {
		for (int row = Math.max(0, (int) (y - radius)); row <= Math.min(size - 1, y + radius); row++) {
			for (int column = Math.max(0, (int) (x - radius)); column <= Math.min(size - 1, x + radius); column++) {
				float t = ((column - x) * (column - x) + (row - y) * (row - y)) / (radius * radius);
				if (t < 1) {
					heights[row * size + column] = Math.min(heights[row * size + column], level - depth * (1 - t));
				}
			}
		}
	}

	public static float[] landscape(WorldConfig config) {
		int index = config.option("landscape");
		if (LANDSCAPES[index] != null) {
			return LANDSCAPES[index];
		}
		Random random = new Random(seed(config));
		float[] factors = new float[4];
		for (int i = 0; i < 4; i++) {
			factors[i] = random.nextFloat() * 2;
		}
		// "no mountains", "no deserts", "no rocky hills"
		if (index > 2) {
			factors[new int[] { 0, 3, 1 }[index - 3]] = 0;
		}
		return factors;
	}

	// the same map name gives the same map
	public static long seed(WorldConfig config) {
		return config.mapName.hashCode();
	}

	public static int edgeDistance(int size, int i) {
		int column = i % size, row = i / size;
		return Math.min(Math.min(column, row), Math.min(size - 1 - column, size - 1 - row));
	}

	/**
	 * Fractal value noise, 0 to 1: octaves of smoothly interpolated random lattice values, each of
	 * twice the frequency and half the weight of the one before.
	 */
	public static float fractal(long seed, float x, float y, int octaves) {
		float sum = 0, weight = 1, total = 0;
		for (int octave = 0; octave < octaves; octave++) {
			int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
			float fx = x - x0, fy = y - y0;
			fx = fx * fx * (3 - 2 * fx);
			fy = fy * fy * (3 - 2 * fy);
			float a = lattice(seed + octave, x0, y0), b = lattice(seed + octave, x0 + 1, y0);
			float c = lattice(seed + octave, x0, y0 + 1), d = lattice(seed + octave, x0 + 1, y0 + 1);
			sum += weight * (a + (b - a) * fx + (c - a + (a - b - c + d) * fx) * fy);
			total += weight;
			weight /= 2;
			x *= 2;
			y *= 2;
		}
		return sum / total;
	}

	private static float lattice(long seed, int x, int y) {
		long hash = seed * 0x9E3779B97F4A7C15L + x * 0xC2B2AE3D27D4EB4FL + y * 0x165667B19E3779F9L;
		hash = (hash ^ (hash >>> 31)) * 0xBF58476D1CE4E5B9L;
		hash ^= hash >>> 29;
		return (hash >>> 40) / (float) (1 << 24);
	}
}
