/*
 * Shows one BoomCanvas, reusing it when the app resumes, and ends the canvas's thread when
 * destroyed.
 */
package obsavio;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BoomMIDlet extends MIDlet
{
	private BoomCanvas can = null;

	public void startApp()
	{
		if (can == null)
			can = new BoomCanvas(this);
		Display.getDisplay(this).setCurrent(can);
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		if (can != null)
			can.stopFlag = true;
	}

	public void exitMIDlet()
	{
		notifyDestroyed();
	}
}
