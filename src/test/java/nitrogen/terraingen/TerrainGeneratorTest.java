/*
 * Tests the terrain stage. It covers a heightmap-only run through the window, import of a grey
 * image mixed by a mask, and heights computed directly by TerrainGenerator.heights on configs from
 * config(). Heights are indexed row by row on a 4096 side, and a value below 40 counts as water.
 */
package nitrogen.terraingen;

import static nitrogen.gui.WindowTest.config;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import nitrogen.gui.WindowTest;

public class TerrainGeneratorTest extends WindowTest {

	/**
	 * These choices stay set for every generate() call in the class. With POIs on index 1, the
	 * first test expects only genHM.png in its folder.
	 */
	@BeforeClass
	public static void start() throws Exception {
		open(true);
		select("check folder", 0);
		select("POIs", 1);
	}

	@Test
	public void heightmapOnlyWritesGenHM() throws Exception {
		// a first run: no output folder yet
		File output = new File("output"), kept = new File("target/kept" + System.nanoTime());
		// The existing output folder is moved aside and restored in finally. The folder from this
		// run is kept beside it under the same name with a New suffix.
		output.renameTo(kept);
		try {
			assertTrue(generate("heightmapOnly").matches("(?s).*Total time taken: \\d+ min \\d+ sec\n"));
			assertArrayEquals(new String[] { "genHM.png" }, new File("output/heightmapOnly").list());
			BufferedImage heightmap = ImageIO.read(new File("output/heightmapOnly/genHM.png"));
			assertEquals(4096, heightmap.getWidth());
			assertEquals(16, heightmap.getSampleModel().getSampleSize(0));
		} finally {
			output.renameTo(new File(kept + "New"));
			kept.renameTo(output);
		}
	}

	@Test
	public void importScalesTheImageAndMixesByTheMask() throws Exception {
		new File("output/imported").mkdir();
		// a gradient from 0 on the left to 255 on the right, and a mask white on its left half
		BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_BYTE_GRAY), mask = new BufferedImage(512, 512, BufferedImage.TYPE_BYTE_GRAY);
		for (int i = 0; i < 512 * 512; i++) {
			// Column c gets c / 2, so columns 0..511 hold 0..255, and the mask is 255 only for
			// columns below 256.
			image.getRaster().setSample(i % 512, i / 512, 0, i % 512 / 2);
			mask.getRaster().setSample(i % 512, i / 512, 0, i % 512 < 256 ? 255 : 0);
		}
		ImageIO.write(image, "png", new File("output/imported/import_HM.png"));
		ImageIO.write(mask, "png", new File("output/imported/mask.png"));
		select("import from", 1);
		select("hightmap", 1);
		generate("imported");
		float[] heights = ToolImageProcessor.readHeights("output/imported/genHM.png", 4096);
		// Scaled eight times to 4096, centre column 2048 comes from source column 256, whose value
		// is 128. Each value is allowed half a unit of error.
		assertArrayEquals(new float[] { 0, 128, 255 }, new float[] { heights[0], heights[2048 * 4097], heights[4095] }, .5f);

		select("hightmap", 2);
		generate("imported");
		float[] mixed = ToolImageProcessor.readHeights("output/imported/genHM.png", 4096);
		assertEquals(heights[100], mixed[100], .01);
		// Hightmap option 2 mixes the two sources. Pixel 100 lies under the white half of the mask
		// and keeps the imported height. Pixel 4000 lies under the black half and must match the
		// terrain generated for the window's config.
		assertEquals(new TerrainGenerator().heights(field("config"))[4000], mixed[4000], .01);

		new File("output/imported/import_HM.png").delete();
		// With the import file gone, the log must name the missing path.
		assertTrue(generate("imported").contains("output/imported/import_HM.png"));
		select("hightmap", 0);
	}

	@Test
	public void completelyFlatGetsWaterOnlyFromLakesRiversAndTheBorder() {
		float[] flat = heights("landscape", 0);
		// Flat land sits above 40, so any water in the loop below comes from the added feature.
		// The check i > 0 is false only for cracks.
		assertTrue(flat[0] > 40);
		assertTrue(IntStream.range(0, flat.length).allMatch(i -> flat[i] == flat[0]));
		Object[] features = { "cracks", 1, "small lakes", 3, "rivers", 2, "border biome", 1 };
		for (int i = 0; i < features.length; i += 2) {
			float[] heights = heights("landscape", 0, features[i], features[i + 1]);
			// cracks stay dry
			assertEquals((String) features[i], i > 0, IntStream.range(0, heights.length).anyMatch(pixel -> heights[pixel] < 40));
		}
	}

	@Test
	public void theNameSetsTheHeightmapAndSmoothingItsSlopes() {
		float[] rough = heights("landscape", 1, "smoothing", 1);
		// The same options under another map name must give a different height at this pixel, so
		// the name seeds the terrain.
		assertNotEquals(rough[2000 * 4097], new TerrainGenerator().heights(config("other", "landscape", 1, "smoothing", 1))[2000 * 4097], 0);
		assertTrue(slope(rough) > slope(heights("landscape", 1, "smoothing", 4)));
	}

	private static float[] heights(Object... options) {
		return new TerrainGenerator().heights(config("rules", options));
	}

	private static double slope(float[] heights) {
		// Sums absolute differences of neighbouring samples, including across row ends; higher
		// smoothing must make this total smaller.
		return IntStream.range(1, heights.length).mapToDouble(i -> Math.abs(heights[i] - heights[i - 1])).sum();
	}
}
