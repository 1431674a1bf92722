package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Small replacement for the phone maker's UI API, which no package registry serves: draws an
 * image flipped or turned through MIDP 2.0's Graphics.drawRegion. ROTATE_90 and ROTATE_270 turn
 * counter-clockwise, so ROTATE_270 is a quarter turn clockwise. A flip joined with a turn flips
 * first.
 */
public final class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;

	private final Graphics graphics;

	DirectGraphics(final Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * Draws the whole image with the manipulation; the anchor places the turned image, 0 meaning
	 * top left.
	 */
	public void drawImage(final Image img, final int x, final int y, final int anchor,
			final int manipulation) {
		final int transform;
		switch (manipulation) {
		case FLIP_HORIZONTAL:
			transform = Sprite.TRANS_MIRROR;
			break;
		case FLIP_VERTICAL:
			transform = Sprite.TRANS_MIRROR_ROT180;
			break;
		case ROTATE_90:
			transform = Sprite.TRANS_ROT270;
			break;
		case ROTATE_180:
			transform = Sprite.TRANS_ROT180;
			break;
		case ROTATE_270:
			transform = Sprite.TRANS_ROT90;
			break;
		case FLIP_HORIZONTAL | ROTATE_90:
			transform = Sprite.TRANS_MIRROR_ROT270;
			break;
		// Other flip-turn mixes draw untransformed in this stub, while the phone maker's API
		// supports them.
		default:
			transform = Sprite.TRANS_NONE;
			break;
		}
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
				anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}
}
