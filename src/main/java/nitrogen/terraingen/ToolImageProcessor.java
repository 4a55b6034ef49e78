package nitrogen.terraingen;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.util.function.IntUnaryOperator;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

/**
 * Image helpers of the generators: reading and writing heightmaps and the world's images.
 */
public class ToolImageProcessor {

	/**
	 * The image drawn into a BufferedImage of the given type, or null when the file is missing or
	 * not an image.
	 */
	public static BufferedImage loadImage(String path, int imageType) {
		try {
			BufferedImage read = ImageIO.read(new File(path));
			if (read == null) {
				return null;
			}
			BufferedImage image = new BufferedImage(read.getWidth(), read.getHeight(), imageType);
			image.getGraphics().drawImage(read, 0, 0, null);
			return image;
		} catch (IOException ex) {
			return null;
		}
	}

	/**
	 * The first band of a grayscale or colour image, scaled bilinearly to size × size, in blocks:
	 * an 8-bit sample is its value, a 16-bit one its value / 256 (the genHM.png format).
	 */
	public static float[] readHeights(String path, int size) throws IOException {
		File file = new File(path);
		BufferedImage image = file.isFile() ? ImageIO.read(file) : null;
		if (image == null) {
			throw new IOException("missing or unreadable image: " + path);
		}
		Raster raster = image.getRaster();
		float unit = 1 << (raster.getSampleModel().getSampleSize(0) - 8);
		if (image.getWidth() != size || image.getHeight() != size) {
			AffineTransform scale = AffineTransform.getScaleInstance((double) size / image.getWidth(), (double) size / image.getHeight());
			raster = new AffineTransformOp(scale, AffineTransformOp.TYPE_BILINEAR).filter(raster, null);
		}
		float[] heights = raster.getSamples(0, 0, size, size, 0, new float[size * size]);
		for (int i = 0; i < heights.length; i++) {
			heights[i] /= unit;
		}
		return heights;
	}

	public static void writeHeights(String path, float[] heights, int size) throws IOException {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_USHORT_GRAY);
		short[] data = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
		for (int i = 0; i < data.length; i++) {
			data[i] = sample(heights[i]);
		}
		ImageIO.write(image, "png", new File(path));
	}

	// a height in blocks as a 16-bit sample, kept within 0 to 255 blocks
	public static short sample(float height) {
		return (short) Math.round(Math.max(0, Math.min(255, height)) * 256);
	}

	// a size × size RGB PNG, each pixel's colour given by its index row × size + column
	public static void writeImage(String path, int size, IntUnaryOperator colour) throws IOException {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		int[] data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		IntStream.range(0, data.length).parallel().forEach(i -> data[i] = colour.applyAsInt(i));
		ImageIO.write(image, "png", new File(path));
	}
}
