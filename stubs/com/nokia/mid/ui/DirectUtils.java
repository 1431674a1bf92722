package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Small replacement for the phone maker's UI API, which no package registry serves: it hands out
 * a DirectGraphics that draws through MIDP 2.0.
 */
public final class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics(g);
	}
}
