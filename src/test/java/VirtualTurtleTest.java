/*
 * Runs the VirtualTurtle MIDlet the way MicroEmulator's headless runner starts it, waits for its
 * first screen, then drives it through lifecycle calls, key presses and painting. Each check reads
 * either the static game fields on VirtualTurtle or the two record stores, "VirtualTurtle" and
 * "VirtualTurtlePar", that saving writes. Every test begins with start, because the game fields
 * are static and outlive one MIDlet instance. The record helpers open a store, read it and close
 * it again, so each check sees what was last saved.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.Scanner;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** VirtualTurtleTest - the MIDlet's game, run as MicroEmulator starts it */
public class VirtualTurtleTest {

	/**
	 * Taken from the canvas so that test times use the same hour as the need and age arithmetic.
	 */
	static final long HOUR = TurtleCanvas.HOUR;

	/** start - starts the MIDlet headless on a phone of the given profile */
	static VirtualTurtle start(String profile) throws Exception {
		// Set before the emulator starts; the MIDP-1.0 test expects the error form instead of the
		// canvas.
		System.setProperty("microedition.profiles", profile);
		// Static fields keep values from the previous test, so score and message are reset before
		// each start.
		VirtualTurtle.score = VirtualTurtle.lastResult = 0;
		Headless.main(new String[] { "--usesystemclassloader", "--quiet", "VirtualTurtle" });
		return current();
	}

	/** current - the started VirtualTurtle once its screen is shown */
	static VirtualTurtle current() throws Exception {
		// Polls up to 200 times at 10 ms, about two seconds, until the MIDlet is current and has a
		// screen.
		for (int i = 0; i < 200; i++) {
			if (MIDletBridge.getCurrentMIDlet() instanceof VirtualTurtle) {
				VirtualTurtle midlet = (VirtualTurtle) MIDletBridge.getCurrentMIDlet();
				if (Display.getDisplay(midlet).getCurrent() != null)
					return midlet;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("VirtualTurtle did not start");
	}

	static Displayable screen(VirtualTurtle midlet) {
		return Display.getDisplay(midlet).getCurrent();
	}

	static byte[] record(String store, int id) throws Exception {
		// Opens without creating, so reading a store that was never saved throws instead of
		// returning data.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try { return rs.getRecord(id); }
		finally { rs.closeRecordStore(); }
	}

	static int records(String store) throws Exception {
		// Creates the store if it is missing, so a store that was never saved counts as 0 records.
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try { return rs.getNumRecords(); }
		finally { rs.closeRecordStore(); }
	}

	@Test
	public void firstStartShowsTheCanvasAndStoresANewTurtle() throws Exception {
		// Taken before starting so the stored birth time can be bounded on both sides.
		long before = System.currentTimeMillis();
		VirtualTurtle midlet = start("MIDP-2.0");
		assertTrue(screen(midlet) instanceof TurtleCanvas);
		assertEquals("full screen", 220, screen(midlet).getHeight());
		InputStream in = VirtualTurtle.class.getResourceAsStream("/r.txt");
		// The \A delimiter makes the scanner return the whole stream as one token.
		assertEquals(new Scanner(in).useDelimiter("\\A").next(), VirtualTurtle.resourceText.toString());

		midlet.destroyApp(true);
		assertEquals(15, records("VirtualTurtlePar"));
		assertEquals(9, records("VirtualTurtle"));
		for (int id = 1; id <= 5; id++) {
			int ability = record("VirtualTurtlePar", id)[0];
			assertTrue("ability " + ability, ability >= 18 && ability <= 23);
		}
		long birth = midlet.decodeLong(record("VirtualTurtlePar", 6));
		assertTrue(birth >= before && birth <= System.currentTimeMillis());
		// The five care times are stamped 8 hours before birth, so each need starts at 100 - 5 * 8
		// = 60, the value the state record and the later food checks expect.
		for (int id = 7; id <= 11; id++)
			assertEquals(birth - 8 * HOUR, midlet.decodeLong(record("VirtualTurtlePar", id)), 1000);
		assertEquals("Shelly", new String(record("VirtualTurtle", 1)));
		assertEquals(60, record("VirtualTurtle", 6)[0]);
	}

	@Test
	public void midp1PhoneGetsTheErrorFormAndExitSavesNothing() throws Exception {
		VirtualTurtle midlet = start("MIDP-1.0");
		Form form = (Form) screen(midlet);
		assertEquals("Error", form.getTitle());
		assertEquals("Your phone is not compatible!", ((StringItem) form.get(0)).getText());
		// The exit command is private, so it is read through reflection.
		java.lang.reflect.Field exit = VirtualTurtle.class.getDeclaredField("exitCommand");
		exit.setAccessible(true);
		assertEquals(Command.EXIT, ((Command) exit.get(midlet)).getCommandType());

		midlet.commandAction((Command) exit.get(midlet), form);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof VirtualTurtle);
		// Nothing was saved, so both stores are created empty by records and count 0.
		assertEquals(0, records("VirtualTurtlePar"));
		assertEquals(0, records("VirtualTurtle"));
	}

	@Test
	public void restartLoadsTheStoredTurtle() throws Exception {
		VirtualTurtle midlet = start("MIDP-2.0");
		VirtualTurtle.turtleName = "Myrtle";
		VirtualTurtle.score = 42;
		VirtualTurtle.strength = 23;
		long fed = 0x0000019ABCDEF0F0L; // bytes F0 F0 DE BC 9A 01 00 00
		VirtualTurtle.lastFedTime = fed;
		midlet.exitApp();

		// Cleared before restarting so the checks below can only pass from values loaded from the
		// stores.
		VirtualTurtle.turtleName = null;
		VirtualTurtle.score = VirtualTurtle.strength = 0;
		VirtualTurtle.lastFedTime = 0;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		assertNotSame(midlet, current());
		assertEquals("Myrtle", VirtualTurtle.turtleName);
		assertEquals(42, VirtualTurtle.score);
		assertEquals(23, VirtualTurtle.strength);
		assertEquals(fed, VirtualTurtle.lastFedTime);
	}

	@Test
	public void pauseSavesAndResumeStartsTheGameAgain() throws Exception {
		VirtualTurtle midlet = start("MIDP-2.0");
		TurtleCanvas canvas = (TurtleCanvas) screen(midlet);
		VirtualTurtle.score = 7;
		midlet.pauseApp();
		// Pausing saves at once; the score is read back from the first byte of state record 2.
		assertEquals(7, record("VirtualTurtle", 2)[0]);
		assertEquals(15, records("VirtualTurtlePar"));

		// While paused the game thread is stopped, so food keeps 60 even after more than one
		// second-long tick.
		VirtualTurtle.lastFedTime = System.currentTimeMillis() - 30 * HOUR;
		Thread.sleep(1200);
		assertEquals("paused: needs stay", 60, VirtualTurtle.food);
		midlet.startApp();
		assertSame(canvas, screen(midlet));
		// Resume recomputes the needs: 30 hours gives 100 - 150, clamped to 0.
		assertEquals(0, VirtualTurtle.food);
		assertEquals(System.currentTimeMillis(), VirtualTurtle.lastVisitTime, 1000);
	}

	@Test
	public void careKeysStampTheirTimeFillTheNeedAndScoreOnce() throws Exception {
		VirtualTurtle midlet = start("MIDP-2.0");
		TurtleCanvas canvas = (TurtleCanvas) screen(midlet);
		// The first press scores because the need was 60; the second finds it at 100 and adds
		// nothing.
		for (int key = 1; key <= 5; key++) {
			canvas.keyPressed(Canvas.KEY_NUM0 + key);
			assertEquals(key, VirtualTurtle.score);
			assertEquals(key, VirtualTurtle.lastResult);
			canvas.keyPressed(Canvas.KEY_NUM0 + key);
			assertEquals("a full need scores nothing", key, VirtualTurtle.score);
		}
		long[] times = { VirtualTurtle.lastFedTime, VirtualTurtle.lastWateredTime,
				VirtualTurtle.lastCleanedTime, VirtualTurtle.lastPlayedTime, VirtualTurtle.lastSleptTime };
		for (int i = 0; i < times.length; i++)
			assertEquals(System.currentTimeMillis(), times[i], 1000);
		// Sleepiness is 100 minus energy, so a full energy gives 0.
		assertEquals("100 100 100 100 100 0", VirtualTurtle.food + " " + VirtualTurtle.water + " "
				+ VirtualTurtle.health + " " + VirtualTurtle.happiness + " " + VirtualTurtle.energy
				+ " " + VirtualTurtle.sleepiness);

		// Action 6 and the star key's negative offset from KEY_NUM0 both hit the default branch,
		// leaving score and message unchanged.
		canvas.keyPressed(Canvas.KEY_NUM6);
		canvas.keyPressed(Canvas.KEY_STAR);
		assertEquals(5, VirtualTurtle.score);
		assertEquals(5, VirtualTurtle.lastResult);
	}

	@Test
	public void needsDropFiveAnHourAndAgeCountsDays() throws Exception {
		VirtualTurtle midlet = start("MIDP-2.0");
		assertEquals("a new turtle", 60, VirtualTurtle.food);
		long now = System.currentTimeMillis();
		// Traced: 8 hours gives 60; 30 hours clamps to 0; 8.5 hours divides to 8 whole hours, 60;
		// 3 hours gives 85 energy, 15 sleepiness; 3 days and 1 hour gives age 3.
		VirtualTurtle.lastFedTime = now - 8 * HOUR;
		VirtualTurtle.lastWateredTime = now - 30 * HOUR;
		VirtualTurtle.lastCleanedTime = now - 8 * HOUR - HOUR / 2;
		VirtualTurtle.lastSleptTime = now - 3 * HOUR;
		VirtualTurtle.birthTime = now - 3 * 24 * HOUR - HOUR;
		midlet.startApp();
		assertEquals(60, VirtualTurtle.food);
		assertEquals("never below 0", 0, VirtualTurtle.water);
		assertEquals("whole hours", 60, VirtualTurtle.health);
		assertEquals(85, VirtualTurtle.energy);
		assertEquals(15, VirtualTurtle.sleepiness);
		assertEquals(3, VirtualTurtle.age);
	}

	@Test
	public void keyZeroEndsTheMidletWithBothStoresSaved() throws Exception {
		VirtualTurtle midlet = start("MIDP-2.0");
		((TurtleCanvas) screen(midlet)).keyPressed(Canvas.KEY_NUM2);
		((TurtleCanvas) screen(midlet)).keyPressed(Canvas.KEY_NUM0);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof VirtualTurtle);
		// Key 2 waters a 60 need, scoring 1; key 0 then exits and both stores are written.
		assertEquals(1, record("VirtualTurtle", 2)[0]);
		assertEquals(2, record("VirtualTurtlePar", 14)[0]);
		assertEquals(VirtualTurtle.lastWateredTime, midlet.decodeLong(record("VirtualTurtlePar", 8)));
	}

	@Test
	public void paintDrawsEveryMessageIntoAnImage() throws Exception {
		TurtleCanvas canvas = (TurtleCanvas) screen(start("MIDP-2.0"));
		Image image = Image.createImage(176, 208);
		// Painting with each message number from 0 to 5 runs every message line; 0 draws none.
		for (VirtualTurtle.lastResult = 0; VirtualTurtle.lastResult <= 5; VirtualTurtle.lastResult++)
			canvas.paint(image.getGraphics());
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		// The mask drops the alpha byte so only the background colour is compared.
		assertEquals(0xCCEEFF, pixel[0] & 0xFFFFFF);
	}
}
