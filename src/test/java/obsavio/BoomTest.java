/*
 * Tests for the countdown MIDlet, run inside a headless MicroEmulator that is started fresh before
 * each test. The helpers read private BoomCanvas fields by reflection, fire its commands straight
 * into commandAction, check which commands are installed, and sample the centre pixel of a fresh
 * paint. Teardown exits the MIDlet unless the test has already done so.
 */
package obsavio;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class BoomTest
{
	private BoomMIDlet midlet;
	private BoomCanvas can;

	@Before
	public void launch() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "obsavio.BoomMIDlet" });
		midlet = (BoomMIDlet) MIDletBridge.getCurrentMIDlet();
		// Polls up to 50 times at 100 ms, about five seconds, for the canvas to become current; if
		// it never does, can stays null and every test fails.
		for (int i = 0; can == null && i < 50; i++)
		{
			Thread.sleep(100);
			can = (BoomCanvas) Display.getDisplay(midlet).getCurrent();
		}
	}

	@After
	public void exit() throws Exception
	{
		// Skipped when a test has already exited the MIDlet, as exitEndsThreadAndMIDlet does.
		if (MIDletBridge.getCurrentMIDlet() == midlet)
			press("exit");
	}

	private Field field(String name) throws Exception
	{
		Field f = BoomCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private int value(String name) throws Exception
	{
		return field(name).getInt(can);
	}

	private void press(String name) throws Exception
	{
		can.commandAction((Command) field(name).get(can), can);
	}

	private void offers(String... names) throws Exception
	{
		// getCommands is not public on Displayable, so reflection reads the installed commands;
		// the size check makes any extra command fail.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector v = (Vector) m.invoke(can);
		assertEquals(names.length, v.size());
		for (int i = 0; i < names.length; i++)
			assertTrue(names[i], v.contains(field(names[i]).get(can)));
	}

	private int screen()
	{
		Image img = Image.createImage(can.getWidth(), can.getHeight());
		can.paint(img.getGraphics());
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, can.getWidth() / 2, can.getHeight() / 2, 1, 1);
		// Keeps only the blue byte, which the tests read as 255 for white and 0 for black.
		return rgb[0] & 0xff;
	}

	@Test
	public void launchShowsOneIdleCanvas() throws Exception
	{
		assertEquals(255, screen());
		offers("start", "exit");
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		Thread.sleep(300);
		assertSame(can, Display.getDisplay(midlet).getCurrent());
	}

	@Test
	public void startCountsDownInFramesOfASecond() throws Exception
	{
		press("start");
		int n = value("remaining");
		offers("stop");
		boolean[] seen = new boolean[5];
		// Fifteen samples 100 ms apart span about 1.5 s, so remaining must drop by exactly one and
		// animationCounter must take each value from 0 to 4.
		for (int i = 0; i < 15; i++)
		{
			seen[value("animationCounter")] = true;
			assertEquals(255, screen());
			Thread.sleep(100);
		}
		assertEquals(n - 1, value("remaining"));
		assertArrayEquals(new boolean[] { true, true, true, true, true }, seen);
		int min = 999, max = 0;
		// Calling startTimer 2000 times must reach both ends of its starting range, 30 and 119.
		for (int i = 0; i < 2000; i++)
		{
			can.startTimer();
			min = Math.min(min, value("remaining"));
			max = Math.max(max, value("remaining"));
		}
		assertEquals(30, min);
		assertEquals(119, max);
	}

	@Test
	public void stopFlashesElevenHalfSecondsThenIdles() throws Exception
	{
		press("start");
		Thread.sleep(300);
		press("stop");
		offers("start", "exit");
		long t = System.currentTimeMillis();
		int black = 0, white = 0;
		// Ends once animationCounter goes negative, or after an 8 s cap so a stuck alarm cannot
		// hang the test.
		while (value("animationCounter") >= 0 && System.currentTimeMillis() - t < 8000)
		{
			if (screen() == 0)
				black++; else
				white++;
			Thread.sleep(50);
		}
		t = System.currentTimeMillis() - t;
		// Eleven half-second flashes last 5.5 s; the window allows for sampling slack on either
		// side.
		assertTrue("alarm took " + t, t > 4900 && t < 5800);
		assertTrue(black + " black, " + white + " white", black > 30 && white > 30);
		assertEquals(255, screen());
	}

	@Test
	public void countdownRunningOutSetsOffTheAlarm() throws Exception
	{
		press("start");
		// With remaining forced to 1, the next tick reaches zero within the two-second wait.
		field("remaining").setInt(can, 1);
		Thread.sleep(2000);
		assertEquals(0, value("remaining"));
		assertTrue(value("animationCounter") >= 0);
		offers("start", "exit");
	}

	@Test
	public void exitEndsThreadAndMIDlet() throws Exception
	{
		Thread th = (Thread) field("th").get(can);
		press("exit");
		th.join(2000);
		assertFalse(th.isAlive());
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
