package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {
    public static void drawTransformed(final Graphics g, final Image image, final int anim_left, final int anim_top, final int anim_w, final int anim_h, final int anim_trans, final int dx, final int dy) {
    	final int hx = dx;
    	final int hy = dy;
    	final int wid = anim_w;
    	final int hei = anim_h;
        // Transforms 4 and above draw rotated, so the clip takes the height as width.
        if (anim_trans < 4) {
        	 g.setClip(hx, hy, wid, hei);
             g.clipRect(hx, hy, wid, hei);
        } else {// rotated by 90 or 270 degrees: width and height swap
        	g.setClip(hx, hy,hei, wid);
            g.clipRect(hx, hy, hei, wid);
        }
        
        final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        switch (anim_trans) {
        default:
            // A negative origin shifts the sheet so the part at anim_left, anim_top lands on hx,
            // hy.
            g.drawImage(image, hx - anim_left, hy - anim_top, 0);
            break;
        case 1:
            // A vertical flip mirrors the sheet, so the part's top is measured from the bottom
            // edge, e.g. height 100, part 10 high at top 20 gives an offset of 70.
            dg.drawImage(image, hx - anim_left, hy - (image.getHeight() - anim_h - anim_top), 0, DirectGraphics.FLIP_VERTICAL);
            break;
        case 2:
            dg.drawImage(image, hx - (image.getWidth() - anim_w - anim_left), hy - anim_top, 0, DirectGraphics.FLIP_HORIZONTAL);
            break;
        case 3:
            dg.drawImage(image, hx - (image.getWidth() - anim_w - anim_left), hy - (image.getHeight() - anim_h - anim_top), 0, DirectGraphics.ROTATE_180);
            break;
        case 4:
            // Mirrored and turned: the sheet is transposed, so the part's left and top swap.
            dg.drawImage(image, hx - anim_top, hy - anim_left, 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90);
            break;
        case 5:
            dg.drawImage(image, hx - (image.getHeight()  - anim_h - anim_top), hy - anim_left, 0, DirectGraphics.ROTATE_270);
            break;
        case 6:
	        dg.drawImage(image, hx - anim_top, hy - (image.getWidth() - anim_w - anim_left), 0, DirectGraphics.ROTATE_90);
            break;
        }

        // Restores a full 240 by 320 clip for later drawing; another screen size would stay
        // clipped.
        g.setClip(0, 0, 240, 320);
    }
    private static int counter = 0;
    
    /**
     * Reads until end of stream with no size limit, in 64 byte chunks.
     */
    public static byte[] readAll(InputStream mstream) throws IOException {
        byte[] buffer = new byte[64];
        int len;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while ((len = mstream.read(buffer)) != -1)
            baos.write(buffer, 0, len);
        buffer = baos.toByteArray();
        baos.close();
        return buffer;
    }
}
