/*
 * MIDlet entry point that builds the game canvas, makes it current and starts it on its own thread
 * during construction. It then forwards start and pause events to that canvas.
 */
package client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MathGameCanvas;

public class Keisannou extends MIDlet {
	static Display disp = null;
	public static MathGameCanvas maincanvas;
	
	public Keisannou() {
		Keisannou.instance = this;
		maincanvas = new MathGameCanvas(this);
		disp = Display.getDisplay(this);
		disp.setCurrent(maincanvas);
		final Thread thread = new Thread(maincanvas);
		thread.start();
	}
	
	public void startApp() {
		maincanvas.onMediaEnd();
	}

	public void pauseApp() {
		maincanvas.resetTiming=true;
		maincanvas.hideNotify();
	}

	public void destroyApp(final boolean unconditional) {
		
	}
public void exitApp(boolean openBrowser){
		
		if(openBrowser){
			openWap();
		}
		
		// Goes through the static instance set in the constructor, which is cleared afterwards.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance=null;
	}
	
	public static Keisannou instance;
	public void openWap() {
    	try {
    			platformRequest("http://portal.example/go/game");
    	} catch (final Exception x) {
    		x.printStackTrace();
    	}
    }
}
