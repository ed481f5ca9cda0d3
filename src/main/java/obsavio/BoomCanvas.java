/*
 * Runs a random-length countdown on a canvas. Start picks the length, and a background thread
 * steps a five-frame clock every 200 ms and beeps once a second. When time runs out or Stop is
 * pressed, the canvas switches to a flashing alarm with alternating tones. The thread, paint and
 * the commands share remaining and animationCounter under the canvas monitor.
 */
package obsavio;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public class BoomCanvas extends Canvas implements Runnable, CommandListener
{
	private int remaining = 0;
	/**
	 * -1 means idle; 0 to 4 indexes clockImg while counting; during the alarm it counts down from
	 * 10.
	 */
	private int animationCounter = -1;
	private final Image[] clockImg = new Image [5];
	private final Image[] boomImg = new Image [2];
	private final BoomMIDlet midlet;
	private final Thread th;
	private final Random rand;
	private final Command start, stop, exit;
	boolean stopFlag = false;

	public BoomCanvas(BoomMIDlet _midlet)
	{
		midlet = _midlet;
		// A load failure is caught and ignored, leaving the later entries null.
		try
		{
			clockImg[0] = Image.createImage("/img/clock0.png");
			clockImg[1] = Image.createImage("/img/clock1.png");
			clockImg[2] = Image.createImage("/img/clock2.png");
			clockImg[3] = Image.createImage("/img/clock3.png");
			clockImg[4] = Image.createImage("/img/clock4.png");
			boomImg[0] = Image.createImage("/img/clock0.png");
			boomImg[1] = Image.createImage("/img/clock4.png");
		} catch (Exception e) { }
		rand = new Random();
		start = new Command("Start", Command.OK, 1);
		stop = new Command("Stop", Command.CANCEL, 1);
		exit = new Command("Exit", Command.EXIT, 1);
		setCommandListener(this);
		addCommand(start);
		addCommand(exit);
		th = new Thread(this);
		th.start();
	}

	public synchronized void startTimer()
	{
		// Each unit of remaining lasts five 200 ms frames, one second. For example, a random value
		// of 100 gives 30 + 10 = 40 seconds.
		remaining = 30 + Math.abs(rand.nextInt()) % 90;
		animationCounter = 0;
		removeCommand(start);
		removeCommand(exit);
		addCommand(stop);
	}

	public synchronized void stopTimer()
	{
		remaining = 0;
		// Starts the alarm: run lowers this every 500 ms, giving eleven tone-and-flash steps
		// before it reaches -1.
		animationCounter = 10;
		removeCommand(stop);
		addCommand(start);
		addCommand(exit);
	}

	public synchronized void paint(Graphics g)
	{
		int cx = getWidth() >> 1, cy = getHeight() >> 1;
		g.setGrayScale(255);
		g.fillRect(0, 0, cx << 1 , cy << 1);
		if (remaining > 0)
		{
			g.drawImage(clockImg[animationCounter], cx, cy, Graphics.VCENTER | Graphics.HCENTER);
		} else if (animationCounter >= 0)
		{
			// Even counts paint black and odd ones stay white, so the alarm blinks.
			if (animationCounter % 2 == 0)
			{
				g.setGrayScale(0);
				g.fillRect(0, 0, cx << 1 , cy << 1);
			}
		}
	}

	public synchronized void run()
	{
		while (!stopFlag)
		{
			if (remaining > 0)
			{
				animationCounter++;
				if (animationCounter >= 5)
				{
					animationCounter = 0;
					remaining--;
					if (remaining == 0)
					{
						stopTimer();
					} else
					{
						try
						{
							Manager.playTone(75, 100, 50);
						} catch (Exception e) { }
					}
				}
			} else if (animationCounter >= 0)
			{
				animationCounter--;
				try
				{
					Manager.playTone(animationCounter % 2 == 0?69:79, 450, 100);
				} catch (Exception e) { }
			}
			repaint();
			try
			{
				// wait releases the monitor, so startTimer, stopTimer and paint can run between
				// frames.
				wait(remaining > 0?200:500);
			} catch (Exception e) { }
		}
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == start)
			startTimer(); else
		if (c == stop)
			stopTimer(); else
		if (c == exit)
		{
			// The run loop checks this after its current wait ends, then the thread finishes.
			stopFlag = true;
			midlet.exitMIDlet();
		}
	}
}
