import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TurtleCanvas extends Canvas implements Runnable {

	/**
	 * Milliseconds in an hour, 3,600,000; the L keeps the product in long, so 24 * HOUR =
	 * 86,400,000 cannot overflow int.
	 */
	static final long HOUR = 1000 * 60L * 60L;

	private final Display display;
	private final VirtualTurtle midlet;

	// The thread that recomputes the needs and repaints while the game runs
	private volatile Thread thread;
	/**
	 * Stays false until the state is loaded, so pauseGame saves nothing for a game that never
	 * started.
	 */
	private boolean started = false;

	/**
	 * Constructor - keeps the display and the MIDlet
	 */
	public TurtleCanvas(Display display, VirtualTurtle midlet) {
		this.display = display;
		this.midlet = midlet;
	}

	/**
	 * startGame - called at the first start and at each resume
	 */
	final void startGame() {
		if (!started) {
			// Set before loadState, so a stored name replaces this default on a restart.
			VirtualTurtle.turtleName = text(0);
			midlet.loadState();
			started = true;
		}
		// Recomputes at once so a resume shows needs for the time spent paused, not after the
		// first second.
		updateNeeds();
		VirtualTurtle.lastVisitTime = System.currentTimeMillis();
		// A new thread on each start; an older loop ends because the field no longer names it.
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * pauseGame - stops the game thread and saves state and settings
	 */
	final void pauseGame() {
		// The loop sees this at its next check, so it can take up to a second to stop.
		thread = null;
		if (started) {
			midlet.saveState();
			midlet.saveParams();
		}
	}

	/**
	 * stopGame - called when the MIDlet ends
	 */
	final void stopGame() {
		pauseGame();
	}

	/**
	 * run - recomputes the needs and repaints about once a second
	 */
	public final void run() {
		// Runs only while the volatile field still names this thread, which is how pause and
		// restart stop it.
		while (thread == Thread.currentThread()) {
			updateNeeds();
			repaint();
			try { Thread.sleep(1000); }
			catch (InterruptedException ex) { }
		}
	}

	/**
	 * need - 100 less 5 for every whole hour since time, never below 0
	 */
	static final int need(long time, long now) {
		// Only whole hours count: 8.5 hours ago gives 100 - 40 = 60, and 30 hours ago gives -50,
		// clamped to 0.
		return (int) Math.max(0, 100 - 5 * ((now - time) / HOUR));
	}

	/**
	 * updateNeeds - computes the needs and the age from the settings times
	 */
	final void updateNeeds() {
		long now = System.currentTimeMillis();
		VirtualTurtle.food = need(VirtualTurtle.lastFedTime, now);
		VirtualTurtle.water = need(VirtualTurtle.lastWateredTime, now);
		VirtualTurtle.health = need(VirtualTurtle.lastCleanedTime, now);
		VirtualTurtle.happiness = need(VirtualTurtle.lastPlayedTime, now);
		VirtualTurtle.energy = need(VirtualTurtle.lastSleptTime, now);
		// Sleepiness always mirrors energy, so the two add up to 100.
		VirtualTurtle.sleepiness = 100 - VirtualTurtle.energy;
		// Whole days only: 3 days and 1 hour gives 3.
		VirtualTurtle.age = (int) ((now - VirtualTurtle.birthTime) / (24 * HOUR));
	}

	/**
	 * keyPressed - 1 Feed, 2 Water, 3 Clean, 4 Play, 5 Sleep, 0 Exit
	 */
	protected final void keyPressed(int keyCode) {
		// KEY_NUM0 to KEY_NUM9 are consecutive codes, so digits map to 0-9; other keys fall to
		// default and are ignored.
		int action = keyCode - KEY_NUM0;
		long now = System.currentTimeMillis();
		long last;
		switch (action) {
			// Exits before any time is stamped or anything repainted.
			case 0: midlet.exitApp(); return;
			case 1: last = VirtualTurtle.lastFedTime; VirtualTurtle.lastFedTime = now; break;
			case 2: last = VirtualTurtle.lastWateredTime; VirtualTurtle.lastWateredTime = now; break;
			case 3: last = VirtualTurtle.lastCleanedTime; VirtualTurtle.lastCleanedTime = now; break;
			case 4: last = VirtualTurtle.lastPlayedTime; VirtualTurtle.lastPlayedTime = now; break;
			case 5: last = VirtualTurtle.lastSleptTime; VirtualTurtle.lastSleptTime = now; break;
			default: return;
		}
		// Checks the old time, so care scores only if at least one hour has passed; a second press
		// in the same hour adds nothing.
		if (need(last, now) < 100)
			VirtualTurtle.score++;
		updateNeeds();
		VirtualTurtle.lastResult = action;
		repaint();
	}

	/**
	 * text - line n of r.txt, counted from 0
	 */
	final String text(int n) {
		String s = VirtualTurtle.resourceText.toString();
		int start = 0;
		// Skips n newlines to reach the start of line n.
		while (n-- > 0)
			start = s.indexOf('\n', start) + 1;
		int end = s.indexOf('\n', start);
		// The last line may have no newline; trim also drops a trailing '\r'.
		return s.substring(start, end < 0 ? s.length() : end).trim();
	}

	/**
	 * paint - draws the turtle, its needs and abilities, the last message
	 * and the key help
	 */
	protected final void paint(Graphics g) {
		int w = getWidth();
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int fh = font.getHeight();
		g.setFont(font);
		g.setColor(0xCCEEFF);
		g.fillRect(0, 0, w, getHeight());

		// The turtle from above: legs, head, shell
		int cx = w / 2;
		g.setColor(0x66AA33);
		g.fillArc(cx - 30, 6, 14, 12, 0, 360);
		g.fillArc(cx + 16, 6, 14, 12, 0, 360);
		g.fillArc(cx - 30, 34, 14, 12, 0, 360);
		g.fillArc(cx + 16, 34, 14, 12, 0, 360);
		g.fillArc(cx + 22, 19, 18, 14, 0, 360);
		g.setColor(0x336600);
		// Drawn after the legs so the shell covers their inner halves.
		g.fillArc(cx - 26, 4, 50, 44, 0, 360);
		g.setColor(0x000000);
		g.fillRect(cx + 34, 23, 2, 2);

		// Starts just below the drawing, whose lowest point is 48.
		int y = 52;
		g.drawString(VirtualTurtle.turtleName + "  " + text(1) + " " + VirtualTurtle.age
				+ "  " + text(2) + " " + VirtualTurtle.score, 2, y, Graphics.TOP | Graphics.LEFT);

		// The six needs, then the five abilities, three to a row
		int[] values = { VirtualTurtle.food, VirtualTurtle.water, VirtualTurtle.health,
				VirtualTurtle.happiness, VirtualTurtle.energy, VirtualTurtle.sleepiness,
				VirtualTurtle.strength, VirtualTurtle.agility, VirtualTurtle.wisdom,
				VirtualTurtle.endurance, VirtualTurtle.charisma };
		for (int i = 0; i < values.length; i++)
			g.drawString(text(3 + i) + " " + values[i], 2 + (i % 3) * (w / 3),
					y + (1 + i / 3) * fh, Graphics.TOP | Graphics.LEFT);

		// Skips the name row and four value rows, plus a 4-pixel gap.
		y += 5 * fh + 4;
		// 0 means no care action yet, so no message is drawn.
		if (VirtualTurtle.lastResult > 0)
			g.drawString(text(13 + VirtualTurtle.lastResult), 2, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text(19), 2, y + fh + 4, Graphics.TOP | Graphics.LEFT);
		g.drawString(text(20), 2, y + 2 * fh + 4, Graphics.TOP | Graphics.LEFT);
	}
}
