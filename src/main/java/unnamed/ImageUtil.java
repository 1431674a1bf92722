package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {
    public static void drawTransformed(final Graphics g, final Image image, final int left, final int top, final int width, final int height, final int transform, final int dx, final int dy) {
        // Transforms 4 and above draw rotated, so the clip takes the height as width.
        if (transform < 4) {
        	 g.setClip(dx, dy, width, height);
             g.clipRect(dx, dy, width, height);
        } else {// rotated by 90 or 270 degrees: width and height swap
        	g.setClip(dx, dy, height, width);
            g.clipRect(dx, dy, height, width);
        }
        
        final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        switch (transform) {
        default:
            // A negative origin shifts the sheet so the part at left, top lands on dx, dy.
            g.drawImage(image, dx - left, dy - top, 0);
            break;
        case 1:
            // A vertical flip mirrors the sheet, so the part's top is measured from the bottom
            // edge, e.g. height 100, part 10 high at top 20 gives an offset of 70.
            dg.drawImage(image, dx - left, dy - (image.getHeight() - height - top), 0, DirectGraphics.FLIP_VERTICAL);
            break;
        case 2:
            dg.drawImage(image, dx - (image.getWidth() - width - left), dy - top, 0, DirectGraphics.FLIP_HORIZONTAL);
            break;
        case 3:
            dg.drawImage(image, dx - (image.getWidth() - width - left), dy - (image.getHeight() - height - top), 0, DirectGraphics.ROTATE_180);
            break;
        case 4:
            // Mirrored and turned: the sheet is transposed, so the part's left and top swap.
            dg.drawImage(image, dx - top, dy - left, 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90);
            break;
        case 5:
            dg.drawImage(image, dx - (image.getHeight()  - height - top), dy - left, 0, DirectGraphics.ROTATE_270);
            break;
        case 6:
	        dg.drawImage(image, dx - top, dy - (image.getWidth() - width - left), 0, DirectGraphics.ROTATE_90);
            break;
        }

        // Restores a full 240 by 320 clip for later drawing; another screen size would stay
        // clipped.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Reads until end of stream with no size limit, in 64 byte chunks.
     */
    public static byte[] readAll(InputStream stream) throws IOException {
        byte[] buffer = new byte[64];
        int len;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while ((len = stream.read(buffer)) != -1)
            baos.write(buffer, 0, len);
        buffer = baos.toByteArray();
        baos.close();
        return buffer;
    }
}
