/*
 * Stand-in support: the files the stand-in cloud and gateway serve at the icon and page addresses
 * they hand out (catalogue and device icons, app and scene pages): a small PNG drawn per name,
 * and a plain HTML page with the app's title.
 */
package hosts;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class Files {
	private static final Map<String, byte[]> pngs = new HashMap<String, byte[]>();

	/** a 64x64 icon whose colour follows the name, so different icons look different */
	public static synchronized byte[] png(String name) {
		byte[] data = pngs.get(name);
		if (data != null) {
			return data;
		}
		try {
			BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			Color color = Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.55f, 0.85f);
			g.setColor(color);
			g.fillRoundRect(4, 4, 56, 56, 16, 16);
			g.setColor(Color.WHITE);
			g.fillOval(22, 22, 20, 20);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			data = out.toByteArray();
		} catch (Exception e) {
			data = new byte[0];
		}
		pngs.put(name, data);
		return data;
	}

	public static byte[] html(String title) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1></body></html>";
		return page.getBytes(StandardCharsets.UTF_8);
	}

	/** a published app package: a zip holding its name (the phone only downloads and hands it to the installer) */
	public static byte[] apk(String path) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out);
			zip.putNextEntry(new java.util.zip.ZipEntry("package.txt"));
			zip.write(path.getBytes(StandardCharsets.UTF_8));
			zip.close();
			return out.toByteArray();
		} catch (java.io.IOException e) {
			return new byte[0];
		}
	}

	/** answers a GET for a .png or .html address, or null for any other */
	public static HttpServer.Response serve(String path, String title) {
		if (path.endsWith(".png")) {
			return new HttpServer.Response(200, "image/png", png(path));
		}
		if (path.endsWith(".html")) {
			return new HttpServer.Response(200, "text/html;charset=UTF-8", html(title));
		}
		return null;
	}
}
